/*
 * Captures the file format and protection settings from a workbook's read results when
 * constructed, so later save code reads these copies instead of querying the workbook again.
 */
package app.sheet;

/** Save settings captured from a workbook's read results */
public class SaveContext
{
private Workbook
        book;
private FileFormat
        fileType;
private WorkbookProtection
        saveOptions;

SaveContext(Workbook b)
{
        book = b;
    // The lock is held while both read-results queries run and is released after them.
    book.getLock();
        fileType = FileFormat.findByBiffCode(book.getReadResults().getFileType());
        saveOptions = new WorkbookProtection(book.getReadResults(), book.getReadResults().getOpenPassword(), null);
    book.releaseLock();
}
public SheetBook
        getBook() {
    return book;
}
public WorkbookProtection
        getDocumentSaveOptions()
{
        // returns a fresh copy
    return new WorkbookProtection(book.getGroup(), saveOptions);
}
}
