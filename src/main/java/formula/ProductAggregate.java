/*
 * Multiplies numeric and complex-text arguments of a formula function into a running complex
 * product, keeping the first error seen. attach wires this aggregator to an evaluator, which then
 * calls init, an enumerate overload for each value, and finish to write the result into the
 * operand.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class ProductAggregate
  extends Aggregator
{
  double realPart;
  double imagPart;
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



  /**
   * Starts at the multiplicative identity 1+0i, so the first factor becomes the product unchanged.
   */
  void init()
  {
    realPart    = 1.0;
    imagPart    = 0.0;
    suffixFlags = 0;
    count       = 0;
    errorCode   = 0;
  }



  void enumerate(FormulaEvaluator _eval, Operand cd)
  {
    if (cd.isNumber())
    {
      // A real factor scales both parts of the running product.
      realPart *= cd.m_nNumber;
      imagPart *= cd.m_nNumber;
      count++;
    }
    else if (cd.isText())
    {
      // text operands are read as complex numbers
      if (!ArrayBase.loadArray(_eval, cd, operand))
      {
        // Only the first error is kept; later failures leave errorCode alone, and text that
        // loadArray cannot read counts as code 6.
        if (errorCode == 0)
          errorCode = 6;
        return;
      }
      CellValue[] cells = operand.m_rwArray.getRow(0);
      // Complex product (a+bi)(c+di) = (ac-bd)+(ad+bc)i; a holds the new real part because
      // realPart is still needed for the imaginary line. E.g. (1+0i)*(2+3i) gives 2+3i, and times
      // 2+3i again gives -5+12i.
      double a = realPart*cells[0].m_nNumber - imagPart*cells[1].m_nNumber;
      imagPart = realPart*cells[1].m_nNumber + imagPart*cells[0].m_nNumber;
      realPart = a;
      // Suffix flags from each text value are ORed together and passed on to formatComplex.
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
      realPart *= value.m_nNumber;
      imagPart *= value.m_nNumber;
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
      double a = realPart*cells[0].m_nNumber - imagPart*cells[1].m_nNumber;
      imagPart = realPart*cells[1].m_nNumber + imagPart*cells[0].m_nNumber;
      realPart = a;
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
      // A recorded error wins; otherwise, when the evaluator saw an empty cell, the result is the
      // text "0" rather than the product.
      if (errorCode != 0)
        cd.setError(errorCode);
      else if (cd.m_evaluator.sawEmptyCell)
        cd.setValueWithoutException("0");
      else
      {
        CellValue[] cells = operand.makeRWArray(1,3).getRow(0);
        cells[0].setValue(realPart);
        cells[1].setValue(imagPart);
        cells[2].setValue(suffixFlags);
        ArrayBase.formatComplex(cd, operand, evaluator);
      }
    }
  }
}
