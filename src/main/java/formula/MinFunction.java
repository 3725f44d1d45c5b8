/*
 * Computes the minimum of formula operands and of cell values: init resets minValue, count and
 * firstError, the two enumerate methods update them, and finish turns them into the result. An
 * error does not stop enumeration, but the first error code found becomes the result; when nothing
 * was counted the result is 0.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

/**
 * <code>MinFunction</code> computes the minimum value of a numeric data series or array. 
 */
class MinFunction extends Aggregator 
{
    /*
     * The smallest value found so far
     */
    double minValue;
    
    /*
     * The number of values counted while enumerating
     */
    int count;
    
    /*
     * The first error encountered while enumerating
     */
    short firstError;
    
    public void evaluate(FormulaEvaluator evaluator, Operand[] operands, int i, int i1) {
        evaluator.aggregate(this, i1, i, true);
    }
    
    @Override
    void init() {
        // Double.MAX_VALUE lets the first counted value always become the minimum.
        minValue = Double.MAX_VALUE;
        count = 0;
        firstError = 0;
    }

    @Override
    void enumerate(FormulaEvaluator evaluator, Operand operand) {
        /*
         * Convert to number, if possible
         */
        if (!operand.isNumber()) {
            // Text or logical operands are converted; one that cannot be converted counts as an
            // error, with its code in m_nNumber.
            if (operand.isText() || operand.isLogical()) {
                if (!operand.checkNumber(evaluator)) {
                    if (firstError == 0) firstError = (short) ((int) operand.m_nNumber);
                    return;
                }
            } else if (operand.isError()) {
                if (firstError == 0) firstError = (short) ((int) operand.m_nNumber);
                return;
            } else if (operand.isEmpty()) {
                // An empty operand counts as 0; other types are skipped without being counted.
                operand.m_nNumber = 0.0;
            } else return;
        }
        
        /*
         * Add numeric value 
         */
		if (operand.m_nNumber < minValue) minValue = operand.m_nNumber;
        count++;
    }

    @Override
    void enumerate(SharedContext context, CellValue value) {
        if (value.isNumber()) {
			if (value.m_nNumber < minValue) minValue = value.m_nNumber;
            count++;
        } else if (value.isText()) {
            // A text cell counts as 0: a minimum of 3 drops to 0, while a negative one stays.
            if (minValue > 0.0)
                minValue = 0.0;
            count++;
        } else if (value.isLogical()) {
			if (value.m_nNumber < minValue) minValue = value.m_nNumber;
			count++;
        } else if (value.isError()) {
            if (firstError == 0) firstError = (short) ((int) value.m_nNumber);
        }
    }

    @Override
    void finish(Operand operand) {
        // An operand already in error keeps it; otherwise the first error wins, then 0 when count
        // is 0, else the minimum.
        if (!operand.isError()) {
            if (firstError != 0)
                operand.setError(firstError);
            else if (count == 0)
                operand.setValue(0.0);
            else operand.setValue(minValue);
        }
    }
}
