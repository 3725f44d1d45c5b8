/*
 * Variant of RefSqrtToken that fetches the cell through getRefNumAndIncRel, passing only row and
 * column; the non-negative check and error code 6 match the parent, and hashing, unparsing and
 * writing are inherited.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

import sheet.core.CellValue;

public class RelRefSqrtToken extends RefSqrtToken
{
   public RelRefSqrtToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RelRefSqrtToken a = new RelRefSqrtToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }


   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      CellValue val = calcEngine.getRefNumAndIncRel(m_iRow, m_iCol);
      if (val != null) {
         double d = val.m_nNumber;
         if (d >= 0.0)
            calcEngine.m_val.m_nNumber = Math.sqrt(d);
         else
            calcEngine.m_val.setError((short) 6);
      }
   }
}
