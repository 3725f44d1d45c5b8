package app.sheet;

import com.selnotia.docprops.StorageHeader;
import data.streams.SeekableInput;
import data.streams.StorageMarker;
import data.streams.StructuredStorage;
import ole.compound.CompoundStorageFactory;
import sheet.core.FileRecoverable;
import sheet.core.SheetException;

/**
 * Reads a workbook from a compound file storage. On failure the book is left freshly
 * reinitialised.
 */
class WorkbookLoader implements FileRecoverable, StorageMarker
{
    Workbook book;
    final ReadOptions options;
    FileFormat fileFormat = FileFormat.EXCEL_97_WORKBOOK;
    final StructuredStorage storage;

    public WorkbookLoader(Workbook book, SeekableInput stream, ReadOptions options) throws Exception
    {
        this.book = book;
        this.options = options;
        // Rewinds the input, because the storage is opened from the start of the stream.
        stream.seek(0L);

        storage = CompoundStorageFactory.openStorage(stream, 16);
    }

    public Object getFileRecoveryCookie()
    {
        return (options.getRecoverableFileException() != null)
               ? options.getRecoverableFileException().getCookie()
               : null;
    }

    FileFormat read() throws Exception
    {
        // Stays true until the read finishes. The finally block uses it to reset a partly loaded
        // book with init(true).
        boolean errorDuringLoad = true;
        final SeekableInput stream = openWorkbookStream();
        BiffWorkbookReader reader = null;

        try
        {
            book.init(false);
            book.disableUnicodeText();

            // Read Workbook globals
            reader = new BiffWorkbookReader(book, stream, null, false, options, storage, getFileRecoveryCookie());

            this.fileFormat = reader.readWorkbook();
            if (book.m_bDocPropParsing)
                readDocumentProperties();

            book.invalidateAll();

            errorDuringLoad = false;    //  Loaded - skip the reset in finally

            // Assigned only when no working file has been set yet.
            if (book.workingFile == null)
                book.workingFile = book.getWorkingFile();

            return fileFormat;
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally    //  Always release the reader and the Workbook stream
        {
            if (reader != null)
                reader.releaseStream();

            stream.release();

            if (errorDuringLoad)
                book.init(true);
        }
    }

    /**
     * Reads the summary and document summary information streams, the custom section of the
     * second too, into the book's properties; a file may hold neither.
     */
    void readDocumentProperties() throws Exception
    {
        String[] names = { "\u0005SummaryInformation", "\u0005DocumentSummaryInformation" };
        for (int i = 0; i < names.length; i++)
        {
            SeekableInput stream;
            try
            {
                stream = storage.openStream(names[i], 16);
            }
            catch (Exception ex)
            {
                continue;
            }
            try
            {
                StorageHeader header = new StorageHeader(stream);
                book.getBuiltInDocumentProperties().Parse(header);
                book.getCustomDocumentProperties().Parse(header);
            }
            finally
            {
                stream.release();
            }
        }
    }

    SeekableInput openWorkbookStream() throws Exception
    {
        try
        {
            // This workbook stream name is tied to this format. The format is set before the open
            // is tried.
            fileFormat = FileFormat.EXCEL_97_WORKBOOK;

            return storage.openStream("Workbook", 16);
        }
        catch (Exception ex)
        {
            // Any failure to open the stream is wrapped as SheetException code 12, with the cause
            // attached.
            throw new SheetException((short) 12, ex);
        }
    }

    void close() throws Exception
    {
        storage.release();
    }
}
