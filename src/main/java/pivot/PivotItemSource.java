package pivot;

import sheet.core.DstCopyable;

/**
 * Holds the record values of one cache field in a compact form, one value per source record,
 * until the field builds its item list from them.
 */
public abstract class PivotItemSource extends DstCopyable {

    /**
     * Appends a blank record value.
     */
    protected abstract void add();

    /**
     * Adds one item to the field for each stored record value. Returns false when the list
     * could not be built, leaving the values here.
     */
    protected abstract boolean makeItemList(CacheField cf, boolean largeList);

    /**
     * Returns the item holding the value of the given record, or null outside the records.
     */
    protected abstract CacheItem getItemFromRecord(int record);

    /**
     * Returns the number of record values held.
     */
    protected abstract int getSize();

    /**
     * Receives the number of record values expected, ahead of the calls to add; each source
     * decides what room, if any, to set aside for them.
     */
    protected abstract void preAllocate(int preAllocationSize);

    /**
     * Drops any item kept for getItemFromRecord.
     */
    protected abstract void releaseItem();

    /**
     * Sets the type flags of the field from the kinds of values held.
     */
    protected abstract void setFlags(CacheField cf);
}
