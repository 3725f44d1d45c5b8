package app.sheet;

/** Save settings captured from a workbook's read results */
public class SaveContext
{
private Workbook
        book;
private SaveFormat
        fileType;
private DocumentSaveOptions
        saveOptions;

/**
 * Holds the book lock while reading the file type and options so they come from one consistent set
 * of read results.
 */
SaveContext(Workbook b)
{
        book = b;
    book.getLock();
        fileType = SaveFormat.fromFileType(book.getReadResults().getFileType());
        saveOptions = new DocumentSaveOptions(book.getReadResults(), book.getReadResults().getOpenPassword(), null);
    book.releaseLock();
}
public SheetBook
        getBook() {
    return book;
}
public DocumentSaveOptions
        getDocumentSaveOptions()
{
        // returns a fresh copy
    return new DocumentSaveOptions(book.getGroup(), saveOptions);
}
}
