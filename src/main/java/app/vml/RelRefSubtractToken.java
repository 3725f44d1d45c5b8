/*
 * Variant of RefSubtractToken that fetches the cell through getNumAndRefNumRel with only row and
 * column, then subtracts it from calcEngine.m_val; hashing, unparsing and writing are inherited
 * with code 4.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

import sheet.core.CellValue;

public class RelRefSubtractToken extends RefSubtractToken
{
   public RelRefSubtractToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RelRefSubtractToken a = new RelRefSubtractToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }
     

   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      CellValue val = calcEngine.getNumAndRefNumRel(m_iRow, m_iCol);
      if (val != null)
         calcEngine.m_val.m_nNumber -= val.m_nNumber;
   }

}
