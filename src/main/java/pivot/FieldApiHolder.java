/*
 * A sheet edit that can carry a pivot field API; the constructor forwards every argument to the
 * superclass and the slot starts null.
 */
package pivot;

import app.richtext.IntRect;

import app.edit.EditEvent;
import app.sheet.SheetEdit;

public class FieldApiHolder extends SheetEdit
{
   private PivotFieldApi fieldApi = null;
   public FieldApiHolder(Object parent, EditEvent.EAction type, EditEvent.EContext context, int level, int number, IntRect range) 
   {
      super(parent, type, context, level, number, range);

   }

   protected void setFieldApi(PivotFieldApi mc)
   {
      this.fieldApi = mc;
   }

}
