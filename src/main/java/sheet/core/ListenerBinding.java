/*
 * Pairs a fixed EventListener with a ListenerHolder and keeps it in that holder's listener list
 * while the add flag is set, which it is from the start. setSource moves the binding from the old
 * list to the new one. register and unregister add or remove it and flip the flag. copy takes over
 * another binding's mapped source and flag, and skips the list changes during undo. dispose
 * unregisters.
 */
package sheet.core;

import java.util.EventListener;

public class ListenerBinding extends CopyableBase implements SourceRegistration
{

   /**
    * @param otherCopy
    */
   public ListenerBinding(EventListener otherCopy)
   {
      super();
      // The one-argument form has no source, so nothing is attached until setSource is called.
      copy = otherCopy;
   }

   /**
    * @param copy
    * @param source
    */
   public ListenerBinding(EventListener copy, ListenerHolder source)
   {
      this(copy);
      this.setSource(source);
   }
   
   public final ResettableCopyable newInstance(CopyContext context)
   {
      // Instances cannot be created through the copy machinery; only an existing binding can be
      // copied into.
      throw new UnsupportedOperationException();
   }
   
   
   public void copy(ValueComparable otherCopy, CopyContext context)
   {
      ListenerBinding other = (ListenerBinding) otherCopy;
      
      super.copy(other, context);
      
      ListenerHolder srcCopy = other.source;
      ListenerHolder dstCopy = (ListenerHolder) ObjectCopier.getDstCopy(srcCopy, context);
      // List membership changes only when the mapped source or the flag differs. The binding
      // leaves the old list before taking the new source, so it is never left behind in a list it
      // no longer names.
      if ((dstCopy != source) || (add != other.add))
      {
         if (add && (!context.isUndo()))
            detach();
         
         source = dstCopy;
         add    = other.add;
         
         if (add && (!context.isUndo()))
            attach();
      }
      
   }
   
   
   public void clear()
   {
      // Detaches from the current source but keeps the flag, so a later setSource attaches again.
      setSource(null);
   }
   
   public void dispose()
   {
      unregister();
   }

   public EventListener getListener()
   {
      return copy;
   }
   
   private void attach()
   {
      if (source != null)
         source.getListenerList().add(this);
   }
   private void detach()
   {
      if (source != null)
         source.getListenerList().remove(this);
   }
   
   
   public void register()
   {
      // Attaches only when not already attached, so repeated calls do not add the binding twice.
      if (!add)
         attach();
      
      add = true;
   }
   
   public void unregister()
   {
      if (add)
         detach();
      
      add = false;
   }
   
   
   public void setSource(ListenerHolder source)
   {
      if (this.source != source)
      {
         if (add)
            detach();
         
         this.source = source;
         
         if (add)
            attach();
      }
   }
   public ListenerHolder getSource()
   {
      return source;
   }
   public boolean hasSource()
   {
      return source != null;
   }

   
   
   
   private ListenerHolder  source;
   private boolean         add = true;
   private final EventListener copy;
}
