package formula;

/** Least-squares linear fit of paired values; the result is the slope of the fit line. */
/*package*/
class LinearFit extends PairwiseArrayFunction {
	double sumX, sumY, sumXX, sumXY, meanX, meanY;
	double slope, intercept;

	/** Evaluates the pairs, then stores the slope in the result unless it is an error. */
		@Override
		public void evaluate(FormulaEvaluator eval, Operand[] cds, int nCDS) {

			super.evaluate(eval, cds, nCDS);
			if (!arrayACell.isError())
				arrayACell.setValue(slope);
		}

	@Override
	void init() {
		sumX = sumY = sumXX = sumXY = 0;
	}

	@Override
	void enumerate(double y, double x) {
		sumX += x;
		sumY += y;
		sumXX += x*x;
		sumXY += y*x;
	}

	@Override
	void finish(Operand result) {
		if (result.isError())
			return;
		// Needs at least two pairs and a nonzero x spread; with n=3 and x all 2, n*sumXX=36 equals
		// sumX*sumX=36, so the slope denominator would be zero.
		if (matchCount > 1 && matchCount*sumXX != sumX*sumX) {
			meanX = sumX / matchCount;
			meanY = sumY / matchCount;
			// Worked example: x=1,2,3 and y=2,4,6 give (3*28-6*12)/(3*14-36)=12/6=2.
			slope = (matchCount*sumXY - sumX*sumY) / (matchCount*sumXX - sumX*sumX);	// slope of fit line
			intercept = meanY - slope*meanX;
		} else
			result.setError((short) 2);
	}

}
