/*
 * Accumulates discounted sums split by sign: negative values by powers of rate, the rest by powers
 * of rateStep; finish does nothing.
 */
package formula;

final
class PosNegSums extends StatAccumulator {
	double rate, ratePower, negativeSum, rateStep, rateStepPower, positiveSum;
	int count;

	@Override
	void init() {
		// Powers start at exponent one, so even the first value is discounted.
		ratePower = rate;
		rateStepPower = rateStep;
		positiveSum = 0;
		negativeSum = 0;
		count = 0;
	}
	@Override
	void enumerate(double v) {
		if (v < 0)
			negativeSum -= v / ratePower;
		else
			positiveSum += v / rateStepPower;
		ratePower *= rate;
		rateStepPower *= rateStep;
		++count;
	}
	@Override
	void finish(Operand result) { }

}
