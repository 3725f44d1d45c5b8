/*
 * Squares the numeric result that the inherited correlation leaves at the stack top; non-numeric
 * results pass through unchanged.
 */
package formula;

class SquareFunction extends Correlation
{
  @Override
  public void evaluate(FormulaEvaluator evaluator, Operand[] stack, int topOfStack)
  {
    super.evaluate(evaluator, stack, topOfStack);
    Operand result = stack[topOfStack];
    if (result.isNumber())
    {
      result.m_nNumber *= result.m_nNumber;
    }
  }
}
