package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FormulaRef;
import formula.Token;
import formula.RecordBuffer;
import formula.FormulaUnparser;
import formula.OperatorToken;

import sheet.core.CellValue;

/**
 * This token fuses a cell reference with addition, so the referenced cell is added to
 * the current value.
 */
public class RefAddBase extends RefToken
{
   public RefAddBase( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      // The copy keeps the attribute flags, the row and column, and both relative flags; copyOpts
      // is not read.
      RefAddBase a = new RefAddBase(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }
   
   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      // The fetched reference value is added to the number already in m_val; null skips the
      // addition.
      CellValue val = calcEngine.getNumAndRefNum(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
      if (val != null)
         calcEngine.m_val.m_nNumber += val.m_nNumber;
   }
   
   public void hashCode(FormulaRef a)
   {
      super.hashCode(a);
      // The hash covers the reference followed by operator 3, matching write and unparse.
      a.addHash(3);
   }
   
   public void unparse(FormulaUnparser a)
   {
      super.unparse(a);
      // Operator 3 follows the reference here, in hashCode and in write; all three must stay in
      // step.
      OperatorToken.unparse((short) 3, a);
   }

   public void write( RecordBuffer a )
   {
      super.write(a);
      // The operator token follows the reference, in postfix order.
      a.putToken(3);
   }
}
