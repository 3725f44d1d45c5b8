package formula;

/**
 * <code>SimpleMinFunction</code> computes the minimum of plain numeric values,
 * without dealing with errors or non-numeric values.
 */
final class SimpleMinFunction extends StatAccumulator {
    
    /**
     * Has this aggregator encountered a numeric value yet? 
     */
    boolean hasValue;
    
	/**
	 * The current minimum value of this aggregator.
	 */
    double minimum;

    /**
	 * {@inheritDoc}
	 * 
	 * @see formula.StatAccumulator#init()
	 */
	@Override
	void init() {
	    hasValue = false;
		minimum = 0.0d;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see formula.StatAccumulator#enumerate(double)
	 */
	@Override
	void enumerate(double value) {
	    // The first value always sets the minimum, so values above 0 are not masked by the initial
	    // 0.
	    if (!hasValue || value < minimum) {
            minimum = value;
            hasValue = true;
	    }
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see formula.StatAccumulator#finish(formula.Operand)
	 */
	@Override
	void finish(Operand operand) {
		// With no values the result is 0, from init.
		operand.setValue(minimum);
	}
}
