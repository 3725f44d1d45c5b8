/*
 * Parenthesis token with code 18; evaluation only moves the evaluator to the next token, so it
 * leaves the computed value untouched.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

/**
 * Represents a parenthesis token on the calculation stack: (expr).
 */
public class ParenToken extends Token
{
   public ParenToken( int iGflgs )
   {
      super((short) 18, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new ParenToken(getAttributes());
   }

   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
   }

}
