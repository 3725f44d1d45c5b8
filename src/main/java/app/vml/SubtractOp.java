/*
 * Binary operator token built with code 4; evaluation advances to the next token and hands the
 * work to calcEngine.sub.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class SubtractOp extends Token
{
   public SubtractOp( int iGflgs )
   {
      super((short) 4, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new SubtractOp(getAttributes());
   }

   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.sub();  
   }
}
