/*
 * Holds the range-grouping settings of one pivot field, by date or by number: start, end and step,
 * whether start and end follow the data's own minimum and maximum, and, for dates, which date
 * types are enabled. readFrom loads these from the field's cache. It takes min and max from the
 * cached items and picks a default step when no grouping exists yet. Callers then read or change
 * the settings through the public accessors, each of which holds the context lock, and writeTo
 * stores the result back on the cache field as a date or numeric grouping. The text forms go
 * through formatValue and parseValue, which reuse shared scratch objects and are only called while
 * that lock is held.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyableBase;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import sheet.core.GenericNumberType;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.StringParser;
import sheet.core.TypedError;

public class FieldRangeGroupingImpl extends CopyableBase implements
        FieldRangeGrouping {

    /**
     * Fixed at construction. It decides which path formatting, parsing, readFrom and writeTo take,
     * and the date-only accessors throw TypedError unless it is eDate.
     */
    private final EType groupType;

    private final SharedContext context;

    /**
     * Date type names read from the resources. Their count, not the length of enabledDateTypes,
     * bounds the index-based date accessors.
     */
    private final String[] dateTypeTitles;

    /**
     * One flag per date type, indexed by the type's value. readFrom sets these flags and writeTo
     * folds them into a bitmask.
     */
    private final boolean[] enabledDateTypes;

    /**
     * Smallest and largest value among the cached items, set by readFrom and 0.0 until then. The
     * wants-default flags snap start and end to these values.
     */
    private double minValue, maxValue;

    /**
     * Scratch objects reused by every formatValue and parseValue call rather than made per call.
     */
    private final MutableText buffer = new MutableText();

    private final CellValue cell = new CellValue();

    private final ExcelDateTime excelDateTime = new ExcelDateTime();

    private final NumberFormatSpec numberFormat = new NumberFormatSpec(0, false);

    private final FormatBuffer textSink = new FormatBuffer();

    /**
     * When true, finalValue is held at maxValue. Both setWantsDefaultFinalValue and any
     * setFinalValue that lands exactly on maxValue set it.
     */
    private boolean useDefaultFinal;

    /**
     * Counterpart of useDefaultFinal for initialValue and minValue.
     */
    private boolean useDefaultInitial;

    private double initialValue, finalValue, incrementValue;

    protected FieldRangeGroupingImpl(SharedContext context, EType groupType) {
        this.context = context;
        this.groupType = groupType;
        dateTypeTitles = PivotResources.getResources(this.context).getStringArray(1073741886);
        // one flag a date type, seconds to years (the titles may be a single blank entry)
        enabledDateTypes = new boolean[EDateType.eYears.getValue() + 1];
    }

    private SharedContext getContext() {
        return context;
    }

    /**
     * Returns the display text of a start, end or step value, or null when the type is neither
     * date nor numeric. A date value with a fractional part uses the locale's value format at
     * index 22 and a whole one uses index 14, so 45000.5 takes 22 and 45000 takes 14.
     */
    private String formatValue(double value) {
        SharedContext context = getContext();
        if (groupType == EType.eDate) {
            int valueType;
            if ((value - (int) value) > 0.0) {
                valueType = 22;
            } else {
                valueType = 14;
            }
            // The format is parsed again on every call because which format applies depends on
            // this value.
            parseValueFormat(valueType, context);
            cell.setValue(value);
            numberFormat.format(context, cell, textSink);
            return textSink.toString();
        } else if (groupType == EType.eNumeric) {
            buffer.clear();
            CacheItem.appendNumber(context, buffer, value);
            return buffer.toString();
        }
        return null;
    }

    /**
     * Turns user text into the stored double. Date text is scanned with the context's string
     * parser and converted to a date serial number, and text that does not parse raises
     * StringException. For any other group type the text is ignored and 0.0 is returned.
     */
    private double parseValue(String text) throws StringException {
        double value;
        SharedContext context = getContext();
        if (groupType == EType.eDate) {
            StringParser stringScanner = context.getStringParser(text);
            if (!excelDateTime.stringToDateTime(context, stringScanner, null)) {
                throw new StringException();
            }
            // dateTimeToNumber fills m_nNumber, so it has to run before that field is read.
            excelDateTime.dateTimeToNumber();
            value = excelDateTime.m_nNumber;
        } else if (groupType == EType.eNumeric) {
            // Text that is not a number is rejected with StringException, as a date is.
            try {
                value = Double.valueOf(text);
            } catch (NumberFormatException e) {
                throw new StringException();
            }
            // Any finite number is taken; "NaN" and "Infinity" are rejected.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new StringException();
            }
        } else {
            value = 0.0;
        }
        return value;
    }

    /**
     * Loads numberFormat from the locale's value-format table entry at valueType, parsed with
     * basic locale settings.
     */
    private void parseValueFormat(int valueType, SharedContext context) {
        String format = context.getExtendedLocaleInfo().m_valueFormats[valueType];
        StringParser stringScanner = context.getStringParser(format);
        boolean ok = numberFormat.parse(context, stringScanner, null, LocaleUtils.getBasicLocaleInfo(context, 1610612736));
        if (!ok) {
        }
    }

    /**
     * Base-10 logarithm computed from natural logs, so log10(1000) gives 3 only up to
     * floating-point rounding.
     */
    private static double log10(double val) {
        return Math.log(val) / Math.log(10);
    }

    /**
     * Delegates to the shared context, so every public accessor below brackets its work with this
     * lock and its release.
     */
    public void getLock() {
        getContext().getLock();
    }

    public void releaseLock() {
        getContext().releaseLock();
    }

    @Override
    public boolean allowIncrementAdjustment() {
        getLock();
        try {
            boolean adjust = (groupType == EType.eNumeric);
            if (!adjust) {
                short value = EDateType.eDays.getValue();
                adjust = enabledDateTypes[value];
                if (adjust) {
                    int n = getDateTypeTitleCount();
                    for (int i = 0; i < n; i++) {
                        if ((i != value) && enabledDateTypes[i]) {
                            adjust = false;
                            break;
                        }
                    }
                }
            }
            releaseLock();
            return adjust;
        } catch (TypedError e) {
            releaseLock();
            return false;
        }
    }

    @Override
    public String[] getDateTypeTitles() throws TypedError {
        getLock();
        // The lock is released before a refusal is thrown, as on every other path.
        if (groupType != EType.eDate) { releaseLock(); throw new TypedError(); }
        String[] strings = dateTypeTitles;
        releaseLock();
        return strings;
    }

    @Override
    public double getFinalValue() {
        getLock();
        double value = finalValue;
        releaseLock();
        return value;
    }

    @Override
    public String getFinalValueAsString() {
        getLock();
        String value = formatValue(finalValue);
        releaseLock();
        return value;
    }

    @Override
    public double getIncrement() {
        getLock();
        double value = incrementValue;
        releaseLock();
        return value;
    }

    @Override
    public String getIncrementAsString() {
        getLock();
        String value = formatValue(incrementValue);
        releaseLock();
        return value;
    }

    @Override
    public double getInitialValue() {
        getLock();
        double ret = initialValue;
        releaseLock();
        return ret;
    }

    @Override
    public String getInitialValueAsString() {
        getLock();
        String string = formatValue(initialValue);
        releaseLock();
        return string;
    }

    @Override
    public int getDateTypeTitleCount() throws TypedError {
        getLock();
        if (groupType != EType.eDate) { releaseLock(); throw new TypedError(); }
        int titleCount = dateTypeTitles.length;
        releaseLock();
        return titleCount;
    }

    @Override
    public EType getType() {
        getLock();
        EType ret = groupType;
        releaseLock();
        return ret;
    }

    @Override
    public boolean isDateTypeEnabled(int index) throws TypedError, GenericNumberType {
        getLock();
        if (groupType != EType.eDate) { releaseLock(); throw new TypedError(); }
        if ((index < 0) || (index >= getDateTypeTitleCount())) { releaseLock(); throw new GenericNumberType(); }
        boolean enabled = enabledDateTypes[index];
        releaseLock();
        return enabled;
    }

    @Override
    public boolean isDateTypeEnabled(EDateType dateType) throws TypedError {
        getLock();
        if (groupType != EType.eDate) { releaseLock(); throw new TypedError(); }
        short value = dateType.getValue();
        if ((value >= 0) && (value < enabledDateTypes.length)) {
            boolean enabled = enabledDateTypes[value];
            releaseLock();
            return enabled;
        }
        releaseLock();
        throw new TypedError();
    }

    @Override
    public void setDateTypeEnabled(int index, boolean enable) throws TypedError, GenericNumberType {
        getLock();
        if (groupType != EType.eDate) { releaseLock(); throw new TypedError(); }
        if ((index < 0) || (index >= getDateTypeTitleCount())) { releaseLock(); throw new GenericNumberType(); }
        enabledDateTypes[index] = enable;
        releaseLock();
    }

    @Override
    public void setDateTypeEnabled(EDateType dateType, boolean enable) throws TypedError {
        getLock();
        if (groupType != EType.eDate) { releaseLock(); throw new TypedError(); }
        short value = dateType.getValue();
        if ((value >= 0) && (value < enabledDateTypes.length)) {
            enabledDateTypes[value] = enable;
            releaseLock();
        } else { releaseLock(); throw new TypedError(); }
    }

    @Override
    public void setFinalValue(double value) {
        getLock();
        finalValue = value;
        setWantsDefaultFinalValue(finalValue == maxValue);
        releaseLock();
    }

    @Override
    public void setFinalValue(String value) throws StringException {
        getLock();
        try {
            finalValue = parseValue(value);
            setWantsDefaultFinalValue(finalValue == maxValue);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setIncrement(double value) {
        getLock();
        incrementValue = value;
        releaseLock();
    }

    @Override
    public void setIncrement(String value) throws StringException {
        getLock();
        try {
            incrementValue = parseValue(value);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setInitialValue(double value) {
        getLock();
        initialValue = value;
        setWantsDefaultInitialValue(initialValue == minValue);
        releaseLock();
    }

    @Override
    public void setInitialValue(String value) throws StringException {
        getLock();
        try {
            initialValue = parseValue(value);
            setWantsDefaultInitialValue(initialValue == minValue);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setWantsDefaultFinalValue(boolean enable) {
        getLock();
        this.useDefaultFinal = enable;
        if (enable) finalValue = maxValue;
        releaseLock();
    }

    @Override
    public void setWantsDefaultInitialValue(boolean enable) {
        getLock();
        this.useDefaultInitial = enable;
        if (enable) initialValue = minValue;
        releaseLock();
    }

    @Override
    public boolean wantsDefaultFinalValue() {
        getLock();
        boolean value = useDefaultFinal;
        releaseLock();
        return value;
    }

    @Override
    public boolean wantsDefaultInitialValue() {
        getLock();
        boolean value = useDefaultInitial;
        releaseLock();
        return value;
    }

    /**
     * Stores the settings on the given pivot field's cache field. For dates, each enabled flag
     * adds DateGrouping.powersOfTwo at its index to a mask, and when no flag is on nothing is
     * written. A numeric grouping is always written.
     */
    protected void writeTo(PivotField3 pivotField) throws PivotException, SheetException {
        CacheField cacheField = pivotField.getCacheField();
        if (groupType == EType.eDate) {
            int dateTypesMask = 0;
            int dateTypeCount = enabledDateTypes.length;
            for (int index = 0; index < dateTypeCount; index++) {
                if (enabledDateTypes[index]) dateTypesMask |= DateGrouping.powersOfTwo[index];
            }
            if (dateTypesMask != 0) {
                // Unless the mask is exactly 8, the step is reset to 1, and incrementValue keeps
                // that 1 afterwards.
                incrementValue = ((dateTypesMask != 8) ? 1 : incrementValue);
                cacheField.setDateGrouping(dateTypesMask,
                        useDefaultInitial,
                        useDefaultFinal,
                        initialValue,
                        finalValue,
                        incrementValue);
            }
        } else if (groupType == EType.eNumeric) {
            cacheField.setNumericGrouping(useDefaultInitial,
                    useDefaultFinal,
                    initialValue,
                    finalValue,
                    incrementValue);
        }
    }

    /**
     * Fills every setting from the pivot field's cache. The value range comes first because the
     * defaults for start and end are taken from it. An existing grouping then supplies the flags,
     * start, end and step. Without one, both flags are on and start and end equal min and max.
     */
    protected void readFrom(PivotField3 pivotField) {
        minValue = 0.0;
        maxValue = 0.0;
        CacheField cacheField = pivotField.getCacheField();
        int cs = cacheField.getItemCount();
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < cs; i++) {
            double value = cacheField.getItem(i).getNumericValue();
            if (value < min) min = value;
            if (value > max) max = value;
        }
        // A single distinct value would give an empty range, so max is raised by one: items that
        // are all 5 give the range 5 to 6.
        if (min == max) max = max + 1;
        minValue = min;
        maxValue = max;
        DataFieldBase grouping = (DataFieldBase) cacheField.getGrouping();
        if (grouping != null) {
            useDefaultInitial = grouping.useDefaultInitialValue();
            useDefaultFinal = grouping.useDefaultFinalValue();
            initialValue = grouping.getInitialValue();
            finalValue = grouping.getFinalValue();
            incrementValue = grouping.getIncrement();
        } else {
            useDefaultInitial = true;
            useDefaultFinal = true;
            initialValue = minValue;
            finalValue = maxValue;
        }
        if (groupType == EType.eDate) {
            if (grouping != null) {
                // walk the chain of date groupings over the linked fields
                DateGrouping dateGrouping = (DateGrouping) grouping;
                while (dateGrouping != null) {
                    int baseDateType = dateGrouping.getBaseType();
                    // A base type of n sets the flag at index n - 1.
                    enabledDateTypes[baseDateType - 1] = true;
                    CacheField linkedField = dateGrouping.getLinkedField();
                    dateGrouping = (linkedField == null) ? null : (DateGrouping) linkedField.getGrouping();
                }
            } else {
                // With no grouping yet, months are enabled with a step of 1.
                enabledDateTypes[EDateType.eMonths.getValue()] = true;
                incrementValue = 1;
            }
        } else if ((groupType == EType.eNumeric) && (grouping == null)) {
            // power of ten that splits the range into at least three steps
            double diff = maxValue - minValue;
            double log10 = log10(3);
            double digits = log10(diff);
            double scaled = Math.floor(digits) + log10;
            if (scaled > digits) scaled = scaled - 1;

            // The step is 10 to the whole part of digits when the fraction of digits is at least
            // log10(3), and one power lower otherwise. For diff 100, digits is 2 and scaled 2.477
            // exceeds it, so scaled drops to 1.477 and the step is 10. For diff 500, digits is
            // 2.699 and scaled 2.477 stays, so the step is 100, which gives five steps.
            incrementValue = Math.pow(10, Math.floor(scaled));
        }
    }

    /**
     * Factories for the two supported group types. Either instance still needs readFrom before its
     * min and max mean anything.
     */
    protected static FieldRangeGrouping createDate(SharedContext context) {
        return new FieldRangeGroupingImpl(context, EType.eDate);
    }

    protected static FieldRangeGrouping createNumeric(SharedContext context) {
        return new FieldRangeGroupingImpl(context, EType.eNumeric);
    }

}
