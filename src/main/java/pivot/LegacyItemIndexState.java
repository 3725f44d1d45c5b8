/*
 * Keeps a cache field's legacy new item indexes so they can be restored after a reset. The group
 * treats the cache field as both its base and its derived side, reading items, records and counts
 * straight from it. When reading finishes, it attaches and links to the base field found at its
 * source index and registers with that field's groups. resetEntries2 saves each item's legacy
 * index into an array, and resetState later writes them back by position, so resetEntries2 must
 * run first.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

public
class LegacyItemIndexState extends PivotGroupBase {

    // legacy new indexes of the cache items, saved by resetEntries2 and restored by resetState
    transient int[] legacyNewIndexes;

    LegacyItemIndexState(CacheField field)
    {
        super(field, null);
    }

    public ResettableCopyable sharedNewInstance(CopyContext cc)
    {
        return new LegacyItemIndexState((CacheField)getCacheField().getDstCopy(cc));
    }

    public void sharedCopy(ValueComparable srcVC, CopyContext cc)
    {
        super.sharedCopy(srcVC, cc);
    }

    protected CacheItem getBaseItem(int i)
    {
        return getCacheField().getItem(i);
    }

    protected CacheItem getBaseRecord(int i)
    {
        return getCacheField().getRecord(i);
    }

    protected int getNumBaseItems()
    {
        return getCacheField().getItemCount();
    }

    protected CacheItem getDerivedItem(int i)
    {
        // derived items are the cache field's own items
        return getCacheField().getItem(i);
    }

    protected CacheItem getDerivedRecord(int i)
    {
        return getCacheField().getRecord(i);
    }

    protected int getNumDerivedItems()
    {
        return getCacheField().getItemCount();
    }

    /**
     * Lookups by value never find a derived item in this group.
     */
    protected CacheItem findDerivedItem(CellValue value, SharedContext cc)
    {
        return null;
    }

    protected void finishRead()
    {
        // Only a source index of zero or above links this field to a base field. A negative
        // index leaves it unattached, and changes are still finished.
        int groupFieldIndex = getSourceIndex();
        if (groupFieldIndex >= 0) {
            CacheField baseField = getCacheField().getCacheList().getField(groupFieldIndex);
            attachCache(baseField);
            linkCache(baseField);
            baseField.getGroups().register(getCacheField());
        }
        getCacheField().finishChanges();
    }

    protected void resetEntries(boolean states)
    {}

    protected void resetEntries2(boolean states)
    {
        CacheField cf = getCacheField();
        int count = getNumBaseItems();
        // A fresh array replaces any earlier snapshot. With no items it is empty, and resetState
        // then changes nothing.
        legacyNewIndexes = new int[count];
        for (int item = 0; item < count; item++)
            legacyNewIndexes[item] = cf.getItem(item).getLegacyNewIndex();
        cf.finishChanges();
    }

    @Override
    protected void resetState()
    {
        CacheField cf = getCacheField();
        int count = getNumBaseItems();
        // Indexes are written back by item position. A snapshot of [4, 0, 2] sets item 0 to 4,
        // item 1 to 0 and item 2 to 2, so the item count must match the count when the snapshot
        // was taken.
        for (int item = 0; item < count; item++)
            cf.getItem(item).setLegacyNewIndex(legacyNewIndexes[item]);
    }

    @Override
    protected void ungroup()
    {}

}
