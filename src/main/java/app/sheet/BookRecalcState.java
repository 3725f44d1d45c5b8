/*
 * Tracks whether the workbooks in m_books need recalculation, using a change counter that advances
 * only when the state moves from clean to needing recalc. clearedCells records the counter value
 * at which cells were cleared. Copying through the DstCopyable hooks is not supported and throws.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class BookRecalcState extends DstCopyable {
    public int m_iChangeCount;
    public int m_iCellsClearedChangeCount;
    public boolean m_bNeedsRecalc;
    public boolean m_bLookAtStableCells;
    public Workbook[] m_books;

    @Override
    protected final ResettableCopyable sharedNewInstance(CopyContext options) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(ValueComparable object, CopyContext options) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans from the last element down and compares by reference; an empty array gives false.
     */
    public boolean contains(Workbook book) {
        int length = this.m_books.length;
        while (true) {
            int i = length;
            length--;
            if (i <= 0) {
                return false;
            }
            if (this.m_books[length] == book) {
                return true;
            }
        }
    }

    public final void invalidateRecalc() {
        if (!this.m_bNeedsRecalc) {
            this.m_bNeedsRecalc = true;
            this.m_iChangeCount++;
        }
    }

    /**
     * Advances the counter only on the first call after m_bNeedsRecalc has been reset, so repeated
     * calls return the same value; e.g. count 3 and clean gives 4, and a second call gives 4
     * again.
     */
    public final int getNewChangeCount() {
        if (!this.m_bNeedsRecalc) {
            this.m_bNeedsRecalc = true;
            this.m_iChangeCount++;
        }
        return this.m_iChangeCount;
    }

    public final void clearedCells() {
        this.m_iCellsClearedChangeCount = getNewChangeCount();
    }

    public final void setLookAtStableCells() {
        this.m_bLookAtStableCells = true;
    }

    public BookRecalcState(Workbook book) {
        this.m_books = new Workbook[]{book};
        invalidateRecalc();
    }
}
