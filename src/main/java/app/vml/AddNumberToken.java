/*
 * Fuses a numeric constant with an addition: evaluation adds m_dNumber to the evaluator's current
 * value, while hashing, unparsing and writing emit the constant as NumberToken does and then
 * append operator code 3.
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

public class AddNumberToken extends NumberToken
{
   public AddNumberToken( int iGflgs )
   {
      super(iGflgs);
   }
 
   public Token clone( CopyOptions copyOpts )
   {
      // The int-only constructor leaves m_dNumber at 0.0, so the constant is copied after
      // construction.
      AddNumberToken a = new AddNumberToken(getAttributes());
      a.m_dNumber = this.m_dNumber;
      return a;
   }
   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      Operand op = calcEngine.getCurVal();
      // Adds only when the value is already a number or checkNumber accepts it; otherwise the
      // value stays as it was.
      if (op.isNumber() || op.checkNumber(calcEngine))
         op.m_nNumber += m_dNumber;
   }   
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      a.addHash(3);
   }
   
   public void unparse(FormulaUnparser a)
   {
      super.unparse(a);
      OperatorToken.unparse((short) 3, a);
   }

   public void write( RecordBuffer a )
   {
      super.write(a);
      a.putToken(3);
   }

}
