/*
 * Fuses a cell reference with a square-root call: the number comes through getRefNumAndInc, and
 * hashing, unparsing and writing emit the reference followed by code 33 and function index 20,
 * code 33 matching the one SqrtOp is built with.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaFunction2;
import formula.FormulaRef;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;

import sheet.core.CellValue;

public class RefSqrtToken extends RefToken
{
   public RefSqrtToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RefSqrtToken a = new RefSqrtToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }


   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      CellValue val = calcEngine.getRefNumAndInc(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
      if (val != null) {
         double d = val.m_nNumber;
         // A value of 9 yields 3, while -4 sets error code 6 instead of a result; a null value
         // skips both.
         if (d >= 0.0) // sqrt(x)
            calcEngine.m_val.m_nNumber = Math.sqrt(d);
         else
            calcEngine.m_val.setError((short) 6);
      }
   }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      a.addHash(33);
      a.addHash(20);
   }
   
   public void unparse(FormulaUnparser a)
   {
      super.unparse(a);
      // Function 20 unparses with one argument, the reference just written, and its return value
      // becomes the new buffer index.
      a.m_iBuf = FormulaFunction2.m_funcs[20].unparse(a, 1, a.m_iBuf);
   }

   public void write( RecordBuffer a )
   {
      super.write(a);
      a.putOperandToken(33);
      a.putWord(20);
   }

}
