/*
 * Operator token built with code 13; evaluation first moves the evaluator to the next token and
 * then hands the work to calcEngine.gt, and clone copies only the attributes.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class GreaterThanOp extends Token
{
   public GreaterThanOp( int iGflgs )
   {
      super((short) 13, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new GreaterThanOp(getAttributes());
   }

   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.gt();
   }
   
}
