/*
 * Evaluates spreadsheet formulas as a token-driven stack machine and schedules the recalculation
 * of formula cells. Operands live in a doubly linked chain of Operand nodes, indexed through
 * m_vals, with m_val marking the top; binary operators pop their right operand and leave the
 * result in the left slot. calcQueue walks the queued formula cells, and runCalc drains the calc
 * and look tokens, finishing each cell by storing its value and change counts. When a reference
 * reaches a formula cell whose checked count is behind the current pass, pushLookAhead suspends
 * the current cell on lookAheadStack and calculates that cell first; popLookAhead then restores
 * and resumes the suspended cell, and defined names get a similar frame stack through
 * evaluateDefinedName and popDefinedName. The aggregation helpers walk cells, ranges, regions, 3D
 * ranges and arrays, and spread any error over the argument slots.
 */
package formula;

import app.sheet.Row;
import app.sheet.FormulaReferenceParser;
import app.sheet.CellRegion;
import app.sheet.CellRange2;
import app.sheet.DefinedName;
import app.sheet.Sheet;
import app.sheet.TokenIterator;
import app.sheet.Workbook;
import app.sheet.SheetCell;
import app.sheet.FilledCellIterator;

import sheet.core.NumberFormatSettings;
import sheet.core.CellValue;
import sheet.core.ExcelDateTime;
import sheet.core.CellGrid;
import sheet.core.NumberFormatSpec;
import sheet.core.FormatBuffer;
import sheet.core.StringParser;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.CopyContext;
import sheet.core.ValueComparable;

public class FormulaEvaluator extends FormulaTokens implements LocalizedInstances.FunctionContext {
    /**
     * Value returned for a referenced cell that does not exist; the getNum and getRef helpers
     * return it instead of pushing anything.
     */
    public CellValue m_empty;
    public Workbook m_book;
    public Sheet m_sheet;
    /**
     * Row and column of the cell whose formula is running. Relative references add these offsets,
     * and getAreaV and getArea3dV use them to pick the cell of an implicit intersection.
     */
    public int m_iRelativeColOffset;
    public int m_iRelativeRowOffset;
    public boolean m_bUseArrayIteratorIndexes;
    public int m_iArrayIteratorColIndex;
    public int m_iArrayIteratorRowIndex;
    /**
     * Number of the current recalculation pass. A cell or name whose checked count is below it has
     * not been checked in this pass, and getNow and getToday key their caches on it.
     */
    public int m_iCalcChangeCount;
    public RecalcEngine m_relatedBooks;
    /**
     * Index of the formula cell list being worked. lookAheadRange and checkForwardRef calculate an
     * unchecked cell ahead of the current one only when it sits in this list or a higher one.
     */
    public short m_eCurFormulaCellList;
    /**
     * Change count written into a cell or name whose stored change count is 65535, before that
     * cell or name is calculated.
     */
    public int m_iChangeCountForForcedRecalc;
    public FormulaCell m_calcCell;
    public FormulaCell m_nextCell;
    public Token m_calcToken;
    public Token m_lookToken;
    /**
     * Highest change count seen among the inputs of the formula now running. runCalc compares it
     * with the cell's own count to decide whether to recalculate, and stores it as the cell's new
     * count.
     */
    public int m_iMaxChangeCount;
    /**
     * Set when an input is busy or already circular; runCalc then marks the finished cell
     * circular.
     */
    public boolean m_bCircular;
    /**
     * True while look tokens scan a formula's inputs without computing its value; in this mode
     * evaluateDefinedName pushes no cached value, and popDefinedName drops the name's result.
     */
    public boolean m_bLooking;
    /**
     * When true, each reference checks the cell or range it names through checkForwardRef or
     * lookAheadRange, and may suspend the current cell so that a formula cell there is calculated
     * first.
     */
    public boolean m_bLookAheadWhenCalcing;
    public boolean m_bDefaultLookAheadWhenCalcing;
    public boolean m_bAllowInterrupts;
    public boolean m_bHyperlink;
    public TokenIterator m_indexExtension;
    /**
     * Top of the operand stack. A push moves it to m_next and a pop to m_prev; a binary operator
     * finds its right operand here and leaves its result one slot below.
     */
    public Operand m_val;
    FormulaEvaluator owner;
    NumberFormatSettings localeInfo;
    public FormulaEngine m_calcEngine;
    /**
     * Operand nodes by index, so that m_vals[k].m_nVal equals k; the argument helpers address
     * slots by index, while the same nodes are also chained through m_prev and m_next.
     */
    public Operand[] m_vals;
    public Operand[] m_saveVals;
    public int m_iStackSize;
    Operand firstArg;
    Operand secondArg;
    short pendingError;
    /**
     * Set by aggregate and enumerateArea when a scanned range holds missing rows or cells, or
     * reaches past the used area of the sheet or row.
     */
    boolean sawEmptyCell;
    /**
     * Bit 0, when set, turns off the Lotus-mode counting of text and other non-numeric cells in
     * enumerateAreaNumbers and aggregateNumeric.
     */
    int lotusFlags;
    // LCM gives 0 instead of its product when set.
    boolean lcmAsZero;
    int depth;
    int mark;
    int tempIndexA;
    int tempIndexB;
    long lastTime;
    double scratchA;
    double scratchB;
    double scratchC;
    double scratchD;
    double scratchE;
    ExcelDateTime areaTemp;
    ExcelDateTime tempDateTime;
    ExcelDateTime unionArea;
    ExcelDateTime intersectArea;
    ExcelDateTime areaScratch;
    ExcelDateTime areaScratch2;
    CellGrid gridA;
    CellGrid gridB;
    CellGrid gridC;
    CellGrid gridD;
    CellGrid gridE;
    double[] xValues;
    double[] yValues;
    double[] iValues;
    double[] zValues;
    double[] cValues;
    int[] bIndexes;
    int[] dIndexes;
    int[] fIndexes;
    int rowsFound;
    CellRegion valueList;
    FormulaEvaluator pendingEval;
    CellGrid workArray;
    Aggregator sumAgg;
    Aggregator countAgg;
    Aggregator minAgg;
    Aggregator maxAgg;
    Aggregator productAgg;
    Aggregator avgAgg;
    Aggregator stdevAgg;
    Aggregator varAgg;
    Aggregator countAAgg;
    Aggregator pmtAgg;
    Aggregator sumSqAgg;
    Aggregator medianAgg;
    Aggregator concatAgg;
    StatAccumulator numSum;
    StatAccumulator numCount;
    StatAccumulator numMin;
    StatAccumulator numMax;
    StatAccumulator numPow;
    StatAccumulator numAvg;
    StatAccumulator numVar;
    StatAccumulator numStd;
    StatAccumulator numProd;
    StatAccumulator numMed;
    StatAccumulator numSumSq;
    StatAccumulator numCountA;
    PairwiseArrayFunction refAggA;
    PairwiseArrayFunction refAggB;
    PairwiseArrayFunction refAggC;
    PairwiseArrayFunction refAggD;
    PairwiseArrayFunction refAggE;
    PairwiseArrayFunction refAggF;
    PairwiseArrayFunction refAggG;
    PairwiseArrayFunction refAggH;
    PairwiseArrayFunction refAggI;
    PairwiseArrayFunction refAggJ;
    PairwiseArrayFunction refAggK;
    ExcelDateTime rangeScratchT;
    StringParser refBuffer;
    FormulaReferenceParser tempBuffer;
    FilledCellIterator tempSheetRange;
    CriteriaMatcher dateConverter;
    NumberFormatSpec tempList;
    FormatBuffer tempNumber;
    CellRange2 rangeA;
    CellRange2 rangeB;
    CellRegion regionTemp;
    CellGrid gridF;
    /**
     * Sentinel below m_vals[0], with index -1. m_val is reset to it before each cell, so an empty
     * stack has it on top.
     */
    Operand baseValue;
    MutableText[] refArray;
    Operand[] operandRows;
    private int randomSeed;
    /**
     * Frames of suspended cells, newest first; lookAheadPool keeps finished frames for reuse, so
     * that deep look-ahead chains do not allocate a new frame on every step.
     */
    LookAheadInfo lookAheadStack;
    LookAheadInfo lookAheadPool;
    /**
     * Frames of the defined names now being evaluated, newest first; namePool recycles them the
     * same way lookAheadPool does for cells.
     */
    DefinedNameInfo pendingNames;
    DefinedNameInfo namePool;
    /**
     * Argument count reported to functions through getArgumentCount.
     */
    public int m_iArgumentCount;

    /**
     * True only while a cell is being calculated and that cell's formula is an array formula;
     * calcCell, calcQueue, pushLookAhead and popLookAhead set m_calcCell.
     */
    public final boolean isArrayFormula() {
        return m_calcCell != null && m_calcCell.m_formula.isArrayFormula();
    }

    /**
     * getNumber leaves m_val in place and yields null when the top does not convert, so the top
     * keeps whatever checkNumber left in it. The other unary operators follow the same pattern.
     */
    public final void abs() {
        Operand v = getNumber();
        if (v != null) {
            v.m_nNumber = Math.abs(v.m_nNumber);
        }
    }

    /**
     * get2Nums pops the right operand, and the sum is written into the left slot, which is now
     * m_val; the right slot above it is left behind as scratch.
     */
    public final void add() {
        Operand v = get2Nums();
        if (v != null) {
            v.m_nNumber += v.m_next.m_nNumber;
        }
    }

    /**
     * Converts c operands to numbers, starting at the current top and taking the slots above it.
     * On a failure, spreadErrors makes the first slot carry the leftmost error.
     */
    public boolean checkNumbers(int c) {
        return checkNumberRange(c, m_val.m_nVal);
    }

    /**
     * Appends the right text to the left one in place. When a conversion fails, get2Texts has
     * already left the result in the left slot.
     */
    public final void concat() {
        Operand v = get2Texts();
        if (v != null) {
            v.m_text.append(v.m_next.m_text);
        }
    }

    /**
     * A zero divisor writes error code 2 into the result slot instead of producing an infinite
     * value. For example, 6/3 leaves 2, while 6/0 leaves the error.
     */
    public final void div() {
        Operand v = get2Nums();
        if (v != null) {
            Operand v2 = v.m_next;
            if (v2.m_nNumber != 0.0) {
                v.m_nNumber /= v2.m_nNumber;
            } else {
                v.setError((short) 2);
            }
        }
    }

    /**
     * checkTwoValues pops the right value, compare orders the left value against the right, and
     * the boolean replaces the left slot. The other comparison operators differ only in the test
     * on the sign of compare's result.
     */
    public final void eq() {
        if (checkTwoValues()) {
            m_val.setValue(m_val.compare(m_val.m_next, this) == 0);
        }
    }

    public final void exp() {
        Operand v = getNumber();
        if (v != null) {
            v.m_nNumber = Math.exp(v.m_nNumber);
        }
    }

    public final void ge() {
        if (checkTwoValues()) {
            m_val.setValue(m_val.compare(m_val.m_next, this) >= 0);
        }
    }

    /**
     * Pops the right operand. When both operands convert, it returns the left slot, now m_val,
     * with the right one reachable as m_next. When the right fails and the left converts, the
     * failed right operand is copied down so its state becomes the result; when the left fails,
     * the left's own state is the result. Both failure cases return null, so the caller skips its
     * arithmetic.
     */
    public final Operand get2Nums() {
        Operand v2 = m_val;
        if (v2.isNumber() || v2.checkNumber(this)) {
            v2 = m_val = v2.m_prev;
            if (v2.isNumber() || v2.checkNumber(this)) {
                return v2;
            }
            return null;
        }
        if ((m_val = v2.m_prev).checkNumber(this)) {
            m_val.copy(v2);
        }
        return null;
    }

    /**
     * Follows the same pop and conversion rules as get2Nums, with checkText used in place of
     * checkNumber.
     */
    public final Operand get2Texts() {
        Operand v2 = m_val;
        if (v2.isText() || v2.checkText(this)) {
            v2 = m_val = v2.m_prev;
            if (v2.isText() || v2.checkText(this)) {
                return v2;
            }
            return null;
        }
        if ((m_val = v2.m_prev).checkText(this)) {
            m_val.copy(v2);
        }
        return null;
    }

    /**
     * Implicit intersection on a range of another sheet. It picks the cell by the same rules as
     * getAreaV, but reads from the given sheet instead of m_sheet.
     */
    public void getArea3dV(Sheet sheet, int row1, int col1, int row2, int col2) throws InterruptedException {
        int row = m_iRelativeRowOffset;
        int col = m_iRelativeColOffset;
        if (isArrayFormula()) {
            row = row1 != row2 ? row1 + (m_calcCell.m_iRow - m_iRelativeRowOffset) : row1;
            col = col1 != col2 ? col1 + (m_calcCell.m_iCol - m_iRelativeColOffset) : col1;
        } else if (col1 == col2 && m_iRelativeRowOffset >= row1 && m_iRelativeRowOffset <= row2) {
            col = col1;
        } else if (row1 == row2 && m_iRelativeColOffset >= col1 && m_iRelativeColOffset <= col2) {
            row = row1;
        } else if (row1 == row2 && col1 == col2) {
            row = row1;
            col = col1;
        }
        if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
            pushRefV(sheet, row, col);
        } else {
            (m_val = m_val.m_next).setError(isArrayFormula() ? CellValue.ERROR_NA : CellValue.ERROR_VALUE);
        }
    }

    /**
     * Look-only twin of getArea3dV. It picks the same cell but only passes it to checkRef, so that
     * a formula cell there can be calculated first; nothing is pushed, and a position outside the
     * range is ignored.
     */
    public void checkArea3dV(Sheet sheet, int row1, int col1, int row2, int col2) throws InterruptedException {
        int row = m_iRelativeRowOffset;
        int col = m_iRelativeColOffset;
        if (isArrayFormula()) {
            row = row1 != row2 ? row1 + (m_calcCell.m_iRow - m_iRelativeRowOffset) : row1;
            col = col1 != col2 ? col1 + (m_calcCell.m_iCol - m_iRelativeColOffset) : col1;
        } else if (col1 == col2 && m_iRelativeRowOffset >= row1 && m_iRelativeRowOffset <= row2) {
            col = col1;
        } else if (row1 == row2 && m_iRelativeColOffset >= col1 && m_iRelativeColOffset <= col2) {
            row = row1;
        } else if (row1 == row2 && col1 == col2) {
            row = row1;
            col = col1;
        }
        if (row >= row1 && row <= row2 && col >= col1 && col <= col2) {
            checkRef(sheet, row, col);
        }
    }

    /**
     * Reduces a range to one value by implicit intersection. Outside array formulas, a one-column
     * range takes the cell in the formula's row, and a one-row range takes the cell in the
     * formula's column. Otherwise the formula's own position is used if it lies inside the range.
     * For example, a formula at row 5 with range rows 0..9 of column 0 pushes cell (5, 0). Array
     * formulas offset from row1 and col1 by the distance between m_calcCell and the current
     * offsets.
     */
    public final void getAreaV(int row1, int col1, int row2, int col2) throws InterruptedException {
        int row = m_iRelativeRowOffset;
        int col = m_iRelativeColOffset;
        if (isArrayFormula()) {
            row = row1 != row2 ? row1 + (m_calcCell.m_iRow - m_iRelativeRowOffset) : row1;
            col = col1 != col2 ? col1 + (m_calcCell.m_iCol - m_iRelativeColOffset) : col1;
        } else if (col1 == col2 && m_iRelativeRowOffset >= row1 && m_iRelativeRowOffset <= row2) {
            col = col1;
        } else if (row1 == row2 && m_iRelativeColOffset >= col1 && m_iRelativeColOffset <= col2) {
            row = row1;
        } else if (row1 == row2 && col1 == col2) {
            row = row1;
            col = col1;
        }
        // When no cell of the range matches, the result is ERROR_NA inside an array formula and
        // ERROR_VALUE elsewhere.
        if (row < row1 || row > row2 || col < col1 || col > col2) {
            (m_val = m_val.m_next).setError(isArrayFormula() ? CellValue.ERROR_NA : CellValue.ERROR_VALUE);
        } else {
            pushRefV(m_sheet, row, col);
        }
    }

    public final Workbook getBook() {
        return m_book;
    }

    public final int getRelativeColOffset() {
        return m_iRelativeColOffset;
    }

    public final Operand getCurVal() {
        return m_val;
    }

    /**
     * Serves an operator whose left operand is on the stack and whose right operand is a cell
     * reference token. It returns a value for the caller to use without a push: the cell itself
     * for numbers, empties and logicals, m_empty for a missing cell, zero for text under Lotus
     * evaluation, or text converted in the scratch slot above m_val. It returns null when the
     * result already sits in m_val. Null with m_calcToken unmoved means a look-ahead frame was
     * pushed for the cell.
     */
    public CellValue getNumAndRefNum(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
        if (m_val.isNumber() || m_val.checkNumber(this)) {
            // Relative offsets are masked so they wrap within the grid; for example, column offset
            // -1 with col = 0 gives 0x7FFF. Rows use 30 bits and columns 15 bits.
            SheetCell fc = m_sheet.getCell(rowRelative ? (row + m_iRelativeRowOffset & 0x3FFFFFFF) : row, colRelative ? (col + m_iRelativeColOffset & 0x7FFF) : col);
            if (!m_bLookAheadWhenCalcing || checkForwardRef(fc, true)) {
                m_calcToken = m_calcToken.m_next;
                if (fc == null) {
                    return m_empty;
                }
                if (fc.isNumber() || fc.isEmpty() || fc.isLogical()) {
                    return fc;
                }
                if (fc.isText()) {
                    if (m_sheet.m_bLotusEvaluation) {
                        return CellValue.m_zero;
                    }
                    Operand v3 = m_val.m_next;
                    v3.copy(fc);
                    if (v3.checkNumber(this)) {
                        return v3;
                    }
                    // Text that does not convert is copied down, so its state becomes the
                    // operator's result.
                    m_val.copy(v3);
                } else {
                    m_val.setError(fc.isError() ? fc.getError() : CellValue.ERROR_VALUE);
                }
            }
        } else {
            // A non-numeric left operand is already the result, so the reference token is skipped
            // without reading the cell.
            m_calcToken = m_calcToken.m_next;
        }
        return null;
    }

    /**
     * Same as getNumAndRefNum, with both the row and the column taken as relative to the running
     * cell.
     */
    public CellValue getNumAndRefNumRel(int row, int col) throws InterruptedException {
        if (m_val.isNumber() || m_val.checkNumber(this)) {
            SheetCell fc = m_sheet.getCell(row + m_iRelativeRowOffset & 0x3FFFFFFF, col + m_iRelativeColOffset & 0x7FFF);
            if (!m_bLookAheadWhenCalcing || checkForwardRef(fc, true)) {
                m_calcToken = m_calcToken.m_next;
                if (fc == null) {
                    return m_empty;
                }
                if (fc.isNumber() || fc.isEmpty() || fc.isLogical()) {
                    return fc;
                }
                if (fc.isText()) {
                    if (m_sheet.m_bLotusEvaluation) {
                        return CellValue.m_zero;
                    }
                    Operand v3 = m_val.m_next;
                    v3.copy(fc);
                    if (v3.checkNumber(this)) {
                        return v3;
                    }
                    m_val.copy(v3);
                } else {
                    m_val.setError(fc.isError() ? fc.getError() : CellValue.ERROR_VALUE);
                }
            }
        } else {
            m_calcToken = m_calcToken.m_next;
        }
        return null;
    }

    public final Operand getNumber() {
        Operand v = m_val;
        if (v.isNumber() || v.checkNumber(this)) {
            return v;
        }
        return null;
    }

    /**
     * Pops the stack and returns the former top; getPreDecVal returns the new top instead.
     */
    public final Operand getPostDecVal() {
        Operand val = m_val;
        m_val = val.m_prev;
        return val;
    }

    public final Operand getPreDecVal() {
        return m_val = m_val.m_prev;
    }

    public final Operand getPreIncVal() {
        return m_val = m_val.m_next;
    }

    /**
     * Handles a reference that is the operator's first operand, in the same way as
     * getNumAndRefNum. Once the cell needs no look-ahead, a new slot is pushed with type code 1,
     * the code runCalc stores together with numeric results, and the cell's value is returned.
     * Text that does not convert, or an error cell, is left in that slot and null is returned.
     */
    public CellValue getRefNumAndInc(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
        SheetCell fc = m_sheet.getCell(rowRelative ? (row + m_iRelativeRowOffset & 0x3FFFFFFF) : row, colRelative ? (col + m_iRelativeColOffset & 0x7FFF) : col);
        if (!m_bLookAheadWhenCalcing || checkForwardRef(fc, true)) {
            (m_val = m_val.m_next).m_eType = 1;
            m_calcToken = m_calcToken.m_next;
            if (fc == null) {
                return m_empty;
            }
            if (fc.isNumber() || fc.isEmpty() || fc.isLogical()) {
                return fc;
            }
            if (fc.isText()) {
                if (m_sheet.m_bLotusEvaluation) {
                    return CellValue.m_zero;
                }
                Operand v3 = m_val.m_next;
                v3.copy(fc);
                if (v3.checkNumber(this)) {
                    return v3;
                }
                m_val.copy(v3);
            } else {
                m_val.setError(fc.isError() ? fc.getError() : CellValue.ERROR_VALUE);
            }
        }
        return null;
    }

    /**
     * Same as getRefNumAndInc, with both coordinates relative to the running cell.
     */
    public CellValue getRefNumAndIncRel(int row, int col) throws InterruptedException {
        SheetCell fc = m_sheet.getCell(row + m_iRelativeRowOffset & 0x3FFFFFFF, col + m_iRelativeColOffset & 0x7FFF);
        if (!m_bLookAheadWhenCalcing || checkForwardRef(fc, true)) {
            (m_val = m_val.m_next).m_eType = 1;
            m_calcToken = m_calcToken.m_next;
            if (fc == null) {
                return m_empty;
            }
            if (fc.isNumber() || fc.isEmpty() || fc.isLogical()) {
                return fc;
            }
            if (fc.isText()) {
                if (m_sheet.m_bLotusEvaluation) {
                    return CellValue.m_zero;
                }
                Operand v3 = m_val.m_next;
                v3.copy(fc);
                if (v3.checkNumber(this)) {
                    return v3;
                }
                m_val.copy(v3);
            } else {
                m_val.setError(fc.isError() ? fc.getError() : CellValue.ERROR_VALUE);
            }
        }
        return null;
    }

    public final int getRelativeRowOffset() {
        return m_iRelativeRowOffset;
    }

    public final Operand getText() {
        Operand v = m_val;
        if (v.isText() || v.checkText(this)) {
            return v;
        }
        return null;
    }

    public final void gt() {
        if (checkTwoValues()) {
            m_val.setValue(m_val.compare(m_val.m_next, this) > 0);
        }
    }

    public final void incVal() {
        m_val = m_val.m_next;
    }

    /**
     * Intersection operator. Both operands must be areas on the same sheet that overlap. When they
     * do, the overlap replaces the left slot, as a cell reference when it is a single cell.
     * Otherwise an error already present in either operand wins; failing that, the result is error
     * code 1 when both were areas and code 3 when not.
     */
    public final void iSect() {
        Operand v2 = m_val;
        Operand v3 = m_val = m_val.m_prev;
        boolean ok = false;
        if (v3.getArea(rangeA) && v2.getArea(rangeB)) {
            ok = true;
        }
        Sheet sheet2;
        if (!ok || (sheet2 = v3.m_sheet) != v2.m_sheet || !rangeA.intersect(rangeB)) {
            propagateError((short) 2);
            if (!v3.isError()) {
                v3.setError(ok ? (short) 1 : 3);
            }
        } else if (rangeA.getRow1() == rangeA.getRow2() && rangeA.getCol1() == rangeA.getCol2()) {
            v3.setCell(sheet2, rangeA.getRow1(), rangeA.getCol1());
        } else {
            v3.setRange(sheet2, rangeA);
        }
    }

    public final void le() {
        if (checkTwoValues()) {
            m_val.setValue(m_val.compare(m_val.m_next, this) <= 0);
        }
    }

    public final void ln() {
        Operand v = getNumber();
        if (v != null) {
            v.m_nNumber = Math.log(v.m_nNumber);
        }
    }

    public final void lt() {
        if (checkTwoValues()) {
            m_val.setValue(m_val.compare(m_val.m_next, this) < 0);
        }
    }

    public final void missArg() {
        (m_val = m_val.m_next).setEmpty();
    }

    public final void mul() {
        Operand v = get2Nums();
        if (v != null) {
            v.m_nNumber *= v.m_next.m_nNumber;
        }
    }

    public final void ne() {
        if (checkTwoValues()) {
            m_val.setValue(m_val.compare(m_val.m_next, this) != 0);
        }
    }

    public final void percent() {
        Operand v = getNumber();
        if (v != null) {
            v.m_nNumber /= 100.0;
        }
    }

    /**
     * Raises the left operand to the right one. Both 0^0 and a negative base with a fractional
     * exponent that is not the reciprocal of an odd integer give error code 6. Any other case uses
     * Math.pow directly, so a negative base with a whole exponent, such as -2^3 = -8, goes through
     * unchanged.
     */
    public final void power() {
        Operand v = get2Nums();
        if (v != null) {
            try {
                double x1 = v.m_nNumber;
                double x2 = v.m_next.m_nNumber;
                if (x1 == 0.0 && x2 == 0.0) {
                    v.setError((short) 6);
                } else if (x1 < 0.0 && x2 < 1.0 && x2 > 0.0) {
                    // Negative base: only odd integer roots are defined
                    double x3 = 1.0 / x2;
                    int k = (int) x3;
                    // The tolerance scales with k. For x2 = 1/3, the reciprocal is 3, which is
                    // odd, so a base of -8 gives -2; x2 = 0.5 gives k = 2 and the error.
                    if (Math.abs(x3 - k) < 1.0E-15 * k && (k & 0x1) == 0x1) {
                        v.m_nNumber = -Math.pow(-x1, x2);
                    } else {
                        v.setError((short) 6);
                    }
                } else {
                    v.m_nNumber = Math.pow(x1, x2);
                }
            } catch (ArithmeticException e) {
                v.setError((short) 6);
            }
        }
    }

    /**
     * Pushes a 3D range, then, in look-ahead mode, scans each sheet in turn. When a scan suspends,
     * the sheet index and the last sheet index are kept in the new frame, so popLookAhead can
     * continue with the following sheets.
     */
    void setRange3d(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws InterruptedException {
        (m_val = m_val.m_next).setRange3d(book, sheet1, row1, col1, sheet2, row2, col2);
        if (m_bLookAheadWhenCalcing) {
            for (int j = sheet1; j <= sheet2; ++j) {
                if (!lookAheadRange(book.getSheetImpl(j), row1, col1, row1, col1, row2, col2, false)) {
                    lookAheadStack.sheetIndex = j;
                    lookAheadStack.lastSheetIndex = sheet2;
                    break;
                }
            }
        }
    }

    /**
     * Look-only form of setRange3d: it scans the sheets for formula cells to calculate first, but
     * pushes nothing.
     */
    void checkRange3d(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws InterruptedException {
        for (int j = sheet1; j <= sheet2; ++j) {
            if (!lookAheadRange(book.getSheetImpl(j), row1, col1, row1, col1, row2, col2, false)) {
                lookAheadStack.sheetIndex = j;
                lookAheadStack.lastSheetIndex = sheet2;
                break;
            }
        }
    }

    /**
     * Pushes a range of the formula's own sheet. In look-ahead mode it scans the range from its
     * top-left cell, so that formula cells inside are calculated before this formula reads them.
     */
    void setRange(int row1, int col1, int row2, int col2) throws InterruptedException {
        (m_val = m_val.m_next).setRange(m_sheet, row1, col1, row2, col2);
        if (m_bLookAheadWhenCalcing) {
            lookAheadRange(m_sheet, row1, col1, row1, col1, row2, col2, false);
        }
    }

    /**
     * Look-only form of setRange, which pushes nothing.
     */
    void checkRange(int row1, int col1, int row2, int col2) throws InterruptedException {
        lookAheadRange(m_sheet, row1, col1, row1, col1, row2, col2, false);
    }

    /**
     * Same as setRange, for a range on the given sheet p.
     */
    void setSheetRange(Sheet p, int row1, int col1, int row2, int col2) throws InterruptedException {
        (m_val = m_val.m_next).setRange(p, row1, col1, row2, col2);
        if (m_bLookAheadWhenCalcing) {
            lookAheadRange(p, row1, col1, row1, col1, row2, col2, false);
        }
    }

    void checkSheetRange(Sheet p, int row1, int col1, int row2, int col2) throws InterruptedException {
        lookAheadRange(p, row1, col1, row1, col1, row2, col2, false);
    }

    // Returns false when a formula cell in the range has to be calculated first;
    // the scan position is saved so it can be resumed afterwards.
    boolean lookAheadRange(Sheet p, int rowIndex, int colIndex, int startRow, int startCol, int endRow, int endCol, boolean sawGap) throws InterruptedException {
        // Rows past the sheet's row count hold no cells, so the end row is clamped and the clipped
        // part is counted as a gap.
        if (endRow >= p.getRowCount()) {
            endRow = p.getRowCount() - 1;
            sawGap = true;
        }
        while (rowIndex <= endRow) {
            Row row = p.m_rows.get(rowIndex);
            if (row != null) {
                int lastCol = endCol;
                SheetCell[] cells = row.m_cells;
                if (lastCol >= row.getColCount()) {
                    lastCol = row.getColCount() - 1;
                    sawGap = true;
                }
                while (colIndex <= lastCol) {
                    SheetCell fc2 = cells[colIndex];
                    if (fc2 != null) {
                        // A cell not yet checked in this pass: a busy one closes a cycle, and one
                        // in the current list or a later one is calculated now. In that case the
                        // scan position is saved in the new frame, so popLookAhead resumes at this
                        // very cell.
                        if (fc2.getLastChangeCountChecked() < m_iCalcChangeCount) {
                            FormulaCell fc3;
                            if (fc2.isBusy()) {
                                m_iMaxChangeCount = m_iCalcChangeCount;
                                m_bCircular = true;
                            } else if ((fc3 = (FormulaCell) fc2).getFormulaCellList() >= m_eCurFormulaCellList) {
                                pushLookAhead(fc3, true);
                                lookAheadStack.sheet = p;
                                lookAheadStack.row = rowIndex;
                                lookAheadStack.col = colIndex;
                                lookAheadStack.startRow = startRow;
                                lookAheadStack.startCol = startCol;
                                lookAheadStack.endRow = endRow;
                                lookAheadStack.endCol = endCol;
                                lookAheadStack.sawGap = sawGap;
                                return false;
                            }
                            // Busy cells and cells in an earlier list are marked checked without
                            // being calculated here.
                            fc2.setLastChangeCountChecked(m_iCalcChangeCount);
                        } else if (fc2.isBusyOrCircular()) {
                            m_iMaxChangeCount = m_iCalcChangeCount;
                            m_bCircular = true;
                        } else {
                            if (fc2.getLastChangeCount() > m_iMaxChangeCount) {
                                m_iMaxChangeCount = fc2.getLastChangeCount();
                            }
                        }
                    } else {
                        sawGap = true;
                    }
                    ++colIndex;
                }
                // Every following row starts again at startCol; only the first row resumes at
                // colIndex, which matters when a scan is resumed mid-row.
                colIndex = startCol;
            } else {
                sawGap = true;
            }
            ++rowIndex;
        }
        // Missing cells may have been cleared, so a gap makes the result count as at least as new
        // as the last clearing of cells.
        if (sawGap && m_relatedBooks.m_iCellsClearedChangeCount > m_iMaxChangeCount) {
            m_iMaxChangeCount = m_relatedBooks.m_iCellsClearedChangeCount;
        }
        return true;
    }

    /**
     * Single-cell form of the lookAheadRange test. It returns false only after pushing a frame for
     * an unchecked formula cell in the current list or a later one. byReference is true from the
     * reference-pushing callers and false from pushRefV, which tells popLookAhead how to treat the
     * stack. A missing cell counts as possibly cleared.
     */
    public boolean checkForwardRef(SheetCell fc, boolean byReference) throws InterruptedException {
        if (fc != null) {
            if (fc.getLastChangeCountChecked() < m_iCalcChangeCount) {
                FormulaCell fc2;
                if (fc.isBusy()) {
                    m_iMaxChangeCount = m_iCalcChangeCount;
                    m_bCircular = true;
                } else if ((fc2 = (FormulaCell) fc).getFormulaCellList() >= m_eCurFormulaCellList) {
                    pushLookAhead(fc2, byReference);
                    return false;
                }
                fc.setLastChangeCountChecked(m_iCalcChangeCount);
            } else if (fc.isBusyOrCircular()) {
                m_iMaxChangeCount = m_iCalcChangeCount;
                m_bCircular = true;
            } else {
                if (fc.getLastChangeCount() > m_iMaxChangeCount) {
                    m_iMaxChangeCount = fc.getLastChangeCount();
                }
            }
        } else if (m_relatedBooks.m_iCellsClearedChangeCount > m_iMaxChangeCount) {
            m_iMaxChangeCount = m_relatedBooks.m_iCellsClearedChangeCount;
        }
        return true;
    }

    public void pushRef(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
        pushRef(m_sheet, rowRelative ? (row + m_iRelativeRowOffset & 0x3FFFFFFF) : row, colRelative ? (col + m_iRelativeColOffset & 0x7FFF) : col);
    }

    /**
     * Pushes a reference operand, not a value. The look-ahead check runs after the push, so when
     * it suspends the current cell, popLookAhead in calc mode drops that pushed slot again.
     */
    public void pushRef(Sheet sheet, int row, int col) throws InterruptedException {
        getPreIncVal().setCell(sheet, row, col);
        if (m_bLookAheadWhenCalcing) {
            checkForwardRef(sheet.getCell(row, col), true);
        }
    }

    /**
     * Pushes a cell's value. When the cell must be calculated first, nothing is pushed here;
     * popLookAhead pushes the computed value later if the finished cell was in look mode. For type
     * code 2 the whole value is copied, and otherwise only the type and m_nNumber are copied.
     */
    public void pushRefV(Sheet sheet, int row, int col) throws InterruptedException {
        SheetCell fc = sheet.getCell(row, col);
        if (!m_bLookAheadWhenCalcing || checkForwardRef(fc, false)) {
            if (fc != null) {
                if (((m_val = m_val.m_next).m_eType = fc.m_eType) != 2) {
                    m_val.m_nNumber = fc.m_nNumber;
                } else {
                    m_val.copy(fc);
                }
            } else {
                (m_val = m_val.m_next).setEmpty();
            }
        }
    }

    /**
     * Look-only form of pushRef: it only checks whether the referenced cell has to be calculated
     * first.
     */
    public void checkRef(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
        checkForwardRef(m_sheet.getCell(rowRelative ? (row + m_iRelativeRowOffset & 0x3FFFFFFF) : row, colRelative ? (col + m_iRelativeColOffset & 0x7FFF) : col), true);
    }

    public void checkRef(Sheet sheet, int row, int col) throws InterruptedException {
        checkForwardRef(sheet.getCell(row, col), true);
    }

    public void pushRefV(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
        pushRefV(m_sheet, rowRelative ? (row + m_iRelativeRowOffset & 0x3FFFFFFF) : row, colRelative ? (col + m_iRelativeColOffset & 0x7FFF) : col);
    }

    /**
     * pushRefV with both coordinates relative; the masks wrap the sums within 30 row bits and 15
     * column bits.
     */
    public void pushRefVRel(int row, int col) throws InterruptedException {
        pushRefV(m_sheet, row + m_iRelativeRowOffset & 0x3FFFFFFF, col + m_iRelativeColOffset & 0x7FFF);
    }

    // Park-Miller minimal standard generator, computed with Schrage's method
    public final void rand() {
        // Example: seed 1 gives a = 0 and a new seed of 16807, so the pushed value is 16807 ×
        // 4.656612875245797E-10, about 7.83E-6.
        int a = randomSeed / 127773;
        randomSeed = 16807 * (randomSeed - a * 127773) - 2836 * a;
        // The split product can come out negative; adding Integer.MAX_VALUE brings it back to a
        // positive seed.
        if (randomSeed < 0) {
            randomSeed += Integer.MAX_VALUE;
        }
        (m_val = m_val.m_next).setValue(4.656612875245797E-10 * randomSeed);
    }

    /**
     * Range operator. Both operands must be areas on the same sheet, and their union range, a
     * single rectangle, replaces the left slot. In look-ahead mode the whole combined rectangle is
     * then scanned, because it can include cells that neither operand covered.
     */
    public final void range() throws InterruptedException {
        Operand v2 = m_val;
        Operand v3 = m_val = m_val.m_prev;
        boolean ok = false;
        if (v3.getArea(rangeA) && v2.getArea(rangeB)) {
            ok = true;
        }
        if (!ok || v3.m_sheet != v2.m_sheet) {
            // Checks the left slot, then the right one, for an error and copies the first one
            // found into the left slot; a non-area operand without an error becomes ERROR_VALUE.
            propagateError((short) 2);
            if (!v3.isError()) {
                v3.setError(CellValue.ERROR_VALUE);
            }
        } else {
            rangeA.union(rangeA, rangeB);
            v3.setRange(v3.m_sheet, rangeA);
            if (m_bLookAheadWhenCalcing) {
                lookAheadRange(v3.m_sheet, rangeA.getRow1(), rangeA.getCol1(), rangeA.getRow1(), rangeA.getCol1(), rangeA.getRow2(), rangeA.getCol2(), false);
            }
        }
    }

    /**
     * Zero, including -0.0, is left unchanged, because -0.0 != 0.0 is false; any other value
     * becomes -1 or 1.
     */
    public final void sign() {
        Operand v = getNumber();
        if (v != null && v.m_nNumber != 0.0) {
            v.m_nNumber = ((v.m_nNumber <= 0.0) ? -1.0 : 1.0);
        }
    }

    /**
     * A negative input gives error code 6. Zero is written back as 0.0, so -0.0 yields 0.0 rather
     * than the -0.0 from Math.sqrt.
     */
    public final void sqrt() {
        Operand v = getNumber();
        if (v != null) {
            double x = v.m_nNumber;
            if (x > 0.0) {
                v.m_nNumber = Math.sqrt(x);
            } else if (x == 0.0) {
                v.m_nNumber = 0.0;
            } else {
                v.setError((short) 6);
            }
        }
    }

    public final void sub() {
        Operand v = get2Nums();
        if (v != null) {
            v.m_nNumber -= v.m_next.m_nNumber;
        }
    }

    public final void uMinus() {
        Operand v = getNumber();
        if (v != null) {
            v.m_nNumber = -v.m_nNumber;
        }
    }

    /**
     * Union operator. It adds the right operand's region to the left one's list of ranges. A right
     * operand that has no region makes the result an error, with an existing error in either slot
     * taking precedence over ERROR_VALUE.
     */
    public final void union() {
        Operand v2 = m_val;
        Operand v3 = m_val = m_val.m_prev;
        if (v2.getRegion(regionTemp)) {
            v3.addRanges(regionTemp);
        } else {
            propagateError((short) 2);
            if (!v3.isError()) {
                v3.setError(CellValue.ERROR_VALUE);
            }
        }
    }

    // Current date and time, computed once per recalculation
    double getNow() {
        // The cache lives in the shared RecalcEngine and is keyed by savedRow matching the pass
        // number, so every formula in one pass sees the same instant.
        RecalcEngine related = m_relatedBooks;
        if (related.savedRow != m_iCalcChangeCount) {
            related.dateTime.getDateTime(m_calcEngine.m_group);
            related.dateTime.dateTimeToNumber();
            related.scratchA = related.dateTime.m_nNumber;
            related.savedRow = m_iCalcChangeCount;
        }
        return related.scratchA;
    }

    // Current date, computed once per recalculation
    double getToday() {
        // Refreshes dateTime through getNow first, so the date comes from the same instant, then
        // keeps the date-only number in scratchB, keyed by savedCol.
        RecalcEngine related = m_relatedBooks;
        if (related.savedCol != m_iCalcChangeCount) {
            getNow();
            related.dateTime.dateToNumber();
            related.scratchB = related.dateTime.m_nNumber;
            related.savedCol = m_iCalcChangeCount;
        }
        return related.scratchB;
    }

    // Keeps at least 50 free slots above the current operand
    final void ensureStack() {
        // Callers run this before starting a nested cell, name or formula, since all of them push
        // onto the same chain.
        if (m_val.m_nVal + 50 > m_iStackSize) {
            growStack();
        }
    }

    /**
     * Grows the chain by half, or further if that still leaves fewer than 50 slots free. Example:
     * with size 100 and the top at index 80, 130 > 100 triggers growth to 150. The existing
     * Operand nodes are kept, so m_val and other held slots stay valid.
     */
    void growStack() {
        int size = m_iStackSize + m_iStackSize / 2;
        if (m_val.m_nVal + 50 > size) {
            size = m_val.m_nVal + 50;
        }
        Operand[] vs = new Operand[size];
        System.arraycopy(m_vals, 0, vs, 0, m_iStackSize);
        Operand prev = vs[m_iStackSize - 1];
        for (int k = m_iStackSize; k < size; ++k) {
            Operand v = vs[k] = new Operand(this, m_calcEngine.m_group);
            v.m_nVal = k;
            if (k > m_iStackSize) {
                prev.m_next = v;
            }
            v.m_prev = prev;
            prev = v;
        }
        // Joins the old last node to the first new one, since the loop only set the backward link
        // for it.
        vs[m_iStackSize - 1].m_next = vs[m_iStackSize];
        m_vals = vs;
        m_iStackSize = size;
    }

    /**
     * Builds two chains of 100 operands each, plus scratch ranges, grids and parsers for later
     * reuse. The first chain becomes the operand stack, and the second is kept as m_saveVals.
     */
    FormulaEvaluator(FormulaEngine engine) {
        m_bHyperlink = false;
        m_empty = new CellValue();
        xValues = null;
        yValues = null;
        iValues = null;
        zValues = null;
        cValues = null;
        bIndexes = null;
        dIndexes = null;
        fIndexes = null;
        rowsFound = 0;
        pendingEval = null;
        workArray = new CellGrid();
        sumAgg = null;
        countAgg = null;
        minAgg = null;
        maxAgg = null;
        productAgg = null;
        avgAgg = null;
        stdevAgg = null;
        varAgg = null;
        countAAgg = null;
        pmtAgg = null;
        sumSqAgg = null;
        medianAgg = null;
        concatAgg = null;
        numSum = null;
        numCount = null;
        numMin = null;
        numMax = null;
        numPow = null;
        numAvg = null;
        numVar = null;
        numStd = null;
        numProd = null;
        numMed = null;
        numSumSq = null;
        numCountA = null;
        refAggA = null;
        refAggB = null;
        refAggC = null;
        refAggD = null;
        refAggE = null;
        refAggF = null;
        refAggG = null;
        refAggH = null;
        refAggI = null;
        refAggJ = null;
        refAggK = null;
        lotusFlags = 0;
        m_calcEngine = engine;
        localeInfo = m_calcEngine.m_group.getBasicLocaleInfo();
        // baseValue heads the first chain with index -1, so m_vals[0] is the first slot above it.
        Operand vx4 = m_val = baseValue = new Operand(this, engine.m_group);
        baseValue.m_nVal = -1;
        final int k = 100;
        Operand[] vs = new Operand[k];
        for (int l = 0; l < k; ++l) {
            Operand vx5 = new Operand(this, engine.m_group);
            vx4.m_next = vx5;
            vs[l] = vx5;
            vx5.m_nVal = l;
            vx5.m_prev = vx4;
            vx4 = vx5;
        }
        // The second chain has its own unnamed head node that is not stored anywhere, and its
        // slots are numbered from 0 again.
        Operand vx6 = new Operand(this, engine.m_group);
        Operand[] vs2 = new Operand[k];
        for (int m = 0; m < k; ++m) {
            Operand v7 = new Operand(this, engine.m_group);
            vx6.m_next = v7;
            vs2[m] = v7;
            v7.m_nVal = m;
            v7.m_prev = vx6;
            vx6 = v7;
        }
        m_vals = vs;
        m_iStackSize = vs.length;
        m_saveVals = vs2;
        areaTemp = new ExcelDateTime();
        tempDateTime = new ExcelDateTime();
        unionArea = new ExcelDateTime();
        intersectArea = new ExcelDateTime();
        areaScratch = new ExcelDateTime();
        areaScratch2 = new ExcelDateTime();
        rangeScratchT = new ExcelDateTime();
        gridA = new CellGrid();
        gridB = new CellGrid();
        gridC = new CellGrid();
        gridD = new CellGrid();
        gridE = new CellGrid();
        refBuffer = new StringParser(m_calcEngine.m_group);
        tempBuffer = new FormulaReferenceParser();
        tempSheetRange = new FilledCellIterator();
        dateConverter = new CriteriaMatcher(m_calcEngine.m_group);
        tempList = new NumberFormatSpec();
        tempNumber = new FormatBuffer();
        rangeA = new CellRange2();
        rangeB = new CellRange2();
        regionTemp = new CellRegion();
        valueList = new CellRegion();
        gridF = new CellGrid();
        // ORing with 1 keeps the seed odd and so nonzero. The rand call then advances it once and
        // moves m_val one slot above baseValue; calcQueue and calcCell reset m_val before use.
        randomSeed = Math.abs((int)System.currentTimeMillis()) | 0x1;
        rand();
    }

    @Override
    public ResettableCopyable newInstance(final CopyContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(final ValueComparable other, final CopyContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Drops the references to the book, sheet, cells, tokens and related books of the last run,
     * and clears tempBuffer; the operand chains and scratch objects are kept for the next use.
     */
    void reset() {
        m_book = null;
        m_sheet = null;
        m_nextCell = null;
        m_calcCell = null;
        m_lookToken = null;
        m_calcToken = null;
        m_relatedBooks = null;
        tempBuffer.clear();
    }

    // Suspends the current cell and makes the referenced cell the one being calculated
    final void pushLookAhead(FormulaCell fc, boolean byReference) throws InterruptedException {
        if (fc.m_iRow == 2523 && fc.m_iCol == 3) {
            byReference = !!byReference;
        }
        // Takes a frame from lookAheadPool when one is free; popLookAhead returns frames to the
        // pool.
        LookAheadInfo entry = lookAheadPool;
        if (entry != null) {
            lookAheadPool = entry.next;
        } else {
            entry = new LookAheadInfo();
        }
        entry.savedCell = m_calcCell;
        entry.rowOffset = m_iRelativeRowOffset;
        entry.colOffset = m_iRelativeColOffset;
        entry.maxChangeCount = m_iMaxChangeCount;
        entry.circular = m_bCircular;
        entry.cell = fc;
        // The suspended cell keeps its pending names in its frame, so the new cell starts with an
        // empty name stack.
        entry.names = pendingNames;
        pendingNames = null;
        entry.calcToken = m_calcToken;
        entry.lookToken = m_lookToken;
        entry.looking = m_bLooking;
        entry.lookAheadWhenCalcing = m_bLookAheadWhenCalcing;
        entry.byReference = byReference;
        entry.next = lookAheadStack;
        lookAheadStack = entry;
        m_calcCell = fc;
        // prepareCalcCell points the tokens at fc's formula so runCalc carries on with it, and
        // ensureStack reserves room because its operands stack above those of the suspended cell.
        prepareCalcCell();
        ensureStack();
    }

    /**
     * Works through the queue of formula cells linked by m_next from m_nextCell. Each unchecked
     * cell is marked busy, set up the same way prepareCalcCell does, started with its first look
     * or calc token, and finished by runCalc, which may calculate other cells ahead of it.
     */
    void calcQueue() throws InterruptedException {
        m_val = baseValue;
        m_bDefaultLookAheadWhenCalcing = true;
        while (m_nextCell != null) {
            if (m_bAllowInterrupts) {
                m_calcEngine.m_group.checkForInterrupt();
            }
            FormulaCell fc = m_nextCell;
            if (fc.m_iRow == 12 && fc.m_iCol == 0) {
                int i = 0;
                ++i;
            }
            m_calcCell = fc;
            m_nextCell = fc.m_next;
            // Cells already checked in this pass, such as ones calculated ahead through
            // look-ahead, are skipped.
            if (fc.getLastChangeCountChecked() < m_iCalcChangeCount) {
                fc.setBusy();
                m_bCircular = fc.isCircular();
                m_iMaxChangeCount = fc.getLastChangeCount();
                m_iRelativeRowOffset = fc.m_iRow;
                m_iRelativeColOffset = fc.m_iCol;
                m_book = (m_sheet = fc.m_sheet).m_book;
                FormulaRef formula = fc.m_formula;
                // With none of the 0x6001 flag bits set and a stored change count other than
                // 65535, only look tokens run first: they check the inputs, and runCalc recomputes
                // the formula only if one of them changed. A count of 65535 forces a full
                // calculation with the forced-recalc count.
                if ((formula.m_iFlags & 0x6001) == 0x0) {
                    if (m_iMaxChangeCount != 65535) {
                        m_bLooking = true;
                        m_lookToken = formula.m_firstToken;
                        m_lookToken.look(this);
                    } else {
                        fc.setLastChangeCount(m_iMaxChangeCount = m_iChangeCountForForcedRecalc);
                        m_bLookAheadWhenCalcing = true;
                        m_calcToken = formula.m_firstToken;
                        m_calcToken.evaluate(this);
                    }
                } else {
                    if (m_iMaxChangeCount == 65535) {
                        fc.setLastChangeCount(m_iMaxChangeCount = m_iChangeCountForForcedRecalc);
                    }
                    // Flag bit 0x1 makes the result count as changed in this pass, whatever its
                    // inputs.
                    if ((formula.m_iFlags & 0x1) != 0x0) {
                        m_iMaxChangeCount = m_iCalcChangeCount;
                    }
                    m_bLookAheadWhenCalcing = true;
                    m_calcToken = formula.m_firstToken;
                    m_calcToken.evaluate(this);
                }
                runCalc();
            }
        }
    }

    /**
     * Calculates one formula cell at once, outside the queue, with look-ahead, circular tracking
     * and interrupts turned off. An InterruptedException is caught and ignored. Afterwards the
     * change count is set to 65535 and the checked count to 0, so a later queue pass with a pass
     * number above 0 takes the forced branch for this cell.
     */
    void calcCell(FormulaCell fc) {
        m_val = baseValue;
        m_bCircular = (m_bDefaultLookAheadWhenCalcing = (m_bLookAheadWhenCalcing = false));
        m_bAllowInterrupts = false;
        m_nextCell = null;
        m_calcCell = fc;
        fc.setBusy();
        m_iRelativeRowOffset = fc.m_iRow;
        m_iRelativeColOffset = fc.m_iCol;
        m_book = (m_sheet = fc.m_sheet).m_book;
        try {
            m_calcToken = fc.m_formula.m_firstToken;
            m_calcToken.evaluate(this);
            runCalc();
        } catch (InterruptedException ex2) {
        }
        fc.setLastChangeCount(65535);
        fc.setLastChangeCountChecked(0);
    }

    /**
     * Does the same setup as calcQueue, but only sets the tokens and the mode for runCalc instead
     * of running the first token. In look mode m_bLookAheadWhenCalcing keeps the value it had.
     */
    final void prepareCalcCell() throws InterruptedException {
        m_calcCell.setBusy();
        m_bCircular = m_calcCell.isCircular();
        m_iMaxChangeCount = m_calcCell.getLastChangeCount();
        m_iRelativeRowOffset = m_calcCell.m_iRow;
        m_iRelativeColOffset = m_calcCell.m_iCol;
        m_book = (m_sheet = m_calcCell.m_sheet).m_book;
        FormulaRef formula = m_calcCell.m_formula;
        if ((formula.m_iFlags & 0x6001) == 0x0) {
            if (m_iMaxChangeCount != 65535) {
                m_lookToken = formula.m_firstToken;
                m_calcToken = null;
                m_bLooking = true;
            } else {
                m_calcCell.setLastChangeCount(m_iMaxChangeCount = m_iChangeCountForForcedRecalc);
                m_calcToken = formula.m_firstToken;
                m_lookToken = null;
                m_bLooking = false;
                m_bLookAheadWhenCalcing = true;
            }
        } else {
            if (m_iMaxChangeCount == 65535) {
                m_calcCell.setLastChangeCount(m_iMaxChangeCount = m_iChangeCountForForcedRecalc);
            }
            if ((formula.m_iFlags & 0x1) != 0x0) {
                m_iMaxChangeCount = m_iCalcChangeCount;
            }
            m_calcToken = formula.m_firstToken;
            m_lookToken = null;
            m_bLooking = false;
            m_bLookAheadWhenCalcing = true;
        }
    }

    /**
     * A name already evaluated in this pass pushes its cached value, except in look mode, and
     * passes on its change count. Otherwise the current state is saved and evaluation switches to
     * the name's formula in the given sheet; popDefinedName stores the result and resumes.
     */
    final void evaluateDefinedName(DefinedName name, Sheet sheet, boolean needsValue) {
        if (name.getLastChangeCountChecked() >= m_iCalcChangeCount) {
            if (!m_bLooking) {
                (m_val = m_val.m_next).copy(name.m_value);
            }
            if (name.getLastChangeCount() > m_iMaxChangeCount) {
                m_iMaxChangeCount = name.getLastChangeCount();
            }
        } else {
            // Frames are reused from namePool, as with lookAheadPool.
            DefinedNameInfo save = namePool;
            if (save != null) {
                namePool = save.next;
            } else {
                save = new DefinedNameInfo();
            }
            save.name = name;
            save.needsValue = needsValue;
            save.calcToken = m_calcToken;
            save.lookToken = m_lookToken;
            save.looking = m_bLooking;
            save.lookAheadWhenCalcing = m_bLookAheadWhenCalcing;
            save.maxChangeCount = m_iMaxChangeCount;
            save.sheet = m_sheet;
            m_iMaxChangeCount = name.getLastChangeCount();
            // As for cells, a stored count of 65535 is replaced by the forced-recalc count.
            if (m_iMaxChangeCount == 65535) {
                name.setLastChangeCount(m_iMaxChangeCount = m_iChangeCountForForcedRecalc);
            }
            FormulaRef formula = (FormulaRef) name.getFormula();
            if ((formula.m_iFlags & 0x1) != 0x0) {
                m_iMaxChangeCount = m_iCalcChangeCount;
            }
            m_sheet = sheet;
            m_book = sheet.m_book;
            m_calcToken = formula.m_firstToken;
            m_lookToken = null;
            m_bLooking = false;
            // Look-ahead follows m_bDefaultLookAheadWhenCalcing: it is on during calcQueue, and
            // off in calcCell and in the positional evaluate.
            m_bLookAheadWhenCalcing = m_bDefaultLookAheadWhenCalcing;
            save.next = pendingNames;
            pendingNames = save;
            ensureStack();
        }
    }

    // Resumes the cell that was suspended by pushLookAhead
    final void popLookAhead() throws InterruptedException {
        LookAheadInfo entry = lookAheadStack;
        // If the finished cell is also the next queued cell, the queue skips past it.
        if (m_calcCell == m_nextCell) {
            m_nextCell = m_calcCell.m_next;
        }
        m_relatedBooks.lists[m_calcCell.getFormulaCellList()].remove(m_calcCell);
        // The finished cell moves to list 1 when its change count is below 2, and to list 2
        // otherwise. If that is the suspended cell's list, it is placed just before that cell, so
        // the next pass reaches it earlier. Example: a count of 5 gives list 2.
        byte cellList = (byte)((m_iMaxChangeCount < 2) ? 1 : 2);
        if (cellList == entry.savedCell.getFormulaCellList()) {
            m_relatedBooks.lists[cellList].insertBefore(entry.savedCell, m_calcCell);
        } else {
            m_relatedBooks.lists[cellList].append(m_calcCell);
        }
        lookAheadStack = entry.next;
        m_calcToken = entry.calcToken;
        m_lookToken = entry.lookToken;
        pendingNames = entry.names;
        m_calcCell = entry.savedCell;
        if (entry.circular) {
            m_bCircular = true;
        }
        // m_bLooking still holds the finished cell's mode at this point. For a reference in calc
        // mode, the finished cell's result slot is dropped; for a value in look mode, the computed
        // value is pushed for the suspended reference.
        if (entry.byReference) {
            if (!m_bLooking) {
                m_val = m_val.m_prev;
            }
        } else if (m_bLooking) {
            SheetCell fc = entry.cell;
            if (((m_val = m_val.m_next).m_eType = fc.m_eType) != 2) {
                m_val.m_nNumber = fc.m_nNumber;
            } else {
                m_val.copy(fc);
            }
        }
        m_bLooking = entry.looking;
        m_bLookAheadWhenCalcing = entry.lookAheadWhenCalcing;
        // The suspended cell keeps the higher of its own change count and the finished cell's.
        if (entry.maxChangeCount > m_iMaxChangeCount) {
            m_iMaxChangeCount = entry.maxChangeCount;
        }
        m_iRelativeRowOffset = entry.rowOffset;
        m_iRelativeColOffset = entry.colOffset;
        m_book = (m_sheet = m_calcCell.m_sheet).m_book;
        // A suspended range scan resumes at its saved cell. For a 3D range the scan then moves to
        // each following sheet up to lastSheetIndex, and it stops early if another cell must be
        // calculated first.
        if (entry.sheet != null) {
            while (lookAheadRange(entry.sheet, entry.row, entry.col, entry.startRow, entry.startCol, entry.endRow, entry.endCol, entry.sawGap)
                    && ++entry.sheetIndex <= entry.lastSheetIndex) {
                entry.sheet = entry.sheet.m_book.getSheetImpl(entry.sheetIndex);
            }
            entry.sheet = null;
        }
        entry.next = lookAheadPool;
        lookAheadPool = entry;
    }

    /**
     * Pushes an error value onto the stack.
     */
    public void evaluate(short error) {
        getPreIncVal().setError(error);
    }

    /**
     * Evaluates a formula as if it were at the given row and column of sheet, with look-ahead off,
     * and restores the caller's position and tokens afterwards. Its result is left on the operand
     * stack.
     */
    public void evaluate(FormulaRef formula, Sheet sheet, int row, int col) throws InterruptedException {
        ensureStack();
        Workbook savedBook = m_book;
        Sheet savedSheet = m_sheet;
        int savedRowOffset = m_iRelativeRowOffset;
        int savedColOffset = m_iRelativeColOffset;
        boolean savedLookAhead = m_bLookAheadWhenCalcing;
        boolean savedDefaultLookAhead = m_bDefaultLookAheadWhenCalcing;
        Token savedToken = m_calcToken;
        m_sheet = sheet;
        m_book = sheet.m_book;
        m_iRelativeRowOffset = row;
        m_iRelativeColOffset = col;
        m_bLooking = false;
        m_bDefaultLookAheadWhenCalcing = false;
        m_bLookAheadWhenCalcing = false;
        m_lookToken = null;
        m_calcToken = formula.m_firstToken;
        m_calcToken.evaluate(this);
        // Runs the formula, and any defined names it enters, until no tokens and no pending names
        // remain; the result is left on top.
        while (true) {
            if (m_calcToken != null) {
                m_calcToken.evaluate(this);
            } else {
                if (pendingNames == null) {
                    break;
                }
                popDefinedName();
            }
        }
        m_calcToken = savedToken;
        m_bDefaultLookAheadWhenCalcing = savedDefaultLookAhead;
        m_bLookAheadWhenCalcing = savedLookAhead;
        m_iRelativeColOffset = savedColOffset;
        m_iRelativeRowOffset = savedRowOffset;
        m_sheet = savedSheet;
        m_book = savedBook;
    }

    /**
     * Drives the current cell to completion. It runs calc tokens, then look tokens, pops finished
     * defined names, and finally either stores the cell's result or decides that the old value
     * stands. After each cell it resumes the suspended one from lookAheadStack, and it returns
     * once the outermost cell is done.
     */
    void runCalc() throws InterruptedException {
        while (true) {
            FormulaCell fc = m_calcCell;
            if (fc.m_iRow == 4 && fc.m_iCol == 0) {
                int startRow = 0;
                ++startRow;
            }
            while (m_calcToken != null) {
                m_calcToken.evaluate(this);
            }
            // When look tokens leave a calc token set, the calc loop runs again before the cell is
            // finished.
            if (m_lookToken != null) {
                do {
                    m_lookToken.look(this);
                } while (m_lookToken != null);
                if (m_calcToken != null) {
                    continue;
                }
            }
            if (pendingNames == null) {
                Operand val = m_val;
                if (m_bLooking) {
                    // In look mode, an input newer than the cell's own count means the formula is
                    // run again from its first token in calc mode, with look-ahead off because the
                    // inputs were just checked. Otherwise the old value stands, and the cell is
                    // only marked checked.
                    if (m_iMaxChangeCount > m_calcCell.getLastChangeCount()) {
                        m_bLookAheadWhenCalcing = false;
                        m_bLooking = false;
                        m_calcToken = m_calcCell.m_formula.m_firstToken;
                        m_calcToken.evaluate(this);
                    } else {
                        if (m_bCircular) {
                            m_calcCell.setCircular();
                        }
                        m_calcCell.setLastChangeCountChecked(m_iCalcChangeCount);
                        m_calcCell.resetBusy();
                        if (lookAheadStack == null) {
                            m_bLooking = false;
                            break;
                        }
                        popLookAhead();
                    }
                } else {
                    val.checkValue(this);
                    // An empty result is stored as zero.
                    if (val.isEmpty()) {
                        val.setZero();
                    }
                    if (val.isNumber()) {
                        if (m_book.m_bPrecisionAsDisplayed) {
                            m_calcCell.getValueFormat().setPrecisionAsDisplayed(m_calcEngine.m_group, val);
                        }
                        if (m_bCircular) {
                            m_calcCell.setCircular();
                            // With iteration on, a circular numeric result asks for another pass
                            // when it moved by more than m_nMaxChange while passCount is below
                            // m_nMaxIterations, or when the cell held no number before. Example:
                            // old 10, new 10.5, a maximum change of 0.001 and pass 3 of 100 set
                            // circularPending.
                            if (m_book.m_bIteration && !m_relatedBooks.circularPending) {
                                double x3 = val.m_nNumber - m_calcCell.m_nNumber;
                                if (m_calcCell.isNumber()) {
                                    if (x3 < 0.0) {
                                        x3 = -x3;
                                    }
                                    if (x3 > m_book.m_nMaxChange && m_relatedBooks.passCount < m_book.m_nMaxIterations) {
                                        m_relatedBooks.circularPending = true;
                                    }
                                } else {
                                    m_relatedBooks.circularPending = true;
                                }
                            }
                        }
                        m_calcCell.m_eType = 1;
                        m_calcCell.m_nNumber = val.m_nNumber;
                    } else {
                        if (m_bCircular) {
                            m_calcCell.setCircular();
                        }
                        m_calcCell.setFromValue(val);
                    }
                    m_calcCell.setLastChangeCount(m_iMaxChangeCount);
                    m_calcCell.setLastChangeCountChecked(m_iCalcChangeCount);
                    m_calcCell.resetBusy();
                    if (lookAheadStack == null) {
                        // A cell in list 1 whose change count reached 2 or more moves to the list
                        // of cells that are always calculated.
                        if (m_calcCell.getFormulaCellList() == 1 && m_iMaxChangeCount >= 2) {
                            m_relatedBooks.normalList.remove(m_calcCell);
                            m_relatedBooks.alwaysCalcList.append(m_calcCell);
                        }
                        // Once the outermost cell is done, the stack is emptied back to baseValue.
                        m_val = baseValue;
                        break;
                    }
                    popLookAhead();
                }
            } else {
                popDefinedName();
            }
        }
    }

    /**
     * Reports whether dn is on the pending names stack, meaning that its evaluation is still in
     * progress.
     */
    boolean containsDefinedName(DefinedName dn) {
        DefinedNameInfo save = pendingNames;
        while (save != null && save.name != dn) {
            save = save.next;
        }
        return save != null;
    }

    // Stores the value of the finished defined name and resumes the suspended formula
    void popDefinedName() {
        DefinedNameInfo save = pendingNames;
        DefinedName name = save.name;
        pendingNames = save.next;
        // A circular result is not cached into the name. The change count is cast to char, so only
        // its low 16 bits are stored.
        if (name.m_value != null && !m_bCircular) {
            name.m_value.copy(m_val);
            name.setLastChangeCount((char)m_iMaxChangeCount);
            name.setLastChangeCountChecked(0);
        }
        m_calcToken = save.calcToken;
        m_bLookAheadWhenCalcing = save.lookAheadWhenCalcing;
        m_lookToken = save.lookToken;
        m_bLooking = save.looking;
        if (save.maxChangeCount > m_iMaxChangeCount) {
            m_iMaxChangeCount = save.maxChangeCount;
        }
        m_book = (m_sheet = save.sheet).m_book;
        // In calc mode, the name's result stays on the stack for the suspended formula and is
        // checked with checkValue when a value was asked for; in look mode it is dropped.
        if (!m_bLooking) {
            if (save.needsValue) {
                m_val.checkValue(this);
            }
        } else {
            m_val = m_val.m_prev;
        }
        save.next = namePool;
        namePool = save;
    }

    /**
     * Pops the right value after checkValue has run on both values. It returns true only when
     * neither value is an error. An error in the left value stays the result; an error only in the
     * right value is copied down into the left slot.
     */
    boolean checkTwoValues() {
        Operand v2 = m_val;
        m_val.checkValue(this);
        (m_val = m_val.m_prev).checkValue(this);
        if (!m_val.isError()) {
            if (!v2.isError()) {
                return true;
            }
            m_val.copy(v2);
        }
        return false;
    }

    /**
     * Checks the argument slots ix and ix + 1 and keeps them in firstArg and secondArg. When the
     * second fails, its state is copied into the first slot; when the first fails, the first keeps
     * its own state.
     */
    boolean checkTwoNumbers(final int ix) {
        firstArg = m_vals[ix];
        if (firstArg.checkNumber(this)) {
            secondArg = m_vals[ix + 1];
            if (secondArg.checkNumber(this)) {
                return true;
            }
            firstArg.copy(secondArg);
        }
        return false;
    }

    /**
     * Converts count slots from startIndex to numbers, stopping at the first failure, after which
     * spreadErrors leaves the leftmost error in the first slot.
     */
    boolean checkNumberRange(final int count, final int startIndex) {
        for (int i = 0; i < count; ++i) {
            Operand v = m_vals[startIndex + i];
            if (!v.checkNumber(this)) {
                spreadErrors(count, startIndex);
                return false;
            }
        }
        return true;
    }

    /**
     * Text counterpart of checkNumberRange.
     */
    boolean checkTextRange(final int count, final int startIndex) {
        for (int i = 0; i < count; ++i) {
            Operand v = m_vals[startIndex + i];
            if (!v.checkText(this)) {
                spreadErrors(count, startIndex);
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for an error in step slots, starting at m_val and going upward, and copies the first
     * one found into m_val. Example: with step 2 and the right slot holding an error, the left
     * slot m_val receives it; with neither holding one, nothing changes.
     */
    void propagateError(int step) {
        Operand v = m_val;
        while (!v.isError()) {
            if (--step <= 0) {
                return;
            }
            v = v.m_next;
        }
        m_val.setError(v.getError());
    }

    /**
     * Gives m_val an error from the next step slots if there is one, and the given error
     * otherwise.
     */
    void setErrorAt(final int step, final short error) {
        propagateError(step);
        if (!m_val.isError()) {
            m_val.setError(error);
        }
    }

    /**
     * Walks the slots from last to first, so that each slot at or before an error takes the
     * nearest error after it; within this loop, 0 marks that no error has been seen yet. Example:
     * slots [5, E1, E2] become [E1, E1, E2], and the first slot carries the leftmost error.
     */
    void spreadErrors(final int count, final int startIndex) {
        short error = 0;
        int i = count;
        while (i-- > 0) {
            final Operand v = m_vals[startIndex + i];
            if (v.isError()) {
                error = v.getError();
            }
            if (error != 0) {
                v.setError(error);
            }
        }
    }

    /**
     * Feeds the cells of one rectangle to f, row by row, clamped to the sheet's last row and to
     * each row's last cell; clamping or a hole sets sawEmptyCell. It returns false, with the error
     * in m_vals[errorIndex], on a missing sheet (error code 4) or on an error cell that is not
     * permitted.
     */
    boolean enumerateArea(final Aggregator f, final Sheet sheet, int row1, int col1, int row2, int col2, final int errorIndex, final boolean permitError) {
        if (sheet == null) {
            m_vals[errorIndex].setError((short)4);
            return false;
        }
        if (row2 > sheet.getRow2()) {
            row2 = sheet.getRow2();
            sawEmptyCell = true;
        }
        while (row1 <= row2) {
            Row row = sheet.m_rows.get(row1);
            if (row != null) {
                int cell2 = col2;
                if (cell2 > row.getCell2()) {
                    cell2 = row.getCell2();
                    sawEmptyCell = true;
                }
                SheetCell[] cells = row.m_cells;
                for (int j = col1; j <= cell2; ++j) {
                    SheetCell fc = cells[j];
                    if (fc != null) {
                        // With permitError false, the first error cell ends the scan and is
                        // written to the slot at index errorIndex. With permitError true, errors reach
                        // the aggregator like any other value.
                        if (fc.isError() && !permitError) {
                            m_vals[errorIndex].setError(fc.getError());
                            return false;
                        }
                        f.enumerate(m_calcEngine.m_group, fc);
                    } else {
                        sawEmptyCell = true;
                    }
                }
            } else {
                sawEmptyCell = true;
            }
            ++row1;
        }
        return true;
    }

    /**
     * Runs an Aggregator over count argument slots from startIndex, expanding references, ranges,
     * regions, 3D ranges and arrays into their cells or values. sawEmptyCell is reset first. Any
     * error that stops the walk is spread over the slots, so the first slot ends up holding it.
     */
    void aggregate(final Aggregator f, final int count, final int startIndex, final boolean permitError) {
        sawEmptyCell = false;
        f.init();
        for (int i = 0; i < count; ++i) {
            final Operand v = m_vals[startIndex + i];
            // A single cell reference reads the cell directly; a missing cell only sets
            // sawEmptyCell.
            if (v.isCell()) {
                if (v.m_sheet == null) {
                    v.setError((short)4);
                    spreadErrors(count, startIndex);
                    return;
                }
                SheetCell fc = v.m_sheet.getCell(v.getRow1(), v.getCol1());
                if (fc != null) {
                    if (fc.isError() && !permitError) {
                        v.setError(fc.getError());
                        spreadErrors(count, startIndex);
                        return;
                    }
                    f.enumerate(m_calcEngine.m_group, fc);
                }
                else {
                    sawEmptyCell = true;
                }
            }
            else if (v.isArea()) {
                if (!enumerateArea(f, v.m_sheet, v.getRow1(), v.getCol1(), v.getRow2(), v.getCol2(), startIndex, permitError)) {
                    spreadErrors(count, startIndex);
                    return;
                }
            }
            else if (v.isRegion()) {
                for (int j = 0; j < v.m_region.getAreaCount(); ++j) {
                    final CellRange2 r = v.m_region.getArea(j);
                    if (!enumerateArea(f, v.m_region.m_sheet, r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), startIndex, permitError)) {
                        spreadErrors(count, startIndex);
                        return;
                    }
                }
            }
            else if (v.isArea3d()) {
                for (int j = v.m_nSheet1; j <= v.m_nSheet2; ++j) {
                    final Sheet p = v.m_book.getSheetImpl(j);
                    if (!enumerateArea(f, p, v.m_nRow1, v.m_nCol1, v.m_nRow2, v.m_nCol2, startIndex, permitError)) {
                        spreadErrors(count, startIndex);
                        return;
                    }
                }
            }
            else if (v.isROArray() || v.isRWArray()) {
                final CellGrid grid = v.isROArray() ? v.m_roArray : v.m_rwArray;
                final int rowCount = grid.getRowCount();
                final int colCount = grid.getColCount();
                for (int r = 0; r < rowCount; ++r) {
                    final CellValue[] row = grid.getRow(r);
                    for (int c = 0; c < colCount; ++c) {
                        final CellValue value = row[c];
                        if (!permitError && value.isError()) {
                            v.copy(value);
                            spreadErrors(count, startIndex);
                            return;
                        }
                        f.enumerate(m_calcEngine.m_group, value);
                    }
                }
            }
            else {
                // Plain values reach f with this evaluator as the context, whereas cell and array
                // values are passed with the engine's group.
                if (v.isError() && !permitError) {
                    spreadErrors(count, startIndex);
                    return;
                }
                f.enumerate(this, v);
            }
        }
        // The result replaces the first argument slot, where callers expect it.
        f.finish(m_vals[startIndex]);
    }

    /**
     * Numeric counterpart of enumerateArea: only number cells reach f, missing cells are skipped
     * silently, and sawEmptyCell is not touched.
     */
    boolean enumerateAreaNumbers(final StatAccumulator f, final Sheet sheet, int row1, int col1, int row2, int col2, final int errorIndex) {
        if (sheet == null) {
            m_vals[errorIndex].setError((short)4);
            return false;
        }
        if (row2 > sheet.getRow2()) {
            row2 = sheet.getRow2();
        }
        while (row1 <= row2) {
            Row row = sheet.getRow(row1);
            if (row != null) {
                int cell2 = col2;
                if (cell2 > row.getCell2()) {
                    cell2 = row.getCell2();
                }
                for (int j = col1; j <= cell2; ++j) {
                    SheetCell fc = row.getCell(j);
                    if (fc != null) {
                        if (fc.isNumber()) {
                            f.enumerate(fc.m_nNumber);
                        }
                        else {
                            // An error cell stops the whole aggregation: the error goes into the
                            // slot at index errorIndex, which callers pass as their startIndex, and the
                            // caller then spreads it over the arguments.
                            if (fc.isError()) {
                                m_vals[errorIndex].setError(fc.getError());
                                return false;
                            }
                            // In Lotus evaluation of the formula's own sheet, with lotusFlags bit
                            // 0 clear, text counts as 0, and any other cell that is neither a
                            // number nor an error counts as 0 or 1 depending on its m_nNumber.
                            if (m_sheet.m_bLotusEvaluation && (lotusFlags & 0x1) == 0x0) {
                                if (fc.isText()) {
                                    f.enumerate(0.0);
                                }
                                else {
                                    f.enumerate((fc.m_nNumber == 0.0) ? 0.0 : 1.0);
                                }
                            }
                        }
                    }
                }
            }
            ++row1;
        }
        return true;
    }

    /**
     * Argument walk of aggregate for number-only statistics. Errors in cells, ranges or arrays
     * always stop it. Plain operands that are not references or arrays must convert with
     * checkNumber, or they get ERROR_VALUE. Text and logical entries of arrays are skipped. The
     * result goes into m_vals[startIndex].
     */
    void aggregateNumeric(final StatAccumulator f, final int count, final int startIndex) {
        f.init();
        for (int i = 0; i < count; ++i) {
            final Operand v = m_vals[startIndex + i];
            if (v.isCell()) {
                if (v.m_sheet == null) {
                    v.setError((short)4);
                    spreadErrors(count, startIndex);
                    return;
                }
                SheetCell fc = v.m_sheet.getCell(v.getRow1(), v.getCol1());
                if (fc != null) {
                    if (fc.isNumber()) {
                        f.enumerate(fc.m_nNumber);
                    }
                    else {
                        if (fc.isError()) {
                            v.setError(fc.getError());
                            spreadErrors(count, startIndex);
                            return;
                        }
                        if (m_sheet.m_bLotusEvaluation && (lotusFlags & 0x1) == 0x0) {
                            if (fc.isText()) {
                                f.enumerate(0.0);
                            }
                            else {
                                f.enumerate((fc.m_nNumber == 0.0) ? 0.0 : 1.0);
                            }
                        }
                    }
                }
            }
            else if (v.isArea()) {
                if (!enumerateAreaNumbers(f, v.m_sheet, v.getRow1(), v.getCol1(), v.getRow2(), v.getCol2(), startIndex)) {
                    spreadErrors(count, startIndex);
                    return;
                }
            }
            else if (v.isRegion()) {
                for (int j = 0; j < v.m_region.getAreaCount(); ++j) {
                    final CellRange2 r = v.m_region.getArea(j);
                    if (!enumerateAreaNumbers(f, v.m_region.m_sheet, r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), startIndex)) {
                        spreadErrors(count, startIndex);
                        return;
                    }
                }
            }
            else if (v.isNumber()) {
                f.enumerate(v.m_nNumber);
            }
            else if (v.isArea3d()) {
                for (int j = v.m_nSheet1; j <= v.m_nSheet2; ++j) {
                    final Sheet p = v.m_book.getSheetImpl(j);
                    if (!enumerateAreaNumbers(f, p, v.m_nRow1, v.m_nCol1, v.m_nRow2, v.m_nCol2, startIndex)) {
                        spreadErrors(count, startIndex);
                        return;
                    }
                }
            }
            else if (v.isROArray() || v.isRWArray()) {
                final CellGrid grid = v.isROArray() ? v.m_roArray : v.m_rwArray;
                final int rowCount = grid.getRowCount();
                final int colCount = grid.getColCount();
                for (int r = 0; r < rowCount; ++r) {
                    final CellValue[] row = grid.getRow(r);
                    for (int c = 0; c < colCount; ++c) {
                        final CellValue value = row[c];
                        if (value.isNumber()) {
                            f.enumerate(value.m_nNumber);
                        }
                        else if (value.isError()) {
                            v.setError(value.getError());
                            spreadErrors(count, startIndex);
                            return;
                        }
                    }
                }
            }
            else {
                if (!v.checkNumber(this)) {
                    if (!v.isError()) {
                        v.setError(CellValue.ERROR_VALUE);
                    }
                    spreadErrors(count, startIndex);
                    return;
                }
                f.enumerate(v.m_nNumber);
            }
        }
        f.finish(m_vals[startIndex]);
    }

    /**
     * Indexes from the current top, so m_val must sit on the first argument, with index 1 being
     * the slot above it.
     */
    public LocalizedInstances.FunctionArgument getArgument(final int index) {
        return m_vals[m_val.m_nVal + index];
    }

    public int getArgumentCount() {
        return m_iArgumentCount;
    }

    public void setReturnValue(final boolean value) {
        m_val.setValue(value);
    }

    public void setReturnValue(double value) {
        m_val.setValue(value);
    }

    public void setReturnValue(final short error) {
        m_val.setError(error);
    }

    /**
     * Replaces the top with new text that is sized to value and filled from it.
     */
    public void setReturnValue(final String value) {
        m_val.makeEmptyText(value.length()).init(value);
    }

    /**
     * Copies the buffer's characters straight into the text storage of the top.
     */
    public void setReturnValue(final StringBuffer value) {
        final int n = value.length();
        value.getChars(0, n, m_val.makeEmptyText(n).m_chars, 0);
    }

    /**
     * Saved state of the formula that entered a defined name, restored by popDefinedName; frames
     * are linked through next, both on pendingNames and in namePool.
     */
    static class DefinedNameInfo
    {
        DefinedName name;
        boolean needsValue;
        boolean lookAheadWhenCalcing;
        Token calcToken;
        Token lookToken;
        boolean looking;
        int maxChangeCount;
        Sheet sheet;
        DefinedNameInfo next;
    }

    /**
     * Saved state of a cell suspended by pushLookAhead. When sheet is set, the remaining fields
     * record a range scan to resume: the current row and col, the range bounds, the gap flag, and,
     * for 3D ranges, the sheet index and the last sheet index.
     */
    static class LookAheadInfo
    {
        FormulaCell savedCell;
        int rowOffset;
        int colOffset;
        int maxChangeCount;
        boolean circular;
        boolean looking;
        SheetCell cell;
        DefinedNameInfo names;
        Token calcToken;
        Token lookToken;
        boolean lookAheadWhenCalcing;
        boolean byReference;
        Sheet sheet;
        int row;
        int col;
        int startRow;
        int startCol;
        int endRow;
        int endCol;
        boolean sawGap;
        int sheetIndex;
        int lastSheetIndex;
        LookAheadInfo next;
    }
}
