/*
 * Declares getters and setters for a rule string, in plain and local form, and a text value, plus
 * property keys for the rule and the text.
 */
package app.sheet;

import sheet.core.PropertyFlags;
import sheet.core.SheetException;

public interface TextRule extends PropertyFlags
{
   
   public String getRule(int cCell, int modifiers);
   
   public String getRuleLocal(int cCell, int modifiers);
   
   public String getText();

   public void setRule(String sRec, int regX, int mode) throws SheetException;
   
   public void setRuleLocal(String rule, int regX, int mode) throws SheetException;
   
   public void setText(String text);

   public static final class EProperty extends PropertyFlags.EProperty
   {
      /**
       * The counter is static, so getNextPosition calls on any instance return 0, 1, 2 and so on
       * in call order.
       */
      private static int position = 0;

      @Override
      public int getNextPosition()
      {
         return position++;
      }
   }
   
   static final EProperty eRule = new EProperty();
   static final EProperty eText = new EProperty();

}
