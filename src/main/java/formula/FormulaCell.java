package formula;

import app.sheet.CellFormat;
import app.sheet.CopyOptions;
import app.sheet.FormulaHolder;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.SheetCell;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class FormulaCell extends SheetCell implements FormulaHolder {

    // STATIC FIELDS

    static StringBuffer buffer = new StringBuffer();

    static MutableText sharedPool = new MutableText();

    // PRIVATE FIELDS

    // Linked list of cells
    public FormulaCell m_next;

    public FormulaCell m_prev;

    // For array formulas, the position is significant (see below)
    public int m_iRow;

    public short m_iCol;

    // The ref containing the compiled formula.
    public FormulaRef m_formula;

    /**
     * Constructor just for copying with context.
     */
    protected FormulaCell(FormulaCell source, CopyContext context) {
        super(source, context);
    }

    //
    // Some methods from SheetCell
    //

    /**
     * Creates a new instance of an object with the same runtime type as this.
     * This instance hasn't been initialized, so must be initialized if desired
     * through copy().
     */
    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        // Undo copies keep the same sheet through the copy constructor.
        if (context != null && context.isUndo()) {

            return new FormulaCell(this, context);

        } else {

            // When the context is not an undo, it must be a CopyOptions. A null context would fail
            // here.
            CopyOptions options = (CopyOptions) context;
            return new FormulaCell(options.getDstSheet(), null);

        }
    }

    @Override
    public void copy(ValueComparable cop, CopyContext context) {
        // Copy the ivars which aren't part of the inherited part of the object
        // if we are being copied as part of an Undo operation.
        if (context == null || !context.isUndo()) {
            super.copy(cop, context);
        } else {
            // During undo the position is restored before super.copy, and the formula reference is
            // shared, not cloned.
            FormulaCell that = (FormulaCell) cop;

            m_iRow = that.m_iRow;
            m_iCol = that.m_iCol;

            super.copy(cop, context);

            m_formula = that.m_formula;
        }
    }

    @Override
    protected void copyFields(SheetCell raw, CopyOptions options) {
        super.copyFields(raw, options);

        FormulaCell that = (FormulaCell) raw;

        m_iRow = that.m_iRow;
        m_iCol = that.m_iCol;

        FormulaRef formulaRef = that.m_formula;
        // Array formulas are keyed by their top-left cell, which m_firstToken stores as an
        // AreaRefToken.
        if (formulaRef.isArrayFormula()) {
            // Only the first cell of an array formula gets its own copy of the
            // formula. The others share it.

            AreaRefToken rtgo = (AreaRefToken) formulaRef.m_firstToken;

            // If we aren't the first cell in the array, get the info from the
            // source's first cell.

            if (m_iRow != rtgo.m_iRow1 || m_iCol != rtgo.m_iCol1) {
                // Assumes the source sheet holds the first cell of the array as a FormulaCell.
                FormulaCell thatFirst = (FormulaCell) that.m_sheet.getCell(
                        rtgo.m_iRow1, rtgo.m_iCol1);
                FormulaCell thisFirst = (FormulaCell) m_sheet.getCell(
                        rtgo.m_iRow1, rtgo.m_iCol1);
                if (thisFirst == null) {
                    // Create the first cell of the array in this sheet.
                    thisFirst = (FormulaCell) m_sheet.newCalcCell(
                            rtgo.m_iRow1, rtgo.m_iCol1, false, true, true);
                    // Only one clone is made for each array in the destination sheet. Later cells
                    // find it and share it.
                    thisFirst.m_formula = (FormulaRef) thatFirst.getFormula()
                            .clone(options);
                }

                // Share the formula of the first cell.
                m_formula = thisFirst.m_formula;

                return;
            }
        }

        m_formula = (FormulaRef) formulaRef.clone(options);
    }

    @Override
    public final int getCol() {
        return m_iCol;
    }

    @Override
    public final ResolvableFormula getFormula() {
        return m_formula;
    }

    public final Sheet getSheet() {
        return m_sheet;
    }

    @Override
    public final int getRow() {
        return m_iRow;
    }

    @Override
    public final boolean hasSubtotal() {
        return m_formula.hasSubtotal();
    }

    @Override
    public boolean isAlwaysCalc() {
        // Holding a list value of 2 or more marks the cell for recalculation every time.
        return getFormulaCellList() >= 2;
    }

    @Override
    public final boolean isArrayFormula() {
        return m_formula.isArrayFormula();
    }

    @Override
    public final void setFormula(ResolvableFormula formula) {
        m_formula = (FormulaRef) formula;
    }

    public final boolean hasChangeCount() {

        return true;
    }

    public final ResolvableFormula swapFormula(ResolvableFormula oNewFormula) {
        ResolvableFormula oRet = m_formula;
        m_formula = (FormulaRef) oNewFormula;

        // Swapping the formula bumps the change count, so dependents see the new formula.
        setLastChangeCount(m_sheet.m_book.m_relatedBooks.getNewChangeCount());

        return oRet;
    }

    @Override
    public final void setRC(int iRow, int iCol) {
        m_iRow = iRow;
        m_iCol = (short) iCol;
    }

    FormulaCell(Sheet sheet, CellFormat cellFormat) {
        super(sheet, cellFormat);
        // Sheet type 2 sets an extra bit in the initial flags.
        m_nBits = (short) ((sheet.m_eSheetType == 2)
                ? 12288
                : 8192);

        // The change count starts at 65535.
        setLastChangeCount(65535);
    }

    FormulaCell(Sheet sheet, CellFormat cellFormat, int iRow, int iCol) {
        super(sheet, cellFormat);
        m_nBits = (short) ((sheet.m_eSheetType == 2)
                ? 12288
                : 8192);

        setLastChangeCount(65535);

        m_iRow = iRow;
        m_iCol = (short) iCol;
    }

    @Override
    public void visitFormula(boolean containsFunction, boolean sets) {
        super.visitFormula(containsFunction, sets);

        if (containsFunction) {
            // The formula is marked used only when it contains a function.
            m_formula.setUsed();
        }
    }

    /**
     * Takes the given value; when both are numbers only the number is copied.
     */
    void setFromValue(CellValue val) {
        // Only the number is copied, so the cell's other state is kept.
        if (isNumber() && val.isNumber()) {
            m_nNumber = val.m_nNumber;
        } else {
            copy(val);
        }
    }
}
