/*
 * Sums the cells of a sum range whose positions meet one or more criteria. Operands are read from
 * the evaluator's current value onward: sum range, first criteria range, first criterion, then
 * further range and criterion pairs. The result goes back into the first operand; when the first
 * criterion is an array, it goes into a writable grid with one sum per criterion element. A
 * matching cell is tested at the same row and column offset in every extra criteria range and in
 * the sum range.
 */
package formula;

import app.sheet.SheetCell;
import sheet.core.CellGrid;
import sheet.core.CellValue;

public class SumIfsFunction extends FormulaFunction2 {

    byte subtype;

    SumIfsFunction() {
        // This instance is built with the SUMIFS settings and configured.
        this((byte)0, "SumIFS", 1073742169, 3, 30);
        this.setAllRefArgs();
        this.writeFlags = 12320;
    }

    public SumIfsFunction(byte subtype, String name, int res_id, int minArgs, int maxArgs) {
        super(name, res_id, true, 0xFF, minArgs, maxArgs, (short)-1);
        this.subtype = subtype;
    }

    public @Override void evaluate(FormulaEvaluator calc, int argCount) {
        Operand sumOp = calc.getCurVal(), rangeOp, critOp;
        rangeOp = sumOp.getNext();
        critOp = rangeOp.getNext();
        boolean critArr = critOp.isEitherArray();
        Operand dupOp = critOp;
        // A read-only criteria array is copied into its own writable grid, because each element is
        // later overwritten with its sum.
        if (critArr && critOp.isROArray()) {
            if (critOp.m_roArray == critOp.m_rwArray || critOp.m_rwArray == null)
                critOp.m_rwArray = new CellGrid();
            critOp.m_rwArray.copy(critOp.m_roArray);
        }
        dupOp.checkValue(calc);
        // The sum range must end within 2^30 rows and 2^15 columns, computed in long; with fewer
        // than 3 arguments the criteria range also serves as the sum range.
        if ((critArr || dupOp.isNumber() || dupOp.isText() || dupOp.isLogical()) && rangeOp.checkRange() &&
            ((argCount < 3 || (sumOp.checkRange() && sumOp.getRow1() +
            sumOp.getRowCount() <= (1L << 30) && (sumOp.getCol1() +
            sumOp.getColCount()) <= (1L << 15))))) {
            if (argCount < 3)
                sumOp.copy(rangeOp);
        } else {
            if (!rangeOp.isError())
                rangeOp.setError(CellValue.ERROR_VALUE);
            // A blank criterion matches nothing; an error criterion gives its own error.
            if (!dupOp.isEmpty()) {
                sumOp.copy(dupOp.isError() ? dupOp : rangeOp);
                return;
            }
        }
        // A blank criterion also reaches this point, and the loop below leaves its result at 0.
        CriteriaMatcher crit = new CriteriaMatcher(calc.getBook().getGroup());
        // A scalar criterion gives a single pass, with the result written to the first operand.
        int nRowCnt = critArr ? dupOp.m_rwArray.getRowCount() : 1;
        int nColCnt = critArr ? dupOp.m_rwArray.getColCount() : 1;
        for (int ni = 0; ni < nRowCnt; ni++) {
            for (int mi = 0; mi < nColCnt; mi++) {
                CellValue val;
                if (critArr) {
                    val = dupOp.m_rwArray.getValue(ni, mi);
                    dupOp.copy(val);
                }
                else
                    val = sumOp;
                dupOp.checkValue(calc);
                // Each element starts at 0, so an element of an unusable type yields 0.
                val.setValue(0.0);
                if (!dupOp.isNumber() && !dupOp.isText() && !dupOp.isLogical())
                    continue;
                calc.tempSheetRange.init(rangeOp.m_sheet,
                    rangeOp.getRow1(), rangeOp.getCol1(),
                    rangeOp.getRow2(), rangeOp.getCol2());
                if (calc.tempSheetRange.getFirst()) {
                    calc.dateConverter.parseCriteria(dupOp);
                    cells:
                    do {
                        int nTaCol;
                        int nTaRow;
                        if (calc.dateConverter.matches(calc.tempSheetRange.m_cell,
                            calc.m_sheet.m_bLotusEvaluation)) {
                            // Offset within the criteria range, reused for every other range: a
                            // range starting at row 2 with a match at row 5 gives 3.
                            nTaRow = calc.tempSheetRange.m_nRow - rangeOp.getRow1();
                            nTaCol = calc.tempSheetRange.m_nCol - rangeOp.getCol1();
                            Operand argOp = critOp;
                            // Arguments beyond the first three are taken in pairs; argCount 5
                            // gives one extra pair, and a single leftover argument is ignored.
                            int nArgs = argCount - 3;
                            while (nArgs > 1) {
                                nArgs -= 2;
                                argOp = argOp.getNext();
                                Operand critRngOp = argOp;
                                argOp = argOp.getNext();
                                crit.parseCriteria(argOp);
                                if (crit.matches(critRngOp.m_sheet.getCell(
                                    critRngOp.getRow1() + nTaRow,
                                    critRngOp.getCol1() + nTaCol),
                                    calc.m_sheet.m_bLotusEvaluation)) {
                                    // do the next criterion
                                    continue;
                                }
                                // does not match - skip this cell
                                continue cells;
                            }
                            SheetCell cel = sumOp.m_sheet.getCell(sumOp.getRow1() + nTaRow,
                                sumOp.getCol1() + nTaCol);
                            // Empty cells and cells that are neither numbers nor errors add
                            // nothing.
                            if (cel == null)
                                ;
                            else if (cel.isNumber())
                                val.m_nNumber += cel.m_nNumber;
                            else if (cel.isError()) {
                                val.setError(cel.getError());
                                // The first error in the sum range ends the scan for this
                                // criterion element.
                                break;
                            }
                        }
                    } while (calc.tempSheetRange.getNext());
                }
            }
        }
        // Array results go back out through the result operand, shaped like the criteria array.
        if (critArr) {
            sumOp.makeRWArray(critOp.m_rwArray.getRowCount(), critOp.m_rwArray.getColCount());
            sumOp.m_rwArray.copy(critOp.m_rwArray);
        }
    }
}
