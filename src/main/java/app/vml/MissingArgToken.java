/*
 * Stands for an omitted argument: evaluation sets the value from getPreIncVal to empty, and
 * unparsing only advances the buffer index.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;
import formula.FormulaUnparser;

public class MissingArgToken extends Token
{
   public MissingArgToken( int iGflgs )
   {
      super((short) 22, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new MissingArgToken(getAttributes());
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next; 
      calcEngine.getPreIncVal().setEmpty();
   }
   
   public void unparse(FormulaUnparser a)
   {
      // Claims a buffer slot as other operands do, but writes no text into it.
      a.m_iBuf++;
   }
}
