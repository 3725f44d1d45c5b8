/*
 * Relative-reference add token: evaluation calls getNumAndRefNumRel with only row and column and
 * adds the result into calcEngine.m_val, while hashing, unparsing and writing are inherited, not
 * overridden.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

import sheet.core.CellValue;

public class RelRefAddToken extends RefAddBase
{
   public RelRefAddToken( int iGflgs )
   {
      super(iGflgs);
   }

   public Token clone( CopyOptions copyOpts )
   {
      RelRefAddToken a = new RelRefAddToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }
   
   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      CellValue val = calcEngine.getNumAndRefNumRel(m_iRow, m_iCol);
      if (val != null)
         calcEngine.m_val.m_nNumber += val.m_nNumber;
   }

}
