/*
 * Variant of RefNegateToken whose evaluation fetches the cell through getRefNumAndIncRel, passing
 * only row and column; hashing, unparsing and writing are inherited, so they still emit code 19.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

import sheet.core.CellValue;

public class RelRefNegateToken extends RefNegateToken
{
   public RelRefNegateToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RelRefNegateToken a = new RelRefNegateToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }


   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      CellValue val = calcEngine.getRefNumAndIncRel(m_iRow, m_iCol);
      if (val != null)
         calcEngine.m_val.m_nNumber = -val.m_nNumber;
   }

}
