package pivot;

import java.text.DateFormatSymbols;
import java.util.Locale;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * Groups the dates of a cache field by one unit of time: seconds, minutes, hours, days, months,
 * quarters or years. The derived items are a "<start" item, one item per unit, and a ">end" item.
 * The field that holds the dates carries the range bounds; each further unit is a new cache field
 * whose grouping is linked to that base field and reads its records and bounds.
 */
public class DateGrouping extends DataFieldBase {

    /**
     * Base types; the value is also the 1-based bit position of the type in a grouping mask.
     */
    public static final int eRange = 0;
    public static final int eSeconds = 1;
    public static final int eMinutes = 2;
    public static final int eHours = 3;
    public static final int eDays = 4;
    public static final int eMonths = 5;
    public static final int eQuarters = 6;
    public static final int eYears = 7;

    /**
     * Mask bit of each base type, indexed by base type - 1.
     */
    public static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64 };

    /**
     * Day offset of each month's first day in a leap year: February has 29 days, so March starts
     * at 60.
     */
    private static final int[] MONTH_STARTS = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };

    private int baseType;

    private long initialValueBits;

    private long finalValueBits;

    public DateGrouping(CacheField field, CacheField baseField, int numItems, int numRecords) {
        super(field, baseField, numItems, numRecords);
        // Months until a base type is set.
        baseType = eMonths;
        // a unit grouped on the dates of another field derives its items from that field
        setFieldBase(baseField);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext copy) {
        CacheField base = getParentField();
        // The parent field maps to its copy in the same context. The derived item count is kept
        // and the record count starts at 0.
        return new DateGrouping((CacheField) getField().getDstCopy(copy),
                base != null ? (CacheField) base.getDstCopy(copy) : null, getNumDerivedItems(), 0);
    }

    @Override
    public void sharedCopy(ValueComparable source, CopyContext copy) {
        DateGrouping src = (DateGrouping) source;
        baseType = src.baseType;
        initialValueBits = src.initialValueBits;
        finalValueBits = src.finalValueBits;
        super.sharedCopy(source, copy);
    }

    public int getBaseType() {
        return baseType;
    }

    /**
     * Sets the base type as read from a file.
     */
    public void setBaseType(int type) {
        // Only 0 (eRange) to 7 (eYears) are accepted.
        if (type < eRange || type > eYears)
            throw new IllegalArgumentException(Integer.toString(type));
        baseType = type;
    }

    /**
     * Sets the base type from a bit position of a grouping mask (1 for seconds up to 7 for years).
     */
    public void setBaseTypeValue(int bitPosition) {
        // The bit position equals the base type value, so it passes through unchanged. 0 is
        // accepted too.
        setBaseType(bitPosition);
    }

    /**
     * Returns the grouping that holds the bounds: the base field's one for a linked field.
     */
    private DateGrouping boundsHolder() {
        CacheField base = getParentField();
        if (base != null && base.getGroupDef() instanceof DateGrouping)
            return (DateGrouping) base.getGroupDef();
        return this;
    }

    private SharedContext context() {
        return getField().getSheetCache().getSharedContext();
    }

    @Override
    public double getInitialValue() {
        return PackedDateValue.toSerialDate(getInitialValueAsLong());
    }

    @Override
    public void setInitialValue(double d) {
        // Setters always write this grouping's own bits. For a linked field the getters read the
        // base field's bounds instead.
        initialValueBits = PackedDateValue.packDateTime(context(), d);
    }

    @Override
    public double getFinalValue() {
        return PackedDateValue.toSerialDate(getFinalValueAsLong());
    }

    @Override
    public void setFinalValue(double d) {
        finalValueBits = PackedDateValue.packDateTime(context(), d);
    }

    public long getInitialValueAsLong() {
        DateGrouping holder = boundsHolder();
        return holder != this ? holder.getInitialValueAsLong() : initialValueBits;
    }

    public long getFinalValueAsLong() {
        DateGrouping holder = boundsHolder();
        return holder != this ? holder.getFinalValueAsLong() : finalValueBits;
    }

    public void setInitialValue(int year, int month, int day, int hour, int minute, int second) {
        initialValueBits = ((Long) PackedDateValue.pack(year, month, day, hour, minute, second)).longValue();
    }

    public void setFinalValue(int year, int month, int day, int hour, int minute, int second) {
        finalValueBits = ((Long) PackedDateValue.pack(year, month, day, hour, minute, second)).longValue();
    }

    @Override
    public boolean useDefaultInitialValue() {
        DateGrouping holder = boundsHolder();
        return holder != this ? holder.useDefaultInitialValue() : super.useDefaultInitialValue();
    }

    @Override
    public boolean useDefaultFinalValue() {
        DateGrouping holder = boundsHolder();
        return holder != this ? holder.useDefaultFinalValue() : super.useDefaultFinalValue();
    }

    @Override
    public double getIncrement() {
        DateGrouping holder = boundsHolder();
        double increment = holder != this ? holder.getIncrement() : super.getIncrement();
        // Zero or negative increments count as 1, so callers can divide by the result.
        return increment > 0 ? increment : 1;
    }

    /**
     * Returns the next field grouped on the same dates, or null after the last one. Starting from
     * the base field's grouping this walks every unit the dates are grouped by.
     */
    public CacheField getLinkedField() {
        // The search starts after this field. Only fields whose grouping's parent is the base
        // field match, so from any field in the chain this returns the next one.
        CacheField base = getParentField() != null ? getParentField() : getField();
        SheetCache cache = base.getSheetCache();
        int count = cache.getFieldCount();
        boolean afterThis = false;
        for (int i = 0; i < count; i++) {
            CacheField f = cache.getItem(i);
            if (f == getField()) {
                afterThis = true;
            } else if (afterThis && f.getGroupDef() instanceof DateGrouping
                    && f.getGroupDef().getParentField() == base) {
                return f;
            }
        }
        return null;
    }

    /**
     * Names a linked field after its unit, from the date type titles, numbered so it is unique
     * among the cache's fields.
     */
    public void makeUniqueName() {
        SheetCache cache = getField().getSheetCache();
        String[] titles = PivotResources.getResources(context()).getStringArray(1073741886);
        // Base type 0 or a missing title array gives an empty unit name. Titles are indexed by
        // base type - 1.
        String unit = titles != null && baseType >= 1 && baseType <= titles.length ? titles[baseType - 1] : "";
        MutableText name = new MutableText(unit);
        // The plain unit name is tried first, then the name followed by 2, 3 and so on until no
        // field has it.
        for (int n = 2; cache.findItem(name) != null; n++)
            name = new MutableText(unit + n);
        getField().setName(name);
    }

    /**
     * The packed date of a record, or 0 when the record holds no date or number.
     */
    private long recordDate(int record) {
        // A linked field reads the base field's records, since it holds no dates of its own.
        CacheItem item = getParentField() != null ? getParentField().baseRecordAt(record) : getBaseRecord(record);
        return packedDate(item);
    }

    private long packedDate(CacheItem item) {
        if (item instanceof PackedDateValue)
            return ((PackedDateValue) item).getPacked();
        if (item != null && item.isNumber())
            return PackedDateValue.packDateTime(context(), item.getNumberValue());
        // A packed value of 0 counts as "no date" for bounds and record mapping alike.
        return 0;
    }

    private int recordCount() {
        return getField().getSheetCache().getRowCount();
    }

    private static String dateText(long packed) {
        // Month/day/year, unpadded.
        return PackedDateValue.getMonth(packed) + "/" + PackedDateValue.getDay(packed) + "/" + PackedDateValue.getYear(packed);
    }

    /**
     * Day of the year in a leap year, 0 for January 1 and 365 for December 31, so February 29
     * has its own item.
     */
    private static int dayIndex(long packed) {
        // Example: March 1 gives 60 + 1 - 1 = 60, and December 31 gives 335 + 30 = 365. In
        // non-leap years index 59 stays empty.
        return MONTH_STARTS[PackedDateValue.getMonth(packed) - 1] + PackedDateValue.getDay(packed) - 1;
    }

    /**
     * Number of unit items between the "<" and ">" items.
     */
    private int unitCount() {
        switch (baseType) {
        case eSeconds:
        case eMinutes:
            return 60;
        case eHours:
            return 24;
        case eDays:
            if (getIncrement() > 1)
                return (int) Math.floor((getFinalValue() - getInitialValue()) / getIncrement()) + 1;
            return 366;
        case eMonths:
            return 12;
        case eQuarters:
            return 4;
        case eYears:
            // Inclusive span: an initial year Y and a final year Y + 2 give 3 items.
            return PackedDateValue.getYear(getFinalValueAsLong()) - PackedDateValue.getYear(getInitialValueAsLong()) + 1;
        default:
            return 0;
        }
    }

    private String unitLabel(int index) {
        switch (baseType) {
        case eSeconds:
        case eMinutes:
            return index < 10 ? ":0" + index : ":" + index;
        case eHours: {
            // Hour 0 gives "12 AM" and hour 13 gives "1 PM". The English AM/PM strings are used
            // whatever the locale.
            int h = index % 12 == 0 ? 12 : index % 12;
            String[] amPm = DateFormatSymbols.getInstance(Locale.ENGLISH).getAmPmStrings();
            return h + " " + amPm[index < 12 ? 0 : 1];
        }
        case eDays: {
            if (getIncrement() > 1) {
                double start = getInitialValue() + index * getIncrement();
                // The last bucket is cut off at the final value.
                double end = Math.min(start + getIncrement() - 1, getFinalValue());
                return dateText(PackedDateValue.packDateTime(context(), start)) + " - "
                        + dateText(PackedDateValue.packDateTime(context(), end));
            }
            int month = 0;
            // Finds the last month starting at or before the index. Index 59 gives February and
            // day 59 - 31 + 1 = 29, so "29-Feb".
            while (month < 11 && MONTH_STARTS[month + 1] <= index)
                month++;
            return (index - MONTH_STARTS[month] + 1) + "-" + shortMonths()[month];
        }
        case eMonths:
            return shortMonths()[index];
        case eQuarters:
            return ResourceLoader.formatString(pivot2.PivotResources.getResources(context()).getString(0x40000029),
                    Integer.toString(index + 1));
        case eYears:
            return Integer.toString(PackedDateValue.getYear(getInitialValueAsLong()) + index);
        default:
            return "";
        }
    }

    private static String[] shortMonths() {
        return DateFormatSymbols.getInstance(Locale.ENGLISH).getShortMonths();
    }

    /**
     * Index of the derived item for a packed date: 0 before the start, the last item after the
     * end, otherwise 1 plus the unit the date falls in.
     */
    private int derivedIndex(long packed) {
        double serial = PackedDateValue.toSerialDate(packed);
        int last = unitCount() + 1;
        // Dates before the start go to the "<" item.
        if (serial < getInitialValue())
            return 0;
        // The end day counts as inside the range up to its last second.
        if (serial >= Math.floor(getFinalValue()) + 1 && serial > getFinalValue())
            return last;
        int unit;
        switch (baseType) {
        case eSeconds:
            unit = PackedDateValue.getSecond(packed);
            break;
        case eMinutes:
            unit = PackedDateValue.getMinute(packed);
            break;
        case eHours:
            unit = PackedDateValue.getHour(packed);
            break;
        case eDays:
            // Whole days from the start day. Initial 100.3, serial 108.9 and increment 7 give
            // floor((108 - 100) / 7) = 1.
            unit = getIncrement() > 1 ? (int) Math.floor((Math.floor(serial) - Math.floor(getInitialValue())) / getIncrement())
                    : dayIndex(packed);
            break;
        case eMonths:
            unit = PackedDateValue.getMonth(packed) - 1;
            break;
        case eQuarters:
            unit = (PackedDateValue.getMonth(packed) - 1) / 3;
            break;
        case eYears:
            unit = PackedDateValue.getYear(packed) - PackedDateValue.getYear(getInitialValueAsLong());
            break;
        default:
            unit = 0;
        }
        // A unit past the count lands in the ">" item.
        return Math.min(unit + 1, last);
    }

    @Override
    protected CacheItem findDerivedItem(CellValue value, SharedContext ctx) {
        // Only numbers match, and nothing matches before items exist.
        if (value.m_eType != CellValue.TYPE_NUMBER || getNumDerivedItems() == 0)
            return null;
        return getDerivedItem(derivedIndex(PackedDateValue.packDateTime(ctx, value.m_nNumber)));
    }

    /**
     * Sets the default bounds from the earliest and latest dates of the records.
     */
    private void setDefaultBounds() {
        // Only the grouping holding the bounds scans records, and only when at least one bound is
        // a default.
        if (boundsHolder() != this || !(super.useDefaultInitialValue() || super.useDefaultFinalValue()))
            return;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int r = recordCount(); r-- > 0;) {
            long d = recordDate(r);
            if (d != 0) {
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
        }
        // With no dated records the bounds stay as they were.
        if (min == Long.MAX_VALUE)
            return;
        if (super.useDefaultInitialValue())
            initialValueBits = min;
        if (super.useDefaultFinalValue())
            finalValueBits = max;
    }

    @Override
    protected void resetEntries(boolean addUnknown) throws PivotException {
        resetEntries2(addUnknown);
    }

    /**
     * Rebuilds the derived items from the bounds and the base type, then maps every record to
     * its item.
     */
    @Override
    protected void resetEntries2(boolean fullReset) throws PivotException {
        setDefaultBounds();
        // The check runs after the defaults are applied. The field is ungrouped before the throw,
        // so a failed reset leaves no grouping behind.
        if (getInitialValue() > getFinalValue()) {
            ungroup();
            throw new PivotException(PivotException.eEndingLessThanStart);
        }
        int units = unitCount();
        // Plus 2 counts the "<" and ">" items.
        if (units + 2 > 32500) {
            ungroup();
            throw new PivotException(PivotException.eTooManyItems);
        }
        // Without a full reset and with an unchanged count, the existing items are kept and only
        // the records are remapped.
        if (fullReset || getNumDerivedItems() != units + 2) {
            clearDerivedItems();
            preallocateDerivedItems(units + 2);
            addDerivedLabel("<" + dateText(getInitialValueAsLong()));
            for (int i = 0; i < units; i++)
                addDerivedLabel(unitLabel(i));
            addDerivedLabel(">" + dateText(getFinalValueAsLong()));
        }
        // Record mapping runs on every reset.
        finishRead();
    }

    private void addDerivedLabel(String text) {
        CharBufferCompareValue item = new CharBufferCompareValue(new MutableText(text));
        addLabel(item);
        item.setUsedIndexFlag();
    }

    /**
     * Maps each record to the derived item of its date; records without a date keep no item.
     */
    @Override
    protected void finishRead() {
        int count = recordCount();
        // The record count is set before any record is assigned.
        setDerivedRecordCount(count);
        for (int r = 0; r < count; r++) {
            long d = recordDate(r);
            // Records without a date, or with no items to map to, get null.
            setDerivedRecord(r, d != 0 && getNumDerivedItems() > 0 ? getDerivedItem(derivedIndex(d)) : null);
        }
    }

    @Override
    protected void ungroup() {
        // Items are cleared before the grouping is detached from the field.
        clearDerivedItems();
        getField().setGroupDef(null);
    }
}
