/*
 * Accumulates the count, sum and sum of squares of the numbers, then returns 1 − normsdist((mean −
 * hypothesizedMean) / (stdDev / √n)). When isSample is set, stdDev is used as already stored.
 * Otherwise it is computed from the data with an n−1 denominator.
 */
package formula;

/**
 * ZTest function
 */
class ZTestFunction extends StatAccumulator
{
	boolean				isSample;

	// working values
	int					count;
	double				sum;
	double				sumSquares;
	double				stdDev;
	
	double              hypothesizedMean;
	NormalDistribution	distribution;

    @Override
	void init()
	{
    	count = 0;
    	sum = 0;
    	sumSquares = 0;
	}

    @Override
	void enumerate(double number)
	{
    	sum += number;
    	sumSquares += number * number;
    	count++;
	}
	
	@Override
	void finish(Operand dst) {
		// Error 2 is set when no numbers were seen, or when stdDev must be computed from a single
		// value, since n−1 would be zero.
		if (dst.isError() || count == 0 || (!isSample && count <= 1)) {
			if (!dst.isError())
				dst.setError((short) 2);
			return;
		}
		double avg = sum / count;
		if (!isSample)
			stdDev = Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count-1)));
		dst.setValue(1.0 - NormalDistribution.normsdist((avg - hypothesizedMean)
				/ (stdDev / Math.sqrt(count))));
	}
}
