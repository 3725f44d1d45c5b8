package app.sheet;

/**
 * The row or column header list of one grid pane: the visible cells of one axis, laid out by
 * PageBreakLayout, with the scroll position and the hit tests the view, the mouse tools and the
 * printers use.
 */
public class HeaderList extends PageBreakLayout {
    /** Highest row and column index of a sheet. */
    static final int LAST_ROW = 1073741823;
    static final int LAST_COL = 32767;

    /** Set when the scroll bars must be updated from this list. */
    boolean scrollPosDirty;
    /** Bounds of the range found by the last hitRange. */
    int hitStart;
    int hitEnd;
    private double locatedStart;
    private double locatedEnd;

    public HeaderList(GridPainter gp, boolean horizontal) {
        initFrom(gp, horizontal, false, horizontal ? LAST_ROW : LAST_COL, true);
    }

    /**
     * Clamps to getMinIndex..maxIndex. The upper bound is applied last, so it wins if the two
     * cross. The layout is then dirtied from the new index, and the scroll bars are flagged.
     */
    void setFirstIndex(int index) {
        if (index < getMinIndex()) {
            index = getMinIndex();
        }
        if (index > this.maxIndex) {
            index = this.maxIndex;
        }
        this.model.setIndex(index);
        markDirtyFrom(index);
        this.scrollPosDirty = true;
    }

    void setEndIndex(int index) {
        this.lastIndex = index;
    }

    /** Last index laid out, the last partly visible one included. */
    int getLastIndex() {
        // With nothing laid out, the last index is the scroll position itself.
        return this.pageIndexCount == 0 ? getModelPos() : this.pages[this.pageIndexCount - 1].index;
    }

    /** Last index that is fully visible. */
    int getLastFullIndex() {
        return getFitEnd();
    }

    int getMinimum() {
        return getMinIndex();
    }

    int getMaximum() {
        // One past the last index, so the scroll range is exclusive at the top.
        return this.maxIndex + 1;
    }

    int getVisibleAmount() {
        // Never less than 1, even when no cell fits fully. For example, fit end 9 and position 5
        // give 5.
        int n = getFitEnd() - getModelPos() + 1;
        return n < 1 ? 1 : n;
    }

    void resetScroll() {
        setFirstIndex(getMinIndex());
    }

    void invalidateLayout() {
        markDirtyFrom(getModelPos());
    }

    /**
     * Finds where the cells first..last lie along this axis, laid out or not; the result is read
     * with getLocatedStart and getLocatedEnd. Cells before the first scrolled cell lie before the
     * body start. With clamp, the indexes are kept within the model's range first.
     */
    void locate(int first, int last, boolean clamp) {
        if (clamp) {
            // Both ends lie within 0..maxIndex, and last is never below first.
            first = Math.max(0, Math.min(first, this.maxIndex));
            last = Math.max(first, Math.min(last, this.maxIndex));
        }
        this.locatedStart = posOf(first);
        // The end is one before the next cell's start, so it is inclusive like HeaderEntry.
        this.locatedEnd = posOf(last + 1) - 1;
    }

    double getLocatedStart() {
        return this.locatedStart;
    }

    double getLocatedEnd() {
        return this.locatedEnd;
    }

    private int posOf(int index) {
        // A laid-out cell's stored start wins over any measured position.
        for (int i = 0; i < this.pageIndexCount; i++) {
            if (this.pages[i].index == index) {
                return this.pages[i].start;
            }
        }
        RowColSizer sizer = getSizes();
        int origin = getModelPos();
        // Other cells are measured from endPos + 1 as the start of the scroll position's cell.
        // Cells before it are summed backwards. For example, with endPos 20, position 5 and cells
        // 10 wide, index 7 starts at 41 and index 3 at 1.
        int pos = this.endPos + 1;
        if (index >= origin) {
            for (int i = origin; i < index; i++) {
                pos += sizer.sizeOf(i);
            }
        } else {
            for (int i = origin - 1; i >= index; i--) {
                pos -= sizer.sizeOf(i);
            }
        }
        return pos;
    }

    /**
     * Sets hitStart/hitEnd to the bounds of the laid-out cells first..last. With clip, a range
     * that only partly shows is cut to its visible cells; without it, every end must be laid out.
     */
    boolean hitRange(int first, int last, boolean clip) {
        int from = -1;
        int to = -1;
        // from is the first laid-out entry inside the range and to is the last.
        for (int i = 0; i < this.pageIndexCount; i++) {
            int index = this.pages[i].index;
            if (index >= first && index <= last) {
                if (from < 0) {
                    from = i;
                }
                to = i;
            }
        }
        if (from < 0) {
            return false;
        }
        // Without clip, both requested ends must themselves be laid out.
        if (!clip && (this.pages[from].index != first || this.pages[to].index != last)) {
            return false;
        }
        this.hitStart = this.pages[from].start;
        this.hitEnd = this.pages[to].end;
        return true;
    }

    /** Repeats count cells from first at the start of the range drawn, as printed titles; 0 repeats none. */
    void setPageRange(int first, int count) {
        setRepeatRange(first, count);
    }
}
