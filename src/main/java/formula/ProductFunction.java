/*
 * init sets the product to 1; each enumerate multiplies one value in; finish reports 0 if no value
 * arrived.
 */
package formula;

final class ProductFunction extends StatAccumulator {
	double product;
	boolean hasValue;

	@Override
	 void init() {
		hasValue = false;
		product = 1.0;
	}

	@Override
	 void enumerate(double value) {
		product *= value;
		hasValue = true;
	}

	@Override
	 void finish(Operand cd) {
		cd.setValue(hasValue ? product : 0.0);
	}
}
