/*
 * Base for cell styles whose value-format operations all forward to the CellNumberFormat that the
 * subclass supplies through getNumberFormat. Use and define flags, fonts, brushes and alignment
 * are left abstract. Comparing two styles looks only at their number formats.
 */
package sheet.core;

public abstract class CellStyleBase extends DstCopyable implements CellFormat {
    /**
     * Maps fill pattern keywords, matched without regard to case, to numeric pattern codes; a
     * keyword not in the table yields invalidValue, which is -1.
     */
    public static class PatternTypeMap extends KeywordTable {
        @Override
        public final int invalidValue() { return -1; }
        @Override
        public final boolean isCaseSensitive() { return false; }
        private static final PatternTypeMap instance = new PatternTypeMap();
        public PatternTypeMap() {
            // Codes do not follow registration order (gray75 is 3, gray50 is 2), so a pattern's
            // code cannot be inferred from its position in this list.
            addKeyword("none", 0);
            addKeyword("solid", 1);
            addKeyword("gray75", 3);
            addKeyword("gray50", 2);
            addKeyword("gray25", 4);
            addKeyword("gray125", 17);
            addKeyword("gray0625", 18);
            addKeyword("horzstripe", 5);
            addKeyword("thinhorzstripe", 11);
            addKeyword("vertstripe", 6);
            addKeyword("thinvertstripe", 12);
            addKeyword("diagstripe", 8);
            addKeyword("thindiagstripe", 14);
            addKeyword("reversediagstripe", 7);
            addKeyword("thinreversediagstripe", 13);
            addKeyword("diagcross", 9);
            addKeyword("thindiagcross", 16);
            addKeyword("thickdiagcross", 10);
            addKeyword("thinhorizcross", 15);
        }
    }

    protected CellStyleBase() {}

    protected CellStyleBase(CellStyleBase source, CopyContext ctx) {
        super(source, ctx);
    }

    public abstract boolean isAnythingUsed();

    public abstract boolean isAnythingDefined();

    protected abstract boolean setUseProp(short p, boolean v) throws StringException;

    public abstract void setUsed(short p, boolean v) throws StringException;

    public abstract boolean isUseProp(short p);

    public abstract boolean setDefineProp(short p, boolean v) throws StringException;

    public abstract void setDefined(short p, boolean v) throws StringException;

    public abstract boolean isDefineProp(short p);

    public abstract boolean isDefined(short p);

    public abstract void setUndefinedAlwaysAllowed(boolean b);

    public abstract void setAllDefined(boolean b);

    public abstract void setAllUsed(boolean b);

        // *** Format / alignment ***

    public abstract int getFontCharSet();

    public String getValueFormat() {
        // Returns the format text unparsed with the fixed-argument locale settings;
        // getValueFormatLocal uses the context's default settings instead.
        return getNumberFormat().getCustomFormat();
    }

    public String getValueFormatLocal() {
        return getNumberFormat().getCustomFormatLocal();
    }

    public short getValueFormatType() {
        // A spec whose type code is outside the mapped range makes getFormatType throw; that case
        // is reported here as 0 instead of propagating.
        try { return getNumberFormat().getFormatType().getValue(); }
        catch (SheetException e) { return 0; }
    }

    public abstract void setFontCharSet(int c);

    public void setValueFormat(String s) throws SheetException {
        getNumberFormat().setCustomFormat(s);
    }

    public void setValueFormatLocal(String s) throws SheetException {
        // Any exception from the parse, including unchecked ones, is wrapped in SheetException,
        // whereas setValueFormat lets the parser's exception through unwrapped.
        try { getNumberFormat().setCustomFormatLocal(s); }
        catch (Exception e) { throw new SheetException(e); }
    }

    public void setValueFormat(NumberFormatSpec spec) {
        // Setting a spec this way also updates the number format's eFormat and eType defined
        // flags; null clears them.
        getNumberFormat().setValueFormat(spec);
    }

    public NumberFormatSpec getValueFormatObject() {
        return getNumberFormat().getValueFormatObject();
    }

    public CellValue getValueFormatSampleValue() {
        return getNumberFormat().getValueFormatSampleValue();
    }

    public void setValueFormatSampleValue(CellValue val) {
        getNumberFormat().setValueFormatSampleValue(val);
    }

    public abstract void values2Indexes();

    public abstract boolean isFontUsed();

    public abstract boolean isFontDefined();

    public abstract boolean isBrushUsed();

    public abstract boolean isBrushDefined();

    public boolean isValueFormatUsed() {
        return getNumberFormat().isUsed();
    }

    public void addValueFormat(NumberFormatSpec spec) {
        // Merges the spec into the number format: repeated adds of the same object keep it
        // defined, and a differing one leaves it undefined.
        getNumberFormat().add(spec);
    }

    public abstract void setAlignment(short horiz, short vert, short orientation, boolean bWrapText, short nIndent) throws SheetException;

    public abstract void addAlignment(short horiz, short vert, short orientation, boolean bWrapText, short nIndent) throws SheetException;

    public abstract boolean isAlignmentUsed();

    public abstract boolean isAlignmentDefined();

    @Override
    public String toString() {
        return super.toString();
    }

    protected abstract CellNumberFormat getNumberFormat();

    @Override
    protected void sharedCopy(ValueComparable other, CopyContext ctx) {
        super.sharedCopy(other, ctx);
    }

    @Override
    public int compare(ValueComparable other, CopyContext ctx) {
        CellStyleBase otherStyle = (CellStyleBase)other;
        // Only the number formats are compared; other style state and the superclass comparison
        // are not consulted, and the result is whatever CellNumberFormat.compare returns.
        return getNumberFormat().compare(otherStyle.getNumberFormat(), ctx);
    }
}
