/*
 * Object that carries an integer copy hint and uses it to decide whether it is left out of a copy.
 */
package sheet.core;

public class CopyHintedObject extends DstCopyable implements CopyHintable
{

   public CopyHintedObject()
   {
      super();
   }

   /**
    * @param other
    * @param context
    */
   protected CopyHintedObject(CopyHintedObject other, CopyContext context)
   {
      super(other, context);
   }
   
   /* (non-Javadoc)
    * @see sheet.core.CopyHintable#getCopyHint()
    */
   public int getCopyHint()
   {
      return copyHint;
   }

   /* (non-Javadoc)
    * @see sheet.core.CopyHintable#setCopyHint(int)
    */
   public int setCopyHint(int copyHint)
   {
      // Returns the hint that was in place before the call, so a caller can restore it later.
      final int result = this.copyHint;
      this.copyHint = copyHint;
      return result;
   }

   /* (non-Javadoc)
    * @see sheet.core.DstCopyable#isCopyExcluded(sheet.core.CopyContext)
    */
   protected final boolean isCopyExcluded(CopyContext context)
   {
      // Excluded only when a context is given and its hint equals this object's hint. For example,
      // hint 3 with a context hint of 3 gives true. A null context never excludes.
      return context != null && copyHint == context.getHint();
   }

   private int copyHint;
}
