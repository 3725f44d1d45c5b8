package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Walks every formula across all books of a WorkbookEngine, skipping books flagged m_bNeverRecalc or
 * that have no formulas.
 */
public class FormulaIterator extends CellRange2
{
    private WorkbookEngine  source;         
    private BookFormulaIterator      bookIterator;

    private boolean     forward;

    /**
     * -1 until first() reads the real count, so next() before first() returns false rather than
     * reading books.
     */
    private int     bookCount = -1;
    private int bookIndex;

    private Workbook    bookOverride;
    private Sheet   sheetOverride;

    private Workbook    currentBook;


    public FormulaIterator(WorkbookEngine source)
    {
        bookIterator = new BookFormulaIterator();
        this.source = source;
    }

    public final ResettableCopyable newInstance(CopyContext copyState)
{
        throw new UnsupportedOperationException();
    }
    public final void copy(ValueComparable v, CopyContext copyState)
{
        throw new UnsupportedOperationException();
    }

    /**
     * An override, when set, replaces the book and sheet reported to callers without changing the
     * iteration position.
     */
    public Workbook getBook(){ return bookOverride != null ? bookOverride : currentBook; }
    public void setBookOverride(Workbook bk){ bookOverride = bk; }
    public void clearBookOverride(){ bookOverride = null; }
    public Sheet getSheet() { return (sheetOverride != null) ? sheetOverride : bookIterator.getSheet(); }
    public int getSheetNumber()
    {
        Sheet sheet = getSheet();   
        // -1 when there is no current sheet, before iteration starts or after it ends.
        return (sheet == null) ? -1 : sheet.getSheetNumber();
    }
    public void setSheetOverride(Sheet bk){ sheetOverride = bk; }
    public void clearSheetOverride(){ sheetOverride = null; }

    public SheetCell getCell(){ return bookIterator.getCell(); }
    public int getRow(){ return bookIterator.getRow(); }
    public int getCol(){ return bookIterator.getCol(); }
    public FormulaHolder getFormulaContainer(){ return bookIterator.getFormulaContainer(); }

    public boolean first(){ return first(true); }
    public boolean first(boolean forward)
        {
        this.forward = forward;
        bookCount = source.getBookCount();  
        // Starts before the first book so next() falls straight into the advance loop.
        bookIndex = -1;
        return next();
    }
    public boolean next()
        {
        if (bookIndex < bookCount)
        {
            // Stays in the current book while it still yields formulas; only when it is exhausted
            // does the loop move on.
            if (bookIterator.next())
                return true;
            // Advance to the next book that is recalculated and has formulas.
            do
            {
                // Once bookIndex reaches bookCount further next() calls keep returning false.
                if (++bookIndex >= bookCount)   
                    return false;
                currentBook = source.getBook(bookIndex);
            }
            while (currentBook.m_bNeverRecalc || !bookIterator.first(currentBook, forward));
            return true;
        }
        return false;
    }
}
