package pivot;

import app.sheet.Workbook;

import sheet.core.CopyContext;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Range grouping whose start and end bounds are stored as packed date-time bits.
 */
public class ValueRangeField extends DateGrouping {
    
    /**
     * The initial value for a range field.
     */
    private long initialValueBits;
    
    /**
     * The final value for a range field.
     */
    private long finalValueBits;
    
    public ValueRangeField(CacheField field, int interval, int units) {
        super(field, null, interval, units);
    }
    
    public ResettableCopyable sharedNewInstance(CopyContext copy) {
        // Rebuilt from the destination copy of the field with the same interval and group units;
        // the bounds come from sharedCopy.
        return new ValueRangeField((CacheField) (getField().getDstCopy(copy)),
                getNumDerivedItems(), getField().getCache().getGroupUnits());
    }
    
    public void sharedCopy(ValueComparable _src, CopyContext copy) {
        ValueRangeField src = (ValueRangeField) _src;
        initialValueBits = src.initialValueBits;
        finalValueBits = src.finalValueBits;
        super/*DateGrouping*/.sharedCopy(_src, copy);
    }
    
    public final double getInitialValue() {
        return PackedDateValue.toSerialDate(initialValueBits);
    }
    
    /**
     * This is like getInitialValue except returnes the raw bits of
     * the value as a long.
     * @return Encoded value.
     */
    public final long getInitialValueAsLong() {
        return initialValueBits;
    }
    
    public final void setInitialValue(double d) {
        initialValueBits = PackedDateValue.packDateTime(getField().getCache().getDateMode(), d);
    }
    
    /**
     * Set the initial value to a fully specified date and time.
     * @param year Year.
     * @param month Month.
     * @param day Day.
     * @param hour Hour.
     * @param minute Minute.
     * @param second Second.
     */
    public final void setInitialValue(int year, int month,
            int day, int hour, int minute, int second) {
        // Packing: year in the upper 16 bits of the high word, month in its lower 16; the low word
        // holds day, hour, minute and second in bytes from high to low. For 2000-03-01 00:00:00
        // the high word is 2000 << 16 plus 3.
        long rawDatePart = ((long)(month + (year << 16))) << 32;
        int rawTimePart = (second +
                (minute << 8) +
                (hour << 16) +
                (day << 24));
        // The int time part is sign-extended before adding, so a day of 128 or more makes the
        // result wrong.
        initialValueBits = rawTimePart + rawDatePart;
    }
    
    public final double getFinalValue() {
        return PackedDateValue.toSerialDate(finalValueBits);
    }
    
    /**
     * This is like getFinalValue() but it returns the raw bits of the
     * value specified as a long.
     * @return Encoded value.
     */
    public final long getFinalValueAsLong() {
        return finalValueBits;
    }
    
    public final void setFinalValue(double d) {
        finalValueBits = PackedDateValue.packDateTime(getField().getCache().getDateMode(), d);
    }
    
    /**
     * Set the final value to a fully specified date and time.
     * @param year Year.
     * @param month Month.
     * @param day Day.
     * @param hour Hour.
     * @param minute Minute.
     * @param second Second.
     */
    public final void setFinalValue(int year, int month,
            int day, int hour, int minute, int second) {
        long rawDatePart = ((long)(month + (year << 16))) << 32;
        int rawTimePart = (second +
                (minute << 8) +
                (hour << 16) +
                (day << 24));
        finalValueBits = rawTimePart + rawDatePart;
    }
    
    protected void resetEntries(boolean addUnknown) throws PivotException {
        // Non-groupable fields lose their grouping instead of having their entries rebuilt.
        if (getField().isGroupable())
            super/*DateGrouping*/.resetEntries(addUnknown);
        else
            ungroup();
    }
    
    protected NumberFormatSpec getItemFormat(Workbook workbook) {
        return workbook.getValueFormat(14);
    }
}
