/*
 * Fixed-argument function token built with code 33 around a FormulaFunction2; evaluation advances
 * to the next token and delegates to calcEngine.sqrt, and clone reuses the same m_func reference.
 */
package app.vml;

import app.sheet.CopyOptions;

import formula.FormulaEvaluator;
import formula.FixedArgFunctionToken;
import formula.Token;
import formula.FormulaFunction2;

public class SqrtOp extends FixedArgFunctionToken
{
   public SqrtOp( FormulaFunction2 op, int iGflgs )
   {
      super(op, (short) 33, iGflgs);
   }
   
   public Token clone( CopyOptions copyOpts )
   {
      return new SqrtOp(m_func, getAttributes());
   }
 

   public void evaluate( FormulaEvaluator calcEngine )
   {
      calcEngine.m_calcToken = m_next;
      calcEngine.sqrt();
   }

}
