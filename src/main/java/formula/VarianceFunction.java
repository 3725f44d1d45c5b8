/*
 * Computes the sample variance from a running sum, sum of squares and count gathered through the
 * evaluator's aggregate. Operand arguments convert text and logical values to numbers, count an
 * empty value as 0, and skip other values. Range values count text as 0 and TRUE as 1. The first
 * error code seen is kept. Fewer than two values give error 2.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class VarianceFunction extends Aggregator {
    double sum;
    double sumSquares;
    int count;
    short errorCode;

    public void evaluate(FormulaEvaluator evaluator, Operand[] args, int base, int nargs) {
       evaluator.aggregate(this, nargs, base, true);
    }

    @Override
    void init() {
        this.sum = 0.0d;
        this.sumSquares = 0.0d;
        this.count = 0;
        this.errorCode = 0;
    }

    @Override
    void enumerate(FormulaEvaluator evaluator, Operand cd) {
        if (!cd.isNumber()) {
            if (cd.isText() || cd.isLogical()) {
                if (!cd.checkNumber(evaluator)) {
                    if (this.errorCode == 0) {
                        this.errorCode = (short) ((int) cd.m_nNumber);
                    }
                    return;
                }
            } else if (cd.isError()) {
                if (this.errorCode == 0) {
                    this.errorCode = (short) ((int) cd.m_nNumber);
                }
                return;
            } else if (cd.isEmpty()) {
                // An empty operand counts as the value zero.
                cd.m_nNumber = 0.0d;
            } else {
                return;
            }
        }
        this.sum += cd.m_nNumber;
        this.sumSquares += cd.m_nNumber * cd.m_nNumber;
        this.count++;
    }

    @Override
    void enumerate(SharedContext context, CellValue value) {
        if (value.isNumber()) {
            this.sum += value.m_nNumber;
            this.sumSquares += value.m_nNumber * value.m_nNumber;
            this.count++;
        } else if (value.isText()) {
            // A text cell adds to the count only, so it acts as the value zero.
            this.count++;
        } else if (value.isLogical()) {
            if (value.isTrue(context, true)) {
                this.sum += 1.0d;
                this.sumSquares += 1.0d;
            }
            this.count++;
        } else if (value.isError() && this.errorCode == 0) {
            this.errorCode = (short) ((int) value.m_nNumber);
        }
    }

    @Override
    void finish(Operand cd) {
        if (!cd.isError()) {
            if (this.errorCode != 0) {
                cd.setError(this.errorCode);
            } else if (this.count <= 1) {
                cd.setError((short) 2);
            } else {
                // Uses (n·Σx² − (Σx)²) / (n(n−1)). For 1, 2, 3 this is n=3, Σx=6, Σx²=14, giving
                // (42−36)/6 = 1.
                cd.setValue(((((double) this.count) * this.sumSquares) - (this.sum * this.sum)) / (((double) this.count) * (this.count - 1)));
            }
        }
    }
}
