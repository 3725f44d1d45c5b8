/*
 * Base class for one value of a pivot cache field. The kind of value (number, text, date, boolean,
 * blank or error) is decided only by the runtime subclass, through instanceof tests. The typed
 * getters check that kind and throw AssertionError on a mismatch. Text and error values are
 * formatted with the shared context stored by setGroup. One boolean flag backs several predicate
 * methods, and most pivot-item interface methods are fixed stubs. The nested Array holds a field's
 * items and finds them by text, or by kind together with key.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.IndexedCopy;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.UnsupportedFault;

import java.util.Calendar;

public abstract class CacheItem extends IndexedCopy implements PivotItem3 {
    /**
     * Backs isHitSet. Both setHitSet and setFlag write it, and isFlagEight and isCalculatedFlag
     * return it unchanged.
     */
    private boolean append;
    /**
     * Shared context that getStringValue and getErrorValue use to format the value. It is null
     * until setGroup is called.
     */
    private SharedContext group;

    // Whole numbers within int range are written without a fractional part.
    protected static void appendNumber(SharedContext sharedContext, MutableText mutableText, double d) {
        // IEEEremainder is nonzero for a fractional value and NaN for NaN or infinity, so both
        // take the locale-aware path. For example, 3.0 appends "3". 2.5 gives a remainder of 0.5
        // and is written with the locale decimal separator. 3e9 exceeds Integer.MAX_VALUE, so it
        // is never cast.
        if (Math.IEEEremainder(d, 1.0d) != 0.0d || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
            sharedContext.append(d, mutableText, sharedContext.getBasicLocaleInfo().m_ctDecimalSeparator);
        } else {
            // The range check above makes this cast exact. -0.0 also passes the check and appears
            // as "0".
            mutableText.append(String.valueOf((int) d));
        }
    }

    protected boolean hasSummary() {
        return false;
    }

    protected boolean isHitSet() {
        return this.append;
    }

    protected void setHitSet(boolean hitSet) {
        this.append = hitSet;
    }

    /**
     * Marks an item that no record of the source holds any more; such items are kept at the end of
     * the field's list until the next compaction drops them.
     */
    protected void setFlag(boolean hitSet) {
        setHitSet(hitSet);
    }

    protected boolean isFlagEight() {
        return isHitSet();
    }

    protected boolean isCalculatedFlag() {
        return isHitSet();
    }

    /**
     * True for an item holding a date of the source.
     */
    protected boolean isDateSource() {
        // isDate tests the runtime class, so this holds for any instance of that date subclass.
        return isDate();
    }

    protected abstract int compare(SharedContext sharedContext, CacheItem cacheItem, boolean z, boolean z2);

    protected abstract int getSortingPriority();

    protected abstract Object getKey();

    /**
     * The value as a number: the number of a number item, the serial date of a date item.
     */
    protected double asDouble() {
        // Chains through getNumericValue to getNumber, which yields 0.0 here. A subclass that
        // overrides either link supplies the real value.
        return getNumericValue();
    }

    protected double getNumericValue() {
        return getNumber();
    }

    protected double getNumber() {
        return 0.0d;
    }

    protected abstract void getValueInValue(CellValue cellValue);

    protected abstract MutableText getValueAsCharBuffer(SharedContext sharedContext);

    /**
     * The pivot-item interface methods from here on are fixed stubs. Getters return null, false or
     * 0. The hit, position, detail and visibility setters do nothing. setName, setFormula and
     * checkName throw UnsupportedFault.
     */
    @Override
    public FieldProperties getItemAPI() {
        return null;
    }

    @Override
    public MutableText getName() {
        return null;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public MutableText getSourceName() {
        return null;
    }

    @Override
    public boolean isCalculated() {
        return false;
    }

    @Override
    public boolean isHit() {
        return false;
    }

    @Override
    public boolean isNullItem() {
        return false;
    }

    @Override
    public boolean isShowingDetail() {
        return false;
    }

    @Override
    public boolean isSummary() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public String getFormula(NumberFormatSettings numberFormatSettings) {
        return null;
    }

    public SharedContext getGroup() {
        return this.group;
    }

    public void setGroup(SharedContext sharedContext) {
        this.group = sharedContext;
    }

    CacheItem(CacheItem cacheItem, CopyContext copyContext) {
        super(cacheItem, copyContext);
    }

    CacheItem() {
    }

    @Override
    public void setHit() {
    }

    @Override
    public void clearHit() {
    }

    @Override
    public void setName(MutableText mutableText) {
        throw new UnsupportedFault();
    }

    @Override
    public void setPosition(int position) {
    }

    @Override
    public void setShowDetail(boolean show) {
    }

    @Override
    public void setVisibility(boolean visible) {
    }

    @Override
    public void setFormula(String formula, NumberFormatSettings numberFormatSettings) {
        throw new UnsupportedFault();
    }

    @Override
    public void checkName(MutableText mutableText) {
        throw new UnsupportedFault();
    }

    protected boolean isNumeric() {
        return isNumber();
    }

    /**
     * Each kind test checks the runtime class with instanceof, so subclasses of those classes
     * count as that kind too.
     */
    public boolean isNumber() {
        return this instanceof NumberItem;
    }

    public boolean isString() {
        return this instanceof CharBufferCompareValue;
    }

    public boolean isDate() {
        return this instanceof PackedDateValue;
    }

    public boolean isError() {
        return this instanceof ErrorValue;
    }

    public boolean isBlank() {
        return this instanceof BlankValue;
    }

    public boolean isBoolean() {
        return this instanceof BooleanItem;
    }

    /**
     * Each typed getter first checks for the matching kind and throws AssertionError otherwise. It
     * never converts between kinds.
     */
    public double getNumberValue() {
        if (!isNumber()) {
            throw new AssertionError();
        }
        return getNumericValue();
    }

    public String getStringValue() {
        if (!isString()) {
            throw new AssertionError();
        }
        // Formats through getGroup(), so the result depends on the context last passed to
        // setGroup.
        return getValueAsCharBuffer(getGroup()).toString();
    }

    public Calendar getDateValue() {
        if (!isDate()) {
            throw new AssertionError();
        }
        return ((PackedDateValue) this).toCalendar();
    }

    public boolean getBooleanValue() {
        if (!isBoolean()) {
            throw new AssertionError();
        }
        return ((BooleanItem) this).getValue();
    }

    public String getErrorValue() {
        if (!isError()) {
            throw new AssertionError();
        }
        return getValueAsCharBuffer(getGroup()).toString();
    }

    public int getIndex() {
        // Returns the index kept by the IndexedCopy base, not a position computed from any list.
        return getLegacyNewIndex();
    }

    /**
     * Growable list of a field's items. Its lookups scan linearly over the first getSize()
     * entries.
     */
    public static class Array extends CopyableList {
        private CacheItem[] items;

        @Override
        protected ResettableCopyable newCopy(CopyContext copyContext) {
            return new Array();
        }

        public Array() {
            super(CacheItem.class);
        }

        @Override
        protected void setElements(Object[] objArr) {
            super.setElements(objArr);
            // Keeps a typed alias of the backing array each time the base installs a new one, so
            // itemAt can read without casting. Without this override the alias would point at the
            // old array after the base replaces it.
            this.items = (CacheItem[]) objArr;
        }

        @Override
        public int getGrowSize() {
            // Returns the current size clamped to the range 100..25000. A list of 40 gives 100, a
            // list of 5000 gives 5000, and a list of 60000 gives 25000.
            return Math.min(25000, Math.max(100, getSize()));
        }

        protected CacheItem itemAt(int i) {
            return this.items[i];
        }

        protected CacheItem getItem(int i) {
            return itemAt(i);
        }

        /**
         * Index of the item whose text is the given name, or -1.
         */
        protected int findByName(MutableText name, SharedContext sharedContext) {
            // Delegates to indexOfValue, which scans from the end, so when several items have the
            // same text the last one wins.
            return indexOfValue(name, sharedContext);
        }

        /**
         * Index of the first item of the same kind holding the same value as item, or -1.
         */
        protected int findEquals(CacheItem item) {
            Object key = item.getKey();
            for (int i = 0; i < getSize(); i++) {
                CacheItem other = itemAt(i);
                // Class equality is exact, so items of different subclasses never match even when
                // their keys are equal. Null keys match each other.
                if (other.getClass() == item.getClass() && (key == null ? other.getKey() == null : key.equals(other.getKey())))
                    return i;
            }
            return -1;
        }

        protected int indexOfValue(MutableText mutableText, SharedContext sharedContext) {
            // Walks from the last item to the first and returns the first hit, which is the
            // highest matching index. Items whose text is null are skipped, and -1 means nothing
            // matched.
            int size = getSize();
            while (true) {
                size--;
                if (size >= 0) {
                    MutableText valueAsCharBuffer = itemAt(size).getValueAsCharBuffer(sharedContext);
                    if (valueAsCharBuffer != null && valueAsCharBuffer.compare(sharedContext, mutableText, true) == 0) {
                        return size;
                    }
                } else {
                    return -1;
                }
            }
        }
    }
}
