/*
 * Holds a cell style's number format as a parsed NumberFormatSpec plus an optional sample value,
 * and keeps the eFormat and eType property flags in step with whether a spec is set. Text formats
 * go through the owner group's SharedContext. The string accessors take its lock and fetch locale
 * settings. They then call setValueFormat, which parses with the context's StringParser, or
 * getValueFormat, which unparses into a MutableText. The add, copy and compare methods let style
 * merging, copying and equality work on the spec, mostly by reference.
 */
package sheet.core;

import java.util.Locale;

public class CellNumberFormat extends PropertyStateBase implements NumberFormatProps {
    /**
     * Null means no format is set: getFormatType then reports eGeneral, getValueFormat returns an
     * empty string, and setValueFormat(NumberFormatSpec) clears the eFormat and eType flags when
     * given null.
     */
    private NumberFormatSpec formatSpec;
    private CellValue sampleValue;

    protected CellNumberFormat(CellNumberFormat src, CopyContext copyInfo) {
        super(src, copyInfo);
    }

    public CellNumberFormat(GroupedElement owner) {
        super(owner);
    }

    public String getCustomFormat() {
        SharedContext ic = groupSource.getGroup();
        ic.getLock();
        // Unparses with the settings from getBasicLocaleInfo called with a fixed argument, while
        // getCustomFormatLocal uses the context's no-argument settings, so the two getters differ
        // only in which settings the spec is rendered with.
        String s = getValueFormat(ic.getBasicLocaleInfo(536870912));
        ic.releaseLock();
        return s;
    }

    public String getCustomFormatLocal() {
        SharedContext ic = groupSource.getGroup();
        ic.getLock();
        String s = getValueFormat(ic.getBasicLocaleInfo());
        ic.releaseLock();
        return s;
    }

    public int getDecimalPlaces() {
        return 0;
    }

    public EFormat getFormatType() throws SheetException {
        // Without a spec the type is eGeneral; otherwise the spec's numeric type goes through
        // mapFormatType, which throws for codes outside 0 to 8.
        return (formatSpec != null) ? mapFormatType(formatSpec.getType()) : eGeneral;
    }

    public EFraction getFractionFormat() {
        return eFractionOneDigit;
    }

    public ENegative getNegativeStyle() {
        return eNegativeMinus;
    }

    public String[] getPresetCurrencyLocales() {
        return null;
    }

    public int getPresetDateFormat() {
        return 0;
    }

    public String[] getPresetDateFormatSamples() {
        return null;
    }

    public String[] getPresetDateFormatSamples(int nLocale) {
        return null;
    }

    public int getPresetLocale() {
        return 0;
    }

    public int getPresetLocaleIndex(Locale loc) {
        return 0;
    }

    public String[] getPresetLocales() {
        return null;
    }

    public int getPresetSpecialFormat() {
        return 0;
    }

    public String[] getPresetSpecialFormatSamples() {
        return null;
    }

    public String[] getPresetSpecialFormatSamples(int nLocale) {
        return null;
    }

    public int getPresetTimeFormat() {
        return 0;
    }

    public String[] getPresetTimeFormatSamples() {
        return null;
    }

    public String[] getPresetTimeFormatSamples(int nLocale) {
        return null;
    }

    public void setAccountingFormat(int nDec) {
    }

    public void setAccountingFormat(int nDec, int nLocale) {
    }

    public void setCurrencyFormat(int nDec, ENegative negInRed) {
    }

    public void setCurrencyFormat(int nDec, ENegative negInRed, int nLocale) {
    }

    public void setCustomFormat(String s) throws DefaultGenericType {
        // A null string is rejected before the lock is taken.
        if (s == null)
            throw new DefaultGenericType();
        SharedContext ic = groupSource.getGroup();
        ic.getLock();
        // The lock is released in finally because setValueFormat throws DefaultGenericType when
        // the text does not parse.
        try {
            setValueFormat(s, ic.getBasicLocaleInfo(536870912));
        } finally {
            ic.releaseLock();
        }
    }

    public void setCustomFormatLocal(String s) throws DefaultGenericType {
        SharedContext ic = groupSource.getGroup();
        ic.getLock();
        try {
            setValueFormat(s, ic.getBasicLocaleInfo());
        } finally {
            ic.releaseLock();
        }
    }

    public void setFixedFormat(int nDec, ENegative negInRed, boolean bShowSeparator) {
    }

    public void setFractionFormat(EFraction f) {
    }

    public void setGeneralFormat() {
    }

    public void setPercentFormat(int nDec) {
    }

    public void setPresetDateFormat(int nIndex) {
    }

    public void setPresetDateFormat(int nIndex, int nLocale) {
    }

    public void setPresetSpecialFormat(int nIndex) {
    }

    public void setPresetSpecialFormat(int nIndex, int nLocale) {
    }

    public void setPresetTimeFormat(int nIndex) {
    }

    public void setPresetTimeFormat(int nIndex, int nLocale) {
    }

    public void setScientificFormat(int nDec) {
    }

    public void setTextFormat() {
    }

    // *** non-API formatting ***

    public void add(NumberFormatSpec other) {
        if (isUseProp(eFormat)) { // already in use: stays defined only if the same format is added again
            // Definition survives only if it was still defined and the incoming spec is the very
            // same object, by reference rather than compare. Adding X then X keeps it defined, and
            // X then Y clears it. Once cleared, later adds cannot restore it.
            setDefineProp(eFormat, isDefineProp(eFormat) && (formatSpec == other));
            // eType mirrors the outcome for eFormat, matching setValueFormat, which sets both
            // flags together.
            setDefineProp(eType, isDefineProp(eFormat));
        } else {
            // First contribution: store the spec and define both flags, as a direct setValueFormat
            // would.
            setValueFormat(other);
        }
    }

    public String getValueFormat(NumberFormatSettings settings) {
        MutableText mt = new MutableText();
        // When formatSpec is null the buffer stays empty, so the result is an empty string rather
        // than null.
        if (formatSpec != null)
            formatSpec.unparse(groupSource.getGroup(), settings, mt);
        return mt.toString();
    }

    public NumberFormatSpec getValueFormatObject() {
        return formatSpec;
    }

    public CellValue getValueFormatSampleValue() {
        return sampleValue;
    }

    public void setValueFormat(NumberFormatSpec v) {
        formatSpec = v;
        // Both flags track nullness, so passing null clears the spec and marks format and type
        // undefined.
        setDefineProp(eFormat, (formatSpec != null));
        setDefineProp(eType, (formatSpec != null));
    }

    /**
     * On parse failure the current format is left unchanged and DefaultGenericType is thrown; the
     * parser is released only on success.
     */
    public void setValueFormat(String s, NumberFormatSettings settings) throws DefaultGenericType {
        // A fresh spec of general type is filled by the parser; the stored format is replaced only
        // after the parse succeeds.
        NumberFormatSpec spec = new NumberFormatSpec(0 /* general */, false);
        SharedContext ic = groupSource.getGroup();
        StringParser parse = ic.getStringParser(s);
        if (!spec.parse(ic, parse, new int[1], settings)) {
            // Rewinds the parser before its text is copied into m_cbBadFormat of the rejected
            // spec.
            parse.restart();
            spec.m_cbBadFormat = new MutableText(parse.toString());
            throw new DefaultGenericType();
        } else {
            ic.release(parse);
            setValueFormat(spec);
        }
    }

    public void setValueFormatObject(NumberFormatSpec v) {
        // Unlike setValueFormat, this stores the spec without updating the eFormat or eType flags.
        formatSpec = v;
    }

    public void setValueFormatSampleValue(CellValue v) {
        sampleValue = v;
    }

    @Override
    public String toString() {
        // Any exception from the base toString is swallowed and null is returned instead.
        try {
            return super.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // *** PropertyStateBase / Property ***

    @Override
    public void validateProperty(PropertyFlags.EProperty p) throws StringException {
        // Only NumberFormatProps.EProperty values belong to this property set; anything else is
        // rejected with StringException.
        if (!(p instanceof NumberFormatProps.EProperty))
            throw new StringException();
    }

    protected EFormat mapFormatType(short f) throws StringException {
        // Codes 0 through 8 map in order to general, number, currency, date, time, percentage,
        // fraction, scientific and text; for example 5 gives ePercentage.
        switch (f) {
            case 0:
                return eGeneral;
            case 1:
                return eNumber;
            case 2:
                return eCurrency;
            case 3:
                return eDate;
            case 4:
                return eTime;
            case 5:
                return ePercentage;
            case 6:
                return eFraction;
            case 7:
                return eScientific;
            case 8:
                return eText;
            default:
                throw new StringException();
        }
    }

    // Copyable

    @Override
    public ResettableCopyable newInstance(CopyContext ctx) {
        return new CellNumberFormat(this, ctx);
    }

    @Override
    public void copy(ValueComparable other, CopyContext ctx) {
        // The spec reference is shared with the source, not duplicated, before the base class
        // copies its own state.
        formatSpec = ((CellNumberFormat)other).formatSpec;
        super.copy(other, ctx);
    }

    @Override
    public int compare(ValueComparable other, CopyContext ctx) {
        // Base-class state is compared first, and any difference is returned as is.
        int n = super.compare(other, ctx);
        if (n != 0)
            return n;
        CellNumberFormat otherFormat = (CellNumberFormat)other;
        // Gives 1 when exactly one side is defined, or when the specs are different objects and
        // either this spec is null or its compare with the other is nonzero. Two distinct specs
        // that compare equal give 0.
        return (isDefined() != otherFormat.isDefined() || formatSpec != otherFormat.formatSpec && (formatSpec == null ||
                                                                                                   formatSpec.compare(otherFormat.formatSpec, ctx) != 0)) ? 1 : 0;
    }
}
