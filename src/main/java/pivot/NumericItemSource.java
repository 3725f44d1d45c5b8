/*
 * Collects the values of one numeric cache field as doubles, with blanks stored as NaN, and tracks
 * in a bit mask which kinds of value were added. Callers feed values in through add and addNumber.
 * makeItemList then turns the stored values into items on a CacheField, and setFlags reports the
 * collected kinds to that field. getItemFromRecord reads one value back by record index, and
 * sharedNewInstance with sharedCopy duplicates the values, the mask and the overflow state.
 */
package pivot;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DoubleList;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Stores the values of a numeric cache field.
 */
public class NumericItemSource extends PivotItemSource {
    /**
     * Reused by every numeric lookup in getItemFromRecord, so a returned item holds only the value
     * from the latest call.
     */
    private NumberItem numberItem;
    private BlankValue blankItem;

    // Bit 1: an integer was added, bit 2: no fractional number was added, bit 4: a blank was added, bit 8: a number was added
    private int flags = 2;
    /**
     * Set once makeItemList passes the 32500 item limit; after that a build without largeList
     * returns false at once and does not retry.
     */
    private boolean overflowed;

    // Holds all the values encountered as double values, blanks as NaN
    private DoubleList values = new CacheField.CacheDoubleArray();

    NumericItemSource() {
        numberItem = new NumberItem(Double.NaN);
        blankItem = new BlankValue();
    }

    public class UnitTestInterface extends CopyableBase {
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext copyContext) {
        NumericItemSource result = new NumericItemSource();
        result.sharedCopy(this, copyContext);
        return result;
    }

    @Override
    public void sharedCopy(ValueComparable source, CopyContext copyContext) {
        NumericItemSource r = (NumericItemSource) source;
        values.copy(r.values, copyContext);
        flags = r.flags;
        overflowed = r.overflowed;
        super.sharedCopy(source, copyContext);
    }

    @Override
    public int compare(ValueComparable source, CopyContext copyContext) {
        if (!(source instanceof NumericItemSource)) {
            return 1;
        }
        NumericItemSource r = (NumericItemSource) source;
        // Only the values and the overflow state decide equality; the flag mask is ignored, and 1
        // covers both a different value list and a source of another type.
        return values.equals(r.values) && overflowed == r.overflowed ? 0 : 1;
    }

    @Override
    protected void add() {
        // NaN is the blank marker, so this entry comes back as a blank item from getItemFromRecord
        // and makeItemList.
        values.add(Double.NaN);
        flags |= 4;
    }

    protected void addNumber(double n) {
        // A NaN passed in here is stored like a blank and is read back as one.
        values.add(n);
        // IEEEremainder gives zero only for whole numbers: 3.0 sets the integer bit, while 2.5
        // leaves 0.5 and clears bit 2 for good. An infinity gives NaN here, so it counts as
        // fractional.
        if (Math.IEEEremainder(n, 1D) == 0D) {
            flags |= 1;
        } else {
            flags &= ~2;
        }
        flags |= 8;
    }

    @Override
    protected boolean makeItemList(CacheField cf, boolean largeList) {
        if (overflowed && !largeList) {
            return false;
        }
        int size = values.getSize();
        cf.preAllocateItems(size);
        for (int i = 0; i < size; i++) {
            double d = values.getValue(i);
            if (Double.isNaN(d)) {
                cf.addBlankItem(true);
            } else {
                cf.addNumberItem(d, true);
            }
            // The check runs after each add, so once the field holds more than 32500 items the
            // partial list is cleared and the overflow is remembered; a largeList build never
            // checks.
            if (!largeList && cf.getItemCount() > 32500) {
                cf.clearItems();
                overflowed = true;
                return false;
            }
        }
        return true;
    }

    @Override
    protected CacheItem getItemFromRecord(int record) {
        if (record < 0 || record >= values.getSize()) {
            return null;
        }
        double d = values.getValue(record);
        if (Double.isNaN(d)) {
            return blankItem;
        }
        numberItem.setNumericValue(d);
        return numberItem;
    }

    @Override
    protected int getSize() {
        return values.getSize();
    }

    @Override
    protected void preAllocate(int preAllocationSize) {
        values.preAllocate(preAllocationSize);
    }

    @Override
    protected void releaseItem() {
    }

    @Override
    protected void setFlags(CacheField cf) {
        // With no values at all, the field's flags are left untouched.
        if (values.getSize() > 0) {
            cf.setContainsDate(false);
            cf.setContainsBlank((flags & 4) != 0);
            cf.setContainsMixedTypes(false);
            // When only blanks were added, bit 8 is clear, so the field is marked semi-mixed and
            // not integer.
            if ((flags & 8) != 0) {
                cf.setContainsSemiMixedTypes(false);
                cf.setContainsNumber(true);
                cf.setContainsInteger((flags & 2) != 0);
            } else {
                cf.setContainsSemiMixedTypes(true);
                cf.setContainsInteger(false);
            }
        }
    }
}
