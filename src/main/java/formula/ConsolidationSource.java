/*
 * Represents one source range of a consolidation: a plain cell area (kind 0) or a defined name
 * (kind 1, or 2 for a built-in name), possibly in another sheet or workbook. A reference keeps
 * live bindings (book, sheet, defName) alongside stored texts (bookName, sheetName, name), and
 * finishRead, resolveSheet, bindTo and refreshNames move between these two forms. refresh
 * evaluates the reference and streams its cells through fillResult into a DataSink, with optional
 * row and column labels and per-column value formats. fixup moves the area when cells move,
 * sharedCopy adapts it when it is copied, and write serialises it through a BiffWorkbookWriter
 * with an encoded book path.
 */
package formula;

import app.sheet.CellRange2;
import app.sheet.ConsolidationRange;
import app.sheet.CopyOptions;
import app.sheet.DataCache;
import app.sheet.DataSink;
import app.sheet.DefinedName;
import app.sheet.BiffWorkbookWriter;
import app.sheet.ReferenceException;
import app.sheet.ResolvableFormula;
import app.sheet.Row;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.Workbook;

import sheet.core.CopyContext;
import sheet.core.FileException;
import sheet.core.GenericFault;
import sheet.core.IndexedCopy;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.StringParser;
import sheet.core.ValueComparable;

public class ConsolidationSource extends IndexedCopy implements ConsolidationRange
{
/*
 *	formula/ConsolidationSource.java:  additional class for referencing data ranges in multiple books
 *
 */

private FormulaEngine engine;
/**
 * 0 means the reference is the cell area in area; 1 means a defined name; 2 means a built-in
 * defined name, as set by the evaluating constructor.
 */
private short		kind;
/**
 * Stored texts. bookName is set only when the reference points outside the book it lives in, and
 * sheetName only when a sheet was named explicitly; a null value means the live binding alone
 * locates the target.
 */
private String		bookName, sheetName, name;
/**
 * Cell bounds of the source: for kind 0 this is the reference itself, and for names it holds the
 * area seen when the name was first evaluated.
 */
private CellRange2	area = new CellRange2();
/**
 * When false, fixup leaves the reference untouched whatever cells move.
 */
private final boolean shiftable;
private Workbook	book;
private Sheet       sheet;
private DefinedName defName;
/**
 * Receives the area of a name's evaluated result in refresh before it is passed to fillResult.
 */
private CellRange2  tmpArea = new CellRange2();

/**
 * Returns 0 for a match and 1 otherwise. Names are matched case-insensitively through the engine's
 * group. Where a stored text is null, the live objects must be identical instead. A name reference
 * also needs an equal shiftable flag, while an area reference compares only its bounds.
 */
public int compare(ValueComparable valThat, CopyContext context)
{
	ConsolidationSource that = (ConsolidationSource)valThat;

	return( kind == that.kind
		&& (bookName != null ? engine.m_group.equalsIgnoreCase( bookName, that.bookName ) : book == that.book)
		&& (sheetName != null ? engine.m_group.equalsIgnoreCase( sheetName, that.sheetName ) : sheet == that.sheet)
		&& (kind != 0 ? (name != null ? engine.m_group.equalsIgnoreCase( name, that.name ) : that.name == null)
				&& shiftable == that.shiftable : area.equals( that.area )) ) ? 0 : 1 ;
}

public ResettableCopyable sharedNewInstance(CopyContext context)
{
	// The copy starts with only engine, kind, name and shiftable; sharedCopy supplies the
	// remaining state.
	return( new ConsolidationSource( engine, kind, name, shiftable ) );
}

public void sharedCopy(ValueComparable valThat, CopyContext context)
{
	ConsolidationSource that = (ConsolidationSource)valThat;

	super.sharedCopy( valThat, context );

	engine = that.engine;
	kind = that.kind;
	bookName = that.bookName;
	sheetName = that.sheetName;
	name = that.name;
	area.copy( that.area );
	book = that.book;
	sheet = that.sheet;
	defName = that.defName;

	// Only local references (no bookName) are adjusted. A reference that already names its book
	// keeps that text unchanged across any copy.
	if ( bookName == null && context instanceof CopyOptions )	// two cases: if copying between files, the reference must
	{															// reflect the old address of the file.  For sheets, regardless
		CopyOptions options = (CopyOptions)context;				// of what copy option, the reference must include the new or
																// old sheet name.  Otherwise, it's a local address and does
		if ( options.isCopyBetweenCalcEngines() )				// not require updating.
			engine = (FormulaEngine)options.getDstBook().getCalcEngine();

		// When a whole book is copied, a reference into the source book is moved onto the same
		// sheet number and the same legacy defined-name index in the destination book, so it stays
		// a local reference.
		if ( options.isCopyEntireBook() && that.book == options.getSrcBook() )
		{
			book = options.getDstBook();
			sheet = book != null && that.sheet != null ? book.getSheetImpl(that.sheet.getSheetNumber()) : null;
			defName = book != null && that.defName != null ? book.getDefinedName(that.defName.getLegacyNewIndex()) : null;
		}
		else
		{
			// Otherwise the current targets are frozen into texts, so the copy still points back
			// at the original book or sheet from its new location.
			if ( options.isCopyBetweenBooks() && book != null )
				bookName = book.getName();
			if ( options.isCopyBetweenSheets() && sheetName == null && sheet != null )
				sheetName = sheet.getName();
		}
	}
}

/***********************************************************************
 *	Constructor for use in evaluating a formula									*
 *																		*
 *	engine		the FormulaEngine												*
 *	paramSheet	the sheet within which this engine is being evaluated		*
 *	formula		the range or name object									*
 *	p_shiftable	true if the range may be moved by fixup						*
 * *********************************************************************/
public ConsolidationSource( FormulaEngine engine, Sheet paramSheet, ResolvableFormula formula, boolean p_shiftable, boolean checked ) throws ReferenceException
{
	this.engine = engine;

	defName = formula.getName();
	// An area formula must yield a range, or construction fails with eInvalidSourceReference.
	if ( defName == null )
	{
		if ( ! formula.getRange( area ) )
			throw new ReferenceException( ReferenceException.eInvalidSourceReference );
		kind = 0;
		sheet = formula.get3dSheet();
		// Without a 3D sheet the area belongs to the evaluating sheet and no sheetName is stored;
		// an explicit sheet records its name.
		if ( sheet == null )
			sheet = paramSheet;
		else sheetName = sheet.getName();
		book = sheet.m_book;
	}
	else
	{
		/* we are linking to a defined name or built-in function */
		name = defName.getName();
		kind = defName.isBuiltIn() ? (short)2 : (short)1;
		sheet = formula.get3dSheet();
		if ( sheet != null )
			sheetName = sheet.getName();
		book = defName.getBook();
		// The name is evaluated once at cell 0,0 of its own 3D sheet, or of the first sheet of its
		// book, just to capture its current bounds in area.
		Operand operand = (Operand)engine.evaluate( formula, sheet != null ? sheet : (Sheet)book.getSheet( 0 ), 0, 0, false );
		area.set( operand.getRow1(), operand.getCol1(), operand.getRow2(), operand.getCol2() );
	}

	// The book name is recorded only for a book other than the one holding the evaluating sheet,
	// which keeps same-book references local.
	if ( book != paramSheet.m_book && book != null )
		bookName = book.getName();

	shiftable = p_shiftable;
}

public ConsolidationSource( FormulaEngine engine, short p_kind, String p_name, boolean p_shiftable )
{
	this.engine = engine;
	kind = p_kind;
	name = p_name;
	shiftable = p_shiftable;
}

public ConsolidationSource( FormulaEngine engine, int p_row1, int p_col1, int p_row2, int p_col2, boolean p_shiftable )
{
	this.engine = engine;

	kind = 0;
	area.set( p_row1, p_col1, p_row2, p_col2 );

	shiftable = p_shiftable;
}

/**
 * Stores the texts read for this reference. A null bookName binds it to the parent book, and a
 * plain area with no sheet name is bound to the given sheet. Other bindings are left for
 * resolveSheet.
 */
public void finishRead( FormulaEngine engine, Workbook parent, Sheet sheet, String p_bookName, String p_sheetName )
{
	bookName = p_bookName;
	sheetName = p_sheetName;

	/***************************************************************
	 *	if the book or sheet references are missing, they may be	*
	 *	resolved later, within resolveSheet.						*
	 * *************************************************************/
	if ( bookName == null )
	{
		book = parent;
		if ( sheetName == null && kind == 0 )
			this.sheet = sheet;
	}
}

void resolveSheet( FormulaEngine engine, Workbook parent, Sheet parentSheet ) throws FileException
{
	// Acts only on a reference bound to the parent book that still has no sheet and no defined
	// name, so calling it again after binding changes nothing.
	if ( book == parent && sheet == null && defName == null )
	{
		// A reference with neither a sheet name nor a defined name cannot be located, which is
		// reported as a FileException.
		if ( sheetName == null && name == null )
			throw new FileException();

		if ( sheetName != null && book != null )
			sheet = book.findSheet( sheetName );
		else sheet = parentSheet;

		if ( name != null && book != null )
			defName = book.findDefinedNameDirect( name, sheet );
	}
}

/**
 * Pushes the current contents of the source into the sink. Names are evaluated again on each call
 * through their book's engine, so a redefined name yields its new range. If that evaluation gives
 * no result or no area, the method returns without calling the sink at all.
 */
public void refresh( DataSink id ) throws GenericFault
{
	switch( kind )
	{
	case 0:
		if ( sheet == null )
			throw new ReferenceException( ReferenceException.eInvalidSourceReference );
		fillResult( id, sheet, area );
		return;

	case 1:
	case 2:
		if ( defName == null || book == null )
			throw new ReferenceException( ReferenceException.eInvalidSourceReference );
		DataCache result = book.getCalcEngine().evaluate( defName.m_formula, defName.m_sheet != null ? defName.m_sheet : (Sheet)book.getSheet( 0 ), 0, 0, false );
		if ( result != null && result.getArea( tmpArea ) )
			fillResult( id, result.getSheet(), tmpArea );
		return;

	default:
		throw new ReferenceException( ReferenceException.eInvalidSourceReference );
	}
}

private void fillResult( DataSink id, Sheet tmpSheet, CellRange2 area ) throws GenericFault
{
	tmpSheet.m_book.getCalcEngine().checkEverything();

	boolean wantRowLabels = id.wantsRowLabels(), wantColLabels = id.wantsColLabels();
	boolean needsLabels = id.requiresLabels();

	// With row labels the first column holds the labels, so at least two columns are needed;
	// likewise column labels take the first row. A source too small for this is rejected before
	// the sink is started.
	if ( area.getNrCols() < ( wantRowLabels ? 2 : 1 ) || area.getNrRows() < ( wantColLabels ? 2 : 1 ) )
		throw new ReferenceException( ReferenceException.eNoSingleRowColumnSource );

	MutableText text;
	int i, j;

	// col_offset skips the heading row used for column labels, and row_offset skips the label
	// column used for row labels.
	int col_offset = ( wantColLabels ? 1 : 0 );
	int row_offset = ( wantRowLabels ? 1 : 0 );

	// The area is clipped to the sheet's last used column and row. For example, columns 3 to 50 on
	// a sheet whose last column is 10 give nr_cols = 10 - 3 + 1 = 8.
	int nr_cols = area.getCol2() > tmpSheet.getLastCol() ? tmpSheet.getLastCol() - area.getCol1() + 1 : area.getNrCols();
	int nr_rows = area.getRow2() > tmpSheet.getLastRow() ? tmpSheet.getLastRow() - area.getRow1() + 1 : area.getNrRows();

	if ( wantColLabels )
	{
		// One heading per data column, taken from the area's first row. For example, with both
		// kinds of label and an area four columns wide, the headings are read from columns 2 to 4
		// of that row.
		MutableText[] headings = new MutableText[nr_cols - row_offset];
		for ( i = 0 ; i < headings.length ; i++ )
		{
			headings[i] = text = new MutableText();
			tmpSheet.getText( area.getRow1(), i + area.getCol1() + row_offset, false, text );
			if ( needsLabels && text.length() == 0 )
				throw new ReferenceException( ReferenceException.eMissingColumnFieldName );
		}

	/***************************************************************
	 *	if we need value formats and they aren't provided,			*
	 *	query the sheet for the cell format.  If format				*
	 *	varies across cells in a column, use General instead		*
	 * *************************************************************/
	NumberFormatSpec[] formats = null;

		if ( id.wantsValueFormats() )
		{
			formats = new NumberFormatSpec[nr_cols - row_offset];
			NumberFormatSpec general = ((Workbook)tmpSheet.getBook()).getDefaultValueFormat();

			for ( i = 0 ; i < nr_rows - col_offset ; i++ )
			{
				Row tmpRow = tmpSheet.getRow( area.getRow1() + i + col_offset );
				for ( j = 0 ; j < headings.length ; j++ )
				{
					SheetCell cell = tmpRow != null ? tmpRow.getCell( area.getCol1() + j + row_offset ) : null;
					NumberFormatSpec format = cell != null ? cell.getValueFormat() : null;

					// Formats are compared by identity. The first data cell sets a column's format
					// (or general if it has none), and any later cell with a different format
					// object switches the column to general for good.
					if ( formats[j] == null )
						formats[j] = format != null ? format : general;
					else if ( format != formats[j] )
						formats[j] = general;
				}
			}
		}

		id.start( headings, formats );
	}
	else
	{
		id.start( nr_cols - row_offset );
	}

	// Example: rows 1 to 5 with column labels give data rows 2 to 5, four rows in all, each sent
	// as startRow followed by one put call per data column.
	for ( i = 0 ; i < nr_rows - col_offset ; i++ )
	{
		if ( wantRowLabels )
		{
			text = new MutableText();
			tmpSheet.getText( i + area.getRow1() + col_offset, area.getCol1(), false, text );
			if ( needsLabels && text.length() == 0 )
				throw new ReferenceException( ReferenceException.eMissingRowFieldName );
			id.startRow( text );
		}
		else id.startRow();

		Row tmpRow = tmpSheet.getRow( area.getRow1() + i + col_offset );

		for ( j = 0 ; j < nr_cols - row_offset ; j++ )
		{
			SheetCell cell = tmpRow != null ? tmpRow.getCell( area.getCol1() + j + row_offset ) : null;
			// Missing rows and missing or empty cells become putEmpty, so every column index from
			// 0 to nr_cols - row_offset - 1 receives exactly one call per row.
			if ( cell != null && ! cell.isEmpty() )
			{
				if ( cell.isLogical() )
					id.putBoolean( j, cell.getLogical() );
				else if ( cell.isNumber() )
				{
					// A number whose value format is a date or time goes to putDateTime. Any other
					// number goes to putDouble.
					if ( cell.m_format.m_valueFormat.isDateOrTime() )
						id.putDateTime( j, cell.getNumber() );
					else id.putDouble( j, cell.getNumber() );
				}
				else if ( cell.isError() )
					id.putError( j, cell.getError() );
				else if ( (text = new MutableText()) != null )
				{
					cell.getText( text, tmpSheet.m_book.getGroup() );
					id.putText( j, text );
				}
			}
			else id.putEmpty( j );
		}
	}

	// The sink is closed with true only after every row has been sent; any exception thrown above
	// leaves it without a done call.
	id.done( true );
	return;

}	// end of fillResult()

/***********************************************************************
 *	Rebind a ConsolidationSource to a different calcengine				*
 * *********************************************************************/
final void rebind( FormulaEngine engine )
{
	bindTo( engine, null, null );
}

/***********************************************************************
 *	refresh the stored names from the bound book, sheet and name	*
 * *********************************************************************/
private void refreshNames()
{
	// Only texts that are already stored are refreshed from their live objects, so a local
	// reference stays without a book or sheet name.
	if ( bookName != null && book != null )
		bookName = book.getName();
	if ( sheetName != null && sheet != null )
		sheetName = sheet.getName();
	if ( name != null && defName != null )
		name = defName.getNameDirect();
}

/***********************************************************************
 *	rebind to a different book or name within the given engine		*
 * *********************************************************************/
void bindTo( FormulaEngine engine, Workbook newBook, Sheet newSheet )
{
	//	first, if we're the same, just update the names
	if ( book == null || ! engine.workbooks.contains( book )
		|| (sheetName != null && ! book.contains( sheet ))
		|| (name != null && ! book.contains( defName )) )
		{
		if ( bookName != null )
		{
			book = engine.workbooks.findBook( bookName );
			// An unknown book clears the live bindings but keeps the stored texts, so a later
			// bindTo can still find the book by name.
			if ( book == null )
			{
				sheet = null;
				defName = null;
				return;
			}
			if ( sheetName == null && name == null )
				sheet = book.getSheetImpl( 0 );
		}
		else if ( ! engine.workbooks.contains( book ) )
		{
			// A local reference whose book has left the engine has nothing to resolve by, so it is
			// reset completely.
			book = null;
			sheet = null;
			defName = null;
			name = null;
			sheetName = null;
			bookName = null;
			return;
		}
		if ( sheetName != null )
		{
			sheet = book.findSheet( sheetName );
			if ( sheet == null )
			{
				defName = null;
				return;
			}
		}

		// A found defined name becomes the binding and the sheet is cleared; the method returns
		// early and refreshNames is skipped.
		if ( name != null && (defName = book.findDefinedNameDirect( name, sheet )) != null )
		{
			sheet = null;
			return;
		}
	}

	refreshNames();
}

public void fixup( FormulaEngine engine, Workbook book,
			int sheet1, int row1, int col1, int sheet2, int row2, int col2,
			Workbook newBook, int newSheet, int newRow, int newCol,
			int rowDelta, int colDelta, int sheetDelta, int flags )
{
	int sheetNr;

	// Only shiftable area references whose sheet lies within sheets sheet1 to sheet2 of the
	// affected book are moved.
	if ( !shiftable || kind != 0 || this.book != book
		|| this.sheet == null || sheet.getSheetNumber() < sheet1
		|| sheet.getSheetNumber() > sheet2)
		return;

	if ( book != newBook || sheet1 != newSheet )
	{
		// Sheets keep their offset within the moved block. For example, sheets 2 to 4 moved to
		// position 7 send a reference on sheet 3 to 7 + 3 - 2 = 8. A target past the new book's
		// last sheet leaves the reference unchanged.
		sheetNr = newSheet + sheet.getSheetNumber() - sheet1;
		if ( sheetNr >= newBook.getSheetCount() )
			return;

		this.book = newBook;
		sheet = newBook.getSheetImpl( sheetNr );
		rebind( engine );
	}

	// An area lying wholly inside the moved block moves with it. For example, rows 10 to 20 moved
	// to 15 shift an area covering rows 12 to 14 to rows 17 to 19.
	if ( area.isContainedBy( row1, col1, row2, col2 ) )
		area.add( newRow - row1, newCol - col1 );
	else if ( (flags & 0x80) != 0 )
	{
		if ( area.getCol1() >= col1 && area.getCol2() <= col2 && area.getRow2() >= row1 )
			area.setRow2( area.getRow2() + (newRow - row1) );
		if ( area.getRow1() >= row1 && area.getRow2() <= row2 && area.getCol2() >= col1 )
			area.setCol2( area.getCol2() + (newCol - col1) );
	}
	else if ( (flags & 1) != 0 )
	{
		// With flag 1, an end at or past row1 is shifted by the delta. Otherwise, ends at or below
		// newRow are pulled up to newRow, so the area shrinks toward the new edge.
		if ( area.getCol1() >= col1 && area.getCol2() <= col2 )
		{
			if ( area.getRow2() >= row1 )
				area.setRow2( area.getRow2() + (newRow - row1) );
			else if ( area.getRow2() >= newRow )
				area.setRow2( newRow );

			if ( area.getRow1() >= newRow )
				area.setRow1( newRow );
		}
		if ( area.getRow1() >= row1 && area.getRow2() <= row2 )
		{
			if ( area.getCol2() >= col1 )
				area.setCol2( area.getCol2() + (newCol - col1) );
			else if ( area.getCol2() >= newCol )
				area.setCol2( newCol );

			if ( area.getCol1() >= newCol )
				area.setCol1( newCol );
		}
	}
}

/**
 * Prefers the stored book name, then the name of the first bound book, sheet or defined name
 * found. Returns null when none is available.
 */
private String resolveBookName()
{
	if ( bookName != null )
		return( bookName );
	if ( book != null )
		return( book.getName() );
	if ( sheet != null )
		return( sheet.getBook().getName() );
	if ( defName != null )
		return( defName.getBook().getName() );
	return( null );
}

public void write( BiffWorkbookWriter writer, ConsolidationRange range ) throws Exception
{
	switch ( kind )
	{
	// The record started depends on kind: an area writes its row and column bounds, a name writes
	// its text, and a built-in name writes the first character of its name as a byte with zero
	// padding.
	case 0:
		writer.start( 81 );
		writer.writeRow( area.getRow1() );
		writer.writeRow( area.getRow2() );
		writer.writeOldCol( area.getCol1() );
		writer.writeOldCol( area.getCol2() );
		break;

	case 1:
		writer.start( 82 );
		writer.writeString( name );
		break;

	case 2:
		writer.start( 437 );
		writer.put( (byte)name.charAt(0) );
		writer.putByte( (byte)0 );
		writer.putShort( (short)0 );
		break;
	}

	MutableText text = new MutableText();
	int i, nr, onr = -1;

	// A book other than the one being written is named as "path]" followed by any sheet name. onr
	// = 0 marks that the book part is present.
	if ( book != writer.getBook() )	// have to resolve book reference
	{
		String path = resolveBookName();
		if ( path != null )
		{
			onr = 0;
			text.init( path );
			text.append( ']' );
		}
	}

	if ( sheetName != null )
		text.append( sheetName );

	MutableText dst = new MutableText();

	if ( text.m_nLength > 0 )
	{
		boolean isRelative = false;

		// nr ends as the index of the last path separator in text, or -1 if there is none. Only
		// the part before it is encoded as a directory path.
		for ( nr = -1, i = 0 ; i < text.m_nLength ; i++ )
			if ( isPathSeparator( text.m_chars[i] ) )
				nr = i;

		StringParser parser = writer.getBook().getGroup().getStringParser();

		if ( nr >= 0 && nr < text.m_nLength )
		{
			parser.init( text.m_chars, 0, nr );
			dst.append( '\001' );

			char ch = parser.getNextCharWithoutAdvance();
			// A leading drive letter is written as \001 and the letter in upper case. The parser
			// then skips three characters and one further backslash if present.
			if ( (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' )
				&& parser.getCharFromOffset( 1 ) == ':' )	// drive letter
			{
				dst.append( '\001' );
				dst.append( Character.toUpperCase( ch ) );
				parser.m_nNext += 3;
				if ( parser.getNextCharWithoutAdvance() == '\\' )
					parser.advance();
			}
			else if ( isPathSeparator( ch ) )
			{
				// A leading double separator becomes \001 followed by '@'. A single leading
				// separator becomes \002.
				if ( isPathSeparator( parser.getCharFromOffset( 1 ) ) )
				{
					dst.append( '\001' );
					dst.append( '@' );
					parser.m_nNext += 2;
				}
				else
				{
					dst.append( '\002' );
					parser.advance();
				}
			}

			while ( (ch = parser.getNextChar()) != (char)0 )
			{
				// Inside the path each separator becomes \003 and marks the path as relative. A
				// ".." followed by a separator becomes \004, and a "." followed by a separator is
				// dropped.
				if ( isPathSeparator( ch ) )
				{
					isRelative = true;
					dst.append( '\003' );
				}
				else if ( ch == '.' && parser.getNextCharWithoutAdvance() == '.'
							&& isPathSeparator( parser.getCharFromOffset( 1 ) ) )
				{
					dst.append( '\004' );
					parser.m_nNext += 2;
				}
				else if ( ch == '.' && isPathSeparator( parser.getNextCharWithoutAdvance() ) )
					parser.advance();
				else dst.append( ch );
			}
		}	// end of if we need only the book ref

		if ( onr >= 0 )		// we have the book
		{
			// With no directory part a lone \001 is written. A relative path gets a closing \003.
			// Then '[' and everything after the last separator follow: the book name, ']' and any
			// sheet name.
			if ( dst.m_nLength == 0 )	// we need the drive letter
				dst.append( '\001' );
			else if ( isRelative )
				dst.append( '\003' );
			dst.append( '[' );
			text.findChar( 0, ']' );
			dst.append( text.m_chars, nr + 1, text.m_nLength - (nr + 1) ); // append the name;
		}
		else	// we have just the sheet
		{
			// Without a book part, a sheet name is written after \002 with no further encoding.
			dst.append( '\002' );
			dst.append( text );
		}
	}

	// now we have the name string, we can write the complete reference
	nr = writer.prepareString( dst, 1024 );
	writer.putShort( (short)nr );
	writer.writeString();

	writer.put( (byte)0 );
	writer.write();
}

public boolean isCopyOfSame( ConsolidationRange other )
{
	if ( ! (other instanceof ConsolidationSource) )
		return( false );

	ConsolidationSource that = (ConsolidationSource)other;

	// Unlike compare, stored texts are matched case-sensitively and only count when both sides are
	// unbound. Shiftable must also match for area references.
	return( kind == that.kind
			&& (book == null ? that.book == null && bookName != null && that.bookName != null
									&& bookName.equals( that.bookName )
									: book == that.book)
			&& (sheet == null ? that.sheet == null && sheetName != null && that.sheetName != null
									&& sheetName.equals( that.sheetName )
									: sheet == that.sheet)
			&& (kind != 0 ? name.equals( that.name ) : area.equals( that.area ))
			&& shiftable == that.shiftable );
}

/***********************************************************************
 *	Convert this reference into a formula								*
 *																		*
 *	context		the Workbook into which we are being formulated				*
 * *********************************************************************/
public ResolvableFormula getFormula( Workbook context )
{
	// An area with no sheet becomes a local area formula. Otherwise the formula is built with the
	// sheet and the target workbook, and names are built from their own sheet and book where they
	// have one.
	if ( kind == 0 )
		if ( sheet == null )
			return( context.getCalcEngine().areaToFormula( area ) );
		else return( context.getCalcEngine().areaToFormula( sheet, context, area ) );
	else
	{
		if ( defName.m_sheet == null )
			return( context.getCalcEngine().nameToFormula( defName ) );
		else return( context.getCalcEngine().nameToFormula( context, defName.m_sheet.m_book, defName ) );
	}
}



//	 nothing to finish here
public void finishRead()	{}
/**
 * The live sheet's current name is preferred over the stored text.
 */
public String getSheet()	{ return( sheet == null ? sheetName : sheet.getName() ); }

}
