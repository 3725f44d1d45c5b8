/*
 * Sums (x1 - x2)² / x2 over value pairs into chiSquare, and records error code 2 when a pair's
 * second value is zero.
 */
package formula;

class ChiSquareFunction extends PairwiseArrayFunction {
    double chiSquare;

    short errorCode;

    @Override
    void init() {
        chiSquare = 0;
        errorCode = 0;
    }

    @Override
    void enumerate(double x1, double x2) {
        if (x2 == 0) {
            // Only the first error is kept.
            if (errorCode == 0) {
                errorCode = 2;
            }
        } else {
            double temp = x1 - x2;
            chiSquare += temp * temp / x2;
        }
    }

    @Override
    void finish(Operand operand) {}
}
