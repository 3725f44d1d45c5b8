/*
 * Operator token built with code 12; evaluation first moves the evaluator to the next token and
 * then hands the work to calcEngine.ge, and clone copies only the attributes.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class GreaterEqualOp extends Token
{
   public GreaterEqualOp( int iGflgs )
   {
      super((short) 12, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new GreaterEqualOp(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.ge();
   }
}
