/*
 * Represents a rectangular block of cells by inclusive corners row1..row2 and col1..col2, where
 * rows run 0..1073741823 and columns 0..32767. It answers containment, overlap and equality
 * queries, and builds intersections, unions and subtractions by writing the result into this
 * object or into caller-supplied ranges. subtract splits a range into at most four pieces using a
 * static scratch buffer of four ranges under a lock. It also serves as an R-tree item, measuring
 * and comparing its rectangle in the long keys that AnchorIndex makes from its bounds.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;
import app.richtext.LongPoint;
import app.richtext.LongRect;
import app.richtext.IntRect;
import app.richtext.RTree;
import app.richtext.Region;

public class CellRange2 extends CellArea implements ResettableCopyable, AnchorIndex.Item, RowColTarget {
    /**
     * All four bounds are inclusive; nothing in the setters keeps row1 <= row2 or col1 <= col2,
     * which isInvalid checks.
     */
    private int col1;
    private int col2;
    private int row1;
    private int row2;
    // Scratch buffers reused by subtract(); access is synchronized on the array.
    private static CellRange2[] scratch;
    /**
     * Element class for Array, loaded lazily by the Array constructor.
     */
    static Class cachedClass;

    public static class Array extends ObjectArray2 {
        private CellRange2[] items;

        @Override
        public ResettableCopyable newInstance(CopyContext ctx) {
            return new Array();
        }

        @Override
        protected void setElements(Object[] elements) {
            super.setElements(elements);
            this.items = (CellRange2[]) elements;
        }

        public CellRange2 get(int i) {
            return this.items[i];
        }

        /**
         * The index of the first range with the same bounds as the area, or -1.
         */
        public int findEquals(CellArea area) {
            // Null entries are skipped; the first match from the front wins.
            for (int i = 0; i < getSize(); i++) {
                if (this.items[i] != null && this.items[i].equals(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()))
                    return i;
            }
            return -1;
        }

        public Array() {
            super(CellRange2.cachedClass != null ? CellRange2.cachedClass : (CellRange2.cachedClass = CellRange2.loadClass("app.sheet.CellRange2")));
        }
    }

    /**
     * A range spanning every row keeps its rows and one spanning every column keeps its columns;
     * if a start falls below 0 it is set to 0 and the end is pushed by the same amount, so rows
     * 2..5 shifted by -4 become 0..3.
     */
    public void add(int rows, int cols) {
        if (!isWholeCols()) {
            this.row1 += rows;
            this.row2 += rows;
            if (this.row1 < 0) {
                this.row2 += -this.row1;
                this.row1 = 0;
            }
        }
        if (!isWholeRows()) {
            this.col1 += cols;
            this.col2 += cols;
            if (this.col1 < 0) {
                this.col2 += -this.col1;
                this.col1 = 0;
            }
        }
    }

    public void checkCols(int _col1, int _col2) throws SheetException {
        // A start of -1 means all columns, 0..32767, whatever end was passed.
        if (_col1 == -1) {
            _col1 = 0;
            _col2 = 32767;
        }
        // An out-of-range or reversed pair raises a SheetException through throwSXException
        // instead of being stored.
        if (_col1 < 0 || _col1 > _col2 || _col2 > 32767) {
            throwSXException((short) 7);
        }
        setCols(_col1, _col2);
    }

    public void checkRows(int _row1, int _row2) throws SheetException {
        // A start of -1 means all rows, 0..1073741823.
        if (_row1 == -1) {
            _row1 = 0;
            _row2 = 1073741823;
        }
        if (_row1 < 0 || _row1 > _row2 || _row2 > 1073741823) {
            throwSXException((short) 7);
        }
        setRows(_row1, _row2);
    }

    @Override
    public boolean equals(CellArea ar) {
        // Casts the argument, so another CellArea subtype raises ClassCastException.
        return equals((CellRange2) ar);
    }

    @Override
    public boolean equals(CellRange2 _myar) {
        return this.row1 == _myar.row1 && this.col1 == _myar.col1 && this.row2 == _myar.row2 && this.col2 == _myar.col2;
    }

    @Override
    public boolean equals(int i_row1, int i_col1, int i_row2, int i_col2) {
        return this.row1 == i_row1 && this.col1 == i_col1 && this.row2 == i_row2 && this.col2 == i_col2;
    }

    public void clear() {
    }

    public void shrink() {
    }

    protected ValueComparable duplicate(CopyContext ctx) {
        // Builds a fresh range with newInstance and copies the four bounds into it.
        ResettableCopyable tc = newInstance(ctx);
        tc.copy(this, ctx);
        return tc;
    }

    @Override
    public final ValueComparable clone(CopyContext ctx) {
        return duplicate(ctx);
    }

    public ResettableCopyable newInstance(CopyContext ctx) {
        return new CellRange2();
    }

    public void copy(ValueComparable vc, CopyContext ctx) {
        CellRange2 myVal = (CellRange2) vc;
        this.row1 = myVal.row1;
        this.col1 = myVal.col1;
        this.row2 = myVal.row2;
        this.col2 = myVal.col2;
    }

    @Override
    public int compare(ValueComparable vc, CopyContext ctx) {
        CellRange2 myVal = (CellRange2) vc;
        // Only tells equal from unequal: 0 for identical bounds, 1 otherwise, with no ordering.
        if (this.row1 == myVal.row1 && this.col1 == myVal.col1 && this.row2 == myVal.row2 && this.col2 == myVal.col2) {
            return 0;
        }
        return 1;
    }

    /**
     * Clamps each bound into its limit on its own; a reversed pair stays reversed.
     */
    public void constrain() {
        if (this.row1 < 0) {
            this.row1 = 0;
        } else if (this.row1 > 1073741823) {
            this.row1 = 1073741823;
        }
        if (this.row2 < 0) {
            this.row2 = 0;
        } else if (this.row2 > 1073741823) {
            this.row2 = 1073741823;
        }
        if (this.col1 < 0) {
            this.col1 = 0;
        } else if (this.col1 > 32767) {
            this.col1 = 32767;
        }
        if (this.col2 >= 0) {
            if (this.col2 > 32767) {
                this.col2 = 32767;
                return;
            }
            return;
        }
        this.col2 = 0;
    }

    @Override
    public boolean contains(AreaSource source) {
        int cnt = source.getAreaCount();
        for (int i = 0; i < cnt; i++) {
            if (!contains(source.getAreaConst(i))) {
                return false;
            }
        }
        // An empty source gives false, not true.
        return cnt > 0;
    }

    @Override
    public boolean contains(CellArea ar) {
        return contains((CellRange2) ar);
    }

    @Override
    public boolean contains(CellRange2 _myar) {
        return contains(_myar.row1, _myar.col1, _myar.row2, _myar.col2);
    }

    @Override
    public boolean contains(CellPosition cell) {
        return contains(cell.row, cell.col);
    }

    public boolean contains(int i_row1, int i_col1, int i_row2, int i_col2) {
        // Testing both corners is enough because the range is a rectangle.
        return contains(i_row1, i_col1) && contains(i_row2, i_col2);
    }

    @Override
    public boolean contains(int row, int col) {
        return contains(this.row1, this.col1, this.row2, this.col2, row, col);
    }

    public static boolean contains(int row1, int col1, int row2, int col2, int row, int col) {
        if (row < row1 || row > row2 || col < col1 || col > col2) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isContainedBy(int i_row1, int i_col1, int i_row2, int i_col2) {
        return this.row1 >= i_row1 && this.col1 >= i_col1 && this.row2 <= i_row2 && this.col2 <= i_col2;
    }

    @Override
    public boolean isContainedBy(CellArea ar) {
        return isContainedBy((CellRange2) ar);
    }

    @Override
    public boolean isContainedBy(CellRange2 _myar) {
        return this.row1 >= _myar.row1 && this.col1 >= _myar.col1 && this.row2 <= _myar.row2 && this.col2 <= _myar.col2;
    }

    @Override
    public boolean isWithinRows(int row1, int row2) {
        return this.row1 >= row1 && this.row2 <= row2;
    }

    @Override
    public boolean isWithinCols(int col1, int col2) {
        return this.col1 >= col1 && this.col2 <= col2;
    }

    public void copy(CellArea ar) {
        copy((CellRange2) ar);
    }

    public void copy(CellRange2 _myar) {
        this.row1 = _myar.row1;
        this.col1 = _myar.col1;
        this.row2 = _myar.row2;
        this.col2 = _myar.col2;
    }

    @Override
    public boolean equals(CellPosition cell) {
        // True only for a single-cell range at exactly that position.
        return cell.row == this.row1 && this.row1 == this.row2 && cell.col == this.col1 && this.col1 == this.col2;
    }

    @Override
    public final int getCol1() {
        return this.col1;
    }

    @Override
    public final int getCol2() {
        return this.col2;
    }

    @Override
    public int getNrCols() {
        // Inclusive count: columns 2..4 give 3.
        return (this.col2 - this.col1) + 1;
    }

    @Override
    public int getNrRows() {
        return (this.row2 - this.row1) + 1;
    }

    @Override
    public final int getRow1() {
        return this.row1;
    }

    @Override
    public final int getRow2() {
        return this.row2;
    }

    public boolean intersect(CellArea ar) {
        return intersect(this, (CellRange2) ar);
    }

    public boolean intersect(CellRange2 ar2) {
        return intersect(this, ar2);
    }

    public boolean intersect(CellArea ar1, CellArea ar2) {
        return intersect((CellRange2) ar1, (CellRange2) ar2);
    }

    public boolean intersect(CellRange2 ar1, CellRange2 ar2) {
        return intersect(ar1, ar2.row1, ar2.col1, ar2.row2, ar2.col2);
    }

    public boolean intersect(CellRange2 ar, int row1, int col1, int row2, int col2) {
        // Writes the overlap into this; ar may be this itself, since each field reads only its own
        // counterpart. Rows 0..5 with rows 3..9 give 3..5.
        this.col1 = ar.col1 <= col1 ? col1 : ar.col1;
        this.col2 = ar.col2 >= col2 ? col2 : ar.col2;
        this.row1 = ar.row1 <= row1 ? row1 : ar.row1;
        this.row2 = ar.row2 >= row2 ? row2 : ar.row2;
        // With no overlap this is left with reversed bounds and false is returned.
        if (isInvalid()) {
            return false;
        }
        return true;
    }

    public static boolean intersects(int row1, int col1, int row2, int col2, int _row1, int _col1, int _row2, int _col2) {
        // Inclusive overlap test: ranges that share only an edge row or column still intersect.
        return row1 <= _row2 && row2 >= _row1 && col1 <= _col2 && col2 >= _col1;
    }

    @Override
    public boolean intersects(int _row1, int _col1, int _row2, int _col2) {
        return intersects(this.row1, this.col1, this.row2, this.col2, _row1, _col1, _row2, _col2);
    }

    @Override
    public boolean intersects(CellArea ar) {
        return intersects((CellRange2) ar);
    }

    @Override
    public boolean intersects(CellRange2 _myar) {
        return intersects(_myar.row1, _myar.col1, _myar.row2, _myar.col2);
    }

    @Override
    public boolean isInvalid() {
        return this.row1 < 0 || this.row1 > this.row2 || this.row2 > 1073741823 || this.col1 < 0 || this.col1 > this.col2 || this.col2 > 32767;
    }

    @Override
    public boolean isMultipleLevels() {
        // True only when there is more than one row and more than one column.
        return getNrRows() > 1 && getNrCols() > 1;
    }

    @Override
    public boolean isSingleCell() {
        return this.row1 == this.row2 && this.col1 == this.col2;
    }

    @Override
    public boolean isSingleCol() {
        return this.col1 == this.col2;
    }

    @Override
    public boolean isSingleRow() {
        return this.row1 == this.row2;
    }

    @Override
    public boolean isWholeCols() {
        // The range spans all 1073741824 rows, i.e. whole columns.
        return getNrRows() == 1073741824;
    }

    @Override
    public boolean isWholeRows() {
        // The range spans all 32768 columns, i.e. whole rows.
        return getNrCols() == 32768;
    }

    @Override
    public boolean isWholeSheet() {
        return isWholeCols() & isWholeRows();
    }

    public void normalize() {
        if (this.row1 > this.row2) {
            swapRows();
        }
        if (this.col1 > this.col2) {
            swapCols();
        }
    }

    public void set(int _row, int _col) {
        this.row2 = _row;
        this.row1 = _row;
        this.col2 = _col;
        this.col1 = _col;
    }

    public void set(int i_row1, int i_col1, int i_row2, int i_col2) {
        this.row1 = i_row1;
        this.col1 = i_col1;
        this.row2 = i_row2;
        this.col2 = i_col2;
    }

    public void set(CellPosition _cell1, CellPosition _cell2) {
        this.row1 = _cell1.row;
        this.col1 = _cell1.col;
        this.row2 = _cell2.row;
        this.col2 = _cell2.col;
    }

    public void set(CellReference _other) {
        this.row1 = _other.getRow();
        this.row2 = this.row1;
        this.col1 = _other.getCol();
        this.col2 = this.col1;
    }

    public void setCol1(int i_col1) {
        this.col1 = i_col1;
    }

    public void setCol2(int i_col2) {
        this.col2 = i_col2;
    }

    public void setCols(int _col) {
        this.col2 = _col;
        this.col1 = _col;
    }

    public void setCols(int i_col1, int i_col2) {
        this.col1 = i_col1;
        this.col2 = i_col2;
    }

    public final void setRow1(int i_row1) {
        this.row1 = i_row1;
    }

    public final void setRow2(int i_row2) {
        this.row2 = i_row2;
    }

    public void setRows(int _row) {
        this.row2 = _row;
        this.row1 = _row;
    }

    public void setRows(int i_row1, int i_row2) {
        this.row1 = i_row1;
        this.row2 = i_row2;
    }

    @Override
    public CellRange2[] subtract(CellArea other) {
        return subtract((CellRange2) other);
    }

    @Override
    public CellRange2[] subtract(CellRange2 other) {
        CellRange2[] arres;
        // The shared scratch ranges are filled and copied out under one lock, so callers never
        // receive the shared objects.
        synchronized (scratch) {
            int len = subtract(other, scratch);
            arres = new CellRange2[len];
            for (int i = 0; i < len; i++) {
                arres[i] = new CellRange2(scratch[i]);
            }
        }
        return arres;
    }

    @Override
    public int subtract(CellArea other, CellArea[] res) {
        return subtract((CellRange2) other, (CellRange2[]) res);
    }

    @Override
    public int subtract(CellRange2 other, CellRange2[] arres) {
        // Pieces come out in the order top band, left band, right band, bottom band; the top and
        // bottom bands span this range's full width, the side bands only the overlap rows.
        int len = 1;
        // arres needs at least four non-null entries, since up to four pieces are written into
        // them.
        CellRange2 cr1 = new CellRange2(this);
        arres[0].copy(this);
        CellRange2 cr2 = new CellRange2();
        if (cr2.intersect(cr1, other)) {
            if (cr1.getRow1() < cr2.getRow1()) {
                arres[0].setRow2(cr2.getRow1() - 1);
            } else {
                // Without a top band len drops to 0 so the next piece overwrites slot 0; if other
                // covers this fully the result is empty.
                len = 0;
            }
            if (cr1.getCol1() < cr2.getCol1()) {
                arres[len].set(cr2.getRow1(), cr1.getCol1(), cr2.getRow2(), cr2.getCol1() - 1);
                len++;
            }
            if (cr1.getCol2() > cr2.getCol2()) {
                arres[len].set(cr2.getRow1(), cr2.getCol2() + 1, cr2.getRow2(), cr1.getCol2());
                len++;
            }
            if (cr1.getRow2() > cr2.getRow2()) {
                arres[len].set(cr2.getRow2() + 1, cr1.getCol1(), cr1.getRow2(), cr1.getCol2());
                len++;
            }
        }
        // With no overlap len stays 1 and slot 0 holds this range. Rows and columns 0..9 minus
        // rows 3..5, columns 4..6 give four pieces: 0..2 x 0..9, 3..5 x 0..3, 3..5 x 7..9 and 6..9
        // x 0..9.
        return len;
    }

    @Override
    public void subtract(CellPosition cell) {
        // Moves the range by minus the cell's offset, with the same whole-row and whole-column
        // exemptions as add but no clamping at 0.
        if (!isWholeCols()) {
            this.row1 -= cell.row;
            this.row2 -= cell.row;
        }
        if (!isWholeRows()) {
            this.col1 -= cell.col;
            this.col2 -= cell.col;
        }
    }

    public CellRange2(int _row, int _col) {
        this.row2 = _row;
        this.row1 = _row;
        this.col2 = _col;
        this.col1 = _col;
    }

    public CellRange2(CellPosition _cell) {
        this.row1 = _cell.row;
        this.row2 = this.row1;
        this.col1 = _cell.col;
        this.col2 = this.col1;
    }

    public CellRange2() {
    }

    protected CellRange2(CellRange2 other, CopyContext ctx) {
        super(other, ctx);
    }

    public CellRange2(CellArea other) {
        // Casts the argument, so another CellArea subtype raises ClassCastException.
        this((CellRange2) other);
    }

    public CellRange2(CellRange2 _other) {
        this.row1 = _other.row1;
        this.col1 = _other.col1;
        this.row2 = _other.row2;
        this.col2 = _other.col2;
    }

    public CellRange2(int i_row1, int i_col1, int i_row2, int i_col2) {
        this.row1 = i_row1;
        this.col1 = i_col1;
        this.row2 = i_row2;
        this.col2 = i_col2;
    }

    public void transpose() {
        int temp = this.row1;
        this.row1 = this.col1;
        this.col1 = temp;
        temp = this.row2;
        this.row2 = this.col2;
        this.col2 = temp;
    }

    public void union(CellArea ar) {
        union(this, ar);
    }

    public void union(int i_row1, int i_col1, int i_row2, int i_col2) {
        union(this, i_row1, i_col1, i_row2, i_col2);
    }

    public void union(CellArea ar1, CellArea ar2) {
        union((CellRange2) ar1, (CellRange2) ar2);
    }

    public void union(CellRange2 ar1, CellRange2 ar2) {
        union(ar1, ar2.getRow1(), ar2.getCol1(), ar2.getRow2(), ar2.getCol2());
    }

    public void union(CellRange2 ar, int row1, int col1, int row2, int col2) {
        // Writes the smallest range covering both ar and the given bounds into this; ar may be
        // this.
        this.col1 = ar.getCol1() >= col1 ? col1 : ar.getCol1();
        this.col2 = ar.getCol2() <= col2 ? col2 : ar.getCol2();
        this.row1 = ar.getRow1() >= row1 ? row1 : ar.getRow1();
        this.row2 = ar.getRow2() <= row2 ? row2 : ar.getRow2();
    }

    void swapRows() {
        int temp = this.row1;
        this.row1 = this.row2;
        this.row2 = temp;
    }

    void swapCols() {
        int temp = this.col1;
        this.col1 = this.col2;
        this.col2 = temp;
    }

    @Override
    public void putCellInRange(CellPosition _cell) {
        // Clamps the position into the range, same result as nearestInRange.
        if (_cell.getRow() < this.row1) {
            _cell.setRow(this.row1);
        } else if (_cell.getRow() > this.row2) {
            _cell.setRow(this.row2);
        }
        if (_cell.getCol() < this.col1) {
            _cell.setCol(this.col1);
        } else if (_cell.getCol() > this.col2) {
            _cell.setCol(this.col2);
        }
    }

    @Override
    public String toString() {
        MutableText data = new MutableText();
        CopyUtil.formatArea(this.row1, this.col1, this.row2, this.col2, false, false, false, false, false, data);
        return data.toString();
    }

    public void rtOnAdd(RTree tree) {
    }

    public void rtOnRemove(RTree tree) {
    }

    protected long getLeftKey() {
        // The R-tree methods below compare these long keys from AnchorIndex, not raw rows and
        // columns.
        return AnchorIndex.makeLeft(this.col1);
    }

    protected long getTopKey() {
        return AnchorIndex.makeTop(this.row1);
    }

    protected long getRightKey() {
        return AnchorIndex.makeRight(this.col2);
    }

    protected long getBottomKey() {
        return AnchorIndex.makeBottom(this.row2);
    }

    public RTree.Node rtGetNode() {
        return null;
    }

    public RTree.Item.EType rtGetType() {
        return null;
    }

    public long rtGetUnionArea(RTree.Item n) {
        // n must be an AnchorIndex.Item; the result is the area of the box that bounds both key
        // rectangles.
        CellRange2 r2 = ((AnchorIndex.Item) n).getRangeDirect();
        long left = Math.min(getLeftKey(), r2.getLeftKey());
        long top = Math.min(getTopKey(), r2.getTopKey());
        return (Math.max(getRightKey(), r2.getRightKey()) - left) * (Math.max(getBottomKey(), r2.getBottomKey()) - top);
    }

    public long rtGetIntersectionArea(RTree.Item n) {
        CellRange2 r2 = ((AnchorIndex.Item) n).getRangeDirect();
        long left = Math.max(getLeftKey(), r2.getLeftKey());
        long top = Math.max(getTopKey(), r2.getTopKey());
        long right = Math.min(getRightKey(), r2.getRightKey());
        long bottom = Math.min(getBottomKey(), r2.getBottomKey());
        // Disjoint key rectangles give 0.
        if (right < left || bottom < top) {
            return 0;
        }
        return (right - left) * (bottom - top);
    }

    public long rtGetArea() {
        return (getRightKey() - getLeftKey()) * (getBottomKey() - getTopKey());
    }

    public void rtGetRect(LongRect r) {
        r.left = getLeftKey();
        r.top = getTopKey();
        r.right = getRightKey();
        r.bottom = getBottomKey();
    }

    public long rtGetUnionArea(LongRect r) {
        long left = Math.min(getLeftKey(), r.left);
        long top = Math.min(getTopKey(), r.top);
        return (Math.max(getRightKey(), r.right) - left) * (Math.max(getBottomKey(), r.bottom) - top);
    }

    public void rtUnion(LongRect r) {
        r.left = Math.min(r.left, getLeftKey());
        r.top = Math.min(r.top, getTopKey());
        r.right = Math.max(r.right, getRightKey());
        r.bottom = Math.max(r.bottom, getBottomKey());
    }

    public boolean rtIntersects(LongRect r) {
        // Strict comparisons: key rectangles that only touch on an edge do not intersect here.
        return r.left < getRightKey() && r.top < getBottomKey() && r.right > getLeftKey() && r.bottom > getTopKey();
    }

    public boolean rtIsContainedBy(LongRect r) {
        return r.left <= getLeftKey() && r.top <= getTopKey() && r.right >= getRightKey() && r.bottom >= getBottomKey();
    }

    /**
     * True when every rectangle of the region lies inside this range's key rectangle; an empty
     * region is contained.
     */
    public boolean rtContains(Region region) {
        // An IntRect is compared directly with the long keys, widening its fields.
        for (int i = 0; i < region.getNrRects(); i++) {
            IntRect r = region.getRect(i);
            if (r.left < getLeftKey() || r.top < getTopKey() || r.right > getRightKey() || r.bottom > getBottomKey())
                return false;
        }
        return true;
    }

    public boolean rtContains(LongPoint p) {
        // Half-open test: left and top keys included, right and bottom keys excluded.
        return p.x >= getLeftKey() && p.x < getRightKey() && p.y >= getTopKey() && p.y < getBottomKey();
    }

    @Override
    public final void nearestInRange(CellPosition _cell) {
        _cell.row = Math.max(this.row1, Math.min(this.row2, _cell.row));
        _cell.col = Math.max(this.col1, Math.min(this.col2, _cell.col));
    }

    public CellRange2 getRangeDirect() {
        return this;
    }

    /**
     * Splits this range around its overlap with the given area: left and right strips span this
     * range's full height, top and bottom pieces only the overlap's columns, and the overlap
     * itself comes last. No overlap gives an empty Array. Rows and columns 0..9 against rows 2..4,
     * columns 3..5 give 0..9 x 0..2, 0..9 x 6..9, 0..1 x 3..5, 5..9 x 3..5 and 2..4 x 3..5.
     */
    public Array fragment(int row1, int col1, int row2, int col2) {
        Array results = new Array();
        CellRange2 cr1 = new CellRange2(row1, col1, row2, col2);
        // After this call cr1 holds the overlap, not the requested area.
        if (cr1.intersect(this)) {
            if (cr1.getCol1() > getCol1() && cr1.getCol1() <= getCol2()) {
                results.add(new CellRange2(getRow1(), getCol1(), getRow2(), cr1.getCol1() - 1));
            }
            if (cr1.getCol2() >= getCol1() && cr1.getCol2() < getCol2()) {
                results.add(new CellRange2(getRow1(), cr1.getCol2() + 1, getRow2(), getCol2()));
            }
            if (cr1.getRow1() > getRow1() && cr1.getRow1() <= getRow2()) {
                results.add(new CellRange2(getRow1(), cr1.getCol1(), cr1.getRow1() - 1, cr1.getCol2()));
            }
            if (cr1.getRow2() >= getRow1() && cr1.getRow2() < getRow2()) {
                results.add(new CellRange2(cr1.getRow2() + 1, cr1.getCol1(), getRow2(), cr1.getCol2()));
            }
            if (contains(cr1)) {
                results.add(new CellRange2(cr1));
            }
        }
        return results;
    }

    static Class loadClass(String name) {
        Class cls;
        try {
            // A missing class gives null instead of an exception.
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        return cls;
    }

    public int getCellCount() {
        // Two corners: position 0 is the first-row, first-column corner and position 1 the
        // opposite corner.
        return 2;
    }

    public void setRow(int pos, int _row) {
        if (pos == 0 || pos == 1) {
            if (pos == 0) {
                this.row1 = _row;
            } else {
                this.row2 = _row;
            }
        } else {
            // Only positions 0 and 1 exist; any other raises AssertionError.
            throw new AssertionError();
        }
    }

    public void setCol(int pos, int _col) {
        if (pos == 0 || pos == 1) {
            if (pos == 0) {
                this.col1 = _col;
            } else {
                this.col2 = _col;
            }
        } else {
            throw new AssertionError();
        }
    }

    public int getRow(int pos) {
        // Any nonzero position reads the second corner, without the check setRow makes.
        return pos != 0 ? this.row2 : this.row1;
    }

    public int getCol(int pos) {
        return pos != 0 ? this.col2 : this.col1;
    }

    static {
        // Four scratch ranges, the most pieces subtract can produce.
        CellRange2[] ranges = new CellRange2[4];
        ranges[0] = new CellRange2();
        ranges[1] = new CellRange2();
        ranges[2] = new CellRange2();
        ranges[3] = new CellRange2();
        scratch = ranges;
    }
}
