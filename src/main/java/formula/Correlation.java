/*
 * Accumulates running sums, squares and cross products of each pair, so finish can compute the
 * correlation coefficient in one pass.
 */
package formula;

/** Implements CORREL. */
class Correlation extends PairwiseArrayFunction {
	double sumY, sumX, sumXX, sumXY, sumYY;

	@Override
	void init() {
		sumY = sumX = sumYY = sumXX = sumXY = 0;
	}

	@Override
	void enumerate(double a, double b) {
		sumY += b;
		sumX += a;
		sumYY += b*b;
		sumXX += a*a;
		sumXY += a*b;
	}

	@Override
	void finish(Operand result) {
		if (result.isError())
			return;
		// No pairs, or all-equal x or y values, make a variance factor zero and give error 2.
		if (matchCount <= 0 || (matchCount*sumYY - sumY*sumY)*(matchCount*sumXX - sumX*sumX) <= 0.0)
			result.setError((short) 2);
		else
			result.setValue((matchCount*sumXY - sumY*sumX)	// r(x,y)	correlation coefficient
				/ Math.sqrt((matchCount*sumYY - sumY*sumY)*(matchCount*sumXX - sumX*sumX)));
	}
}
