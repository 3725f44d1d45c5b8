package formula;

import sheet.core.CellValue;
import sheet.core.CellGrid;
import sheet.core.SharedContext;

/**
 * Collects the numbers of the enumerated values into the array of the target
 * operand. The first error found is kept and returned instead.
 */
class ValueCollectorFunction extends Aggregator {
    int count;

    int capacity;

    /*
     * These variables are pointers to the various arrays we'll need on our way
     * to an answer. They are just convenient aliases into our argument array.
     */

    Operand target;

    CellGrid array;

    short errorCode;

    public void evaluate(FormulaEvaluator context, Operand[] os, int iop, int cops) {
        target = os[iop];

        target.checkArrayRange();

        array = target.m_rwArray;
        if (array == null) {
            array = target.makeRWArrayWithoutSetting();
        }

        capacity = array.getAllocedColLength(0);

        context.aggregate(this, cops, iop, true);
    }

    @Override
    void init() {
        count = 0;
        errorCode = 0;
    }

    @Override
    void enumerate(FormulaEvaluator context, Operand operand) {
        if (operand.isNumber()) {
            addValue(operand.m_nNumber);
        } else if (operand.isError()) {
            // Keep the first error passed to us.
            if (errorCode == 0) {
                errorCode = (short) operand.m_nNumber;
            }
        } else {
            // Any other value is an error too.
            if (errorCode == 0) {
                // Values that are neither numbers nor errors become error 3 in this path.
                errorCode = 3;
            }
        }
    }

    @Override
    void enumerate(SharedContext context, CellValue o) {
        // In this path, values other than numbers or errors are silently skipped.
        if (o.isNumber()) {
            addValue(o.m_nNumber);
        } else if (o.isError() && errorCode == 0) {
            // Keep the first error found.
            errorCode = (short) o.m_nNumber;
        }
    }

    void addValue(double d) {
        if (++count > capacity) {
            // Grow by about 9/8, but by no more than 1024 entries.
            int newCap = 9 * ((count + 7) / 8);
            if (newCap - count > (1 << 10)) {
                newCap = count + (1 << 10);
            }
            array.setSize(1, newCap);
        }
        // The logical size always equals count, even when more space has been allocated.
        array.fastSetSize(1, count);
        array.getValue(0, count - 1).setValue(d);
    }

    @Override
    void finish(Operand operand) {
        if (errorCode != 0) {
            operand.setError(errorCode);
        } else {
            // The collected values are kept only when no error was seen.
            target.makeRWArray();
        }
    }
}
