/*
 * Operator token built with code 10; evaluation first moves the evaluator to the next token and
 * then hands the work to calcEngine.le, and clone copies only the attributes.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class LessEqualOp extends Token
{
   public LessEqualOp( int iGflgs )
   {
      super((short) 10, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new LessEqualOp(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.le();
   }
}
