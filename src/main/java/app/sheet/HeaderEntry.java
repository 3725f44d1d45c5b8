package app.sheet;

/**
 * One laid-out row or column of a header list: its index, where it starts and ends along the
 * axis (inclusive), whether a page break follows it, and its outline state.
 */
class HeaderEntry
{
    /** Extent of the cell; bounds are inclusive, so start 3 and end 5 give 3. */
    int getSize()
    { return end - start + 1; }

    /**
     * Copies every field, outline state included. A field added to this class must be copied here
     * too, or copies keep stale values.
     */
    void copyFrom(HeaderEntry rhs)
    {
        this.index = rhs.index;
        this.start = rhs.start;
        this.end = rhs.end;
        this.breakAfter = rhs.breakAfter;
        this.collapseState = rhs.collapseState;
        this.outlineLevel = rhs.outlineLevel;
    }
    int index;
    int start, end;
    boolean breakAfter;
    /** 2 if collapsed, 1 for a summary cell with detail beside it, else 0. */
    short collapseState;
    int outlineLevel;
}
