package app.sheet;

/** Gives access to a hosted sheet, its book view and its selection state */
public interface SheetViewHost
{
/** gets the lock of the workbook, so one thread at a time uses the view */
    void getLock();

/** releases the lock of the workbook */
    void releaseLock();

/** get the book view of the hosted sheet */
    WorkbookView
            getBookView();

/** get the hosted sheet */
    WorkSheet
            getSheet();

/** get whether the sheet is to be shown as selected or not */
    boolean isSheetSelected();
    /**
     * Sets whether the hosted sheet is shown as selected.
     */
    void    setSheetSelected(boolean bSel);
}
