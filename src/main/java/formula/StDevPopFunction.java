/*
 * Computes a population standard deviation from a running count, sum and sum of squares, as
 * sqrt((n·Σx² − (Σx)²) / n²). Operands passed directly and cell values read from ranges follow
 * different rules for text, logicals and empties. The first error code seen is reported instead of
 * a result.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class StDevPopFunction extends Aggregator {
    double sum;
    double sumOfSquares;
    int count;
    short errorCode;
    
    public void evaluate(FormulaEvaluator context, Operand[] os, int iOp, int cops) {
        context.aggregate(this, cops, iOp, true);
    }

    @Override
    void init() {
        sum = 0;
        sumOfSquares = 0;
        count = 0;
        errorCode = 0;
    }

    @Override
    void enumerate(FormulaEvaluator context, Operand operand) {
        if (!operand.isNumber()) {
            if (operand.isText() || operand.isLogical()) {
                // A direct text or logical operand counts only if checkNumber converts it; when it
                // fails, m_nNumber is taken as the error code.
                if (!operand.checkNumber(context)) {
                    // Text or logical that doesn't convert to a number is an error
                    if (errorCode == 0) {
                        errorCode = (short) operand.m_nNumber;
                    }
                    return;
                }
            } else if (operand.isError()) {
                // Error. Take the error.
                if (errorCode == 0) {
                    errorCode = (short) operand.m_nNumber;
                }
                return;
            } else if (!operand.isEmpty()) {
                return;
            } else {
                // An empty direct operand counts as a data point of zero, while other non-number
                // kinds are skipped.
                operand.m_nNumber = 0;
            }
        }
        sum += operand.m_nNumber;
        sumOfSquares += (operand.m_nNumber * operand.m_nNumber);
        count++;
    }

    @Override
    void enumerate(SharedContext context, CellValue o) {
        // In a range, text counts toward n but adds nothing to the sums. A TRUE logical adds one
        // to both sums, and empty cells are skipped.
        if (o.isNumber()) {
            sum += o.m_nNumber;
            sumOfSquares += (o.m_nNumber * o.m_nNumber);
            count++;
        } else if (o.isText()) {
            // Text counts as an item, even though it contributes nothing
            // to the sum.
            count++;
        } else if (o.isLogical()) {
            // Logicals count as items; TRUE contributes one to the sums.
            if (o.isTrue(context, true)) {
                sum += 1;
                sumOfSquares += 1;
            }
            count++;
        } else if (o.isError()) {
            if (errorCode == 0) {
                errorCode = (short) o.m_nNumber;
            }
        }
    }

    @Override
    void finish(Operand operand) {
        // An error already in the operand is left as is, ahead of any stored error.
        if (operand.isError()) {
            return;
        } else if (errorCode != 0) {
            operand.setError(errorCode);
        } else if (count <= 0) {
            // No data points is an error
            operand.setError((short) 2);
        } else {
            // For the values 2 and 4: count 2, sum 6, sumOfSquares 20, so (2·20 − 36) / 4 = 1 and
            // the result is sqrt(1) = 1.
            operand.setValue(Math.sqrt((count * sumOfSquares - sum * sum)
                    / ((double) count * (double) count)));
        }
    }
}
