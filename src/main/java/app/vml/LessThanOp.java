/*
 * Operator token built with code 9; evaluation first moves the evaluator to the next token and
 * then hands the work to calcEngine.lt, and clone copies only the attributes.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class LessThanOp extends Token
{
   public LessThanOp( int iGflgs )
   {
      super((short) 9, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new LessThanOp(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.lt();
   }

}
