package app.sheet;

import sheet.core.SheetResources;
import app.drawing.DrawingModel;
import app.hyperlink.Hyperlink;
import app.hyperlink.HyperlinkCollection;
import app.richtext.IntRect;
import com.selnotia.docprops.AgileDecryptor;
import com.selnotia.docprops.BinaryIo;
import com.selnotia.docprops.OfficeDecryptor;
import com.selnotia.docprops.PackageEncryptor;
import data.streams.ChunkedByteStream;
import data.streams.OutputStreamAdapter;
import data.streams.RefCountedFile;
import data.streams.ResourceLocator;
import data.streams.SeekableInput;
import data.streams.StructuredStorage;
import formula.FormulaRef;
import ole.compound.CompoundStorageFactory;
import ooxml.opc.Package;
import pivot.PivotRangeApiProvider;
import pivot.PivotView;
import sheet.core.FormatBuffer;
import sheet.core.GenericNumberType;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.PrintException;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.TypedError;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The public entry point for spreadsheet operations. Most methods take the
 * lock of the underlying {@code SheetView}, work on the active sheet, the
 * current selection or the book and release the lock again.
 */
public class BookEngine implements TypedReference {

	/**
	 * The {@code SheetView} object that displays the underlying spreadsheet
	 */
	 transient SheetView sheetView;
	
	/**
	 * The {@code SheetController} object that provides the sheet actions
	 */
	 transient SheetController controller;
	
	/**
	 * The name of the file associated with this {@code BookEngine} object
	 */
	 transient String fileName;
	
	/**
	 * The character buffer reused by the text getters
	 */
	 transient FormatBuffer apiCharBuffer = new FormatBuffer();
	
	/**
	 * The range reused by the entry setters
	 */
	 transient CellRange3 scratchRange;
	
	 /**
	  * The drawing model is created by getDrawingModelImpl on first use and dropped by
	  * clearDrawingModel.
	  */
	 transient DrawingModel drawingModel;
	
	/** Provider of the pivot range model, created on first use.
	 */
	 transient PivotRangeApiProvider pivotProvider;
	
	private int pendingRow = -1;
	
	private int pendingCol = -1;

	/**
	 * Selects the read mode used when reading XLSX files
	 */
	private boolean xmlStaxMode = true;

	/**
	 * Constructor. Creates a {@code BookEngine} object on a new book.
	 */
	public BookEngine() 
	{
		this( null );
	}
	
	/**
	 * Constructor. Creates a {@code BookEngine} object on the specified
	 * {@code SheetBook} object.
	 *
	 * @param setBook the specified {@code SheetBook} object
	 */
	public BookEngine( final SheetBook setBook )
	{
		this( setBook, null );
	}
	
	/**
	 * Constructor. Creates a {@code BookEngine} object on the specified
	 * {@code SheetBook} object; if it is {@code null}, a new book is created
	 * with the specified context.
	 *
	 * @param setBook the specified {@code SheetBook} object
	 * @param setContext the context for a newly created book
	 */
	public BookEngine( 
		SheetBook setBook,
		SharedContext setContext )
	{
		// With no book, a new Workbook is built on the given context. The book's lock is held
		// while the view and controller are wired to it.
		if( setBook == null )
			setBook = new Workbook( setContext );
		setBook.getLock();

		// The view wraps the book, the controller wraps the view, and the view is given the
		// controller before bindViews connects both to this engine.
		SheetView sheetView = 
			new SheetView(( Workbook )setBook, null );
		SheetController controller = new SheetController( sheetView );
		sheetView.setController( controller );
		bindViews( 
			sheetView,
			controller );
		setBook.releaseLock();
	}
	
	/**
	 * Constructor. Creates a {@code BookEngine} object on existing view
	 * objects.
	 *
	 * @param sheetView the specified {@code SheetView} object
	 * @param controller the specified {@code SheetController} object
	 */
	public BookEngine( SheetView sheetView, SheetController controller )
    {
		bindViews( sheetView, controller );
    }

	/**
	 * Binds the user-interface objects: {@code SheetView} and
	 * {@code SheetController}, to the {@code BookEngine} object.
	 *
	 * @param sheetView the specified {@code SheetView} object
	 * @param controller the specified {@code SheetController} object
	 */
	protected void bindViews( 
		SheetView sheetView, SheetController controller )
	{
		this.sheetView = sheetView;
		// The view is told about this engine before the controller field is set. scratchRange
		// depends on the view's group, so it is created here rather than where the field is
		// declared.
		sheetView.setBookModel( this );
		this.controller = controller;
		apiCharBuffer = new FormatBuffer();
		scratchRange = new CellRange3( sheetView.getGroup());
	}

	/**
	 * Adds a page break at the specified column.
	 *
	 * @param colNbr the specified column number
	 * @throws SheetException if a bad column number is passed
	 */
	public void addColPageBreak( final int colNbr ) 
		throws SheetException 
	{
		CopyUtil.checkCol( colNbr );
		try {
			this.getLock();
			this.sheet().addColPageBreak( colNbr );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Adds a graphics object of the specified type to the current sheet.
	 *
	 * @param setType the type of the object
	 * @param setLeftAfterCell the left position of the object
	 * @param setTopAfterRow the top position of the object
	 * @param setRightAfterCell the right position of the object
	 * @param setBottomAfterRow the bottom position of the object
	 * @return the newly added object
	 * @throws SheetException
	 */
	public ShapeObject addObject( 
		final short setType,
		final double setLeftAfterCell, 
		final double setTopAfterRow, 
		final double setRightAfterCell, 
		final double setBottomAfterRow )
		throws SheetException
	{
		this.getLock();
		try {
			return this.sheet().addGRObject( 
				setType,
				setLeftAfterCell, 
				setTopAfterRow, 
				setRightAfterCell, 
				setBottomAfterRow );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Adds a picture to the current sheet.
	 *
	 * @param setLeftAfterCell the left position of the picture
	 * @param setTopAfterRow the top position of the picture
	 * @param setRightAfterCell the right position of the picture
	 * @param setBottomAfterRow the bottom position of the picture
	 * @param imageData the bytes that represent the image data
	 * @return the newly added picture object
	 * @throws SheetException
	 */
	public ShapeObject addPicture(
		double setLeftAfterCell,
		double setTopAfterRow,
		double setRightAfterCell,
		double setBottomAfterRow,
		byte[] imageData )
		throws SheetException
	{
		this.getLock();
		try {
			// Both picture overloads create an object of type 7 and attach the image only after
			// the object exists.
			final ShapeObject shape =
				sheet().addGRObject( 
					/* setType */
					( short )7,
					setLeftAfterCell,
					setTopAfterRow,
					setRightAfterCell,
					setBottomAfterRow );
			shape.setImage( imageData );
			return shape;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Adds a picture read from the specified file to the current sheet.
	 *
	 * @param setLeftAfterCell the left position of the picture
	 * @param setTopAfterRow the top position of the picture
	 * @param setRightAfterCell the right position of the picture
	 * @param setBottomAfterRow the bottom position of the picture
	 * @param setFileName the name of the file that contains the picture 
	 * @return the newly added picture object
	 * @throws SheetException
	 */
	public ShapeObject addPicture( 
		double setLeftAfterCell,
		double setTopAfterRow,
		double setRightAfterCell,
		double setBottomAfterRow,
		String setFileName )
		throws SheetException
	{
		this.getLock();
		try {
			final ShapeObject shape =
				this.sheet().addGRObject( 
					/* setType */
					( short )7,
					setLeftAfterCell,
					setTopAfterRow,
					setRightAfterCell,
					setBottomAfterRow );
			shape.setImageFileName( setFileName );
			return shape;
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Adds a page break at the specified row.
	 *
	 * @param rowNbr the specified row number
	 * @throws SheetException if a bad row number is passed
	 */
	public void addRowPageBreak( final int rowNbr ) 
		throws SheetException 
	{
		CopyUtil.checkRow( rowNbr );
		try {
			this.getLock();
			this.sheet().addRowPageBreak( rowNbr );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Attaches the view of this {@code BookEngine} object to the book of the
	 * specified {@code BookEngine} object, so that both share the same data.
	 *
	 * @param attachTo the specified {@code BookEngine} object
	 */
	public void attach( BookEngine attachTo )
	{
		this.getLock();
		try {
			// The current view state is saved before the view switches to the other engine's book.
			// Both engines then share that book.
			this.sheetView.saveViewInfo();
			this.sheetView.attach(( Workbook )attachTo.getBook());
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Attaches the view of this {@code BookEngine} object to the book
	 * specified by name.
	 *
	 * @param setFileName the name to attach to
	 * @throws SheetException
	 */
	public void attach( String setFileName ) throws SheetException 
	{
		try {
			this.getLock();
			this.sheetView.attach( setFileName );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Clears the range of cells starting at the cell specified by 
	 * {@code startRow, startCol} and ending at the cell specified by
	 * {@code endRow, endCol}
	 *
	 * @param startRow the row of the top-left cell in the range to be cleared
	 * @param startCol the column of the top-left cell in the range to be cleared
	 * @param endRow the row of the lower-right cell in the range to be cleared
	 * @param endCol the column of the lower-right cell in the range to be cleared
	 * @param clearType the type of clear operation to perform; only bits 0..2
	 * may be set and at least one of them
	 * @throws SheetException if a bad row or column number is passed or a runtime
	 * exception occurs
	 */
	public void clearRange( 
		int startRow, int startCol, int endRow, int endCol, short clearType ) 
		throws SheetException
	{
		CopyUtil.checkRowsAndCols( startRow, startCol,  endRow, endCol );
		this.getLock();
		try {
			// clearType may use only bits 0..2 and must set at least one of them. Values 1, 5 and
			// 7 pass, while 0 and 8 throw StringException.
			if(( clearType & 7 ) == 0 || ( clearType & ~7 ) != 0 )
				throw new StringException();
			this.action().clearRange(
				startRow,
				startCol,
				endRow,
				endCol,
				false,
				( short )6,
				clearType,
				true );
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Copies the contents of the specified range of the current sheet to the
	 * specified range of the current sheet of the destination
	 * {@code BookEngine} object.
	 *
	 * @param startRow the row of the top-left cell in the range to be copied
	 * @param startCol the column of the top-left cell in the range to be copied
	 * @param endRow the row of the lower-right cell in the range to be copied
	 * @param endCol the column of the lower-right cell in the range to be copied
	 * @param destEngine the destination {@code BookEngine} object
	 * @param destStartRow the row of the top-left destination cell
	 * @param destStartCol the column of the top-left destination cell
	 * @param destEndRow the row of the lower-right destination cell
	 * @param destEndCol the column of the lower-right destination cell
	 * @throws SheetException if a bad row or column number is passed
	 */
	public void copyRange( 
		final int startRow, final int startCol, final int endRow, 
			final int endCol,
		final BookEngine destEngine, final int destStartRow, 
		final int destStartCol,
		final int destEndRow, final int destEndCol ) 
		throws SheetException
	{
		this.copyRange( 
			startRow, 
			startCol, 
			endRow,
			endCol,
			destEngine,
			destStartRow, 
			destStartCol,
			destEndRow,
			destEndCol,
			/* copyType */
			( short )7 );
	}

	/**
	 * Copies the contents of the specified range of the specified source
	 * sheet to the specified range of the specified sheet of the destination
	 * {@code BookEngine} object.
	 *
	 * @param srcSheet the specified source sheet
	 * @param startRow the row of the top-left cell in the range to be copied
	 * @param startCol the column of the top-left cell in the range to be copied
	 * @param endRow the row of the lower-right cell in the range to be copied
	 * @param endCol the column of the lower-right cell in the range to be copied
	 * @param destEngine the destination {@code BookEngine} object
	 * @param dstSheet the specified destination sheet
	 * @param destStartRow the row of the top-left destination cell
	 * @param destStartCol the column of the top-left destination cell
	 * @param destEndRow the row of the lower-right destination cell
	 * @param destEndCol the column of the lower-right destination cell
	 * @throws SheetException if a bad sheet, row or column number is passed
	 */
	public void copyRange( 
		final int srcSheet,
		final int startRow, final int startCol, final int endRow, 
			final int endCol,
		final BookEngine destEngine, 
		final int dstSheet, 
		final int destStartRow, final int destStartCol,
		final int destEndRow, final int destEndCol )
		throws SheetException
	{
		this.copyRange(
			srcSheet,
			startRow,
			startCol,
			endRow,
			endCol,
			destEngine,
			dstSheet,
			destStartRow,
			destStartCol,
			destEndRow,
			destEndCol,
			/* copyType */
			( short )7 );
	}
	
	/**
	 * Copies the contents of the specified range of the current sheet to the
	 * specified range of the current sheet of the destination
	 * {@code BookEngine} object, using the specified paste mode.
	 *
	 * @param startRow the row of the top-left cell in the range to be copied
	 * @param startCol the column of the top-left cell in the range to be copied
	 * @param endRow the row of the lower-right cell in the range to be copied
	 * @param endCol the column of the lower-right cell in the range to be copied
	 * @param destEngine the destination {@code BookEngine} object
	 * @param destStartRow the row of the top-left destination cell
	 * @param destStartCol the column of the top-left destination cell
	 * @param destEndRow the row of the lower-right destination cell
	 * @param destEndCol the column of the lower-right destination cell
	 * @param pasteMode the kind of copy to perform
	 * @throws SheetException if a bad row or column number is passed
	 */
	public void copyRange( 
		final int startRow, final int startCol, final int endRow, 
		final int endCol, final BookEngine destEngine, final int destStartRow, 
		final int destStartCol,final int destEndRow, final int destEndCol,
		final short pasteMode )
		throws SheetException
	{
		this.getLock();
		try {
			CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
			CopyUtil.checkRowsAndCols( destStartRow, destStartCol, destEndRow, destEndCol );
			final CellRange2 sourceRange =
				new CellRange2( startRow, startCol, endRow, endCol );
			final CellRange2 destRange =
				new CellRange2( destStartRow, destStartCol, destEndRow, destEndCol );
			// A copy within the same engine goes through the controller action. For another
			// engine, the destination is that engine's current sheet, and its lock is held as
			// well.
			if( this == destEngine )
				this.action().copyRange(
					destRange,
					sourceRange,
					( short )6,
					false,
					pasteMode );
			else {
				// The destination lock is taken while this engine's lock is already held, and it
				// is released before this one.
				destEngine.getLock();
				try {
					final WorkSheet dstSheetInfo =
						destEngine.getBook().getSheet( destEngine.getSheet());
					// value-only copies need up-to-date results in the destination book
					if(( pasteMode & 3 ) == 2 ) {
						final SheetBook dstBook = 
							dstSheetInfo.getBook();
						if( dstBook.isAutoRecalc())
							dstBook.checkRecalc();
					}
					dstSheetInfo.copyRange(
						destRange,
						this.sheet(),
						sourceRange,
						null, 
						( short )15,
						false,
						pasteMode,
						false );
				} finally {
					destEngine.releaseLock();
				}
			}
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Copies the contents of the specified range of the specified source
	 * sheet to the specified range of the specified sheet of the destination
	 * {@code BookEngine} object, using the specified paste mode.
	 *
	 * @param sourceSheet the source sheet
	 * @param startRow the row of the top-left cell in the range to be copied
	 * @param startCol the column of the top-left cell in the range to be copied
	 * @param endRow the row of the lower-right cell in the range to be copied
	 * @param endCol the column of the lower-right cell in the range to be copied
	 * @param destEngine the destination {@code BookEngine} object
	 * @param destinationSheet the destination sheet
	 * @param destStartRow the row of the top-left destination cell
	 * @param destStartCol the column of the top-left destination cell
	 * @param destEndRow the row of the lower-right destination cell
	 * @param destEndCol the column of the lower-right destination cell
	 * @param pasteMode the kind of copy to perform
	 * @throws SheetException if a bad sheet, row or column number is passed
	 */
	public void copyRange( 
		final int sourceSheet,
		final int startRow, final int startCol, final int endRow, 
		final int endCol, final BookEngine destEngine, final int destinationSheet,
		final int destStartRow, final int destStartCol,final int destEndRow, final int destEndCol,
		final short pasteMode )
		throws SheetException
	{
		// Both locks are held for the whole copy, this engine's first, and they are released in
		// the same order.
		this.getLock();
		destEngine.getLock();
		try {
			final WorkSheet sourceSheetImpl = this.checkSheet( sourceSheet );
			final WorkSheet destSheetImpl = destEngine.checkSheet( destinationSheet );
			CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
			CopyUtil.checkRowsAndCols( destStartRow, destStartCol, destEndRow, destEndCol );
			final CellRange2 sourceRange =
				new CellRange2( startRow, startCol, endRow, endCol );
			final CellRange2 destRange =
				new CellRange2( destStartRow, destStartCol, destEndRow, destEndCol );
			// Value-only paste modes, whose low two bits equal 2 (e.g. 2 or 6), bring an
			// auto-recalc destination book up to date before copying.
			if(( pasteMode & 3 ) == 2 ) {
				final SheetBook dstBook = destSheetImpl.getBook();
				if( dstBook.isAutoRecalc())
					dstBook.checkRecalc();
			}
			destSheetImpl.copyRange(
				destRange,
				sourceSheetImpl,
				sourceRange,
				null, 
				( short )6,
				false,
				pasteMode,
				false );
		} finally {
			this.releaseLock();
			destEngine.releaseLock();
		}
	}

	/**
	 * Copies the specified range of the specified source sheet to the specified sheet of the
	 * destination {@code BookEngine} object, starting at the specified cell; transposed, the
	 * rows of the range become columns.
	 *
	 * @param startRow the row of the top-left cell in the range to be copied
	 * @param startCol the column of the top-left cell in the range to be copied
	 * @param endRow the row of the lower-right cell in the range to be copied
	 * @param endCol the column of the lower-right cell in the range to be copied
	 * @param sourceSheet the source sheet
	 * @param destEngine the destination {@code BookEngine} object
	 * @param destRow the row of the top-left destination cell
	 * @param destCol the column of the top-left destination cell
	 * @param destinationSheet the destination sheet
	 * @param pasteMode the parts to copy: formulas 1, values 2, formats 4
	 * @param copyMode the checks made on the destination: locked cells 1, array formulas 2
	 * @param transpose whether rows become columns
	 * @throws SheetException if a bad sheet, row or column number is passed
	 */
	public void copyRange(
		final int startRow, final int startCol, final int endRow, final int endCol,
		final int sourceSheet, final BookEngine destEngine, final int destRow, final int destCol,
		final int destinationSheet, final short pasteMode, final short copyMode, final boolean transpose )
		throws SheetException
	{
		this.getLock();
		destEngine.getLock();
		try {
			final WorkSheet sourceSheetImpl = this.checkSheet( sourceSheet );
			final WorkSheet destSheetImpl = destEngine.checkSheet( destinationSheet );
			final int rows = endRow - startRow;
			final int cols = endCol - startCol;
			CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
			if( transpose )
				CopyUtil.checkRowsAndCols( destRow, destCol, destRow + cols, destCol + rows );
			else
				CopyUtil.checkRowsAndCols( destRow, destCol, destRow + rows, destCol + cols );
			if(( pasteMode & 3 ) == 2 ) {
				final SheetBook dstBook = destSheetImpl.getBook();
				if( dstBook.isAutoRecalc())
					dstBook.checkRecalc();
			}
			if( !transpose )
				destSheetImpl.copyRange(
					new CellRange2( destRow, destCol, destRow + rows, destCol + cols ),
					sourceSheetImpl,
					new CellRange2( startRow, startCol, endRow, endCol ),
					null, copyMode, false, pasteMode, false );
			else
				// cell by cell: the cell at (r, c) of the range goes to (c, r) of the destination,
				// and the references of a copied formula turn as the cells do; an array formula,
				// clipped to the range, turns whole: its top-left cell, copied first, takes the
				// turned range and the array's other cells share its formula
				for( int r = 0; r <= rows; r++ )
					for( int c = 0; c <= cols; c++ ) {
						destSheetImpl.copyRange(
							new CellRange2( destRow + c, destCol + r, destRow + c, destCol + r ),
							sourceSheetImpl,
							new CellRange2( startRow + r, startCol + c, startRow + r, startCol + c ),
							null, copyMode, false, pasteMode, false );
						final SheetCell cell = destSheetImpl.getCell( destRow + c, destCol + r );
						if(( pasteMode & 1 ) == 0 || cell == null || cell.getFormula() == null )
							continue;
						final ResolvableFormula source =
							sourceSheetImpl.getCell( startRow + r, startCol + c ).getFormula();
						if( !source.isArrayFormula()) {
							cell.setFormula((( FormulaRef )cell.getFormula()).transposed(
								destRow - startCol, destCol - startRow ));
							continue;
						}
						final int row1 = destRow + Math.max( source.getArrayCol1(), startCol ) - startCol;
						final int col1 = destCol + Math.max( source.getArrayRow1(), startRow ) - startRow;
						if( row1 != destRow + c || col1 != destCol + r ) {
							cell.setFormula( destSheetImpl.getCell( row1, col1 ).getFormula());
							continue;
						}
						final FormulaRef formula = (( FormulaRef )cell.getFormula()).transposed(
							destRow - startCol, destCol - startRow );
						formula.setArrayRange( destEngine.bookImpl().getCalcEngine(), row1, col1,
							destRow + Math.min( source.getArrayCol2(), endCol ) - startCol,
							destCol + Math.min( source.getArrayRow2(), endRow ) - startRow );
						cell.setFormula( formula );
					}
		} finally {
			this.releaseLock();
			destEngine.releaseLock();
		}
	}
	
	/**
	 * Deletes the range of cells starting at the cell specified 
	 * by {@code startRow, startCol} and ending at the cell specified by
	 * {@code endRow, endCol} and shifts the remaining cells as specified by
	 * the {@code formatFoShiftType} argument.
	 *
	 * @param startRow the row of the top-left cell on the range to be deleted
	 * @param startCol the column of the top-left cell on the range to be deleted
	 * @param endRow the row of the lower-right cell on the range to be deleted
	 * @param endCol the column of the lower-right cell on the range to be deleted
	 * @param formatFoShiftType the shift type
	 * @throws SheetException if a bad row or column number is passed or a 
	 * runtime exception occurs
	 */
	public void deleteRange( 
		int startRow, int startCol, int endRow, int endCol, short formatFoShiftType ) 
		throws SheetException
	{
		CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
		CopyUtil.checkShiftType( formatFoShiftType );
		this.getLock();
		try {
			this.action().deleteRange(
				startRow, startCol, endRow, endCol,
				formatFoShiftType );
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Deletes the specified number of sheets starting at the specified sheet.
	 *
	 * @param sheetNumber the index of the first sheet to delete
	 * @param nbrSheets the number of sheets to delete
	 */
	public void deleteSheets( final int sheetNumber, final int nbrSheets ) 
		throws SheetException
	{
		this.getLock();
		try {
			// Sheets sheetNumber through sheetNumber + nbrSheets - 1 must exist. Starting at 2
			// with 3 sheets needs sheets 2..4. A count of 0 puts the end before the start, which
			// checkSheets rejects.
			this.checkSheets( sheetNumber, sheetNumber + nbrSheets -1 );
			// The same prohibition check guards insertSheets, setNumSheets and setSheetName, all
			// of which change sheet structure or names.
			this.book().checkProhibited( Integer.MIN_VALUE );
			this.book().deleteSheets( sheetNumber, nbrSheets );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Destroys the view of this {@code BookEngine}.
	 */
	public void destroy()
	{
		this.sheetView.destroy();
	}

	/**
	 * Copies the first row of the selection down into the rest of it.
	 */
	public void editCopyDown( )
		throws SheetException
	{
		this.getLock();
		try {
			this.action().copyDown();
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Copies the first column of the selection right into the rest of it.
	 */
	public void editCopyRight( )
		throws SheetException
	{
		this.getLock();
		try {
			this.action().copyRight();
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Inserts cells at the single selected area.
	 */
	public void editInsert( short formatFoShiftType ) throws SheetException
	{
		// Bits 0x30 are masked off only for validation, so they can be combined with any valid
		// shift type and still reach insertRange. For example, 0x31 is checked as 1 but passed on
		// as 0x31.
		CopyUtil.checkShiftType( ( short )( formatFoShiftType & ~0x30 ));
		this.getLock();
		// Shift types 1 and 4 need controller permission 32, and every other type needs 64. If the
		// permission is refused, exception code 30 is thrown before any cells move.
		final boolean symmetricOnly = 
			( formatFoShiftType == 1 )
				|| ( formatFoShiftType == 4 );
		try {
			if( !this.controller().isAllowedSheetAction(
				symmetricOnly	? 32
								: 64 ))
				throwException(( short )30 );
			else if( this.selection().getAreaCount() != 1 )
				throwException(( short )14 );
			else {
				final CellArea activeArea = 
					this.selection().getAreaConst( 0 );
				this.action().insertRange( 
					activeArea.getRow1(), 
					activeArea.getCol1(), 
					activeArea.getRow2(), 
					activeArea.getCol2(),
					formatFoShiftType );
			}
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Prints the current sheet, or the chart of a chart sheet.
	 *
	 * @param selectedPrinterOnly passed on to the printing code
	 * @param componentToPrint passed on to the printing code
	 * @param printRequestAttributeSet the print attributes
	 * @throws SheetException
	 */
	public void filePrint( boolean selectedPrinterOnly, Object componentToPrint, final PrintRequestAttributeSet printRequestAttributeSet )  throws SheetException
	{
		final Sheet sheet = this.sheetImpl();
		// Chart sheets print through their chart's view instead of SheetPrinter. A chart sheet
		// without a chart throws code 21.
		if( !sheet.isChartSheet()) {
			try {
				new SheetPrinter( 
					this.sheetView,
					false,
					componentToPrint ).filePrint( selectedPrinterOnly, printRequestAttributeSet );
			} catch( final PrintException e ) {
				throw new SheetException( e );
			}
		} else {
			final ChartObject2 chart = sheet.getChartSheetFcChartImpl();
			if( chart == null )
				throw new SheetException(( short )21 );
			else
				chart.getChartModel().getChartView().print( 
					selectedPrinterOnly, componentToPrint );
		}
	}
				
	/**
	 * Searches the specified sheets and cells for the first cell whose value
	 * matches the {@code findMe} argument. 
	 *
	 * @param startSheet the first sheet of the search
	 * @param startRow the first row of the range in which the search will occur
	 * @param startCol the first column of the range in which the search 
	 * will occur
	 * @param endSheet the last sheet of the search
	 * @param endRow the last row of the range in which the search will occur 
	 * @param endCol the last column of the range in which the search will occur
	 * @param findMe the value being sought
	 * @param directions the search directions
	 * @return the search result
	 * @throws SheetException
	 */
	public CellSearcher findFirst( 
		final int startSheet, 
		final int startRow, 
		final int startCol, 
		final int endSheet, 
		final int endRow, 
		final int endCol,
		final String findMe,
		final int directions )
		throws SheetException
	{
		CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
		this.getLock();
		try {
			this.checkSheets( startSheet, endSheet );
			return new CellSearcher(
				this.bookImpl(),
				startSheet,
				startRow,
				startCol,
				endSheet,
				endRow,
				endCol ).find( 
					findMe, 
					directions,
					true,
					false );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Searches the specified range of the current sheet.
	 */
	public CellSearcher findFirst( 
		final int startRow, 
		final int startCol, 
		final int endRow, 
		final int endCol,
		final String findMe,
		final int direction )
		throws SheetException
	{
		this.getLock();
		try {
			// The current sheet is used as both start and end sheet. The nested call validates the
			// range and takes the lock again inside this one.
			return this.findFirst(
				/* startSheet */
				getSheet(),
				startRow,
				startCol,
				/* endSheet */
				getSheet(),
				endRow,
				endCol,
				findMe, direction );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Formats the specified row and column as a cell reference; the flag is
	 * applied to both the row and the column part.
	 *
	 * @param rowNum the row number
	 * @param colNum the column number
	 * @param isDollar the reference flag for row and column
	 * @return the formatted reference
	 * @throws SheetException
	 */
	public String formatRCNr( final int rowNum, final int colNum, final boolean isDollar )  
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNum, colNum );
		this.getLock();
		try {
			final FormatBuffer buf = getAPICharBuffer();
			// isDollar is passed for both the row part and the column part, so the reference is
			// either fully absolute or fully relative.
			CopyUtil.formatRCNr( 
				rowNum, 
				colNum, 
				isDollar,
				isDollar, 
				buf );

			// The shared buffer is turned into a String while the lock is still held, because the
			// next getter clears it.
			return buf.toString();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Returns the cell range referenced by the specified formula.
	 *
	 * @param formula a formula referencing a cell range
	 * @return the cell range referenced by the formula
	 * @throws SheetException
	 */
	public CellRange4 formulaToRangeRef( final String formula ) throws SheetException
	{
		this.getLock();
		try {
			final Workbook book = this.bookImpl();
			// The formula is evaluated relative to the active cell of the current sheet. A null
			// result throws TypedError, and a result that is not a range reference throws code 7.
			final DataCache dcell = 
				book.m_cache.getCalcEngine().evaluate( 
					formula, 
					this.sheetImpl(),
					this.getActiveRow(),
					this.getActiveCol(),
					false,
					book.getGroup().getBasicLocaleInfo( 536870912 ));
			if( dcell == null )
				throw new TypedError();	
			final CellRange4 cr = dcell.getRangeRef();
			if( cr != null )
				return cr;
			else
				throw new SheetException(( short )7 );	
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Freezes panes of the specified size at the specified position, or
	 * unfreezes them if both sizes are zero.
	 *
	 * @param row the top row of the frozen rows
	 * @param col the left column of the frozen columns
	 * @param panesRows the number of frozen rows
	 * @param paneCols the number of frozen columns
	 * @param bFirstFrozenIsSelected passed on to the view
	 * @throws SheetException if a bad row or column number is passed
	 */
	public void freezePanes( int row, int col, final int panesRows, final int paneCols, final boolean bFirstFrozenIsSelected )  
		throws SheetException 
	{
		this.getLock();
		try {
			// Negative positions and counts are rejected. Counts may reach 1073741824 rows and
			// 32768 columns, one more than the largest index checkCellSheet accepts. Any failure
			// throws code 7.
			if( row < 0 || panesRows < 0 || panesRows > 1073741824
				|| col < 0 || paneCols < 0 || paneCols > 32768 )
				throwException(( short )7 );
			// Negative counts were rejected above, so this branch is taken only when both counts
			// are zero.
			if( panesRows <= 0 && paneCols <= 0 )
				this.sheetView.unfreeze();
			else {
				// a direction without frozen panes keeps the current top row / left column
				this.sheetView.setFrozen(
					panesRows != 0	? row
										: this.sheetViewInfo().getTopRowInActivePane(),
					paneCols != 0	? col
										: this.sheetViewInfo().getLeftColInActivePane(),
					panesRows != 0	? ( row + panesRows )
										: 0,
					paneCols != 0	? ( col + paneCols )
										: 0,
					bFirstFrozenIsSelected );
			}
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Fills a range with the active cell of the current selection.
	 *
	 * @param recycledRange the range to fill, or {@code null} for a new one
	 * @return the filled range
	 * @throws NoSelectionException if nothing is selected
	 */
	public CellRange3 getActiveCellImpl( CellRange3 recycledRange )  
		throws NoSelectionException 
	{
		this.getLock();
		try {
			this.requireSelection();
			if( recycledRange == null )
				recycledRange = 
					new CellRange3( this.sheetView.getGroup());
			this.sheetView.fillRange(
				recycledRange, 
				false,
				true , 
				false, 
				true );
		} finally {
			this.releaseLock();
		}
		return recycledRange;
	}

	/**
	 * Returns the column of the active cell.
	 *
	 * @return the column of the active cell
	 */
	public int getActiveCol() 
	{
		this.getLock();
		try {
			return this.sheetView.getActiveCol();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the row of the active cell.
	 *
	 * @return the row of the active cell
	 */
	public int getActiveRow() 
	{
		this.getLock();
		try {
			return this.sheetView.getActiveRow();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the {@code SheetBook} object associated with this
	 * {@code BookEngine}.
	 *
	 * @return the {@code SheetBook} object associated with this {@code BookEngine}
	 */
	public SheetBook getBook() 
	{
		return this.sheetView.getBook();
	}
	
	/**
	 * @return this {@code BookEngine}
	 */
	public BookEngine getBookModelImpl()
	{
		return this;
	}

	/**
	 * Returns the view information of the book.
	 */
	public WorkbookViewState getBookViewInfo()
	{
		this.getLock();
		try {
			return 
				this.sheetView.getBookViewInfo();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Gets the cell format properties of the selected range.
	 *
	 * @return the cell format of the selection, or {@code null} if it cannot
	 * be created
	 */
	public RangeFormat getCellFormat()
	{
		// The lock is acquired inside the try. A SheetException while building the format yields
		// null instead of propagating.
		try {
			this.getLock();
			return new RangeFormat( this.action());
		} catch( final SheetException e ) {
			return null;
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the cell format properties of the specified range of the current
	 * sheet.
	 *
	 * @param startRow the row of the top-left cell of the range
	 * @param startCol the column of the top-left cell of the range
	 * @param endRow the row of the lower-right cell of the range
	 * @param endCol the column of the lower-right cell of the range
	 * @return the cell format of the specified range
	 */
	public RangeFormat getCellFormat( int startRow, int startCol, int endRow, int endCol ) 
		throws SheetException
	{
		this.getLock();
		final int nbrSheet = this.sheet().getSheetNumber();
		try {
			return this.book().getCellFormat( 
				nbrSheet, 
				startRow, 
				startCol, 
				nbrSheet, 
				endRow, 
				endCol );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the column of the active cell. Requires a selection.
	 *
	 * @return the column number of the active cell
	 * @throws SheetException
	 */
	public int getCol() throws SheetException
	{
		this.getLock();
		try {
			this.requireSelection();
			return this.getActiveCol();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the outline level of the specified column of the current sheet.
	 * 
	 * @param colNbr the column for which this method returns the outline level
	 * @return the outline level
	 */
	public int getColOutlineLevel( final int colNbr ) throws SheetException
	{
		CopyUtil.checkCol( colNbr );
		this.getLock();
		try {
			return this.sheet().getColOutlineLevel( colNbr );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the width of the specified column.
	 *
	 * @param colNbr the specified column
	 * @return the width of the specified column
	 * @throws SheetException
	 */
	public int getColWidth( int colNbr )  throws SheetException 
	{
		CopyUtil.checkCol( colNbr );
		this.getLock();
		try {
			return this.sheet().getColWidth( colNbr );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Copies the areas of the specified array into a Java array.
	 * @param areaArrays the areas
	 * @return the areas as a Java array
	 */
    private CellArea[] toAreaArray( final CellRange2.Array areaArrays )
    {
    	// Only the first getSize() entries of the backing array are copied. For example, size 2
    	// with a larger backing array gives a two-element result.
    	final int size = areaArrays.getSize();
    	final CellArea[] areas = new CellArea[ size ];
    	System.arraycopy( 
    		areaArrays.getObjects(), 0, areas, 0, size );
    	return areas;
    }

	/**
	 * Returns the conditional formats of the current selection.
	 *
	 * @see #setConditionalFormats(ConditionalRule2[])
	 */
	public ConditionalRule2[] getConditionalFormats() throws SheetException
	{
		this.getLock();
		try {
			this.requireAreaSelection();
			return this.sheet().getConditionalFormats(
				this.toAreaArray( this.selection().getAreas()));
		} finally {
			this.releaseLock();
		}
	}
			
	/**
	 * Gets the default font size for this {@code BookEngine} object.
	 * 
	 * @return the default font size for this book
	 */
	public int getDefaultFontSize()
	{
		this.getLock();
		try {
			return this.book().getDefaultFont().m_nHeight;
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the default font character set for this {@code BookEngine} object.
	 * 
	 * @return the default font character set
	 */
	public int getDefaultFontCharSet()
	{
		this.getLock();
		try {
			return this.book().getDefaultFont().m_iCharSet;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the definition of the specified defined name, relative to the
	 * active cell.
	 *
	 * @param nameStartingAtActiveCell the defined name
	 * @return the definition of the name
	 * @throws SheetException
	 */
	public String getDefinedName( String nameStartingAtActiveCell ) throws SheetException
	{
		this.getLock();
		try {
			return this.book().getDefinedName( 
				nameStartingAtActiveCell, this.getActiveRow(), this.getActiveCol());
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the defined name at the specified 1-based position, prefixed
	 * with its sheet name if it is local to a sheet.
	 *
	 * @param posStartingAt1 the 1-based position of the defined name
	 * @return the defined name
	 * @throws SheetException
	 */
	public String getDefinedName( final int posStartingAt1 ) throws SheetException 
	{
		this.getLock();
		try {
			// The position is 1-based: 1 reads the first name (index 0). Zero and anything above
			// the count throw StringException.
			if( posStartingAt1 <= 0
				|| posStartingAt1 > this.book().getDefinedNameCount())
				throw new StringException();
			final DefinedName definedName =
				this.bookImpl().getDefinedName( posStartingAt1 -1 );
			String name = definedName.getName();
			final Sheet s = definedName.m_sheet;
			// A name local to a sheet comes back as "SheetName!Name"; book-level names have no
			// prefix.
			if( s != null )
				name = s.getName() + "!" + name;
			return name;
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the number of defined names in this workbook.
	 * @see #setDefinedName(String, String)
	 */
	public int getDefinedNameCount() 
	{
		this.getLock();
		try {
			return this.book().getDefinedNameCount();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Get the handler object for the drawing
	 */
	public DrawingHost getDrawing()
	{
		this.getLock();
		try {
			return (DrawingHost) this.getDrawingModelImpl().getAPI();
		} finally {
			this.releaseLock();
		}
	}
	/**
	 * Gets the name of the file associated with this
	 * {@code BookEngine} object.
	 *
	 * @return the filename
	 */
	public String getFileName()
	{
		return this.fileName;
	}

	/**
	 * Returns the first graphics object of the current sheet.
	 */
	public ShapeObject getFirstObject()
	{
		this.getLock();
		try {
			return this.sheet().getFirstGRObject();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the formatted text of the specified cell of the current sheet.
	 */
	public String getFormattedText( final int rowNbr, final int colNbr )  throws SheetException
	{
		this.getLock();
		try {
			return this.formattedTextOf( this.sheet(), rowNbr, colNbr );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Returns the formula for the specified cell in the current sheet.
	 *
	 * @param rowNbr the specified row
	 * @param colNbr the specified column
	 * @return the formula of the specified cell
	 */
	public String getFormula( int rowNbr, int colNbr )  throws SheetException 
	{
		this.getLock();
		try {
			return this.formulaOf( this.sheet(), rowNbr, colNbr, this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the formula for the specified cell in the specified sheet.
	 *
	 * @param sheetNbr the specified sheet
	 * @param rowNbr the specified row
	 * @param colNbr the specified column
	 * @return the formula of the specified cell
	 */
	public String getFormula( int sheetNbr, int rowNbr, int colNbr )
		throws SheetException
	{
		
		this.getLock();
		try {
			return this.formulaOf( 
				this.checkSheet( sheetNbr ), rowNbr, colNbr, this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the maximum number of iterations of the iterative calculation.
	 */
	public int getIterationMax() 
	{
		this.getLock();
		try {
			return this.book().getIterationMax();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the maximum change between iterations of the iterative
	 * calculation.
	 */
	public double getIterationMaxChange()
	{
		this.getLock();
		try {
			return this.book().getIterationMaxChange();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the index of the last column that contains data in the sheet.
	 *
	 * @return the index of the last column that contains data in the sheet
	 */
	public int getLastCol() 
	{
		this.getLock();
		try {
			return this.sheet().getLastCol();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Returns the index of the last column that contains data for the specified
	 * row in the current sheet.
	 *
	 * @param rowNumber the row to get the last column
	 * @return the index of the last column
	 * @throws SheetException
	 */
	public int getLastColForRow( final int rowNumber )
		throws SheetException
	{
		CopyUtil.checkRow( rowNumber );
		this.getLock();
		try {
			return this.sheet().getLastColForRow( rowNumber );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the index of the last row that contains data in the sheet.
	 *
	 * @return the index of the last row that contains data in the sheet
	 */
	public int getLastRow()
	{
		this.getLock();
		try {
			return this.sheet().getLastRow();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Acquires the lock of the view.
	 */
	public void getLock()
	{
		// Public methods pair this call with releaseLock in a finally block. Calls nested inside a
		// locked method take the lock again while it is already held.
		this.sheetView.getLock();
	}

	/**
	 * Returns the next column page break after the specified column.
	 * 
	 * @param colNbr the specified column number
	 * @return the next column page break
	 * @throws SheetException if a bad column number is passed
	 * @see #addColPageBreak(int)
	 */
	public int getNextColPageBreak( final int colNbr ) throws SheetException
	{
		CopyUtil.checkCol( colNbr );
		this.getLock();
		try {
			return 
				this.printInfo().getColBreaks().getNextBreak( colNbr );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the next row page break after the specified row.
	 *
	 * @param rowNumber the specified row number
	 * @return the next row page break
	 * @throws SheetException if a bad row number is passed
	 * @see #addRowPageBreak(int)
	 */
	public int getNextRowPageBreak( final int rowNumber ) throws SheetException
	{
		CopyUtil.checkRow( rowNumber );
		this.getLock();
		try {
			return 
				this.printInfo().getRowBreaks().getNextBreak( rowNumber );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Gets the numeric value of the specified cell.
	 *
	 * @param sheetNbr the sheet containing the referenced cell
	 * @param rowNbr the row of the cell
	 * @param colNbr the column of the cell
	 * @return the numeric value of the specified cell
	 * @throws SheetException if a bad sheet, row or column number is passed
	 * @see #setNumber(int, int, double)
	 */
	public double getNumber( int sheetNbr, int rowNbr, int colNbr ) 
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNbr, colNbr );
		this.getLock();
		try {
			final Sheet sheet = (( Sheet )this.checkSheet( sheetNbr ));
			return sheet.getNumber( 
				rowNbr, 
				colNbr, 
				true );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the numeric value of the specified cell of the current sheet.
	 *
	 * @param rowNbr the row of the cell
	 * @param colNbr the column of the cell
	 * @return the numeric value of the specified cell
	 * @throws SheetException if a bad row or column number is passed
	 * @see #setNumber(int, int, double)
	 */
	public double getNumber( int rowNbr, int colNbr ) throws SheetException 
	{
		CopyUtil.checkRowAndCol( rowNbr, colNbr );
		this.getLock();
		try {
			final Sheet sheet = 
				this.sheetImpl();
			return sheet.getNumber( rowNbr, colNbr, true );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the numeric value of the active cell. Requires a selection.
	 *
	 * @return the numeric value of the active cell
	 * @throws SheetException
	 * @see #setNumber(double)
	 */
	public double getNumber() throws SheetException 
	{
		this.getLock();
		try {
			requireSelection();
			return this.sheetImpl().getNumber(
				this.getActiveRow(),
				this.getActiveCol(),
				true );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the number of sheets of the book.
	 *
	 * @return the number of sheets
	 * @see #setNumSheets(int)
	 */
	public int getNumSheets() 
	{
		this.getLock();
		try {
			return this.book().getSheetCount();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the RGB color value associated with the specified palette index;
	 * the index is offset by 8 into the book palette.
	 *
	 * @param paletteIndex the palette index
	 * @return the RGB color value
	 */
	public int getPaletteRGB( int paletteIndex )  throws SheetException 
	{
		this.getLock();
		try {
			// Palette indexes are offset by 8, so index 0 reads palette entry 8. This method does
			// no range check of its own.
			return this.bookImpl().getPalette().getRGB( 
				8 + paletteIndex );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Gets the print area of the current sheet. 
	 *
	 * @return the print area of the current sheet
	 * @throws SheetException
	 */
	public String getPrintArea() throws SheetException
	{
		this.getLock();
		try {
			return this.bookImpl().getPrintArea( this.sheetImpl(),
				this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the bottom print margin
	 */
	public double getPrintBottomMargin()
	{
		this.getLock();
		try {
			return this.printInfo().getBottomMargin();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the print footer
	 */
	public String getPrintFooter()
	{
		this.getLock();
		try {
			return this.printInfo().getFooter();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the footer margin
	 */
	public double getPrintFooterMargin()
	{
		this.getLock();
		try {
			return this.printInfo().getFooterMargin();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the print header
	 */
	public String getPrintHeader()
	{
		this.getLock();
		try {
			return this.printInfo().getHeader();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the header margin
	 */
	public double getPrintHeaderMargin()
	{
		this.getLock();
		try {
			return this.printInfo().getHeaderMargin();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the left print margin
	 */
	public double getPrintLeftMargin()
	{
		this.getLock();
		try {
			return this.printInfo().getLeftMargin();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the number of copies to print
	 */
	public int getPrintNumberOfCopies()
	{
		this.getLock();
		try {
			return this.printInfo().getNumCopies();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the paper size constant
	 */
	public short getPrintPaperSize()
	{
		this.getLock();
		try {
			return this.printInfo().getPaperSize();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the height of the current paper size
	 */
	public int getPrintPaperHeight()
	{
		this.getLock();
		try {
			return this.printInfo().getPaperHeight();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the width of the current paper size
	 */
	public int getPrintPaperWidth()
	{
		this.getLock();
		try {
			return this.printInfo().getPaperWidth();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the right print margin
	 */
	public double getPrintRightMargin()
	{
		this.getLock();
		try {
			return this.printInfo().getRightMargin();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the print scale percentage
	 */
	public int getPrintScale()
	{
		this.getLock();
		try {
			return this.printInfo().getScale();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the number of pages to fit horizontally
	 */
	public int getPrintScaleFitHPages()
	{
		this.getLock();
		try {
			return this.printInfo().getFitWidth();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the number of pages to fit vertically
	 */
	public int getPrintScaleFitVPages()
	{
		this.getLock();
		try {
			return this.printInfo().getFitHeight();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the starting page number
	 */
	public int getPrintStartPageNumber()
	{
		this.getLock();
		try {
			return this.printInfo().getStartPageNumber();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the starting page number.
	 *
	 * @param value the starting page number
	 */
	public void setPrintStartPageNumber( final int value ) 
		throws SheetException
	{
		this.getLock();
		try {
			this.printInfo().setStartPageNumber( value );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Gets the rows and/or columns to repeat on each printed page.
	 *
	 * @return the print titles
	 * @throws SheetException
	 * @see #setPrintTitles(String)
	 */
	public String getPrintTitles() throws SheetException 
	{
		this.getLock();
		try {
			return this.bookImpl().getPrintTitles( this.sheetImpl(),
				this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return the top print margin
	 */
	public double getPrintTopMargin()
	{
		this.getLock();
		try {
			return this.printInfo().getTopMargin();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the row of the active cell. Requires a selection.
	 *
	 * @return the row number of the active cell
	 * @throws SheetException
	 */
	public int getRow() throws SheetException
	{
		int activeRow = 0;
		this.getLock();
		try {
			this.requireSelection();
			activeRow = this.getActiveRow();
		} finally {
			this.releaseLock();
		}
		return activeRow;
	}

	/**
	 * Returns the row height of the specified row.
	 * 
	 * @param nbrRow the specified row
	 * @return the row height
	 * @throws SheetException if a bad row number is passed
	 * @see #setRowHeight(int, int, int, boolean, boolean)
	 */
	public int getRowHeight( final int nbrRow ) throws SheetException
	{
		CopyUtil.checkRow( nbrRow );
		this.getLock();
		try {
			final Sheet sheet = this.sheetImpl();
			// rows in the pending range need the painter to update their heights first
			if( nbrRow >= sheet.changeId && nbrRow <= sheet.dirtyRowMax )
				this.sheetView.getPainter( 
					this.sheetView.getActivePane(), 40 );
			return 
				this.sheet().getRowHeight( nbrRow );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Returns the outline level of the specified row of the current sheet.
	 * 
	 * @param nbrRow the row for which this method returns the outline level
	 * @return the outline level
	 */
	public int getRowOutlineLevel( final int nbrRow ) throws SheetException
	{
		CopyUtil.checkRow( nbrRow );
		this.getLock();
		try {
			return 
				this.sheet().getRowOutlineLevel( nbrRow );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the currently selected range.
	 *
	 * @return a new range that contains the current selection
	 */
	public CellRange3 getSelectedRangeImpl()
	{
		return this.getSelectedRangeImpl( null );
	}
	
	/**
	 * Gets the currently selected range.
	 *
	 * @param recycledRange the range to recycle, or {@code null}
	 * @return the currently selected range
	 */
	public CellRange3 getSelectedRangeImpl( CellRange3 recycledRange )
	{
		this.getLock();
		try {
			// A recycled range is cleared before the selection is copied into it. The view then
			// adds its selected sheets.
			if( recycledRange == null )
				recycledRange =
					new CellRange3( this.sheetView.getGroup());
			recycledRange.clear();
			recycledRange.copy(
				this.sheetView.getSelection(),
				this.getBook().getNullCopyInfo());
			this.sheetView.fillSelectedSheets( recycledRange );
		} finally {
			this.releaseLock();
		}
		return recycledRange;
	}
	
	/**
	 * Gets the specified area of the current selection.
	 *
	 * @param areaIndex the index of the area
	 * @return the area as a range on the current sheet
	 */
	public CellRange4 getSelection( final int areaIndex )
		throws SheetException
	{
		this.getLock();
		try {
			final SelectionModel selection = this.selection();
			// areaIndex is 0-based and must be below the current area count; otherwise
			// StringException is thrown.
			if( areaIndex < 0 || areaIndex >= selection.getAreaCount())
				throw new StringException();
			return new CellRange4(
				selection.getAreaConst( areaIndex ), this.sheetView.getSheet());
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Gets the number of the current sheet.
	 *
	 * @return the number of the current sheet
	 * @see #setSheet(int)
	 */
	public int getSheet() 
	{
		this.getLock();
		try {
			return 
				this.sheet().getSheetNumber();
		} finally {
			this.releaseLock();
		}
	} 

	/**
	 * Gets the name of the specified sheet.
	 *
	 * @param setWorkSheetNbr the specified sheet
	 * @return the name of the specified sheet
	 * @throws SheetException 
	 * @see #setSheetName(int, String)
	 */
	public String getSheetName( final int setWorkSheetNbr ) throws SheetException
	{
		this.getLock();
		try { 
			return this.checkSheet( setWorkSheetNbr ).getName();
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * @return the current sheet view information
	 */
	public SheetViewState getSheetViewInfo() 
	{
		this.getLock();
		try {
			return 
				this.sheetView.getSheetViewInfo();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the visible state of the horizontal scrollbar
	 */
	public short getShowHScrollBar() 
	{
		this.getLock();
		try {
			return
				this.sheetViewInfo().getShowHScrollbar();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the visible state of the sheet tabs
	 */
	public short getShowTabs() 
	{
		this.getLock();
		try {
			return
				viewInfo().getShowTabs();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the visible state of the vertical scrollbar
	 */
	public short getShowVScrollBar()
	{
		this.getLock();
		try {
			return
				this.sheetViewInfo().getShowVScrollbar();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the {@code SheetView} associated with this {@code BookEngine}
	 */
	public SheetView getSSView()
	{
		return this.sheetView;
	}

	/**
	 * Gets the text of the specified cell of the current sheet.
	 *
	 * @param rowNumber the specified row
	 * @param columnNumber the specified column
	 * @return the text of the cell
	 * @throws SheetException if a bad row or column number is passed
	 * @see #setText(int, int, String)
	 */
	public String getText( final int rowNumber, final int columnNumber ) 
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNumber, columnNumber );
		this.getLock();
		try {
			final FormatBuffer buf = getAPICharBuffer();
			// Passing true here matches the withCellFormat flag of the three-argument getter, so
			// the text comes back formatted.
			this.sheetImpl().getText( 
				rowNumber, columnNumber, true, buf );
			return buf.toString();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the text of the specified cell of the current sheet.
	 *
	 * @param rowNumber the specified row
	 * @param columnNumber the specified column
	 * @param withCellFormat whether to use the cell format
	 * @return the text of the cell
	 * @throws SheetException if a bad row or column number is passed
	 * @see #setText(int, int, String)
	 */
	public String getText( final int rowNumber, final int columnNumber, final boolean withCellFormat ) 
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNumber, columnNumber );
		this.getLock();
		try {
			final FormatBuffer buf = getAPICharBuffer();
			this.sheetImpl().getText( rowNumber, columnNumber, withCellFormat, buf );
			return buf.toString();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the text of the specified cell of the specified sheet.
	 *
	 * @param sheetNbr the specified sheet
	 * @param rowNumber the specified row
	 * @param columnNumber the specified column
	 * @return the text of the cell
	 * @throws SheetException if a bad sheet, row or column number is passed
	 * @see #getText(int, int)
	 */
	public String getText( final int sheetNbr, final int rowNumber, final int columnNumber ) 
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNumber, columnNumber );
		this.getLock();
		try {
			final FormatBuffer buf = getAPICharBuffer();
			(( Sheet ) this.checkSheet( sheetNbr )).getText( 
				rowNumber, columnNumber, true, buf );
			return buf.toString();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets the type of the specified cell in the current sheet.
	 *
	 * @param nbrRow the specified row
	 * @param nbrCol the specified column
	 * @throws SheetException
	 * @see #getType()
	 */
	public short getType( final int nbrRow, final int nbrCol )  
		throws SheetException 
	{
		this.getLock();
		try {
			return this.sheet().getType( nbrRow, nbrCol );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Gets the type of the specified cell in the specified sheet.
	 *
	 * @param nbrSheet the specified sheet
	 * @param nbrRow the specified row
	 * @param nbrCol the specified column
	 * @throws SheetException
	 * @see #getType()
	 */
	public short getType( final int nbrSheet, final int nbrRow, final int nbrCol )
		throws SheetException 
	{
		this.getLock();
		try {
			final WorkSheet sheetImpl = 
				this.checkSheet( nbrSheet );
			return sheetImpl.getType( nbrRow, nbrCol );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Gets the type of the active cell. Requires a selection.
	 * 
	 * @return the type of the active cell
	 * @throws SheetException
	 * @see #getType(int, int)
	 */
	public short getType() throws SheetException 
	{
		this.getLock();
		try {
			this.requireSelection();
			return 
				this.sheet().getType( 
					this.getActiveRow(), this.getActiveCol());
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return the scale of the current view
	 */
	public int getViewScale() 
	{
		this.getLock();
		try {
			return this.sheetViewInfo().getScale();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Returns whether the book has a drawing group.
	 */
	public boolean hasDrawing()
	{
		this.getLock();
		try {
			return 
				this.getSSView().getBook().hasDrawingGroup();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Initializes the contents of the book.
	 *
	 * @throws SheetException
	 * @throws OutOfMemoryError
	 */
	public void initWorkbook() throws SheetException, OutOfMemoryError
	{
		this.getLock();
		try {
			this.book().initBook();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Inserts a range of cells starting at the cell specified by 
	 * {@code startRow, startCol} and ending at the cell specified by
	 * {@code endRow, endCol} and shifts the existing cells as specified by
	 * the {@code formatFoShiftType} parameter.
	 *
	 * @param startRow the row of the top-left cell of the range to be inserted
	 * @param startCol the column of the top-left cell of the range to be inserted
	 * @param endRow the row of the lower-right cell of the range to be inserted
	 * @param endCol the column of the lower-right cell of the range to be inserted
	 * @param formatFoShiftType the shift type
	 * @throws SheetException if a bad row or column number is passed or a 
	 * runtime exception occurs
	 */
	public void insertRange( int startRow, int startCol, int endRow, int endCol, short formatFoShiftType ) 
		throws SheetException 
	{
		CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
		// As in editInsert, the 0x30 bits are ignored by the check but passed on unchanged to
		// insertRange.
		CopyUtil.checkShiftType(( short )( formatFoShiftType & ~0x30 ));
		this.getLock();
		try {
			this.action().insertRange( 
				startRow, 
				startCol, 
				endRow, 
				endCol, 
				formatFoShiftType );
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Inserts the specified number of sheets at the specified sheet number
	 * and makes that sheet the current one.
	 *
	 * @param sheetNbr the sheet number at which the sheets are inserted
	 * @param numberOfSheetsToInsert the number of sheets to insert
	 * @see #setNumSheets(int)
	 */
	public void insertSheets( 
		final int sheetNbr, final int numberOfSheetsToInsert ) throws SheetException 
	{
		this.getLock();
		try {
			this.book().checkProhibited( Integer.MIN_VALUE );
			this.book().insertSheets( sheetNbr, numberOfSheetsToInsert );
			// The first inserted sheet becomes the current one. setSheet checks its number against
			// the new sheet count.
			this.setSheet( sheetNbr );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether the designer is allowed
	 */
	public boolean isAllowDesigner()
	{
		this.getLock();
		try {
			return this.viewInfo().isAllowDesigner();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns whether the specified column is hidden.
	 *
	 * @param nbrCol the specified column
	 * @return whether the specified column is hidden
	 * @throws SheetException
	 */
	public boolean isColHidden( final int nbrCol ) throws SheetException
	{
		CopyUtil.checkCol( nbrCol );
		this.getLock();
		try {
			return this.sheetImpl().isColHidden( nbrCol );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether column summaries come before the detail columns
	 */
	public boolean isColSummaryBeforeDetail()
	{
		this.getLock();
		try {
			return 
				this.sheetImpl().m_colInfo.summaryBeforeDetail;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns whether the specified sheet is protected.
	 *
	 * @param sheetNbr the index of the sheet
	 * @return whether the specified sheet is protected
	 */
	public boolean isSheetProtected( int sheetNbr )
		throws StringException
	{
		this.getLock();
		try {
			return 
				this.checkSheet( sheetNbr ).isProtected();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether iterative calculation is enabled for this book
	 */
	public boolean isIterationEnabled()
	{
		this.getLock();
		try {
			return 
				this.book().isIterationEnabled();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether automatic page numbering is used when printing
	 */
	public boolean isPrintAutoPageNumbering()
	{
		this.getLock();
		try {
			return this.printInfo().isAutoPageNumbering();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether automatic page numbering is used when printing.
	 *
	 * @param value whether automatic page numbering is used
	 */
	public void setPrintAutoPageNumbering( final boolean value )
	{
		this.getLock();
		try {
			this.printInfo().setAutoPageNumbering( value );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether gridlines will print
	 */
	public boolean isPrintGridLines()
	{
		this.getLock();
		try {
			return this.printInfo().isShowGridLines();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether printing is centered horizontally
	 */
	public boolean isPrintHCenter()
	{
		this.getLock();
		try {
			return this.printInfo().isHCenter();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether the sheet will be printed in landscape mode
	 * @see #setPrintLandscape(boolean)
	 */
	public boolean isPrintLandscape()
	{
		this.getLock();
		try {
			return this.printInfo().isLandscape();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether pages are printed left to right
	 * @see #setPrintLeftToRight(boolean)
	 */
	public boolean isPrintLeftToRight()
	{
		this.getLock();
		try {
			return 
				this.printInfo().isLeftToRight();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether printing is done without colors
	 */
	public boolean isPrintNoColor()
	{
		this.getLock();
		try {
			return this.printInfo().isNoColor();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether row and column headings are printed
	 */
	public boolean isPrintRowHeading()
	{
		this.getLock();
		try {
			return this.printInfo().isShowRowHeading();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether printing is scaled to fit the page
	 * @see #setPrintScale( int )
	 */
	public boolean isPrintScaleFitToPage()
	{
		this.getLock();
		try {
			return this.printInfo().isFitToPage();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether printing is centered vertically
	 */
	public boolean isPrintVCenter()
	{
		this.getLock();
		try {
			return this.printInfo().isVCenter();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Gets whether the specified row has automatic height.
	 *
	 * @param rowNumber the specified row
	 * @return whether the row height is automatic
	 * @throws SheetException if a bad row number is passed
	 * @see #setRowHeightAutomatic(int, boolean)
	 */
	public boolean isRowHeightAutomatic( final int rowNumber ) throws SheetException
	{
		CopyUtil.checkRow( rowNumber );
		this.getLock();
		try {
			return 
				this.sheetImpl().isRowHeightAutomatic( rowNumber );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns whether the specified row is hidden.
	 *
	 * @param rowNumber the specified row
	 * @return whether the specified row is hidden
	 * @throws SheetException if a bad row number is passed
	 * @see #setRowHidden(int, boolean)
	 */
	public boolean isRowHidden( final int rowNumber ) throws SheetException 
	{
		CopyUtil.checkRow( rowNumber );
		this.getLock();
		try {
			return this.sheetImpl().isRowHidden( rowNumber );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether row summaries come before the detail rows
	 */
	public boolean isRowSummaryBeforeDetail()
	{
		this.getLock();
		try {
			return 
				this.sheetImpl().m_rowInfo.summaryBeforeDetail;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether column headings are displayed
	 */
	public boolean isShowColHeading()
	{
		this.getLock();
		try {
			return 
				this.sheetViewInfo().isShowColHeading();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether gridlines are visible
	 */
	public boolean isShowGridLines()
	{
		this.getLock();
		try {
			return 
				this.sheetViewInfo().isShowGridLines();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * @return whether row headings are displayed
	 */
	public boolean isShowRowHeading()
	{
		this.getLock();
		try {
			return 
				this.sheetViewInfo().isShowRowHeading();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * @return whether zero values are displayed
	 */
	public boolean isShowZeroValues()
	{
		this.getLock();
		try {
			return 
				this.sheetViewInfo().isShowZeroValues();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Stores the pixel bounds of the specified object position in
	 * {@code rect}.
	 *
	 * @param leftAfterCell
	 * @param rightAfterCell
	 * @param topAfterRow
	 * @param bottomAfterRow
	 * @param rect receives the pixel bounds
	 * @return the result of the view
	 * @throws SheetException
	 */
	public short objectPosToPixels(
		final double leftAfterCell,
		final double rightAfterCell,
		final double topAfterRow,
		final double bottomAfterRow,
		final Rectangle rect ) throws SheetException
	{
		this.getLock();
		try {
			final IntRect pixelRect =
				new IntRect();
			final short rv = ( short )
				this.sheetView.objectPosToPixels( 
					leftAfterCell, rightAfterCell, topAfterRow, bottomAfterRow, pixelRect );
			// rect is overwritten in place with the pixel bounds. The view's result is narrowed to
			// short before it is returned.
			rect.setBounds( 
				pixelRect.left, pixelRect.top, pixelRect.getWidth(), pixelRect.getHeight());
			return rv;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Stores the pixel bounds of the specified cell range in {@code rect}.
	 *
	 * @param topRow
	 * @param leftCol
	 * @param bottomRow
	 * @param rightCol
	 * @param rect receives the pixel bounds
	 * @return the result of the view
	 * @throws SheetException
	 */
	public short rangeToPixels(
		final int topRow, 
		final int leftCol, 
		final int bottomRow, 
		final int rightCol, 
		final Rectangle rect )
		throws SheetException
	{
		this.getLock();
		try {
			final IntRect pixelRect =
				new IntRect();
			final short rv = ( short )
				this.sheetView.rangeToPixels( topRow, leftCol, bottomRow, rightCol, pixelRect );
			rect.setBounds( 
				pixelRect.left, pixelRect.top, pixelRect.getWidth(), pixelRect.getHeight());
			return rv;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Reads the specified {@code InputStream} into the book. 
	 * 
	 * @param readFromInputStream the source {@code InputStream}
	 * @return the type of the read file
	 * @throws IOException
	 * @throws SheetException
	 */
	public short read( final InputStream readFromInputStream ) throws IOException, SheetException
	{
		this.getLock();
		try {
			return 
				this.book().read( readFromInputStream );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reads the specified {@code InputStream} into the book. 
	 * 
	 * @param readFromInputStream the source {@code InputStream}
	 * @param options the read options
	 * @return the read results
	 * @throws IOException
	 * @throws SheetException
	 */
	public FilePasswords read( final InputStream readFromInputStream, final FileOptions options )
		throws IOException, SheetException
	{
		final ResourceLocator inputStreamRL = 
			ResourceLocator.getARL( readFromInputStream );
		return this.read( 
			inputStreamRL.getJavaInputStream(), 
			inputStreamRL, 
			options );
	}

	/**
	 * Reads the specified {@code InputStream} into the book. 
	 * 
	 * @param readFromInputStream the source {@code InputStream}
	 * @param readFromInputRL the locator of the source
	 * @param options the read options
	 * @return the read results
	 * @throws IOException
	 * @throws SheetException
	 */
	public FilePasswords read( final InputStream readFromInputStream, 
		final ResourceLocator readFromInputRL, final FileOptions options )
		throws IOException, SheetException
	{
		this.getLock();
		try {
			return 
				(( Workbook )this.book()).read( 
					readFromInputStream, 
					readFromInputRL,
					options );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reads the specified file into the book; names starting with
	 * "http:", "https:" or "file:" are read as URLs.
	 * 
	 * @param fName the filename to read from
	 * @return the type of the read file
	 * @throws IOException
	 * @throws SheetException
	 */
	public short read( final String fName ) throws IOException, SheetException
	{
		// The prefix tests are case-sensitive; any other name, including "HTTP:", is read as a
		// file name.
		this.getLock();
		try {
			return 
				fName.startsWith( "http:" ) 
					|| ( fName.startsWith( "https:" ))
					|| ( fName.startsWith( "file:" ))
						? this.readURL( fName )
						: this.book().read( fName );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reads the specified file into the book; names starting with
	 * "http:", "https:" or "file:" are read as URLs.
	 * 
	 * @param fName the filename to read from
	 * @param options the read options
	 * @return the read results
	 * @throws IOException
	 * @throws SheetException
	 */
	public FilePasswords read( final String fName, final FileOptions options )
		throws IOException, SheetException
	{
		this.getLock();
		try {
			return 
				fName.startsWith( "http:" ) 
					||fName.startsWith( "https:" )
					||fName.startsWith( "file:" )
						? this.readURL( fName, options )
						: this.book().read( fName, options );
		} catch( RuntimeException e) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Reads the specified byte array into the book. 
	 * 
	 * @param bytes the byte array containing the book file data
	 * @return the type of the read file
	 * @throws IOException
	 * @throws SheetException
	 */
	public short readFromBlob( final byte[] bytes )
		throws SheetException, IOException
	{
		this.getLock();
		try {
			return 
				this.book().readFromBlob( bytes );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Reads the specified URL into the book. 
	 * 
	 * @param fileURL the URL of the file to read from
	 * @return the type of the read file
	 * @throws IOException
	 * @throws SheetException
	 */
	public short readURL( final String fileURL ) throws IOException, SheetException
	{
		// The string is parsed with java.net.URL, so a malformed address throws
		// MalformedURLException, which is an IOException. Default read options are used, and only
		// the file type is returned.
		return this.readURL( new URL( fileURL ), new FileOptions()).getFileType();
	}
	
	/**
	 * Reads the specified URL into the book. 
	 * 
	 * @param fileURL the URL of the file to read from
	 * @param options the read options
	 * @return the read results
	 * @throws IOException
	 * @throws SheetException
	 */
	public FilePasswords readURL( final String fileURL, final FileOptions options )
		throws IOException, SheetException
	{
		return this.readURL( new URL( fileURL ), options );
	}
	
	/**
	 * Reads the specified {@code URL} into the book. 
	 * 
	 * @param readFromURL the URL to read from
	 * @param options the read options
	 * @return the read results
	 * @throws IOException
	 * @throws SheetException
	 */
	public FilePasswords readURL( final URL readFromURL, final FileOptions options )
		throws IOException, SheetException
	{
		this.getLock();
		try {
			return (( Workbook ) this.getBook()).read(
				readFromURL.openStream(), 
				ResourceLocator.getARL( readFromURL ),
				options );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Recalculates the book.
	 * 
	 * @throws SheetException
	 */
	public void recalc() throws SheetException
	{
		this.getLock();
		try {
			this.book().recalc();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Releases the lock of the view.
	 */
	public void releaseLock()
	{
		this.sheetView.releaseLock();
	}
	
	/**
	 * Removes the page break at the specified column.
	 *
	 * @param colNumber the specified column
	 * @throws SheetException if a bad column number is passed
	 * @see #addColPageBreak(int)
	 * @see #removeRowPageBreak(int)
	 */
	public void removeColPageBreak( final int colNumber ) throws SheetException 
	{
		CopyUtil.checkCol( colNumber );
		this.getLock();
		try {
			this.printInfo().getColBreaks().remove( colNumber );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Removes the specified graphics object from the current sheet.
	 *
	 * @param objectToRemove the object to remove
	 */
	public void removeObject( final ShapeObject objectToRemove ) 
		throws SheetException
	{
		this.getLock();
		try {
			this.sheet().removeGRObject( objectToRemove );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Removes the page break at the specified row.
	 *
	 * @param rowNbr the specified row
	 * @throws SheetException if a bad row number is passed
	 * @see #addRowPageBreak(int)
	 * @see #removeColPageBreak(int)
	 */
	public void removeRowPageBreak( int rowNbr ) throws SheetException 
	{
		CopyUtil.checkRow( rowNbr );
		this.getLock();
		try {
			this.printInfo().getRowBreaks().remove( rowNbr );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Replaces text using the specified {@code CellSearcher} object.
	 */
	public boolean replace(
		String findMe, String replaceWith, int direction, CellSearcher searcher )
		throws SheetException
	{
		this.getLock();
		try {
			return searcher.replace( 
				findMe, 
				replaceWith, 
				direction );
		} catch( final RuntimeException e ) {
			throw new SheetException( e );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Saves the current view information.
	 */
	public void saveViewInfo()
	{
		this.getLock();
		try {
			this.sheetView.saveViewInfo();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the active cell of the current selection.
	 *
	 * @param rowNumber the specified row
	 * @param colNumber the specified column
	 * @throws SheetException if a bad row or column number is passed
	 * @see #setSelection(int, int, int, int)
	 */
	public void setActiveCell( final int rowNumber, final int colNumber ) 
		throws SheetException
	{
		this.getLock();
		try {
			CopyUtil.checkRowAndCol( rowNumber, colNumber );
			this.selection().setActiveCell(
				rowNumber, 
				colNumber );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the automatic recalculation state of the book.
	 *
	 * @param setAutoRecalc {@code true} to turn automatic calculation on
	 * @see #recalc()
	 */
	public void setAutoRecalc( final boolean setAutoRecalc )
 	{
		this.getLock();
		try {
			this.book().setAutoRecalc( setAutoRecalc );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets formatting properties for a range of cells in the current sheet.
	 *
	 * @param cFormat
	 * @param rowNbr1
	 * @param colN1
	 * @param rowNbr2
	 * @param colNbr2
	 * @throws SheetException
	 */
	public void setCellFormat( final RangeFormat cFormat, 
		int rowNbr1, int colN1, int rowNbr2, int colNbr2 ) throws SheetException
	{
		this.getLock();
		try {
			cFormat.setCellFormats(
				this.sheetImpl(), rowNbr1, colN1, rowNbr2, colNbr2 );
		} finally {
			this.releaseLock();
		}		
	}
	
	/**
	 * Sets formatting properties for a range of cells that may span several
	 * sheets.
	 *
	 * @param cFormat
	 * @param sheetNbr1
	 * @param rowNum1
	 * @param colNbr1
	 * @param sheetNbr2
	 * @param rowNbr2
	 * @param colNbr2
	 * @throws SheetException
	 */
	public void setCellFormat(
		final RangeFormat cFormat, 
		final int sheetNbr1,
		final int rowNum1, final int colNbr1,
		final int sheetNbr2,
		final int rowNbr2, final int colNbr2 )
		throws SheetException
	{
		this.getLock();
		try {
			cFormat.setCellFormats(
				this.book(), 
				sheetNbr1, 
				rowNum1, 
				colNbr1, 
				sheetNbr2, 
				rowNbr2,
				colNbr2 );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Applies cell formatting to the current selection.
	 *
	 * @param cFormat
	 * @throws SheetException
	 */
	public void setCellFormat( final RangeFormat cFormat )  throws SheetException
	{
		this.getLock();
		try {
			cFormat.setCellFormats( this.action());
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Pastes the specified tabbed text at the active cell.
	 *
	 * @param clipText
	 * @throws SheetException
	 */
	public void setClip( String clipText ) throws SheetException 
	{
		this.pasteText( clipText, false  );
	}

	/**
	 * Hides/shows the specified columns.
	 *
	 * @param colMin the first column to hide/show
	 * @param colMax the last column to hide/show
	 * @param hidden whether the columns are hidden
	 * @throws SheetException if a bad column number is passed
	 */
	public void setColHidden( final int colMin, final int colMax, final boolean hidden ) 
		throws SheetException 
	{
		CopyUtil.checkCols( colMin, colMax );
		this.getLock();
		try {
			this.action().setColHidden( colMin, colMax, hidden );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Hides/shows the specified column.
	 *
	 * @param setColToSet the column to hide/show
	 * @param setHidden whether the column is hidden
	 * @throws SheetException if a bad column number is passed
	 */
	public void setColHidden( final int setColToSet, final boolean setHidden ) 
		throws SheetException 
	{
		this.setColHidden( setColToSet, setColToSet, setHidden );
	}
	
	/**
	 * Sets the outline level of the specified columns.
	 *
	 * @param nbrCol1 the first column
	 * @param nbrCol2 the last column
	 * @param level the outline level
	 * @param keepCollapseState passed on with the level
	 * @throws SheetException if a bad column number or outline level is passed
	 */
	public void setColOutlineLevel( 
		final int nbrCol1, final int nbrCol2,
		final int level, final boolean keepCollapseState ) 
		throws SheetException 
	{
		CopyUtil.checkCols( nbrCol1, nbrCol2 );
		CopyUtil.checkOutlineLevel( level, keepCollapseState );
		this.getLock();
		try {
			this.sheet().setColOutlineLevel( 
				nbrCol1, nbrCol2, level, keepCollapseState );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether column summaries come before the detail columns.
	 */
	public void setColSummaryBeforeDetail( final boolean bInput )
	{
		this.getLock();
		try {
			this.sheetImpl().setColSummaryBeforeDetail( bInput );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the width of a range of columns.
	 *
	 * @param colNumberMin the first column to set
	 * @param colNumberMax the last column to set
	 * @param colWidth the new column width
	 * @param bestFit passed on with the width
	 * @throws SheetException
	 */
	public void setColWidth( int colNumberMin, int colNumberMax, int colWidth, boolean bestFit )
		throws SheetException
	{
		CopyUtil.checkCols( colNumberMin, colNumberMax );
		this.getLock();
		try {
			this.action().setColWidth( colNumberMin, colNumberMax, colWidth, bestFit );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the width of the specified column.
	 *
	 * @param colNumber the column to set
	 * @param colWidth the new column width
	 * @throws SheetException
	 */
	public void setColWidth( int colNumber, int colWidth ) 
		throws SheetException
	{
		this.setColWidth( colNumber, colNumber, colWidth, false );
	}
	
	/**
	 * Sets the column widths automatically for the specified range.
	 *
	 * @param rowNbr1 the first row in the range
	 * @param colNbr1 the first column in the range
	 * @param rowNbr2 the last row in the range
	 * @param colNbr2 the last column in the range
	 * @param setAutoFlag passed on to the view
	 * @throws SheetException
	 */
	public void setColWidthAuto( 
		final int rowNbr1, final int colNbr1,
		final int rowNbr2, final int colNbr2, final boolean setAutoFlag )
		throws SheetException
	{
		this.getLock();
		try {
			this.sheetView.setColWidthAuto( rowNbr1, colNbr1, rowNbr2, colNbr2, setAutoFlag );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Sets the conditional formats of the current selection.
	 * 
	 * @see #getConditionalFormats()
	 */
	public void setConditionalFormats( final ConditionalRule2[] conditionalFormats ) 
		throws SheetException
	{
		this.getLock();
		try {
			this.requireAreaSelection();
			this.sheet().setConditionalFormats( 
				conditionalFormats, this.toAreaArray( this.selection().getAreas()));
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the default font name and size, with character set 0.
	 */
	public void setDefaultFont( final String fontName, final int fontSize )
	{
		setDefaultFont( fontName, fontSize, 0 );
	}

	/**
	 * Sets the default font name, size and character set.
	 */
	public void setDefaultFont( String fontName, int nHeight, int iCharSet ) 
	{
		this.getLock();
		try {
			bookImpl().setDefaultFont( fontName, nHeight, iCharSet );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the default font name, keeping the current size and character set.
	 * 
	 * @param fontName the font name
	 */
	public void setDefaultFontName( final String fontName ) 
	{
		this.getLock();
		try {
			// The current size and character set are read through the getters, which take and
			// release the lock again inside this one.
			this.setDefaultFont( fontName, getDefaultFontSize(), getDefaultFontCharSet());
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Defines a name relative to the active cell.
	 *
	 * @param definedName
	 * @param value
	 * @throws SheetException
	 */
	public void setDefinedName( final String definedName, final String value ) 
		throws SheetException
	{
		try {
			this.getLock();
			this.book().setDefinedName( definedName, value, this.sheet(), this.getActiveRow(), this.getActiveCol() );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Enables or disables protection.
	 *
	 * @param enableIt whether protection is enabled
	 */
	public void setEnableProtection( boolean enableIt )
	{
		this.getLock();
		try {
			this.action().setEnableProtection( enableIt );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Changes the protection of the specified sheet.
	 */
	public void setSheetProtection(
		int sheetNbr,
		boolean enable, 
		String password, 
		int settings )
		throws SheetException
	{
		this.getLock();
		try {
			final WorkSheet ws = this.checkSheet( sheetNbr );
			ws.setProtection( enable, password, settings );
			// After the protection changes, the selection rechecks protection and is repainted.
			this.sheetView.getSelection().checkProtection();
			this.sheetView.invalidateSelection();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the entry of the specified cell of the current sheet.
	 * 
	 * @param rowNbr the row of the cell to be set.
	 * @param colNbr the column of the cell to be set.
	 * @param setText the entry to be set.
	 * @throws SheetException
	 */
	public void setEntry( int rowNbr, int colNbr, String setText ) throws SheetException 
	{
		this.getLock();
		try {
			CopyUtil.checkRowAndCol( rowNbr, colNbr );
			this.getCellRangeApi( 
				rowNbr, 
				colNbr )
				.setEntry( setText );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the entry of the specified cell of the specified sheet.
	 */
	public void setEntry( int sheetNbr, int rowNbr, int colNbr, String setText ) 
		throws SheetException 
	{
		this.getLock();
		try {
			// checkCellSheet validates the sheet, row and column before the shared scratch range
			// is touched.
			this.checkCellSheet( sheetNbr, rowNbr, colNbr );
			this.getRangeApiOnSheet( 
				sheetNbr, 
				rowNbr, 
				colNbr )
				.setEntry( setText );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the formula for the specified cell in the current sheet.
	 *
	 * @param rowNbr the specified row
	 * @param colNbr the specified column
	 * @param formula the formula
	 * @throws SheetException if a bad row or column number is passed
	 */
	public void setFormula( final int rowNbr, final int colNbr, final String formula ) 
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNbr, colNbr );
		this.getLock();
		try {
			this.action().setFormula( 
				rowNbr, 
				colNbr, 
				false,
				formula,
				this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the formula for the specified cell in the specified sheet.
	 *
	 * @param sheetNbr the specified sheet
	 * @param rowNbr the specified row
	 * @param colNbr the specified column
	 * @param formula the formula
	 * @throws SheetException if a bad sheet, row or column number is passed
	 * @see #setFormula(int, int, String)
	 */
	public void setFormula( 
		int sheetNbr, 
		int rowNbr, 
		int colNbr, 
		String formula )
		throws SheetException
	{
		CopyUtil.checkRowAndCol( rowNbr, colNbr );
		this.getLock();
		try {
			final WorkSheet ws = this.checkSheet( sheetNbr );
			(( Sheet ) ws).setFormula( 
				rowNbr, 
				colNbr, 
				formula, 
				this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the group name of the book.
	 */
	public void setGroup( String groupName ) throws SheetException 
	{
		this.getLock();
		try {
			this.book().setGroupName( groupName );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Leaves the group of the book, which goes on in a group of its own.
	 */
	public void quitGroup() throws SheetException
	{
		this.setGroup( null );
	}
	
	/**
	 * Enables or disables iterative calculation.
	 *
	 * @param setIterationEnabled whether iterative calculation is enabled
	 */
	public void setIterationEnabled( boolean setIterationEnabled )
	{
		this.getLock();
		try {
			this.book().setIterationEnabled( setIterationEnabled );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the maximum number of iterations of the iterative calculation.
	 *
	 * @param iterationMax int
	 */
	public void setIterationMax( int iterationMax )
	{
		this.getLock();
		try {
			this.book().setIterationMax( iterationMax );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the maximum change between iterations of the iterative calculation.
	 *
	 * @param iterationMaxChange double
	 */
	public void setIterationMaxChange( double iterationMaxChange )
	{
		this.getLock();
		try {
			this.book().setIterationMaxChange( iterationMaxChange );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the specified cell of the current sheet to the numeric value.
	 *
	 * @param rowNbr the specified row
	 * @param colNbr the specified column
	 * @param setNumber the numeric value
	 * @throws SheetException if a bad row or column number is passed
	 * @see #getNumber(int, int)
	 */
	public void setNumber( final int rowNbr, final int colNbr, final double setNumber )
		throws SheetException 
	{
		CopyUtil.checkRowAndCol( rowNbr, colNbr );
		try {
			this.getLock();
			this.action().setNumber( rowNbr, colNbr, setNumber );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the specified cell of the specified sheet to the numeric value.
	 *
	 * @param sheetNbr the index of the sheet
	 * @param rowNbr the specified row
	 * @param colNbr the specified column
	 * @param setNumber the numeric value
	 * @throws SheetException if a bad sheet, row or column number is passed
	 */
	public void setNumber( final int sheetNbr, final int rowNbr, final int colNbr, final double setNumber )
		throws SheetException 
	{
		try {
			this.getLock();
			this.checkCellSheet( sheetNbr, rowNbr, colNbr ).setNumber( rowNbr, colNbr, setNumber );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the value of the active cell. Requires a selection.
	 * 
	 * @param setNumber the numeric value
	 * @throws SheetException
	 * @see #getNumber()
	 */
	public void setNumber( final double setNumber ) throws SheetException
	{
		try {
			this.getLock();
			this.requireSelection();
			this.action().setNumber( 
				this.getActiveRow(), 
				this.getActiveCol(), 
				setNumber );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Sets the number of sheets of the book.
	 *
	 * @param sheetNbr the number of sheets
	 * @throws SheetException
	 * @see #getNumSheets()
	 */
	public void setNumSheets( final int sheetNbr ) throws SheetException
	{
		try {
			this.getLock();
			this.book().checkProhibited( Integer.MIN_VALUE );
			this.book().setNumSheets( sheetNbr );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the print area of the current sheet.
	 *
	 * @param newArea the print area
	 * @throws SheetException
	 */
	public void setPrintArea( final String newArea ) throws SheetException
	{
		try {
			this.getLock();
			this.bookImpl().setPrintArea( this.sheetImpl(), newArea, 
				this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the bottom print margin.
	 *
	 * @param setBottomMargin the bottom margin
	 */
	public void setPrintBottomMargin( final double setBottomMargin )
	{
		this.getLock();
		try {
			this.printInfo().setBottomMargin( setBottomMargin );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the print footer.
	 *
	 * @param setFooter the footer
	 */
	public void setPrintFooter( final String setFooter )
	{
		this.getLock();
		try {
			this.printInfo().setFooter( setFooter );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the footer margin.
	 *
	 * @param setFooterMargin the footer margin
	 */
	public void setPrintFooterMargin( final double setFooterMargin )
	{
		this.getLock();
		try {
			this.printInfo().setFooterMargin( setFooterMargin );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Turns gridline printing on or off.
	 *
	 * @param setPrintGridLines whether gridlines will print
	 */
	public void setPrintGridLines( final boolean setPrintGridLines )
	{
		this.getLock();
		try {
			this.printInfo().setShowGridLines( setPrintGridLines );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether printing is centered horizontally.
	 *
	 * @param setPrintHCenter whether printing is centered horizontally
	 */
	public void setPrintHCenter( final boolean setPrintHCenter )
	{
		this.getLock();
		try {
			this.printInfo().setHCenter( setPrintHCenter );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the print header.
	 *
	 * @param header the header
	 */
	public void setPrintHeader( final String header )
	{
		this.getLock();
		try {
			this.printInfo().setHeader( header );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the header margin.
	 *
	 * @param setMargin the header margin
	 */
	public void setPrintHeaderMargin( final double setMargin )
	{
		this.getLock();
		try {
			this.printInfo().setHeaderMargin( setMargin );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the orientation to landscape (when {@code true}) or portrait
	 * (when {@code false}).
	 *
	 * @param setPrintLandscape whether to print in landscape mode
	 */
	public void setPrintLandscape( final boolean setPrintLandscape )
	{
		this.getLock();
		try {
			this.printInfo().setLandscape( setPrintLandscape );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the left print margin.
	 *
	 * @param setMargin the left margin
	 */
	public void setPrintLeftMargin( final double setMargin )
	{
		this.getLock();
		try {
			this.printInfo().setLeftMargin( setMargin );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets whether pages are printed left to right.
	 *
	 * @param setPrintLeftToRight whether pages are printed left to right
	 * @see #isPrintLeftToRight()
	 */
	public void setPrintLeftToRight( final boolean setPrintLeftToRight )
	{
		this.getLock();
		try {
			this.printInfo().setLeftToRight( setPrintLeftToRight );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether printing is done without colors.
	 *
	 * @param setNoColor {@code true} if printing is to be done without colors
	 */
	public void setPrintNoColor( final boolean setNoColor )
	{
		this.getLock();
		try {
			this.printInfo().setNoColor( setNoColor );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the number of copies to print.
	 *
	 * @param copies the number of copies to print
	 */
	public void setPrintNumberOfCopies( final int copies )
	{
		this.getLock();
		try {
			this.printInfo().setNumCopies( copies );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the paper size constant.
	 *
	 * @param setPrintPaperSize the paper size constant
	 * @throws SheetException
	 */
	public void setPrintPaperSize( final short setPrintPaperSize ) throws SheetException
	{
		this.getLock();
		try {
			this.printInfo().setPaperSize( setPrintPaperSize );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the width and height of the paper.
	 *
	 * @param width the width of the paper
	 * @param height the height of the paper
	 * @throws SheetException
	 */
	public void setPrintPaperSize( final int width, final int height)
		throws SheetException
	{
		this.getLock();
		try {
			this.printInfo().setPaperSize( width, height );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the right print margin.
	 *
	 * @param setMargin the right margin
	 * @see #getPrintRightMargin
	 */
	public void setPrintRightMargin( final double setMargin )
	{
		this.getLock();
		try {
			this.printInfo().setRightMargin( setMargin );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether row and column headings will print.
	 *
	 * @param setPrintRowHeading whether headings are printed
	 */
	public void setPrintRowHeading( final boolean setPrintRowHeading )
	{
		this.getLock();
		try {
			this.printInfo().setHeadingFlags( setPrintRowHeading, setPrintRowHeading );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the print scale percentage.
	 *
	 * @param setPrintScale the print scale in the range 10..400
	 *
	 * @throws SheetException if the scale is out of range
	 */
	public void setPrintScale( final int setPrintScale )
		throws SheetException
	{
		// The valid range is 10..400 inclusive, and it is checked before the lock is taken.
		if( setPrintScale < 10 || setPrintScale > 400 )
			throw new StringException();
		this.getLock();
		try {
			this.printInfo().setScale( setPrintScale );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the number of pages to fit horizontally.
	 *
	 * @param setPages the number of pages, not negative
	 * @throws SheetException
	 */
	public void setPrintScaleFitHPages( 
		final int setPages )
		throws SheetException
	{
		// Zero is accepted; only negative page counts throw.
		if( setPages < 0 )
			throw new StringException();
		this.getLock();
		try {
			this.printInfo().setFitWidth(
				setPages );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether printing is scaled to fit the page.
	 *
	 * @param setScaleFitToPage whether printing is scaled to fit the page
	 * @see #setPrintScaleFitHPages( int )
	 * @see #setPrintScaleFitVPages( int )
	 */
	public void setPrintScaleFitToPage( final boolean setScaleFitToPage )
	{
		this.getLock();
		try {
			this.printInfo().setFitToPage( setScaleFitToPage );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the number of pages to fit vertically.
	 *
	 * @param setPages the number of pages, not negative
	 * @throws SheetException
	 */
	public void setPrintScaleFitVPages( 
		final int setPages )
		throws SheetException
	{
		if( setPages < 0 )
			throw new StringException();
		this.getLock();
		try {
			this.printInfo().setFitHeight(
				setPages );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the rows and/or columns to repeat on each printed page.
	 *
	 * @param newTitles the print titles
	 * @throws SheetException
	 */
	public void setPrintTitles( final String newTitles )
		throws SheetException
	{
		this.getLock();
		try {
			this.bookImpl().setPrintTitles( this.sheetImpl(), newTitles,
				this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the top print margin.
	 *
	 * @param setMargin the top margin
	 */
	public void setPrintTopMargin( final double setMargin )
	{
		this.getLock();
		try {
			printInfo().setTopMargin( setMargin );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether printing is centered vertically.
	 *
	 * @param b whether printing is centered vertically
	 */
	public void setPrintVCenter( final boolean b )
	{
		this.getLock();
		try {
			this.printInfo().setVCenter( b );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the row height of the specified rows.
	 *
	 * @param rowNbr1
	 * @param rowNbr2
	 * @param rowHeight
	 * @param automaticAdjustmentForcedByUser
	 * @param resetAutoHeight
	 * @throws SheetException
	 */
	public void setRowHeight( 
		final int rowNbr1, final int rowNbr2, 
		final int rowHeight,
		final boolean automaticAdjustmentForcedByUser,
		final boolean resetAutoHeight )
		throws SheetException
	{
		CopyUtil.checkRows( rowNbr1, rowNbr2 );
		this.getLock();
		try {
			this.action().setRowHeight( rowNbr1, rowNbr2, rowHeight, automaticAdjustmentForcedByUser, resetAutoHeight );
		} finally {
			this.releaseLock();			
		}
	}
	
	/**
	 * Sets the row height of the specified row.
	 *
	 * @param rowNbr
	 * @param rowHeight
	 * @throws SheetException
	 */
	public void setRowHeight( 
		final int rowNbr, final int rowHeight )
		throws SheetException
	{
		this.setRowHeight( rowNbr, rowNbr, rowHeight, false, false );
	}
		
	/**
	 * Sets whether the height of the specified row is automatic; the height
	 * itself is passed as -1.
	 *
	 * @param rowNbr
	 * @param automaticAdjustmentForcedByUser
	 * @throws SheetException
	 */
	public void setRowHeightAutomatic( 
		final int rowNbr,
		final boolean automaticAdjustmentForcedByUser )
		throws SheetException
	{
		// A height of -1 is passed, with the flag given as resetAutoHeight.
		// automaticAdjustmentForcedByUser is always false here.
		this.setRowHeight( rowNbr, rowNbr, -1, false, automaticAdjustmentForcedByUser  );
	}
		
	/**
	 * Hides or shows the specified range of rows.
	 *
	 * @param rowNumberMin the first row
	 * @param rowNumberMax the last row
	 * @param hidden {@code true} for hidden, {@code false} for visible
	 * @throws SheetException if a bad row number is passed
	 * @see #isRowHidden(int)
	 */
	public void setRowHidden( final int rowNumberMin, final int rowNumberMax, final boolean hidden ) 
		throws SheetException
	{
		CopyUtil.checkRows( rowNumberMin, rowNumberMax );
		this.getLock();
		try {
			this.action().setRowHidden( rowNumberMin, rowNumberMax, hidden );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Hides or shows the specified row.
	 *
	 * @param rowNbr the row to hide or show
	 * @param hidden {@code true} for hidden, {@code false} for visible
	 * @throws SheetException if a bad row number is passed
	 * @see #isRowHidden(int)
	 */
	public void setRowHidden( final int rowNbr, boolean hidden ) throws SheetException 
	{
		this.setRowHidden( rowNbr, rowNbr, hidden );
	}
	
	/**
	 * Sets the outline level of the specified rows.
	 *
	 * @param nbrRow1 the first row
	 * @param nbrRow2 the last row
	 * @param level the outline level
	 * @param keepCollapseState passed on with the level
	 * @throws SheetException if a bad row number or outline level is passed
	 */
	public void setRowOutlineLevel(
		final int nbrRow1, final int nbrRow2,
		final int level, final boolean keepCollapseState ) 
		throws SheetException 
	{
		CopyUtil.checkRows( nbrRow1, nbrRow2 );
		CopyUtil.checkOutlineLevel( level, keepCollapseState );
		this.getLock();
		try {
			this.sheet().setRowOutlineLevel( 
				nbrRow1, nbrRow2, level, keepCollapseState );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether row summaries come before the detail rows.
	 */
	public void setRowSummaryBeforeDetail( final boolean bInput )
	{
		this.getLock();
		try {
			this.sheetImpl().setRowSummaryBeforeDetail( bInput );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Selects the specified range in the current sheet.
	 *
	 * @param cr the range to select
	 * @see #setSelection(String)
	 */
	public void setSelection( final CellRange4 cr ) throws SheetException 
	{
		this.getLock();
		try {
			this.setSelection( cr.getRow1(), cr.getCol1(), cr.getRow2(), cr.getCol2());
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Selects the cells described by the specified text.
	 * 
	 * @param selectionArea the ranges to select
	 * @see #setSelection(CellRange4)
	 */
	public void setSelection( final String selectionArea )  throws SheetException 
	{
		this.getLock();
		try {
			this.sheetView.setSelection( selectionArea, this.getBook().getGroup().getBasicLocaleInfo( 536870912 ));
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Selects the specified range; its top-left cell becomes the active cell.
	 *
	 * @param startRow int
	 * @param startCol int
	 * @param endRow int
	 * @param endCol int
	 */
	public void setSelection( 
		final int startRow, final int startCol, 
		final int endRow, final int endCol )
		throws SheetException
	{
		this.getLock();
		try {
			CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
			// The top-left cell becomes the active cell, and noScroll is true, so the view does
			// not scroll.
			this.applySelection( 
				startRow, startCol, endRow, endCol, startRow, startCol, true );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Replaces the selection with the areas of the specified range; its
	 * sheets are cleared from the selection.
	 *
	 * @param cr the range to select
	 */
	public void setSelectedCells( final CellRange3 cr )
	{
		// Areas are copied from cr. Its sheets are then cleared between a begin and end sheet
		// refresh.
		SelectionModel selectionModel = this.selection();
		selectionModel.copy( cr, getBook().getNullCopyInfo());
		selectionModel.beginSheetRefresh();
		selectionModel.clearSheets();
		selectionModel.endSheetRefresh();
	}

	/**
	 * Sets the current sheet.
	 *
	 * @param setActiveSheet the number of the new current sheet
	 * @see #getSheet()
	 */
	public void setSheet( final int setActiveSheet ) throws SheetException 
	{
		this.getLock();
		try {
			this.sheetView.setSheet( 
				this.checkSheet( setActiveSheet ));
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the name of the specified sheet.
	 *
	 * @param worksheetIndex the specified sheet (0-based)
	 * @param setName the new name
	 * @throws SheetException 
	 * @see #getSheetName(int)
	 */
	public void setSheetName( final int worksheetIndex, final String setName ) throws SheetException 
	{
		this.getLock();
		try {
			this.book().checkProhibited( Integer.MIN_VALUE );
			this.checkSheet( worksheetIndex ).setName( setName );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets whether column headings are shown.
	 *
	 * @param setShowColHeading
	 */
	public void setShowColHeading( final boolean setShowColHeading )
	{
		this.getLock();
		try {
			this.sheetViewInfo().setShowColHeading( setShowColHeading );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether the edit bar is shown.
	 *
	 * @param setEditBar
	 */
	public void setShowEditBar( final boolean setEditBar )
	{
		this.getLock();
		try {
			this.viewInfo().setShowEditBar( setEditBar );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Turns gridlines on or off.
	 *
	 * @param setGridLines {@code true} to turn on gridlines
	 */
	public void setShowGridLines( final boolean setGridLines )
	{
		this.getLock();
		try {
			this.sheetViewInfo().setShowGridLines( setGridLines );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the visible state of the horizontal scrollbar.
	 *
	 * @param setScrollBar the visible state
	 */
	public void setShowHScrollBar( final short setScrollBar ) throws SheetException
	{
		CopyUtil.checkOffOnAuto( setScrollBar );
		this.getLock();
		try {
			this.sheetViewInfo().setShowHScrollbar( setScrollBar );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether outlines are shown.
	 */
	public void setShowOutlines( final boolean setOutline )
	{
		this.getLock();
		try {
			this.sheetViewInfo().setShowOutlines( setOutline );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets whether row headings are shown.
	 *
	 * @param v {@code true} to show row headings
	 */
	public void setShowRowHeading( final boolean v )
	{
		this.getLock();
		try {
			this.sheetViewInfo().setShowRowHeading( v );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets whether zero values are shown.
	 * 
	 * @param v {@code true} makes zeroes visible
	 */
	public void setShowZeroValues( final boolean v )
	{
	    this.getLock();
		try {
			this.sheetViewInfo().setShowZeroValues( v );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the visible state of the sheet tabs.
	 *
	 * @param setSheetTabs the visible state
	 */
	public void setShowTabs( final short setSheetTabs ) throws SheetException
	{
		CopyUtil.checkOffOnAuto( setSheetTabs );
		this.getLock();
		try {
			this.viewInfo().setShowTabs( setSheetTabs );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Sets the visible state of the vertical scrollbar.
	 *
	 * @param setScrollBar the visible state
	 * @throws SheetException
	 * @see #setShowHScrollBar(short)
	 */
	public void setShowVScrollBar( final short setScrollBar ) throws SheetException
	{
		CopyUtil.checkOffOnAuto( setScrollBar );
		this.getLock();
		try {
			this.sheetViewInfo().setShowVScrollbar( setScrollBar );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Enters tabbed text into the current sheet starting at the specified
	 * row and column.
	 * 
	 * @param startRow the first row of the range to write into
	 * @param startCol the first column of the range to write into
	 * @param unformatted passed on to the sheet
	 * @param tabbedText the tabbed text
	 * @throws SheetException
	 * @return the range of pasted cells
	 */
	public CellRange4 setTabbedText( 
		final int startRow,
		final int startCol,
		final boolean unformatted,
		final String tabbedText ) 
		throws SheetException
	{
		CopyUtil.checkRowAndCol( startRow, startCol );
		this.getLock();
 		try {
			final Sheet sheet = this.sheetImpl();
			final CellRange4 cr =
				new CellRange4( startRow, startCol, sheet );
			sheet.setClipText( 
				tabbedText, cr, unformatted, !unformatted );
			return cr;
		} finally {
			this.releaseLock();
		}
	}

	private void wrapTextIfMultiline( final int sheetNbr, final int rowIndex, final int colIndex, final String setText ) throws SheetException
	{
		// text with line breaks gets word wrap on its cell
	    if( setText != null && setText.indexOf( "\n" ) >= 0) {
	    	// The cell's current format is read, word wrap is turned on, and the format is written
	    	// back to that one cell. Only "\n" triggers this.
	    	final RangeFormat cFormatFormat =
				this.checkCellSheet( sheetNbr, rowIndex, colIndex ).getCellFormat( rowIndex, colIndex, rowIndex, colIndex );
			cFormatFormat.getAlignFormat().setWordWrap( true );
			setCellFormat( cFormatFormat, sheetNbr, rowIndex, colIndex, sheetNbr, rowIndex, colIndex );
	    }
	}
	
	/**
	 * Sets the text of a cell of the specified sheet; text with line breaks
	 * turns on word wrap for the cell.
	 * 
	 * @param sheetNbr the specified sheet
	 * @param setRowNo the specified row
	 * @param setColNo the specified column
	 * @param setText the text to set in the specified cell
	 * @throws SheetException if a bad sheet, row or column number is passed
	 * @see #getText(int, int, int)
	 */
	public void setText( 
		final int sheetNbr,
		final int setRowNo, final int setColNo, final String setText ) 
		throws SheetException 
	{
		try {
			this.getLock();
			this.checkCellSheet( sheetNbr, setRowNo, setColNo )
				.setText( setRowNo, setColNo, setText );
			this.wrapTextIfMultiline(sheetNbr, setRowNo, setColNo, setText);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the text of a cell of the current sheet; text with line breaks
	 * turns on word wrap for the cell.
	 * 
	 * @param setRowNo the specified row
	 * @param setColNo the specified column
	 * @param setText the text to set in the specified cell
	 * @throws SheetException if a bad row or column number is passed
	 * @see #getText(int, int)
	 */
	public void setText( 
		final int setRowNo, final int setColNo, final String setText ) throws SheetException 
	{
		CopyUtil.checkRowAndCol( setRowNo, setColNo );
		try {
			this.getLock();
			this.action().setText( setRowNo, setColNo, setText );
			// wrapTextIfMultiline takes a sheet number, so the current sheet's index is looked up.
			this.wrapTextIfMultiline(this.getSheet(), setRowNo, setColNo, setText);
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the text selection of the view.
	 */
	public void setTextSelection(
		final int absoluteRowIdx,
		final int absoluteColIdx )
		throws SheetException
	{
		try {
			this.getLock();
			this.sheetView.setTextSelection(
				absoluteRowIdx, absoluteColIdx );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the view scale of the current sheet and of the other sheets the
	 * action iterates over.
	 * @param value the scale in the range 10..400
	 */
	public void setViewScale( final int value )
		throws SheetException
	{
		if( value < 10 || value > 400 )
			throw new StringException();
		try {
			this.getLock();
			// The current sheet's view scale is set directly. The loop below covers the other
			// sheets the action iterates over and skips the current one.
			this.sheetViewInfo().setScale( 
				value );
			final SheetAction actions = this.action();
			final WorkSheet ws = this.sheet();
			actions.start();
			while( actions.getNext())
				if( actions.sheet != ws )
					actions.sheet
						.findSheetViewInfo( 
							actions.bookView ).setScale( value );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the workbook name.
	 */
	public void setWorkbookName( final String value ) 
	{
		try {
			this.getLock();
			this.book().setName( value );
		} finally {
			this.releaseLock();
		}
	}
		
	/**
	 * Makes the active cell visible.
	 *
	 * @throws SheetException
	 */
	public void showActiveCell() throws SheetException
	{
		try {
			this.getLock();
			// getRow and getCol both require a selection, so with nothing selected this throws
			// NoSelectionException.
			this.sheetView.showCell(
				this.getRow(), 
				this.getCol());
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sorts the specified range of cells.
	 *
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param ascending
	 * @param sortKey
	 * @throws SheetException
	 */
	public void sort( 
		final int startRow, final int startCol, 
		final int endRow, final int endCol,
		final boolean ascending, final int[] sortKey )
		throws SheetException
	{
		CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
		try {
			this.getLock();
			this.sheet().sort( 
				startRow, 
				startCol, 
				endRow,
				endCol,
				ascending, 
				sortKey );
		} finally {
			this.releaseLock();
		}
	}
	/**
	 * Sorts the specified range of cells by up to three keys; the keys
	 * before the first zero key are used.
	 *
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param ascending
	 * @param key1
	 * @param key2
	 * @param key3
	 * @throws SheetException
	 */
	public void sort3( 
		final int startRow, final int startCol, 
		final int endRow, final int endCol, final boolean ascending, 
		final int key1, final int key2, final int key3 )
		throws SheetException
	{
		CopyUtil.checkRowsAndCols( startRow, startCol, endRow, endCol );
		this.getLock();
		try {
			int nbrKeys = 0;
			final int[] sortKeys = new int[ 3 ];
			sortKeys[ 0 ] = key1;
			sortKeys[ 1 ] = key2;
			sortKeys[ 2 ] = key3;
			// Keys are counted up to the first zero. (3, 0, 5) uses one key and ignores 5, and (0,
			// …) uses none.
			for( nbrKeys = 0; nbrKeys < 3; nbrKeys++ )
				if( sortKeys[ nbrKeys ] == 0 )
					break;
			this.sheetImpl().sort( 
				startRow, 
				startCol, 
				endRow,
				endCol,
				ascending, 
				sortKeys, 
				nbrKeys );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Removes frozen panes, if any.
	 */
	public void unfreezePanes()
	{
		try {
			this.getLock();
			if( this.sheetViewInfo().isFrozenPanes())
				this.sheetView.unfreeze();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Writes the book to the specified file in the specified file type.
	 *
	 * @param fName
	 * @param fileTypeNbr
	 * @throws IOException
	 * @throws SheetException
	 */
	public void write( final String fName, final short fileTypeNbr )  
		throws IOException, SheetException
	{
		this.write( fName, new WriteOptions( fileTypeNbr ));
	}
	
	/**
	 * Writes the book to the specified file with the specified options.
	 *
	 * @param fName
	 * @param options
	 * @throws IOException
	 * @throws SheetException if the file type is not supported
	 */
	public void write( 
		final String fName, 
		final WriteOptions options ) 
		throws IOException, SheetException
	{
		// The file type is validated before the lock is taken, so an unsupported type fails before
		// anything is written.
		this.checkFileType( options.fileFormat );
		try {
			this.getLock();
			this.book().write( 
				this.sheet(), 
				fName, 
				options );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Writes the book to the specified stream in the specified file type.
	 * 
	 * @param outputStream
	 * @param fileTypeNbr
	 * @throws IOException
	 * @throws SheetException
	 */
	public void write( 
		final OutputStream outputStream, final short fileTypeNbr )
		throws IOException, SheetException
	{
		this.write( outputStream, new WriteOptions( fileTypeNbr ));
	}
	
	/**
	 * Writes the book to the specified stream with the specified options.
	 * 
	 * @param outputStream
	 * @param options
	 * @throws IOException
	 * @throws SheetException if the file type is not supported
	 */
	public void write( 
		final OutputStream outputStream, final WriteOptions options )
		throws IOException, SheetException
	{
		this.checkFileType( options.fileFormat );
		try {
			this.getLock();
			this.book().write( 
				this.sheet(), 
				outputStream, 
				options );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Writes the book to a byte array in file type 11. 
	 * 
	 * @throws IOException
	 * @throws SheetException
	 * @return the byte array containing the book file data
	 */
	public byte[] writeToBlob() 
		throws IOException, SheetException
	{
		return this.writeToBlob( 
			new WriteOptions( /* fileType */( short )11 ));
	}
	
	/**
	 * Writes the book to a byte array. 
	 * 
	 * @param options
	 * @throws IOException
	 * @throws SheetException
	 * @return the byte array containing the book file data
	 */
	public byte[] writeToBlob( final WriteOptions options )
		throws IOException, SheetException
	{
		this.getLock();
		try {
			return this.book().writeToBlob( this.sheet(), options );
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Sets the book protection.
	 */
	public void setBookProtection(
		final boolean enable,
		final String password,
		final int settings )
		throws SheetException
	{
		this.getLock();
		try {
			this.book().setProtection( enable, password, settings );
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Sets the selection to the specified range and active cell.
	 *
	 * @param row1 the top row of the range
	 * @param col1 the left column of the range
	 * @param row2 the bottom row of the range
	 * @param col2 the right column of the range
	 * @param activeRow the row of the active cell
	 * @param activeCol the column of the active cell
	 * @param noScroll if {@code false}, the active cell is scrolled into view
	 */
	void applySelection( 
		int row1, int col1, 
		int row2, int col2,
		int activeRow, int activeCol,
		boolean noScroll )
	{
		// The active cell position is given for both pairs of active-cell arguments.
		this.selection().setSelection(
			row1, 
			col1, 
			row2, 
			col2,
			activeRow, 
			activeCol,
			activeRow, 
			activeCol );
		// setSelection(int, int, int, int) passes noScroll as true, so only other callers scroll
		// to the active cell.
		if( !noScroll )
			this.sheetView.showCell(
	        	this.getActiveRow(), 
	        	this.getActiveCol());
	}
	
	/**
	 * @return the current sheet
	 */
	public final WorkSheet sheet()
	{
		return this.sheetView.getSheet();
	}

	/**
	 * @return the current sheet as {@code Sheet}
	 */
	public final Sheet sheetImpl()
	{
		return this.sheetView.getSheet();
	}
		
	/**
	 * @return the controller
	 */
	public final SheetController controller()
	{
		return controller;
	}
	
	/**
	 * @return the selection of the current sheet
	 */
	public final SelectionModel selection()
	{
		return this.sheetView.getSelection();
	}
	
	/**
	 * @return the action of the controller
	 */
	public final SheetAction action()
	{
		return this.controller.getAction();
	}
	
	public final SheetBook book()
	{
		return this.sheetView.getBook();
	}
	
	public final Workbook bookImpl()
	{
		return this.sheetView.getBook();
	}
	
	/**
	 * @return the current sheet view information
	 */
	public final SheetViewState sheetViewInfo() 
	{
		return sheetView.getSheetViewInfo();
	}

	final WorkbookViewState viewInfo()
	{
		return this.sheetView.getBookViewInfo();
	}

	/**
	 * @return the print settings of the current sheet
	 */
	public final PageHeaderFooter printInfo()
	{
		return this.sheetImpl().getPrintInfo();
	}

	/**
	 * Throws if there is currently no area selected.
	 */
	void requireSelection() throws NoSelectionException {
		// requireSelection and requireAreaSelection perform the same test.
		if( this.selection().getAreaCount() == 0 ) {
			throw new NoSelectionException();
		}
	}

	/**
	 * Throws if there is currently no area selected.
	 */
	void requireAreaSelection() throws NoSelectionException
	{
		if( this.selection().getAreaCount() == 0 ) {
			throw new NoSelectionException();
		}
	}

	/**
	 * Checks the specified sheet number.
	 *
	 * @param indexOfCurrentSheet the sheet number to check
	 * @return the sheet
	 * @throws StringException if the sheet number is invalid
	 */
	public WorkSheet checkSheet( final int indexOfCurrentSheet ) 
		throws StringException
	{
		// Sheet numbers are 0-based and must be below the current sheet count; otherwise
		// StringException is thrown.
		if( indexOfCurrentSheet < 0
			|| indexOfCurrentSheet >= this.book().getSheetCount()) {
			throw new StringException();
		}
		return this.book().getSheet( indexOfCurrentSheet );
	}

	/**
	 * Checks the specified sheet number and cell position.
	 * 
	 * @return the sheet
	 */
	WorkSheet checkCellSheet(
		final int indexOfCurrentSheet, final int row, final int col ) throws SheetException
	{
		if( indexOfCurrentSheet < 0
			|| indexOfCurrentSheet >= this.book().getSheetCount()) {
			throw new StringException();
		}
		// Rows 0..1073741823 and columns 0..32767 are accepted; anything outside throws code 7.
		if( row < 0 || row > 1073741823
			|| col < 0 || col > 32767 ) 
			throwException(( short )7 );
		return this.book().getSheet( indexOfCurrentSheet );
	}

	/**
	* Checks the specified range of sheet numbers.
	*
	* @param from start of the range
	* @param nThruhPageNumber end of the range
	* @throws GenericNumberType if the range is invalid
	*/
	public void checkSheets( final int from, final int nThruhPageNumber ) throws GenericNumberType
	{
		// The range is inclusive at both ends and must not be reversed. From 1 to 1 checks a
		// single sheet, while from 3 to 2 throws.
		if( from < 0
			|| nThruhPageNumber >= this.book().getSheetCount()
			|| from > nThruhPageNumber ) {
			throw new GenericNumberType();
		}
	}

	/**
	 * @return the cleared internal character buffer
	 */
	public final FormatBuffer getAPICharBuffer()
	{
		// All text getters share this one buffer. Each clears it, fills it and converts it to a
		// String before the lock is released.
		apiCharBuffer.clear();
		return apiCharBuffer;
	}

	final FilterableSheet getCellRangeApi( int row, int col )
	{
		// scratchRange is shared by both range helpers and overwritten on every call. The returned
		// object is used at once by setEntry while the lock is still held.
		sheetView.fillRange( 
			scratchRange, 
			false,
			true , 
			false, 
			false );
		// The view's areas are replaced by the single target cell.
		scratchRange.clearAreas();
		scratchRange.add( row, col );
		return scratchRange.getRangeAPI();
	}
	
	final FilterableSheet getRangeApiOnSheet( final int nbrSheet, final int rowIdx, final int colIdx )
	{
		return this.getRangeApiForSheet( 
			this.getBook().getSheet( nbrSheet ), rowIdx, colIdx );
	}

	final FilterableSheet getRangeApiForSheet( 
		WorkSheet ws, int rowIdx, int colIdx )
	{
		sheetView.fillRange( 
			scratchRange, 
			false,
			false, 
			false, 
			false );
		// The view's sheets are replaced by the requested sheet, so the entry lands there instead
		// of on the current sheet.
		scratchRange.clearSheets();
		scratchRange.add( Sheet.fromAPI( ws ));
		scratchRange.clearAreas();
		scratchRange.add( rowIdx, colIdx );
		return scratchRange.getRangeAPI();
	}

	String formattedTextOf( WorkSheet ws, int rowIdx, int colIdx ) throws SheetException 
	{
		CopyUtil.checkRowAndCol( rowIdx, colIdx );
		return ws.getFormattedText( rowIdx, colIdx );
	}

	String formulaOf( WorkSheet ws, int row, int col, NumberFormatSettings numberFormatSettings ) throws SheetException
	{
		CopyUtil.checkRowAndCol( row, col );
		return (( Sheet ) ws ).getFormula( row, col, numberFormatSettings );
	}
	
	/**
	 * Pastes tabbed text at the active cell and selects the pasted range.
	 */
	void pasteText( final String tabbedText, boolean formattingConverted ) throws SheetException
	{
		this.getLock();
		try {
			this.requireSelection();
			// The pasted range becomes the new selection, with its top-left cell active.
			this.setSelection( 
				this.setTabbedText( 
					this.getActiveRow(), 
					this.getActiveCol(), 
					formattingConverted, 
					tabbedText ));
		} finally {
			this.releaseLock();
		}
	}
	
	public static void throwException( final short exceptionCode ) throws SheetException
	{
		throw new SheetException( exceptionCode );
	}
	
	/**
	 * Throws unless the specified file type is one that can be written.
	 */
	void checkFileType( short fileType ) throws SheetException {
		// These are the twelve file types accepted for writing; any other value throws
		// StringException.
		if( fileType != 5
			&& fileType != 12
			&& fileType != 13
			&& fileType != 17
			&& fileType != 18
			&& fileType != 4
			&& fileType != 11
			&& fileType != 14
			&& fileType != 3
			&& fileType != 6
			&& fileType != 15
			&& fileType != 16 ) {
			throw new StringException();
		}
	}


	/**
	 * Searches the other books of the cache for a book engine with the same
	 * file name as this one and attaches to it.
	 * 
	 * @return {@code true} if a book was found and attached
	 */
	public boolean attachToFileName( String setFileName )
			throws SheetException {
		Workbook owner = bookImpl();
		// Every book in the shared cache except this one is searched. The first listener whose
		// engine has a non-null file name equal to setFileName is attached, and the search stops.
		for( int idx = 0; idx < owner.m_cache.getBookCount(); idx++) {
			Workbook otherBook = owner.m_cache.getBook( idx );
			if( otherBook != owner ) {
				for( int listeners = 0; listeners < otherBook.getBookListenerCount(); listeners++) {
					BookEngine otherHost = (BookEngine) otherBook.getBookListener( listeners ).getBookModel();
					if( otherHost != null && null != otherHost.getFileName()
							&& otherHost.getFileName().equals( setFileName )) {
						attach( otherHost );
						return true;
					}
				}
			}
		}
		return false;
	}

	public Hyperlink addHyperlink( final int sheetNbr,
			final int rowIndex, final int colIndex,
			final int bottomRow, final int rightCol, final String displayText,
			final int type, final String param )
					throws SheetException {
		this.getLock();
		try {
			final WorkSheet ws = this.checkSheet( sheetNbr );
			return (( Sheet ) ws ).addHyperlink(
				rowIndex, colIndex, bottomRow, rightCol, displayText, type, param );
		} finally {
			this.releaseLock();
		}
	}

	public HyperlinkInfo[] getHyperlinks( int nbrSheet ) throws SheetException {
		this.getLock();
		try {
			return this.checkSheet( nbrSheet ).getHyperlinks();
		} finally {
			this.releaseLock();
		}
	}

	public HyperlinkInfo[] getHyperlinks( 
		final int startRow, final int startCol, 
		final int endRow, final int endCol )
	{
		this.getLock();
		try {
			final HyperlinkCollection coll = 
				this.getSSView().getSheet().getHyperlinks(
					startRow, startCol, endRow, endCol );
			// When there is no hyperlink collection, this returns null rather than an empty array.
			if( coll == null )
				return null;
			final HyperlinkInfo[] ret = 
				new HyperlinkInfo[coll.getHyperlinkCount()];
			for( int i = 0; i < ret.length; i++ ) 
				ret[ i ] =
					coll.getHyperlink( i ).getAPI();
			return ret;
		} finally {
			this.releaseLock();
		}
	}

	public void removeHyperlink( HyperlinkInfo hyperItem ) throws SheetException {
		this.getLock();
		try {
			final Hyperlink cHyper = 
				Hyperlink.fromAPI( hyperItem );
			cHyper.getSheet().removeHyperlink( cHyper );
		} finally {
			this.releaseLock();
		}
	}
	
	/** 
	 * Releases the drawing model; it is created again on next use.
	 */
	public void clearDrawingModel()
	{
		drawingModel = null;
	}

	/** 
	 * @return the drawing model, created on first use
	 */
	public DrawingModel getDrawingModelImpl()
	{
		// The model is created on first use from the client view. clearDrawingModel drops it, so
		// the next call builds a new one.
		if( drawingModel == null )
			drawingModel = new SheetDrawingModel( this.getSSView());
		return drawingModel;
	}
	
	public Object getAPIObject( Object query )
	{
		Object retVal = null;
	
		// Passing the controller as the query returns this engine. Other queries reach the drawing
		// only when the book has a drawing group; otherwise the result is null.
		if( query == controller ) {
		   retVal = this;
		} else if( this.hasDrawing()) {
			retVal =
				this.getDrawing().getDrawingModelImpl().getAPIObject( query );
		}
		return retVal;
	}
	
	public PivotView getPivotRangeModel()
	{
		this.getLock();
		try {
			// The provider is created once, under the lock, and reused afterwards.
			if( this.pivotProvider == null ) 
 				this.pivotProvider = 
 					new PivotRangeApiProvider( this );
 			return this.pivotProvider.getAPI();
		} finally {
			this.releaseLock();
		}
	}
	
	/**
	 * Moves the specified sheet within the book view.
	 */
	public void moveSheet(int sourceSheetIdx) throws StringException
	{
		this.getLock();
		try {
			this.bookImpl().moveSheet( 
				sourceSheetIdx, this.getBookView());
		} finally {
			this.releaseLock();
		}
 	}

	/**
	 * Copies the specified sheet within the book view.
	 */
	public void copySheet( int sourceSheetIdx ) throws StringException
	{
		this.getLock();
		try {
			this.bookImpl().copySheet(
				sourceSheetIdx, this.getBookView());
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Returns the book view of this {@code BookEngine}.
	 */
	public WorkbookView getBookView()
	{
	    return getBookViewInfo().getAPI();
	}
	
    /**
     * Adds the specified validation to the areas of the current selection.
     */
	public void setDataValidation( DataValidation dataValidationTemplate ) throws SheetException {
		this.getLock();
		try {
			this.requireAreaSelection();
			this.sheetImpl().addValidation( 
				dataValidationTemplate, this.toAreaArray( this.selection().getAreas()));
		} finally {
			this.releaseLock();
		}
	}

    /**
     * Adds the specified validation to the specified cell.
     */
    public void setDataValidation( int rowIdx0, int colIdx0, DataValidation dataValidationTemplate ) throws SheetException {
    	this.sheetImpl().addValidation( dataValidationTemplate, rowIdx0, colIdx0 );
	}

    /**
     * Creates a validation for the current sheet.
     */
    public DataValidation CreateDataValidation() {
    	return new DataValidation( this.sheetImpl());
	}

    /**
     * Returns the validation of the specified cell.
     */
    public DataValidation getValidation( int rowIdx, int colIdx ) {
    	return this.sheetImpl().getValidation( rowIdx, colIdx );
    }
    
    /** Selects the read mode used when XLSX files are read. */
    public void setXMLStaxMode( boolean on ) {
    	xmlStaxMode = on;
    }
    
    /**
     * Specifies whether string cell values are written inline.
     */
    public void setInlineCellTextMode( boolean m_bInlineCellTextMode ) {
    	// The flag is stored on the book, and the XLSX and XLSB writers switch to inline mode when
    	// it is set.
    	bookImpl().m_bInlineCellTextMode = m_bInlineCellTextMode;
    }

    /**
     * Reads the specified XLSX file into the book.
     * 
     * @param filePath the file to read
     */
    public void readXLSX( String filePath )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
        // The package is created before initWorkbook resets the book. Read mode is 2 when
        // xmlStaxMode is on and 0 otherwise; readXLSB always uses 1.
        Package pkg = new Package( filePath );
        initWorkbook();
        StyleReader director = StyleReader.getReadDirector( pkg, this,
                xmlStaxMode ? 2 : 0 );
        director.Construct();
        // After reading, the package is closed and the source becomes the template. The working
        // file is then cleared, everything is invalidated, and the type 5 calc reader finishes the
        // global data.
        pkg.close();

        Workbook book = bookImpl();

        book.setExcelTemplate( ResourceLocator.getARL( filePath ));
        book.setWorkingFile( null );
        book.invalidateAll();
        ( book.getCalcEngine().getReader(
                book, ( short ) 5, false )).finishGlobals();
    }
    
    /**
     * Reads the specified XLSX stream into the book.
     */
    public void readXLSX( InputStream xlsStream ) throws IOException, ParserConfigurationException,
            SAXException, SheetException {
        ResourceLocator inputStreamRL = ResourceLocator.getARL( xlsStream );
        // The locator wraps the stream: its Java stream feeds the package, and the locator itself
        // is kept as the template.
        Package pkg = new Package( inputStreamRL.getJavaInputStream());
        initWorkbook();
        StyleReader director = StyleReader.getReadDirector( 
            pkg, this, xmlStaxMode ? 2 : 0 );
        director.Construct();
        pkg.close();

        Workbook book = bookImpl();

        book.setExcelTemplate( inputStreamRL );
        book.setWorkingFile( null );
        book.invalidateAll();
        ( book.getCalcEngine().getReader(
                book, ( short ) 5, false )).finishGlobals();
    }
    
    /**
     * Reads the specified XLSB stream into the book.
     */
    public void readXLSB( InputStream xlsStream ) throws IOException, ParserConfigurationException,
            SAXException, SheetException {
        ResourceLocator inputStreamRL = ResourceLocator.getARL( xlsStream );
        Package pkg = new Package( inputStreamRL.getJavaInputStream());
        initWorkbook();
        StyleReader director = StyleReader.getReadDirector( 
            pkg, this, 1 );
        director.Construct();
        pkg.close();

        Workbook book = bookImpl();

        book.setExcelTemplate( inputStreamRL );
        book.setWorkingFile( null );
        book.invalidateAll();
        ( book.getCalcEngine().getReader(
                book, ( short ) 5, false )).finishGlobals();
    }
   
    
    /**
     * Decrypts the specified encrypted XLSB stream and reads it into the
     * book; without a password the default one is tried.
     */
    public void readXLSB( InputStream xlsStream, String password )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
        ChunkedByteStream bs = new ChunkedByteStream( xlsStream );
        StructuredStorage storage = CompoundStorageFactory.openStorage(
            bs, 16 );
        // An Excel2007 result uses OfficeDecryptor and any other version uses AgileDecryptor. The
        // decryptor then loads its parameters from the same storage.
        OfficeDecryptor decryptor = detectVersion( storage ) == AgileDecryptor.ExcelVersion.Excel2007 ?
            new OfficeDecryptor() : new AgileDecryptor();
        decryptor.load( storage );
        // When no password is given, a fixed built-in one is tried. If verification fails,
        // IOException is thrown and nothing is read into the book.
        if ( null == password ) {
            password = "VelvetSweatshop";
        }
        if ( !decryptor.verifyPassword( password )) {
            throw new IOException( "Workbook is protected and password wasn't specified." );
        }
        // The decrypted package is held completely in memory and then read through the plain
        // stream overload, which resets the book.
        ByteArrayOutputStream dec = decryptor.decryptToStream();
        readXLSB( new ByteArrayInputStream( dec.toByteArray()));
        // The references to the decrypted bytes and the decryptor are dropped before the storage
        // and the byte stream are released.
        dec = null;
        decryptor = null;
        storage.release();
        bs.release();
    }
    
    /**
     * Decrypts the specified encrypted XLSX file and reads it into the book;
     * without a password the default one is tried.
     */
    public void readXLSX( String inFile, String password )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
        RefCountedFile container = RefCountedFile.create( new File( inFile ), "r" );
        StructuredStorage storage = null;
        try {
            storage = CompoundStorageFactory.openStorage(
                container, 16 );
            OfficeDecryptor decryptor = detectVersion( storage ) == AgileDecryptor.ExcelVersion.Excel2007 ?
                new OfficeDecryptor() : new AgileDecryptor();
            decryptor.load( storage );
            if ( null == password ) {
                password = "VelvetSweatshop";
            }
            if ( !decryptor.verifyPassword( password )) {
                throw new IOException( "Workbook is protected and password wasn't specified." );
            }
            ByteArrayOutputStream dec = decryptor.decryptToStream();
            // The same steps as the stream variant, but the storage is opened on the file itself.
            readXLSX( new ByteArrayInputStream( dec.toByteArray()));
        } finally {
            if ( storage != null ) {
                storage.release();
            }
            if ( container != null ) {
                container.release();
            }
        }
    }
    
    /**
     * Decrypts the specified encrypted XLSX stream and reads it into the
     * book; without a password the default one is tried.
     */
    public void readXLSX( InputStream xlsStream, String password )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
        ChunkedByteStream bs = new ChunkedByteStream( xlsStream );
        StructuredStorage storage = CompoundStorageFactory.openStorage(
            bs, 16 );
        OfficeDecryptor decryptor = detectVersion( storage ) == AgileDecryptor.ExcelVersion.Excel2007 ?
            new OfficeDecryptor() : new AgileDecryptor();
        decryptor.load( storage );
        if ( null == password ) {
            password = "VelvetSweatshop";
        }
        if ( !decryptor.verifyPassword( password )) {
            throw new IOException( "Workbook is protected and password wasn't specified." );
        }
        ByteArrayOutputStream dec = decryptor.decryptToStream();
        readXLSX( new ByteArrayInputStream( dec.toByteArray()));
        dec = null;
        decryptor = null;
        storage.release();
        bs.release();
    }
    
    private AgileDecryptor.ExcelVersion detectVersion( StructuredStorage storage ) throws IOException {
        // the version number of the encryption info selects the decryptor
        SeekableInput encInfo = storage.openStream( "EncryptionInfo", 16 );
        byte[] tmp = new byte[ 4 ];
        // The first four bytes of the encryption info are read as one int. 0x00040004 selects
        // Excel2010; any other value selects Excel2007.
        int version = BinaryIo.ReadInt32( encInfo, tmp );
        encInfo.release();
        return version == 0x00040004 ? AgileDecryptor.ExcelVersion.Excel2010 : AgileDecryptor.ExcelVersion.Excel2007;
    }
    
    /**
     * Saves the book as an XLSX file. The data is written to a temporary
     * file first, which then replaces the target file.
     */
    public void writeXLSX( final String filePath )
        throws IOException, ParserConfigurationException, SAXException, SheetException
    {
    	this.getLock();
		try {
            Workbook book = bookImpl(); 
            // writeState is 15 while the book is being written and becomes 11 once the package is
            // finished.
            book.getReadResults().writeState = 15;
            book.prepareForWrite();
            // Indexes are compacted first. Then each table's new-index mapping is reset to
            // identity, so the writer uses the compacted positions unchanged.
            book.compactIndexes();

            book.cacheSheets.setNewIndexToIdentity();
            book.m_formats.setNewIndexToIdentity();
            book.m_fonts.setNewIndexToIdentity();
            book.m_valFormats.setNewIndexToIdentity();
            book.m_validationRules.setNewIndexToIdentity();
            // Pivot indexes are reset only when the book actually has a pivot group.
            if ( book.hasPivotGroup()) {
                book.getPivotGroupImpl().resetIndexes();
            }
            // The calc writer for type 5 prepares all tables before any package output starts.
            book.getCalcEngine().getWriter(
                book, ( short ) 5, false ).prepareAllTablesForWrite();

            File dest = new File( filePath );
            // A temp file is chosen for the target before anything is written. A target that
            // exists but is not writable fails here, before any output is produced.
            File tmpFile = Workbook.getTempFileForWrite( dest, book.getGroup());
            if ( dest.exists() && !dest.canWrite()) {
                throw new IOException( SheetResources.getResources( book.getGroup()).formatString(
                    1073741828, dest.toString()));
            }

            FileOutputStream fos = new FileOutputStream( tmpFile );
            Package pkg = new Package( fos );

            XlsxWriter writer = new XlsxWriter( pkg, this );
            if ( book.m_bInlineCellTextMode) {
            	writer.setInlineMode( true ); 
            }
            writer.writeAll();
            // The package must be finished before the file stream is closed. After that,
            // writeState moves from 15 to 11.
            pkg.finish();

            book.getReadResults().writeState = 11;
            fos.close();

            /**
             * Replace the target file with the temp file.
             */
            if ( dest.exists() && !dest.delete() || !tmpFile.renameTo( dest )) {
                if ( dest.exists() && tmpFile.exists()) {
                    try {
                        tmpFile.delete();
                    } catch ( Throwable th ) {
                    }
                }
                throw new SheetException(( short ) 19 );
            }
        } finally {
    		this.releaseLock();
    	}
    }
    
    /**
     * Saves the book as XLSX to the specified stream.
     */
    public void writeXLSX( final OutputStream outputStream )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
    	this.getLock();
		try {
            Workbook book = bookImpl(); 
            book.getReadResults().writeState = 15;
            book.prepareForWrite();
            book.compactIndexes();

            book.cacheSheets.setNewIndexToIdentity();
            book.m_formats.setNewIndexToIdentity();
            book.m_fonts.setNewIndexToIdentity();
            book.m_valFormats.setNewIndexToIdentity();
            book.m_validationRules.setNewIndexToIdentity();
            if ( book.hasPivotGroup()) {
                book.getPivotGroupImpl().resetIndexes();
            }
            book.getCalcEngine().getWriter(
                book, ( short ) 5, false).prepareAllTablesForWrite();

            Package pkg = new Package( outputStream );

            XlsxWriter writer = new XlsxWriter( pkg, this );
            if ( book.m_bInlineCellTextMode) {
            	writer.setInlineMode( true ); 
            }
            writer.writeAll();
            pkg.finish();

            book.getReadResults().writeState = 11;
        } finally {
    		this.releaseLock();
    	}
    }

    
    /**
     * Saves the book as an XLSX file encrypted with the specified password.
     */
    public void writeXLSX( final String fileName, final String password )
        throws IOException, ParserConfigurationException, SAXException, SheetException
    {
    	RefCountedFile rf = null;
        StructuredStorage fs = null;

        rf = RefCountedFile.create( fileName, "rw" );
        fs = CompoundStorageFactory.createStorage( rf, 18 );

        PackageEncryptor enc = new PackageEncryptor();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The plain XLSX package is built entirely in memory through the stream overload, which
        // takes and releases the lock itself. Only then is it encrypted into the compound storage.
        writeXLSX(bos);
        ChunkedByteStream bs = new ChunkedByteStream( bos.toByteArray());
        enc.Encrypt( bs, password, fs );
        bs.release();
        fs.release();
        rf.release();
	}
    
    /**
     * Saves the book as XLSX encrypted with the specified password to the
     * specified stream.
     */
    public void writeXLSX( final OutputStream outFile, final String password )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
		// The caller's stream is wrapped so the compound storage can be written to it. The
		// storage, the byte stream and the adapter are released in that order after encryption.
		OutputStreamAdapter osa = new OutputStreamAdapter( outFile );
        ChunkedByteStream rf = new ChunkedByteStream( osa );
        StructuredStorage fs = CompoundStorageFactory.createStorage( rf, 18 );

        PackageEncryptor enc = new PackageEncryptor();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeXLSX(bos);
        enc.Encrypt( new ChunkedByteStream( bos.toByteArray()), password, fs );
        fs.release();
        rf.release();
        osa.release();
    }
        
    /**
     * Saves the book as XLSB to the specified stream.
     */
    public void writeXLSB( final OutputStream outputStream )
            throws IOException, ParserConfigurationException, SAXException, SheetException {
    	this.getLock();
		try {
            Workbook book = bookImpl(); 
            book.getReadResults().writeState = 15;
            book.prepareForWrite();
            book.compactIndexes();

            book.cacheSheets.setNewIndexToIdentity();
            book.m_formats.setNewIndexToIdentity();
            book.m_fonts.setNewIndexToIdentity();
            book.m_valFormats.setNewIndexToIdentity();
            book.m_validationRules.setNewIndexToIdentity();
            if ( book.hasPivotGroup()) {
                book.getPivotGroupImpl().resetIndexes();
            }
            book.getCalcEngine().getWriter(
                book, ( short ) 5, false).prepareAllTablesForWrite();

            Package pkg = new Package( outputStream );

            XlsbWriter writer = new XlsbWriter( pkg, this );
            if ( book.m_bInlineCellTextMode) {
            	writer.setInlineMode( true ); 
            }
            writer.writeAll();
            pkg.finish();

            book.getReadResults().writeState = 11;
        } finally {
    		this.releaseLock();
    	}
    }

	/**
	 * Inserts subtotal rows into the specified range.
	 * 
	 * Wherever the text in the key column changes, a row with "KEY Total"
	 * and SUBTOTAL formulas for the specified columns is inserted; a
	 * "Grand Total" row follows the range. The groups get outline level 1,
	 * the whole range level 2.
	 */
	public void subTotal(
		final int topRowIdx, 
		final int leftColIdx, 
		final int bottomRowIdx, 
		final int rightColIdx,
		final int keyCol, 
		final int[] subtotalCols )
		throws SheetException 
	{
		CopyUtil.checkRowsAndCols( topRowIdx, leftColIdx, bottomRowIdx, rightColIdx );
		this.getLock();
		try {
			// This is the number of data rows in the range. Rows 2..6 give 5, and because the loop
			// below is inclusive it reads six rows.
			final int dataRange = bottomRowIdx - topRowIdx + 1;
			int subTotalRowsCreated = 0;

			int groupFrom = topRowIdx;
			String oldKeyStr = null;
			
			// The format of the range's top row, across all its columns, is the template for every
			// total row. useAllFormats is called once, before the template is first applied.
			RangeFormat cFormat = this.getCellFormat( topRowIdx, leftColIdx, topRowIdx, rightColIdx );
			cFormat.useAllFormats();
			// subTotalRowsCreated is still 0 here, so this reads the format of the key cell in the
			// top row.
			RangeFormat cFormatBold = this.getCellFormat( 
				topRowIdx + subTotalRowsCreated,
				leftColIdx + keyCol,
				topRowIdx + subTotalRowsCreated, 
				leftColIdx + keyCol );
			
			String newKeyStr;
			
			// The loop runs one row past the bottom of the range, since run reaches dataRange on
			// its last pass, so the final group is compared with the row just below the data. A
			// total row is inserted only when both keys are non-null and differ ignoring case. For
			// example, with top row 2 and two totals already inserted, run 5 reads row 9.
			for( int run = 0; run <= dataRange; run++ ) {
				// rows shift down by the subtotal rows inserted so far
				final int row = topRowIdx + run + subTotalRowsCreated;
				// keyCol is an offset from leftColIdx, so keyCol 0 is the first column of the
				// range. subtotalCols entries are offsets in the same way.
				newKeyStr = this.sheet().getText( row, leftColIdx + keyCol );
				if( newKeyStr != null && oldKeyStr != null &&
					!newKeyStr.equalsIgnoreCase( oldKeyStr )) {
					// editInsert works on the current selection, so the key cell of the changed
					// row is selected first. The insert also fails unless the controller allows it
					// and exactly one area is selected.
					this.setSelection( 
						row, 
						leftColIdx + keyCol, 
						row, 
						leftColIdx + keyCol );
					
					this.editInsert(( short )3 );
					
					// The finished group spans groupFrom to the row above the new total row and
					// gets outline level 1. The total row itself stays outside the group.
					this.setRowOutlineLevel( 
						groupFrom, 
						( row - 1 ), 1, true ); 
					// The label uses the previous key, the one whose group just ended, with "
					// Total" appended.
					this.setText( 
						row, 
						leftColIdx + keyCol, 
						oldKeyStr + " Total" );  
					// The total row gets the top row's format with font color 0, and the same
					// settings are applied again for the grand total.
					cFormat.setFontColor( 0 );
					this.setCellFormat( cFormat, row, leftColIdx, row, rightColIdx );
					
					// The bold format is applied after cFormat over the whole width of the total
					// row, not just the key cell.
					cFormatBold.setFontBold( true );
					this.setCellFormat( cFormatBold, row, leftColIdx, row, rightColIdx );

					for( int colSubtotal = 0; colSubtotal < subtotalCols.length; colSubtotal++) {
						final int col = subtotalCols[ colSubtotal ];
						// A fresh buffer is used for each column, so each formula contains only
						// its own column's reference.
						MutableText startAddress = new MutableText();
						CopyUtil.formatArea( 
							groupFrom, 
							leftColIdx + col, 
							( row - 1 ), 
							leftColIdx + col,
							true,
							true,
							true,
							true,
							true,
							startAddress);
						// SUBTOTAL with function number 9 sums the group. The reference covers
						// groupFrom through the row above the total row in this column, e.g. rows
						// 2..4 for a total written at row 5.
						this.setFormula( 
							row, 
							leftColIdx + col, 
							"SUBTOTAL(9," + startAddress.toString() + ")" );
					}
					
					// The next group starts below the total row just inserted. All later data rows
					// now sit one row lower, which the row formula at the top of the loop accounts
					// for.
					groupFrom = row + 1;
					subTotalRowsCreated++;
				}
				oldKeyStr = newKeyStr;
			}
			// Every row after the data has moved down once per inserted total row, so the grand
			// total goes directly below the shifted data. Bottom row 6 with two inserted totals
			// gives row 9.
			final int rowGrandTotal = bottomRowIdx + subTotalRowsCreated + 1;
			this.setSelection( 
				rowGrandTotal, 
				leftColIdx + keyCol, 
				rowGrandTotal, 
				leftColIdx + keyCol );
			this.editInsert(( short )3 );
			// Level 2 runs from the top row through the row above the grand total. It therefore
			// encloses the level 1 groups and their total rows together.
			this.setRowOutlineLevel( 
				topRowIdx, 
				( rowGrandTotal - 1 ),
				2, true ); 
			this.setText( 
				rowGrandTotal, 
				leftColIdx + keyCol, 
				"Grand Total" );  
			cFormat.setFontColor( 0 );
			this.setCellFormat( cFormat, rowGrandTotal, leftColIdx, rowGrandTotal, rightColIdx );
						
			cFormatBold.setFontBold( true );
			this.setCellFormat( cFormatBold, rowGrandTotal, leftColIdx, rowGrandTotal, rightColIdx );

			for( int colSubtotal = 0; colSubtotal < subtotalCols.length; colSubtotal++) {
				final int col = subtotalCols[ colSubtotal ];
				MutableText startAddress = new MutableText();
				// The grand-total reference spans the whole shifted range, including the group
				// total rows. SUBTOTAL skips other SUBTOTAL results inside its range, so the group
				// totals are not counted twice.
				CopyUtil.formatArea( 
					topRowIdx, 
					leftColIdx + col, 
					( rowGrandTotal - 1 ), 
					leftColIdx + col,
					true,
					true,
					true,
					true,
					true,
					startAddress);
				this.setFormula( 
					rowGrandTotal, 
					leftColIdx + col, 
					"SUBTOTAL(9," + startAddress.toString() + ")" );
			}
		} finally {
			this.releaseLock();
		}
	}

	public int getSheetViewType() {
		// Returns 1 when the view has an active cell, otherwise 2 when it is getting, otherwise 0.
		// setSheetViewType takes the same values.
		if( sheetViewInfo().hasActiveCell()) {
			return 1;
		} else if( sheetViewInfo().isGetting()) {
			return 2;
		}
		return 0;
	}

	public void setSheetViewType( int viewType ) {
		// Values other than 0, 1 and 2 leave the view unchanged.
		if( viewType == 0 ) {
			sheetViewInfo().setEndAndGet( true, false );
    		sheetViewInfo().setActiveCellFlag((short)100, false );
		} else if( viewType == 1 ) {
			sheetViewInfo().setActiveCellFlag((short)100, true );
		} else if( viewType == 2 ) {
    		sheetViewInfo().setEndAndGet( true, true );
		}
	}
	
	/**
	 * Clears the specified cell, if it exists, and invalidates the
	 * calculation.
	 */
	public void clearCell( final int rowNum, final int colNum )
	{
		this.getLock();
		try {
			final SheetCell cell =
				this.sheetImpl().getCell( rowNum, colNum );
			// A cell that does not exist returns early without invalidating anything.
			if( cell == null )
				return;
			cell.clear();
			// After clearing, related books are told to look at stable cells, and the book's
			// recalculation is invalidated.
			this.bookImpl().m_relatedBooks.setLookAtStableCells();
			this.bookImpl().invalidateRecalc();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * This factory creates engines on a new book. The private constructor leaves create() as the
	 * only way in.
	 */
	public static class Factory {
		
		private Factory()
		{
		}

		public static BookEngine create()
		{
			return new BookEngine();
		}
	}
}
