/*
 * Multiplies the values and takes the count-th root at the end; a value at or below zero sets
 * error 6, and later values are then skipped.
 */
package formula;

class GeometricMean extends StatAccumulator {
	int count;
	double product;
	short errorCode;

	public void evaluate(FormulaEvaluator eval, Operand[] cds, int iFirstCD, int nCDS) {
		eval.aggregateNumeric(this, nCDS, iFirstCD);
	}

	@Override
	void init() {
		product = 1;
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
			product *= v;
		++count;
	}

	@Override
	void finish(Operand result) {
		// Example: 2 and 8 give product 16, and 16 to the power 1/2 is 4.
		if (count > 0 && errorCode == 0)
			result.setValue(Math.pow(product, 1./count));
		else if (errorCode == 0)
			result.setError(errorCode);
		else
			result.setError(errorCode);
	}
}
