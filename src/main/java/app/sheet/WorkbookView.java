package app.sheet;

import sheet.core.GenericNumberType;

/**
 * A window onto a book as the public API sees it: the active sheet, the sheet views and the sheet
 * selection. Each call runs under the book's lock.
 */
public interface WorkbookView {

    /**
     * Gets the lock of the workbook to prevent multiple threads accessing the APIs at the same
     * time.
     */
    void getLock();

    /**
     * Releases the lock of the workbook.
     */
    void releaseLock();

    /**
     * @return how many sheets are selected in this window.
     */
    int getSelectedSheetCount();

    /**
     * @return the sheet shown in this window.
     */
    WorkSheet getActiveSheet();

    /**
     * @return the view of the active sheet.
     */
    SheetViewHost getActiveSheetView();

    /**
     * @return the book this window shows.
     */
    SheetBook getBook();

    /**
     * @return the view of the given sheet of this window's book.
     */
    SheetViewHost getSheetView(WorkSheet sheet) throws FormulaException;

    /**
     * @return the view of the sheet with the given number.
     */
    SheetViewHost getSheetView(int sheetNumber) throws GenericNumberType;

    /**
     * Selects every sheet of the book.
     */
    void selectAllSheets();

    /**
     * Leaves only the active sheet selected.
     */
    void ungroupSheets();
}
