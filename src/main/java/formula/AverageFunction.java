/*
 * Computes an average by keeping a running sum, a count and the first error code seen. init clears
 * all three, the two enumerate overloads add operands and cells to them, and finish turns them
 * into the result.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class AverageFunction extends Aggregator
{
  public void evaluate(FormulaEvaluator evaluator, Operand[] stack, int topOfStack, int nParams)
  {
    evaluator.aggregate(this, nParams, topOfStack, true);
  }

  double sum;
  int count;
  short errorCode;

  @Override
  void init()
  {
    sum = 0.0;
    count = 0;
    errorCode = 0;
  }

  @Override
  void enumerate(FormulaEvaluator evaluator, Operand op)
  {
    if (!op.isNumber())
    {
      // Text or logical operands are converted in place by checkNumber; if that fails, only the
      // first error code is kept and the operand is skipped.
      if (op.isText() || op.isLogical())
      {
        if (!op.checkNumber(evaluator))
        {
          if (errorCode == 0)
            errorCode = (short)op.m_nNumber;
          return;
        }
      }
      else if (op.isError())
      {
        if (errorCode == 0)
          errorCode = (short)op.m_nNumber;
        return;
      }
      else
      {
        // Operands of other kinds are ignored unless they are empty, in which case they count as
        // zero.
        if (!op.isEmpty())
        {
          return;
        }
        op.m_nNumber = 0;
      }
    }
    sum += op.m_nNumber;
    ++count;
  }

  @Override
  void enumerate(SharedContext group, CellValue cell)
  {
    if (cell.isNumber())
    {
      sum += cell.m_nNumber;
      ++count;
      return;
    }

    // Cells count differently from operands: a text cell adds to the count only, and a true
    // logical adds one to the sum. For example, cells TRUE, text and 4 average to (1 + 0 + 4) / 3.
    if (cell.isText())
    {
      ++count;
    }
    else if (cell.isLogical())
    {
      if (cell.isTrue(group, true))
      {
        ++sum;
      }
      ++count;
    }
    else if (cell.isError())
    {
      if (errorCode == 0)
        errorCode = (short)cell.m_nNumber;
    }
  }

  @Override
  void finish(Operand result)
  {
    if (result.isError())
      return;

    // An error already in the result wins, then the first recorded error, then error 2 when
    // nothing was counted.
    if (errorCode != 0)
    {
      result.setError(errorCode);
    }
    else if (count <= 0)
    {
      result.setError((short)2);
    }
    else
    {
      result.setValue(sum / count);
    }
  }
}
