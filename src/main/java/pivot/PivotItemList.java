package pivot;

import sheet.core.Copyable;
import sheet.core.CopyContext;
import sheet.core.TextBuffer;
import sheet.core.ValueComparable;

public class PivotItemList extends ConnectorLines {
    private final CacheItem.Array items = new CacheItem.Array();

    protected PivotItemList(TextBuffer strBuff) {
        super(strBuff);
    }

    @Override
    public Copyable sharedNewInstance(CopyContext copyContext) {
        return new PivotItemList(getTextBuffer());
    }

    @Override
    public void sharedCopy(ValueComparable source0, CopyContext copyContext) {
        PivotItemList source = (PivotItemList) source0;

        super.sharedCopy(source, copyContext);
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
