/*
 * Writes a workbook as a compound storage file. The base class write runs first. Then, when both a
 * template and a working file exist, the other elements of the original file are moved over.
 * Finally a BiffWorkbookWriter fills a new Workbook stream. The constructor applies the save
 * options and creates the storage, and close must be called afterwards to release the storage and
 * any stream wrapped around the output.
 */
package app.sheet;

import data.streams.ChunkedByteStream;
import data.streams.ResourceLocator;
import data.streams.RandomAccessStream;
import data.streams.SeekableInput;
import data.streams.SeekableOutput;
import data.streams.StructuredStorage;

import ole.compound.CompoundStorageFactory;

public
class	WorkbookWriter
extends PivotCacheWriter
{
    final StructuredStorage	storage;
    final RandomAccessStream ownedStream	;
    final WorkbookProtection saveOptions;

public
    WorkbookWriter(Workbook source, SeekableOutput output, WriteOptions options)
		throws Exception
		{
		super(source, options);
		saveOptions = options.applySaveOptions(source.getDocument());

		// Output that is not seekable, or not a RandomAccessStream, is wrapped in a
		// ChunkedByteStream, because the storage is created on a RandomAccessStream.
		SeekableOutput astorage = (!output.isSeekable() || !(output instanceof RandomAccessStream))
				?
				new ChunkedByteStream(output)
				:
				output;
		storage =	CompoundStorageFactory
				.createStorage
						(	(RandomAccessStream)	astorage,
								18	);

		// Only a wrapper made here is owned and released in close; a stream passed in by the
		// caller is not.
		ownedStream	=	(astorage != output	?	(RandomAccessStream)	astorage	:	null);
		}

    @Override
    public boolean write() throws Exception {
        boolean result = super.write();
        // copy content of original file's ole streams
        StructuredStorage orgFile = null;
        if	(	null	!=	pivot.excelTemplate &&
			pivot.excelTemplate.isExist()	&&
			null	!=	pivot.getWorkingFile() &&
			pivot.getWorkingFile().isExist()	) {
            SeekableInput is = ResourceLocator.getSeekableInputStream(pivot.getWorkingFile(), pivot.getExcelTemplate(true));
            try {
                // If the original file cannot be opened or has no Workbook stream, the outer catch
                // skips all copying and result keeps the value from super.write().
                orgFile = CompoundStorageFactory.openStorage(is, 16);
                orgFile.openStream("Workbook", 16).release();
                // From here on, result records whether a VBA project storage exists, and that flag
                // is what BiffWorkbookWriter receives below.
                result = false;
                try {
                    orgFile.openStorage("_VBA_PROJECT_CUR", 16).release();
                    result = true;
                } catch (Exception e) {
                    // ignore if there is no VBA project
                }

                String[] streamNames = orgFile.getElementNames();
                for (int i=0; i < streamNames .length; i++) {
                    String StreamName = streamNames[i];
                    // Summary information streams are left out when m_bDocPropParsing is set.
                    if	(	pivot.m_bDocPropParsing						&&
							(	StreamName.equalsIgnoreCase("\005SummaryInformation")
								|| StreamName.equalsIgnoreCase("\005DocumentSummaryInformation")
							)
						) {
                        continue;
                    }
                    // Book, Workbook, _SX_DB and _SX_DB_CUR are not moved; every other element, a
                    // VBA storage included, is moved into the new storage under its own name.
                    if  (	!StreamName.equalsIgnoreCase("Book")		&&
							!StreamName.equalsIgnoreCase("Workbook")	&&
							!StreamName.equalsIgnoreCase("_SX_DB")		&&
							!StreamName.equalsIgnoreCase("_SX_DB_CUR")
						){
                        orgFile.moveElementTo(StreamName, storage, StreamName, 1);
                    }
                }
            } catch (Exception e) {
                // ignore
            } finally
				{
				if (null	!=	orgFile)
					{
					orgFile.release() ;
					}
				// Both handles are released even when copying fails part-way.
				if (is != null) is.release();
				}
        }
        SeekableOutput documentstream = storage.createStream("Workbook", 18);
        BiffWorkbookWriter dswriter	=
			new	BiffWorkbookWriter
		 		(	pivot,
			 		storage,
			 		documentstream,
			 		false,
			 		false,
			 		result,
	 				saveOptions	);
        dswriter.writeWorkbook();
        // The final result replaces the earlier value and is true only when the BIFF writer
        // reports no lost data.
        result = !dswriter.lostData();
        dswriter.releaseStream();
        documentstream.release();
        return result;
        }

    @Override
    public void close() throws Exception {
        // The storage is released before the stream it was created on.
        storage.release();
        if (ownedStream != null) {
            ownedStream.release();
        }
    }

}
