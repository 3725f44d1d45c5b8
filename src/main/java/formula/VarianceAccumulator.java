package formula;

/**
 * Keeps a running count, sum and sum of squares, and computes the result from them in one pass.
 */
final class VarianceAccumulator extends StatAccumulator {
    // CONSTRUCTORS

    /*
     * The first parameter controls whether we divide by n or n - 1
     * (population/sample); the second whether the variance or the standard
     * deviation is returned.
     */
    VarianceAccumulator(boolean sample, boolean variance) {
        // 1 for a sample (divide by n−1), 0 for a population (divide by n).
        degreesOfFreedomLost = sample ? 1 : 0;
        isVariance = variance;
    }

    // INSTANCE METHODS

    @Override
    void init() {
        // Only the running state is reset, so the divisor choice and the variance/deviation choice
        // carry over to reuse.
        count = 0;
        sum = 0;
        sumOfSquares = 0;
    }

    @Override
    void enumerate(double value) {
        sum += value;
        sumOfSquares += (value * value);
        count++;
    }

    @Override
    void finish(Operand operand) {
        // With count 0 the test below fails, so there is never a division by zero.
        double det = count * sumOfSquares - sum * sum;
        if (count > degreesOfFreedomLost) {
            // For the values 2 and 4 as a sample: (2*20 − 36)/(2*1) = 2, and the standard
            // deviation is √2.
            operand.setValue(det / (count * (double) (count - degreesOfFreedomLost)));
            if (!isVariance) {
                // The square root is taken from the value setValue just stored.
                operand.m_nNumber = Math.sqrt(operand.m_nNumber);
            }
        } else {
            // Too few values for the chosen divisor; for a sample this means fewer than 2.
            operand.setError((short) 2);
        }
    }

    // PRIVATE INSTANCE VARIABLES

    int degreesOfFreedomLost;

    boolean isVariance;

    // STATE

    // The following variables are used to hold the state while the function
    // processes values.
    int count;

    double sum;

    double sumOfSquares;
}
