/*
 * Holds one page's row and column bounds, a type and a merged flag, with a member-wise copy.
 */
package app.sheet;

class PageEntry
{
    /**
     * Bounds are inclusive: startRow 3 and endRow 5 give 3 rows.
     */
    int getRowCount()
    { return endRow - startRow + 1; }
    
    void copyFrom(PageEntry rhs)
    {
        this.startRow = rhs.startRow;
        this.endRow = rhs.endRow;
        this.startCol = rhs.startCol;
        this.endCol = rhs.endCol;
        this.type = rhs.type;
        this.merged = rhs.merged;
    }
    int startRow, endRow;
    int startCol, endCol;
    short type;
    boolean merged;
}
