/*
 * Walks every filled cell across a range of a workbook's sheets, chaining the inherited per-sheet
 * iteration. getFirst starts one before m_nSheet1, and getNext moves along the row, then to the
 * next row, then to the next sheet.
 */
package app.sheet;

public class SheetCellIterator extends FilledCellIterator
{
    public Workbook m_book;
    public int     m_nSheet;
    public int     m_nSheet1;
    public int     m_nSheet2;
    public SheetCellIterator(Workbook book) {
        m_book = book;
        // sheet numbers reference physical sheets
        m_nSheet1 = 0;
        m_nSheet2 = 0x7FFF;
    }

    @Override
    public boolean getFirst() {
        m_nSheet = m_nSheet1 - 1;
        return getNextSheet();
    }

    @Override
    public final boolean getNext() {
        
        while (m_nCol < m_nCol2)
        {
            // The pre-increment moves past the current column, and null slots are skipped.
            m_cell = m_row.m_cells[++m_nCol];
            if (m_cell != null)
                return true;
        } 
        return getNextRow() || getNextSheet ();
    }
    
    public boolean getNextSheet() {
        // Stops past m_nSheet2 or at the first index with no sheet, so a gap ends the walk; sheets
        // with no filled cells are skipped.
        while (++m_nSheet <= m_nSheet2 && (m_sheet = m_book.getSheetImpl(m_nSheet)) != null) {
            if (super.getFirst())
                return true;
        }
        return false;
    }
}
