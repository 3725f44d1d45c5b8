package app.sheet;

import sheet.core.CopyContext;
import sheet.core.SheetException;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;
import sheet.core.StringException;
import sheet.core.PropertyFlags;

import app.richtext.AbstractStyle;
import app.richtext.ObjectBase;
import app.richtext.AlignmentStyle;

/**
 * <p>This class represents the format attributes such as alignment, etc for
 * a region of the cells.</p>
 */

public class CellAlignment extends AbstractStyle implements CellAlignmentProps {
    private boolean mergeCells;
    private boolean shrinkToFit;
    private int indent;

    /**
     * Field copying happens through copy, which the superclass constructor is expected to call.
     */
    protected CellAlignment(CellAlignment src, CopyContext ctxt) {
        super(src, ctxt);
    }

    public CellAlignment(ObjectBase parent) {
        super(parent);
    }

    @Override
    public void init() {
        super.init();
        horizontalAlignment = eHorizontalGeneral;
    }

    /**
     * <p>A new instance of the class is created. This instance may be altered
     * by a calling client.</p>
     * <p>The copy constructor is very similar.</p>
     *
     * @param mapping The copy context.
     * @return The clone of this.
     */
    @Override
    public ResettableCopyable newInstance(CopyContext mapping) {
        return new CellAlignment(this, mapping);
    }

    /**
     * <p>Copy all data fields from another object.</p>
     */
    @Override
    public void copy(ValueComparable src, CopyContext mapping) {
        // Throws ClassCastException if src is not a CellAlignment.
        CellAlignment that = (CellAlignment)src;
        mergeCells = that.mergeCells;
        shrinkToFit = that.shrinkToFit;
        indent = that.indent;
        super.copy(src, mapping);
    }
    /**
     * <p>Checks whether shrink-to-fit is set. This option shrinks the contents
     * so that such contents fit in the actual column width.</p>
     * @return True if shrinking to fit is set.
     */
    public boolean isShrinkToFit() {
        return shrinkToFit;
    }
    /**
     * <p>Sets whether to shrink-to-fit.</p>
     * @param on True to set shrinking to fit.
     */
    public void setShrinkToFit(boolean on) {
        shrinkToFit = on;
        setDefineProp(eShrinkToFit, true);
    }
    /**
     * <p>Checks whether the cell is to be merged with other cells.</p>
     * @return True if the cell is to be merged.
     */
    public boolean isMergeCells() {
        return mergeCells;
    }
    /**
     * <p>Sets whether the cell is to be merged with other cells.</p>
     * @param on True to merge the cell.
     */
    public void setMergeCells(boolean on) {
        mergeCells = on;
        setDefineProp(eMergeCells, true);
    }
    /**
     * <p>Gets the interval of the cell contents for a distributed, left or
     * right alignment. The value is interpreted as number of characters.</p>
     * @return The number of characters of the interval.
     */
    public int getIndent() {
        return indent;
    }
    /**
     * <p>Sets the interval of the cell contents for a distributed, left or
     * right alignment. </p>
     * @param value The number of characters of the interval.
     */
    public void setIndent(int value) {
        // The indent is clamped to 0..250; -3 becomes 0 and 300 becomes 250.
        indent = Math.max(0, Math.min(value, 250));
        setDefineProp(eIndent, true);
        // A non-zero indent forces left alignment unless the defined alignment is already left or
        // right. setHorizontalAlignment calls back with 0 only for other alignments, so the two
        // methods do not recurse endlessly.
        if (indent != 0 && isDefineProp(eHorizontalAlignment)
                && horizontalAlignment != eHorizontalLeft
                && horizontalAlignment != eHorizontalRight) {
            setHorizontalAlignment(eHorizontalLeft);
        }
    }
    /**
     * <p>Sets the horizontal alignment. This may clear the indentation set
     * by {@link #setIndent}.</p>
     */
    @Override
    public void setHorizontalAlignment(AlignmentStyle.EHorizontal align) {
        super.setHorizontalAlignment(align);
        if (align == eHorizontalLeft || align == eHorizontalRight)
            return;
        // An alignment other than left or right resets a defined non-zero indent to 0.
        if (isDefineProp(eIndent) && indent != 0) {
            setIndent(0);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void validateProperty(PropertyFlags.EProperty p) throws StringException {
        try {
            super.validateProperty(p);
        } catch(StringException ex) {
            // Validation errors for alignment properties are swallowed; all others propagate.
            if (!(p instanceof AlignmentStyle.EProperty))
                throw ex;
        }
    }

    @Override
    public AlignmentStyle.EHorizontal getEHorizontal(short h) throws SheetException {
        // Codes 0x00, 0x04 and 0x06 map to cell-only alignments; any other code is resolved by the
        // superclass.
        switch(h) {
            default:
                return super.getEHorizontal(h);
            case 0x00:
                return eHorizontalGeneral;
            case 0x04:
                return eHorizontalFill;
            case 0x06:
                return eHorizontalCenterAcrossCells;
        }
    }
}
