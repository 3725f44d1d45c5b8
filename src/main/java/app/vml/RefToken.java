package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.Token;
import formula.CellRefToken;

/**
 * Represents a cell reference token on the calculation stack. The token
 * encapsulates a cell reference which can be evaluated during calculation. 
 */
public class RefToken extends CellRefToken
{
   public RefToken( int iGflgs )
   {
      // The token code is fixed at 68, and subclasses inherit it.
      super((short) 68, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      RefToken a = new RefToken(getAttributes());
      a.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
      return a;
   }
 
 
   /**
    * Pushes the value of the referenced cell and uses both relative flags.
    */
   public void evaluate( FormulaEvaluator calcEngine ) throws InterruptedException
   {
      // Advances before the push, which may throw InterruptedException.
      calcEngine.m_calcToken = m_next;
      calcEngine.pushRefV(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
   } 
}
