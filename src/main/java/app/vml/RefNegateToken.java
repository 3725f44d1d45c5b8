/*
 * Fuses a cell reference with negation: evaluation fetches the referenced number through
 * getRefNumAndInc and stores its negative in calcEngine.m_val, while hashing, unparsing and
 * writing emit the reference as RefToken does, then operator code 19.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaRef;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;
import formula.OperatorToken;

import sheet.core.CellValue;

public class RefNegateToken extends RefToken
{
   public RefNegateToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RefNegateToken a = new RefNegateToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }
   
   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      CellValue val = calcEngine.getRefNumAndInc(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
      // A null result skips the store; otherwise a cell holding 5 leaves -5.
      if (val != null)
         calcEngine.m_val.m_nNumber = -val.m_nNumber; // uminus(x)
   }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      a.addHash(19);
   }
   
   public void unparse(FormulaUnparser a)
   {
      super.unparse(a);
      OperatorToken.unparse((short) 19, a);
   }

   public void write( RecordBuffer a )
   {
      super.write(a);
      a.putToken(19);
   }
}
