/*
 * Operator token built with code 15 through a package-private constructor, so only app.vml code
 * creates it directly; evaluation advances to the next token and calls calcEngine.iSect.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class IntersectOp extends Token
{
   IntersectOp( int iGflgs )
   {
      super((short) 15, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new IntersectOp(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine ) 
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.iSect();
   }
}
