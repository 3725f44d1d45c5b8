/*
 * Walks a rectangular block of sheet cells in row-major order and creates any missing cell on the
 * way, so every visited position yields a real SheetCell. The constructors store the range,
 * initFirstRow copies it into a working range and positions on the first cell, and each advance
 * moves one cell right or wraps to the first column of the next row. The current position lives in
 * rIndex, cIndex, rowCells and cell, which callers read after each step. initFirstRow must be
 * called before advance.
 */
package app.sheet;

import sheet.core.CopyableBase;

class CellIterator3 extends CopyableBase 
{
    CellIterator3() { }
    CellIterator3(Sheet pd)
    { this(); sheet = pd; }

    CellIterator3(Sheet pd, int nStartRow, int nStartCol,int nEndRow, int nEndCol)
    {
        this(pd);
        m_currRange.set(nStartRow, nStartCol, nEndRow, nEndCol);
    }

    CellIterator3(Sheet pd, CellRange2 iv)
    {
        this(pd,iv.getRow1(), iv.getCol1(), iv.getRow2(), iv.getCol2());
    }

    /**
     * Works from a copy of m_currRange, so a walk in progress keeps its bounds. All rows up to the
     * last row are ensured before the first row is loaded.
     */
    boolean initFirstRow()
    {
        m_currRange2.copy(m_currRange);
        sheet.ensureRows(m_currRange2.getRow2());
        rIndex = m_currRange2.getRow1();
        return loadCell();
    }

    /**
     * Loads row rIndex and always resets cIndex to the first column. It is used both to start the
     * walk and to wrap to a new row. A null slot gets a new cell with the row/column format and a
     * fresh change count.
     */
    boolean loadCell()
    {
        rowCells = sheet.initRow(rIndex);
        cIndex = m_currRange2.getCol1();
        rowCells.growCells(m_currRange2.getCol2());
        if((cell =rowCells.m_cells[cIndex]) == null)
        {
            cell = (rowCells.m_cells[cIndex] = new SheetCell(sheet, sheet.getRowColFormat(rIndex, cIndex)));
            cell.setLastChangeCount(sheet.m_book.m_relatedBooks.getNewChangeCount());
        }
        return true;
    }

    /**
     * Returns false only when already on the last cell. For rows 2..3 and columns 5..6 the walk
     * visits (2,5), (2,6), (3,5), (3,6), and the next call returns false. Reading the next slot
     * here assumes loadCell grew the row to the last column.
     */
    boolean advance()
    {
        if(cIndex == m_currRange2.getCol2())
        {
            if(rIndex == m_currRange2.getRow2())
                return false;
            rIndex++;
            loadCell();
        }
        else
            if((cell = rowCells.m_cells[++cIndex]) == null)
            {
                cell = (rowCells.m_cells[cIndex] = new SheetCell(sheet, sheet.getRowColFormat(rIndex, cIndex)));
                cell.setLastChangeCount(sheet.m_book.m_relatedBooks.getNewChangeCount());
            }
        return true;
    }

    /**
     * Defaults to the whole sheet, rows 0 to 1073741823 and columns 0 to 32767, unless a
     * constructor narrows it.
     */
    private CellRange2 m_currRange = new CellRange2(0,0, 1073741823, 32767);
    private CellRange2 m_currRange2 = new CellRange2();
    int rIndex;
    int cIndex;
    CellArray rowCells;
    Sheet sheet;
    SheetCell cell;
}
