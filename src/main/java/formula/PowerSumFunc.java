/*
 * Discounts the aggregated values by successive powers of (1 + N) and adds them up. evaluateAt
 * switches off finish's write-back, so the sum is returned rather than stored.
 */
package formula;

final class PowerSumFunc extends StatAccumulator {

    double step;
    double ratio;
    double sum;
    boolean accumulating = true;

    // Sums each value divided by successive powers of (1 + N)
    double evaluateAt(FormulaEvaluator eng, Operand[] ops, int iCol, int iRow, double N) {
        accumulating = false;
        step = 1.0 + N;
        eng.aggregateNumeric(this, iRow, iCol);
        double result = sum;
        accumulating = true;
        return result;
    }

    @Override void init() {
        // The first value is divided by 1+N: with N=0.1, values 100 and 100 give 90.909 + 82.645 =
        // 173.55.
        ratio = step;
        sum = 0;
    }

    @Override void enumerate(double dVal) {
        sum += dVal / ratio;
        ratio *= step;
    }

    @Override void finish(Operand val) {
        if (accumulating)
            val.setValue(sum);
    }
}
