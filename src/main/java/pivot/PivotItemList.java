/*
 * A list of cache items with a comparator. sharedNewInstance creates an empty list that reuses the
 * same comparator, and sharedCopy then copies the superclass state before the items.
 */
package pivot;

import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PivotItemList extends CharBufferCompareValue {
    private final CacheItem.Array items = new CacheItem.Array();

    protected PivotItemList(MutableText strBuff) {
        super(strBuff);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext copyContext) {
        // The new instance shares the comparator returned by getComparator and starts with no
        // items.
        return new PivotItemList(getComparator());
    }

    @Override
    public void sharedCopy(ValueComparable source0, CopyContext copyContext) {
        PivotItemList source = (PivotItemList) source0;

        super.sharedCopy(source, copyContext);
        // The superclass state is copied first, then the item array from the source.
        items.shallowCopy(source.items, copyContext);
    }

    protected int getItemCount() {
        return items.getSize();
    }

    protected CacheItem getItem(int i) {
        return items.getItem(i);
    }

    protected void addItem(CacheItem item) {
        items.add(item);
    }
}
