/*
 * Keeps the largest number passed to enumerate and writes it on finish, or 0 if no number arrived.
 */
package formula;

final class MaxAggregator extends StatAccumulator {
	boolean hasValue;

	double maxValue;

	@Override
	void init() {
		hasValue = false;
		maxValue = 0.0;
	}

	@Override
	void enumerate(double nNumber) {
		// hasValue lets the first number win even when it is negative.
		if (!hasValue || nNumber > maxValue) {
			maxValue = nNumber;
			hasValue = true;
		}
	}

	@Override
	void finish(Operand val0) {
		val0.setValue(maxValue);
	}
}
