/*
 * Keeps a grouping field's own list of derived items and a per-record table of derived items, plus
 * the settings for the initial value, final value and increment. The item and count lookups choose
 * between two fields: a field with no parent reads from its source field, and one with a parent
 * reads from its base field. Subclasses fill the derived lists through the protected insert, set,
 * clear and compact methods, and read them back through the index getters. sharedCopy carries all
 * of this state over from another instance of the same type.
 */
package pivot;

import sheet.core.CopyContext;
import sheet.core.ValueComparable;

/**
 * Group field base that keeps its own list of derived items and derived
 * records, together with the initial, final and increment settings.
 */

public abstract class DataFieldBase extends PivotGroupBase {
    /**
     * Derived items in index order. getDerivedItem, findDerivedItem2 and the clear, set, insert
     * and compact methods all work on this one array.
     */
    private final CacheItem.Array derivedItems;

    private boolean useDefaultInitialValue;

    private boolean useDefaultFinalValue;

    private double increment;

    /**
     * Holds one slot per record position, filled by setDerivedRecord. Duplicates are allowed, so
     * several record positions can point at the same derived item.
     */
    private final CacheItem.Array derivedRecords;

    /**
     * The two capacities only presize the arrays. A new instance uses the default initial and
     * final values and has an increment of zero.
     */
    public DataFieldBase(CacheField baseField, CacheField derivedField,
            int derivedItemCapacity, int derivedRecordCapacity) {
        super(baseField, derivedField);
        derivedItems = new CacheItem.Array();
        derivedItems.safePreAllocate(derivedItemCapacity);
        derivedRecords = new CacheItem.Array();
        derivedRecords.allowDups();
        derivedRecords.safePreAllocate(derivedRecordCapacity);
        useDefaultInitialValue = true;
        useDefaultFinalValue = true;

    }

    @Override
    public void sharedCopy(ValueComparable source0, CopyContext copyContext) {
        // The source must be a DataFieldBase, or the cast throws. The settings are copied first,
        // then the derived items, then the superclass state, and the derived records last.
        DataFieldBase cd = (DataFieldBase) source0;

        useDefaultInitialValue = cd.useDefaultInitialValue;
        useDefaultFinalValue = cd.useDefaultFinalValue;
        increment = cd.increment;

        derivedItems.copy(cd.derivedItems, copyContext);
        super.sharedCopy(source0, copyContext);
        derivedRecords.shallowCopy(cd.derivedRecords, copyContext);
    }

    /**
     * A root grouping derives its items from its own field's values; a linked one from those of
     * its base field.
     */
    protected boolean useSourceField() {
        // A field with no parent counts as a root and reads from its source field. Otherwise the
        // base field supplies the values.
        return getParentField() == null;
    }

    /**
     * By default the source field is the field itself. It is protected and non-final, so a
     * subclass may return a different one.
     */
    protected CacheField getSourceField() {
        return getField();
    }

    @Override
    public void addLabel(CacheItem label) {
        derivedItems.add(label);
    }

    @Override
    protected CacheItem getBaseItem(int i) {
        // Example: with no parent, getBaseItem(3) returns cache item 3 of the source field. With a
        // parent, it returns cache item 3 of the base field. The record and count lookups below
        // make the same choice.
        return useSourceField() ? getSourceField().getCacheItem(i) : getBaseField().getCacheItem(i);
    }

    @Override
    protected CacheItem getBaseRecord(int i) {
        return useSourceField() ? getSourceField().getRecord(i) : getBaseField().getRecord(i);
    }

    @Override
    protected int getNumBaseItems() {
        return useSourceField() ? getSourceField().getCacheItemCount() : getBaseField()
                .getCacheItemCount();
    }

    @Override
    protected CacheItem getDerivedItem(int i) {
        return derivedItems.getItem(i);
    }

    protected CacheItem findDerivedItem2(CacheItem item) {
        // findEquals looks the item up by equality and returns a negative index when there is no
        // match. In that case this method returns null rather than an element.
        int index = derivedItems.findEquals(item);
        if (index >= 0) {
            return getDerivedItem(index);
        } else {
            return null;
        }
    }

    @Override
    protected CacheItem getDerivedRecord(int i) {
        return derivedRecords.getItem(i);
    }

    @Override
    protected int getNumDerivedItems() {
        return derivedItems.getSize();
    }

    protected void clearDerivedItems() {
        derivedItems.clear();
    }

    protected void preallocateDerivedItems(int capacity) {
        derivedItems.safePreAllocate(capacity);
    }

    protected void setDerivedRecordCount(int size) {
        derivedRecords.setSize(size, false);
    }

    protected void setDerivedRecord(int i, CacheItem di) {
        derivedRecords.setObject(i, di);
    }

    @Override
    protected void setDerivedItem(CacheItem di, int i) {
        derivedItems.setObject(i, di);
    }

    @Override
    protected void insertDerivedItem(CacheItem di, int i) {
        derivedItems.insert(di, i);
    }

    protected void compactDerivedItems() {
        derivedItems.compact(0);
    }

    @Override
    protected void clearCache() {
        derivedItems.setNewIndexToIdentity();
    }

    protected void setNewIndexUnused() {
        derivedItems.setNewIndexToUnused();
    }

    public boolean useDefaultInitialValue() {
        return useDefaultInitialValue;
    }

    public void setUseDefaultInitialValue(boolean useDefaultInitialValue) {
        this.useDefaultInitialValue = useDefaultInitialValue;
    }

    public boolean useDefaultFinalValue() {
        return useDefaultFinalValue;
    }

    public void setUseDefaultFinalValue(boolean useDefaultFinalValue) {
        this.useDefaultFinalValue = useDefaultFinalValue;
    }

    public double getIncrement() {
        return increment;
    }

    public void setIncrement(double increment) {
        this.increment = increment;
    }

    /**
     * Subclasses store the actual initial and final values. This class keeps only the flags that
     * say whether the default values are used.
     */
    protected abstract double getFinalValue();

    protected abstract double getInitialValue();

    protected abstract void setFinalValue(double finalValue);

    protected abstract void setInitialValue(double initialValue);
}
