/*
 * Fuses a numeric constant with subtraction: evaluation subtracts m_dNumber from the number
 * getNumber returns, and hashing, unparsing and writing emit the constant then operator code 4,
 * the same code SubtractOp is built with.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaRef;
import formula.Operand;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;
import formula.OperatorToken;

public class SubtractNumberToken extends NumberToken
{
   public SubtractNumberToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      SubtractNumberToken a = new SubtractNumberToken(getAttributes());
      a.m_dNumber = m_dNumber;
      return a;
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      Operand val = calcEngine.getNumber();
      // A null skips the step; a value of 10 with constant 4 becomes 6.
      if (val != null)
         val.m_nNumber -= m_dNumber;
   }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      a.addHash(4);
   }
   
   public void unparse(FormulaUnparser a)
   {
      super.unparse(a);
      OperatorToken.unparse((short) 4, a);
   }

   public void write( RecordBuffer a )
   {
      super.write(a);
      a.putToken(4);
   }
}
