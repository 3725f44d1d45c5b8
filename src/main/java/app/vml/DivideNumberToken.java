/*
 * Fuses a numeric constant with a division: evaluation divides the number returned by getNumber by
 * m_dNumber, and hashing, unparsing and writing emit the constant followed by operator code 6.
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

public class DivideNumberToken extends NumberToken
{
   public DivideNumberToken( int iGflgs )
   {
      super(iGflgs);
   } 
  
   public Token clone( CopyOptions copyOpts )
   {
      DivideNumberToken a = new DivideNumberToken(getAttributes());
      a.m_dNumber = m_dNumber;
      return a;
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      Operand val = calcEngine.getNumber();
      // A null from getNumber skips the division; with a zero constant, Java double division gives
      // infinity or NaN rather than an exception, e.g. 5 divided by 0 becomes infinity.
      if (val != null)
         val.m_nNumber /= m_dNumber;
   }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      a.addHash(6);
   }
   
   public void unparse(FormulaUnparser a)
   {
      super.unparse(a);
      OperatorToken.unparse((short) 6, a);
   }

   public void write( RecordBuffer a )
   {
      super.write(a);
      a.putToken(6);
   }
}
