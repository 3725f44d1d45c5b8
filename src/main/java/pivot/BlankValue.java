/*
 * A cache item standing for a missing value. It compares equal to any value under both compare
 * methods and has no key. It writes an empty cell value, and it gives out an empty text buffer
 * that is created on the first request and then reused.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * <p/>
 * CacheItem Derivation that represents a "missing"/undefined value - Blank
 */
public class BlankValue extends CacheItem
{
    // ------------------------------------------------------
    // Instance Members:
    // ------------------------------------------------------
    private MutableText buffer;

    // ------------------------------------------------------
    // Construction & Initialization:
    // ------------------------------------------------------
    BlankValue()
    {
    }

    // ------------------------------------------------------
    // CacheItem Overrides:
    // ------------------------------------------------------
    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context)
    {
        // A copy starts with no buffer; the buffer is only created when asked for, so it carries
        // no state.
        return new BlankValue();
    }

    @Override
    public int compare(ValueComparable value)
    {
        // Returning 0 makes a blank equal to every value it is compared with.
        return 0;
    }

    @Override
    protected MutableText getValueAsCharBuffer(SharedContext context)
    {
        // Created lazily once; every later call returns the same empty buffer.
        if (buffer == null)
            buffer = new MutableText();
        return buffer;
    }

    @Override
    protected Object getKey()
    {
        return null;
    }

    @Override
    protected void getValueInValue(CellValue out)
    {
        out.setEmpty();
    }

    @Override
    protected int getSortingPriority()
    {
        // Priority 6 is this type's rank when items of different kinds are ordered against each
        // other.
        return 6;
    }

    @Override
    protected int compare(SharedContext context, CacheItem item, boolean ignoreCase, boolean forPivot)
    {
        return 0;
    }
}
