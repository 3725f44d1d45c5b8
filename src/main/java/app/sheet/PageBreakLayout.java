/*
 * Lays out rows or columns along one axis as HeaderEntry records, each holding an index and the
 * start and end positions it occupies. rebuildPages first places the repeated range in entries [0,
 * pageCount), then places visible indexes from the target index in entries [pageCount,
 * pageIndexCount) until it reaches maxPos or maxIndex, or, with manual breaks, the next page
 * break. The dirty flags set by markDirtyFrom, extendToInclude and the setters decide whether
 * rebuildIfDirty rebuilds, and the position queries only read the entries. initFrom must run
 * before any method that reaches the painter.
 */
package app.sheet;

public class PageBreakLayout {
    boolean bottomDirty;
    boolean topDirty;
    /**
     * When set, rebuildPages uses Integer.MAX_VALUE as the next break, so no index counts as a
     * page break.
     */
    boolean noAutoBreaks;
    /**
     * When true, layout stops at the first page break, and getMinIndex does not skip the repeated
     * range; outline gutters, breakAfter flags and view refreshes are also skipped.
     */
    boolean manualBreaks;
    boolean horizontal;
    boolean initialized;
    /**
     * Lets rebuildPages drop a last entry that runs past maxPos, as long as another scrolled entry
     * remains.
     */
    boolean overflowAllowed;
    /**
     * Grown by ensurePage and never shrunk; only the first pageIndexCount entries are current.
     */
    HeaderEntry[] pages;
    int[] pageStarts;
    /**
     * End position of the last current entry, or lastPos when there are no entries.
     */
    int maxEnd;
    /**
     * Last position used by the header area and the repeated entries; scrolled entries start at
     * endPos + 1.
     */
    int endPos;
    int firstRepeat;
    int repeatCount;
    int pageCount;
    int basePos;
    int headerPos;
    int outlineLevels;
    int startPos;
    /**
     * Last position of the header area: startPos + header size - 1.
     */
    int lastPos;
    /**
     * Last index the latest layout reached, including skipped hidden runs.
     */
    int fitEnd;
    int lastIndex;
    int maxIndex;
    int minIndex;
    /**
     * Index the next rebuild starts from when top-dirty, or must fit at the end when bottom-dirty.
     */
    int targetIndex;
    int initialPos;
    /**
     * Position limit of the visible area; layout stops once an entry reaches it.
     */
    int maxPos;
    int lastBreakIdx;
    int resultStart;
    int resultEnd;
    int pageIndexCount;
    /**
     * Created on first use by computeScrollOffset to keep the layout from before a rebuild.
     */
    PageBreakLayout snapshot;
    GridPainter painter;
    /**
     * Holds the first scrolled index; shared with other objects when it is passed to the
     * constructor.
     */
    final RCModel model;
    private BreakRange nextBreak;
    private long[] bounds;
    private int[] rcOut;
    private short[] offsetOut;
    private int[] outlineOut;
    private short[] scratchShort;
    private long[] scratchLong;

    /**
     * Uses the default scale (256 units per cell when horizontal, 1024 otherwise); read the result
     * through getRCFromLPosRC and getRCFromLPosOffset.
     */
    public void calcRCFromLPos(long pos) {
        computeRCFromLPos(pos, this.rcOut, this.offsetOut, (short) 0);
    }

    void computeNextBreak(int pos, int adjust, boolean forward) {
        getNextBreak(pos, adjust, this.bounds, forward);
    }

    /**
     * Entry values are copied into this layout's own HeaderEntry objects and the model index into
     * its own model; outlineLevels, headerPos, basePos, pageStarts, noAutoBreaks and initialized
     * are not copied.
     */
    void copyFrom(PageBreakLayout src) {
        this.startPos = src.startPos;
        this.lastPos = src.lastPos;
        this.endPos = src.endPos;
        this.maxEnd = src.maxEnd;
        this.initialPos = src.initialPos;
        this.maxPos = src.maxPos;
        this.firstRepeat = src.firstRepeat;
        this.repeatCount = src.repeatCount;
        this.pageCount = src.pageCount;
        this.model.setIndex(src.model.getIndex());
        this.lastBreakIdx = src.lastBreakIdx;
        this.targetIndex = src.targetIndex;
        this.pageIndexCount = src.pageIndexCount;
        this.lastIndex = src.lastIndex;
        this.fitEnd = src.fitEnd;
        this.minIndex = src.minIndex;
        this.maxIndex = src.maxIndex;
        this.painter = src.painter;
        addPages(src.pages, src.pageIndexCount);
        this.horizontal = src.horizontal;
        this.topDirty = src.topDirty;
        this.bottomDirty = src.bottomDirty;
        this.manualBreaks = src.manualBreaks;
        this.overflowAllowed = src.overflowAllowed;
    }

    /**
     * Copies from the highest index down, so ensurePage grows the array at most once, to at least
     * count slots.
     */
    void addPages(HeaderEntry[] source, int count) {
        int i2 = count;
        while (true) {
            int i = i2;
            i2--;
            if (i <= 0) {
                return;
            }
            ensurePage(i2).copyFrom(source[i2]);
        }
    }

    int findVisibleForward(int pos, int index) {
        return findVisible(pos, index, true);
    }

    int findVisibleBackward(int pos, int index) {
        return findVisible(pos, index, false);
    }

    /**
     * Clamps pos into [getMinIndex(), maxIndex] as cur, then steps from index upward when index >=
     * pos and downward otherwise, returning the first visible index; when forward is false,
     * reaching cur or 0 also ends the search. If the steps leave the range, it scans from the
     * crossed bound toward cur for a visible index and falls back to cur.
     */
    int findVisible(int pos, int index, boolean forward) {
        int i = getMinIndex();
        int dir = index >= pos ? 1 : -1;
        int cur = pos >= i ? pos > this.maxIndex ? this.maxIndex : pos : i;
        int idx2 = index;
        RowColSizer sizer = getSizes();
        while (true) {
            if (idx2 < i) {
                for (int candidate = i; candidate < cur; candidate = sizer.neighbourIndex(candidate, true)) {
                    if (isVisibleRow(candidate) || !forward) {
                        return candidate;
                    }
                }
                return cur;
            }
            if (idx2 > this.maxIndex) {
                for (int candidate2 = this.maxIndex; candidate2 > cur; candidate2 = sizer.neighbourIndex(candidate2, false)) {
                    if (isVisibleRow(candidate2)) {
                        return candidate2;
                    }
                }
                return cur;
            }
            if (isVisibleRow(idx2) || (idx2 == cur || idx2 == 0) && !forward) {
                return idx2;
            }
            idx2 = sizer.neighbourIndex(idx2, dir > 0);
        }
    }

    /**
     * Gives the model index when there are no scrolled entries, otherwise the index of the first
     * scrolled entry.
     */
    int getPageEnd() {
        return this.pageIndexCount <= this.pageCount ? this.model.getIndex() : this.pages[this.pageCount].index;
    }

    int getModelPos() {
        return this.model.getIndex();
    }

    int getFitEnd() {
        return this.fitEnd;
    }

    int getLastBreakIdx() {
        return this.lastBreakIdx;
    }

    int getMaxIndex() {
        return this.maxIndex;
    }

    /**
     * Example: minIndex 0, firstRepeat 2, repeatCount 3 and no manual breaks give 5, because
     * repeated indexes are laid out separately; the result never exceeds maxIndex.
     */
    int getMinIndex() {
        int base = this.minIndex;
        if (!hasManualBreaks() && this.repeatCount != 0 && base < this.firstRepeat + this.repeatCount) {
            base = this.firstRepeat + this.repeatCount;
        }
        if (base > this.maxIndex) {
            base = this.maxIndex;
        }
        return base;
    }

    PageBreaks getPageBreaks() {
        getSheetViewInfo();
        PageHeaderFooter setup = getSheetViewInfo().getPrintInfo();
        if (this.horizontal) {
            return setup.rowBreaks;
        }
        return setup.colBreaks;
    }

    /**
     * Starts at the model index, whose cell begins at endPos + 1. It walks back while pos lies
     * before the current cell, stopping at index 0 with offset 0, and forward past cells that end
     * at or before pos, stepping over zero-size cells and stopping at lastIndex with a full
     * perCell offset. The offset is the fraction into the cell, scaled and rounded: pos 105, cell
     * start 100, size 20 and perCell 1024 give 5 * 1024 / 20 + 0.5 = 256.5, stored as 256.
     */
    void computeRCFromLPos(long pos, int[] rcOut, short[] offOut, short unitsPerCell) {
        int i = this.model.getIndex();
        RowColSizer sizer = getSizes();
        int ext = sizer.sizeOf(i);
        int curPos = this.endPos + 1;
        double perCell = unitsPerCell != 0 ? unitsPerCell : this.horizontal ? 256.0d : 1024.0d;
        // walk back while the position lies before the current cell
        for (; curPos > pos; curPos -= ext) {
            if (i == 0) {
                rcOut[0] = i;
                offOut[0] = 0;
                return;
            }
            i--;
            ext = sizer.sizeOf(i);
        }
        for (; curPos + ext <= pos; ext = sizer.sizeOf(i)) {
            if (i == this.lastIndex) {
                rcOut[0] = i;
                offOut[0] = (short) ((int) perCell);
                return;
            }
            curPos += ext;
            i++;
        }
        rcOut[0] = i;
        offOut[0] = (short) ((int) ((((pos - curPos) * perCell) / ext) + 0.5d));
    }

    public final short getRCFromLPosOffset() {
        return this.offsetOut[0];
    }

    public final int getRCFromLPosRC() {
        return this.rcOut[0];
    }

    /**
     * Searches only the scrolled entries. Without a match and with clamp set, positions at or
     * before endPos map to the index before the model index (at least 0), and later positions map
     * to the index after lastBreakIdx (at most maxIndex). The result goes into result.row when
     * horizontal, otherwise into result.col.
     */
    boolean findPageAt(int pos, CellPosition result, boolean clamp) {
        boolean found = false;
        int rc = 0;
        for (int i = this.pageCount; i != this.pageIndexCount; i++) {
            if (pos >= this.pages[i].start && pos <= this.pages[i].end) {
                rc = this.pages[i].index;
                found = true;
                break;
            }
        }
        if (!found) {
            if (!clamp) {
                return false;
            }
            if (pos <= this.endPos) {
                rc = this.model.getIndex() - 1;
                if (rc < 0) {
                    rc = 0;
                }
            } else {
                rc = this.lastBreakIdx + 1;
                if (rc > this.maxIndex) {
                    rc = this.maxIndex;
                }
            }
        }
        if (this.horizontal) {
            result.row = rc;
            return true;
        }
        result.col = rc;
        return true;
    }

    /**
     * Writes into res the position span covered by indexes pos..idx. Forward measures against the
     * scrolled entries from endPos + 1; backward measures against the repeated entries from
     * lastPos + 1, starting at firstRepeat. Indexes before the laid-out set are measured backward
     * from its start, indexes after it forward from its end, and indexes inside it use entry
     * spans.
     */
    void getNextBreak(int pos, int idx, long[] res, boolean forward) {
        RowColSizer sizer = getSizes();
        int basePos = this.endPos + 1;
        int lastEndIdx = this.maxEnd;
        int firstPage = this.pageCount;
        int lastPage = this.pageIndexCount - 1;
        int curModelPos = this.model.getIndex();
        int actual = this.lastBreakIdx;
        long firstEnd = 0L;
        long lastEnd = 0L;
        if (!forward) {
            basePos = this.lastPos + 1;
            lastEndIdx = this.endPos;
            firstPage = 0;
            lastPage = this.pageCount - 1;
            curModelPos = this.firstRepeat;
            // Backward with no repeated entries uses firstRepeat as the last laid-out index.
            actual = lastPage < 0 ? curModelPos : this.pages[lastPage].index;
        }
        boolean inside = false;
        int page = firstPage;
        if (pos < curModelPos) {
            firstEnd = basePos;
            int cur = curModelPos - 1;
            // The whole range precedes the set: the first walk stops just after idx to give
            // lastEnd, the second continues to pos for firstEnd, and inside skips the later
            // lastEnd logic.
            if (cur >= idx) {
                int start;
                // stop stepping by runs once the position would overflow
                for (; cur > idx; cur = (firstEnd >= -1073741823L ? start : idx) - 1) {
                    start = sizer.getInfoAt(cur).getFirstRC();
                    if (start < idx + 1) {
                        start = idx + 1;
                    }
                    // Each run from getFirstRC to cur is charged at the size of cur; e.g. cur 9,
                    // run start 5, idx 3 and size 20 remove 20 * 5 = 100 and move cur to 4.
                    firstEnd -= (long) sizer.sizeOf(cur) * (cur - start + 1);
                }
                lastEnd = firstEnd - 1L;
                inside = true;
            }
            int start2;
            for (; cur >= pos; cur = (firstEnd >= -1073741823L ? start2 : pos) - 1) {
                start2 = sizer.getInfoAt(cur).getFirstRC();
                if (start2 < pos) {
                    start2 = pos;
                }
                firstEnd -= (long) sizer.sizeOf(cur) * (cur - start2 + 1);
            }
        } else if (pos <= actual) {
            // pos lies inside the set, so the first entry at or after pos gives the start; a
            // hidden pos therefore starts at the next visible entry.
            while (pos > this.pages[page].index) {
                page++;
            }
            firstEnd = this.pages[page].start;
        }
        if (!inside) {
            if (idx <= actual) {
                while (page < lastPage && idx >= this.pages[page + 1].index) {
                    page++;
                }
                // idx falls in a hidden gap before this entry, so the span ends just before the
                // entry starts.
                if (idx < this.pages[page].index) {
                    lastEnd = this.pages[page].start - 1;
                } else {
                    lastEnd = this.pages[page].end;
                }
            } else {
                lastEnd = lastEndIdx;
                int pos4 = actual + 1;
                // When pos is also past the set, the walk measures up to pos - 1 first so that
                // firstEnd starts right after it; runs from getLastRC are charged at the size of
                // their first index.
                if (pos4 <= pos) {
                    int last;
                    for (; pos4 < pos; pos4 = (lastEnd <= 1073741823L ? last : pos) + 1) {
                        last = sizer.getInfoAt(pos4).getLastRC();
                        if (last > pos - 1) {
                            last = pos - 1;
                        }
                        lastEnd += (long) sizer.sizeOf(pos4) * (last - pos4 + 1);
                    }
                    firstEnd = lastEnd + 1L;
                }
                int last2;
                for (; pos4 <= idx; pos4 = (lastEnd <= 1073741823L ? last2 : idx) + 1) {
                    last2 = sizer.getInfoAt(pos4).getLastRC();
                    if (last2 > idx) {
                        last2 = idx;
                    }
                    lastEnd += (long) sizer.sizeOf(pos4) * (last2 - pos4 + 1);
                }
            }
        }
        res[0] = firstEnd;
        res[1] = lastEnd;
    }

    final long getBoundsStart() {
        return this.bounds[0];
    }

    final long getBoundsEnd() {
        return this.bounds[1];
    }

    /**
     * Stores in resultStart and resultEnd the positions spanning pos..idx within the scrolled set
     * (toExisting) or the repeated set, and returns false when the range is outside that set. The
     * full range 0..lastIndex gives 0..maxEnd - 1.
     */
    boolean updateBreakRange(int pos, int idx, boolean toExisting) {
        if (pos == 0 && idx == this.lastIndex) {
            this.resultStart = 0;
            this.resultEnd = this.maxEnd - 1;
            return true;
        }
        if (!fillBreakRange(this.nextBreak, pos, idx, toExisting)) {
            return false;
        }
        // fillBreakRange allows the range only to touch the set here. So either idx is one below
        // the first entry, giving a point 2 before the set's start, or pos is one above the last
        // entry, giving a point 2 past its end.
        if (pos > this.nextBreak.endBound || idx < this.nextBreak.startBound) {
            if (idx == this.nextBreak.startBound - 1) {
                this.resultStart = this.nextBreak.firstStart - 2;
                this.resultEnd = this.resultStart;
                return true;
            }
            this.resultStart = this.nextBreak.firstEnd + 2;
            this.resultEnd = this.resultStart;
            return true;
        }
        // i moves forward only: first to the entry at or after pos, then on to the last entry at
        // or before idx; each result lies one position inside that entry's span.
        int i = this.nextBreak.pageIndex;
        if (pos < this.nextBreak.startBound) {
            this.resultStart = this.nextBreak.firstStart - 2;
        } else {
            while (pos > this.pages[i].index) {
                i++;
            }
            this.resultStart = this.pages[i].start + 1;
        }
        if (idx <= this.nextBreak.endBound) {
            while (idx > this.pages[i].index) {
                i++;
            }
            if (idx < this.pages[i].index) {
                i--;
            }
            this.resultEnd = this.pages[i].end - 1;
            return true;
        }
        // idx lies past the last entry, so the end is just before the set's end, or 2 past it when
        // the set already reaches maxPos.
        this.resultEnd = this.nextBreak.firstEnd + (this.nextBreak.firstEnd < this.maxPos ? -1 : 2);
        return true;
    }

    Sheet getSheetViewInfo() {
        return this.painter.sheet;
    }

    RowColSizer getSizes() {
        if (this.horizontal) {
            return this.painter.primarySizer;
        }
        return this.painter.secondarySizer;
    }

    /**
     * toExisting selects the scrolled entries and their span endPos + 1..maxEnd; otherwise it
     * selects the repeated entries and lastPos + 1..endPos. It fails when the set is empty or when
     * pos..idx neither overlaps nor touches the set's index range.
     */
    boolean fillBreakRange(BreakRange r, int pos, int idx, boolean toExisting) {
        if (toExisting) {
            r.pageIndex = this.pageCount;
            r.lastIndex = this.pageIndexCount - 1;
            if (r.pageIndex > r.lastIndex || pos - 1 > this.pages[r.lastIndex].index || idx + 1 < this.pages[this.pageCount].index) {
                return false;
            }
            r.firstStart = this.endPos + 1;
            r.firstEnd = this.maxEnd;
        } else {
            r.pageIndex = 0;
            r.lastIndex = this.pageCount - 1;
            if (r.pageIndex > r.lastIndex || pos - 1 > this.pages[r.lastIndex].index || idx + 1 < this.pages[r.pageIndex].index) {
                return false;
            }
            r.firstStart = this.lastPos + 1;
            r.firstEnd = this.endPos;
        }
        r.startBound = this.pages[r.pageIndex].index;
        r.endBound = this.pages[r.lastIndex].index;
        return true;
    }

    /**
     * When nothing is pending, schedules a rebuild from the current first index, so the next
     * rebuildIfDirty keeps the same starting point.
     */
    void refreshIfNeeded() {
        if (!isDirty()) {
            markDirtyFrom(this.model.getIndex());
        }
    }

    boolean hasManualBreaks() {
        return this.manualBreaks;
    }

    boolean isVisibleRow(int index) {
        return getSizes().sizeOf(index) != 0;
    }

    void rebuildIfDirty() {
        if (isDirty()) {
            rebuildPages();
        }
    }

    /**
     * Recomputes every entry from targetIndex, moves the model index to the first visible index
     * laid out, clears both dirty flags and refreshes the painter.
     */
    void rebuildPages() {
        RowInfoList secInfo2 = null;
        this.outlineLevels = 0;
        this.headerPos = this.initialPos;
        this.basePos = this.headerPos;
        RowColSizer secSizer = getSizes();
        if (!hasManualBreaks() && this.painter.view != null) {
            this.painter.view.invalidateSelection();
            boolean outlineFlag = this.painter.view.getSheetViewInfo().isShowOutlines();
            if (outlineFlag) {
                Sheet sheetViewInfo = getSheetViewInfo();
                RowInfoList priInfo2;
                if (this.horizontal) {
                    priInfo2 = sheetViewInfo.m_colInfo;
                    secInfo2 = sheetViewInfo.m_rowInfo;
                } else {
                    priInfo2 = sheetViewInfo.m_rowInfo;
                    secInfo2 = sheetViewInfo.m_colInfo;
                }
                this.outlineLevels = priInfo2.maxLevel;
                // One extra level is counted, and when this axis's heading bit is set the header
                // area grows by 4 + 13 per level; e.g. maxLevel 2 gives 3 levels and 43 extra
                // positions.
                if (this.outlineLevels > 0) {
                    this.outlineLevels++;
                    if ((this.painter.headingFlags & (this.horizontal ? 1 : 2)) != 0) {
                        this.headerPos += 4 + (13 * this.outlineLevels);
                    }
                }
                // The other axis's outline info is kept only when it has levels; it supplies the
                // per-entry outline data filled in at the end.
                if (secInfo2.maxLevel == 0) {
                    secInfo2 = null;
                }
            }
        }
        this.startPos = this.headerPos;
        this.lastPos = (this.startPos + secSizer.getHeaderSize()) - 1;
        this.endPos = this.lastPos;
        this.pageIndexCount = 0;
        int minIdx = getMinIndex();
        if (this.targetIndex < minIdx) {
            this.targetIndex = minIdx;
        }
        // repeated rows/columns come first on every page
        if (this.repeatCount != 0) {
            int lastRepeat = this.firstRepeat + this.repeatCount;
            // Repeated indexes stop before targetIndex: firstRepeat 2, repeatCount 3 and target 4
            // lay out 2..3, while target 8 lays out 2..4. Hidden indexes get no entry.
            int lastRepeat2 = this.targetIndex <= lastRepeat ? this.targetIndex - 1 : lastRepeat - 1;
            int pos = this.lastPos + 1;
            int tgtRow2 = this.firstRepeat;
            while (true) {
                int tgtRow3 = tgtRow2;
                if (tgtRow3 > lastRepeat2) {
                    break;
                }
                int cellSize = secSizer.sizeOf(tgtRow3);
                if (cellSize != 0) {
                    HeaderEntry entry = ensurePage(this.pageIndexCount);
                    entry.start = pos;
                    entry.end = pos + cellSize + -1;
                    this.lastBreakIdx = tgtRow3;
                    entry.index = tgtRow3;
                    entry.breakAfter = false;
                    this.endPos += cellSize;
                    this.pageIndexCount++;
                    pos += cellSize;
                    if (pos >= this.maxPos) {
                        break;
                    }
                }
                tgtRow2 = tgtRow3 + 1;
            }
            if (this.pageIndexCount != 0) {
                // The last repeated entry is marked to end its page.
                ensurePage(this.pageIndexCount - 1).breakAfter = true;
            }
        }
        this.pageCount = this.pageIndexCount;
        // when scrolled past the end, find the first index that still fits with the target at the bottom
        boolean forceLeft = this.bottomDirty;
        // Walks from the target toward smaller indexes down to minIdx, adding sizes after endPos.
        // backRow ends as the smallest index whose items still fit before maxPos, and it becomes
        // the new target with topDirty set.
        while (forceLeft) {
            forceLeft = false;
            int rowPos = this.endPos + 1;
            int row = findVisibleBackward(getFitEnd(), this.targetIndex);
            int backRow = row;
            int prevRow;
            do {
                int hd5 = secSizer.sizeOf(row);
                if (hd5 != 0) {
                    if ((rowPos += hd5) > this.maxPos) {
                        break;
                    }
                    backRow = row;
                }
                prevRow = row;
                row = prevRow - 1;
            } while (prevRow > minIdx);
            this.bottomDirty = forceLeft;
            if (!forceLeft) {
                this.targetIndex = backRow;
                this.topDirty = true;
                break;
            }
        }
        PageBreaks breakInfo = getPageBreaks();
        int pos2 = this.endPos + 1;
        int tgtRow5 = findVisibleBackward(getModelPos(), this.targetIndex);
        int pageCount = this.pageIndexCount;
        this.fitEnd = tgtRow5;
        this.lastBreakIdx = tgtRow5;
        this.model.setIndex(tgtRow5);
        // The sign bit of the break value is masked off.
        int pb = this.noAutoBreaks ? Integer.MAX_VALUE : breakInfo.getNextBreak(tgtRow5 + 1) & Integer.MAX_VALUE;
        boolean isLast2 = false;
        while (true) {
            int hd6 = secSizer.sizeOf(tgtRow5);
            // Without manual breaks, an entry whose successor is a break is flagged to end its
            // page.
            if (pb == tgtRow5 + 1 && !this.manualBreaks) {
                isLast2 = true;
            }
            if (hd6 != 0) {
                HeaderEntry entry2 = ensurePage(pageCount);
                entry2.start = pos2;
                entry2.end = pos2 + hd6 + -1;
                this.lastBreakIdx = tgtRow5;
                entry2.index = tgtRow5;
                entry2.breakAfter = isLast2;
                isLast2 = false;
                pageCount++;
                pos2 += hd6;
                if (pos2 >= this.maxPos) {
                    if (pos2 == this.maxPos) {
                        this.fitEnd = tgtRow5;
                        break;
                    }
                    // On overflow past maxPos, with overflowAllowed and at least two scrolled
                    // entries, the partly visible last entry is dropped and lastBreakIdx moves
                    // back to the entry before it.
                    if (this.overflowAllowed && pageCount > this.pageCount + 1) {
                        pageCount--;
                        this.lastBreakIdx = ensurePage(pageCount - 1).index;
                    }
                    break;
                }
            } else {
                // A hidden index jumps to the end of its hidden run, capped at maxIndex - 1; if
                // the jump reaches the break, the next visible entry carries the page-end flag.
                int hiddenEnd = secSizer.getInfoAt(tgtRow5).getLastRC();
                if (hiddenEnd >= this.maxIndex) {
                    hiddenEnd = this.maxIndex - 1;
                }
                if (hiddenEnd > tgtRow5) {
                    tgtRow5 = hiddenEnd;
                    if (tgtRow5 >= pb) {
                        isLast2 = true;
                    }
                }
            }
            this.fitEnd = tgtRow5;
            tgtRow5++;
            // Reaching maxIndex ends the layout, and without manual breaks the last scrolled entry
            // ends a page.
            if (tgtRow5 - 1 >= this.maxIndex) {
                if (!this.manualBreaks && pageCount > this.pageCount) {
                    ensurePage(pageCount - 1).breakAfter = true;
                }
                break;
            }
            if (tgtRow5 < pb) {
                continue;
            }
            // With manual breaks, only one page, up to the next break, is laid out.
            if (this.manualBreaks) {
                break;
            }
            pb = breakInfo.getNextBreak(tgtRow5 + 1) & Integer.MAX_VALUE;
        }
        this.topDirty = false;
        this.pageIndexCount = pageCount;
        this.maxEnd = this.pageIndexCount == 0 ? this.lastPos : ensurePage(this.pageIndexCount - 1).end;
        if (!hasManualBreaks() && this.painter.view != null) {
            this.painter.view.needsPaneRefresh = true;
            this.painter.view.invalidateScrollPos(false);
        }
        this.painter.refreshView();
        // pageStarts is reallocated only when the entry count changes; otherwise it is refilled in
        // place.
        if (this.pageStarts.length != this.pageIndexCount) {
            this.pageStarts = new int[this.pageIndexCount];
        }
        for (int ix = this.pageIndexCount - 1; ix >= 0; ix--) {
            this.pageStarts[ix] = this.pages[ix].index;
            if (secInfo2 != null) {
                this.pages[ix].outlineLevel = secInfo2.getOutlineLevel(this.pageStarts[ix]);
                this.pages[ix].collapseState = secInfo2.getCollapseState(this.pageStarts[ix]);
            }
        }
    }

    void markDirtyFrom(int modelRow) {
        this.targetIndex = modelRow;
        this.topDirty = true;
    }

    /**
     * Finds the last entry starting at or before track and returns the start of the entry step
     * places away, clamped to the current entries. With starts 10, 30 and 50, track 35 and step 1,
     * the result is 50. Returns track when every entry starts after it.
     */
    int findPageStartBefore(int track, int step) {
        int i = this.pageIndexCount;
        while (true) {
            i--;
            if (i < 0) {
                return track;
            }
            if (this.pages[i].start <= track) {
                return this.pages[Math.min(Math.max(i + step, 0), this.pageIndexCount - 1)].start;
            }
        }
    }

    boolean isDirty() {
        return this.topDirty || this.bottomDirty;
    }

    /**
     * Saves the layout into snapshot and rebuilds. When the old and new index ranges overlap and
     * the first index changed, it returns true and may write into out[0] how far the matching
     * entry ends moved. outSize receives the scrolled area's start and the larger of the old and
     * new ends plus 2, capped at maxPos.
     */
    boolean computeScrollOffset(int[] out, int[] outSize) {
        PageBreakLayout snap = this.snapshot;
        if (snap == null) {
            snap = new PageBreakLayout();
            this.snapshot = snap;
        }
        snap.copyFrom(this);
        rebuildPages();
        boolean found = false;
        if (snap.model.getIndex() <= getFitEnd() && snap.getFitEnd() >= this.model.getIndex()) {
            if (this.model.getIndex() < snap.model.getIndex()) {
                int ix = this.pageCount;
                while (this.pages[ix].index < snap.model.getIndex()) {
                    ix++;
                }
                if (ix > this.pageCount) {
                    out[0] = this.pages[ix - 1].end - this.endPos;
                }
                found = true;
            } else if (this.model.getIndex() > snap.model.getIndex()) {
                int ix2 = this.pageIndexCount - 1;
                while (this.pages[ix2].index > snap.lastBreakIdx) {
                    ix2--;
                }
                out[0] = this.pages[ix2].end - snap.pages[snap.pageIndexCount - 1].end;
                found = true;
            }
        }
        outSize[0] = this.endPos + 1;
        int endPos = this.maxEnd <= snap.maxEnd ? snap.maxEnd : this.maxEnd;
        outSize[1] = endPos + 2;
        if (outSize[1] > this.maxPos) {
            outSize[1] = this.maxPos;
        }
        return found;
    }

    void setRepeatRange(int start, int count) {
        // Removing a repeat range restarts layout at its first index, which is no longer laid out
        // separately.
        if (this.repeatCount > 0 && count == 0) {
            markDirtyFrom(this.firstRepeat);
        }
        this.firstRepeat = start;
        this.repeatCount = count;
        refreshIfNeeded();
    }

    void setModelLimit(int limit) {
        this.maxIndex = limit;
        refreshIfNeeded();
    }

    void setMinIndex(int limit) {
        this.minIndex = limit;
        refreshIfNeeded();
    }

    /**
     * An index before the first laid-out one makes the rebuild start at it, and an index past
     * fitEnd makes the rebuild fit it at the end. Returns whether a rebuild is now pending.
     */
    boolean extendToInclude(int targetRow) {
        if (targetRow < this.model.getIndex()) {
            this.topDirty = true;
            this.targetIndex = targetRow;
            return true;
        } else if (targetRow > getFitEnd()) {
            this.bottomDirty = true;
            this.targetIndex = targetRow;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Grows to 12 slots, then by half, and at least to i + 1, filling new slots with fresh entries
     * so the result is never null; e.g. 12 slots and i 12 grow to 18.
     */
    HeaderEntry ensurePage(int i) {
        int base = this.pages == null ? 0 : this.pages.length;
        if (i >= base) {
            int newSize = base < 12 ? 12 : base + (base / 2);
            if (newSize < i + 1) {
                newSize = i + 1;
            }
            HeaderEntry[] next = new HeaderEntry[newSize];
            if (base > 0) {
                System.arraycopy(this.pages, 0, next, 0, base);
            }
            for (int j = base; j < newSize; j++) {
                next[j] = new HeaderEntry();
            }
            this.pages = next;
        }
        return this.pages[i];
    }

    PageBreakLayout() {
        this.pageStarts = new int[0];
        this.nextBreak = new BreakRange();
        this.bounds = new long[2];
        this.rcOut = new int[1];
        this.offsetOut = new short[1];
        this.outlineOut = new int[1];
        this.scratchShort = new short[1];
        this.scratchLong = new long[2];
        this.model = new RCModel();
    }

    /**
     * Shares the given model, so index changes made by rebuildPages are seen by its other holders.
     */
    PageBreakLayout(RCModel model) {
        this.pageStarts = new int[0];
        this.nextBreak = new BreakRange();
        this.bounds = new long[2];
        this.rcOut = new int[1];
        this.offsetOut = new short[1];
        this.outlineOut = new int[1];
        this.scratchShort = new short[1];
        this.scratchLong = new long[2];
        this.model = model;
    }

    /**
     * lastIndex and maxIndex both start at maxSize, and topDirty forces a layout on the first
     * rebuildIfDirty.
     */
    void initFrom(GridPainter gp, boolean horizontal, boolean fromBreaks, int maxSize, boolean allowOverflow) {
        this.painter = gp;
        this.horizontal = horizontal;
        this.manualBreaks = fromBreaks;
        this.lastIndex = maxSize;
        this.maxIndex = maxSize;
        this.topDirty = true;
        this.initialized = true;
        this.overflowAllowed = allowOverflow;
    }

    /**
     * Holds the first scrolled index of the layout that uses it.
     */
    static class RCModel {
        private int index;

        RCModel() {
        }

        int getIndex() {
            return this.index;
        }

        void setIndex(int i) {
            this.index = i;
        }
    }
}
