package app.sheet;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ValueComparable;

/**
 * Base of an object hooked to a cell range. It keeps the range and works its own state out of the
 * range lazily: invalidate marks the state stale, and validate rebuilds it through onValidate on
 * the next use.
 */
public abstract class HookBase extends DstCopyable implements SSRangeHandle
{
    private final CellRange3 range;

    private boolean valid;

    protected HookBase(CellRange3 range)
    {
        this.range = range;
    }

    public CellRange3 getSSRange()
    {
        return range;
    }

    public void invalidate()
    {
        valid = false;
    }

    /**
     * Rebuilds the state from the range when it is stale. The state counts as valid before
     * onValidate runs, so a call back into validate from there does not recurse.
     */
    protected final void validate()
    {
        if (!valid)
        {
            // Set before onValidate runs, so a reentrant validate returns at once.
            valid = true;
            onValidate();
        }
    }

    /**
     * Builds the state from the range.
     */
    protected void onValidate()
    {
    }

    @Override
    public void clear()
    {
        // Clearing only marks the state stale. onValidate rebuilds it on the next validate.
        valid = false;
    }

    public void checkLegal()
    {
    }

    /**
     * The hook no longer controls its range; its state is rebuilt if it is used again.
     */
    public void unhook()
    {
        clear();
    }

    @Override
    protected void sharedCopy(ValueComparable other, CopyContext context)
    {
        super.sharedCopy(other, context);
        // A copy rebuilds its state from its own range on first use rather than keeping the state
        // taken from other.
        valid = false;
    }
}
