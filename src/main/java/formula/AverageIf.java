/*
 * Averages the cells of an average range whose counterparts in a first range match a criterion.
 * With two arguments, the first range is also the average range. The criterion may be a scalar or
 * an array. An array criterion is copied into a writable grid, and each element is replaced in
 * place by its own average. For each criterion, the evaluator's dateConverter parses it and tests
 * every cell of the first range. A match selects the cell at the same offset in the average range:
 * numeric cells are summed and counted, and an error cell ends the scan with that error.
 */
package formula;

import app.sheet.SheetCell;
import sheet.core.CellValue;
import sheet.core.CellGrid;

public class AverageIf extends FormulaFunction2 {
    byte kind;

    AverageIf() {
        this((byte) 0, "AverageIF", 1073742168, 2, 3);
        this.setAllRefArgs();
        this.writeFlags = 12320;
    }

    public AverageIf(byte kind, String name, int flags, int minargs, int maxargs) {
        super(name, flags, true, 255, minargs, maxargs, (short) -1);
        this.kind = kind;
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator, int nargs) {
        Operand oCriteria;
        Operand oDatarange;
        Operand oResultrange;
        int vectorsize;
        int n;
        boolean isArray;
        Operand cd = evaluator.getCurVal();
        oCriteria = cd.getNext();
        oDatarange = oCriteria.getNext();
        isArray = oCriteria.isEitherArray();
        // A read-only criteria array is copied into a separate writable grid, so per-element
        // results never change the constant. A new grid is allocated when none exists or when it
        // would alias the read-only one.
        if (isArray && oCriteria.isROArray()) {
            if (oCriteria.m_roArray == oCriteria.m_rwArray || oCriteria.m_rwArray == null) {
                oCriteria.m_rwArray = new CellGrid();
            }
            oCriteria.m_rwArray.copy(oCriteria.m_roArray);
        }
        oCriteria.checkValue(evaluator);
        if ((isArray || (oCriteria.isNumber() || (oCriteria.isText() || oCriteria.isLogical())))) {
            // The first argument must be a range. With three arguments, the third must also be a
            // range whose end stays within 1073741824 rows and 32768 columns.
            if ((cd.checkRange() && (nargs < 3 || ((oDatarange.checkRange() && oDatarange.getRow1() + oDatarange.getRowCount() <= 1073741824) && oDatarange.getCol1() + oDatarange.getColCount() <= 32768)))) {
                if (nargs < 3) {
                    oDatarange.copy(cd);
                }
            } else {
                // An error that the first argument already carries is kept instead of being
                // replaced with the value error.
                if (!cd.isError()) {
                    cd.setError(CellValue.ERROR_VALUE);
                }
                return;
            }
        } else {
            if (!cd.isError()) {
                cd.setError(CellValue.ERROR_VALUE);
            }
            return;
        }
        oResultrange = oDatarange;
        if (isArray)
            vectorsize = oCriteria.m_rwArray.getRowCount();
        else
            vectorsize = 1;
        int count = 0;
        // In scalar mode the total builds up in cd itself. In array mode each grid element is
        // first loaded as the criterion and then overwritten with its own average.
        CellValue sumValue = cd;
        for (int row = 0; row < vectorsize; row++) {
            if (isArray)
                n = oCriteria.m_rwArray.getColCount();
            else
                n = 1;
            for (int col = 0; col < n; col++) {
                if (isArray) {
                    sumValue = oCriteria.m_rwArray.getValue(row, col);
                    oCriteria.copy(sumValue);
                } else
                    sumValue = cd;
                oCriteria.checkValue(evaluator);
                sumValue.setValue(0.0);
                count = 0;
                if (((oCriteria.isNumber() || oCriteria.isText()) || oCriteria.isLogical())) {
                    evaluator.tempSheetRange.init(cd.m_sheet, cd.getRow1(), cd.getCol1(), cd.getRow2(), cd.getCol2());
                    if (evaluator.tempSheetRange.getFirst()) {
                        evaluator.dateConverter.parseCriteria(oCriteria);
                        do {
                            if (evaluator.dateConverter.matches(evaluator.tempSheetRange.m_cell, evaluator.m_sheet.m_bLotusEvaluation)) {
                                // Offsets are relative to the first range. If the first range
                                // starts at row 5, column 2 and the matching cell is at row 7,
                                // column 3, the cell read is at row1+2, col1+1 of the average
                                // range.
                                SheetCell resultcell = oResultrange.m_sheet.getCell(oResultrange.getRow1() + (evaluator.tempSheetRange.m_nRow - cd.getRow1()), oResultrange.getCol1() + (evaluator.tempSheetRange.m_nCol - cd.getCol1()));
                                if (resultcell != null) {
                                    if (resultcell.isNumber()) {
                                        sumValue.m_nNumber += resultcell.m_nNumber;
                                        count++;
                                    }
                                    else if (resultcell.isError()) {
                                        sumValue.setError(resultcell.getError());
                                        // The scan stops at the first error cell, and that error
                                        // becomes the result.
                                        break;
                                    }
                                }
                            }
                        } while (evaluator.tempSheetRange.getNext());
                    }
                }
                // If no numeric cell matched, the result is error 2 (#DIV/0!), as for an average
                // of no values.
                if (count != 0 && !sumValue.isError())
                    sumValue.m_nNumber /= count;
                else if (!sumValue.isError())
                    sumValue.setError((short) 2);
            }
        }
        // In array mode the result is a writable array with the same shape as the criteria, one
        // average for each criterion.
        if (isArray) {
            int rows = oCriteria.m_rwArray.getRowCount();
            int cols = oCriteria.m_rwArray.getColCount();
            cd.makeRWArray(rows, cols);
            cd.m_rwArray.copy(oCriteria.m_rwArray);
        }
    }
}
