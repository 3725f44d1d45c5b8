/*
 * Operator token built with code 14; evaluation first moves the evaluator to the next token and
 * then hands the work to calcEngine.ne, and clone copies only the attributes.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class NotEqualOp extends Token
{
   public NotEqualOp( int iGflgs )
   {
      super((short) 14, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new NotEqualOp(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.ne();
   }
}
