/*
 * Runs the numeric aggregation twice to get the sum of squared deviations from the mean: the first
 * pass gathers sum and count, finish turns them into the mean, and the second pass adds each
 * value's squared distance from it.
 */
package formula;

class VarianceAggregate
  extends StatAccumulator
{
  int     count;
  double  sum;
  boolean meanKnown;
  double  mean;

  public void evaluate(FormulaEvaluator _eval, Operand[] range, int iArgsUsed, int func_index) {
    meanKnown = false;
    _eval.aggregateNumeric(this, func_index, iArgsUsed);
    // The second pass runs only when range[iArgsUsed] is not an error; e.g. values 1 and 3 give
    // mean 2, then (1-2)²+(3-2)² = 2 as the result.
    if (!range[iArgsUsed].isError())
      _eval.aggregateNumeric(this, func_index, iArgsUsed);
  }


  void init()
  {
    if (!meanKnown)
    {
      count = 0;
      sum   = 0.0;
    }
  }



  void enumerate(double d)
  {
    if (meanKnown)
    {
      double b = d - mean;
      sum += b*b;
    }
    else
    {
      sum += d;
      count++;
    }
  }


  void finish(Operand cd)
  {
    // With no values in the first pass, the result is error 2.
    if (!meanKnown && count != 0)
    {
      mean = sum/count;
      meanKnown = true;
      sum       = 0;
    }
    else if (count != 0)
      cd.setValue(sum);
    else
      cd.setError((short)2);
  }
}
