/*
 * Wraps one fixed boolean as a pivot cache item and supplies the hooks CacheItem calls to copy it,
 * key it, render it as text or a cell value, and order it. Among booleans, false sorts before
 * true, and the public compare also ranks it against other item types.
 */
package pivot;

import sheet.core.CopyContext;
import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

public class BooleanItem extends CacheItem {

    private final boolean value;

    BooleanItem(boolean boolValue) {
        value = boolValue;
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context) {
        // A copy needs only the boolean, so the context is not read.
        return new BooleanItem(value);
    }

    @Override
    protected Object getKey() {
        // The key is the boxed boolean, so items holding the same value give equal keys.
        return Boolean.valueOf(value);
    }

    @Override
    public int compare(ValueComparable other) {
        // Between booleans true is greater: true against false gives 1, false against true gives
        // -1, and equal values give 0.
        if(other instanceof BooleanItem) {
            BooleanItem otherItem = (BooleanItem)other;
            return (value != otherItem.value) ? ((value)
                    ? (1)
                    : (-1))
                : (0);
        }
        // A boolean ranks above NumberItem and CharBufferCompareValue items and below every other
        // type.
        return ((other instanceof NumberItem) || (other instanceof CharBufferCompareValue)) ?
            (1)
            : (-1);
    }

    protected boolean getValue() {
        return value;
    }

    @Override
    protected MutableText getValueAsCharBuffer(SharedContext context) {
        MutableText text = new MutableText();
        text.append(value, context);
        return text;
    }

    @Override
    protected void getValueInValue(CellValue target) {
        target.setValue(value);
    }

    @Override
    protected int getSortingPriority() {
        return 3;
    }

    @Override
    protected int compare(SharedContext context, CacheItem other, boolean convertValues, boolean sortNumbers) {
        // The cast assumes other is a BooleanItem, and any other type throws ClassCastException;
        // the context and both flags leave the result unchanged.
        BooleanItem item = (BooleanItem)other;
        return (value != item.value) ? ((value)
                ? (1)
                : (-1))
            : (0);
    }
}
