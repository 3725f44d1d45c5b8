/*
 * Runs the inherited linear fit, then stores its intercept in arrayACell unless that cell holds an
 * error.
 */
package formula;

class AssignValueFunction extends LinearFit
{
  @Override
  public void evaluate(FormulaEvaluator evaluator, Operand[] stack, int topOfStack)
  {
    super.evaluate(evaluator, stack, topOfStack);
    if (!arrayACell.isError())
    {
      arrayACell.setValue(intercept);
    }
  }
}
