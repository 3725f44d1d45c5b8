/*
 * Reference token whose evaluation advances to the next token and pushes the cell through
 * pushRefVRel with only row and column, where RefToken uses pushRefV with the relative flags.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;

public class RelRefToken extends RefToken
{

   public RelRefToken( int iGflgs )
   {
      super(iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RelRefToken a = new RelRefToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }
   
   
   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.pushRefVRel(m_iRow, m_iCol);
   }

}
