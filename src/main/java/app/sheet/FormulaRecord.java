/*
 * Holds a parsed formula and a text string, compares and copies them through the LegacyIndexed
 * hooks, and converts between formula text and parsed form through the workbook's calc engine. The
 * static parse and unparse helpers take a row and a column as the reference cell.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.LegacyIndexed;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class FormulaRecord extends LegacyIndexed implements FormulaHolder {
    public ResolvableFormula m_formula;
    String text;

    @Override
    public ResettableCopyable newInstance(CopyContext options) {
        return new FormulaRecord();
    }

    /**
     * Returns 0 when both the formula and the text match and 1 otherwise; a null field matches
     * only another null, and formulas are compared with equals.
     */
    @Override
    public int compare(ValueComparable obj) {
        FormulaRecord other = (FormulaRecord) obj;
        int i = 0;
        if (this.m_formula != null && other.m_formula != null) {
            if (!this.m_formula.equals(other.m_formula)) {
                i = 0 | 1;
            }
        } else if (this.m_formula != null || other.m_formula != null) {
            i = 0 | 1;
        }
        if (this.text != null && other.text != null) {
            if (!this.text.equals(other.text)) {
                i |= 1;
            }
        } else if (this.text != null || other.text != null) {
            i |= 1;
        }
        return i;
    }

    @Override
    public void copy(ValueComparable obj, CopyContext options) {
        FormulaRecord other = (FormulaRecord) obj;
        // The options are cast to CopyOptions, so a caller must pass that subtype or a
        // ClassCastException follows; the text reference is shared, which is harmless because
        // strings are immutable.
        this.m_formula = other.m_formula == null ? null : other.m_formula.clone((CopyOptions) options);
        this.text = other.text;
    }

    public ResolvableFormula getFormula() {
        return this.m_formula;
    }

    public Sheet getSheet() {
        return null;
    }

    /**
     * Returns the previous formula, which may be null.
     */
    public ResolvableFormula swapFormula(ResolvableFormula f) {
        ResolvableFormula old = this.m_formula;
        this.m_formula = f;
        return old;
    }

    public final boolean hasChangeCount() {
        return false;
    }

    public void setLastChangeCount(int message) {
    }

    static ResolvableFormula parseFormula(Workbook wObj, String s, int row, int col, NumberFormatSettings nfs) throws SheetException {
        if (s == null) {
            return null;
        }
        return wObj.m_cache.getCalcEngine().parse(s, wObj, null, row, col, 12288, null, nfs);
    }

    /**
     * Unparses this record's own formula and gives null when no formula is set.
     */
    String unparseFormula(Workbook wObj, int row, int col, NumberFormatSettings nfs) {
        return unparseFormula(wObj, this.m_formula, row, col, nfs);
    }

    static String unparseFormula(Workbook wObj, ResolvableFormula f, int row, int col, NumberFormatSettings nfs) {
        if (f == null) {
            return null;
        }
        return wObj.m_cache.getCalcEngine().unparse(f, wObj, null, row, col, nfs).toString();
    }
}
