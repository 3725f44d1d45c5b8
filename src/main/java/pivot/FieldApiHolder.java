package pivot;

import app.richtext.IntRect;

import app.sheet.SheetEdit;

/**
 * A sheet edit that can also carry a pivot field API object, which starts out null.
 */
public class FieldApiHolder extends SheetEdit
{
   private PivotField4 fieldApi = null;
   public FieldApiHolder(Object parent, EAction type, EContext context, int level, int number, IntRect range) 
   {
      super(parent, type, context, level, number, range);

   }

   protected void setFieldApi(PivotField4 mc)
   {
      this.fieldApi = mc;
   }

}
