/*
 * Declares the workbook-level contract: sheet access, reading from paths, byte arrays and streams,
 * writing to byte arrays, streams or file paths, defined names, recalculation and iteration
 * settings, protection, and moving or copying sheets. Reads and writes come in pairs, one form
 * taking a format code as a short and one taking FileOptions or WriteOptions. The read forms with
 * FileOptions return FilePasswords, the others a short. Many mutating methods declare
 * SheetException or StringException, so callers must handle a checked failure.
 */
package app.sheet;

import app.printing.GroupLock;

import app.richtext.ExcelPalette;

import app.richtext.Font;

import app.drawing.DrawingGroup;

import pivot.PivotEventSource;

import sheet.core.SheetException;

import sheet.core.StringException;

import sheet.core.NumberFormatSettings;

import data.streams.ResourceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public
interface SheetBook extends GroupLock , TypedReference
{
public
CellRegion
getRegion
	(	String				title,
		int					firstSheet,
		int					lastSheet,
		int					bisCol,
		NumberFormatSettings 			info
	)	throws SheetException;

public
void
setName
	(	String		title
	);

public
String
getName()	;

public
WorkSheet
getSheet
	(	int		post
	);

public
int
getSheetCount()	;

public
DrawingGroup
getDrawingGroup()	;

public
boolean
hasDrawingGroup()	;

public
PivotEventSource
getPivotGroup()	;

public
boolean
hasPivotGroup()	;

/**
 * SaveContext is the type from which WriteOptions.applySaveOptions takes the document's save
 * options.
 */
public
SaveContext
getDocument()	;

public
SheetBook
findBook
	(	String		name
	);

public
String	getHyperlinkBase()	;

public
void	setHyperlinkBase
	(	String	base
	);

public
boolean
isPrecisionAsDisplayed()	;

public
void
setPrecisionAsDisplayed
	(	boolean		predicate
	);

public
void
copyAll
	(	SheetBook		wi
	)	throws SheetException;

/**
 * The path, byte-array and stream forms without options return a short; those with FileOptions
 * return FilePasswords.
 */
public
short
read
	(	String	psSource
	)	throws IOException, SheetException;

public
FilePasswords
read
	(	String	psSource,
		FileOptions		options
	)	throws IOException, SheetException;

/**
 * The byte-array forms declare only SheetException, with no IOException.
 */
public
short
read
	(	byte[]	source
	)	throws SheetException;

public
FilePasswords
read
	(	byte[]	source,
		FileOptions		options
	)	throws SheetException;

public
short
read
	(	InputStream		source
	)	throws IOException, SheetException;

public
FilePasswords
read
	(	InputStream		source,
		FileOptions		options
	)	throws IOException, SheetException;

/**
 * Lets the caller give the file format as a short code instead of FileOptions.
 */
public
short
read
	(	InputStream		source,
		short			fileFormat
	)	throws IOException, SheetException;

/**
 * Gives a FilePasswords result, the same type the options forms of read return.
 */
public
FilePasswords
getReadResults()	;

public
void
addBookListener
	(	BookListener		listener
	);

public
void
removeBookListener
	(	BookListener		listener
	);

/**
 * Mirrors read(byte[]) but also declares IOException.
 */
public
short
readFromBlob
	(	byte[]	blob
	)	throws IOException, SheetException;


public
FilePasswords
readFromBlob
	(	byte[]	blob,
		FileOptions		options
	)	throws IOException, SheetException;


/**
 * The no-argument form takes no sheet or options; the overload below takes a WorkSheet and
 * WriteOptions.
 */
public
byte[]
writeToBlob()	throws SheetException;

public
byte[]
writeToBlob
	(	WorkSheet		heet,
		WriteOptions		options
	)	throws SheetException;



/**
 * These two forms return the written bytes; the OutputStream and file-path forms return a boolean
 * instead.
 */
public
byte[]
write
	(	WorkSheet		heet,
		short				outputFormat
	)	throws SheetException;

public
byte[]
write
	(	WorkSheet		heet,
		WriteOptions		options
	)	throws SheetException;

public
boolean
write
	(	WorkSheet		heet,
		OutputStream		output,
		short				outputFormat
	)	throws IOException, SheetException;

public
boolean
write
	(	WorkSheet		heet,
		OutputStream		output,
		WriteOptions		options
	)	throws IOException, SheetException;


/**
 * Adds the target Excel version as a separate short next to the output format.
 */
public
boolean write
	(	WorkSheet		heet,
		OutputStream		output,
		short				outputFormat,
		short				selectedExcelVersion
	)	throws IOException, SheetException;

public
boolean
write
	(	WorkSheet		heet,
		String		filePath,
		short				outputFormat
	)	throws IOException, SheetException;

public
boolean
write
	(	WorkSheet		heet,
		String		filePath,
		WriteOptions		options
	)	throws IOException, SheetException;

public
void
setNumSheets
	(	int		numSheets
	)	throws SheetException;

/**
 * The overloads taking WorkbookView or CellRange throw PasteError, StringException and ProtectionErrorTypes. The
 * index-based insertSheets and deleteSheets throw SheetException.
 */
public
void
insertSheet(WorkbookView d)
	throws PasteError, StringException, ProtectionErrorTypes;

/**
 * insertSheets and deleteSheets address sheets by start position and count and declare
 * SheetException.
 */
public
void
insertSheets(int atPos,int count)
	throws SheetException;

public
void
deleteSheet
	(	WorkbookView 		fromPoint
	)	throws
			PasteError,
			StringException, ProtectionErrorTypes;

public
void
deleteSheet
	(	CellRange 		fromRange
	)	throws
			PasteError,
			StringException, ProtectionErrorTypes;

public
void
deleteSheets(int atPos,int count)
	throws SheetException;

public
void
gc
	(	boolean		full,
		boolean		nameResolving
	);

/**
 * The count is a long and can be set back through setModifiedCount.
 */
public
long
getModifiedCount()	;

public
void
setModifiedCount
	(	long		modifiedCount
	);



/**
 * The iteration settings are a maximum count as an int, a maximum change as a double and an on/off
 * flag, each with a setter.
 */
public
int
getIterationMax()	;


public
void
setIterationMax
	(	int			maxIter
	);


public
double
getIterationMaxChange()	;

public
void
setIterationMaxChange
	(	double		maxChange
	);

public
boolean
isIterationEnabled()	;

public
void
setIterationEnabled
	(	boolean		enableIteration
	);

public
void
setAutoRecalc
	(	boolean		autoRecalc
	);

public
boolean
isAutoRecalc()	;


/**
 * forceRecalc and checkRecalc declare no checked exception, while recalc declares SheetException.
 */
public
void
forceRecalc()	;

public
void
recalc()
	throws SheetException;


public
void
checkRecalc()	;

public
void
setExcelTemplate
	(	ResourceLocator		template
	);

/**
 * Unlike the setter, the getter takes a boolean, wantsExcelTemplate.
 */
public
ResourceLocator
getExcelTemplate(boolean wantsExcelTemplate)	;


/**
 * The setDefinedName overloads differ in whether the sheet is given as a short index or a
 * WorkSheet and whether hidden, boGlob and a short scope are passed; every one takes a row and a
 * column index.
 */
public
void
setDefinedName
	(	String				name,
		String				value,
		int					rowIndex,
		int					colIndex
	)	throws SheetException;

public
void
setDefinedName
	(	String				name,
		String				value,
		int					rowIndex,
		int					colIndex,
		short				sheetIndex
	)	throws SheetException;

public
void
setDefinedName
	(	String				name,
		String				value,
		int					rowIndex,
		int					colIndex,
		boolean				hidden,
		boolean				boGlob,
		short				scope
	)	throws SheetException;

public
void
setDefinedName
	(	String				name,
		String				value,
		WorkSheet			sheet,
		int					rowIndex,
		int					colIndex
	)	throws SheetException;


public
void
setDefinedName
	(	String				name,
		String				value,
		WorkSheet			sheet,
		int					rowIndex,
		int					colIndex,
		short				scope
	)	throws SheetException;

public
void
setDefinedName
	(	String				name,
		String				value,
		WorkSheet			sheet,
		int					rowIndex,
		int					colIndex,
		boolean				hidden,
		boolean				boGlob,
		short				scope
	)	throws SheetException;

public
void
deleteDefinedName	(	String		name
	)	throws SheetException;

public
int
getDefinedNameCount()	;

/**
 * Looks the name up together with a row and column index and returns a String.
 */
public
String
getDefinedName
	(	String				name,
		int					rowIndex,
		int					colIndex
	)	throws SheetException;

public
WorkbookViewState
getHeadlessBookViewInfo()	;

public
void
setHeadlessBookViewInfo
	(	WorkbookViewState	winfo
	);



/**
 * Takes six ints: sheet, column, row, previous row and two month counts.
 */
public
RangeFormat
getCellFormat
	(	int			selectedSheet,
		int			selectedColumn,
		int			selectedRow,
		int			previousRow,
		int			pageMonths,
		int			cycleMonths
	)	throws SheetException;

public
CellFormat
getDefaultFormat()	;

public
Font
getDefaultFont()	;

public
short
getColWidthUnits()	;

public
boolean
isColWidthInTwips()	;

public
int
convertColWidth
	(	int		columnWidth,
		boolean		toCommonWidthSettings
	)	;


public
void
setGroupName
	(	String				groupName
	)	throws SheetException;

public
String
getGroupName()	;

public
void
initBook()	;


/**
 * One overload takes NumberFormatSettings, the other an int cycleMonths; both take a plain format
 * index.
 */
public
String[]
getValueFormats
	(	int			plainFormatIndex,
		NumberFormatSettings 			info
	)	;

public
String[]
getValueFormats
	(	int				plainFormatIndex,
		int				cycleMonths
	)	;


public
ExcelPalette
getPalette()	;


public
void
setCodeName
	(	String				codeName
	)	throws SheetException;

public
String
getCodeName()	;

public
CustomListCollection
getAutoFiller()	;



/**
 * Turns a row and column pair into a String, controlled by the flags addDollar and append00.
 */
public
String
formatRCNr
	(	int				row,
		int				column,
		boolean			addDollar,
		boolean			append00
	)	;


public
CopyOptions
getNullCopyInfo()	;


/////////////////////////////////////
// Protection handling
/////////////////////////////////////

public
void
setProtection
	(	boolean	lock,
		String	password,
		int		flags
	)	throws SheetException;

public
boolean
isProtected()	;

/**
 * The flags are an int, the same type that setProtection takes.
 */
public
int
getProtectionFlags()	;

public
boolean
isPasswordProtected()	;

/**
 * isProhibited reports the restriction as a boolean, while checkProhibited reports it by throwing
 * ProtectionErrorTypes.
 */
public
boolean
isProhibited
	(	int		prohibition
	)	;

public
void
checkProhibited
	(	int		prohibition
	)	throws ProtectionErrorTypes;

public FilterRangeSettings createDatabase();

/**
 * moveSheet and copySheet take the source as an index and the destination as either a WorkbookView
 * or a CellRange.
 */
public
void
moveSheet(int index, WorkbookView targetLocation)
	throws StringException;

public
void
moveSheet(int index, CellRange targetCell)
	throws StringException;

public
void
copySheet(int iIndexOfSheetToClone, WorkbookView destination)
	throws StringException;

public
void
copySheet(int iIndexOfSheetToClone, CellRange destination)
	throws StringException;
}
