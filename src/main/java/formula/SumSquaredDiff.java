/*
 * Adds (a-b) squared for each pair and stores the total, unless the result already holds an error.
 */
package formula;

/** Sum of squared differences operations. */
class SumSquaredDiff extends PairwiseArrayFunction {
	double sum;

	@Override
	void init() {
		sum = 0;
	}

	@Override
	void enumerate(double a, double b) {
		sum += (a-b)*(a-b);
	}

	@Override
	void finish(Operand result) {
		if (result.isError())
			return;
		result.setValue(sum);
	}

}
