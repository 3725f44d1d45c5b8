/*
 * Numeric constant token: evaluation stores m_dNumber with type 1 in the value from getPreIncVal,
 * unparsing writes it base32-encoded or formatted, and writing picks a short or double record
 * form. Subclasses call these methods for the constant before appending their own operator.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaRef;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;

import sheet.core.CellValue;
import sheet.core.MutableText;

/**
 * Represents a numeric constant on the calculation stack.
 */
public class NumberToken extends Token
{
   public double m_dNumber;

   /**
    * Leaves m_dNumber at 0.0; the subclass clone methods set it afterwards.
    */
   public NumberToken( int iGflgs )
   {
      super((short) 31, iGflgs);
   }
   
   public NumberToken( double dNum, int iGflgs )
   {
      super((short) 31, iGflgs);
      m_dNumber = dNum;
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new NumberToken(m_dNumber, getAttributes());
   }

   public boolean equals( Token a )
   {
      if (!(super.equals(a)))
         return false;
      NumberToken b = (NumberToken) a;
      // Uses ==, so NaN never equals itself and 0.0 equals -0.0.
      return (m_dNumber == b.m_dNumber);
   } 
  

   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;      
      CellValue val= calcEngine.getPreIncVal();
      val.m_eType = 1;
      val.m_nNumber = m_dNumber;
    }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      // Truncation makes 2.5 and 2.9 hash alike; equals still tells them apart.
      a.addHash((int)m_dNumber);
   }
   
   public void unparse(FormulaUnparser a)
   {
      if ( ( a.m_flags & 0x40000 ) != 0 ) {
         MutableText s = a.m_bufs[++a.m_iBuf];
         s.append('#'); // written as ## followed by the base32 encoded number
         s.append('#');
         s.appendBase32Encoded(m_dNumber);
      } else {
         // Formats with the evaluator group's number formatting and the decimal separator taken
         // from a.m_bli.
         a.m_calcEngine.m_group.append(m_dNumber, a.m_bufs[++a.m_iBuf], a.m_bli.m_ctDecimalSeparator);
      }
   }

      
   public void write(RecordBuffer buf)
   {
      // The cast binds before the mask: 42.0 gives 42 and takes token 30 with a word; 2.5 gives 2
      // and -1.0 gives 65535, so both fall to token 31 with the full double.
      int iw = (int) m_dNumber & 0xFFFF;
      if (iw == m_dNumber) {
         buf.putToken(30);
         buf.putWord(iw);
      } else {
         buf.putToken(31);
         buf.putDouble(m_dNumber);
      }
   }
}
