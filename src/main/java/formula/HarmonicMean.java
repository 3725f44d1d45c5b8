/*
 * Sums the reciprocals of the values and returns the count divided by that sum; a value at or
 * below zero sets error 6, and later values are then skipped.
 */
package formula;

class HarmonicMean extends StatAccumulator {
	int count;
	double sum;
	short errorCode;

	public void evaluate(FormulaEvaluator eval, Operand[] cds, int iFirstCD, int nCDS) {
		eval.aggregateNumeric(this, nCDS, iFirstCD);
	}

	@Override
	void init() {
		sum = 0;	// sum
		count = 0;	// count
		errorCode = 0;
	}

	@Override
	void enumerate(double v) {
		if (errorCode != 0)
			return;
		if (v <= 0)
			errorCode = 6;
		else
			sum += 1/v;
		++count;
	}

	@Override
	void finish(Operand result) {
		// Example: 1 and 4 give sum 1.25, so 1/(1.25/2) is 1.6.
		if (count > 0 && errorCode == 0)
			result.setValue(1. / (sum/count));
		else if (errorCode == 0)
			result.setError(errorCode);
		else
			result.setError(errorCode);
	}
}
