/*
 * Holds Name entries, including Alias subclasses, each carrying a collation key built from this
 * namespace's weight table; lookups compare those keys. addName validates a candidate (not blank,
 * no key match) and may retry with numbered suffixes. remove drops a name's aliases, removes it
 * from the list, notifies listeners and then clears its text. When copied, names are rebuilt
 * against the copy's table and renamed on case-insensitive clashes unless undoing. Listener
 * notifications pass the affected name through a field set before each broadcast.
 */
package sheet.core;

import app.sheet.DuplicateNameException;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * A set of uniquely named Name(s) that notifies its listeners
 *  when names are added or removed
 */
public class NameSpace 
   extends DstCopyable
   implements ListenerHolder
{

   /**
    * @param other
    * @param context
    */
   protected NameSpace(NameSpace other, CopyContext context)
   {
      super(other, context);
      
      other.names.setDstCopy(names, context);

      // Without a shared context the copy uses the same weight table object as the source; with
      // one, the table comes from the mapped copy of that context.
      if (other.sharedContext == null)
      {
         this.sharedContext = null;
         
         weightTable = other.weightTable; 
      }
      else
      {
         sharedContext = (SharedContext) other.sharedContext.getDstCopy(context);
         weightTable = sharedContext.getWeightTable();
      }

   }


   /**
    * @see sheet.core.DstCopyable#sharedNewInstance(sheet.core.CopyContext)
    */
   protected ResettableCopyable sharedNewInstance(CopyContext context)
   {
      return new NameSpace(this,context);
   }


   /**
    * @see sheet.core.DstCopyable#sharedCopy(sheet.core.ValueComparable, sheet.core.CopyContext)
    */
   protected void sharedCopy(ValueComparable otherCopy, CopyContext context)
   {
      NameSpace other = (NameSpace) otherCopy;
      // Names and listeners are copied before the base class state.
      names.copy(other.names, context);
      listeners.copy(other.listeners, context);
      super.sharedCopy(otherCopy, context);
   }




   private CollationKey toCollationKey(String test)
   {
      // Keys come from this namespace's table, so two strings match in find exactly when the table
      // gives them equal keys.
      return new CollationKey(weightTable, test);
   }


   /**
    * Inner class tied to its enclosing namespace, whose weight table builds its key.
    */
   public class Name extends NamedCopyable
   {
      protected Name(Name other, CopyContext context)
      {
         super(other, context);
      }
      
      
      /* (non-Javadoc)
       * @see sheet.core.DstCopyable#sharedNewInstance(sheet.core.CopyContext)
       */
      protected ResettableCopyable sharedNewInstance(CopyContext context)
      {
         // The copy is created on the mapped copy of the enclosing namespace, so it belongs to the
         // copied namespace.
         return ((NameSpace) NameSpace.this.getDstCopy(context)).new Name(this, context);
      }


      /* (non-Javadoc)
       * @see sheet.core.DstCopyable#sharedCopy(sheet.core.ValueComparable, sheet.core.CopyContext)
       */
      protected void sharedCopy(ValueComparable otherCopy, CopyContext context)
      {
         Name other = (Name) otherCopy;
         name = other.name;
         // Undo keeps the restored text as it is; other copies rename on a case-insensitive clash.
         if (!context.isUndo())
            ensureUniqueName();
         // The key is rebuilt if renaming produced a new string object or the two namespaces use
         // different tables; otherwise the source's key object is reused.
         if ((name != other.name) || (weightTable != other.getNameSpace().weightTable))
            stringToken = new CollationKey(weightTable, name);
         else
            stringToken = other.stringToken;
         
         super.sharedCopy(otherCopy, context);
         
         aliases.shallowCopy(other.aliases, context);
      }

      /**
       * Compares case-insensitively against every other entry of the namespace; on a clash
       * appends "_1", "_2", ..., each time to the already-suffixed name, so "A" can become
       * "A_1_2".
       */
      private void ensureUniqueName()
      {
         int suffix = 0;
         while (true)
         {
            boolean duplicate = false;
            for (Iterator i=getNameSpace().iterator(); i.hasNext(); )
            {
               Name other = (Name) i.next();
               if (other == this)
                  continue;
               
               // Stops at the first clash; duplicate is false only after every other entry is
               // checked.
               duplicate = other.get().equalsIgnoreCase(this.get());
               if (duplicate)
                  break;
            }
            if (!duplicate)
               break;
            
            setName(this.get() + "_" + ++suffix);
         }
      }
      
      
      public int compare(ValueComparable otherCopy)
      {
         Name other = (Name) otherCopy;
         // Orders by case-insensitive text, not by collation key.
         return this.get().compareToIgnoreCase(other.get());
      }


      public String get()
      {
         return name;
      }
      
      public CollationKey getStringToken()
      {
         return stringToken;
      }


      protected void setName(String name)
      { 
         // The previous text is kept for toString. Setting null also clears the key, which remove
         // does last.
         previous = this.name;
         this.name = name;
         
         if (name != null)
            stringToken = new CollationKey(weightTable, this.name);
         else
            stringToken = null;
      }
      
      
      public NameSpace getNameSpace()
      {
         return NameSpace.this;
      }

      
      public void remove()
      {
         getNameSpace().remove(this);
      }
      
      private void removeAliases()
      {
         // Walks backwards because each alias is removed from aliases during the loop.
         // alias.remove() also takes the alias out of the namespace list and fires a removal event
         // for it.
         int i = aliases.getSize();
         while (--i >= 0)
         {
            Alias alias = (Alias) aliases.getObject(i);
            alias.remove();
            aliases.remove(alias);
         }
      }
      
      
      public Iterator iterator()
      {
         return aliases.iterator();
      }
      
      
      public String toString()
      {
         StringBuffer result = new StringBuffer();
         result.append(name != null ? name : "<null>");
         result.append("  previous:");
         result.append(previous);
         result.append("  alias count:");
         result.append(aliases.getSize());
         
         return result.toString();
      }
      
      
      private  String previous;
      private  String name;
      private  CollationKey stringToken;
      /**
       * The Alias class is resolved by name on first use and cached in the static aliasClass.
       */
      private  ObjectArray2  aliases = new ObjectArray2(aliasClass != null ? aliasClass : (aliasClass = classForName("sheet.core.NameSpace$Alias")));
   }



   public class Alias extends Name
   {
      protected Alias(Alias alias, CopyContext context)
      {
         super(alias, context);
         
         // The target is mapped through the copier, so a copied alias points at the copied name.
         target = (Name) ObjectCopier.getDstCopy(alias.target, context);
      }
      
      
      /* (non-Javadoc)
       * @see sheet.core.NameSpace.Name#sharedNewInstance(sheet.core.CopyContext)
       */
      protected ResettableCopyable sharedNewInstance(CopyContext context)
      {
         return ((NameSpace) NameSpace.this.getDstCopy(context)).new Alias(this, context);
      }
      
      
      private final Name target;
   }



   public Name find(CollationKey token)
   {
      // Linear scan that returns the first name whose key equals the token, or null.
      for (Iterator i = iterator(); i.hasNext(); )
      {
         Name name = (Name) i.next();
         if (name.getStringToken().equals(token))
            return name;
      }
      return null;
   }

   public Name find(String test)
   {
      return find(toCollationKey(test));
   }



   private void addName(Name name, boolean rename, boolean addEvent)
      throws GenericError
   {
      // name.get() stays the same during retries, because setName runs only on success, so
      // suffixes do not stack. For example, "A" with clashes becomes "A_1", then "A_2". Blank
      // names throw GenericError, and rename does not catch it.
      int suffix = 0;
      String test = name.get();
      do
      {
         try
         {
            validate(test);
            name.setName(test);
            break;
         }
         catch (DuplicateNameException e)
         {
            if (!rename)
               throw e;
            
            test = name.get() + "_" + ++suffix;
         }
      }
      while (true);
      
      // The name joins the list only after its final text and key are set; listeners hear of it
      // only when addEvent is true.
      names.add(name);
      
      if (addEvent)
         listeners.fireAdded(name);
   }
   
   
   public void remove(Name name)
   {
      // Aliases go first. The event fires while the name still has its text, and the text is
      // cleared only after listeners run.
      name.removeAliases();
      names.remove(name);
      
      listeners.fireRemoved(name);
      name.setName(null);
   }


   public void validate(String test) throws GenericError
   {
      // Null or empty input, as StringUtils decides with the true flag, fails before the duplicate
      // check.
      if (StringUtils.isNullOrEmpty(test, true))
         throw new GenericError();

      // Duplicates are judged by collation key, so equality follows the weight table rather than
      // plain string equality.
      if (find(test) != null)
         throw new DuplicateNameException(DuplicateNameException.eDuplicateObjectName);
   }

   
   public Iterator iterator()
   {
      return names.iterator();
   }


   /**
    * Static accessors give other classes in this package access to private state and to addName.
    */
   static SharedContext sharedContextOf(NameSpace nameSpace)
   {
      return nameSpace.sharedContext;
   }

   static CopyableList namesOf(NameSpace nameSpace)
   {
      return nameSpace.names;
   }

   static ListenerList listenersOf(NameSpace nameSpace)
   {
      return nameSpace.listeners;
   }

   static CollationKey collationKeyOf(NameSpace nameSpace, String test)
   {
      return nameSpace.toCollationKey(test);
   }

   static void addNameTo(NameSpace nameSpace, Name name, boolean rename, boolean addEvent)
      throws GenericError
   {
      nameSpace.addName(name, rename, addEvent);
   }
   


   private class ListenerList extends ListenerCollection
   {
      public ListenerList()
      {
         // The NameListener class is resolved by name on first use and cached in the static
         // nameListenerClass.
         super(nameListenerClass != null ? nameListenerClass : (nameListenerClass = classForName("sheet.core.NameSpace$NameListener")));
      }

      protected void notifyListener(EventListener listener, EventObject event) 
         throws SheetException
      {
         ((NameListener.Event) event).notify((NameListener) listener);
      }




      private void fireAdded(Name name)
      {
         // target is set before broadcasting because the event objects are shared and read it in
         // notify. A SheetException from notifyAll is swallowed, so add and remove go on
         // regardless.
         target = name;
         try
         {
            notifyAll(addedEvent);
         }
         catch (SheetException e)
         {
         }
      }
      
      private void fireRemoved(Name name)
      {
         target = name;
         try
         {
            notifyAll(removedEvent);
         }
         catch (SheetException e)
         {
         }
      }
      
      private void fireChanged(Name name)
      {
         target = name;
         try
         {
            notifyAll(changedEvent);
         }
         catch (SheetException e)
         {
         }
      }

      class AddedEvent extends NameListener.Event
      {
         public AddedEvent(Object source)
         {
            super(source);
         }
         public void notify(NameListener listener)
         {
            listener.onNameAdded(this, ListenerList.this.target);
         }
      };
      
      /**
       * Each event object is created once per list and reused for every broadcast.
       */
      private final NameListener.Event addedEvent = new AddedEvent(this);
      
      private final NameListener.Event removedEvent = 
         new NameListener.Event(this)
         {
            public void notify(NameListener listener)
            {
               listener.onNameRemoved(this, ListenerList.this.target);
            }
         };
         
      private final NameListener.Event changedEvent = 
         new NameListener.Event(this)
         {
            public void notify(NameListener listener)
            {
               listener.onNameChanged(this, ListenerList.this.target);
            }
         };

      private Name target;
   }



   public interface NameListener extends EventListener
   {
      void onNameAdded(Event event, Object occurence);
      void onNameRemoved(Event event, Object occurence);
      void onNameChanged(Event event, Object occurence);
   
      /**
       * Each subclass dispatches to the one callback that matches its kind.
       */
      abstract class Event extends EventObject
      {
         public Event(Object source)
         {
            super(source);
         }
         public abstract void notify(NameListener listener);
      }
   }



   /* (non-Javadoc)
    * @see sheet.core.ListenerHolder#getListenerList()
    */
   public ListenerCollection getListenerList()
   {
      return listeners;
   }



   private final CopyableList   names = new CopyableList(Name.class);
   private final ListenerList   listeners = new ListenerList();

   /**
    * Null when the source namespace had no shared context; see the copy constructor.
    */
   private final SharedContext  sharedContext;
   private final CollationTable weightTable;



   /**
    * Class objects filled on first use by the field initializers of Name and ListenerList.
    */
   static Class aliasClass;
   static Class nameListenerClass;
}
