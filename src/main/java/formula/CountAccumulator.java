/*
 * Counts values for an aggregate: every operand from the evaluator counts, but a cell value counts
 * only when it is not empty.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class CountAccumulator extends IntAccumulator
{
    @Override
    void enumerate(FormulaEvaluator fe, Operand op)
    {
        this.count++;
    }

    @Override
    void enumerate(SharedContext group, CellValue val)
    {
        if (!val.isEmpty())
            this.count++;
    }
}
