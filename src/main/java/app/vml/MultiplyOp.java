/*
 * Operator token built with code 5; evaluation first moves the evaluator to the next token and
 * then hands the work to calcEngine.mul, and clone copies only the attributes.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class MultiplyOp extends Token
{
   public MultiplyOp( int iGflgs )
   {
      super((short) 5, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new MultiplyOp(getAttributes());
   }

    
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.mul();  
   }
}
