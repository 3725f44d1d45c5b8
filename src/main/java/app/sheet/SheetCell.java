/*
 * Represents one spreadsheet cell on top of CellValue, adding its owning sheet, a shared
 * CellFormat, a 16-bit flag word and two 16-bit change counters. Most state lives in m_nBits: the
 * low two bits hold a formula-list role, and single bits mark matrix, shared formula,
 * needs-attention, hyperlink-followed, rich text (0x800), formula, circular and busy. Rich text
 * means m_text is a RichText carrying font runs, while single-font runs are folded into a new
 * format obtained from the book. Copying goes through newInstance and copy, with an undo path that
 * keeps every flag and a plain path that keeps only bits 0x3080 and sets the hyperlink and
 * rich-text bits again.
 */
package app.sheet;

import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.RichText;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MemUtil;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class SheetCell extends CellValue {
    /*
    ======================================================================================
    Data Members
     */
    public final transient Sheet  m_sheet;

    public CellFormat     m_format;

    /**
     * Flag word read and written by the accessors below; being a short, bit 0x8000 is its sign
     * bit, so a busy cell's flags are negative once widened to int.
     */
    public short          m_nBits;
    /**
     * Held as char, so values are unsigned 16-bit; setLastChangeCount keeps only the low 16 bits,
     * e.g. 65537 is stored as 1.
     */
    public char           m_iLastChangeCount;
    public char           m_iLastChangeCountChecked;

    /*
    ======================================================================================
    Constructors
     */
    protected SheetCell(SheetCell other, CopyContext context) {
        super(other, context);
        m_sheet = (Sheet) CopyUtil.getDstCopy(other.m_sheet, context);
        // m_format is not assigned here; copy sets it later. The checked count is carried over
        // only when the source still holds 0xFFFF, otherwise it stays at the char default of 0.
        if (other.m_iLastChangeCountChecked == '\uffff')
            m_iLastChangeCountChecked = other.m_iLastChangeCountChecked;
    }

    public SheetCell(Sheet sheet, CellFormat format) {
        m_sheet = sheet;
        m_format = format;
        // A new cell starts with the checked count at 0xFFFF, the value the copy constructor looks
        // for.
        m_iLastChangeCountChecked = '\uffff';
    }

//  ----------------------------------------------------------------------------------------------

    public void clearValue() {
        m_text = null;
        m_eType = 0;
        m_nNumber = 0.0;
        // Also clears the rich-text bit 0x800, so getTextRuns returns null afterwards.
        m_nBits &= 0xf7ff;
    }

    public final int getFormulaCellList() {
        return m_nBits & 3;
    }

    public final void setFormulaCellList(int roleInList) {
        // Clears the two low bits and ORs in the new role; roleInList is not masked, so it must be
        // 0 to 3, since e.g. 4 would set bit 0x4 instead.
        m_nBits = (short) (m_nBits & ~3 | roleInList);
    }

    public final int getLastChangeCount() {
        return m_iLastChangeCount;
    }

    public final void setLastChangeCount(int n) {
        m_iLastChangeCount = (char) n;
    }

    public final int getLastChangeCountChecked() {
        return m_iLastChangeCountChecked;
    }

    public final void setLastChangeCountChecked(int n) {
        m_iLastChangeCountChecked = (char) n;
    }

    public void setUsed() {
        m_format.setUsedIndexFlag();
        // Only rich-text cells carry their own fonts; each font in the runs is flagged, counting
        // down from the last index to 0.
        if ((m_nBits & 0x800) != 0) {
            FontRuns textRuns = ((RichText) m_text).getTextRuns();
            if (textRuns != null)
                for (int i = textRuns.getNumFonts(); i-- > 0; )
                    textRuns.getFont(i).setUsedIndexFlag();
        }
    }

//  --------------------------------------------------------------------------------

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        // Undo copies use the copy constructor, which maps the sheet through the context;
        // otherwise the context is cast to CopyOptions and a cell with no format is made on its
        // destination sheet, for copy to fill.
        return context != null && context.isUndo() ? new SheetCell(this, context) : new SheetCell(((CopyOptions) context).getDstSheet(), null);
    }

//  --------------------------------------------------------------------------------

    @Override
    public void copy(ValueComparable other, CopyContext context) {
        // The undo path restores every flag bit, busy and circular included, and maps the format
        // through the context; a rollback also stamps the cell with a new change count from the
        // related books.
        if (context != null && context.isUndo()) {
            SheetCell srcValue = (SheetCell) other;
            m_nBits = srcValue.m_nBits;
            super.copy(other, context);
            m_format = (CellFormat) CopyUtil.getDstCopy(srcValue.m_format, context);
            if (context != null && context.isUndoRollback())
                setLastChangeCount(m_sheet.m_book.m_relatedBooks.getNewChangeCount());
        } else
            copyInternal((SheetCell) other, context);
    }

    private void copyInternal(SheetCell other, CopyContext context) {
        CopyOptions options = (CopyOptions) context;
        if (options != null) {
            // The options hold this cell pair only while copyFields runs and are reset right
            // after.
            options.setCells(this, other);
            copyFields(other, options);
            options.reset2();
        } else
            copyFields(other, options);
    }

    protected void copyFields(SheetCell other, CopyOptions options) {
        super.copy(other);
        // Keeps only bits 0x2000, 0x1000 and matrix 0x80, so busy, circular, shared, attention,
        // list-role, hyperlink and rich-text bits start clear, e.g. 0xA980 becomes 0x2080.
        m_nBits = (short) (other.m_nBits & 0x3080);
        if (options != null && options.isUndoRollback())
            setLastChangeCount(m_sheet.m_book.m_relatedBooks.getNewChangeCount());
        copyFormatAndRuns(other, options);
    }

    private void copyFormatAndRuns(SheetCell other, CopyOptions options) {
        // Across books or for undo the format is mapped to its destination copy and the source
        // runs are replaced by a clone made with the same options.
        if (options != null && (options.isCopyBetweenBooks() || options.isUndo())) {
            m_format = (CellFormat) other.getFormat().getDstCopy(options);
            // Testing both cells' bits lets runs already on this cell be cleared even when the
            // source has none.
            if (((m_nBits | other.m_nBits) & 0x800) != 0) {
                setTextRuns(null);
                FontRuns textRuns = other.getTextRuns();
                if (textRuns != null)
                    copyTextRuns(textRuns, options);
            }
        } else { // copy within a single book
            m_format = other.m_format;
            if (((m_nBits | other.m_nBits) & 0x800) != 0)
                setTextRuns(other.getTextRuns()); // Don't copy RichText object
        }
        // Bit 0x400 was dropped by the mask in copyFields, so it is taken from the source here.
        setHyperlinkFollowed((other.m_nBits & 0x400) != 0);
    }

    public void copyTextRuns(FontRuns textRuns, CopyOptions options) {
        setTextRuns((FontRuns) textRuns.clone(options));
    }

//  ----------------------------------------------------------------------------------------------

    public boolean hasSubtotal() {
        return false;
    }

    public boolean isArrayFormula() {
        return false;
    }

    public boolean isAlwaysCalc() {
        return false;
    }

//  ----------------------------------------------------------------------------------------------

    public void copyValue(CellValue other) {
        super.copy(other);
        if ((m_nBits & 0x800) != 0)
            ((RichText) m_text).setTextRuns(null);
    }

    public int getCol() {
        return -1;
    }

    public void getExcelValue(byte[] buf, int pos) {
        // Fills eight bytes at pos. Numbers take the double's bytes; other values set bytes 6 and
        // 7 to 0xFF, a type code in byte 0 and a payload in byte 2, so TRUE gives 01 00 01 00 00
        // 00 FF FF, and text or any other type leaves bytes 0 to 5 zero.
        if (isNumber()) {
            getBytesFromDouble(buf, pos);
        } else {
            MemUtil.memset(buf, pos, 6, (byte) 0x00);
            buf[pos + 6] = (byte) 0xFF;
            buf[pos + 7] = (byte) 0xFF;
            if (isText())
                return; // all zeros
            if (isLogical()) {
                buf[pos + 0] = 1;
                buf[pos + 2] = (byte) ((m_nNumber == 0.0) ? 0 : 1);
            } else if (isError()) {
                buf[pos + 0] = 2;
                buf[pos + 2] = (byte) getExcelError();
            }
        }
    }

    public final CellFormat getFormat() {
        return m_format;
    }

    public ResolvableFormula getFormula() {
        return null;
    }

    public int getRow() {
        return -1;
    }

    @Override
	public final NumberFormatSpec getValueFormat() {
        return m_format.m_valueFormat;
    }

    @Override
	public final boolean isLogicalShownAsNumeric() {
        return m_sheet.m_bLotusEvaluation;
    }

    public final boolean isBusyOrCircular() {
        // The mask ~0x3fff covers the circular bit 0x4000 and the busy sign bit 0x8000, so either
        // one makes this true.
        return (m_nBits & ~0x3fff) != 0;
    }

    public final boolean isBusy() {
        // True only when the sign bit 0x8000 is set; sign extension then fills the higher bits
        // too.
        return (m_nBits & ~0x7fff) != 0;
    }

    public final boolean isCircular() {
        return (m_nBits & 0x4000) != 0;
    }

    public final boolean isFormula() {
        return (m_nBits & 0x2000) != 0;
    }

    public final boolean isHyperlinkFollowed() {
        return (m_nBits & 0x400) != 0;
    }

    public final boolean isMatrix() {
        return (m_nBits & 0x80) != 0;
    }

    public final boolean isExtendedCell() {
        // True when either the formula bit 0x2000 or the matrix bit 0x80 is set;
        // Factory.isPlainCell is its negation.
        return (m_nBits & 0x2080) != 0;
    }

    public final boolean isNonMacroFormula() {
        // 8192 is 0x2000: the formula bit must be set and 0x1000 clear, so bits 0x3000 give false.
        return (m_nBits & 0x3000) == 8192;
    }

    public final boolean isSharedFormula() {
        return (m_nBits & 0x100) != 0;
    }

    // True for a formula that is not shared
    public final boolean isUnsharedFormula() {
        // Formula bit set and shared bit 0x100 clear, e.g. bits 0x2100 give false.
        return (m_nBits & 0x2100) == 8192;
    }

    public final boolean needsAttention() {
        return (m_nBits & 0x200) != 0;
    }

    public final void resetBusy() {
        // Masking with 0x7fff clears only the busy bit; resetBusyAndCircular's 0x3fff clears
        // circular as well.
        m_nBits &= 0x7fff;
    }

    public final void resetBusyAndCircular() {
        m_nBits &= 0x3fff;
    }

    public final void setBusy() {
        m_nBits |= 0x8000;
    }

    public final void setCircular() {
        m_nBits |= 0x4000;
    }

    public void setFormula(ResolvableFormula formula) {
    }

    public final void setSharedFormula() {
        m_nBits |= 0x100;
    }

    public void visitFormula(boolean includeDeps, boolean clearListFlags) {
        // Here the only effect is clearing bit 0x100, the bit isSharedFormula reads, when
        // clearListFlags is true.
        if (clearListFlags)
            m_nBits &= 0xfeff;
    }

    public final void setHyperlinkFollowed(boolean b) {
        if (b)
            m_nBits |= 0x400;
        else
            m_nBits &= ~0x400;
    }

    public final void setNeedsAttention(boolean b) {
        if (b)
            m_nBits |= 0x200;
        else
            m_nBits &= ~0x200;
    }

    public void setRC(int nRow, int nCol) {
    }

    public void setMFCharBuffer(RichText text) {
        m_text = text;
        m_eType = 2;
        // Sets the rich bit so getTextRuns and setUsed treat m_text as a RichText.
        m_nBits |= 0x800;
    }

    public void setTextRuns(FontRuns textRuns) {
        // Two or more fonts need a RichText: the existing one is updated in place, or the current
        // characters are wrapped in a new one, which needs m_text non-null. Otherwise runs on an
        // existing RichText are dropped while bit 0x800 stays set, and a single font differing
        // from the format's font moves into the format via setFont; null or empty runs leave the
        // format alone.
        if (textRuns != null && textRuns.getNumFonts() > 1) {
            if ((m_nBits & 0x800) != 0 && m_text instanceof RichText)
                ((RichText) m_text).setTextRuns(textRuns);
            else {
                RichText text = new RichText();
                text.m_chars = m_text.m_chars;
                text.m_nLength = m_text.m_nLength;
				text.m_textRuns = textRuns;
                m_text = text;
                m_nBits |= 0x800;
            } // End new display text uses font runs
        } else { // New display text uses a single font
            if (m_text != null && (m_nBits & 0x800) != 0 && m_text instanceof RichText)
                ((RichText) m_text).setTextRuns(null);
            if (textRuns != null && textRuns.getNumFonts() == 1) {
                Font font = textRuns.getFont(0);
                if (!m_format.m_font.equals(font))
                    setFont(font);
            }
        } // End new display text uses a single font
    }

    public void setFont(Font font) {
        try {
            // Formats are not edited in place: a clone takes the new font and the book's newFormat
            // supplies the format the cell then uses. Any Throwable is swallowed, leaving m_format
            // as it was.
            CellFormat fs = (CellFormat) m_format.clone(m_sheet.m_book.getNullCopyInfo());
            fs.m_font = font;
            m_format = m_sheet.m_book.newFormat(fs);
        } catch (Throwable e) {
        }
    }

    public FontRuns getTextRuns() {
        // Null unless the cell holds text and bit 0x800 is set.
        return isText() && (m_nBits & 0x800) != 0 ? ((RichText) m_text).getTextRuns() : null;
    }

    // Returns true if there is a valid formula for data validation specified
    final boolean hasValidationFormula() {
        return m_format.getValidationRule().m_formula != null;
    }

    public final void setFormat(CellFormat format) {
        m_format = format;
    }

    public int set123Prefix(boolean bPrefix) {
        // Returns 32 when the prefix flag changed and 0 when it already matched, e.g. asking for
        // true when the format's copy flag is set gives 0.
        int nFlags = 0;
        if (is123Prefix() != bPrefix) {
            nFlags |= 32;
            CellFormat fs = (CellFormat) m_format.clone(m_sheet.m_book.getNullCopyInfo());
            fs.setCopyFlag(bPrefix);
            m_format = m_sheet.m_book.newFormat(fs);
        }
        return nFlags;
    }

    public boolean is123Prefix() {
        return m_format.isCopyFlag();
    }

    public void setEntry(CellEntry cvEntry) {
        CellValue cvl = cvEntry.m_value;

        FontRuns runs = cvEntry.m_runs;
        MutableText text = cvl.m_text;
        // The rich bit is cleared first and set again only for more than one font; a single
        // differing font goes into the format through setFont, then the value is stored directly
        // with the possibly wrapped text.
        m_nBits &= 0xf7ff;
        if (runs != null) {
            int nFontCount = runs.getNumFonts();
            if (nFontCount > 1) {
                m_nBits |= 0x800;
                text = new RichText(cvl.m_text, runs);
            } else if (nFontCount == 1) {
                Font font = runs.getFont(0);
                if (!m_format.m_font.equals(font))
                    setFont(font);
            }
        }
        super.setValueDirect(cvl.m_eType, text, cvl.m_nNumber);
    }

    public static class Factory {
        /**
         * The default factory makes plain cells and ignores nRow and nCol.
         */
        protected SheetCell createCell(Sheet sheet, CellFormat cf, int nRow, int nCol) {
            return new SheetCell(sheet, cf);
        }

        protected boolean isPlainCell(SheetCell pCell) {
            return !pCell.isExtendedCell();
        }
    }
}
