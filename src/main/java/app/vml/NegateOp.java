/*
 * Operator token built with code 19, the same code RefNegateToken appends when writing; evaluation
 * advances to the next token and then calls calcEngine.uMinus.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class NegateOp extends Token
{
   public NegateOp( int iGflgs )
   {
      super((short) 19, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new NegateOp(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.uMinus();  
   }

}
