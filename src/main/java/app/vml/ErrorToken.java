/*
 * Holds an error code that evaluation sets on the value returned by getPreIncVal, that unparsing
 * turns into text, and that writing stores as the token followed by one converted error byte.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaRef;
import formula.Operand;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;

import sheet.core.CellValue;
import sheet.core.MutableText;

/**
 * Represents an error constant token on the calculation stack. The token
 * encapsulates an error value.
 */
public class ErrorToken extends Token
{
   public short m_eErr;

   public ErrorToken ( short errorCode, int iGflgs)
   {
      super((short) 28, iGflgs);
      m_eErr = errorCode;
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new ErrorToken(m_eErr, getAttributes());
   }

   public boolean equals( Token a )
   {
      if (!(super.equals(a)))
         return false;
      // Reached only after super.equals succeeds; matching error codes then decide the result.
      ErrorToken b = (ErrorToken) a;
      return (m_eErr == b.m_eErr);
   } 

   
   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.getPreIncVal().setError(m_eErr);
   }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      a.addHash(m_eErr);
   }
   
   public void unparse(FormulaUnparser a)
   {
      // The unparser's shared CellValue serves as scratch for formatting the error; the
      // pre-increment claims the next text buffer, which is cleared before the text is appended.
      CellValue val = a.m_val;
      val.setError(m_eErr);
      MutableText s = a.m_bufs[++a.m_iBuf]; // put error string on interpreter stack
      s.clear();
      val.appendValue(s, a.m_calcEngine.m_group, a.m_bli);
   }

   public void write(RecordBuffer buf)
   {
      buf.putToken(getToken());
      buf.putByte(Operand.cvtToExcelError(m_eErr));
   }
}
