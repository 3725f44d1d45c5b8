package formula;

//--------------------------------------------------------------------------
//Tool for formulas using the kurtosis

/*Kurtosis characterizes the relative peakedness or flatness of a
* distribution compared with the normal distribution. Positive kurtosis
* indicates a relatively peaked distribution. Negative kurtosis indicates a
* relatively flat distribution.
* 
* KURT(number1,number2,...) must have at least 4 data-points. A standard
* deviation of 0.0 gives an error. */

class KurtosisFunction extends StatAccumulator
	{
	// needed for computing mean and variance
	int count;
	double sum;
	double sumSquares;
	// only valid if hasStats
	boolean hasStats;
	double mean;
	double stdDev;
	double sumFourth;

	public void evaluate(FormulaEvaluator evaluator, Operand[] args, int nrArgs, int mode)
		{
		// first pass; uses count, sum, sumSquares
		hasStats = false;
		// Two passes over the same arguments. The first collects sums for the mean and standard
		// deviation, and the second adds the normalised fourth powers.
		evaluator.aggregateNumeric(this, mode, nrArgs);

		// second pass if no error; uses mean, stdDev, sumFourth
		if (!(args[nrArgs].isError()))
			evaluator.aggregateNumeric(this, mode, nrArgs);
		}


	// initialize sums for the first pass
	@Override
	void init()
		{
		// Sums are kept on the second pass; sumFourth remains zero from the first init.
		if (!hasStats)
			{
			count = 0;
			sum = sumSquares = sumFourth = 0.0;
			}
		}


	// enumerate another value
	@Override
	void enumerate(double val)
		{
		// With a zero deviation the second pass only adds to the sums again; finish then reports
		// an error.
		if (hasStats && stdDev != 0.0)
			{
			double nrm = (val - mean) / stdDev;
			sumFourth += nrm * nrm * nrm * nrm;
			}
		else
			{
			sum += val; // needed for mean
			sumSquares += val * val; // needed for variance
			count++;
			}
		}


	// finish a pass: compute mean and standard deviation, or the kurtosis
	@Override
	void finish(Operand result)
		{
		if (!hasStats && count > 3)
			{
			mean = sum / count;
			// Sample standard deviation. For values 1,2,3,4 the count is 4, the sum 10 and the sum
			// of squares 30, so sqrt((120-100)/12) is about 1.29.
			stdDev = Math.sqrt((count * sumSquares - sum * sum) / (((double) count) * (count - 1)));
			hasStats = true;
			}
		else if (count > 3 && stdDev != 0.0)
			{
			double d = count - 1.0;
			double d1 = count - 2.0;
			double d2 = count - 3.0;
			// Excess kurtosis with the small-sample correction; fewer than 4 values or a zero
			// deviation gives error 2.
			result.setValue(count * (count + 1.0) * sumFourth / (d * d1 * d2) - 3.0 * d * d / (d1 * d2));
			}
		else
			result.setError((short) 2);
		}
	}
