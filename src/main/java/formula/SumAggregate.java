/*
 * Sums numeric and complex-text arguments of a formula function into a real and an imaginary
 * total, keeping the first error seen. The evaluator calls init, then an enumerate overload for
 * each value, then finish, which formats the totals as a complex result.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class SumAggregate
  extends Aggregator
{
  double sum;
  double imagSum;
  int    suffixFlags;
  int    count;
  short  errorCode;
  Operand       operand   = new Operand(null,null);
  FormulaEvaluator evaluator = null;

  void attach(FormulaEvaluator _eval, int func_index, int iRefs)
  {
    evaluator     = _eval;
    operand.m_evaluator = _eval;
    operand.m_group     = _eval.m_calcEngine.m_group;
    _eval.aggregate(this, func_index, iRefs, false);
  }



  void init()
  {
    // Totals start at 0+0i, so with no values both stay 0.
    sum       = 0.0;
    imagSum   = 0.0;
    suffixFlags = 0;
    count     = 0;
    errorCode = 0;
  }



  void enumerate(FormulaEvaluator _eval, Operand cd)
  {
    if (cd.isNumber())
    {
      // A real number adds only to the real total; e.g. 3 plus a text value loaded as 1 and 2
      // gives sum 4 and imagSum 2.
      sum += cd.m_nNumber;
      count++;
    }
    else if (cd.isText())
    {
      if (!ArrayBase.loadArray(_eval, cd, operand))
      {
        // Only the first error is kept; text that loadArray cannot read counts as code 6.
        if (errorCode == 0)
          errorCode = 6;
        return;
      }
      CellValue[] cells = operand.m_rwArray.getRow(0);
      sum    += cells[0].m_nNumber;
      imagSum += cells[1].m_nNumber;
      // Suffix flags from each text value are ORed together for formatComplex.
      suffixFlags |= (int)(cells[2].m_nNumber);
      count++;
    }
    else if (cd.isError())
    {
      if (errorCode == 0)
        errorCode    = (short)cd.m_nNumber;
    }
    else
    {
      if (errorCode == 0)
        errorCode    = 6;
    }
  }



  void enumerate(SharedContext context, CellValue value)
  {
    if (value.isNumber())
    {
      sum += value.m_nNumber;
      count++;
    }
    else if (value.isText())
    {
      if (!ArrayBase.loadArray(evaluator, value, operand))
      {
        if (errorCode == 0)
          errorCode = 6;
        return;
      }
      CellValue[] cells = operand.m_rwArray.getRow(0);
      sum    += cells[0].m_nNumber;
      imagSum += cells[1].m_nNumber;
      suffixFlags |= (int)(cells[2].m_nNumber);
      count++;
    }
    else if (value.isError())
    {
      if (errorCode == 0)
        errorCode    = (short)value.m_nNumber;
    }
    else
    {
      if (errorCode == 0)
        errorCode    = 6;
    }
  }


  void finish(Operand cd)
  {
    if (!cd.isError())
    {
      // A recorded error replaces the sum; otherwise real total, imaginary total and flags are
      // packed into a 1x3 row for formatComplex.
      if (errorCode != 0)
        cd.setError(errorCode);
      else
      {
        CellValue[] cells = operand.makeRWArray(1,3).getRow(0);
        cells[0].setValue(sum);
        cells[1].setValue(imagSum);
        cells[2].setValue(suffixFlags);
        ArrayBase.formatComplex(cd, operand, evaluator);
      }
    }
  }
}
