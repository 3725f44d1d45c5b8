/*
 * Models one worksheet: a sparse grid of rows and cells, row and column info lists holding sizes,
 * hidden state, outlines and formats, two anchor indexes for objects laid over cells, and its
 * hyperlinks, validations, conditional formats and protection state. Single-cell writes run
 * checkLocked, offer the entry to the ranges in m_anchorsEx through absorbEntry, and only then
 * create the cell with newCell, which reports the changed rows to the book. Clear, copy and move
 * split into a prepare step whose helper (_Clear, _CopyRange, _Move) checks protection and sorts
 * touched anchors into hit lists, a finish step that applies the change, and a cleanup step that
 * releases the lists. Scratch fields such as m_tmpArea, m_tmpBuffer and the sort fields are
 * overwritten by every call that uses them.
 */
package app.sheet;

import app.drawing.DrawingShapes;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import data.streams.DataReader;
import app.richtext.LongPoint;
import app.richtext.LongRect;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import sheet.core.CodePage;
import sheet.core.EncryptionException;
import sheet.core.FormatBuffer;
import sheet.core.UnsupportedError;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ObjectHolder;
import sheet.core.SheetException;
import sheet.core.StrategyCopyable;
import sheet.core.StringParser;
import workbook.WorkbookResources;
import app.drawing.DrawingGroup;
import sheet.core.CopyContext;
import sheet.core.MethodStrategy;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;
import app.drawing.ShapeContainer;
import app.filter.AutoFilterManager;
import app.hyperlink.HyperlinkCollection;
import app.richtext.RTree;
import app.richtext.RichText;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.ExcelDateTime;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.StringException;
import data.streams.StringCharSource;
import sheet.core.SharedContext;
import data.streams.SeekableOutput;
import app.hyperlink.Hyperlink;
import pivot.PivotRangeImpl;
import pivot.PivotSource;
import pivot.SheetCache;
import sheet.core.DstCopyable2;
import sheet.core.CopyClient;
import data.streams.CharReader;
import data.streams.IteratorUtils;
import java.util.Iterator;
import app.filter.FilterCollection;
import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import pivot.PivotResources;
import pivot.PivotRange;
import sheet.core.InvalidStateError;
import sheet.core.TypedError;
import app.drawing.CommentShape;
import app.drawing.ColorConverter;
import sheet.core.IndexedCopy;
import app.richtext.FontRuns;
import sheet.core.WrappedInternalError;
import app.drawing.Boundable;
import app.drawing.ShapeAnchor;
import app.drawing.ShapeFormat;
import app.richtext.EmuSize;
import sheet.core.CopyableBase;
import sheet.core.FileRecoverable;
import sheet.core.DeepCopyable;
import sheet.core.ObjectArray;
import sheet.core.ObjectCopier;

/**
 * Sheet is its own WorkSheet API object: getSheetAPI returns this and fromAPI casts back, so only
 * a Sheet or null may be passed where a WorkSheet is turned back into a Sheet.
 */
public class Sheet extends StrategyCopyable implements WorkSheet, TypedReference {

    private _Clear clearHelper;

    private _CopyRange copyRangeHelper;

    // temporary objects

    public CellRange2 m_tmpArea = new CellRange2();

    /**
     * Shared text buffer filled by getEntry, getFormattedText, getText and setEntry; the public
     * getters turn it into a String before returning, and the next such call overwrites it.
     */
    public FormatBuffer m_tmpBuffer = new FormatBuffer();

    /**
     * Parser for the String overloads of setFormula and setArrayFormula, created in initBuffers
     * once the book is known and reinitialised with each formula.
     */
    public StringParser m_tmpStringParser;

    /**
     * Scratch rectangle used by the drawing client's size getters and setters, which read an
     * anchor's rectangle into it and adjust it in place.
     */
    public LongRect m_tmpLRect = new LongRect();

    public LongPoint m_tmpLPoint = new LongPoint();

    // Lotus 1-2-3 evaluation mode

    public boolean m_bLotusEvaluation;

    // the book this sheet belongs to

    public final Workbook m_book;

    // the sheet's name and codename

    String altSheetName;

    /**
     * Code name, checked against the book by setCodeName and stored unchecked by
     * setCodeNameDirect; matchesCodeName compares it case-insensitively through the shared
     * context.
     */
    String codeName;

    // the cells

    public Row.Array m_rows = new Row.Array();

    // the shapes

    public final ObjectArray2 m_shapes;

    // the anchors

    public final AnchorIndex m_anchors;

    /**
     * Second anchor index, for the AnchoredRange and PasteHandler objects that can claim cell
     * edits: checkLocked bits 8, 16 and 32 consult it, absorbEntry offers cell entries to it, and
     * editPaste lets it handle a paste before the clipboard does. hasHiddenCells is true whenever
     * it holds any item, which is what switches absorption on for the setters.
     */
    public final AnchorIndex m_anchorsEx;

    /**
     * Widest cell capacity any row has reported through updateCellCapacity; it only grows.
     */
    int addCount;

    /**
     * Three merged row-and-column format slots, one per cellStyleIdx of getTmpFormat, created in
     * initBuffers and rebuilt in place whenever the cached row and column pair of a slot changes.
     */
    CellFormat[] styles;

    CellFormat[] styleCache;

    CellFormat[] styleScratch;

    CellRange2 workArea;

    int[] rowMap;

    int[] colMap;

    private SheetCell cachedCell;

    short[] shortHolder = new short[1];

    // source and target areas used by copyRange

    private CellRange2 m_tmpSourceArea = new CellRange2();

    private CellRange2 m_tmpTargetArea = new CellRange2();

    private _Move moveHelper;

    private int iteration;

    int extraFlags;

    int extraState;

    int viewFlags;

    int viewState;

    int sheetOptions = 7;

    /**
     * Horizontal resolution used by convertColWidth together with defaultCharWidth; setSizingInfo
     * replaces it along with dpiY.
     */
    int dpiX = 96;

    int dpiY = 96;

    /**
     * Row-side info list covering rows 0 to 1073741823 (heights, hidden and outline state, row
     * formats); m_colInfo below covers columns 0 to 32767. Both are filled by initRowColInfo and
     * are what checkLocked, isCellLocked and getTmpFormat fall back on for cells that do not
     * exist.
     */
    public RowInfoList m_rowInfo;

    public RowInfoList m_colInfo;

    // data validations

    public final DataValidation.Array m_datavValidations = new DataValidation.Array();

    // conditional formats

    public final ConditionalFormatting.Array m_conditionalFormatInfos = new ConditionalFormatting.Array();

    // sheet properties

    boolean rowsFlag;

    // sheet, row and column resolved by checkCodeName

    Sheet entrySheet;

    /**
     * entrySheet, entryRow and entryCol pass the cell resolved by checkCodeName to the getEntry or
     * setEntry that asked for it; checkEditCopy drops entrySheet again afterwards.
     */
    int entryRow;

    int entryCol;

    CellEntry editValue;

    // page breaks

    PageHeaderFooter pageBreaks;

    // the index of the sheet in the book and its sheet type

    int sheetIndex;

    /**
     * 1 marks a chart sheet (isChartSheet) and createCacheSheet sets 3; applyStrategy copies the
     * value with the other sheet properties.
     */
    public short m_eSheetType;

    // protection

    boolean dirty;

    /**
     * One bit per action a protected sheet still allows; dirty above is the protection switch
     * itself. RWSheetImpl clears a bit to lock its action, isAllowed accepts a mask only when
     * every bit is present, and enabling protection without explicit flags resets the value to
     * 17408.
     */
    int protectionFlags;

    /**
     * Set whenever protection is switched on with flags; reset clears it.
     */
    boolean protectionFlagSet;

    /** Stream offsets of the sheet's BOUNDSHEET and BOF records while a BIFF file is written. */
    int streamPosition;
    int bofPosition;

    /**
     * 16-bit hash of the protection password, 0 when there is none; setProtection compares new
     * passwords with it and suspendProtection packs it into its low 16 bits.
     */
    short passwordHash;

    /**
     * 0 for a visible sheet; setHiddenState accepts only 1 and 2 besides that, and refuses them
     * for the last visible sheet.
     */
    short hiddenState;

    private int byteLimit = 255;

    /**
     * Text of the top-left header cell; the copy helper copies it when both whole rows and whole
     * columns are copied with values.
     */
    String topLeftText;

    // row and column heading texts

    TextList rowTexts = new TextList();

    TextList colTexts = new TextList();

    // the formatting of the sheet

    CellFormat currentFormat;

    /**
     * baseFormat, currentFormat and colFormat are returned as the top-left, row and column header
     * formats; initFormats points all three at one registered format, and reset sets them to null.
     */
    CellFormat baseFormat;

    CellFormat colFormat;

    RangeFormat multiSheetState;

    /**
     * Factory used by the five-argument newCell; newCalcCell passes the calc engine's factory
     * instead.
     */
    private final SheetCell.Factory cellFactory;

    int counter;

    private ObjectArray2 auxObjects;

    private ObjectArray2 auxObjectsSaved;

    private ObjectHolder auxHolder;

    private boolean pendingFlag;


    boolean arrayFormulaFlag;

    private byte[] rawData;

    private int recalcState;

    private ArrayList pendingList;


    private SheetCache sheetCache;

    private boolean copyPending;

    private String pendingName;

    public String shapelayoutElementString;

    /**
     * Null stays null, and any WorkSheet that is not a Sheet fails with ClassCastException.
     */
    public static Sheet fromAPI( WorkSheet sheet) {
        return sheet != null ? (Sheet) sheet : null;
    }

    public WorkSheet getSheetAPI() { return this; }

    /**
     * Handler the drawings call back into; the holders built in the constructors hand it to every
     * ShapeDrawing they create.
     */
    private final DrawingClientImpl m_drawingClient = new DrawingClientImpl();

    public final ShapeEventHandler getDrawingClient() { return m_drawingClient; }

    /**
     * Only handlers obtained from a Sheet's getDrawingClient can be passed; the cast fails for
     * others.
     */
    public static Sheet fromDrawingClient( ShapeEventHandler client) {
        return ((DrawingClientImpl) client).getSheet();
    }

    public static byte getFilterColor() {
        return 64;
    }

    /**
     * Adds to the column break list of pageBreaks without checking col.
     */
    public void addColPageBreak( int col) {
        pageBreaks.getColBreaks().add( col);
    }

    // shapes

    public ShapeObject addGRObject( short objectType, double x1, double y1, double x2, double y2)
        throws SheetException {

        // A type without a case below still throws UnsupportedError, even if isValidObjectType
        // accepted it.
        if( !ShapeObject.isValidObjectType(objectType)) {
            throw new SheetException( (short) 37);
        }

        // add the shape

        ShapeImpl shape;

        // The four coordinates go onto the anchor as fractional positions before the shape is
        // created.
        DrawingAnchor archor = new DrawingAnchor();
        archor.setFractional( x1, y1, x2, y2);

        // Object types map to drawing calls: 0, 1, 2 and 5 add auto shapes of kinds 2, 0, 1 and 3,
        // 4 adds form control kind 5, and 7 adds an old-style picture; 3 and 6 have no case.
        switch( objectType) {

            case 0: {
                shape = getDrawingImpl().addAutoShape( (short) 2, archor);
                break;
            }

            case 1: {
                shape = getDrawingImpl().addAutoShape( (short) 0, archor);
                break;
            }

            case 2: {
                shape = getDrawingImpl().addAutoShape( (short) 1, archor);
                break;
            }

            case 4: {
                shape = getDrawingImpl().addFormControl( (short) 5, archor);
                break;
            }

            case 5: {
                shape = getDrawingImpl().addAutoShape( (short) 3, archor);
                break;
            }

            case 7: {
                shape = getDrawingImpl().addOldPicture( archor);
                break;
            }

            default:
                throw new UnsupportedError();
        }

        // The caller gets the client data's ShapeObject view, the same object getGRObject returns
        // for this shape.
        return shape.m_cd.getShapeObject();
    }

    public void addRowPageBreak( int row) {
        pageBreaks.getRowBreaks().add( row);
    }

    /**
     * Filling is done by the book's shared auto filler with this sheet as the target.
     */
    public void autoFill( int row1, int col1, int row2, int col2, int fillRow, int fillCol, int fillType)
        throws SheetException {

        m_book.getAutoFiller().fillSeries( this, row1, col1, row2, col2, fillRow, fillCol, fillType);
    }

    /**
     * contentType becomes the clear flags of _Clear (bit 1 resets formats, bits 1 and 2 together
     * delete whole cell records) and check mode 0 makes checkLocked run no checks; anchors in the
     * range are still collected, checked and possibly deleted or fragmented. The coordinates are
     * handed on in the order received.
     */
    public void clearRange( int col, int row, int endCol, int endRow, short contentType)
        throws SheetException {

        clear( col, row, endCol, endRow, false, (short) 0, contentType, true);
    }

    /**
     * Rows are indexed by the first and third coordinates and columns by the second and fourth, as
     * the setNumber(y, x) call shows; values[0][0] lands on the first cell. All rows are created
     * and grown before the loop, and each value then goes through setNumber, so lock checks and
     * anchor absorption apply cell by cell.
     */
    public void copyDataFromArray( int col, int row, int endCol, int endRow, double[][] values)
        throws SheetException {

        ensureRows( endCol);

        for( int y = col; y <= endCol; ++y) {
            Row rowObject = initRow( y);
            rowObject.growCells( endRow);
            for( int x = row; x <= endRow; ++x) {
                setNumber( y, x, values[y - col][x - row]);
            }
        }
    }

    /**
     * Same index layout as copyDataFromArray; getNumber recalculates formula cells first, and
     * missing cells read as 0.0.
     */
    public void copyDataToArray( int col, int row, int endCol, int endRow, double[][] values)
        throws SheetException {
        for( int y = col; y <= endCol; ++y) {
            for( int x = row; x <= endRow; ++x) {
                values[ y - col][ x - row] = getNumber( y, x, true);
            }
        }
    }

    /**
     * _CopyRange takes the destination area first and the sheet it reads from second, so the cells
     * of target's t* area are written into this sheet's s* area. Check mode 0 skips the lock
     * checks, and runtime failures are rethrown as SheetException. Both areas live in shared
     * scratch fields, so the call overwrites them.
     */
    public void copyRange( int sCol, int sRow, int sECol, int sERow, WorkSheet target,
        int tCol, int tRow, int tECol, int tERow, short contentType)
        throws SheetException {

        try {
            m_tmpTargetArea.set( tCol, tRow, tECol, tERow);
            m_tmpSourceArea.set( sCol, sRow, sECol, sERow);
            copyRange( m_tmpSourceArea, target, m_tmpTargetArea, null, (short) 0, false, contentType,
                       false);
        }
        catch( RuntimeException e) {
            throw new SheetException(e);
        }
    }

    /**
     * Unlike the overload above, check mode 7 makes checkLocked test locked cells, array formulas
     * cut by the range and partly covered anchors in the written area; colWidth lets a one-cell
     * destination grow to the source size, and insertShift and insertWarn reach _CopyRange as
     * checkDie and checkMove. Runtime failures propagate unwrapped.
     */
    public void copyRange( int sCol, int sRow, int sECol, int sERow, WorkSheet target,
        int tCol, int tRow, int tECol, int tERow, boolean colWidth, short contentType, boolean insertShift,
        boolean insertWarn)
        throws ProtectionErrorTypes, SheetException, FormulaException, SheetException {

        m_tmpTargetArea.set( tCol, tRow, tECol, tERow);
        m_tmpSourceArea.set( sCol, sRow, sECol, sERow);
        copyRange( m_tmpSourceArea, target, m_tmpTargetArea, (WorkSheet) null, (short) 7, colWidth, contentType, insertShift, false, insertWarn);
    }

    /**
     * Computed into the shared m_tmpArea and wrapped in a new CellRange4 for this sheet; an empty
     * sheet gives -1 for all four bounds.
     */
    public CellRange4 getActiveRange() {
        getActiveRange( m_tmpArea);
        return new CellRange4( m_tmpArea, this);
    }

    /**
     * Null unless the cell holds an array formula; a cell inside the array reports the bounds
     * stored on its formula, which the array's cells share (see setArrayFormula and
     * getCopiedFormula).
     */
    public CellRange4 getArrayFormulaRange( int row, int col) {

        // a valid single array formula?

        CellRange4 area = null;

        SheetCell cell = getCell( row, col);
        if( cell != null) {
            ResolvableFormula formula = cell.getFormula();
            if( formula != null && formula.isArrayFormula()) {
                area = new CellRange4( formula.getArrayRow1(), formula.getArrayCol1(), formula.getArrayRow2(), formula.getArrayCol2(), this);
            }
        }

        return area;
    }

    public SheetBook getBook() {
        return m_book;
    }

    public int getColOutlineLevel( int col) {
        return m_colInfo.getOutlineLevel( col);
    }

    public short getColOutlineType( int col) {
        return m_colInfo.getCollapseState( col);
    }

    public String getColText( int col) {
        return colFlags.get( col);
    }

    public int getColWidth( int col) {
        return m_colInfo.sizeOf( col);
    }

    /**
     * A single cell is wrapped as a one-area list.
     */
    public ConditionalRule2[] getConditionalFormats( int row, int col) {

        return getConditionalFormats( new CellRange2[] { new CellRange2( row, col)});
    }

    /**
     * index holds the result so far: -1 for no format, a format number, or -2 once areas fall into
     * different formats or one lies only partly in a format. Example: two areas both wholly inside
     * format 3 return format 3's rules; one in format 3 and one in format 5 yield the single
     * placeholder rule built below.
     */
    public ConditionalRule2[] getConditionalFormats( CellArea[] area) {

        int index = -1;

        for( int i = 0; i < area.length; i++) {

            // check area

            CellArea subArea = area[i];
            int otherIndex = getConditionalFormat( subArea.getRow1(), subArea.getCol1(), subArea.getRow2(), subArea.getCol2());
            if( otherIndex == -2 || otherIndex != -1 && index != -1 && otherIndex != index) {
                index = -2;
                break;
            }

            index = otherIndex;
        }

        // found conditional format

        if( index >= 0) {

            // get formats

            ConditionalFormatting format = getConditionalFormatInfo( index);
            return format.getRules( getBook().getNullCopyInfo());

        }

        if( index == -1) {

            // not within an existing conditional format
            return new ConditionalRule2[0];

        } else {

            // multiple formats or only partially within an existing conditional format

            ConditionalRule2 rb = new ConditionalRule2( this);
            rb.setType( (short) 0);
            rb.setOperator( (short) 0);

            return new ConditionalRule2[]{ rb };
        }
    }

    /**
     * Formats and their areas are scanned from last to first, and the first intersecting area
     * decides: if it holds both corners of the range and nothing was found yet, that format's
     * index is kept and its other areas skipped; any other intersecting area returns -2 at once.
     * Example: range B2:C3 inside area A1:D5 of format 4 gives 4, but if an earlier format's area
     * C3:E6 is also met the result is -2.
     */
    public int getConditionalFormat( int row1, int col1, int row2, int col2) {

        int index = -1;

        for( int i = getConditionalFormatInfoCount(); --i >= 0; ) {

            // get conditional format and check bounds

            ConditionalFormatting format = getConditionalFormatInfo( i);
            if( format.intersects( row1, col1, row2, col2)) {

                // check areas, only the last intersecting area of a format counts

                for( int j = format.getAreaCount(); --j >= 0; ) {

                    // get area and check bounds

                    CellRange2 area = format.getArea( j);
                    if( area.intersects( row1, col1, row2, col2)) {

                        // found matching area

                        if( index == -1 && area.contains( row1, col1) && area.contains( row2, col2)) {
                            index = i;
                            break;
                        }
                        return -2;
                    }
                }
            }
        }

        return index;
    }

    public void setConditionalFormats( ConditionalRule2[] ruleList, CellArea[] area) {

        removeConditionalFormats( area);
        addConditionalFormats( ruleList, area);
    }

    public void setConditionalFormats( ConditionalRule2[] ruleList, int row, int col) {

        setConditionalFormats( ruleList, new CellRange2[] { new CellRange2( row, col)});
    }

    /**
     * Removes the format as a whole, without marking rows dirty as the area overloads do.
     */
    public void removeConditionalFormat( ConditionalFormatting format) {

        m_conditionalFormatInfos.remove( format);
    }

    public void removeConditionalFormats( CellArea[] area) {
        for( int i = 0; i < area.length; i++) {
            removeConditionalFormats( area[i]);
        }
    }

    public void removeConditionalFormats( CellArea area) {
        removeConditionalFormats( area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    /**
     * Rows are marked dirty before the formats change; every intersecting format then has the
     * range cut out of its areas.
     */
    public void removeConditionalFormats( int row1, int col1, int row2, int col2) {

        // update rows

        updateRows( row1, row2, false, true);

        // update conditional formats

        for( int i = getConditionalFormatInfoCount(); --i >= 0; ) {
            ConditionalFormatting format = getConditionalFormatInfo( i);
            if( format.intersects( row1, col1, row2, col2)) {
                format.remove( row1, col1, row2, col2);
            }
        }
    }

    /**
     * Each book listener is offered the request in turn, and the first that returns true ends the
     * loop; with no listeners nothing happens. setRowHeightAuto below works the same way.
     */
    public void setColWidthAuto( int row1, int col1, int row2, int col2, boolean bOverride)
        throws SheetException {

        for( int i = 0, cnt = m_book.getBookListenerCount(); i < cnt; i++) {
            if( m_book.getBookListener( i).setColumnWidthAuto( this, row1, col1, row2, col2, bOverride)) {
                break;
            }
        }
    }

    public void setRowHeightAuto( int row1, int col1, int row2, int col2, boolean bOverride)
        throws SheetException {

        for( int i = 0, cnt = m_book.getBookListenerCount(); i < cnt; i++) {
            if( m_book.getBookListener( i).setRowHeightAuto( this, row1, col1, row2, col2, bOverride)) {
                break;
            }
        }
    }

    public int getDefaultColWidth() {
        return m_colInfo.getDefaultSize();
    }

    public int getDefaultRowHeight() {
        return m_rowInfo.getDefaultSize();
    }

    public DrawingShapes getDrawing() {
        return getDrawingImpl().getAPI();
    }

    // drawing

    private ObjectHolder m_drawingHolder;

    /**
     * The holder's createObject, defined in the constructors, builds the drawing and registers it
     * with the book's drawing group; code that only needs to know whether shapes exist tests
     * hasDrawing first, as getPrintRegion and visitFormulas do.
     */
    public final ShapeDrawing getDrawingImpl() {
        return (ShapeDrawing) drawingHolder.getObject();
    }

    // header/footer drawing

    private ObjectHolder m_hfDrawingHolder;

    /**
     * Header and footer shapes live in a separate drawing registered with the book's header/footer
     * group.
     */
    public final ShapeDrawing getHFDrawingImpl() {
        return (ShapeDrawing) headerFooterDrawingHolder.getObject();
    }

    public boolean hasDrawing() {
        return drawingHolder.hasObject();
    }

    public boolean hasHFDrawing() {
        return headerFooterDrawingHolder.hasObject();
    }

    public void setDrawing( ShapeDrawing pDrawing, DataReader yi) {
        drawingHolder.setObject( pDrawing);
    }

    /**
     * Both the cell drawing and the header/footer drawing are cleared.
     */
    public final void deleteDrawing() {
        drawingHolder.deepClear();
        headerFooterDrawingHolder.deepClear();
    }

    public final void setHFDrawing( ShapeDrawing pDrawing, DataReader yi) {
        headerFooterDrawingHolder.setObject( pDrawing);
    }

    /**
     * Built by getCellText with addInResult set, so a formula reads as =... and an array formula
     * as {=...}; a number in a percent format reads as the value times 100 followed by %, and a
     * hidden cell on a protected sheet reads as an empty string.
     */
    public String getEntry( int row, int col) {

        getCellText( row, col, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }

    /**
     * The name may point to another sheet; the entry is read there and entrySheet is cleared again
     * afterwards.
     */
    public String getEntry( String columnName)
        throws SheetException {

        checkCodeName( columnName);
        String value = entrySheet.getEntry( entryRow, entryCol);
        checkEditCopy();

        return value;
    }

    /**
     * Resolves a cell name such as B3 or Sheet2!B3, read relative to this sheet, into entrySheet,
     * entryRow and entryCol. A name that is not a cell reference fails with code 7.
     */
    private void checkCodeName( String cellName)
        throws SheetException {

        // Evaluated at cell (0,0) of this sheet, so a name without a sheet prefix refers here; a
        // result that is not a range reference, such as a number or text, fails with code 7.
        DataCache result = m_book.m_cache.getCalcEngine().evaluate( cellName, this, 0, 0, false,
                m_book.getGroup().getBasicLocaleInfo( 536870912));
        CellRange4 ref = result == null ? null : result.getRangeRef();
        if( ref == null) {
            throw new SheetException( (short) 7);
        }
        // A multi-cell range keeps only its top-left cell.
        entrySheet = ref.getSheet1() != null ? (Sheet) ref.getSheet1() : this;
        entryRow = ref.getRow1();
        entryCol = ref.getCol1();
    }

    /**
     * Drops the sheet resolved by checkCodeName once the entry has been read or written.
     */
    private void checkEditCopy() {
        entrySheet = null;
    }

    /**
     * m_shapes is indexed by shape id (see onAddShape), so empty slots and deleted shapes are
     * skipped to find the first live one.
     */
    public ShapeObject getFirstGRObject() {

        for( int i = 0; i < m_shapes.getSize(); i++) {
            ShapeImpl obj = getShape( i);
            if( obj != null && !obj.isDeleted()) {
                return obj.m_cd.getShapeObject();
            }
        }
        return null;
    }

    /**
     * index is a shape id slot; scanning continues with the slot after it and skips empty slots
     * and deleted shapes.
     */
    ShapeObject getNextGRObject( int index) {

        for( int i = index + 1; i < m_shapes.getSize(); i++) {
            ShapeImpl obj = getShape( i);
            if( obj != null && !obj.isDeleted()) {
                return obj.m_cd.getShapeObject();
            }
        }
        return null;
    }

    public String getFormattedText( int row, int col)
        throws SheetException {

        getFormattedText( row, col, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }

    /**
     * Uses the 536870912 locale settings of the book's shared context, as the other string formula
     * APIs here do; non-formula cells give an empty string.
     */
    public String getFormula( int row, int col)
        throws SheetException {

        return getFormula( row, col, m_book.getGroup().getBasicLocaleInfo( 536870912));
    }

    /**
     * shapeIndex is a slot in m_shapes, not a position among live shapes; empty slots give null
     * and, unlike getFirstGRObject, deleted shapes are still returned.
     */
    public ShapeObject getGRObject( int shapeIndex) {

        if( shapeIndex < m_shapes.getSize()) {
            ShapeImpl shape = getShape( shapeIndex);
            if( shape != null) {
                return shape.m_cd.getShapeObject();
            }
        }
        return null;
    }

    /**
     * Names are compared with equals, so the match is case-sensitive and name must not be null;
     * the lowest matching shape id wins.
     */
    public ShapeObject getGRObject( String name) {

        for( int i = 0; i < m_shapes.getSize(); i++) {
            ShapeImpl obj = getShape( i);
            if( obj != null && name.equals( obj.getName())) {
                return obj.m_cd.getShapeObject();
            }
        }
        return null;
    }

    public short getHiddenState() {
        return hiddenState;
    }

    /**
     * Includes anchors whose type occupies cells, so an anchor can push the result past the last
     * stored cell; -1 on an empty sheet. getLastRow reads the same range.
     */
    public int getLastCol() {
        getActiveRange( m_tmpArea);
        return m_tmpArea.getCol2();
    }

    /**
     * Uses the row's last stored cell, which may hold only a format, unlike getLastDataColForRow
     * which stops at the last value; -1 when the row has no storage.
     */
    public int getLastColForRow( int row) {

        Row rowObject = getRow( row);
        return rowObject != null ? rowObject.getCell2() : -1;
    }

    public int getLastRow() {
        getActiveRange( m_tmpArea);
        return m_tmpArea.getRow2();
    }

    /**
     * Unlike getLastCol, rows contribute only their value cells, so stored cells without values do
     * not count; anchors still do.
     */
    public int getLastDataCol() {
        computeActiveRange( m_tmpArea, true);
        return m_tmpArea.getCol2();
    }

    public int getLastDataColForRow( int row) {

        Row rowObject = getRow( row);
        return rowObject != null ? rowObject.lastValueIndex() : -1;
    }

    public int getLastDataRow() {
        computeActiveRange( m_tmpArea, true);
        return m_tmpArea.getRow2();
    }

    public boolean getLogical( int row, int col)
        throws SheetException {

        return getLogical( row, col, true);
    }

    public String getName() {
        return altSheetName;
    }

    public String getCodeName() {
        return codeName;
    }

    /**
     * Numbers start at 1, or at sheetIndex + 1, and go up until no sheet (or, with
     * formControlName, no code name) uses the candidate; past 32768 the count wraps to 1. Example:
     * for sheetIndex 2 with the third candidate taken, the fourth number is returned.
     */
    public String getNextAvailableSheetName( boolean createDefaultName, boolean formControlName) {

        int idx = createDefaultName ? 1 : sheetIndex + 1;
        String baseName = "Sheet%1";

        for( ;; ) {
            String name = WorkbookResources.formatString( baseName, Integer.toString( idx));
            if( formControlName ? m_book.findSheetByCodeName( name) == null : m_book.findSheet( name) == null) {
                return name;
            }

            ++idx;
            if( idx > 32768) {
                idx = 1;
            }
        }
    }

    public double getNumber( int row, int col) {

        return getNumber( row, col, true);
    }

    public int getProtectionFlags() {
        return protectionFlags;
    }

    public int getRowHeight( int row) {
        return m_rowInfo.sizeOf( row);
    }

    public int getRowOutlineLevel( int row) {
        return m_rowInfo.getOutlineLevel( row);
    }

    public short getRowOutlineType( int row) {
        return m_rowInfo.getCollapseState( row);
    }

    public String getRowText( int row) {
        return rowFlags.get( row);
    }

    public int getSheetNumber() {
        return sheetIndex;
    }

    public short getSheetType() {
        return m_eSheetType;
    }

    /**
     * Nothing happens when the state is unchanged. Hiding (1 or 2) scans the sheets from the last
     * one down for another visible sheet and throws 56 when the scan reaches zero without one; any
     * other state throws 2. Example: in a two-sheet book whose other sheet is hidden, hiding this
     * one throws.
     */
    public void setHiddenState( short state)
        throws SheetException {

        if( hiddenState != state) {

            // update hidden state

            if( state == 0) {

                // OK

            } else if( state == 1 || state == 2) {

                // we can't hide if it's the only visible sheet left

                int i = m_book.getSheetCount();
                for( ;; ) {

                    if( i == 0) {
                        throw new SheetException( (short) 56);
                    }

                    Sheet sheetObj = m_book.getSheetImpl( --i);
                    if( sheetObj != this && sheetObj.getHiddenState() == 0) {
                        break;
                    }
                }

            } else {
                throw new SheetException( (short) 2);
            }

            // set hidden state

            hiddenState = state;

            // fixup

            m_book.onSheetVisibilityChanged();
            invalidateAll( false, false);
        }
    }

    public String getText( int row, int col) {

        getText( row, col, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }

    public String getTopLeftText() {

        return topLeftText;
    }

    /**
     * Type codes: 1 number, 2 text, 3 logical, 4 error, 0 empty or missing; a formula cell
     * triggers recalculation first so its result is current. Extended cells return the negated
     * code, for instance -1 for a number.
     */
    public short getType( int row, int col) {
        short type;
        SheetCell cell = getCell( row, col);
        if( cell != null) {
            if( cell.isFormula()) {
                m_book.checkRecalc( true);
            }
            if( cell.isNumber()) {
                type = 1;
            } else if( cell.isText()) {
                type = 2;
            } else if( cell.isLogical()) {
                type = 3;
            } else
            if( cell.isError()) {
                type = 4;
            } else {
                type = 0;

            }
            if( cell.isExtendedCell()) {
                type = (short) -type;
            }
        } else
            type = 0;
        return type;
    }

    /**
     * Without protection every mask is allowed. With it, each mask bit must be in protectionFlags
     * or among 0x20000000, 0x8000000 and 0x4000000, which always pass. Example: after
     * setSortLocked(true) clears 0x800, isAllowed(0x800) is false on a protected sheet.
     */
    public boolean isAllowed( int mask) {
        int masked = mask;

        if( dirty) {

            // protected, process flags/mask

            masked &= getProtectionFlags()
                | 0x20000000
                | 0x8000000
                | 0x4000000
            ;
        }

        return masked == mask;
    }

    public boolean isArrayFormula( int row, int col) {
        SheetCell cell = getCell( row, col);
        return cell == null ? false : cell.isArrayFormula();
    }

    /**
     * Scans rows left..right and columns bottom..top inclusive and stops at the first array
     * formula.
     */
    private boolean containsArrayFormula( int left, int bottom, int right, int top){

        for( int row = left; row <= right; ++row){
            for( int col = bottom; col <= top; ++col){

                SheetCell cell = getCell( row, col);
                if( cell != null) {
                    if( cell.isArrayFormula())
                        return true;
                }
            }
        }
        return false;
    }

    public boolean isChartSheet() {
        return m_eSheetType == 1;
    }

    public boolean isEnableProtection() {
        return isProtected();
    }

    public boolean isProtected() {
        return dirty;
    }

    public boolean isPasswordProtected() {
        return dirty && passwordHash != 0;
    }

    public boolean isLotusEvaluation() {
        return m_bLotusEvaluation;
    }

    /**
     * On a chart sheet, objects of type 4 go to throwGeneralException before any deletion.
     */
    public void removeGRObject( ShapeObject object)
        throws SheetException {

        if( isChartSheet()) {
            if( object.getType() == 4) {
                throwGeneralException();
            }
        }

        // remove the object

        getDrawingImpl().deleteShape( object.getShapeImpl());
    }

    /**
     * Parses through the shared m_tmpStringParser; runtime failures are rethrown as
     * SheetException.
     */
    public void setArrayFormula( int row1, int col1, int row2, int col2, String formula)
        throws SheetException {

        try {
            m_tmpStringParser.init( formula);
            setArrayFormula( row1, col1, row2, col2, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo( 536870912));
        }
        catch (RuntimeException e) {
            throw new SheetException(e);
        }
    }

    /**
     * The summary position can move outline rows and columns, so every row is marked dirty.
     */
    public void setColSummaryBeforeDetail( boolean value) {
        m_colInfo.setSummaryBeforeDetail( value);
        invalidateAll( false, true);
    }

    /**
     * beginFixup and endFixup bracket the change so anchors that float over cells without sizing
     * with columns keep their place as column positions shift.
     */
    public void setColOutlineLevel( int col1, int col2, int level, boolean collapsed) throws SheetException {

        beginFixup( false, true, 0, col1);
        m_colInfo.setOutlineLevels( col1, col2, level, collapsed);
        invalidateAll( false, true);
        endFixup( false, true, 0, col1);
    }

    /**
     * Only a change of state reaches the column list.
     */
    public void setColOutlineCollapsed( int col, boolean collapsed)
        throws SheetException {

        if( getColInfo( col).isCollapsed() != collapsed) {

            m_colInfo.showOutline( col, collapsed);
        }
    }

    /**
     * A null text clears the heading and lets the list shrink.
     */
    public void setColText( int col, String text) throws SheetException {

        colFlags.set( col, text);
        if( text == null) {
            colFlags.shrink();
        }
        invalidateAll( false, false);
    }

    /**
     * A password-protected sheet cannot be switched through this overload; the checked error is
     * wrapped in UndeclaredThrowableException because the method declares none. Enabling restores
     * the default flags, and the password hash is cleared either way.
     */
    public void setEnableProtection( boolean protection) {

        if( dirty && passwordHash != 0) {
            throw new UndeclaredThrowableException( new ProtectionErrorTypes( EncryptionException.eInvalidPassword));
        }

        // set the new protection
        dirty = protection;

        // if we are protected set default
        if( dirty) {
            protectionFlags = 17408;
            protectionFlagSet = true;
        }
        passwordHash = 0;

        m_book.modified( true);
        m_book.invalidate( 131072);
    }

    public void setEnableProtection( boolean protection, String password)
        throws SheetException {

        try {
            setProtection( protection, password, 17408);
        }
        catch( RuntimeException e) {
            throw new SheetException(e);
        }
    }

    /**
     * The hash comes from the password encoded in the book's code page, with two bytes reserved
     * per character; null or empty gives 0. The current hash must match unless the sheet is
     * unprotected or has no password. Disabling keeps the old flags but resets the hash to 0.
     */
    public void setProtection( boolean enable, String password, int flags)
        throws ProtectionErrorTypes, FormulaException {

        // calc passwordHash

        short pwdHash = 0;
        if( password != null && password.length() > 0) {
            CodePage textConverter = LocaleUtils.getTextConverter( m_book.getGroup());
            MutableText text = new MutableText( password);
            byte[] array = new byte[ password.length() * 2];
            int len = textConverter.fromUnicode( array, text, 0, text.m_nLength);
            pwdHash = PasswordCrypto.encryptPassword( array, len, false);
        }

        // verify current password

        if( dirty && passwordHash != 0 && passwordHash != pwdHash) {
            throw new ProtectionErrorTypes( EncryptionException.eInvalidPassword);
        }

        // set the new protection

        dirty = enable;
        if( dirty) {
            this.protectionFlags = flags;
            this.protectionFlagSet = true;
        }
        this.passwordHash = dirty ? pwdHash : 0;

        m_book.modified( true);
        m_book.invalidate( 131072);
    }

    /**
     * The cast of a negative short sign-extends, so the mask keeps 16 bits: hash -2 (0xFFFE) on a
     * protected sheet gives 0x8000FFFE. Protection stays off until resumeProtection.
     */
    public int suspendProtection()  {

        // low 16 bits hold the password hash, the sign bit the protection state
        int nResumeData = (int) this.passwordHash & 0xFFFF;
        if( dirty) {
            nResumeData |= 0x80000000;
        }
        dirty = false;
        passwordHash = 0;

        return nResumeData;
    }

    /**
     * Inverse of suspendProtection: the short cast restores negative hashes, and the int result
     * widened to long carries bit 31 and its sign extension, which the ~0x7FFFFFFFL mask keeps.
     * Example: 0x8000FFFE restores hash -2 with protection on, 0x0000FFFE the same hash with it
     * off.
     */
    public void resumeProtection( long nResumeData) {
        passwordHash = (short) (nResumeData & 0xFFFF);
        dirty = (nResumeData & ~0x7FFFFFFFL) != 0;
    }

    /**
     * Goes through enter with no message handler, so validation rules apply but failure messages
     * are not shown.
     */
    public void setEntry( int row, int col, String entry)
        throws SheetException {

        enter( null, getBook().getGroup().getBasicLocaleInfo(), row, col, m_tmpBuffer.init( entry));
    }

    public void setEntry( String columnName, String value)
        throws SheetException {

        checkCodeName( columnName);

        entrySheet.setEntry( entryRow, entryCol, value);
        checkEditCopy();
    }

    /**
     * Uses the shared parser; a value format suggested by the formula is not applied.
     */
    public void setFormula( int row, int col, String formula)
        throws SheetException {

        m_tmpStringParser.init( formula);
        setFormula( row, col, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo( 536870912));
    }

    /**
     * Mode 9 checks cell locks and the locked ranges in m_anchorsEx. When that index has items the
     * value is offered there first, and the cell is only written if no range claims it.
     */
    public void setLogical( int row, int col, boolean value)
        throws SheetException {

        checkLocked( row, col, row, col, (short) 9);

        if( hasHiddenCells()) {
            CellEntry entry = borrowAxis();
            entry.m_value.setValue( value);
            if( absorbEntry( row, col, entry, true)) {
                return;
            }
        }

        // create cell

        SheetCell cell = newCell( row, col, false, true, true);
        cell.setValue( value);
    }

    /**
     * Changing the mode invalidates calculation results.
     */
    public void setLotusEvaluation( boolean enable) {

        // anything to change?

        if( m_bLotusEvaluation != enable) {

            // update evaluation mode

            m_bLotusEvaluation = enable;

            m_book.modified( true);
            invalidateRecalc();
        }
    }

    private _Clear clearer;

    private _CopyRange copier;

    CellFormat[] usedCellFormats;

    CellFormat[] columnFormats;

    CellRange2 keyRange;

    boolean sortByRows;

    int[] sortKeys;

    int sortKeyCount;

    private CellRange2 tmpRange = new CellRange2();

    int usedRowCount;

    int usedColCount;

    private int iterationCount;

    int sheetId;

    int changeId;

    int dirtyRowMax;

    CellEntry cellEntry;

    private final DrawingClientImpl drawingClient = new DrawingClientImpl();

    private int colorIndex = 255;

    TextList rowFlags = new TextList();

    TextList colFlags = new TextList();

    int displayFlags;

    private ObjectHolder anchorHolder;

    private ObjectHolder drawingHolder;

    private ObjectArray2 sharedObjects;

    private ObjectArray2 sheetObjects;

    private ObjectHolder extraHolder;

    private boolean stateFlag;



    private ChartCollection charts;

    /**
     * Writes without lock checks or anchor absorption; when the book stores precision as
     * displayed, the value is rounded through its cell's value format.
     */
    public void setNumberDirect(int row, int col, double d) {
        SheetCell cell = newCell(row, col, false, true, true);
        cell.setValue(d);
        if (m_book.isPrecisionAsDisplayed()) {
            cell.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), cell);
        }
    }

    public void setNumber(int row, int col, double d) throws SheetEditException, SheetException {
        // Mode 9 scans the cell lock formats and runs the locked check on extended anchors. It
        // does not check array formulas.
        checkLocked(row, col, row, col, (short) 9);
        if (hasHiddenCells()) {
            CellEntry entry = borrowAxis();
            entry.m_value.setValue(d);
            if (absorbEntry(row, col, entry, true)) {
                return;
            }
        }
        setNumberDirect(row, col, d);
    }

    public void setRowSummaryBeforeDetail(boolean summaryBeforeDetail) {
        m_rowInfo.setSummaryBeforeDetail(summaryBeforeDetail);
        invalidateAll(false, true);
    }

    /**
     * The book lock is held across the outline change and the anchor fixup around it.
     */
    public void setRowOutlineLevel(int row1, int row2, int level, boolean collapsed) throws SheetException {
        m_book.getLock();
        beginFixup(true, false, row1, 0);
        m_rowInfo.setOutlineLevels(row1, row2, level, collapsed);
        invalidateAll(false, true);
        endFixup(true, false, row1, 0);
        m_book.releaseLock();
    }

    public void setRowOutlineCollapsed(int row, boolean collapsed) throws SheetException {
        if (getRowInfo(row).isCollapsed() != collapsed) {
            m_rowInfo.showOutline(row, collapsed);
        }
    }

    /**
     * Only this row is reported, with the extra 0x10 object bit that updateRows adds for flag
     * true; it is not marked dirty.
     */
    public void setRowText(int row, String s) throws SheetException {
        rowFlags.set(row, s);
        if (s == null) {
            rowFlags.shrink();
        }
        updateRows(row, row, true, false);
    }

    /**
     * A null name passes unchecked; any other must have 1 to 31 characters and none of the listed
     * ones.
     */
    public static void checkInvalidSheetName(String s) throws NameErrorProperties {
        // rejects ':' '\\' '/' '?' '*' '[' ']' and a leading or trailing quote
        if (s != null && (s.length() < 1 || s.length() > 31 || s.indexOf(58) >= 0 || s.indexOf(92) >= 0
                || s.indexOf(47) >= 0 || s.indexOf(63) >= 0 || s.indexOf(42) >= 0 || s.indexOf(91) >= 0
                || s.indexOf(93) >= 0 || s.startsWith("'") || s.endsWith("'"))) {
            throw new NameErrorProperties(NameErrorProperties.eInvalidSheetName);
        }
    }

    /**
     * Comparison is case-insensitive through the shared context and skips this sheet, so renaming
     * it to another case of its own name passes.
     */
    private void checkDuplicateSheetName(String s) throws DuplicateNameException {
        for (int index = m_book.getSheetCount() - 1; index >= 0; index--) {
            Sheet sheetImpl = m_book.getSheetImpl(index);
            if (sheetImpl != this && sheetImpl.getName() != null && sheetImpl.matchesAltName(s)) {
                throw new DuplicateNameException(DuplicateNameException.eDuplicateSheetName);
            }
        }
    }

    private void checkSheetName(String s) throws NameErrorProperties, DuplicateNameException {
        checkInvalidSheetName(s);
        checkDuplicateSheetName(s);
    }

    /**
     * With replace and notify set, the rename is reported to the book and formulas referring to
     * sheets are re-resolved.
     */
    public void setName(String s) throws SheetException {
        checkSheetName(s);
        setAltSheetName(s, true, true);
    }

    public void setCodeName(String s) throws SheetException {
        m_book.checkCodeName(s, this);
        codeName = s;
    }

    /**
     * Stores without the book-wide check that setCodeName makes.
     */
    public void setCodeNameDirect(String s) throws SheetException {
        codeName = s;
    }

    public void setSheetType(short m_eSheetType) {
        this.m_eSheetType = m_eSheetType;
    }

    /**
     * Text over 32767 characters fails with code 25; the old value is cleared before the text is
     * set.
     */
    public void setText(int row, int col, String s) throws SheetException {
        checkLocked(row, col, row, col, (short) 9);
        if (s != null && s.length() > 32767) {
            throw new SheetException((short) 25);
        }
        if (hasHiddenCells()) {
            CellEntry entry = borrowAxis();
            entry.m_value.setText(s);
            if (absorbEntry(row, col, entry, true)) {
                return;
            }
        }
        SheetCell cell = newCell(row, col, false, true, true);
        cell.clearValue();
        cell.setText(s);
    }

    public void setTopLeftText(String topLeftText) {
        this.topLeftText = topLeftText;
        invalidateAll(false, false);
    }

    public void setHeadlessSheetViewInfo(SheetViewState info) {
        getHeadlessSheetViewInfo().copyState(info);
        m_book.modified(false);
    }

    /**
     * An empty cell takes its lock from the row format when that format carries lock/hidden
     * settings, else from the column format; checkLocked applies the same rule.
     */
    public boolean isCellLocked(int row, int col) {
        SheetCell cell = getCell(row, col);
        CellFormat format;
        if (cell == null) {
            format = getRowInfo(row).getFormat();
            if (!format.isUseLockedAndHidden()) {
                format = getColInfo(col).getFormat();
            }
        } else {
            format = cell.getFormat();
        }
        return format.isLocked();
    }

    /**
     * True when an array formula has cells both inside and outside the given range, so an edit of
     * the range would change the array only in part.
     */
    boolean overlapsPartialArray(int row1, int col1, int row2, int col2) {
        // Only stored rows and cells can hold array formulas, so both loops stop at the last
        // stored row and cell. Example: an array B2:C3 against the range B2:B3 reaches past column
        // B and gives true.
        int lastRow = Math.min(row2, getRow2());
        for (int row = row1; row <= lastRow; row++) {
            CellArray cells = m_rows.get(row);
            if (cells == null) {
                continue;
            }
            int lastCol = Math.min(col2, cells.getCell2());
            for (int col = col1; col <= lastCol; col++) {
                SheetCell cell = cells.m_cells[col];
                if (cell != null && cell.isArrayFormula()) {
                    ResolvableFormula formula = cell.getFormula();
                    if (formula.getArrayRow1() < row1 || formula.getArrayRow2() > row2
                            || formula.getArrayCol1() < col1 || formula.getArrayCol2() > col2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Bits of s select the checks: 1 locked cells (only on a protected sheet whose flags lack
     * 0x10000000), 2 array formulas cut by the range (once the book is initialised), 4 partial
     * changes to anchors in m_anchors, 8, 16 and 32 the checks of ranges in m_anchorsEx, with
     * 0x4000 passed on to the bit 8 check. Callers use 9 for single-cell writes, 15 for cut and 16
     * for new array formulas.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, short s)
            throws ProtectionException, SheetEditException {
        boolean checkCells = (s & 1) != 0 && !isAllowed(268435456);
        boolean checkArrays = (s & 2) != 0 && m_book.isInited();
        boolean z = (s & 0x4000) != 0;
        if (checkCells || checkArrays) {
            if (checkCells && !isAllowed(536870912)) {
                throw new ProtectionException(ProtectionException.eLockedCells);
            }
            // columns beyond this one are already known to be unlocked through their column format
            int lastCol = col2;
            int row = row1;
            int lastRow = row2;
            // Rows past the last stored row have no cells; the row-info walk after this loop
            // handles them.
            if (lastRow > getRow2()) {
                lastRow = getRow2();
            }
            for (; row <= lastRow; row++) {
                int col = col1;
                int rowLastCol = col2;
                CellArray cells = m_rows.get(row);
                if (cells != null) {
                    // Cells exist only up to the row's last stored slot; col ends one past what
                    // was scanned.
                    if (rowLastCol > cells.getCell2()) {
                        rowLastCol = cells.getCell2();
                    }
                    for (; col <= rowLastCol; col++) {
                        SheetCell cell = cells.m_cells[col];
                        if (checkCells) {
                            CellFormat format;
                            if (cell == null) {
                                format = getRowInfo(row).getFormat();
                                if (!format.isUseLockedAndHidden()) {
                                    format = getColInfo(col).getFormat();
                                }
                            } else {
                                format = cell.getFormat();
                            }
                            if (format.isLocked()) {
                                throw new ProtectionException(ProtectionException.eLockedCells);
                            }
                        }
                        // An array formula reaching outside the range would be edited only in
                        // part. Example: array A1:B2 against range A1:A2 throws.
                        if (cell != null && checkArrays && cell.isArrayFormula()) {
                            ResolvableFormula formula = cell.getFormula();
                            if (formula.getArrayRow1() < row1 || formula.getArrayRow2() > row2
                                    || formula.getArrayCol1() < col1 || formula.getArrayCol2() > col2) {
                                throw new SheetEditException(SheetEditException.ePartialArrayFormula);
                            }
                        }
                    }
                }
                // Columns past the row's cells take their lock from the row format or from the
                // column info runs; once those runs are checked lastCol is lowered, so later rows
                // recheck only columns not yet known unlocked. Example: range columns 0..10 and a
                // row with cells to column 4 check columns 5..10 through column info once.
                if (checkCells && col <= col2) {
                    CellFormat format = getRowInfo(row).getFormat();
                    if (format.isUseLockedAndHidden()) {
                        if (format.isLocked()) {
                            throw new ProtectionException(ProtectionException.eLockedCells);
                        }
                    } else if (col <= lastCol) {
                        int end = lastCol;
                        lastCol = col - 1;
                        do {
                            ColumnInfo colInfo = getColInfo(col);
                            if (colInfo.getFormat().isLocked()) {
                                throw new ProtectionException(ProtectionException.eLockedCells);
                            }
                            // Each ColumnInfo covers a run of columns up to getLastRC(), so there
                            // is one lookup per run.
                            col = colInfo.getLastRC() + 1;
                        } while (col <= end);
                    }
                }
            }
            // Rows past the last stored row are walked one run of equal row info at a time, since
            // a run shares one format.
            if (checkCells) {
                // rows past the last used row only have row and column formats
                ColumnInfo rowInfo;
                for (; row <= row2; row = rowInfo.getLastRC() + 1) {
                    rowInfo = getRowInfo(row);
                    if (rowInfo.getFormat().isUseLockedAndHidden()) {
                        if (rowInfo.getFormat().isLocked()) {
                            throw new ProtectionException(ProtectionException.eLockedCells);
                        }
                    } else if (col1 <= lastCol) {
                        ColumnInfo colInfo;
                        for (int col = col1; col <= lastCol; col = colInfo.getLastRC() + 1) {
                            colInfo = getColInfo(col);
                            if (colInfo.getFormat().isLocked()) {
                                throw new ProtectionException(ProtectionException.eLockedCells);
                            }
                        }
                        lastCol = col1;
                    }
                }
            }
        }
        // Bit 4 lets each anchor in m_anchors that is touched but not contained by the range veto
        // the change.
        if ((s & 4) != 0) {
            Anchor.Params checkLockedParams = Anchor.Params.getCheckLockedParams(this, row1, col1, row2, col2);
            AnchorIndex.Iterator iterator = m_anchors.getIterator(null, row1, col1, row2, col2);
            while (iterator.next()) {
                Anchor anchor = (Anchor) iterator.get();
                if (!anchor.isContainedBy(row1, col1, row2, col2)) {
                    anchor.checkPartialChange(checkLockedParams);
                }
            }
            iterator.release();
        }
        // Every range in m_anchorsEx touching the area gets the checks the bits select.
        if ((s & 0x38) != 0) {
            boolean checkLockedAnchors = (s & 8) != 0;
            boolean checkNewArrayFormula = (s & 0x10) != 0;
            boolean checkMultiSheetCellEdit = (s & 0x20) != 0;
            AnchorIndex.Iterator iterator = m_anchorsEx.getIterator(null, row1, col1, row2, col2);
            while (iterator.next()) {
                AnchoredRange anchor = (AnchoredRange) iterator.get();
                if (checkLockedAnchors) {
                    anchor.checkLocked(row1, col1, row2, col2, z);
                }
                if (checkNewArrayFormula) {
                    anchor.checkNewArrayFormula(row1, col1, row2, col2);
                }
                if (checkMultiSheetCellEdit) {
                    anchor.checkMultiSheetCellEdit(row1, col1, row2, col2);
                }
            }
            iterator.release();
        }
    }

    public void checkAllowed(int flag) throws ProtectionException {
        if (!isAllowed(flag)) {
            throw new ProtectionException(ProtectionException.eSheetIsProtected);
        }
    }

    /**
     * clearFlag removes whole rows, clearMode is the checkLocked mode, shiftMode the clear flags
     * (bit 1 formats, bits 1 and 2 whole cells) and shiftFlag keeps formats; anchors in the range
     * are processed.
     */
    public void clear(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode, short shiftMode,
            boolean shiftFlag) throws ProtectionException, SheetEditException, SheetException {
        clearRange(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, true, false, false);
    }

    /**
     * Runs every check and collects the anchors without changing cells, so a caller can stop
     * before finishClear; cleanupClear releases the collected anchors in that case.
     */
    public void prepareForClear(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode,
            short shiftMode, boolean shiftFlag) throws ProtectionException, SheetEditException, SheetException {
        initClear(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, true, false, false);
    }

    /**
     * Replaces any pending _Clear; its constructor does the checks and may throw before the field
     * is assigned.
     */
    private void initClear(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode,
            short shiftMode, boolean shiftFlag, boolean updateFlag, boolean undoFlag, boolean extraFlag)
            throws ProtectionException, SheetEditException, SheetException {
        clearer = new _Clear(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, updateFlag,
                undoFlag, extraFlag);
    }

    public void cleanupClear() {
        if (clearer != null) {
            clearer.finish();
            clearer = null;
        }
    }

    private void clearRange(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode,
            short shiftMode, boolean shiftFlag, boolean updateFlag, boolean undoFlag, boolean extraFlag)
            throws ProtectionException, SheetEditException, SheetException {
        initClear(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, updateFlag, undoFlag,
                extraFlag);
        finishClear();
    }

    /**
     * Needs a prior prepare; clears the cells, then releases the anchor lists.
     */
    public void finishClear() {
        clearer.clearCells();
        cleanupClear();
    }

    /**
     * Skipped when the book has no calc engine or enabled is false.
     */
    private void fixupCalc(Workbook srcBook, int srcSheet1, int srcRow1, int srcCol1, int srcSheet2, int srcRow2,
            int srcCol2, Workbook dstBook, int dstSheet1, int dstRow1, int dstCol1, int dstSheet2, int dstRow2,
            int dstCol2, int mode, boolean enabled) {
        if (m_book.getCalcEngine() != null && enabled) {
            m_book.getCalcEngine().fixup(srcBook, srcSheet1, srcRow1, srcCol1, srcSheet2, srcRow2, srcCol2, dstBook,
                    dstSheet1, dstRow1, dstCol1, dstSheet2, dstRow2, dstCol2, mode);
        }
    }

    /**
     * _CopyRange reads the parameters in its own order: srcArea is the area written, srcSheet the
     * sheet read from, dstArea the area read, dstSheet an optional extra sheet, copyMode the
     * checkLocked mode, pasteMode the content bits (1 formulas, 2 values, 4 formats), pasteFlag
     * checkDie, extraFlag checkLocked and lastFlag checkMove.
     */
    public void prepareForCopyRange(CellArea srcArea, WorkSheet srcSheet, CellArea dstArea, WorkSheet dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag, boolean extraFlag,
            boolean lastFlag) throws ProtectionException, SheetEditException, SheetException {
        copier = new _CopyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag,
                extraFlag, lastFlag);
    }

    /**
     * Releases the anchor hit lists of a prepared copy that will not be finished.
     */
    public void cleanupCopyRange() {
        if (copier != null) {
            copier.release();
            copier = null;
        }
    }

    public void copyRange(CellArea srcArea, WorkSheet srcSheet, CellArea dstArea, WorkSheet dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag) throws SheetException {
        copyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag, false);
    }

    public void copyRange(CellArea srcArea, WorkSheet srcSheet, CellArea dstArea, WorkSheet dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag, boolean extraFlag)
            throws ProtectionException, SheetEditException, SheetException, SheetException {
        prepareForCopyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag,
                extraFlag, false);
        finishCopyRange();
    }

    public void copyRange(CellArea srcArea, WorkSheet srcSheet, CellArea dstArea, WorkSheet dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag, boolean extraFlag,
            boolean lastFlag) throws SheetException {
        prepareForCopyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag,
                extraFlag, lastFlag);
        finishCopyRange();
    }

    /**
     * Needs a prior prepareForCopyRange.
     */
    public void finishCopyRange() throws ProtectionException, SheetEditException, SheetException, SheetException {
        copier.copyCells();
        cleanupCopyRange();
    }

    public ColumnInfo getColInfo(int col) {
        return m_colInfo.getInfo(col);
    }

    public ColumnInfo getRowInfo(int row) {
        return m_rowInfo.getInfo(row);
    }

    /**
     * An existing cell's own format wins; otherwise the merged row/column format from slot type.
     */
    public CellFormat getTmpFormat(SheetCell cell, int row, int col, int type) {
        return cell == null ? getTmpFormat(row, col, type) : cell.m_format;
    }

    /**
     * Only the base class state is cleared; clearSheet(true) would also reset row and column info,
     * headings, names and hyperlinks.
     */
    @Override
    public void clear() {
        clearSheet(false);
    }

    @Override
    protected ResettableCopyable createInstance(CopyContext context) {
        return new Sheet(this, context);
    }

    /**
     * Comparator for mergeSort: index1 and index2 are row numbers when sorting rows, else column
     * numbers. Keys are 1-based offsets into keyRange and a negative key sorts descending. An
     * empty cell sorts after a filled one whatever the direction, because it returns before the
     * sign flip. With several keys up to three passes each run through all keys, and ties fall
     * back to index order, keeping the sort stable. Example: keys {2, -1} with keyRange starting
     * at column 3 compare column 4, then column 3 reversed.
     */
    public int compare(int index1, int index2) {
        int result = 0;
        byte passCount = (byte) (sortKeyCount <= 1 ? 1 : 3);
        // sort keys are 1-based offsets into the key range; a negative key sorts descending
        passes:
        for (int pass = 0; pass < passCount; pass++) {
            for (int key = 0; key < sortKeyCount; key++) {
                int keyIndex = sortKeys[key];
                if (keyIndex < 0) {
                    keyIndex = -keyIndex;
                }
                SheetCell cell;
                SheetCell cell1;
                if (sortByRows) {
                    int col = keyRange.getCol1() + keyIndex - 1;
                    cell = getCell(index1, col);
                    cell1 = getCell(index2, col);
                } else {
                    int row = keyRange.getRow1() + keyIndex - 1;
                    cell = getCell(row, index1);
                    cell1 = getCell(row, index2);
                }
                if (cell != null && !cell.isEmpty()) {
                    if (cell1 == null || cell1.isEmpty()) {
                        return -1;
                    }
                    result = passCount <= 1 ? cell.compare(m_book.getGroup(), cell1, true, true)
                            : cell.multiPassCompare(pass, m_book.getGroup(), cell1, true, true);
                } else {
                    if (cell1 != null && !cell1.isEmpty()) {
                        return 1;
                    }
                    result = 0;
                }
                if (result != 0) {
                    if (sortKeys[key] < 0) {
                        result = -result;
                    }
                    break passes;
                }
            }
        }
        return result != 0 ? result : index1 - index2;
    }

    /**
     * Copies view into every other view state of this sheet, skipping the one passed; options maps
     * the view's sheet to this one when they differ.
     */
    void copyViews(SheetViewState view, CopyOptions options) {
        Sheet sheet = view.getSheet();
        if (sheet != this) {
            options.setSheets(this, sheet);
        }
        for (int index = sheetViewInfos.size() - 1; index >= 0; index--) {
            SheetViewState other = sheetViewInfos.get(index);
            if (other == view) {
                continue;
            }
            options.beginIteration();
            other.copy(view, options);
            options.endIteration();
        }
    }

    /**
     * Copies state in groups with the strategy each needs: the book by borrowedFinal, change
     * tracking by peculiar, sheetIndex by identity, properties, cells and containers by full,
     * header formats by borrowed. A null subset copies everything; the drawing subset copies only
     * the shared containers, drawings, hyperlinks, views and shapes. Undo copies that skip
     * non-cell data leave row/column info and cells alone.
     */
    @Override
    protected void applyStrategy(ValueComparable source, CopyContext context, MethodStrategy strategy) {
        Sheet src = (Sheet) source;
        CopyOptions options = context instanceof CopyOptions ? (CopyOptions) context : new CopyOptions(context);
        options.setSheets(this, src);
        boolean createDefaultFormat = !options.isUndoNonCell();
        boolean undoRegion = options.isUndoRegion();
        boolean objectSubset = context.getSubset() == null;
        boolean saveAnchors = objectSubset || context.getSubset() == DrawingGroup.COPY_SUBSET;
        MethodStrategy.CopyMethod method = strategy.borrowedFinal();
        if (objectSubset) {
            method.copy(src.m_book, m_book, context);
        }
        method = strategy.peculiar();
        if (objectSubset) {
            changeId = method.assign(src.changeId, this.changeId, context);
            dirtyRowMax = method.assign(src.dirtyRowMax, this.dirtyRowMax, context);
            cellEntry = (CellEntry) method.clone(src.cellEntry, this.cellEntry, context);
        }
        sheetIndex = strategy.identity(context).assign(src.sheetIndex, this.sheetIndex, context);
        method = strategy.full();
        if (objectSubset) {
            m_bLotusEvaluation = method.assign(src.m_bLotusEvaluation, this.m_bLotusEvaluation, context);
            dirty = method.assign(src.dirty, this.dirty, context);
            protectionFlags = method.assign(src.protectionFlags, this.protectionFlags, context);
            protectionFlagSet = method.assign(src.protectionFlagSet, this.protectionFlagSet, context);
            passwordHash = method.assign(src.passwordHash, this.passwordHash, context);
            tabColor = method.assign(src.tabColor, this.tabColor, context);
            hiddenState = method.assign(src.hiddenState, this.hiddenState, context);
            m_eSheetType = method.assign(src.m_eSheetType, this.m_eSheetType, context);
            topLeftText = method.assign(src.topLeftText, this.topLeftText, context);
            rowFlags = (TextList) method.clone(src.rowFlags, this.rowFlags, context);
            colFlags = (TextList) method.clone(src.colFlags, this.colFlags, context);
            altSheetName = method.assign(src.altSheetName, this.altSheetName, context);
            codeName = method.assign(src.codeName, this.codeName, context);
            if (createDefaultFormat) {
                m_rowInfo = (RowInfoList) method.clone(src.m_rowInfo, this.m_rowInfo, context);
                m_colInfo = (RowInfoList) method.clone(src.m_colInfo, this.m_colInfo, context);
            }
            // For undo copies limited to a region only that region's rows are copied. A rollback
            // overwrites each row in the region and empties rows the source lacks; otherwise only
            // rows still missing here are filled from the source.
            if (undoRegion && strategy.isCopy()) {
                // only the rows inside the undo region are copied
                int rowCount = src.getRowCount();
                this.m_rows.setSize(rowCount, true);
                CellArray.Array srcRows = src.m_rows;
                CellArray.Array destRows = this.m_rows;
                if (options.isUndoRollback()) {
                    CellRange3 region = options.getUndoRegion();
                    for (int i = 0; i < region.getAreaCount(); i++) {
                        CellArea area = region.getAreaConst(i);
                        for (int rowIndex = area.getRow1(); rowIndex <= area.getRow2() && rowIndex < rowCount;
                                rowIndex++) {
                            CellArray cells = srcRows.get(rowIndex);
                            if (cells != null) {
                                initRow(rowIndex).copy(cells, context);
                            } else {
                                destRows.setObject(rowIndex, null);
                            }
                        }
                    }
                } else {
                    CellRange3 region = options.getUndoRegion();
                    for (int i = 0; i < region.getAreaCount(); i++) {
                        CellArea area = region.getAreaConst(i);
                        for (int rowIndex = area.getRow1(); rowIndex <= area.getRow2() && rowIndex < rowCount;
                                rowIndex++) {
                            CellArray cells = srcRows.get(rowIndex);
                            if (cells != null && destRows.get(rowIndex) == null) {
                                initRow(rowIndex).copy(cells, context);
                            }
                        }
                    }
                }
            } else if (createDefaultFormat) {
                method.copy(src.m_rows, this.m_rows, context);
            }
            displayFlags = method.assign(src.displayFlags, this.displayFlags, context);
        }
        method.copy(src.m_conditionalFormatInfos, m_conditionalFormatInfos, context);
        method.copy(src.m_datavValidations, m_datavValidations, context);
        if (saveAnchors) {
            method.copy(src.headerFooterDrawingHolder, headerFooterDrawingHolder, context);
            method.copy(src.drawingHolder, drawingHolder, context);
        }
        if (objectSubset) {
            method.copy(src.pivotRanges, pivotRanges, context);
            pageBreaks = (PageHeaderFooter) method.clone(src.pageBreaks, this.pageBreaks, context);
            method.copy(src.dataFilterHolder, dataFilterHolder, context);
            stateFlag = method.assign(src.stateFlag, this.stateFlag, context);
        }
        method.copy(src.hyperlinks, hyperlinks, context);
        method.copy(src.sheetViewInfos, sheetViewInfos, context);
        super.applyStrategy(source, context, strategy);
        // Formats are copied with the borrowed strategy.
        method = strategy.borrowed();
        if (objectSubset) {
            baseFormat = (CellFormat) method.clone(src.baseFormat, this.baseFormat, context);
            currentFormat = (CellFormat) method.clone(src.currentFormat, this.currentFormat, context);
            colFormat = (CellFormat) method.clone(src.colFormat, this.colFormat, context);
        }
        if (saveAnchors) {
            method.copy(src.m_shapes, m_shapes, context);
            method.copy(src.m_anchors, m_anchors, context);
            method.copy(src.m_anchorsEx, m_anchorsEx, context);
        }
    }

    /**
     * Size of the row array, that is the last stored row plus one, not the number of filled rows.
     */
    public final int getRowCount() {
        return m_rows.getSize();
    }

    /**
     * The grid is sized to the range and every slot is set, missing cells becoming empty values.
     */
    public void copyToArray(int row1, int col1, int row2, int col2, CellGrid grid) {
        int nRows = row2 - row1 + 1;
        int nCols = col2 - col1 + 1;
        grid.setSize(nRows, nCols);
        for (int r = 0; r < nRows; r++) {
            Row rd = getRow(row1 + r);
            CellValue[] values = grid.getRow(r);
            for (int c = 0; c < nCols; c++) {
                SheetCell cd = rd == null ? null : rd.getCell(col1 + c);
                if (cd != null) {
                    values[c].copy(cd);
                } else {
                    values[c].setEmpty();
                }
            }
        }
    }

    /**
     * Null for positions past the stored rows or cells; negative positions are not checked.
     */
    public SheetCell getCell(int row, int col) {
        if (row < m_rows.getSize()) {
            Row rd = m_rows.get(row);
            if (rd != null && col < rd.getSize())
                return rd.m_cells[col];
        }
        return null;
    }

    public void getFormattedText(int row, int col, boolean autoRecalc, FormatBuffer fmt) {
        fmt.clear();

        SheetCell cd = getCell(row, col);
        if (cd != null) {
            if (autoRecalc && cd.isFormula()) {
                m_book.checkRecalc(true);
            }

            cd.getFormattedText(fmt, getGroup());
        }
    }

    /**
     * Lotus evaluation is switched off while the text is built and restored afterwards. Formulas
     * get a leading = and, with addInResult, braces around array formulas; text with the copy flag
     * gets a leading apostrophe. Cells whose format hides them read as empty on a protected sheet.
     */
    public void getCellText(int row, int col, boolean addInResult, MutableText buf) {
        boolean bSaveLotus = m_bLotusEvaluation;
        m_bLotusEvaluation = false;

        SheetCell cd = getCell(row, col);
        buf.clear();

        if (cd != null) {
            // display formatted text
            CellFormat df = cd.m_format;
            if (!df.m_bHidden || !isProtected()) {
                // see if it's a formula
                if (cd.isFormula()) {
                    buf.append('=');
                    buf.append(unparse(cd, row, col, m_book.getGroup().getBasicLocaleInfo()));

                    if (addInResult && cd.isArrayFormula()) {
                        buf.insert('{', 0);
                        buf.append('}');
                    }
                } else if (cd.isText()) {
                    if (df.isCopyFlag())
                        buf.append('\'');

                    buf.append(cd.m_text);
                } else {
                    if (cd.isNumber()) {
                        NumberFormatSpec ofs = df.m_valueFormat;
                        if (ofs.isDateOrTime()) {
                            FormatBuffer sTmp = new FormatBuffer();
                            sTmp.setAllYearsYYYY();

                            // The date part uses built-in value format 14 and the time part the
                            // locale's preferred time format, joined by a space when both are
                            // written; a time format writes the time even without a time
                            // component.
                            if (ExcelDateTime.hasDisplayableDateComponent(cd.m_nNumber)) {
                                m_book.getValueFormat(14).format(getGroup(), cd, sTmp);
                                buf.append(sTmp);
                            }
                            if (ofs.isTime() || ExcelDateTime.hasValidTimeComponent(cd.m_nNumber)) {
                                m_book.getValueFormat(m_book.getGroup().getExtendedLocaleInfo().
                                        getPreferredTimeFormatIndex(true)).format(getGroup(), cd, sTmp);

                                if (buf.getLength() != 0) {
                                    buf.append(' ');
                                }
                                buf.append(sTmp);
                            }
                        } else if (ofs.getType() == 5) {
                            // format percentage
                            double dRand = cd.m_nNumber * 100.0;
                            // Percent formats show the value times 100 with the locale's decimal
                            // separator and a %; any case that wrote nothing falls back to the
                            // cell's own text below.
                            getGroup().append(dRand, buf, getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                            buf.append('%');
                        }
                    }
                    if (buf.getLength() == 0) {
                        cd.getText(buf, getGroup());
                    }
                }
            }
        }
        m_bLotusEvaluation = bSaveLotus;
    }

    /**
     * Looks up the built-in defined name that best matches this sheet; without one the range is
     * cleared.
     */
    private void getDefinedName(CellRegion range, int nIndex) {
        DefinedName vd = m_book.findBestDefinedName(DefinedName.builtInName(nIndex), this);
        if (vd != null)
            vd.getReferencedRegion(this, range);
        else
            range.clear();
    }

    public void getCriteriaRegion(CellRegion range) {
        getDefinedName(range, 5);
    }

    public void getExtractRegion(CellRegion range) {
        getDefinedName(range, 3);
    }

    public void getDatabaseRegion(CellRegion range) {
        getDefinedName(range, 13);
    }

    /**
     * The last argument is true only for built-in name 13.
     */
    public void setDefinedNameForFilter(int index, ResolvableFormula formula) throws sheet.core.SheetException {
        String name = DefinedName.builtInName(index);
        m_book.setDefinedName(this, formula, name, false, index == 13);
    }

    public void setDefinedNameForFilter(int index, String s) throws sheet.core.SheetException {
        setDefinedNameForFilter(index, m_book.getCalcEngine().parse(s, m_book, this, 0, 0,
                1085440,
                null, getGroup().getBasicLocaleInfo(536870912)));
    }

    /**
     * Gets the print titles region of the sheet.
     *
     * @param range - receives result
     */
    public void getPrintTitles(CellRegion range) {
        DefinedName vd = m_book.findBestDefinedName(DefinedName.builtInName(7), this);
        if (vd != null)
            vd.getReferencedRegion(this, range);
        else
            range.clear();
    }

    public void getPrintRegionFromName(CellRegion range) {
        DefinedName vd = m_book.findBestDefinedName(DefinedName.builtInName(6), this);
        if (vd != null)
            vd.getReferencedRegion(this, range);
        else
            range.clear();
    }

    public PageHeaderFooter getPrintInfo() {
        return pageBreaks;
    }

    public void getPrintRegion(CellRegion range) {
        getPrintRegion(range, false);
    }

    public void getPrintRegion(CellRegion range, boolean bIgnoreNamedPrintRegion) {
        if (!bIgnoreNamedPrintRegion)
            getPrintRegionFromName(range);

        getPrintRegionFromName(range);
        // Without a named print area the region is built from the used range widened by the
        // bottom-right corners of the drawing's shape anchors, then started at row 0, column 0.
        if (range.getAreaCount() == 0) {
            // no print range, so make a print range from the data and
            // drawing info
            CellRange2 rangeData = new CellRange2();
            getActiveRange(rangeData);
            CellRange2 rangeDrawing = new CellRange2();

            if (hasDrawing()) {
                ShapeContainer sk = getDrawingImpl();
                for (int i = 0; i < sk.getShapeCount(); i++) {
                    DrawingAnchor da = (DrawingAnchor) sk.getShapeImpl(i).getClientAnchorReadOnly();
                    if (da.getRow2() > rangeDrawing.getRow2())
                        rangeDrawing.setRow2(da.getRow2());
                    if (da.getCol2() > rangeDrawing.getCol2())
                        rangeDrawing.setCol2(da.getCol2());
                }
            }
            if (!rangeDrawing.isInvalid()) {
                if (rangeData.isInvalid()) {
                    rangeData.copy(rangeDrawing);
                } else {
                    if (rangeDrawing.getRow2() > rangeData.getRow2())
                        rangeData.setRow2(rangeDrawing.getRow2());
                    if (rangeDrawing.getCol2() > rangeData.getCol2())
                        rangeData.setCol2(rangeDrawing.getCol2());
                }
            }
            if (!rangeData.isInvalid()) {
                rangeData.setCol1(0);
                rangeData.setRow1(0);

                range.add(rangeData);
            }

        }

    }

    public void getLock() {
        m_book.getLock();
    }

    public CellEntry parseEntry(String sTmp, int row, int col, int nFlags, CellEntry pAxis,
                               NumberFormatSettings nfs) throws sheet.core.SheetException {
        return parseEntry_Exception(new MutableText(sTmp), row, col, nFlags, pAxis, nfs);
    }

    /**
     * Runtime failures while parsing are rethrown as SheetException.
     */
    public CellEntry parseEntry_Exception(MutableText sTmp, int row, int col, int nFlags, CellEntry pAxis,
                               NumberFormatSettings nfs) throws sheet.core.SheetException {
        try {
            return parseEntry(sTmp, row, col, nFlags, pAxis, nfs);
        } catch (RuntimeException si) {
            throw new sheet.core.SheetException(si);
        }
    }

    /**
     * Flag bits read here: 0x80000000 requires a leading =, bit 30 without bit 28 allows a
     * formula, bit 28 keeps the input as text, bits 0 to 4 ask for an array constant with bit 4
     * retrying inside braces, bit 3 tolerates input that is no valid array, and 0x20000000 turns a
     * plain value into a formula. enter passes 0xC0003000, plus bit 28 for text-formatted cells,
     * so =1+2 typed into such a cell stays text.
     */
    public CellEntry parseEntry(MutableText szInput, int row, int col, int nFlags, CellEntry holder, NumberFormatSettings nfs) throws FormulaException {
        StringParser spRaw = getGroup().getStringParser(szInput);
        CellEntry parsedEntry;
        if (holder == null) {
            parsedEntry = new CellEntry();
        } else {
            parsedEntry = holder;
            parsedEntry.clear();
        }

        // init destinations;
        Workbook gbl = m_book;
        boolean arraySet = (nFlags & 0x1f) != 0;
        boolean requireEquals = (nFlags & 0x80000000) != 0;
        boolean allowBadFormula = (nFlags & 8) != 0;
        boolean stealth = (nFlags & 0x10) != 0;
        boolean forceNumeric = (nFlags & 0x10000000) != 0;
        boolean nameFormula = (nFlags & 0x50000000) == 0x40000000;
        boolean nameToValue = (nFlags & 0x20000000) != 0;

        if (nameFormula && !forceNumeric && (spRaw.clipChar((short) '=')
                || !requireEquals)) {
            parsedEntry.setFormula(m_book.getCalcEngine().parse(spRaw, gbl, this, row, col, nFlags,
                    parsedEntry.m_valueFormatIndex, nfs));
        } else {
            if (arraySet && stealth) {
                try {
                    MutableText tmpNameFormula = new MutableText();
                    tmpNameFormula.append('{');
                    tmpNameFormula.append(szInput);
                    tmpNameFormula.append('}');
                    spRaw.init(tmpNameFormula);
                    parsedEntry.setFormula(m_book.getCalcEngine().parse(spRaw, gbl, this, row, col, nFlags, parsedEntry.m_valueFormatIndex, nfs));
                } catch (RuntimeException ex) {
                    parsedEntry.setFormula(null);
                }
                if (parsedEntry.m_formula == null) {
                    spRaw.init(szInput); // if we failed to parse as an array formula, try parsing it without the {}
                }
            }
            if (parsedEntry.m_formula == null) {
                if (arraySet && !allowBadFormula) {
                    throw new FormulaException(FormulaException.eBadFormula);
                }
                // A leading apostrophe is removed and recorded; such input, and input with bit 28,
                // is stored as text without trying a number.
                parsedEntry.m_b123Prefix = spRaw.clipChar((short) '\'');

                if (spRaw.getNrCharsLeft() > 32767) {
                    // do not allow strings this long
                    throw new FormulaException(StringException.eStringTooLong);
                }

                if (parsedEntry.m_b123Prefix || forceNumeric
                        || !parsedEntry.m_value.stringToNumber(gbl.getGroup(), spRaw, parsedEntry.m_valueFormatIndex)) {
                    parsedEntry.m_value.setValue(spRaw);
                    parsedEntry.m_runs = RichText.getTextRuns(szInput);

                    // save off word wrap info
                    spRaw.restart();
                    // A newline turns on word wrap when the entry is stored; text entries carry
                    // value format index -1.
                    parsedEntry.m_bWordWrap = spRaw.findChar((short) '\n') >= 0;

                    parsedEntry.m_valueFormatIndex[0] = -1;
                }
            }
            if (nameToValue && parsedEntry.m_formula == null && !parsedEntry.m_value.isEmpty()) {
                parsedEntry.setFormula(m_book.getCalcEngine().valueToFormula(parsedEntry.m_value));
            }

        }
        gbl.getGroup().release(spRaw);

        return parsedEntry;
    }

    /**
     * True whenever m_anchorsEx holds any range, which is the condition for offering entries to
     * absorbEntry.
     */
    boolean hasHiddenCells() {
        return m_anchorsEx.getItemCount() != 0;
    }

    /**
     * Entry reused by enter across calls; parseEntry clears and refills it.
     */
    CellEntry borrowed;

    /**
     * Offers the entry to the anchored objects covering the cell.
     *
     * @return true if one of them took the entry
     */
    boolean absorbEntry(int row, int col, CellEntry parsedEntry, boolean isSmartFills) throws EncryptionException,
            SheetException, sheet.core.SheetException {
        // The first handler covering the cell that accepts the entry ends the search; the iterator
        // is released on both paths.
        RTree.Iterator iterator = m_anchorsEx.getIterator(null, row, col, row, col);
        while (iterator.next()) {
            PasteHandler entry = (PasteHandler) iterator.get();
            if (entry.onEntry(row, col, parsedEntry, isSmartFills)) {
                iterator.release();
                return true;
            }
        }
        iterator.release();
        return false;
    }

    /**
     * Enters text into a cell, checking it against the cell's validation rule.
     *
     * @param handler - receives validation messages, may be null
     * @param row
     * @param col
     * @param text
     * @return flags describing what was changed
     */
    public int enter(BookListener handler, NumberFormatSettings nfs, int row, int col, MutableText text)
            throws EncryptionException, SheetException, ValidationException, sheet.core.SheetException {
        // Mode 8 runs only the locked-range check of m_anchorsEx; cell lock formats are not tested
        // in this call.
        checkLocked(row, col, row, col, (short) 8);
        int nRet = 0;
        Workbook gbl = m_book;
        // Cells whose value format is of type 8 get parse bit 28, so the entry stays text.
        boolean readVFR = getValueFormatType(row, col) == 8;
        borrowed = parseEntry(text, row, col,
                0xc0003000 | (readVFR ? 0x10000000 : 0), borrowed, nfs);
        CellEntry parsedEntry = borrowed;
        // try to absorb
        if (absorbEntry(row, col, parsedEntry, false))
            return 0;

        if (nRet == 0) {
            // The validation rule comes from the cell's format, or from the row/column format the
            // cell would get.
            CellFormat format = getTmpFormat(getCell(row, col), row, col, 0);
            FormulaRecord validation = format.validationRule;

            // A formula is refused when a validation formula applies; the error differs by whether
            // the rule has text.
            if (parsedEntry.isFormula()) {
                if (validation.m_formula != null) {
                    if (validation.text == null
                            || validation.text.length() == 0) {
                        throw new ValidationException(
                                ValidationException.eNoFormulaWithRule);
                    } else {
                        throw new ValidationException(
                                ValidationException.eBadValidationRule);
                    }
                }

                // The new formula drops any rich text runs left from an earlier text value.
                nRet |= storeFormula(row, col, parsedEntry.getFormula(), parsedEntry.getValueFormatIndex());
                Row rowData = m_rows.get(row);
                SheetCell cd = rowData.m_cells[col];

                // remove rich text when converting to formula
                cd.setTextRuns(null);
            } else {
                boolean bFirstPass = true;
                SheetCell cd;

                // Each pass writes the value and then validates it; a failed check puts the
                // previous cell back and asks the book's listeners what to do.
                entryLoop:
                for (; ;) {
                    nRet |= 0x40;
                    cd = newCell(row, col, true, true, true);
                    SheetCell savedCell = m_savedCell;
                    m_savedCell = null;

                    // we need to check the existing value format,
                    // so that autofill does not change it.
                    NumberFormatSpec ofsResult = cd.m_format.m_valueFormat;

                    parsedEntry.moveValue(cd);

                    // Text with line breaks gets a registered copy of the format with wrapping on.
                    if (parsedEntry.isWordWrap()) {
                        CellFormat fmt = (CellFormat) cd.m_format.clone(m_book.getNullCopyInfo());
                        fmt.m_bWrap = true;
                        cd.m_format = gbl.newFormat(fmt);
                        nRet |= 0x20;
                    } else {
                        // lets change the value format to one of the same category
                        short sOldVFR = parsedEntry.getValueFormatIndex();
                        if (sOldVFR >= 0) {
                            NumberFormatSpec oldOfsResult = gbl.getValueFormat(sOldVFR);
                            if (oldOfsResult != ofsResult
                                    && oldOfsResult.getType() != ofsResult.getType()
                                    && ofsResult.getType() != 1) {
                                setValFormat(new CellRange2(row, col, row, col), oldOfsResult);
                                nRet |= 0x20;
                            }
                        }
                    }
                    nRet |= cd.set123Prefix(parsedEntry.is123Prefix());

                    // check if valid and possibly fixup style:
                    if (!bFirstPass || validation.m_formula == null)
                        break;

                    // Reached only on the first pass when the rule has a formula; the rule text
                    // set here is replaced by the message when the rule evaluates to text.
                    MutableText sValidation = new MutableText(validation.text);

                    // A text result is the failure message; otherwise the result's truth decides.
                    DataCache op = gbl.getCalcEngine().evaluate(validation.m_formula, this, row, col, true);
                    // if invalid text, the reason is in "sValidation"
                    boolean bValid;
                    if (op.isText()) {
                        op.getText(sValidation);
                        bValid = false;
                    } else {
                        bValid = op.isTrue();
                    }

                    if (bValid)
                        break;
                    // put the previous cell back
                    Row rd = getRow(row);
                    rd.clear(col);
                    rd.setCell(col, savedCell);

                    // store entry text, because it's about to get cleared
                    RichText rtsLastEntry = new RichText(text,
                            RichText.getTextRuns(text));

                    // A listener may change the entry text, in which case it is parsed again with
                    // bit 30 dropped, so it cannot become a formula.
                    short sAction = gbl.fireValidationFailed(this, row, col, (short) 1,
                            text, sValidation);

                    // re-parse if the entry text was changed
                    if (!rtsLastEntry.equals(text)) {
                        text = rtsLastEntry;
                        borrowed = parseEntry(rtsLastEntry, row, col,
                                0x80000000 | (readVFR ? 0x10000000 : 0),
                                borrowed, nfs);
                        parsedEntry = borrowed;
                    }

                    // Action 0 rejects silently and 1 reports the message to the handler, both
                    // ending in a ValidationException; 2 enters the value again without
                    // validation; 3 enters it again with validation; any other action returns with
                    // the previous cell kept.
                    switch (sAction) {
                        case 0:
                            break;

                        case 1:
                            if (sValidation.getLength() == 0) {
                                WorkbookResources resources = WorkbookResources.getResources(getBook().getGroup(), nfs.m_lcidUI);
                                // generic message naming the validation formula
                                sValidation.init(resources.formatString(1073741857,
                                        validation.unparseFormula(gbl, row, col, m_book.getGroup().getBasicLocaleInfo())));
                            }

                            if (handler != null) {
                                String message = sValidation.toString();
                                handler.showError(message);
                            }
                            break;

                        case 2:
                            bFirstPass = false;
                            continue;

                        case 3:
                            continue;

                        default:
                            break entryLoop;
                    }
                    if (validation.text != null && validation.text.length() != 0) {
                        throw new ValidationException(ValidationException.eBadValidationRule);
                    }
                    throw new ValidationException();
                } // end for loop to enter txt that needs to be verified

                // Precision-as-displayed rounding applies to the stored number and counts as a
                // format change.
                if (gbl.isPrecisionAsDisplayed()) {
                    cd.m_format.m_valueFormat.setPrecisionAsDisplayed(gbl.getGroup(), cd);
                    nRet |= 0x20;
                }
            }
        }
        return nRet;
    }

    /**
     * Input without a leading = is ignored; the third and fourth arguments reach setArrayFormula
     * in the order given.
     */
    public void enterArrayFormula(BookListener handler, int row, int col, int col2,
                                  int row2, MutableText pszText) throws sheet.core.SheetException {
        StringParser pf = getGroup().getStringParser(pszText);
        if (pf.clipChar((short) '=')) {
            setArrayFormula(row, col, col2, row2, pf, m_book.getGroup()
                    .getBasicLocaleInfo());
        }
        getGroup().release(pf);
    }

    public void getActiveRange(CellRange2 range2) {
        computeActiveRange(range2, false);
    }

    /**
     * Starts from bounds one past the sheet's last row and column and from -1, so any hit narrows
     * or widens them; anchors whose type occupies cells are added first. With bCol, rows
     * contribute their first and last value cells instead of all stored cells. If nothing is found
     * col1 stays above col2 and the result is -1 throughout.
     */
    private void computeActiveRange(CellRange2 range2, boolean bCol) {
        range2.set(1 << 30, 1 << 15, -1, -1);

        // do anchor records
        RTree.Iterator iterator = m_anchors.getIterator();
        while (iterator.next()) {
            Anchor anchor = (Anchor) iterator.get();
            if (anchor.getType().isCellOccupant())
                range2.union(anchor.getRow1(), anchor.getCol1(), anchor.getRow2(), anchor.getCol2());
        }
        iterator.release();

        int r2 = getRow2();
        if (r2 >= 0) {
            for (int r = getRow1(); r <= r2; r++) {
                Row lr = m_rows.get(r);
                if (lr == null)
                    continue;

                int maxcol, mincol;
                if (!bCol) {
                    maxcol = lr.getCell2();
                    if (maxcol == -1)
                        continue;
                    mincol = lr.getCell1();
                } else {
                    maxcol = lr.lastValueIndex();
                    if (maxcol == -1)
                        continue;
                    mincol = lr.firstValueIndex();
                }

                if (mincol < range2.getCol1())
                    range2.setCol1(mincol);
                if (maxcol > range2.getCol2())
                    range2.setCol2(maxcol);

                if (r < range2.getRow1())
                    range2.setRow1(r);
                if (r > range2.getRow2())
                    range2.setRow2(r);
            }
        }

        if (range2.getCol1() > range2.getCol2())
            range2.set(-1, -1, -1, -1);
    }

    public boolean hasDataFilter() {
        return dataFilterHolder.hasObject();
    }

    public AutoFilterManager getDataFilter() {
        return (AutoFilterManager) dataFilterHolder.getObject();
    }

    /**
     * Missing cells give 0.0; formula cells are recalculated first when autoRecalc is set.
     */
    public double getNumber(int row, int col, boolean autoRecalc) {
        double fRet = 0.0;
        SheetCell cd = getCell(row, col);
        if (cd != null) {
            if (autoRecalc && cd.isFormula())
                m_book.checkRecalc(true);

            fRet = cd.getNumber(getGroup());
        }
        return fRet;
    }

    public boolean getLogical(int row, int col, boolean autoRecalc) {
        boolean fReturn = false;
        SheetCell cd = getCell(row, col);
        if (cd != null) {
            if (autoRecalc && cd.isFormula())
                m_book.checkRecalc(true);
            fReturn = cd.getLogical(getGroup());
        }
        return fReturn;
    }

    /**
     * Moves pos to the next edge of a block of data in the given direction
     * (0 left, 1 right, 2 up, 3 down).
     */
    public void getNextEdge(short direction, CellPosition pos) {
        // From a filled cell with a filled neighbour the walk runs to the last filled cell of the
        // block; otherwise it skips empty cells to the next filled one or the sheet edge. Example:
        // values in columns 2..5 of a row; moving right from 2 stops at 5, from 5 at the next
        // filled cell or at column 32767.
        int size = m_rows.getSize();
        int row = pos.getRow();
        int col = pos.getCol();
        int dRow = 0;
        int dCol = 0;
        switch (direction) {
            case 0:
                dCol = -1;
                break;
            case 1:
                dCol = 1;
                break;
            case 2:
                dRow = -1;
                break;
            case 3:
                dRow = 1;
                break;
            default:
                break;
        }
        boolean bStartOccupied = hasCellData(row, col);
        int r = row + dRow;
        int c = col + dCol;
        search: {
            if (r >= 0 && r <= 1073741823 && c >= 0 && c <= 32767) {
                if (!hasCellData(r, c)) {
                    // skip empty cells up to the next occupied one
                    while (true) {
                        r += dRow;
                        c += dCol;
                        if (r < 0 || r > 1073741823 || c < 0 || c > 32767 || hasCellData(r, c)) {
                            break search;
                        }
                        // Below the last stored row nothing is filled, so moving down jumps to the
                        // last sheet row and moving up jumps to the stored size and continues from
                        // there.
                        if (r >= size && dRow != 0) {
                            r = dRow >= 0 ? 1073741823 : size;
                        }
                    }
                }
                if (bStartOccupied) {
                    // run to the last occupied cell of the block
                    while (true) {
                        r += dRow;
                        c += dCol;
                        if (r < 0 || r > 1073741823 || c < 0 || c > 32767 || !hasCellData(r, c)) {
                            break;
                        }
                        if (r >= size && dRow != 0) {
                            r = dRow >= 0 ? 1073741823 : size;
                        }
                    }
                    // Steps back onto the last filled cell.
                    r -= dRow;
                    c -= dCol;
                }
            }
        }
        // Positions that ran off the sheet are clamped to its edge.
        if (r < 0) {
            r = 0;
        } else if (r > 1073741823) {
            r = 1073741823;
        }
        if (c < 0) {
            c = 0;
        } else if (c > 32767) {
            c = 32767;
        }
        pos.set(r, c);
    }

    /**
     * Returns the default width of a character in this sheet.
     */
    public int getDefaultCharWidth(SheetViewState viewInfo) {
        // The width comes from a RowColSizer built for the view.
        RowColSizer mcs = new RowColSizer(3, this, viewInfo,
                viewInfo, false, m_book.getTextLayout());
        return mcs.charWidth;
    }

    public String getFormula(int nRow, int nCol, NumberFormatSettings nfs) {
        SheetCell cd = getCell(nRow, nCol);
        if (cd != null && cd.isFormula()) {
            // the names of the other books and sheets it refers to are brought up to date first
            m_book.getCalcEngine().checkSupBooks();
            return unparse(cd, nRow, nCol, nfs).toString();
        } else {
            return "";
        }
    }

    /**
     * A HYPERLINK formula is evaluated for its text; otherwise a single stored hyperlink on the
     * cell supplies the link, and anything else goes to throwBadArgument. getHyperlinkToolTipText
     * and getHyperlinkType follow the same order, the latter reporting -1 for formula links.
     */
    public String getHyperlinkText(int row, int col) throws sheet.core.SheetException {
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            ResolvableFormula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                DataCache rawResult = m_book.getCalcEngine().evaluate(formula, this, row, col,
                        false, true);
                MutableText sTmp = new MutableText();
                rawResult.getText(sTmp);
                return sTmp.toString();
            }
        }
        HyperlinkCollection hyperlinks = getHyperlinks(row, col, row, col);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
            return hyperlinks.getHyperlink(0).getQualifiedLink();
        }
        throwBadArgument();
        return null;
    }

    public String getHyperlinkToolTipText(int row, int col) throws sheet.core.SheetException {
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            ResolvableFormula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                DataCache op = m_book.getCalcEngine().evaluate(formula, this, row, col, false, true);
                MutableText sTmp = new MutableText();
                op.getText(sTmp);
                return sTmp.toString();
            }
        }
        HyperlinkCollection hyperlinks = getHyperlinks(row, col, row, col);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
            return hyperlinks.getHyperlink(0).getToolTipText();
        }
        throwBadArgument();
        return null;
    }

    public int getHyperlinkType(int row, int col) throws sheet.core.SheetException {
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            ResolvableFormula formula = cell.getFormula();
            if (formula != null && formula.isHyperlink()) {
                return -1;
            }
        }
        HyperlinkCollection hyperlinks = getHyperlinks(row, col, row, col);
        if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
            return hyperlinks.getHyperlink(0).getQualifiedType();
        }
        throwBadArgument();
        return -1;
    }

    public int getHeaderWidth() {
        return m_colInfo.getHeight();
    }

    public int getHeaderHeight() {
        return m_rowInfo.getHeight();
    }

    private SheetCell m_savedCell;
    boolean m_bRows;

    private ObjectHolder m_dataFilter;

    int m_nMode;
    int[] m_indices;
    CellFormat[] savedRowFormats;
    int[] sortedRows;
    private SheetCell pendingCell;
    short[] conditionalFormatIndex = new short[1];
    private _Move mover;
    int copyMarker;
    int assignMarker;
    int rowCount;
    String calcLabel;
    private ObjectHolder objectHolder;
    private boolean sheetFlag;
    private final SheetViewInfoCollection sheetViewInfos;

    public final Row getRow(int row) {
        if (row >= this.m_rows.getSize()) {
            return null;
        }
        return this.m_rows.get(row);
    }

    public final int getRow1() {
        return this.m_rows.getFirst();
    }

    /**
     * -1 on a sheet without stored rows.
     */
    public final int getRow2() {
        return this.m_rows.getSize() - 1;
    }

    /**
     * The headless view state is the first entry of the view collection.
     */
    public SheetViewState getHeadlessSheetViewInfo() {
        return this.sheetViewInfos.getFirst();
    }

    public void getText(int row, int col, boolean recalc, MutableText text) {
        text.clear();
        SheetCell cell = getCell(row, col);
        if (cell != null) {
            if ((recalc) && (cell.isFormula())) {
                this.m_book.checkRecalc(true);
            }
            cell.getText(text, getGroup());
        }
    }

    // Merges the row format into the column format, reusing a cached copy per slot.
    public CellFormat getTmpFormat(int row, int col, int cellStyleIdx) {
        boolean useColumnFormat;
        CellFormat rowFormat = this.m_rowInfo.getInfo(row).getFormat();
        CellFormat colFormat = this.m_colInfo.getInfo(col).getFormat();
        // A default column format defers to the row format; a default row format, or one equal to
        // the column's, defers to the column format.
        if (colFormat == this.m_book.getDefaultFormat()) {
            return rowFormat;
        }
        if ((rowFormat == this.m_book.getDefaultFormat())
                || (rowFormat == colFormat)) {
            useColumnFormat = true;
        } else {
            useColumnFormat = false;
        }
        if (useColumnFormat) {
            return colFormat;
        }
        // Otherwise the merge is cached per slot and rebuilt only when the row or column format
        // differs from the cached pair, so a merged format returned earlier for the same slot can
        // be overwritten by a later call.
        CellFormat mergedFormat = this.styles[cellStyleIdx];
        if ((this.columnFormats[cellStyleIdx] == colFormat)
                && (this.savedRowFormats[cellStyleIdx] == rowFormat)) {
            return mergedFormat;
        }
        this.columnFormats[cellStyleIdx] = colFormat;
        mergedFormat.copy(colFormat, this.m_book.getNullCopyInfo());
        this.savedRowFormats[cellStyleIdx] = rowFormat;
        mergedFormat.mergeFrom(rowFormat);

        mergedFormat.pending = false;
        mergedFormat.inUse = false;

        return mergedFormat;


    }


    /**
     * Formats are tried from last to first; in the first whose area holds the cell and one of
     * whose rules matches, the base format is cloned and styled. A failure there ends that format
     * and the search goes on with earlier ones; without a match the base format is returned.
     */
    CellFormat applyConditionalFormat(SheetCell cell, int row, int column, CellFormat format) {
        CellFormat result = format;
        int count = getConditionalFormatInfoCount();
        while (count-- > 0) {
            ConditionalFormatting cfi = this.m_conditionalFormatInfos.getInfo(count);
            if (!cfi.covers(row, column)) continue;
            int areaCount = cfi.getAreaCount();
            while ((areaCount-- > 0) && (!cfi.getArea(areaCount).contains(row, column))) ;
            if (areaCount < 0) continue;
            areaCount = cfi.getConditionalFormatCount();
            for (int ruleIdx = 0; ruleIdx < areaCount; ruleIdx++) {
                ConditionalRule2 rule = cfi.getConditionalFormat(ruleIdx);
                if (rule.matches(cell, row, column)) {
                    try {
                        result = (CellFormat) format.clone(this.m_book.getNullCopyInfo());

                        rule.applyStyle(result);
                        return result;
                    } catch (Throwable e) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * No bounds check: row must be below the stored size.
     */
    public final Row getUncheckedRow(int row) {
        return this.m_rows.get(row);
    }

    public void getValue(int row, int col, CellValue value) {
        if (row < this.m_rows.getSize()) {
            Row rowObject = this.m_rows.get(row);
            if (rowObject != null) {
                SheetCell cell = rowObject.getCell(col);
                if (cell != null) {
                    value.copy(cell);
                    return;
                }
            }
        }
        value.setEmpty();
    }

    /**
     * For an empty cell a non-default column format is used only when it sets m_bUseFormat;
     * otherwise the row format decides.
     */
    public short getValueFormatType(int row, int col) {
        CellFormat format = null;
        SheetCell cell = getCell(row, col);
        if (cell != null) {
            format = cell.m_format;
        } else {
            format = this.m_colInfo.getInfo(col).getFormat();
            if (format != this.m_book.getDefaultFormat()) {
                if (!format.m_bUseFormat) {
                    format = this.m_rowInfo.getInfo(row).getFormat();
                }
            } else {
                format = this.m_rowInfo.getInfo(row).getFormat();
            }
        }
        return format.m_valueFormat.getType();
    }

    /**
     * Grows the row array and creates the row on first use.
     */
    public final Row initRow(int row) {
        if (this.m_rows.getSize() <= row) {
            this.m_rows.setSize(row + 1, true);
        }
        Row rowObject = this.m_rows.get(row);
        if (rowObject == null) {
            rowObject = new Row(this);
            this.m_rows.setObject(row, rowObject);
        }
        return rowObject;
    }

    public boolean isColHidden(int col) {
        return this.m_colInfo.getInfo(col).isHidden();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return this.m_rowInfo.collapsed;
    }

    public boolean isFormulaHyperlink(int row, int col) {
        SheetCell cell = getCell(row, col);
        ResolvableFormula formula;
        if ((cell != null) && (cell.isFormula())) {
            formula = cell.getFormula();
            return (formula != null) && (formula.isHyperlink());
        }
        return false;
    }

    public boolean isBasicHyperlink(int row, int col) {
        HyperlinkCollection links = getHyperlinks(row, col, row, col);
        return (links != null) && (links.getHyperlinkCount() == 1);
    }


    public boolean isHyperlink(int row1, int column1) {
        return isBasicHyperlink(row1, column1) || isFormulaHyperlink(row1, column1);
    }

    public boolean isRowHeightAutomatic(int row) {
        return this.m_rowInfo.getInfo(row).autoSize;
    }

    public boolean isRowHidden(int row) {
        return this.m_rowInfo.getInfo(row).isHidden();
    }

    public boolean isRCHidden(Orientation orientation, int index) {
        return orientation == Orientation.ROWS ? isRowHidden(index) : isColHidden(index);
    }

    public void markHyperlinkAsFollowed(int row1, int column1) {
        SheetCell cell = getCell(row1, column1);
        cell.setHyperlinkFollowed(true);
    }

    /**
     * Returns true with the number for number cells and with zero for empty or missing ones; other
     * cells return false and leave value as it was.
     */
    public boolean quickGetNumber(int row, int col, CellValue value) {
        if (row < this.m_rows.getSize()) {
            Row rowObject = this.m_rows.get(row);
            if (rowObject != null) {
                SheetCell cell = rowObject.getCell(col);
                if (cell != null) {
                    if (cell.isNumber()) {
                        value.setValue(cell.m_nNumber);
                        return true;
                    }
                    if (cell.isEmpty()) {
                        value.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }
        value.setZero();
        return true;
    }

    public void releaseLock() {
        this.m_book.releaseLock();
    }

    /**
     * Mode 16 runs the new-array check of m_anchorsEx. The formula goes into the top-left cell and
     * the array range onto its formula; then formulas only are copied from that cell, first over
     * the rest of the top row and then over the rows below. Example: for B2:D3, C2:D2 is filled
     * from B2, then B3:D3.
     */
    public void setArrayFormula(int row1, int col1, int row2, int col2, StringParser parser, NumberFormatSettings settings)
            throws SheetException {
        checkLocked(row1, col1, row2, col2, (short) 16);
        setFormula(row1, col1, true, parser, false, settings);
        SheetCell cell = getCell(row1, col1);
        cell.setRC(row1, col1);
        cell.getFormula().setArrayRange(this.m_book.getCalcEngine(), row1, col1, row2, col2);
        CellRange2 source = new CellRange2(row1, col1);
        CellRange2 target = new CellRange2();
        if (col2 > col1) {
            target.set(row1, col1 + 1, row1, col2);
            copyRange(target, this, source, null, (short) 0, false, (short) 1, false);
        }
        if (row2 > row1) {
            target.set(row1 + 1, col1, row2, col2);
            copyRange(target, this, source, null, (short) 0, false, (short) 1, false);
        }
    }

    /**
     * The text is imported as CSV into pasteArea; failures are dropped without a report.
     */
    public void setClipText(String text, CellRange4 pasteArea, boolean parseValues, boolean keepFormats) {
        StringCharSource source = new StringCharSource(text);
        try {
            importCsv(pasteArea, source, parseValues, keepFormats);
            source.release();
        } catch (Exception e) {
        }
    }

    public void setFormula(int row, int col, String formula, NumberFormatSettings settings)
            throws SheetException {
        setFormula(row, col, false, formula, settings);
    }

    public void setFormula(int row, int col, boolean arrayFormula, String formula, NumberFormatSettings settings)
            throws SheetException {
        SharedContext group = this.m_book.getGroup();
        StringParser stringParser = group.getStringParser(formula);
        setFormula(row, col, arrayFormula, stringParser, false, settings);
        group.release(stringParser);
    }

    // Returns change flags: 0x20 when the value format changed, 0x10 when a hyperlink was added.
    private int storeFormula(int row, int col, ResolvableFormula formula, int cfIndex) throws ProtectionErrorTypes, SheetEditException, FormulaException, SheetException {
        // 0x40 is always set. A missing or non-formula cell is replaced by a calc-engine cell; an
        // existing formula cell is reused with a fresh change count.
        int i = 0x40;
        SheetCell cell = getCell(row, col);
        if ((cell == null) || (!cell.isFormula())) {
            cell = newCalcCell(row, col, false, true, false);
        } else {
            cell.setLastChangeCount(this.m_book.m_relatedBooks.getNewChangeCount());
            this.m_book.scheduleGC();
        }
        NumberFormatSpec valueFormatOld = cell.getValueFormat();
        if (cfIndex >= 0) {
            NumberFormatSpec valueFormatNew = this.m_book.getValueFormat(cfIndex);
            if ((valueFormatNew != valueFormatOld) && (valueFormatNew.getType() != valueFormatOld.getType()) &&
                    (valueFormatOld.getType() != 1)) {
                setValFormat(new CellRange2(row, col, row, col),
                        valueFormatNew);
                i |= 0x20;
            }
        }
        // Hyperlink formulas give their cell the hyperlink font.
        if (formula.isHyperlink()) {
            updateHyperlinkCells(row, col, row, col);
            i |= 0x10;
        }
        cell.setFormula(formula);

        this.m_book.modified(false);
        recalculate();
        // Rows are reported only when the book is not inside a sheet insert.
        if (this.m_book.sheetInsertDepth == 0) {
            updateRows(row, row, false, true, false);
        }
        return i;
    }

    /**
     * The parser reports a suggested value format index into conditionalFormatIndex, applied only
     * with applyValueFormat. Array formulas add parse flag 16384 and skip anchor absorption.
     */
    public int setFormula(int row, int col, boolean arrayFormula, StringParser parser, boolean applyValueFormat, NumberFormatSettings settings)
            throws SheetException {


        checkLocked(row, col, row, col, (short) 9);
        this.conditionalFormatIndex[0] = -1;
        ResolvableFormula formula = this.m_book.getCalcEngine().parse(parser, this.m_book, this, row, col,
                0x3000 | (arrayFormula ? 16384 : 0), this.conditionalFormatIndex, settings);
        if ((!arrayFormula) && (this.hasHiddenCells())) {
            CellEntry newValue = borrowAxis();
            newValue.setFormula(formula);
            if (this.absorbEntry(row, col, newValue, true)) {
                return 0;
            }
        }
        return storeFormula(row, col, formula, applyValueFormat ? this.conditionalFormatIndex[0] : -1);
    }

    public final void setText(int row, int col, MutableText text)
            throws SheetException {
        if (text.getLength() > 32767) {
            throwSXException((short) 25);
        }
        setTextWithoutException(row, col, text);
    }

    /**
     * No lock check or length check.
     */
    public void setTextWithoutException(int row, int col, MutableText text) {
        newCell(row, col, false, true, true).setValue(text);
    }

    /**
     * A new cell starts with the book's default format before the given format replaces it; null
     * text leaves the value alone.
     */
    public void setTextAndFormat(int row, int col, MutableText text, CellFormat format, boolean update) {
        SheetCell cell = newCell(row, col, false, false, update);
        if (text != null) {
            cell.setValue(text);
        }
        cell.setFormat(format);
    }

    public void setNumberAndFormat(int row, int col, double value, CellFormat format, boolean update) {
        SheetCell cell = newCell(row, col, false, false, update);
        cell.setValue(value);
        cell.setFormat(format);
    }

    public void setErrorAndFormat(int row, int col, short error, CellFormat format, boolean update) {
        SheetCell cell = newCell(row, col, false, false, update);
        cell.setError(error);
        cell.setFormat(format);
    }

    public void setValFormat(CellRange2 range, NumberFormatSpec valueFormat) {
        new FormatChangeEdit(this, range, valueFormat).apply(false);
    }

    @Override
    public void shrink() {
        super.shrink();
        this.m_rows.shrinkArrayOfArrays();
        this.rowFlags.shrink();
        this.colFlags.shrink();
    }

    /**
     * Anchors were cloned in or deleted without their insert step; the conditional formats the
     * anchors carry are read again.
     */
    private void commitAnchors() {
        m_conditionalFormatInfos.refresh();
    }

    /** After cells were copied in: spare row storage is released and unused formats collected. */
    private void refreshSheet() {
        shrink();
        m_book.scheduleGC();
    }

    public void sort(int row1, int col1, int row2, int col2, boolean sortRows, int[] keys)
            throws SheetException {
        sort(row1, col1, row2, col2, sortRows, keys, keys.length);
    }

    public void sort(int row1, int col1, int row2, int col2, boolean sortRows, int[] keys, int keyCount)
            throws SheetException {
        // sortKeyCount is updated even when there are no keys, and in that case nothing else is
        // touched.
        this.sortKeyCount = keyCount;
        if (keyCount <= 0) {
            return;
        }
        // Anchors partly inside the range can veto the sort.
        checkAnchors(row1, col1, row2, col2);
        this.sortKeys = keys;
        CellRange2 range = new CellRange2(row1, col1, row2, col2);
        this.keyRange = range;
        this.sortByRows = sortRows;
        // Whole-row ranges are narrowed to the used columns and whole-column ranges to the used
        // rows, but never so far that a key falls outside. Example: sorting rows with key 3 when
        // data ends at column 1 keeps column 2.
        boolean wholeRows = range.isWholeRows();
        int keyLimit = sortRows ? range.getNrCols() : range.getNrRows();
        int maxKey = 1;
        for (int k = 0; k < keyCount; k++) {
            int key = keys[k];
            if (key < 0) {
                key = -key;
            }
            if (key > maxKey) {
                maxKey = key;
            }
            if ((key < 1) || (key > keyLimit)) {
                throwBadArgument();
            }
        }
        if (wholeRows) {
            CellRange2 activeRange = new CellRange2();
            getActiveRange(activeRange);
            if ((sortRows) && (maxKey - 1 > activeRange.getCol2())) {
                activeRange.setCol2(maxKey - 1);
            }
            range.setCol2(activeRange.getCol2());
        }
        if (range.isWholeCols()) {
            int lastRow = getRow2();
            if ((!sortRows) && (maxKey - 1 > lastRow)) {
                lastRow = maxKey - 1;
            }
            range.setRow2(lastRow);
        }
        // Merged cells (62) and array formulas (63) abort; a formula in a key column or row
        // triggers recalculation first.
        boolean keyHasFormula = false;
        FilledCellIterator iterator = new FilledCellIterator(this, range);
        SheetCell cell;
        if (iterator.getFirst()) {
            do {
                cell = iterator.m_cell;
                if (cell.m_format.m_bMergeCells) {
                    throw new SheetException((short) 62);
                }
                if (cell.isFormula()) {
                    if (cell.isArrayFormula()) {
                        throw new SheetException((short) 63);
                    }
                    if (!keyHasFormula) {
                        // Key offset of this cell: with row sorting its column minus col1 plus 1,
                        // so column col1 + 2 is key 3.
                        int keyIndex = (sortRows ? iterator.m_nCol - col1 : iterator.m_nRow - row1) + 1;
                        for (int k = 0; k < keyCount; k++) {
                            if (Math.abs(keys[k]) == keyIndex) {
                                keyHasFormula = true;
                                break;
                            }
                        }
                    }
                }
            } while (iterator.getNext());
        }
        if (keyHasFormula) {
            this.m_book.checkRecalc(true);
        }
        int itemCount = range.getNrRows();
        int nrCols = range.getNrCols();
        if (sortRows == false) {
            itemCount = nrCols;
        }
        try {
            this.sortedRows = new int[itemCount];
            SheetCell[] cells = new SheetCell[itemCount];
            // Every row of the range is stored and grown to the last column before cells move.
            ensureRows(range.getRow2());
            for (int row = range.getRow1(); row <= range.getRow2(); row++) {
                initRow(row).growCells(range.getCol2());
            }
            int first = sortRows ? range.getRow1() : range.getCol1();
            Row rowObject;
            for (int k = 0; k < itemCount; k++) {
                this.sortedRows[k] = (first + k);
            }
            // Orders the row or column indexes by the sort keys.
            if (itemCount > 1) {
                // mergeSort needs its two arrays to start with equal contents.
                mergeSort(this.sortedRows.clone(), this.sortedRows, 0, itemCount);
            }
            BookRecalcState m_relatedBooks = this.m_book.m_relatedBooks;
            HyperlinkCollection links = HyperlinkCollection.getSingleCellLinks(this, range);

            int newChangeCount = m_relatedBooks.getNewChangeCount();
            boolean cellsCleared = false;
            boolean lookAtStable = false;
            boolean clearedEarly = m_relatedBooks.m_iCellsClearedChangeCount <= 1;
            int col;
            int row;
            int k;
            // Only positions whose item changed are written; lookAtStable and cellsCleared record
            // what the book must be told afterwards.
            if (sortRows) {
                for (col = range.getCol1(); col <= range.getCol2(); col++) {
                    for (k = 0; k < itemCount; k++) {
                        cells[k] = getCell(this.sortedRows[k], col);
                    }
                    if (col < range.getCol2()) {
                        for (k = 0; k < itemCount; k++) {
                            if (first + k != this.sortedRows[k]) {
                                cell = cells[k];
                                if (cell != null) {
                                    // Moving a cell whose change count is at most 1, or emptying a
                                    // slot while the book's cleared-cells count is at most 1,
                                    // makes the book look at stable cells again.
                                    if (cell.getLastChangeCount() <= 1) {
                                        lookAtStable = true;
                                    }
                                    cell.setRC(first + k, col);
                                    cell.setLastChangeCount(newChangeCount);
                                } else {
                                    cellsCleared = true;
                                    lookAtStable |= clearedEarly;
                                }
                                placeCell(first + k, col, cell);
                                if (links != null) {
                                    links.moveLinkWithCell(cell, first + k, col);
                                }
                            }
                        }
                    } else {
                        for (k = 0; k < itemCount; k++) {
                            if (first + k != this.sortedRows[k]) {
                                cell = cells[k];
                                if (cell != null) {
                                    if (cell.getLastChangeCount() <= 1) {
                                        lookAtStable = true;
                                    }
                                    cell.setRC(first + k, col);
                                    cell.setLastChangeCount(newChangeCount);
                                } else {
                                    cellsCleared = true;
                                    lookAtStable |= clearedEarly;
                                }
                                placeCell(first + k, col, cell);
                                // On the last column, rows with an emptied slot are shrunk.
                                if (cell == null) {
                                    getRow(first + k).shrink();
                                }
                                if (links != null) {
                                    links.moveLinkWithCell(cell, first + k, col);
                                }
                            }
                        }
                    }
                }
            } else {
                for (row = range.getRow1(); row <= range.getRow2(); row++) {
                    rowObject = getRow(row);
                    for (k = 0; k < itemCount; k++) {
                        cells[k] = rowObject.getCell(this.sortedRows[k]);
                    }
                    for (k = 0; k < itemCount; k++) {
                        if (first + k != this.sortedRows[k]) {
                            cell = cells[k];
                            if (cell != null) {
                                if (cell.getLastChangeCount() <= 1) {
                                    lookAtStable = true;
                                }
                                cell.setRC(row, first + k);
                                cell.setLastChangeCount(newChangeCount);
                            } else {
                                cellsCleared = true;
                                lookAtStable |= clearedEarly;
                            }
                            rowObject.setCell(first + k, cell);
                            if (links != null) {
                                links.moveLinkWithCell(cell, row, first + k);
                            }
                        }
                    }
                    rowObject.shrink();
                }
            }
            super.shrink();
            updateRows(range.getRow1(), range.getRow2(), false, true);
            if (lookAtStable) {
                m_relatedBooks.setLookAtStableCells();
            }
            if (cellsCleared) {
                m_relatedBooks.clearedCells();
            }
        } catch (OutOfMemoryError e) {
            this.m_book.compactAll();
            throw e;
        } finally {
            this.keyRange = null;
            this.sortKeys = null;
            this.sortedRows = null;
        }
    }

    public MutableText unparse(SheetCell cell, int row, int col, NumberFormatSettings settings) {
        return this.m_book.getCalcEngine().unparse(cell.getFormula(), this.m_book, this, row, col, settings);
    }

    public void updateRows(int firstRow, int lastRow, boolean flag, boolean markDirty) {
        updateRows(firstRow, lastRow, flag, markDirty, true);
    }

    public void updateRows(int firstRow, int lastRow, int updateType, int objMask, boolean flag, boolean markDirty) {
        updateRows(firstRow, lastRow, updateType, objMask, flag, markDirty, true);
    }

    public void updateRows(int firstRow, int lastRow, boolean flag, boolean markDirty, boolean bMarkModified) {
        updateRows(firstRow, lastRow, 32, 3, flag, markDirty, bMarkModified);
    }

    /**
     * Dirty rows are tracked by markDirtyRows; the book is told only when the sheet has a
     * non-negative index, which cache sheets (index -1) lack. Columns always span 0 to 32767, and
     * flag adds 0x10 to objMask.
     */
    public void updateRows(int firstRow, int lastRow, int updateType, int objMask, boolean flag, boolean markDirty2, boolean bMarkModified) {
        if (markDirty2) {
            markDirtyRows(firstRow, lastRow);
        }
        if (bMarkModified) {
            this.m_book.modified(false);
        }
        if (this.sheetIndex >= 0) {
            if (flag) {
                objMask |= 0x10;
            }
            this.m_book.notifyModified(updateType, objMask, this.sheetIndex,
                    firstRow, 0, this.sheetIndex, lastRow, 32767);
        }
    }
    String sheetName;
    private SheetCell removedCell;
    private boolean optionFlag;
    private int iterationState;
    CellEntry axisCache;
    private int pixelLimit;
    String cachedName;
    CellFormat formatCache[];
    private ObjectArray2 hyperlinks;
    private ObjectArray2 pivotRanges;
    short tempShorts[] = new short[1];
    Sheet linkedSheet;
    int auxIndex;
    int auxCount;
    int auxFlags;
    private ObjectHolder headerFooterDrawingHolder;
    private ObjectHolder dataFilterHolder;
    private CellRange2 workRange;
    private CellRange2 spareRange;
    boolean neverRecalc;

    /**
     * Needs m_book, so the constructors call it after assigning the book.
     */
    private void initBuffers() {
        m_tmpStringParser = new StringParser(m_book.getGroup());
        styles = new CellFormat[3];
        formatCache = new CellFormat[3];
        columnFormats = new CellFormat[3];
        for (int i = 0; i < 3; i++) {
            styles[i] = new CellFormat();
        }

    }

    /**
     * Writes the range as CSV, into stringbuffer when one is given, else encoded in the code page
     * onto the stream. The separator is the book's CSVSeparator or a comma. With bFormattedText
     * the cell text comes from getText; otherwise the cell's value format renders it.
     */
    public void writeTabbedText(int x, int y, int x2, int y2, boolean bFormattedText, SeekableOutput outputstream,
                                MutableText stringbuffer, short wCodePageOut) throws Exception {
        char CSVSeparator = ',';
        if (m_book.CSVSeparator != 0)
            CSVSeparator = m_book.CSVSeparator;
        CodePage encoder = stringbuffer == null ? LocaleUtils.getTextConverter(wCodePageOut) : null;
        CellRange2 rangeSheet = new CellRange2(x, y, x2, y2);
        FormatBuffer lsValueCell = new FormatBuffer();
        byte outputbuffer[] = new byte[48];
        boolean bWholeRows = rangeSheet.isWholeRows();
        boolean bWholeCols = rangeSheet.isWholeCols();
        int last_row = m_rows.getSize() - 1;
        if (last_row > rangeSheet.getRow2())
            last_row = rangeSheet.getRow2();
        // Whole-row ranges take their last column from the stored cells of those rows, or the used
        // range when whole columns too; whole-column ranges drop trailing rows with no cell in the
        // column span.
        if (bWholeRows) {
            int col2;
            if (bWholeCols) {
                getActiveRange(rangeSheet);
            } else {
                rangeSheet.setCols(0, -1);
                for (int i = rangeSheet.getRow1(); i <= last_row; i++) {
                    Row pRow = getRow(i);
                    if (pRow != null && (col2 = pRow.getCell2()) > rangeSheet.getCol2())
                        rangeSheet.setCol2(col2);
                }

            }
        } else if (bWholeCols) {
            // trim trailing rows that hold no cell in the column span
            SheetCell pCell = null;
            for (; last_row > rangeSheet.getRow1(); last_row--) {
                Row pRow = getRow(last_row);
                if (pRow != null) {
                    for (int index = rangeSheet.getCol1(); index <= rangeSheet.getCol2() && (pCell = pRow
                            .getCell(index)) == null; index++) ;
                    if (pCell != null)
                        break;
                }
            }
            rangeSheet.setRow2(last_row);
        }
        // An invalid range becomes rows 0..-1, so nothing is written.
        if (rangeSheet.isInvalid())
            rangeSheet.set(0, 0, -1, -1);
        // leading bytes the encoder emits before any text
        int cbPrefix = encoder == null ? 0 : encoder.fromUnicode(outputbuffer, lsValueCell, 0, 0);
        // A negative count means the 48-byte buffer was too small; a call with a null buffer
        // returns the needed size and the call is repeated into a larger buffer.
        if (cbPrefix < 0) {
            outputbuffer = new byte[encoder.fromUnicode(null, lsValueCell, 0, 0)];
            cbPrefix = encoder.fromUnicode(outputbuffer, lsValueCell, 0, 0);
        }
        if (cbPrefix > 0)
            outputstream.write(outputbuffer, 0, cbPrefix);
        for (int row = rangeSheet.getRow1(); row <= rangeSheet.getRow2(); row++) {
            Row pRow = getRow(row);
            int col;
            col = rangeSheet.getCol1();
            do {
                SheetCell pCell = pRow == null ? null : pRow.getCell(col);
                if (pCell != null) {
                    if (bFormattedText)
                        pCell.getText(lsValueCell, getGroup());
                    else
                        pCell.m_format.m_valueFormat.format(getGroup(), pCell, lsValueCell);
                    int index = 0;
                    // Quotes inside a field are doubled, then a field holding the separator, a
                    // quote or a line break is wrapped in quotes. Example: a"b becomes "a""b", and
                    // 1,5 becomes "1,5".
                    do {
                        index = lsValueCell.findChar(index, '"');
                        if (index++ == -1)
                            break;
                        lsValueCell.insert("\"", index++);
                    } while (true);
                    index = lsValueCell.findChar(0, CSVSeparator);
                    if (index == -1)
                        index = lsValueCell.findChar(0, '"');
                    if (index == -1)
                        index = lsValueCell.findCRLF(0);
                    if (index != -1) {
                        lsValueCell.insert("\"", 0);
                        lsValueCell.append("\"");
                    }
                    if (stringbuffer != null) {
                        stringbuffer.fastGrowSize(lsValueCell.m_nLength);
                        stringbuffer.append(lsValueCell);
                    } else {
                        int length = lsValueCell.getLength();
                        int cbBuf = encoder.continueFromUnicode(outputbuffer, lsValueCell, 0, length);
                        if (cbBuf < 0) {
                            outputbuffer = new byte[encoder.continueFromUnicode(null, lsValueCell, 0, length)];
                            cbBuf = encoder.continueFromUnicode(outputbuffer, lsValueCell, 0, length);
                        }
                        outputstream.write(outputbuffer, 0, cbBuf);
                    }
                }
                // Empty cells still get their separators; rows end with \n in the string and \r\n
                // on the stream.
                if (col == rangeSheet.getCol2())
                    break;
                col++;
                if (stringbuffer != null)
                    stringbuffer.append(CSVSeparator);
                else {
                    lsValueCell.clear();
                    lsValueCell.append(CSVSeparator);
                    outputstream.write(outputbuffer, 0, encoder.continueFromUnicode(outputbuffer, lsValueCell, 0, 1));
                }
            } while (true);
            if (stringbuffer != null)
                stringbuffer.append('\n');
            else {
                lsValueCell.clear();
                lsValueCell.append('\r');
                lsValueCell.append('\n');
                outputstream.write(outputbuffer, 0, encoder.continueFromUnicode(outputbuffer, lsValueCell, 0, 2));
            }
        }

    }

    /**
     * m_book is assigned before the view collection and initBuffers, which both read it, and the
     * row and column lists exist before initRowColInfo fills them. The drawing holders build their
     * drawing on request, marking it transient on chart sheets.
     */
    protected Sheet(Workbook book, int index, boolean NEVERCALC) {
        pixelLimit = 255;
        rowFlags = new TextList();
        colFlags = new TextList();
        m_rows = new Row.Array();
        cellFactory = new SheetCell.Factory();
        drawingHolder = new ObjectHolder() {

            @Override
            protected CopyClient createObject() {
                DrawingGroup drawinggroup = m_book.getDrawingGroupImpl();
                ShapeDrawing drawing = new ShapeDrawing(getDrawingClient(), drawinggroup);
                if (isChartSheet())
                    drawing.setTransient(true);
                drawinggroup.addDrawing(drawing);
                return drawing;
            }

            @Override
            protected DstCopyable2 getOwner() {
                return getDrawingClient();
            }

        };
        headerFooterDrawingHolder = new ObjectHolder() {

            @Override
            protected CopyClient createObject() {
                DrawingGroup hfgroup = m_book.getHFGroupImpl();
                ShapeDrawing hf = new ShapeDrawing(getDrawingClient(), hfgroup);
                if (isChartSheet())
                    hf.setTransient(true);
                hfgroup.addDrawing(hf);
                return hf;
            }

            @Override
            protected DstCopyable2 getOwner() {
                return getDrawingClient();
            }

        };
        hyperlinks = new Hyperlink.Array();
        pivotRanges = new ObjectArray2(PivotRangeImpl.class);
        dataFilterHolder = new ObjectHolder() {

            @Override
            protected CopyClient createObject() {
                return new AutoFilterManager(Sheet.this);
            }

        };
        workRange = new CellRange2();
        spareRange = new CellRange2();
        m_shapes = new ObjectArray2(ShapeImpl.class);
        m_anchors = new app.sheet.AnchorIndex();
        m_anchorsEx = new app.sheet.AnchorIndex();
        m_book = book;
        sheetViewInfos = new SheetViewInfoCollection();
        initBuffers();
        neverRecalc = NEVERCALC;
        sheetIndex = index;
        sheetName = "";
        altSheetName = "";
        m_rowInfo = new RowInfoList(this, false);
        m_colInfo = new RowInfoList(this, true);
        initRowColInfo();
        pageBreaks = new PageHeaderFooter(this);
        invalidateSupBooks();
        recalculate();
    }

    /**
     * The copy belongs to the source book's copy in this context. Outside undo it takes the
     * source's names and the target book's never-recalc setting.
     */
    protected Sheet(Sheet src, CopyContext context) {
        super(src, context);
        pixelLimit = 255;
        rowFlags = new TextList();
        colFlags = new TextList();
        m_rows = new Row.Array();
        cellFactory = new SheetCell.Factory();
        drawingHolder = new ObjectHolder() {

            @Override
            protected CopyClient createObject() {
                DrawingGroup drawinggroup = m_book.getDrawingGroupImpl();
                ShapeDrawing drawing = new ShapeDrawing(getDrawingClient(), drawinggroup);
                if (isChartSheet())
                    drawing.setTransient(true);
                drawinggroup.addDrawing(drawing);
                return drawing;
            }

            @Override
            protected DstCopyable2 getOwner() {
                return getDrawingClient();
            }

        };
        headerFooterDrawingHolder = new ObjectHolder() {

            @Override
            protected CopyClient createObject() {
                DrawingGroup hfgroup = m_book.getHFGroupImpl();
                ShapeDrawing hf = new ShapeDrawing(getDrawingClient(), hfgroup);
                if (isChartSheet())
                    hf.setTransient(true);
                hfgroup.addDrawing(hf);
                return hf;
            }

            @Override
            protected DstCopyable2 getOwner() {
                return getDrawingClient();
            }

        };
        hyperlinks = new Hyperlink.Array();
        pivotRanges = new ObjectArray2(PivotRangeImpl.class);
        dataFilterHolder = new ObjectHolder() {

            @Override
            protected CopyClient createObject() {
                return new AutoFilterManager(Sheet.this);
            }

        };
        workRange = new CellRange2();
        spareRange = new CellRange2();
        m_shapes = new ObjectArray2(ShapeImpl.class);
        m_anchors = new app.sheet.AnchorIndex();
        m_anchorsEx = new app.sheet.AnchorIndex();
        m_book = (Workbook) src.m_book.getDstCopy(context);
        sheetViewInfos = new SheetViewInfoCollection();
        initBuffers();
        if (!context.isUndo()) {
            neverRecalc = m_book.m_bNeverRecalc;
            altSheetName = src.altSheetName;
            sheetName = src.sheetName;
        }
    }

    /**
     * Each formula cell is visited; with allowbreak the group is checked for an interrupt once per
     * stored row. With check_conditional, shapes, conditional formats and validations are marked
     * as well.
     */
    void visitFormulas(boolean check_conditional, boolean check_earlier, boolean allowbreak, short changeCode) throws InterruptedException {
        SharedContext group = m_book.getGroup();
        if (group == null)
            return;
        int cRows = getRowCount();
        for (int row = 0; row < cRows; row++) {
            Row pRow = m_rows.get(row);
            if (pRow != null) {
                if (allowbreak && group != null)
                    group.checkForInterrupt();
                int cCols = pRow.getColCount();
                SheetCell arr[] = pRow.m_cells;
                for (int col = 0; col < cCols; col++) {
                    SheetCell pCell = arr[col];
                    if (pCell != null && pCell.isFormula())
                        pCell.visitFormula(check_conditional, check_earlier);
                }

            }
        }
        if (check_conditional) {
            if (hasDrawing()) {
                ShapeContainer drawingImpl = getDrawingImpl();
                for (int ishape = 0; ishape < drawingImpl.getShapeCount(); ishape++) {
                    ShapeImpl shapeImpl = drawingImpl.getShapeImpl(ishape);
                    if (shapeImpl.m_cd != null)
                        shapeImpl.m_cd.markUsed(changeCode);
                }

            }
            int cFmts = getConditionalFormatInfoCount();
            for (; cFmts-- > 0; getConditionalFormatInfo(cFmts).markFormulasUsed()) ;
            for (int i = 0; i < getValidationCount(); i++)
                getValidation(i).setUsed();

        }
    }

    /**
     * Marks everything this sheet refers to as used: cells, shape fonts, the format of each row
     * and column info run, the header formats, pivot ranges and validations.
     */
    public void setUsed() {
        FilledCellIterator iter = new FilledCellIterator(this);
        if (iter.getFirst()) {
            do
                iter.m_cell.setUsed();
            while (iter.getNext());
        }
        if (hasDrawing()) {
            ShapeContainer drawingImpl = getDrawingImpl();
            for (int index = 0; index < drawingImpl.getShapeCount(); index++) {
                ShapeImpl shapeImpl = drawingImpl.getShapeImpl(index);
                if (shapeImpl.m_cd != null)
                    shapeImpl.m_cd.setFontsUsed();
            }

        }
        m_rowInfo.resetCache();
        do
            m_rowInfo.cached.getFormat().setUsedIndexFlag();
        while (m_rowInfo.moveCacheNext());
        m_colInfo.resetCache();
        do
            m_colInfo.cached.getFormat().setUsedIndexFlag();
        while (m_colInfo.moveCacheNext());
        baseFormat.setUsedIndexFlag();
        currentFormat.setUsedIndexFlag();
        colFormat.setUsedIndexFlag();
        for (int i = 0; i < getPivotRangeCount(); i++)
            getPivotRangeImpl(i).setUsed();

        for (int i = 0; i < getValidationCount(); i++)
            getValidation(i).setUsed();

    }

    /**
     * Rows cover 0..1073741823 and columns 0..32767, each with their default sizes; every row is
     * marked dirty.
     */
    void initRowColInfo() {
        m_rowInfo.initRows(1073741823, 255, 255, true);
        m_colInfo.initRows(32767, 2342, 1600, false);
        markDirtyRows(0, 1073741823);
    }

    /**
     * Resets protection, visibility, header formats and the headless view, then picks fresh code
     * and display names numbered from sheetIndex + 1. Empty selections get cell (0,0), and formats
     * are rebuilt only with bInit.
     */
    void reset(boolean bInit) {
        SheetViewState pViewInfo = getHeadlessSheetViewInfo();
        initRowColInfo();
        displayFlags = 0;
        hiddenState = 0;
        dirty = false;
        protectionFlags = 17408;
        protectionFlagSet = false;
        optionFlag = false;
        passwordHash = 0;
        colFormat = null;
        currentFormat = null;
        baseFormat = null;
        pViewInfo.init();
        pageBreaks.init(LocaleUtils.getBasicLocaleInfo(m_book.getGroup()));
        sheetName = getNextAvailableSheetName(false, true);
        setAltSheetName(getNextAvailableSheetName(false, false), true, false);
        for (int i = 0; i < 4; i++)
            if (pViewInfo.getSelection(i).getAreaCount() == 0)
                pViewInfo.getSelection(i).setSelection(0, 0);

        if (bInit)
            initFormats();
    }

    public void initChartSheet() {
        setSheetType((short) 1);
        getHeadlessSheetViewInfo().reset();
    }

    /**
     * With clear_formulas also resets row and column info, headings, page setup, names and
     * hyperlinks.
     */
    private void clearSheet(boolean clear_formulas) {
        super.clear();
        if (clear_formulas) {
            cachedName = null;
            m_rowInfo.clear();
            m_colInfo.clear();
            initRowColInfo();
            getHeadlessSheetViewInfo().clear();
            rowFlags.clear();
            colFlags.clear();
            pageBreaks.clear();
            sheetName = "";
            altSheetName = "";
            hyperlinks.clear();
        }
    }

    /**
     * Puts the cell, or no cell, at the position; the row is made and grown as needed to hold a
     * cell.
     */
    void placeCell(int row, int col, SheetCell cell) {
        if (cell == null) {
            Row rowObject = getRow(row);
            if (rowObject != null && col < rowObject.getSize())
                rowObject.setCell(col, null);
            return;
        }
        Row rowObject = initRow(row);
        rowObject.ensureSize(col);
        rowObject.setCell(col, cell);
    }

    /**
     * True when a cell holding a value stands at the position.
     */
    boolean hasCellData(int row, int col) {
        SheetCell cell = getCell(row, col);
        return cell != null && cell.isValue();
    }

    void setRow(int row, Row pRow) {
        m_rows.setObject(row, pRow);
    }

    void setCellAt(int row, int col, SheetCell pCell) {
        m_rows.get(row).m_cells[col] = pCell;
    }

    void ensureRows(int row) {
        if (row >= m_rows.getSize())
            m_rows.setSize(row + 1, true);
    }

    /**
     * Records the widest cell capacity a row of the sheet has reached.
     */
    void updateCellCapacity(int capacity) {
        if (capacity > addCount)
            addCount = capacity;
    }

    void ensureRowCapacity(int row, boolean bEnsureDataSize) {
        if (row >= m_rows.getSize())
            m_rows.setSize(row + 1, bEnsureDataSize);
    }

    void raisePixelLimit(int dxPixels) {
        if (dxPixels > pixelLimit)
            pixelLimit = dxPixels;
    }

    boolean matchesAltName(String name) {
        return getBook().getGroup().equalsIgnoreCase(altSheetName, name);
    }

    boolean matchesName(String name) {
        return getBook().getGroup().equalsIgnoreCase(sheetName, name);
    }

    boolean matchesCodeName(String name) {
        return getBook().getGroup().equalsIgnoreCase(codeName, name);
    }

    /**
     * Null-safe change test. With bReplace the book hears of a sheet change, and with bNotify
     * formulas referring to sheets are re-resolved and the recalculation order invalidated; reset
     * passes bNotify false.
     */
    void setAltSheetName(String name, boolean bReplace, boolean bNotify) {
        if (altSheetName == null ^ name == null || name != null && !name.equals(altSheetName)) {
            altSheetName = name;
            if (bReplace) {
                m_book.modified(false);
                if (sheetIndex >= 0)
                    m_book.notifyModified(4, 32, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
                if (bNotify) {
                    invalidateSupBooks();
                    recalculate();
                }
            }
        }
    }

    /**
     * Runs once; the three header formats share one format registered in the book's format table.
     */
    void initFormats() {
        if (baseFormat == null) {
            CellFormat format = new CellFormat();
            format.initialize(m_book.getFont(0), m_book.getDefaultValueFormat(), m_book
                    .getDefaultValidationRule(), false, false, false, false, 4095, null, (short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, false, true, false, false, true, false, 0, 14, 0, false);
            int index = m_book.m_formats.makeNewIndex(format);
            colFormat = m_book.getFormat(index);
            baseFormat = colFormat;
            currentFormat = colFormat;
        }
    }

    /**
     * pRowFmt is the base and format is merged into it as a new registered format, unless either
     * is the book default or both are equal. getRowColFormat passes the column format as base, so
     * a bold row format over a red column format gives a new format that is red and bold.
     */
    CellFormat mergeFormat(CellFormat format, CellFormat pRowFmt) {
        if (pRowFmt != m_book.getDefaultFormat()) {
            if (format != m_book.getDefaultFormat() && format != pRowFmt) {
                CellFormat newFormat = (CellFormat) pRowFmt.clone(m_book.getNullCopyInfo());
                newFormat.mergeFrom(format);
                pRowFmt = m_book.newFormat(newFormat);
            }
        } else {
            pRowFmt = format;
        }
        return pRowFmt;
    }

    CellFormat getRowColFormat(int row, int col) {
        CellFormat pRowFmt = m_rowInfo.getInfo(row).getFormat();
        CellFormat pColFmt = m_colInfo.getInfo(col).getFormat();
        return mergeFormat(pRowFmt, pColFmt);
    }

    /**
     * Creates or reuses the cell at (row, col). The book's change tracking looks at stable cells
     * again when the old change count is at most 1. With bRemoveOldFormula a cell carrying a
     * validation formula is discarded. A new cell keeps the old cell's format, or takes the merged
     * row/column format, or the book default; replacing a cell invalidates the recalculation
     * order. Every call ends by cancelling the clipboard, so any write through here ends a pending
     * copy or cut.
     */
    public SheetCell newCell(int row, int col, boolean bRemoveOldFormula, boolean bAddDefaultCellFmt,
                             boolean addToArrays, SheetCell.Factory pFactory) {
        Row pRow = initRow(row);
        SheetCell result = pRow.getCell(col);
        SheetCell old_cell = result;
        removedCell = null;
        BookRecalcState pBookRecalcState = m_book.m_relatedBooks;
        int m_old_value = result == null ? pBookRecalcState.m_iCellsClearedChangeCount : result.getLastChangeCount();
        if (m_old_value <= 1)
            pBookRecalcState.setLookAtStableCells();
        if (result != null && bRemoveOldFormula && result.hasValidationFormula()) {
            removedCell = result;
            result = null;
        }
        // A cell the factory does not accept as its plain kind is replaced.
        if (result == null || !pFactory.isPlainCell(result)) {
            result = pFactory.createCell(this, old_cell == null ? (bAddDefaultCellFmt ? getRowColFormat(row, col)
                    : m_book.getDefaultFormat()) : old_cell.getFormat(), row, col);
            if (old_cell != null) {
                if (removedCell != null)
                    pRow.setCell(col, null);
                else
                    pRow.clear(col);
                recalculate();
            } else {
                pRow.ensureSize(col);
            }
            pRow.setCell(col, result);
        }
        result.setLastChangeCount(pBookRecalcState.getNewChangeCount());
        if (addToArrays)
            updateCellRows(row, col, result);
        if (old_cell != null && old_cell.isHyperlinkFollowed())
            result.setHyperlinkFollowed(true);
        cancelClipboard();
        return result;
    }

    public SheetCell newCell(int row, int col, boolean bRemoveOldFormula, boolean bAddDefaultCellFmt, boolean bCreateArrays) {
        return newCell(row, col, bRemoveOldFormula, bAddDefaultCellFmt, bCreateArrays, cellFactory);
    }

    public SheetCell newCalcCell(int row, int col, boolean bRemoveOldFormula, boolean bAddDefaultCellFmt,
                                 boolean addToArrays) {
        return newCell(row, col, bRemoveOldFormula, bAddDefaultCellFmt, addToArrays, m_book.getCalcEngine()
                .getCellFactory());
    }

    private void updateCellRows(int row, int col, SheetCell pCell) {
        int yMin = row;
        int yMax = row;
        if (pCell.m_format.m_bMergeCells) {
            CellRange2 mergerange = getMergedCell(row, col);
            yMax = mergerange.getRow2();
        }
        updateRows(yMin, yMax, false, true);
    }

    CellEntry borrowAxis() {
        if (axisCache == null)
            axisCache = new CellEntry();
        axisCache.clear();
        return axisCache;
    }

    void clearColInfo(int col, boolean bIsFromBulkCall) {
        m_colInfo.clearEntry(col);
        if (bIsFromBulkCall)
            invalidateAll(false, false);
    }

    void clearRowInfo(int row, boolean bIsFromBulkCall) {
        m_rowInfo.clearEntry(row);
        if (bIsFromBulkCall)
            invalidateAll(false, false);
    }

    public void setModified() {
        m_book.modified(false);
    }

    public void invalidateAll(boolean byOthers, boolean affectsRCFromLPos) {
        notifyChanged(byOthers, affectsRCFromLPos, true);
    }

    void notifyChanged(boolean isAffectedByOthers, boolean affectsRCFromLPos, boolean setModified) {
        if (affectsRCFromLPos)
            markDirtyRows(0, 1073741823);
        if (setModified)
            m_book.modified(false);
        int change_type = 4;
        int reason = 0;
        if (isAffectedByOthers) {
            change_type |= 8;
            reason = 128;
        }
        if (sheetIndex >= 0)
            m_book.notifyModified(change_type, reason, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
    }

    void markDirtyRows(int yFrom, int yTo) {
        if (yFrom > yTo) {
            int temp = yFrom;
            yFrom = yTo;
            yTo = temp;
        }
        if (yFrom < changeId)
            changeId = yFrom;
        if (yTo > dirtyRowMax)
            dirtyRowMax = yTo;
    }

    void resetDirtyRows() {
        changeId = 1073741823;
        dirtyRowMax = 0;
    }

    void recalcCell(int row, int col) {
        m_book.getCalcEngine().recalc(this, row, col);
    }

    void setColFormat(int columnFirst, int columnLast, boolean columnsIdentical, int customWidth, CellFormat columnFmt,
                      int flags, boolean updateSize, boolean updateFormulas) throws SheetException {
        m_book.modified(false);
        m_colInfo.updateRange(columnFirst, columnLast, columnsIdentical, false, customWidth, columnFmt, flags,
                updateSize, updateFormulas);
    }

    public void setColWidth(int x1, int x2, int new_size, boolean keep_col_hidden) throws SheetException {
        m_book.getLock();
        beginFixup(false, true, 0, x1);
        m_colInfo.setRangeFlags(x1, x2, new_size, keep_col_hidden, false);
        invalidateAll(false, true);
        endFixup(false, true, 0, x1);
        m_book.releaseLock();
    }

    public void setColHidden(int x1, int x2, boolean bHidden) throws SheetException {
        beginFixup(false, true, 0, x1);
        m_colInfo.setHiddenRange(x1, x2, bHidden);
        invalidateAll(false, true);
        endFixup(false, true, 0, x1);
    }

    public void setRowInfo(int firstRow, int lastRow, boolean rowsIdentical, boolean hidden, int minHeight,
                           CellFormat cellFmt, int flags, boolean updateSize, boolean updateFormulas) throws SheetException {
        m_book.modified(false);
        m_rowInfo.updateRange(firstRow, lastRow, rowsIdentical, hidden, minHeight, cellFmt, flags, updateSize, updateFormulas);
    }

    public void setRowHeight(int y1, int y2, int new_size, boolean force_col_hidden, boolean change_CustomHeight) throws SheetException {
        m_book.getLock();
        beginFixup(true, false, y1, 0);
        m_rowInfo.setRangeFlags(y1, y2, new_size, force_col_hidden, change_CustomHeight);
        invalidateAll(false, change_CustomHeight);
        endFixup(true, false, y1, 0);
        m_book.releaseLock();
    }

    public void setRowHidden(int y1, int y2, boolean bHidden) throws SheetException {
        if (!bHidden && hasDataFilter() && getDataFilter().isHidingData())
            return;
        setRowHiddenDirect(y1, y2, bHidden);
    }

    public void setRowHiddenDirect(int y1, int y2, boolean bHidden) throws SheetException {
        beginFixup(true, false, y1, 0);
        m_rowInfo.setHiddenRange(y1, y2, bHidden);
        invalidateAll(false, !bHidden);
        endFixup(true, false, y1, 0);
    }

    boolean isValueCell(int row, int col) {
        SheetCell pCell = getCell(row, col);
        return pCell != null && pCell.isValue();
    }

    void updateRow(int row, boolean bForce, boolean bBroadcastFormulas) {
        updateRows(row, row, bForce, bBroadcastFormulas);
    }
    private _Clear pictures;
    private ObjectHolder primaryHolder;
    private ObjectHolder secondaryHolder;
    private ObjectArray2 objectList;
    private ObjectHolder tertiaryHolder;
    private CellRange2 destBounds = new CellRange2();
    private CellRange2 sourceBounds = new CellRange2();
    int bookIndex;
    private String savedText;
    private boolean flagged;
    boolean deferInvalidation;
    private int limit = 255;
    String text;
    short[] indexBuffer = new short[1];
    private _Move pendingMove;
    Sheet refSheet;
    int refRow;
    int refCol;

    /**
     * Returns the formula to place at (row, col) when copying the given cell. Array formulas are clipped
     * to the source bounds; the top-left cell of an array gets a clone whose range is clipped to the
     * destination bounds, the other cells share the formula of that top-left target cell.
     */
    private ResolvableFormula getCopiedFormula(final int row, final int col, final SheetCell sheetCell, final CopyOptions copyOptions) {
        ResolvableFormula clone = sheetCell.getFormula();
        if (!clone.isArrayFormula()) {
            return clone.clone(copyOptions);
        }
        int arrayRow1 = clone.getArrayRow1();
        int arrayCol1 = clone.getArrayCol1();
        int arrayRow2 = clone.getArrayRow2();
        int arrayCol2 = clone.getArrayCol2();
        if (row >= arrayRow1 && row <= arrayRow2 && col >= arrayCol1 && col <= arrayCol2 && sheetCell.m_sheet == this) {
            return clone;
        }
        if (arrayRow1 < this.sourceBounds.getRow1()) {
            arrayRow1 = this.sourceBounds.getRow1();
        }
        if (arrayRow2 > this.sourceBounds.getRow2()) {
            arrayRow2 = this.sourceBounds.getRow2();
        }
        if (arrayCol1 < this.sourceBounds.getCol1()) {
            arrayCol1 = this.sourceBounds.getCol1();
        }
        if (arrayCol2 > this.sourceBounds.getCol2()) {
            arrayCol2 = this.sourceBounds.getCol2();
        }
        final int cellRow = sheetCell.getRow();
        final int cellCol = sheetCell.getCol();
        if (cellRow == arrayRow1 && cellCol == arrayCol1) {
            clone = clone.clone(copyOptions);
            int newRow1 = row;
            int newCol1 = col;
            int newRow2 = row + (arrayRow2 - arrayRow1);
            int newCol2 = col + (arrayCol2 - arrayCol1);
            if (newRow1 < this.destBounds.getRow1()) {
                newRow1 = this.destBounds.getRow1();
            }
            if (newRow2 > this.destBounds.getRow2()) {
                newRow2 = this.destBounds.getRow2();
            }
            if (newCol1 < this.destBounds.getCol1()) {
                newCol1 = this.destBounds.getCol1();
            }
            if (newCol2 > this.destBounds.getCol2()) {
                newCol2 = this.destBounds.getCol2();
            }
            clone.setArrayRange(this.m_book.getCalcEngine(), newRow1, newCol1, newRow2, newCol2);
            return clone;
        }
        return this.getCell(row - (cellRow - arrayRow1), col - (cellCol - arrayCol1)).getFormula();
    }

    public void createNewValueCells(final int row1, final int col1, final int row2, final int col2, final CellFormat cellFormat) {
        final int newChangeCount = this.m_book.m_relatedBooks.getNewChangeCount();
        this.ensureRows(row2);
        for (int i = row1; i <= row2; ++i) {
            final Row initRow = this.initRow(i);
            initRow.growCells(col2);
            final SheetCell[] m_cells = initRow.m_cells;
            for (int j = col1; j <= col2; ++j) {
                if (m_cells[j] == null) {
                    (m_cells[j] = new SheetCell(this, cellFormat)).setLastChangeCount(newChangeCount);
                }
            }
        }
    }

    void removeRow(final int row) {
        if (row <= this.getRow2() && this.getRow(row) != null) {
            this.setRow(row, null);
        }
    }

    boolean hasFormatOtherThan(final CellFormat cellFormat) {
        ColumnInfo columnInfo = this.m_colInfo.getFirst();
        do {
            if (cellFormat != columnInfo.getFormat()) {
                return true;
            }
        } while ((columnInfo = columnInfo.next) != null);
        return false;
    }

    public void prepareForMove(final int row1, final int col1, final int row2, final int col2, final int rowInc, final int colInc, final boolean insert, final boolean b2, final boolean fixupReferences, final boolean clearVacated, final int options) throws SheetEditException, SheetException {
        this.pendingMove = new _Move(row1, col1, row2, col2, rowInc, colInc, insert, b2, fixupReferences, clearVacated, options);
    }

    public void cleanupMove() {
        if (this.pendingMove != null) {
            this.pendingMove.releaseHits();
            this.pendingMove = null;
        }
    }

    public void move(final int row1, final int col1, final int row2, final int col2, final int rowInc, final int colInc, final boolean insert, final boolean b2, final boolean fixupReferences, final boolean clearVacated, final int options) throws ProtectionErrorTypes, SheetEditException, FormulaException, SheetException {
        this.prepareForMove(row1, col1, row2, col2, rowInc, colInc, insert, b2, fixupReferences, clearVacated, options);
        this.finishMove();
    }

    public void finishMove() throws ProtectionErrorTypes, SheetEditException, FormulaException, SheetException {
        this.pendingMove.move2();
        this.cleanupMove();
    }

    public void addConditionalFormats(final ConditionalRule2[] rules, final CellArea[] areas) {
        if (rules != null) {
            if (rules.length != 0) {
                if (areas != null) {
                    ConditionalFormatting info = null;
                    for (int conditionalFormatInfoCount = this.getConditionalFormatInfoCount(), j = 0; j < conditionalFormatInfoCount; ++j) {
                        final ConditionalFormatting conditionalFormatInfo = this.getConditionalFormatInfo(j);
                        if (conditionalFormatInfo.equals(rules)) {
                            info = conditionalFormatInfo;
                            break;
                        }
                    }
                    if (info == null) {
                        info = ConditionalFormatting.create(this);
                        for (int k = 0; k < rules.length; ++k) {
                            info.add(rules[k]);
                        }
                        this.m_conditionalFormatInfos.add(info);
                    }
                    final CellRegion cellRegion = new CellRegion();
                    for (int l = 0; l < areas.length; ++l) {
                        cellRegion.add(areas[l]);
                    }
                    info.addRegion(cellRegion);
                }
            }
        }
    }

    public void addConditionalFormatsWithoutShrink(final ConditionalRule2[] rules, final CellArea[] areas) {
        if (rules != null) {
            if (rules.length != 0) {
                if (areas != null) {
                    final ConditionalFormatting create = ConditionalFormatting.create(this);
                    for (int i = 0; i < rules.length; ++i) {
                        create.add(rules[i]);
                    }
                    this.m_conditionalFormatInfos.add(create);
                    final CellRegion cellRegion = new CellRegion();
                    for (int j = 0; j < areas.length; ++j) {
                        cellRegion.add(areas[j]);
                    }
                    create.addRegion(cellRegion);
                }
            }
        }
    }

    void importCsv(final CellRange4 range, final CharReader charReader, final boolean keepFormats, final boolean rebuildCells) throws Exception {
        char separator = this.m_book.CSVSeparator;
        if (separator == '\0') {
            // No separator configured: use a comma if commas outnumber tabs, else a tab.
            int balance = 0;
            charReader.restart();
            char ch = charReader.getNextChar();
            while (ch != '\0') {
                while (ch != '\r' && ch != '\n') {
                    if (ch == '\t') {
                        ++balance;
                    }
                    if (ch == ',') {
                        --balance;
                    }
                    if ((ch = charReader.getNextChar()) == '\0') {
                        break;
                    }
                }
                if (ch != '\r') {
                    if (ch != '\n') {
                        break;
                    }
                }
                final char c = ch;
                ch = charReader.getNextChar();
                if (c == '\r') {
                    if (ch == '\n') {
                        ch = charReader.getNextChar();
                    }
                }
            }
            if (balance < 0) {
                separator = ',';
            }
            else {
                separator = '\t';
            }
        }
        // First pass: count the lines and the largest number of fields on a line.
        charReader.restart();
        int lineCount = 0;
        int colCount = 1;
        char ch2 = charReader.getNextChar();
        while (ch2 != '\0') {
            ++lineCount;
            int fieldCount = 1;
            int inQuotes = 0;
            do {
                if (ch2 == '\"') {
                    inQuotes = (inQuotes == 0 ? 1 : 0);
                }
                if (ch2 == '\r' || ch2 == '\n') {
                    break;
                }
                if (ch2 == separator && inQuotes == 0) {
                    ++fieldCount;
                }
            } while ((ch2 = charReader.getNextChar()) != '\0');
            if (fieldCount > colCount) {
                colCount = fieldCount;
            }
            if (ch2 != '\r' && ch2 != '\n') {
                break;
            }
            final char c2 = ch2;
            ch2 = charReader.getNextChar();
            if (c2 == '\r' && ch2 == '\n') {
                ch2 = charReader.getNextChar();
            }
        }
        range.setRow2(range.getRow1() + lineCount - 1);
        range.setCol2(range.getCol1() + colCount - 1);
        if (lineCount == 0) {
            return;
        }
        if (range.getRow2() > 1073741823 || range.getCol2() > 32767) {
            this.throwSXException((short)28);
        }
        final char[] array = new char[32768];
        final short[] formatIndex = new short[1];
        this.clear(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, (short)7, rebuildCells ? (short)7 : (short)6, keepFormats);
        boolean completed = false;
        final StringParser stringParser = this.getGroup().getStringParser();
        final Workbook m_book = this.m_book;
        final int newChangeCount = m_book.m_relatedBooks.getNewChangeCount();
        try {
            // Second pass: parse the fields into cells.
            charReader.restart();
            this.ensureRows(range.getRow2());
            int row1 = range.getRow1();
            char ch3 = charReader.getNextChar();
            while (ch3 != '\0') {
                final Row initRow = this.initRow(row1);
                int col = range.getCol1();
                while (ch3 != '\0' && ch3 != '\r' && ch3 != '\n') {
                    int length = 0;
                    int inQuotes = 0;
                    int quoteRun = 0;
                    while (true) {
                        final boolean isQuote = (ch3 == '\"');
                        if (isQuote) {
                            inQuotes = ((inQuotes == 0) ? 1 : 0);
                        }
                        if (isQuote) {
                            ++quoteRun;
                        }
                        else {
                            quoteRun = 0;
                        }
                        if ((ch3 != '\r' && ch3 != '\n' && ch3 != separator) || inQuotes != 0) {
                            if (length == 32767) {
                                this.throwSXException((short)25);
                            }
                            if ((inQuotes == 0 || quoteRun != 1) && (inQuotes != 0 || !isQuote)) {
                                array[length++] = ch3;
                            }
                            if ((ch3 = charReader.getNextChar()) != '\0') {
                                continue;
                            }
                        }
                        break;
                    }
                    if (length != 0) {
                        final boolean keepAsText = this.isZeroPaddedNumber(array, length);
                        stringParser.init(array, 0, length);
                        formatIndex[0] = -1;
                        SheetCell cell;
                        if (rebuildCells) {
                            initRow.growCells(range.getCol2());
                            cell = new SheetCell(this, this.getRowColFormat(row1, col));
                            cell.setLastChangeCount(newChangeCount);
                            if (keepAsText || cell.m_format.m_valueFormat.getType() == 8) {
                                cell.setValue(stringParser);
                            }
                            else if (!cell.stringToNumber(m_book.group, stringParser, keepFormats ? null : formatIndex)) {
                                cell.setValue(stringParser);
                            }
                            initRow.setCell(col, cell);
                        }
                        else {
                            cell = this.newCell(row1, col, false, true, false);
                            if (keepAsText || cell.m_format.m_valueFormat.getType() == 8) {
                                cell.setValue(stringParser);
                            }
                            else if (!cell.stringToNumber(m_book.group, stringParser, keepFormats ? null : formatIndex)) {
                                cell.setValue(stringParser);
                            }
                        }
                        if (!keepFormats && formatIndex[0] >= 0) {
                            final NumberFormatSpec valueFormat = m_book.getValueFormat(formatIndex[0]);
                            if (valueFormat != cell.m_format.m_valueFormat) {
                                this.setValFormat(new CellRange2(row1, col), valueFormat);
                            }
                        }
                    }
                    if (ch3 == separator) {
                        ++col;
                        ch3 = charReader.getNextChar();
                    }
                }
                this.m_rows.shrink(row1);
                if (ch3 != '\r' && ch3 != '\n') {
                    break;
                }
                final char c3 = ch3;
                ch3 = charReader.getNextChar();
                if (c3 == '\r' && ch3 == '\n') {
                    ch3 = charReader.getNextChar();
                }
                ++row1;
            }
            completed = true;
        }
        finally {
            m_book.group.release(stringParser);
            if (!completed) {
                m_book.compactAll();
            }
        }
        super.shrink();
    }

    /** True for text such as "0123" that starts with a zero and should stay text instead of a number. */
    private boolean isZeroPaddedNumber(final char[] array, final int length) {
        boolean b = false;
        if (length > 1) {
            b = (array[0] == '0');
        }
        if (length > 2) {
            if (array[1] == '.') {
                b = false;
            }
            else if (array[1] == ',') {
                b = false;
            }
        }
        for (int i = 2; i < length; ++i) {
            if (array[i] < '0') {
                b = false;
            }
            else if (array[i] > '9') {
                b = false;
            }
        }
        return b;
    }

    public final SharedContext getGroup() {
        return this.m_book.getGroup();
    }

    void clearRows(int row1, int row2) {
        if (row2 > this.getRow2()) {
            row2 = this.getRow2();
        }
        while (row1 <= row2) {
            this.m_rows.shrink(row1++);
        }
        super.shrink();
    }

    /** Merge sort of the range [from, to) using compare(); src and dest swap roles at each level. */
    private void mergeSort(final int[] src, final int[] dest, final int from, final int to) {
        final int length = to - from;
        if (length < 7) {
            for (int i = from; i < to; ++i) {
                for (int j = i; j > from && this.compare(dest[j - 1], dest[j]) > 0; --j) {
                    final int tmp = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = tmp;
                }
            }
            return;
        }
        final int mid = (from + to) / 2;
        this.mergeSort(dest, src, from, mid);
        this.mergeSort(dest, src, mid, to);
        if (this.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, from, dest, from, length);
            return;
        }
        int left = from;
        int right = mid;
        for (int k = from; k < to; ++k) {
            if (right >= to) {
                dest[k] = src[left++];
            }
            else if (left >= mid) {
                dest[k] = src[right++];
            }
            else if (this.compare(src[left], src[right]) > 0) {
                dest[k] = src[right++];
            }
            else {
                dest[k] = src[left++];
            }
        }
    }

    void invalidateRecalc() {
        if (!this.deferInvalidation) {
            this.m_book.invalidateRecalc();
        }
    }

    void recalculate() {
        if (!this.deferInvalidation) {
            this.m_book.invalidateOrder();
        }
    }

    void invalidateBook() {
        this.m_book.invalidate(32768);
    }

    void invalidateSupBooks() {
        if (!this.deferInvalidation) {
            this.m_book.invalidateSupBooks();
        }
    }

    void setReference(final String s) throws SheetException {
        final DataCache evaluate = this.m_book.getCalcEngine().evaluate(s, this, 0, 0, false, this.m_book.getGroup().getBasicLocaleInfo());
        if (evaluate.isCell() || evaluate.isArea() && evaluate.getRowCount() == 1 && evaluate.getColCount() == 1) {
            if (evaluate.getSheet() != null) {
                this.refSheet = evaluate.getSheet();
                this.refRow = evaluate.getRow1();
                this.refCol = evaluate.getCol1();
                return;
            }
        }
        this.throwBadArgument();
    }

    void clearReference() {
        this.refSheet = null;
    }

    public CellFormat getTopLeftHeaderFormat() {
        return this.baseFormat;
    }

    public CellFormat getRowHeaderFormat() {
        return this.currentFormat;
    }

    public CellFormat getColHeaderFormat() {
        return this.colFormat;
    }

    public CellRange2 getMergedCell(final int row, final int col) {
        return (CellRange2)this.m_anchors.findItem(row, col, Anchor.eMergedCell);
    }

    public void mergeCellsDirect(final int row1, final int col1, final int row2, final int col2, final boolean update) {
        for (int i = row1; i <= row2; ++i) {
            for (int j = col1; j <= col2; ++j) {
                SheetCell cell = this.getCell(i, j);
                if (cell == null) {
                    cell = this.newCell(i, j, false, true, false);
                }
                cell.m_format = this.m_book.m_formats.getMergeCellsVariant(cell.m_format, true);
            }
        }
        new MergedRange(this, row1, col1, row2, col2).insertAnchor(this, false);
        if (update) {
            this.updateRows(row1, col1, row2, col2, false, false);
        }
    }

    public boolean hasMergedCells() {
        return this.hasMergedCells(0, 0, 1073741823, 32767);
    }

    public boolean hasMergedCells(final int row1, final int col1, final int row2, final int col2) {
        return this.m_anchors.findItem(row1, col1, row2, col2, Anchor.eMergedCell) != null;
    }

    public RTree.Iterator getMergedCellsIterator() {
        return this.m_anchors.getIterator(Anchor.eMergedCell);
    }

    public RTree.Iterator getMergedCellsIterator(final int row1, final int col1, final int row2, final int col2) {
        return this.m_anchors.getIterator(Anchor.eMergedCell, row1, col1, row2, col2);
    }

    public void addConditionalFormatInfo(final ConditionalFormatting conditionalFormatting) {
        this.m_conditionalFormatInfos.add(conditionalFormatting);
    }

    public ConditionalFormatting getConditionalFormatInfo(final int index) {
        return this.m_conditionalFormatInfos.get(index);
    }

    public ConditionalFormatting getConditionalFormatInfo(final CellArea cellArea) {
        for (int conditionalFormatInfoCount = this.getConditionalFormatInfoCount(), i = 0; i < conditionalFormatInfoCount; ++i) {
            final ConditionalFormatting conditionalFormatInfo = this.getConditionalFormatInfo(i);
            if (conditionalFormatInfo.appliesTo(cellArea)) {
                return conditionalFormatInfo;
            }
        }
        return null;
    }

    public int getConditionalFormatInfoCount() {
        return this.m_conditionalFormatInfos.getSize();
    }

    void updateConditionalFormatRows(final ConditionalFormatting conditionalFormatting, final boolean b) {
        int areaCount = conditionalFormatting.getAreaCount();
        while (areaCount-- > 0) {
            final CellArea areaConst = conditionalFormatting.getAreaConst(areaCount);
            this.updateRows(areaConst.getRow1(), areaConst.getRow2(), false, false, b);
        }
    }

    public Hyperlink addHyperlink(final int row1, final int col1, final int row2, final int col2, final String link, final int type, final String toolTip, final boolean update, final boolean merge) throws SheetException {
        CopyUtil.checkRowsAndCols(row1, col1, row2, col2);
        if (type < -1 || type > 5) {
            throw new IllegalArgumentException();
        }
        if ((type == 3 || type == 4) && Hyperlink.getFileName(link) == null) {
            throw new FormulaException(StringException.eGeneric);
        }
        final Hyperlink hyperlink = new Hyperlink(this, row1, col1, row2, col2, type, link, toolTip);
        this.insertHyperlink(hyperlink, merge);
        if (update) {
            this.updateHyperlinkCells(row1, col1, row2, col2);
        }
        return hyperlink;
    }

    public Hyperlink addHyperlink(final int row1, final int col1, final int row2, final int col2, final String link, final int type, final String toolTip) throws SheetException {
        return this.addHyperlink(row1, col1, row2, col2, link, type, toolTip, true, false);
    }

    public int getHyperlinkCount() {
        return this.hyperlinks.getSize();
    }

    public Hyperlink getHyperlink(final int index) {
        return (Hyperlink)this.hyperlinks.getObject(index);
    }

    public HyperlinkInfo[] getHyperlinks() {
        HyperlinkInfo[] array = null;
        for (int hyperlinkCount = this.getHyperlinkCount(), i = 0; i < hyperlinkCount; ++i) {
            if (array == null) {
                array = new HyperlinkInfo[hyperlinkCount];
            }
            array[i] = this.getHyperlink(i).getAPI();
        }
        return array;
    }

    public HyperlinkCollection getHyperlinks(final int row1, final int col1, final int row2, final int col2) {
        return HyperlinkCollection.getHyperlinks(this, row1, col1, row2, col2);
    }

    public HyperlinkCollection getHyperlinks(final CellArea cellArea) {
        return this.getHyperlinks(cellArea.getRow1(), cellArea.getCol1(), cellArea.getRow2(), cellArea.getCol2());
    }

    /**
     * Removes the hyperlinks that intersect the given range. With keepOutside, the parts of each link
     * outside the range are added again as new links; otherwise the link's anchor is deleted.
     */
    private void removeHyperlinksInRange(final boolean keepOutside, final int row1, final int col1, final int row2, final int col2) {
        final Iterator iterator = IteratorUtils.select(this.hyperlinks.iterator(), new IteratorUtils.Selector() {
            public boolean select(final Object o) {
                return ((Hyperlink)o).getBounds().intersects(row1, col1, row2, col2);
            }
        });
        final CellRange2 cellRange = new CellRange2(row1, col1, row2, col2);
        while (iterator.hasNext()) {
            final Hyperlink hyperlink = (Hyperlink)iterator.next();
            this.removeHyperlink(hyperlink);
            if (keepOutside) {
                final CellRegion cellRegion = new CellRegion(hyperlink.getBounds());
                cellRegion.subtract(cellRange);
                final int areaCount = cellRegion.getAreaCount();
                for (int i = 0; i < areaCount; ++i) {
                    final CellRange2 area = cellRegion.getArea(i);
                    try {
                        this.addHyperlink(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), hyperlink.getLinkString(), hyperlink.getType(), hyperlink.getToolTipString());
                    }
                    catch (SheetException ex) {
                    }
                }
            }
            else {
                hyperlink.getAnchor().deleteAnchor(this, false);
            }
        }
    }

    public void removeHyperlinks(final boolean keepOutside, final CellArea cellArea) {
        this.removeHyperlinksInRange(keepOutside, cellArea.getRow1(), cellArea.getCol1(), cellArea.getRow2(), cellArea.getCol2());
    }

    public void removeHyperlink(final Hyperlink hyperlink) {
        if (this.hyperlinks.find(hyperlink) >= 0) {
            this.hyperlinks.remove(hyperlink);
        }
    }

    /**
     * Stores the link, replacing links under its bounds. With merge, the areas of equal links are
     * coalesced with it and re-added as separate links when that changes their number.
     */
    private void insertHyperlink(final Hyperlink link, final boolean merge) {
        Hyperlink hyperlink = link;
        if (merge) {
            final Iterator iterator = IteratorUtils.select(this.hyperlinks.iterator(), new IteratorUtils.Selector() {
                public boolean select(final Object o) {
                    return link.equals((Hyperlink)o);
                }
            });
            final CellRegion cellRegion = new CellRegion(link.getBounds());
            while (iterator.hasNext()) {
                cellRegion.add(((Hyperlink)iterator.next()).getBounds());
            }
            final int areaCount = cellRegion.getAreaCount();
            final CellRegion coalesced = (CellRegion)cellRegion.clone(new CopyOptions());
            coalesced.coalesce();
            if (areaCount != coalesced.getAreaCount()) {
                hyperlink = null;
                for (int i = 0; i < areaCount; ++i) {
                    final CellRange2 area = cellRegion.getArea(i);
                    if (coalesced.containsArea((CellArea)area)) {
                        coalesced.subtractArea(area, true);
                    }
                    else {
                        this.removeHyperlinks(false, area);
                    }
                }
                for (int areaCount2 = coalesced.getAreaCount(), j = 0; j < areaCount2; ++j) {
                    final CellRange2 area2 = coalesced.getArea(j);
                    try {
                        this.addHyperlink(area2.getRow1(), area2.getCol1(), area2.getRow2(), area2.getCol2(), link.getLinkString(), link.getType(), link.getToolTipString());
                    }
                    catch (SheetException ex) {}
                }
            }
        }
        if (hyperlink != null) {
            this.removeHyperlinks(false, hyperlink.getBounds());
            this.hyperlinks.add(hyperlink);
        }
    }

    public static class CheckAnchorVisitor {
        protected boolean visit(Anchor anchor, Anchor.Params params) throws SheetException {
            if (!anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
                anchor.checkPartialChange(params);
            }
            return true;
        }
    }

    private CellRange2 addHyperlink = new CellRange2();

    private int beginIteration;

    public void addHyperlink(Hyperlink hl) {
        insertHyperlink(hl, false);
    }

    private ObjectHolder checkAnchors;
    /** Pivot ranges of this sheet. */
    private ObjectArray2 checkEditCut;
    private ObjectHolder checkForInterrupt;
    private boolean checkInvalidSheetName;

    public void pixelsToRange(PackedArea area, long x1, long y1, long x2, long y2) {
        m_rowInfo.calcRCFromLPosPixels(y1);
        area.setRow1(m_rowInfo.currentRow);
        area.m_nR1 = (short) m_rowInfo.currentOffset;
        m_rowInfo.calcRCFromLPosPixels(y2);
        area.setRow2(m_rowInfo.currentRow);
        area.m_nR2 = (short) m_rowInfo.currentOffset;
        m_colInfo.calcRCFromLPosPixels(x1);
        area.setCol1(m_colInfo.currentRow);
        area.m_nC1 = (short) m_colInfo.currentOffset;
        m_colInfo.calcRCFromLPosPixels(x2);
        area.setCol2(m_colInfo.currentRow);
        area.m_nC2 = (short) m_colInfo.currentOffset;
    }

    public void emusToRange(PackedArea area, long x1, long y1, long x2, long y2) {
        x1 = (long) (x1 / 635.0 + 0.5);
        x2 = (long) (x2 / 635.0 + 0.5);
        y1 = (long) (y1 / 635.0 + 0.5);
        y2 = (long) (y2 / 635.0 + 0.5);

        m_rowInfo.calcRCFromLPosTwips(y1);
        area.setRow1(m_rowInfo.currentRow);
        area.m_nR1 = (short) m_rowInfo.currentOffset;
        m_rowInfo.calcRCFromLPosTwips(y2);
        area.setRow2(m_rowInfo.currentRow);
        area.m_nR2 = (short) m_rowInfo.currentOffset;
        m_colInfo.calcRCFromLPosTwips(x1);
        area.setCol1(m_colInfo.currentRow);
        area.m_nC1 = (short) m_colInfo.currentOffset;
        m_colInfo.calcRCFromLPosTwips(x2);
        area.setCol2(m_colInfo.currentRow);
        area.m_nC2 = (short) m_colInfo.currentOffset;
    }

    public long convertColWidth(long width, boolean forExport) {
        return forExport ? (long) (defaultCharWidth / 256.0 / (dpiX / 1440.0) * width + 0.5) :
                (long) (dpiX / 1440.0 / (defaultCharWidth / 256.0) * width + 0.5);
    }

    int defaultCharWidth = 7;

    void beginFixup(boolean bR, boolean bRAtBottom, int r1, int c1) throws SheetException {
        if (beginIteration == 0) {
            RTree.Iterator iter = m_anchors.getIterator(null, r1, c1, 1073741824, 32768);
            while (iter.next()) {
                Anchor anchor = (Anchor) iter.get();
                if ((anchor.floatsOverCells()) && (
                        (bR && !anchor.sizesWithCells(false)
                        ) || (bRAtBottom && !anchor.sizesWithCells(true)))
                ) {
                    anchor.prepareForFixup(bR, bRAtBottom, r1, c1);
                }
            }
            iter.release();
        }
        beginIteration++;
    }


    void endFixup(boolean bR, boolean bRAtBottom, int row, int col) {
        if (beginIteration == 1) {
            RTree.VolatileIterator iter = m_anchors.getVolatileIterator(null, col, row, 32767L,
                    1073741823L);
            while (iter.next()) {
                Anchor anchor = (Anchor) iter.get();
                if (anchor.floatsOverCells() && ((bR && !anchor.sizesWithCells(false)
                ) || (bRAtBottom && !anchor.sizesWithCells(true)))) {
                    m_anchors.delete(anchor);
                    anchor.fixup(bR, bRAtBottom, row, col);
                    m_anchors.insert(anchor);
                }
            }
        }
        beginIteration--;
    }

    private void updateHyperlinkCells(int r1, int c1, int r2, int c2)
            throws ProtectionErrorTypes, SheetException, FormulaException, sheet.core.SheetException {
        if (checkMultiSheetCellEdit == null) {
            Font font = new Font(m_book.getGroup());
            font.copy(m_book.getDefaultFont());
            ExcelPalette pal1 = m_book.getPalette();
            font.setColor(new ColorValue(pal1.getNearestPaletteIndex(pal1.getRGB(64), 8)));
            font.m_bUnderline = true;
            checkMultiSheetCellEdit = new RangeFormat(m_book);
            checkMultiSheetCellEdit.setAllUsed(false);
            checkMultiSheetCellEdit.setFont(font);
        }
        checkMultiSheetCellEdit.setCellFormats(this, r1, c1, r2, c2);
    }

    public ChartObject2 getChartSheetFcChartImpl() {
        if (isChartSheet() && hasDrawing()) {
            try {
                return (ChartObject2) getDrawingImpl().getShapeImpl(0);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void setSizingInfo(int charWidth, int dpix, int dpiy) {
        defaultCharWidth = charWidth;
        dpiX = dpix;
        dpiY = dpiy;
    }

    public ShapeImpl getShape(int index) {
        return (ShapeImpl) m_shapes.getObject(index);
    }

    public void rcVisibilityChanged() {
        if (hasDrawing()) {
            ShapeContainer sc = getDrawingImpl();
            for (int i = 0;i < sc.getShapeCount();i++)   {
                ShapeImpl sh = sc.getShapeImpl(i);
                if (sh instanceof SheetObject)
                    ((SheetObject)sh).initState();
            }
        }
    }

    public RangeFormat getCellFormat(int r1, int c1, int r2, int c2) throws sheet.core.SheetException {
        return getCellFormat(new CellRange2(r1, c1, r2, c2));
    }

    public RangeFormat getCellFormat(CellArea area) throws sheet.core.SheetException {
       return m_book.getCellFormat(sheetIndex, area.getRow1(), area.getCol1(), sheetIndex,
               area.getRow2(), area.getCol2());
    }

    public void addPivotRange(PivotRangeImpl range) {
        pivotRanges.add(range);
    }

    public void removePivotRange(PivotRangeImpl range) {
        pivotRanges.remove(range);
    }

    public PivotRangeImpl getPivotRangeImpl(int index) {
        return (PivotRangeImpl) pivotRanges.getObject(index);
    }

    public PivotRangeImpl getPivotRangeImpl(MutableText name) {
        if (name == null) {
            return null;
        }
        int i = pivotRanges.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) pivotRanges.getObject(i);
            if (range.getName().equalsIgnoreCase(name)) {
                return range;
            }
        }
        return null;
    }

    public PivotRange getPivotRange(int index) {
        return getPivotRangeImpl(index).getAPI();
    }

    public int getPivotRangeCount() {
        return pivotRanges.getSize();
    }

    public PivotRangeImpl getPivotRange(CellArea area) {
        return getPivotRange(area, false);
    }

    /**
     * With cells true (GETPIVOTDATA), a range whose cells the area touches is found too; the
     * other callers place or edit tables and keep to anchors and page areas.
     */
    public PivotRangeImpl getPivotRange(CellArea area, boolean cells) {
        // A range anchored over the area wins. Failing that, the page areas (and with cells the
        // cells of the ranges) are searched from the newest range back.
        PivotRangeImpl found = PivotRangeImpl.fromAnchor((Anchor) m_anchors.findItem(area, Anchor.ePivotRange));
        if (found != null) {
            return found;
        }
        int i = pivotRanges.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) pivotRanges.getObject(i);
            if (range.pageAreaContains(area) || cells && range.getBounds().intersects(area)) {
                return range;
            }
        }
        return null;
    }

    /**
     * The newest pivot range whose cache reads its records from the given list, or null.
     */
    public PivotRangeImpl getPivotRange(ConsolidationRange source) {
        int i = pivotRanges.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) pivotRanges.getObject(i);
            if (range.getCache() != null && range.getCache().getProducer() == source) {
                return range;
            }
        }
        return null;
    }

    public PivotRangeImpl getPivotRange(PivotSource source) {
        int i = pivotRanges.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) pivotRanges.getObject(i);
            if (range.isUsing(source)) {
                return range;
            }
        }
        return null;
    }

    public void getPivotRanges(ObjectArray2 result) {
        int i = pivotRanges.getSize();
        while (--i >= 0) {
            result.add((PivotRangeImpl) pivotRanges.getObject(i));
        }
    }

    public MutableText getPivotRangeDefaultName(MutableText name) {
        if (name != null && getPivotRangeImpl(name) == null) {
            return name;
        }
        MutableText base = new MutableText(PivotResources.getResources(getBook().getGroup()).getString(1073741825));
        MutableText candidate = new MutableText(base);
        // append the first number that gives a name no pivot range uses yet
        int i = 1;
        do {
            candidate.copy(base);
            candidate.append(i++);
        } while (getPivotRangeImpl(candidate) != null);
        return candidate;
    }

    public void editCopy(int r1, int c1, int r2, int c2) throws SheetException {
        RTree.Iterator iter = m_anchors.getIterator(null, r1, c1, r2, c2);
        m_book.getLock();
        Anchor.Params editCopyParams = Anchor.Params.getEditCopyParams(this, r1, c1, r2, c2);
        while (iter.next()) {
            Anchor anchor = (Anchor) iter.get();
            if (anchor.isContainedBy(r1, c1, r2, c2)) {
                if (anchor.copiesWithCells((short) 7)) {
                    anchor.checkEditCopy(editCopyParams);
                }
                continue;
            }
            anchor.checkPartialChange(editCopyParams);
        }
        m_book.m_cache.clipboard.copy(this, r1, c1, r2, c2);
        m_book.releaseLock();
        iter.release();
    }

    public void editCut(int r1, int c1, int r2, int c2) throws SheetException, sheet.core.SheetException {
        RTree.Iterator iter = m_anchors.getIterator(null, r1, c1, r2, c2);
        m_book.getLock();
        checkLocked(r1, c1, r2, c2, (short) 15);
        Anchor.Params editCutParams = Anchor.Params.getEditCutParams(this, r1, c1, r2, c2);
        while (iter.next()) {
            Anchor anchor = (Anchor) iter.get();
            if (anchor.isContainedBy(r1, c1, r2, c2)) {
                if (anchor.movesWithCells()) {
                    anchor.checkEditCut(editCutParams);
                }
                continue;
            }
            anchor.checkPartialChange(editCutParams);
        }
        m_book.m_cache.clipboard.cut(this, r1, c1, r2, c2);
        m_book.releaseLock();
        iter.release();
    }

    public void editPaste(int r1, int c1, int r2, int c2, boolean cancelAfter)
            throws ProtectionErrorTypes, SheetException, FormulaException, sheet.core.SheetException {
        m_book.getLock();
        WorkbookEngine.Clipboard clipboard = m_book.m_cache.clipboard;
        boolean handled = false;
        RTree.Iterator iter = m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(),
                clipboard.getRow2(), clipboard.getCol2());
        for (; !handled && iter.next();
             handled = ((PasteHandler) iter.get()).onEditPaste(r1, c1, r2, c2, cancelAfter)) {}
        iter.release();
        switch (clipboard.getMode()) {
            case 1:
                // copied range
                if (!handled) {
                    if (!cancelAfter && clipboard.getSheet() == this) {
                        m_tmpArea.set(r1, c1, r2, c2);
                        if (!m_tmpArea.equals(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                                clipboard.getCol2())) {
                            cancelAfter = m_tmpArea.intersects(clipboard.getRow1(), clipboard.getCol1(),
                                    clipboard.getRow2(), clipboard.getCol2());
                        }
                    }
                    copyRange(r1, c1, r2, c2, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(),
                            clipboard.getRow2(), clipboard.getCol2(), true, (short) 7, false, true);
                }
                if (cancelAfter) {
                    clipboard.cancel();
                }
                break;
            case 2:
                // cut range
                if (!handled) {
                    if (clipboard.getSheet() == this) {
                        checkLocked(r1, c1, r1 + clipboard.getNrRows() - 1, c1 + clipboard.getNrCols() - 1,
                                (short) 15);
                        move(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(),
                                r1 - clipboard.getRow1(), c1 - clipboard.getCol1(), false, false, true, true, 0);
                    } else {
                        int lastRow = clipboard.getRow2() - clipboard.getRow1() + r1;
                        int lastCol = clipboard.getCol2() - clipboard.getCol1() + c1;
                        if (lastRow > 1073741823 || lastCol > 32767) {
                            throw new SheetException(SheetEditException.ePasteOverflowsSheet);
                        }
                        copyRange(r1, c1, lastRow, lastCol, clipboard.getSheet(), clipboard.getRow1(),
                                clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), false, (short) 7,
                                true, true);
                        clipboard.getSheet()
                                .clearRange(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                                        clipboard.getCol2(), false, (short) 0, (short) 7, false, true, true, true);
                    }
                }
                clipboard.cancel();
                break;
            default:
                throw new InvalidStateError();
        }
        m_book.releaseLock();
    }

    public void editPasteSpecial(int r1, int c1, int r2, int c2, short what)
            throws ProtectionErrorTypes, SheetException, FormulaException, sheet.core.SheetException {
        if ((what & ~7) != 0) {
            throw new FormulaException(TypedError.eGeneric);
        }
        m_book.getLock();
        WorkbookEngine.Clipboard clipboard = m_book.m_cache.clipboard;
        boolean handled = false;
        RTree.Iterator iter = m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(),
                clipboard.getRow2(), clipboard.getCol2());
        for (; !handled && iter.next();
             handled = ((PasteHandler) iter.get()).onEditPasteSpecial(r1, c1, r2, c2, what)) {}
        iter.release();
        switch (clipboard.getMode()) {
            case 1:
                if (!handled) {
                    copyRange(r1, c1, r2, c2, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(),
                            clipboard.getRow2(), clipboard.getCol2(), true, what, false, true);
                }
                m_book.releaseLock();
                return;
            default:
                throw new InvalidStateError();
        }
    }

    public boolean adjustPasteRange(CellRange2 area) throws SheetException {
        WorkbookEngine.Clipboard clipboard = m_book.m_cache.clipboard;
        if (clipboard.getMode() != 0) {
            int nrRows = clipboard.getRow2() - clipboard.getRow1() + 1;
            int nrCols = clipboard.getCol2() - clipboard.getCol1() + 1;
            if (area.getNrRows() != nrRows || area.getNrCols() != nrCols) {
                int newRows = nrRows;
                int newCols = nrCols;
                // a copied range may be repeated to fill the target
                if (clipboard.getMode() == 1 && nrRows < area.getNrRows()) {
                    newRows = area.getNrRows() - area.getNrRows() % nrRows;
                }
                if (clipboard.getMode() == 1 && nrCols < area.getNrCols()) {
                    newCols = area.getNrCols() - area.getNrCols() % nrCols;
                }
                if (area.getRow1() + newRows <= 1073741824 && area.getCol1() + newCols <= 32768) {
                    area.setRow2(area.getRow1() + newRows - 1);
                    area.setCol2(area.getCol1() + newCols - 1);
                    return true;
                }
                throw new SheetException(SheetEditException.ePasteOverflowsSheet);
            }
        }
        return false;
    }

    public boolean canEditPaste() {
        return m_book.m_cache.clipboard.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        return m_book.m_cache.clipboard.getMode() == 1;
    }

    public void cancelClipboard() {
        m_book.m_cache.clipboard.cancel();
    }

    /**
     * @param cav the visitor to visit
     * @param p params containing area
     * @throws SheetException
     */
    public void checkAnchors(int r1, int c1, int r2, int c2) throws SheetException {
        checkAnchors(new CheckAnchorVisitor(), r1, c1, r2, c2);
    }

    public void checkAnchors(CheckAnchorVisitor cav, int r1, int c1, int r2, int c2)
            throws SheetException {
        checkAnchors(cav, Anchor.Params.getClearParams((short) 6, this, r1, c1, r2, c2));
    }

    /**
     * @param cav the visitor to visit
     * @param p params containing area
     * @throws SheetException
     */
    public void checkAnchors(CheckAnchorVisitor cav, Anchor.Params p)
            throws SheetException {
        RTree.Iterator iter = m_anchors.getIterator(null,
                p.getRow1(), p.getCol1(),
                p.getRow2(), p.getCol2());
        while (iter.next()) {
            if (!cav.visit((Anchor) iter.get(), p)) {
                break;
            }
        }
        iter.release();
    }

    public CellRange getRange(int firstRow, int firstCol, int lastRow, int lastCol) {
        return checkMultiSheetCellEdit(firstRow, firstCol, lastRow, lastCol).getRangeAPI();
    }

    public FilterCollection getAutoFilter() {
        if (hasDataFilter()) {
            FilterCollection coll = getDataFilter().getAPI();
            return coll.getNumFilters() == 0 ? null : coll;
        } else {
            return null;
        }
    }

    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasDataFilter() && getDataFilter().isHidingData();
    }

    public void showAllData() throws sheet.core.SheetException {
        if (hasDataFilter()) {
            getDataFilter().showAll(true);
        }
    }

    public Bounded getCellDecoration(int row, int col) {
        RTree.Iterator iter = m_anchors.getIterator(null, row, col, row, col);
        while (iter.next()) {
            Bounded result = ((Anchor) iter.get()).getCellDecoration();
            if (result != null) {
                if (result.hit(row, col)) {
                    iter.release();
                    return result;
                }
            }
        }
        iter.release();
        return null;
    }

    public void setAttentionFlag(CellRange3 area, boolean set) {
        int i = area.getAreaCount();
        while (i-- > 0) {
            CellArea areaR1C1 = area.getAreaConst(i);
            int endRow = Math.min(getLastRow(), areaR1C1.getRow2());
            for (int row = areaR1C1.getRow1(); row <= endRow; row++) {
                int endCol = Math.min(getLastColForRow(row), areaR1C1.getCol2());
                for (int col = areaR1C1.getCol1(); col <= endCol; col++) {
                    SheetCell sc = getCell(row, col);
                    if (sc != null) {
                        sc.setNeedsAttention(set);
                    }
                }
            }
        }
    }

    /**
     * Test if ALL of the cells in some CellArea are empty, skipping the given position.
     */
    private boolean checkLocked(CellArea theArea, CellPosition exception) {
        int row2 = theArea.getRow2();
        int col1 = theArea.getCol1();
        int col2 = theArea.getCol2();
        for (int row = theArea.getRow1(); row <= row2; row++) {
            for (int col = col1; col <= col2; col++) {
                if (exception == null || (row != exception.row || col != exception.col)) {
                    SheetCell ce = getCell(row, col);
                    if (ce != null) {
                        if (!ce.isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Test if ALL of the cells in some CellArea are empty.
     */
    public boolean allCellsInRangeAreEmpty(CellArea theArea) {
        return checkLocked(theArea, null);
    }

    public boolean isLoneSingleCell(CellPosition pos) {
        int row1 = pos.row != 0 ? pos.row - 1 : pos.row;
        int col1 = pos.col != 0 ? pos.col - 1 : pos.col;
        int row2 = pos.row != 1073741823 ? pos.row + 1 : pos.row;
        int col2 = pos.col != 32767 ? pos.col + 1 : pos.col;
        return checkLocked(new CellRange2(row1, col1, row2, col2), pos);
    }

    public void growRange(CellRange2 area, int minRow) {
        int rowEnd = getLastRow();
        int colEnd = getLastCol();
        int row1 = area.getRow1();
        int col1 = area.getCol1();
        int row2 = area.getRow2() > rowEnd && rowEnd >= row1 ? rowEnd : area.getRow2();
        int col2 = area.getCol2() > colEnd && colEnd >= col1 ? colEnd : area.getCol2();
        boolean done;
        do {
            done = true;
            int r1 = row1;
            int c1 = col1;
            int r2 = row2;
            int c2 = col2;
            r1 = r1 <= minRow ? minRow : r1 - 1;
            r2 = r2 >= 1073741823 ? r2 : r2 + 1;
            c1 = c1 <= 0 ? 0 : c1 - 1;
            c2 = c2 >= 32767 ? c2 : c2 + 1;
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    if (r >= row1 && r <= row2 && c >= col1 && c <= col2) {
                        continue;
                    }
                    SheetCell ce = getCell(r, c);
                    if (ce == null || ce.isEmpty()) {
                        continue;
                    }
                    if (r < row1) {
                        row1 = r;
                        done = false;
                    } else if (r > row2) {
                        row2 = r;
                        done = false;
                    }
                    if (c < col1) {
                        col1 = c;
                        done = false;
                    } else if (c > col2) {
                        col2 = c;
                        done = false;
                    }
                }
            }
        } while (!done);
        area.setRow1(row1);
        area.setCol1(col1);
        area.setRow2(row2);
        area.setCol2(col2);
    }

    CellRange3 checkMultiSheetCellEdit(int r1, int c1, int r2, int c2) {
        m_tmpArea.set(r1, c1, r2, c2);
        return new CellRange3(this, m_tmpArea);
    }

    RangeFormat checkMultiSheetCellEdit;
  private _Clear pendingClear;
  CellFormat[] formatBackup;
  int sheetState;
  boolean sheetLocked;
  private boolean matrixScriptInstance;
  private class Fragmenter extends Anchor.Fragmenter
    {
    @Override
    protected void finishFragments()
      {
      boolean hadFragments = fragmentCount() > 0;
      super.finishFragments();
      if (hadFragments) m_conditionalFormatInfos.refresh();
      }
    }
  private class _Clear
    {
    int startRow, startCol, endRow, endCol;
    boolean hitAnchors, removeRows;
    short anchorHitFlags, clearFlags;
    boolean preserveFormats;
    boolean keepAutoFilters;
    private final Anchor.Fragmenter fragmenter = new Fragmenter();
    Anchor dyingAnchors;
    Anchor.Params clearParams;
    
    private void adjustAnchor(Anchor anchor)
      throws SheetException
      {
      anchor.checkPartialChange(clearParams);
      if (hitAnchors && anchor.fragmentOnPartialChange())
	fragmenter.addPending(anchor);
      }
    void clearCells()
      {
      int endRow = this.endRow;
      if (endRow > getRow2()) endRow = getRow2();
      CellFormat fs;
      boolean partialRows = false;
      boolean partialCols = false;
      int iVal = clearFlags & 1;
      boolean clearFormats = iVal != 0;

      if (keepAutoFilters && sheetLocked)
	fs = m_book.m_formats.derive(m_book.getDefaultFormat());
      else
	fs = m_book.getDefaultFormat();
      if (clearFormats)
	{ // clear formats regardless of preserveFormats setting
	if (startRow == 0 && this.endRow == 1073741823)
	  m_colInfo.setFormat(this.startCol, this.endCol, fs); 
	else
	  partialCols = true;	// partial remaining

	if (this.startCol == 0 && this.endCol == 32767)
	  m_rowInfo.setFormat(startRow, this.endRow, fs);
	else
	  partialRows = true;	// partial remaining
	}

      // we need to remove or clear cells that were affected
      int iRow, iStartCol, iEndCol;
      int changeCount = m_book.m_relatedBooks.getNewChangeCount();

      iRow = startRow;
      for ( ; iRow <= endRow; ++iRow)
	{
	if (removeRows)
	  {
	  removeRow(iRow);
	  }
	else
	  {
	  CellArray rowStg = m_rows.get(iRow);
	  if (rowStg != null)
	    {
	    // we have a row, find the columns that have values
	    if ((clearFlags & 3) == 3 &&
		(fs == m_book.getDefaultFormat() || !preserveFormats))
	      {
	      // just delete the entire record
	      rowStg.clear(this.startCol,
		this.endCol - this.startCol + 1);
	      }
	    else
	      {
	      SheetCell fc;
	      iEndCol = rowStg.getCell2();
	      if (iEndCol > this.endCol) iEndCol = this.endCol;
	      for (iStartCol = this.startCol; iStartCol <= iEndCol;
		++iStartCol)
		{
		fc = rowStg.m_cells[iStartCol];
		if (fc != null)
		  {
		  fc.setLastChangeCount(changeCount);
		  if (clearFormats)
		    {
		    fc.setFormat(fs);
		    }
		  else
		    {
		    CellFormat localCf;

		    localCf = fc.getFormat();
		    if (localCf == fs)
		      {
		      rowStg.clear(iStartCol);
		      }
		    else
		      { // extended cells are replaced by a plain cell, others just lose their value
		      if (fc.isExtendedCell())
			{
			rowStg.clear(iStartCol);
			rowStg.setCell(iStartCol, fc = new SheetCell(
			  Sheet.this, localCf));
			}
		      else
			fc.clearValue();
		      }
		    }
		  fc.setHyperlinkFollowed(false);
		  }
		}
	      }
	    m_rows.shrink(iRow);
	    }
	  }
	}
      if (preserveFormats)
	{
	// May have to go back and create new cells in those rows/cols that are
	// set to clear as this changes their format.
	if (partialRows)
	  { // have a partially filled set of rows to inspect
	  iRow = startRow;
	  while (iRow <= this.endRow)
	    { // find rows that have different formats
	      ColumnInfo ri = getRowInfo(iRow);
	      if (ri.getFormat() != fs)
		{
		iStartCol = ri.getLastRC();
		if (iStartCol > this.endRow) iStartCol = this.endRow;
		createNewValueCells(iRow, this.startCol, iStartCol,
		  this.endCol, fs);
		}
	      iRow = ri.getLastRC();
	      ++iRow;
	    }

	  }
	if (partialCols)
	  { // have a partially filled set of column
	  iRow = this.startCol;
	  while (iRow <= this.endCol)
	    { // find columns that have different formats
	      ColumnInfo ri = getColInfo(iRow);
	      if (ri.getFormat() != fs)
		{
		iStartCol = ri.getLastRC();
		if (iStartCol > this.endCol) iStartCol = this.endCol;
		createNewValueCells(this.startRow, iRow, this.endRow,
		  iStartCol, fs);
		}
	      iRow = ri.getLastRC();
	      ++iRow;
	    }
	  }
	}
      for (Anchor dying = dyingAnchors; dying != null; dying = dying.getNextHit())
	{
	dying.deleteAnchor(Sheet.this, false);
	}
      fragmenter.finishFragments();

      shrink();

      // indicate something changed.
      m_book.m_relatedBooks.clearedCells();


      recalculate();
      m_book.scheduleGC();

      updateRows(this.startRow, this.endRow, false, true);

      return;
      }
    void finish()
      {
      AnchorIndex.clearAnchorHits(dyingAnchors);
      clearParams = null;
      }
    _Clear(int eStartRow, int eStartCol, int eEndRow, int eEndCol,
      boolean doRemoveRows, short anchorHits, short clearFlags,
      boolean doPreserveFormats, boolean hitsAnchors,
      boolean keepAutoFilters, boolean movesWithCells)
      throws ProtectionErrorTypes, SheetException
      {
      startRow = eStartRow;
      startCol = eStartCol;
      endRow = eEndRow;
      endCol = eEndCol;
      removeRows = doRemoveRows;
      anchorHitFlags = anchorHits;
      this.clearFlags = clearFlags;
      preserveFormats = doPreserveFormats;
      hitAnchors = hitsAnchors;
      this.keepAutoFilters = keepAutoFilters;
      if (this.clearFlags == 1) anchorHitFlags |= 0x4000;
      boolean finalResult = false;
      if (hitAnchors)
	{
	clearParams = Anchor.Params.getClearParams(clearFlags, Sheet.this,
	  eStartRow, eStartCol, eEndRow, eEndCol);
	do
	  {
	  if (dyingAnchors != null)
	    {
	    dyingAnchors.clearHits();
	    dyingAnchors = null;
	    }
	  RTree.Iterator iter =
	    m_anchors.getIterator(null, eStartRow, eStartCol, eEndRow, eEndCol);
	  while (iter.next())
	    {
	    Anchor anchor = (Anchor)iter.get();
	    if (!this.keepAutoFilters || anchor.getType() != Anchor.eAutoFilter)
	      {
	      boolean testAnchor = anchor.isContainedBy(eStartRow, eStartCol, eEndRow, eEndCol);
	      if (testAnchor)
		{
		testAnchor = movesWithCells ? anchor.movesWithCells() : anchor.diesWithCells(clearFlags);
		if (testAnchor)
		  {
		  if (!movesWithCells) anchor.checkDie(clearParams);
		  anchor.setNextHit(dyingAnchors);
		  dyingAnchors = anchor;
		  }
		}
	      else
		adjustAnchor(anchor);
	      }
	    }
	  iter.release();
	  }
	while (fragmenter.startFragments(eStartRow, eStartCol, eEndRow, eEndCol));
	}
      checkLocked(eStartRow, eStartCol, eEndRow, eEndCol, anchorHits);
      finalResult = true;
      if (!finalResult) finish();
      return;
      }
    } // _Clear - private class to encapsulate a clear operation
  public class RWSheetImpl
  {
  private RWSheetImpl()
    {
    }

  public boolean isObjectsLocked()
    {
    return (protectionFlags & 0x1) == 0;
    }
  public void setObjectsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x1;
    else protectionFlags |= 0x1;
    }
  public boolean isScenariosLocked()
    {
    return (protectionFlags & 0x2) == 0;
    }
  public void setScenariosLocked(boolean locked)
    {
    if (locked)protectionFlags &= ~0x2;
    else protectionFlags |= 0x2;
    }

  public boolean isAutoFilterLocked()
    {
    return (protectionFlags & 0x1000) == 0;
    }
  public void setAutoFilterLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x1000;
    else protectionFlags |= 0x1000;
    }
  public boolean isDeleteColumnsLocked()
    {
    return (protectionFlags & 0x100) == 0;
    }
  public void setDeleteColumnsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x100;
    else protectionFlags |= 0x100;
    }
  public boolean isDeleteRowsLocked()
    {
    return (protectionFlags & 0x200) == 0;
    }
  public void setDeleteRowsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x200;
    else protectionFlags |= 0x200;
    }
  public boolean isFormatCellsLocked()
    {
    return (protectionFlags & 0x4) == 0;
    }
  public void setFormatCellsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x4;
    else protectionFlags |= 0x4;
    }
  public boolean isFormatColumnsLocked()
    {
    return (protectionFlags & 0x8) == 0;
    }
  public void setFormatColumnsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x8;
    else protectionFlags |= 0x8;
    }
  public boolean isFormatRowsLocked()
    {
    return (protectionFlags & 0x10) == 0;
    }
  public void setFormatRowsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x10;
    else protectionFlags |= 0x10;
    }
  public boolean isInsertColumnsLocked()
    {
    return (protectionFlags & 0x20) == 0;
    }
  public void setInsertColumnsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x20;
    else protectionFlags |= 0x20;
    }
  public boolean isInsertHyperlinksLocked()
    {
    return (protectionFlags & 0x80) == 0;
    }
  public void setInsertHyperlinksLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x80;
    else protectionFlags |= 0x80;
    }
  public boolean isInsertRowsLocked()
    {
    return (protectionFlags & 0x40) == 0;
    }
  public void setInsertRowsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x40;
    else protectionFlags |= 0x40;
    }
  public boolean isPivotTablesLocked()
    {
    return (protectionFlags & 0x2000) == 0;
    }
  public void setPivotTablesLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x2000;
    else protectionFlags |= 0x2000;
    }
  public boolean isSelectLockedCellsLocked()
    {
    return (protectionFlags & 0x400) == 0;
    }
  public void setSelectLockedCellsLocked(boolean locked)
    {
    if (locked)protectionFlags &= ~0x400;
    else protectionFlags |= 0x400;
    }
  public boolean isSelectUnlockedCellsLocked()
    {
    return (protectionFlags & 0x4000) == 0;
    }
  public void setSelectUnlockedCellsLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x4000;
    else protectionFlags |= 0x4000;
    }

  public boolean isSheetLocked() { return sheetLocked; }
  public void setSheetLocked(boolean locked) { sheetLocked = locked; }

  public boolean isSortLocked()
    {
    return (protectionFlags & 0x800) == 0;
    }
  public void setSortLocked(boolean locked)
    {
    if (locked) protectionFlags &= ~0x800;
    else protectionFlags |= 0x800;
    }
  public short getProtectionPassword()
    {
    return passwordHash;
    }
  public void setProtectionPassword(short hash)
    {
    passwordHash = hash;
    }
  
  public boolean isChartSheet() { return Sheet.this.isChartSheet(); }

  public boolean isSummaryRowsBeforeDetail() { return m_rowInfo.isSummaryBeforeDetail(); }
  public void setSummaryRowsBeforeDetail(boolean summaryBeforeDetail)
    {
    m_rowInfo.summaryBeforeDetail = summaryBeforeDetail;
    }
  public boolean isSummaryColsBeforeDetail() { return m_colInfo.isSummaryBeforeDetail(); }
  public void setSummaryColsBeforeDetail(boolean summaryBeforeDetail)
    {
    m_colInfo.summaryBeforeDetail = summaryBeforeDetail;
    }
  }
  boolean newArrayFormula;
  public class CacheSheet extends IndexedCopy
    {
    public final Sheet getSheet() { return Sheet.this; }
    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context)
      {
      return ((Sheet) getSheet().newInstance(context)).new CacheSheet(this, context);
      }
    @Override
    public void sharedCopy(ValueComparable o, CopyContext context)
      {
      CopyOptions options = (CopyOptions) context;
      CacheSheet other = (CacheSheet) o;
      CopyOptions sheetOptions = new CopyOptions(getSheet(), other.getSheet());
      if (options.isCopyEntireBook()) sheetOptions.setCopyEntireBook();
      getSheet().copy(((CacheSheet) o).getSheet(), sheetOptions);
      }
    @Override
    public int compare(ValueComparable o) { if (o != this) return 1; return 0;}
    CacheSheet() {}
    protected CacheSheet(CacheSheet sheet, CopyContext context)
      {
      super(sheet, context);
      }
    }
  public static CacheSheet createCacheSheet(Workbook book)
    {
    CacheSheet sheet = (new Sheet(book, -1, true)).new CacheSheet();
    sheet.getSheet().reset(true);
    sheet.getSheet().setSheetType((short) 3);
    return sheet;
    }
  public void copyFromSheet(Sheet source, boolean fixupReferences)
    {
    CopyOptions options = new CopyOptions();
    options.setSheets(this, source);
    String savedName = altSheetName;	// keep this sheet's own value across the copy
    copy(source, options);
    altSheetName = savedName;
    m_book.onSheetsChanged();
    if (fixupReferences)
      {
      m_book.getCalcEngine().checkSupBooks();
      Workbook srcBook = source.m_book;
      Sheet[] sheetMap = new Sheet[srcBook.getSheetCount()];
      sheetMap[source.getSheetNumber()] = this;
      m_book.getCalcEngine().fixupCopySheets(srcBook, m_book, sheetMap);
      }
    }
  public boolean isMatrixScriptInstance() { return matrixScriptInstance; }
  public void setIsMatrixScriptInstance(boolean matrixScriptInstance)
    {
    this.matrixScriptInstance = matrixScriptInstance;
    }
  public boolean isRowOutlineSummaryBeforeDetail() { return m_rowInfo.summaryBeforeDetail; }
  public boolean isColOutlineSummaryBeforeDetail() { return m_colInfo.summaryBeforeDetail; }
  SheetViewState createSheetViewInfo(WorkbookViewState view)
    {
    SheetViewState state = new SheetViewState(this, view);
    state.copyState(getHeadlessSheetViewInfo());
    return sheetViewInfos.add(state);
    }
  void removeSheetViewInfo(WorkbookViewState view)
    {
    sheetViewInfos.remove(sheetViewInfos.get(view.getCopyIndex()));
    }
  SheetViewState findSheetViewInfo(WorkbookViewState view)
    {
    return sheetViewInfos.get(view.getCopyIndex());
    }
  /** falls back to the headless view info when the view has none */
  SheetViewState getViewInfo(WorkbookViewState view)
    {
    SheetViewState state = sheetViewInfos.get(view.getCopyIndex());
    return state != null ? state : getHeadlessSheetViewInfo();
    }
  void setLockedFlag(boolean locked, DataReader reader)
    {
    sheetLocked = locked;
    }
  void initCopy(Sheet source, CopyContext context)
    {
    source.setDstCopy(this, context);
    ColorConverter.initCopyInfo(context, source.getDrawingImpl(), getDrawingImpl());
    m_rowInfo.copyFrom(source.m_rowInfo);
    m_colInfo.copyFrom(source.m_colInfo);
    }
  public DataValidation getValidation(int index)
    {
    return m_datavValidations.get(index);
    }
  public void removeDVRecord(DataValidation validation)
    {
    m_datavValidations.remove(validation);
    }
  public DataValidation getValidation(int row, int col)
    {
    for (int i = getValidationCount(); i-- > 0; )
      {
      DataValidation validation = getValidation(i);
      if (validation.containsCell(row, col)) return validation;
      }
    return null;
    }
  public void addValidation(DataValidation validation)
    {
    m_datavValidations.add(validation);
    }
  public void removeValidations(CellArea[] areas)
    {
    for (int i = 0; i < areas.length; i++)
      removeValidations(areas[i]);
    }
  public void removeValidations(CellArea area)
    {
    removeValidations(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }
  public void removeValidations(int row1, int col1, int row2, int col2)
    {
    updateRows(row1, row2, false, true);
    for (int i = getValidationCount() - 1; i >= 0; i--)
      {
      DataValidation validation = getValidation(i);
      if (validation.intersectsArea(row1, col1, row2, col2))
	validation.remove(row1, col1, row2, col2);
      }
    removeEmptyValidations();
    }
  /** drops validations that have no areas or no type left */
  private void removeEmptyValidations()
    {
    for (int i = getValidationCount() - 1; i >= 0; i--)
      {
      DataValidation validation = getValidation(i);
      if (validation.getAreaCount() == 0 || validation.getType() == 0)
	m_datavValidations.remove(validation);
      }
    }
  public void addValidation(DataValidation validation, CellArea[] areas)
    {
    removeValidations(areas);
    if (validation != null && areas != null)
      {
      DataValidation target = null;
      int count = getValidationCount();
      for (int i = 0; i < count; i++)
	{
	DataValidation existing = getValidation(i);
	if (existing.equals(validation) && existing.getAreaCount() < 432)
	  {
	  target = existing;
	  break;
	  }
	}
      if (target == null)
	{
	target = validation;
	m_datavValidations.add(validation);
	}
      CellRegion list = new CellRegion();
      for (int i = 0; i < areas.length; i++)
	list.add(areas[i]);
      target.addAreas(list);
      }
    removeEmptyValidations();
    }
  public void addValidation(DataValidation validation, int row, int col)
    {
    m_datavValidations.add(validation);
    CellRegion list = new CellRegion();
    list.add(row, col);
    validation.addAreas(list);
    }
  public int getValidationCount()
    {
    return m_datavValidations.getSize();
    }
  public DataValidation getDVRecord(CellArea area)
    {
    int count = getValidationCount();
    for (int i = 0; i < count; i++)
      {
      DataValidation validation = getValidation(i);
      if (validation.containsArea(area)) return validation;
      }
    return null;
    }
  /** provides access to the RWSheetImpl api */
  public RWSheetImpl getRWSheet() { return new RWSheetImpl(); }
  public void setDefaultRowHeight(int height)
    {
    m_rowInfo.defaultSize = height;
    }
  public void setDefRowHeightAuto(boolean autoRowHeight)
    {
    m_rowInfo.collapsed = autoRowHeight;
    }
  public void setDefaultColumnWidth(int width)
    {
    m_colInfo.setDefaultSize(width, false);
    }
  public PivotRangeImpl makePivotRange()
    {
    return new PivotRangeImpl(m_book, this);
    }
  private byte [] layoutData;
  public byte [] getSheetLayoutData() { return layoutData; }
  public void setSheetLayoutData(final byte [] layoutData) { this.layoutData = layoutData; }
  private int tabColor;
  public int getSheetTabColor() { return tabColor; }
  public void setSheetTabColor(final int color) { tabColor = color; }
  private ArrayList controls;
  public ArrayList getControls()
    {
    if (controls == null) controls = new ArrayList();
    return controls;
    }
  private PictureCollection headerFooterShapes;
  public PictureCollection getHeaderFooterShapes()
    {
    if (headerFooterShapes == null) headerFooterShapes = new PictureCollection(this);
    return headerFooterShapes;
    }
  public int getCommentsCount()
    {
    int ret = 0;
    for (int i = 0, n = getDrawingImpl().getShapeCount(); i < n; i++)
      {
      ShapeImpl sh = getDrawingImpl().getShapeImpl(i);
      if (sh instanceof CommentShape && sh.m_eShape == 4)
	++ret;
      }
    return ret;
    }
  public void clearAllComments()
    throws StringException
    {
    for (int i = getDrawingImpl().getShapeCount(); i > 0; i--)
      {
      ShapeImpl sh = getDrawingImpl().getShapeImpl(i-1);
      if (sh instanceof CommentShape && sh.m_eShape == 4)
        getDrawingImpl().deleteShape(sh);
      }
    }
  private ChartCollection listObjects;
  public ChartCollection getListObjects()
    {
    if (listObjects == null) listObjects = new ChartCollection();
    return listObjects;
    }
  private boolean useAlternateContent;
public void setUseAlternateContent(boolean useAlternateContent)
    {
    this.useAlternateContent = useAlternateContent;
    }
  public boolean isUseAlternateContent()
    {
    return useAlternateContent;
    }
private String customSheetViews;
  public void setCustomSheetViews(String customSheetViews)
    {
    this.customSheetViews = customSheetViews;
    }
  public String getCustomSheetViews() { return customSheetViews; }

	private class _CopyRange {
		CellRange2 range;
		WorkSheet sourceSheet;
		CellArea sourceArea;
		WorkSheet auxSheet;
		short checkFlags;
		boolean beginIteration;
		short checkCopy;
		boolean checkDie;
		boolean checkEverything;
		private final boolean checkLocked;
		private final boolean checkMove;

		private final Anchor.Fragmenter checkPartialChange = new Fragmenter();
		Anchor clearAnchorHits;
		Anchor clearHits;
		Anchor clearValue;
		Anchor.Params clearedCells;
		private void clearHitLists() {
			if (clearAnchorHits != null) {
				clearAnchorHits.clearHits();
				clearAnchorHits = null;
			}
			if (clearHits != null) {
				clearHits.clearHits();
				clearHits = null;
			}
			if (clearValue != null) {
				clearValue.clearHits();
				clearValue = null;
			}
		}

		private void notePartialChange(Anchor anchor) throws SheetException {
			anchor.checkPartialChange(clearedCells);
			if (anchor.fragmentOnPartialChange()) checkPartialChange.addPending(anchor);
		}

		private void checkOverlap() throws SheetException, PasteError {
			if (sourceSheet == Sheet.this && sourceArea.intersects(range)) {
				if ((sourceArea.getNrCols() != range.getNrCols()
								|| sourceArea.getNrRows() != range.getNrRows())
						&& ((range.getRow1() - sourceArea.getRow1()) % sourceArea.getNrRows() != 0
								|| (range.getCol1() - sourceArea.getCol1()) % sourceArea.getNrCols() != 0))
					throw new PasteError(PasteError.eCopyPasteOverlap);

				if (overlapsPartialArray(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2()))
					throw new SheetException(SheetEditException.ePartialArrayFormula);
			}
		}

		private void copyCells() throws ProtectionErrorTypes, SheetException, SheetException {
			Sheet source = (Sheet) sourceSheet;
			Sheet aux = (Sheet) auxSheet;
			boolean formulasOverwritten = false;
			// checkCopy bits: 1 = formulas, 2 = values, 4 = formats; copying formulas implies values
			boolean copyFormulas = (checkCopy & 1) != 0;
			if (copyFormulas) checkCopy |= 2;
			boolean copyValues = (checkCopy & 2) != 0;
			boolean copyFormats = (checkCopy & 4) != 0;
			CopyOptions ctx = new CopyOptions(Sheet.this, source);
			int newChangeCount = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();
			if (copyFormulas && ctx.isCopyBetweenCalcEngines()) source.m_book.getCalcEngine().checkEverything();

			// a single target cell is widened to the size of the source area
			if (range.getNrRows() == 1 && range.getNrCols() == 1 && beginIteration) {
				int lastRow = range.getRow1() + sourceArea.getNrRows() - 1;
				if (lastRow > 1073741823) lastRow = 1073741823;
				range.setRow2(lastRow);
				int lastCol = range.getCol1() + sourceArea.getNrCols() - 1;
				if (lastCol > 32767) lastCol = 32767;
				range.setCol2(lastCol);
			}
			// getCopiedFormula clips a copied array formula to these bounds
			Sheet.this.sourceBounds.set(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2());
			Sheet.this.destBounds.set(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());

			int nrRows = range.getNrRows();
			int nrCols = range.getNrCols();
			int srcNrRows = sourceArea.getNrRows();
			int srcNrCols = sourceArea.getNrCols();
			Sheet.this.addHyperlink.copy(sourceArea);
			Sheet.this.addFormControl.copy(range);

			for (int row1 = range.getRow1(); row1 <= range.getRow2(); row1 += sourceArea.getNrRows()) {
				for (int col1 = range.getCol1(); col1 <= range.getCol2(); col1 += sourceArea.getNrCols()) {
					ctx.beginIteration();
					for (Anchor hit = clearHits; hit != null; hit = hit.getNextHit())
						hit.cloneAtOffset(ctx, row1 - sourceArea.getRow1(), col1 - sourceArea.getCol1())
								.insertAnchor(Sheet.this, false);
					ctx.endIteration();
				}
			}
			for (Anchor hit = clearValue; hit != null; hit = hit.getNextHit()) {
				hit.cloneAtOffset(ctx, range.getRow1() - sourceArea.getRow1(), range.getCol1() - sourceArea.getCol1())
						.insertAnchor(Sheet.this, false);
				hit.deleteAnchor(source, false);
			}
			for (Anchor hit = clearAnchorHits; hit != null; hit = hit.getNextHit())
				hit.deleteAnchor(Sheet.this, false);

			Sheet.this.commitAnchors();
			Sheet.this.refreshSheet();
			Sheet.this.updateRows(range.getRow1(), range.getRow2(), false, true);

			int rowsToCopy = nrRows;
			if (rowsToCopy == srcNrRows) {
				int min = Math.min(sourceArea.getRow2() - source.getRow2(), range.getRow2() - Sheet.this.getRow2());
				if (min > rowsToCopy) rowsToCopy = 0;
				else if (min > 0) rowsToCopy -= min;
			}
			if (rowsToCopy > 0) Sheet.this.ensureRowCapacity(range.getRow1() + rowsToCopy - 1, true);

			CalcEngine calcEngine = Sheet.this.m_book.getCalcEngine();
			// walk backwards when source and target overlap within the same sheet
			boolean rowsBackward = sourceSheet == Sheet.this && range.getRow1() <= sourceArea.getRow2()
					&& range.getRow2() >= sourceArea.getRow2();
			int firstRow = rowsBackward ? rowsToCopy - 1 : 0;
			int endRow = rowsBackward ? -1 : rowsToCopy;
			int rowStep = rowsBackward ? -1 : 1;
			for (int r = firstRow; r != endRow; r += rowStep) {
				Row srcRow = source.getRow(sourceArea.getRow1() + r % srcNrRows);
				int dstRowIndex = range.getRow1() + r;
				Row dstRow = Sheet.this.initRow(dstRowIndex);
				int colsToCopy = nrCols;
				if (colsToCopy == srcNrCols) {
					int min = Math.min(sourceArea.getCol2() - ((srcRow == null ? 0 : srcRow.getColCount()) - 1),
							range.getCol2() - (dstRow.getColCount() - 1));
					if (min > colsToCopy) colsToCopy = 0;
					else if (min > 0) colsToCopy -= min;
				}
				if (colsToCopy > 0) dstRow.growCells(range.getCol1() + colsToCopy - 1, true);

				boolean colsBackward = sourceSheet == Sheet.this && range.getCol1() <= sourceArea.getCol2()
						&& range.getCol2() >= sourceArea.getCol2();
				int firstCol = colsBackward ? colsToCopy - 1 : 0;
				int endCol = colsBackward ? -1 : colsToCopy;
				int colStep = colsBackward ? -1 : 1;
				for (int c = firstCol; c != endCol; c += colStep) {
					int srcCol = sourceArea.getCol1() + c % srcNrCols;
					SheetCell srcCell = srcRow == null ? null : srcRow.getCell(srcCol);
					int dstCol = range.getCol1() + c;
					SheetCell dstCell = dstRow.m_cells[dstCol];
					CellFormat oldFormat = dstCell == null ? Sheet.this.m_book.getDefaultFormat() : dstCell.getFormat();
					CellFormat newFormat = oldFormat;
					FontRuns textRuns = null;
					if (copyFormats) {
						newFormat = source.m_book.getDefaultFormat();
						if (srcCell != null) {
							newFormat = srcCell.getFormat();
							if (copyValues) textRuns = srcCell.getTextRuns();
						}
						if (ctx.isCopyBetweenBooks()) newFormat = (CellFormat) newFormat.getDstCopy(ctx);
						if (this.checkLocked) newFormat = Sheet.this.m_book.m_formats.getLockedVariant(newFormat);
						if (Sheet.this.dirty && checkMove) newFormat = (CellFormat) Sheet.this.m_book.m_formats.makeNew(newFormat);
					}

					boolean srcFormula = srcCell != null && srcCell.isFormula();
					boolean dstFormula = dstCell != null && dstCell.isFormula();
					boolean srcMatrix = srcCell != null && srcCell.isMatrix();
					boolean dstMatrix = dstCell != null && dstCell.isMatrix();
					formulasOverwritten |= (dstFormula | srcFormula) & copyFormulas;
					boolean wantFormula = copyFormulas ? srcFormula : !copyValues && dstFormula;
					boolean wantMatrix = !copyFormulas && !copyValues && dstMatrix;

					if (copyFormulas && srcFormula || copyFormulas && srcMatrix || dstFormula != wantFormula
							|| dstMatrix != wantMatrix || copyFormats && oldFormat != newFormat
							|| copyValues && srcCell != null && srcCell.isValue()) {
						if (dstCell != null && dstFormula == wantFormula && dstMatrix == wantMatrix) {
							if (copyFormulas && srcFormula) {
								dstCell.setFormula(Sheet.this.getCopiedFormula(dstRowIndex, dstCol, srcCell, ctx));
							} else if (copyFormulas && srcMatrix && dstMatrix) {
								SheetCell matrixSource = srcCell;
								SheetCell matrixTarget = dstCell;
							}
							if (copyFormats) dstCell.setFormat(newFormat);
							if (copyValues) {
								if (srcCell != null) {
									dstCell.copyValue(srcCell);
									if (textRuns != null) dstCell.copyTextRuns(textRuns, ctx);
								} else {
									dstCell.clearValue();
								}
							}
						} else {
							SheetCell newCell;
							if (wantFormula) {
								newCell = calcEngine.getFormulaCell(Sheet.this, copyFormats ? newFormat : oldFormat,
										dstRowIndex, dstCol, Sheet.this.getCopiedFormula(dstRowIndex, dstCol, srcCell, ctx));
							} else {
								newCell = new SheetCell(Sheet.this, copyFormats ? newFormat : oldFormat);
							}
							if (copyValues) {
								if (srcCell != null) {
									newCell.copyValue(srcCell);
									if (textRuns != null) newCell.copyTextRuns(textRuns, ctx);
								}
							} else if (dstCell != null) {
								newCell.copyValue((CellValue) dstCell);
							}
							dstCell = newCell;
							dstRow.m_cells[dstCol] = newCell;
						}
						if (dstCell != null) {
							dstCell.setLastChangeCount(newChangeCount);
							if (!dstCell.isValue() && !dstCell.isExtendedCell()
									&& dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat()) {
								dstRow.m_cells[dstCol] = null;
								Sheet.this.m_book.m_relatedBooks.clearedCells();
							}
						}
					} else if (dstCell != null) {
						if (srcCell == null) {
							if (checkCopy == 7) {
								dstRow.m_cells[dstCol] = null;
								Sheet.this.m_book.m_relatedBooks.clearedCells();
								continue;
							}
							if (copyFormats) dstCell.setFormat(Sheet.this.m_book.getDefaultFormat());
						}
						if (copyValues && dstCell.isValue()) {
							dstCell.clearValue();
							dstCell.setLastChangeCount(newChangeCount);
						}
						boolean empty = !dstCell.isValue() && dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat();
						if (dstCell.isFormula()) {
							if (copyFormulas) {
								if (empty) {
									dstRow.m_cells[dstCol] = null;
									Sheet.this.m_book.m_relatedBooks.clearedCells();
									continue;
								}
								SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
								plainCell.copyValue((CellValue) dstCell);
								dstRow.m_cells[dstCol] = plainCell;
								plainCell.setLastChangeCount(newChangeCount);
							} else {
								dstCell.setLastChangeCount(newChangeCount);
							}
						} else if (dstCell.isMatrix()) {
							if (copyFormulas) {
								if (empty) {
									dstRow.m_cells[dstCol] = null;
									Sheet.this.m_book.m_relatedBooks.clearedCells();
									continue;
								}
								SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
								plainCell.copyValue((CellValue) dstCell);
								dstRow.m_cells[dstCol] = plainCell;
								plainCell.setLastChangeCount(newChangeCount);
							} else {
								dstCell.setLastChangeCount(newChangeCount);
							}
						} else if (empty) {
							dstRow.m_cells[dstCol] = null;
							Sheet.this.m_book.m_relatedBooks.clearedCells();
						}
					}
					if (copyFormulas && copyValues && copyFormats && srcCell != null && srcCell.isHyperlinkFollowed()
							&& dstCell != null)
						dstCell.setHyperlinkFollowed(true);
				}
				Sheet.this.m_rows.shrink(dstRowIndex);
			}
			Sheet.this.shrink();

			int wholeCount = 0;
			if (sourceArea.isWholeRows() && range.isWholeRows()) {
				if (copyFormats)
					Sheet.this.m_rowInfo.copyRange(range.getRow1(), range.getNrRows(), sourceArea.getRow1(),
							sourceArea.getNrRows(), source.m_rowInfo, this.checkLocked, ctx);
				if (copyValues)
					Sheet.this.rowFlags.copyFrom(range.getRow1(), range.getRow2(), source.rowFlags, sourceArea.getRow1(),
							sourceArea.getNrRows());
				wholeCount++;
			}
			if (sourceArea.isWholeCols() && range.isWholeCols()) {
				if (copyFormats)
					Sheet.this.m_colInfo.copyRange(range.getCol1(), range.getNrCols(), sourceArea.getCol1(),
							sourceArea.getNrCols(), source.m_colInfo, this.checkLocked, ctx);
				if (copyValues)
					Sheet.this.colFlags.copyFrom(range.getCol1(), range.getCol2(), source.colFlags, sourceArea.getCol1(),
							sourceArea.getNrCols());
				wholeCount++;
			}
			if (wholeCount != 0) {
				Sheet.this.invalidateAll(false, true);
				if (copyValues && wholeCount == 2) Sheet.this.setTopLeftText(source.getTopLeftText());
			}
			if (copyValues || copyFormulas) {
				boolean useTarget = aux != null || checkDie || this.checkLocked;
				Sheet targetSheet = aux == null ? source : aux;
			}
			boolean upToDate = true;
			checkPartialChange.finishFragments();
			if (!upToDate) Sheet.this.m_book.modified(false);
			Sheet.this.refreshSheet();
			// Recalculation runs only when some target formula was overwritten or copied.
			if (formulasOverwritten) Sheet.this.recalculate();
		}

		void release() {
			AnchorIndex.clearAnchorHits(clearAnchorHits);
			AnchorIndex.clearAnchorHits(clearHits);
			AnchorIndex.clearAnchorHits(clearValue);
			clearedCells = null;
		}

		_CopyRange(CellArea dstArea, WorkSheet sourceSheet, CellArea sourceArea, WorkSheet auxSheet, short flags,
				boolean beginIteration, short checkCopy, boolean checkDie, boolean checkLocked, boolean checkMove)
			throws ProtectionErrorTypes, SheetException, PasteError
		{
			this.range = new CellRange2(dstArea);
			this.sourceSheet = sourceSheet;
			this.sourceArea = sourceArea;
			this.auxSheet = auxSheet;
			this.checkFlags = flags;
			this.beginIteration = beginIteration;
			this.checkCopy = checkCopy;
			this.checkDie = checkDie;
			this.checkLocked = checkLocked;
			this.checkMove = checkMove;

			if (this.checkCopy == 4) this.checkFlags |= 0x4000;

			checkOverlap();

			Sheet.this.checkLocked(dstArea.getRow1(),
								   dstArea.getCol1(),
								   dstArea.getRow2(),
								   dstArea.getCol2(),
								   flags);

			Sheet source = (Sheet) sourceSheet;

			short dieMask = 0;

			if ((this.checkCopy & 4) != 0) {
				dieMask |= 1;

				if (sourceArea.isSingleCell()) {
					SheetCell sc = Sheet.this.getCell(dstArea.getRow1(), dstArea.getCol1());
					SheetCell fc = Sheet.this.getCell(dstArea.getRow2(), dstArea.getCol2());
					if (sc != null && fc != null && sc.m_format.m_bMergeCells && fc.m_format.m_bMergeCells) {
						RTree.Iterator i = getMergedCellsIterator(dstArea.getRow1(), dstArea.getCol1(),
								dstArea.getRow2(), dstArea.getCol2());
						MergedRange mergedArea = (MergedRange) i.getNext();
						// a paste that exactly covers one merged area keeps its format
						if (mergedArea != null && mergedArea.equals(dstArea)) {
							this.checkCopy &= 0xfffb;
							dieMask &= 0xfffe;
						}
						i.release();
					}
				}
			}

			if ((this.checkCopy & 3) != 0)
				dieMask |= 6;

			if (!checkLocked) {
				clearedCells = Anchor.Params.getCopyParams(this.checkCopy,
							source,
							sourceArea.getRow1(),
							sourceArea.getCol1(),
							sourceArea.getRow2(),
							sourceArea.getCol2(),
							Sheet.this,
							dstArea.getRow1(),
							dstArea.getCol1(),
							checkDie);

				do {
					clearHitLists();

					Anchor anchor;
					RTree.Iterator ai = m_anchors.getIterator(null, sourceArea, dstArea);
					if (source == Sheet.this) {
						while (ai.next()) {
							anchor = (Anchor) ai.get();

							boolean src_contained = anchor.isContainedBy(sourceArea.getRow1(),
									sourceArea.getCol1(),
									sourceArea.getRow2(),
									sourceArea.getCol2());
							boolean dst_contained = anchor.isContainedBy(dstArea.getRow1(),
									dstArea.getCol1(),
									dstArea.getRow2(),
									dstArea.getCol2());

							if ((!src_contained && anchor.intersects(sourceArea.getRow1(),
									sourceArea.getCol1(),
									sourceArea.getRow2(),
									sourceArea.getCol2()))
									|| (!dst_contained && anchor.intersects(dstArea.getRow1(),
											dstArea.getCol1(),
											dstArea.getRow2(),
											dstArea.getCol2()))) {
								notePartialChange(anchor);
							}

							if (anchor.isProtected()) continue;

							boolean copy_anchor = src_contained && anchor.copiesWithCells(this.checkCopy);
							boolean die_anchor = anchor.diesWithCells(dieMask) && dst_contained;

							if (copy_anchor) {
								anchor.checkCopy(clearedCells);

								if (die_anchor) {
									anchor.checkDie(clearedCells);
									anchor.setNextHit(clearValue);
									clearValue = anchor;
								} else {
									anchor.setNextHit(clearHits);
									clearHits = anchor;
								}
							} else if (die_anchor) {
								anchor.checkDie(clearedCells);
								anchor.setNextHit(clearAnchorHits);
								clearAnchorHits = anchor;
							}
						}

						ai.release();
					} else {
						RTree.Iterator tree_iterator = source.m_anchors.getIterator(null, sourceArea);

						while (tree_iterator.next()) {
							anchor = (Anchor) tree_iterator.get();
							if (anchor.isContainedBy(sourceArea.getRow1(),
										sourceArea.getCol1(),
										sourceArea.getRow2(),
										sourceArea.getCol2())) {
								if (!anchor.isProtected()) {
									if (anchor.copiesWithCells(this.checkCopy) && (!checkDie || anchor.movesWithCells())) {
										anchor.checkCopy(clearedCells);
										if (checkDie) anchor.checkMove(clearedCells);
										anchor.setNextHit(clearHits);
										clearHits = anchor;
									}
								}
							} else {
								notePartialChange(anchor);
							}
						}

						tree_iterator.release();

						tree_iterator = m_anchors.getIterator(null, dstArea);
						while (tree_iterator.next()) {
							anchor = (Anchor) tree_iterator.get();

							if (!anchor.isProtected() && anchor.isContainedBy(dstArea.getRow1(),
										dstArea.getCol1(),
										dstArea.getRow2(),
										dstArea.getCol2())) {

								if (anchor.diesWithCells(dieMask)) {
									anchor.checkDie(clearedCells);
									anchor.setNextHit(clearAnchorHits);
									clearAnchorHits = anchor;
								}
							} else if (!checkEverything) {
								notePartialChange(anchor);
							}
						}

						tree_iterator.release();
					}
				} while (checkPartialChange.startFragmentsBetween(sourceArea, dstArea));
			}

			if (1 == 0) release();
		}
	}
    /**
     * Sorts the anchors touched by shifting a cell rectangle into linked hit lists (checkShear,
     * checkSize, clearHits and the rest) by how each anchor reacts. All the work happens in the
     * constructor.
     */
    // Shifts a block of cells by add rows and addSize columns, and fixes up the anchors hit by the move.
  private class _Move
  {
  private boolean noShift = false;
  private boolean checkDie = false;
  private boolean fixupReferences;
  private boolean clearVacated;
  private final Anchor.Fragmenter moveFragmenter;
  private int rowShift = 0;
  private int colShift = 0;
  private int options = 0;
  private int fromCol;
  private int fromRow;
  private int toCol;
  private int toRow;

  private Orientation shiftOrientation()
  {
    // Exactly one of rowShift and colShift may be nonzero. A row shift reports ROWS, a column shift
    // reports COLUMNS.
    assert insert || checkDie;
    boolean rowsMoved = (rowShift != 0);
    assert rowsMoved != (colShift != 0);
    return rowShift == 0 ? Orientation.COLUMNS : Orientation.ROWS;
  }

  private
     Anchor moveHits,
     cropFixupHits,
     appendReplicaHits,
     prependReplicaHits,
     collapseHits,
     floatHits,
    shiftCropHits,
    sizeHits,
    dieHits;

  private void clearAllHits()
  {
    if (moveHits != null) {moveHits.clearHits(); moveHits = null;}
    if (sizeHits != null) {sizeHits.clearHits(); sizeHits = null;}
    if (appendReplicaHits != null) {appendReplicaHits.clearHits(); appendReplicaHits = null;}
    if (prependReplicaHits != null) {prependReplicaHits.clearHits(); prependReplicaHits = null;}
    if (dieHits != null) {dieHits.clearHits(); dieHits = null;}
    if (collapseHits != null) {collapseHits.clearHits(); collapseHits = null;}
    if (cropFixupHits != null) {cropFixupHits.clearHits(); cropFixupHits = null;}
    if (shiftCropHits != null) {shiftCropHits.clearHits(); shiftCropHits = null;}
    if (floatHits != null) {floatHits.clearHits(); floatHits = null;}
  }

  private Anchor.Params moveParams = null;

  /**
   * Anchors that fragment on a partial change are queued in moveFragmenter. The queue is resolved by
   * finishFragments once move2 ends.
   */
  private void applyShear(Anchor n_) throws SheetException
  {
    n_.checkShear(moveParams);
    if (n_.fragmentOnPartialChange()) moveFragmenter.addPending(n_);
  }

  private void applyPartialChange(Anchor n_) throws SheetException
  {
    n_.checkPartialChange(moveParams);
    if (n_.fragmentOnPartialChange()) moveFragmenter.addPending(n_);
  }

  private boolean insert = false;
  void move2() throws ProtectionErrorTypes, SheetException, FormulaException
  {
    if (noShift) return;
    if (fromRow > toRow || fromCol > toCol) return;
    boolean rowsMoved = (rowShift != 0);
    boolean colsMoved = (colShift != 0);
    // save values
    int
      fromR0 = fromRow,
      toR0 = toRow,
      fromC0 = fromCol,
      toC0 = toCol,
      fromR1 = fromRow+rowShift,
      toR1 = toRow+rowShift,
      fromC1 = fromCol+colShift,
      toC1 = toCol+colShift;
    // keep the source block inside the sheet's bounds
    if (fromRow < 0) fromRow = 0;
    if (toRow > HeaderList.LAST_ROW) toRow = HeaderList.LAST_ROW;
    if (fromCol < 0) fromCol = 0;
    if (toCol > HeaderList.LAST_COL) toCol = HeaderList.LAST_COL;
    CellRange2
      aRange0 = new CellRange2(fromRow,fromCol,toRow,toCol),
      aRange1 = new CellRange2(fromR1,fromC1,toR1,toC1);
    int oldRows = (getRowCount());
    boolean
      wholeRows =
        (fromRow == 0 && toRow == HeaderList.LAST_ROW && colShift != 0)
          ,
      wholeCols =
        (fromCol == 0 && toCol == HeaderList.LAST_COL && rowShift != 0)
          ;
    try
    {
      for (Anchor n_ = floatHits;
           n_ != null; n_ = n_.getNextHit())
      {
        // The smaller of the old and new start is passed. Example: fromRow=10, rowShift=-3 gives 7.
        n_.prepareForFixup(rowsMoved,colsMoved
                           ,rowShift>=0 ? fromRow : fromRow+rowShift
                           ,colShift>=0 ? fromCol : fromCol+colShift
                           );
      }
    for (Anchor n_ = cropFixupHits;
         n_ != null; n_ = n_.getNextHit())
    {
      if (n_.floatsOverCells())
      {
        n_.prepareForFixup(rowsMoved, colsMoved
                           ,fromRow+rowShift, fromCol+colShift
                           );
      }
    }
    for (Anchor n_ = moveHits;
         n_ != null; n_ = n_.getNextHit())
    {
      if (n_.floatsOverCells()
          &&
            (
          (rowsMoved && !n_.sizesWithCells(false))
          ||
          (colsMoved && !n_.sizesWithCells(true))
            )
          )
      {
        n_.prepareForFixup(rowsMoved, colsMoved
                           , fromRow, fromCol
                           );
      }
    }

    CellRange2[] fragments = aRange1.subtract(aRange0);
    for (int i = 0; i < fragments.length; i++)
    {
        CellRange2 r = fragments[i];
        clearRange(r.getRow1(),r.getCol1(),r.getRow2(),r.getCol2(),r.isWholeRows(),(short)6,(short)7,false,false,true,false);
    }
    if (aRange0.getRow2() >= oldRows)
    {aRange0.setRow2(oldRows-1);}
    boolean needShift =
      (aRange0.getRow2() >= aRange0.getRow1());
    if (needShift)
    {
    ensureRows(aRange0.getRow2()+rowShift);
    // shift the values
    int dR,dC;
    // When shifting toward higher indices, the walk runs from the far end backward. Otherwise a
    // cell would be overwritten before it is moved. Example: rows 5..7 with rowShift=+2 are visited 7,
    // 6, 5.
    if (colShift > 0)
    {
      aRange0.swapCols();dC = -1;}
    else {dC = 1;}
    if (rowShift > 0)
    {
      aRange0.swapRows();dR = -1;}
    else {dR = 1;}
    for (int rn = aRange0.getRow1();;rn += dR)
    {
      Row row = getRow(rn);
      if (wholeCols)
      {
          setRow(rn,null);
          setRow(rn+rowShift,row);
      }
      else if (rowShift == 0)
      {
        if (row != null)
        {
          row.move(fromCol
                   ,fromCol+colShift
                   ,toCol-fromCol+1
                   );
          row.shrink();
        }
      }
      else
      {
        int topMax = -1;
        if (row != null)
        {
          topMax = toCol;
          if (topMax > row.getCell2()) {topMax = row.getCell2();}
        }
        if (topMax >= fromCol)
        {
          Row toRow = initRow(rn+rowShift);
          toRow.growCells(topMax+colShift);

          for (int cNo = aRange0.getCol1();;cNo += dC)
          {
            SheetCell cell =row.getCell(cNo);
            if (cell != null)
            {
              row.setCell(cNo, null);
              toRow.setCell(cNo+colShift, cell);
            }
            else
            {
              toRow.clear(cNo+colShift);
            }
            if (cNo == aRange0.getCol2()) break;
          }

        }
        else
        {
          Row toRow = getRow(rn+rowShift);
          if (toRow != null)
          {
            toRow.clear(fromCol+colShift
                        ,toCol-fromCol+1
                        );
          }
        }
        m_rows.shrink(rn);
        m_rows.shrink(rn+rowShift);
      }
      if (rn == aRange0.getRow2()) break;
    }
    shrink();
    }
    if (wholeCols)
    {
      rowFlags.move(fromRow,fromRow+rowShift,toRow-fromRow+1);
      rowFlags.shrink();
      m_rowInfo.groupRows(fromRow+rowShift, fromRow, toRow-fromRow+1);
    }
    if (wholeRows)
    {
      colFlags.move(fromCol,fromCol+colShift,toCol-fromCol+1);
      colFlags.shrink();
      m_colInfo.groupRows(fromCol+colShift, fromCol, toCol-fromCol+1);
    }
    aRange0.set(fromRow,fromCol,toRow,toCol);
    // The row or column just before the block is copied into the opened gap, then the outer border
    // is applied. Example: fromRow=5, rowShift=3 copies row 4 into rows 5..7. There is no neighbour at
    // index 0, so that case copies nothing.
    if (insert)
    {
      boolean needCopy = false;
      CellRange2 toRange = new CellRange2(fromRow,fromCol,toRow,toCol)
          ,fromRange;
      fromRange = new CellRange2(toRange);
      if (rowsMoved)
      {
        if (fromRow != 0)
        {
          fromRange.setRows(fromRow-1,fromRow-1);
          toRange.setRow2(fromRow+rowShift-1);
          needCopy = true;
        }
      }
      else
      {
        if (fromCol != 0)
        {
          fromRange.setCols(fromCol-1,fromCol-1);
          toRange.setCol2(fromCol+colShift-1);
          needCopy = true;
        }
      }
      if (needCopy)
      {
        try
        {
          copyRange(toRange,Sheet.this,fromRange,null,(short)0,false,(short)4,false,true);
        }
        catch (PasteError ex)
        {throw new WrappedInternalError(ex);}
        OuterBorderFormat obf = new OuterBorderFormat(Sheet.this
            ,toRange,rowShift != 0
                );
        obf.apply(false);
      }

    }
    else if (!checkDie && dirty && clearVacated)
    { // split the range
      CellRange2[] gaps = aRange0.subtract(aRange1);
      for (int j = 0; j < gaps.length; j++)
      {
          CellRange2 range = gaps[j];
          clearRange(range.getRow1(),range.getCol1(),range.getRow2(),range.getCol2(),range.isWholeRows(),(short)0,(short)7,true,false,true,false);
      }
    }//if
    // fixup formulas 
    for (Anchor n_ = moveHits;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);

      n_.offset(rowShift,colShift);

      if (n_.floatsOverCells()
          &&
          (
        (rowsMoved && !n_.sizesWithCells(false))
        ||
        (colsMoved && !n_.sizesWithCells(true))
          )
          )
      {
        n_.fixup(rowsMoved,colsMoved,fromR1,fromC1);
      }

        n_.insertAnchor(Sheet.this,true);
      }
    for (Anchor n_ = sizeHits;
         n_ != null; n_ = n_.getNextHit())
    {
        assert !n_.replicatesWithCells(shiftOrientation());
        n_.deleteAnchor(Sheet.this,true);
        if ( (
                  checkDie && colsMoved
                  ?
                  n_.getCol2() < fromCol : n_.getRow2() < fromRow
                )
            )
        {
          if (colsMoved) n_.cropRight(fromC1-1);else n_.cropBottom(fromR1-1);
        }
        else
        {
          n_.addSize(rowShift, colShift);
        }
        n_.insertAnchor(Sheet.this,true);
    }
    assert insert || appendReplicaHits == null;
    for (Anchor n_ = appendReplicaHits;
         n_ != null; n_ = n_.getNextHit())
    {
        assert colsMoved
          ? n_.getCol2() == n_.getCol1()
          : n_.getRow2() == n_.getRow1();
        // One copy is made per inserted row or column. Example: rowShift=3 gives copies at offsets 3, 2
        // and 1.
        for (int newIndex = (colsMoved ? colShift : rowShift)
              ;newIndex > 0;newIndex--)
        {
            Anchor n2_ = n_.replicate(shiftOrientation(), false);
            n2_.offset(colsMoved ? 0 : newIndex
                       , colsMoved ? newIndex : 0
                       );
            {
            n2_.insertAnchor(Sheet.this,false);
            }
        }
    }
    assert insert || prependReplicaHits == null;
    for (Anchor n_ = prependReplicaHits;
         n_ != null; n_ = n_.getNextHit())
    {
        assert colsMoved
          ? n_.getCol2() == n_.getCol1()
          : n_.getRow2() == n_.getRow1();
        assert !n_.floatsOverCells();
        n_.offset(rowShift, colShift);
        // The anchor is first shifted by rowShift, then copies are placed at the offsets it passed
        // over. Example: a one-row anchor at row 5 with rowShift=3 ends at row 8, with copies at rows
        // 5, 6 and 7.
        for (int newIndex = (colsMoved ? -colShift : -rowShift)
              ; newIndex < 0; newIndex++)
        {
            Anchor n2_ = n_.replicate(shiftOrientation(), true);
            n2_.offset(colsMoved ? 0 : newIndex
                       , colsMoved ? newIndex : 0
                       );
            {
            n2_.insertAnchor(Sheet.this,false);
            }
        }
    }

    for (Anchor n_ = collapseHits;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);
        if (colsMoved)
        {
          n_.cropLeft(fromC1);
          n_.cropRight(fromC1-1);
        }
        else
        {
          n_.cropTop(fromR1);
          n_.cropBottom(fromR1-1);
        }
        n_.insertAnchor(Sheet.this,true);
    }

    for (Anchor n_ = cropFixupHits;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);
        if (colsMoved) n_.cropLeft(fromC1);else n_.cropTop(fromR1);
      if (n_.floatsOverCells())
      {
        n_.fixup(rowsMoved, colsMoved
                 , fromR1, fromC1
                 );
      }

        n_.insertAnchor(Sheet.this,true);
    }
    for (Anchor n_ = shiftCropHits;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);

        n_.offset(rowShift,colShift);
      if (colsMoved) n_.cropLeft(fromC1);else n_.cropTop(fromR1);

        n_.insertAnchor(Sheet.this,true);
    }


    for (Anchor n_ = floatHits;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);

        n_.fixup(rowsMoved,colsMoved, fromR1, fromC1);

          n_.insertAnchor(Sheet.this,true);

    }//for n_

        for (Anchor n_ = dieHits;
             n_ != null; n_ = n_.getNextHit())
        {
            n_.deleteAnchor(Sheet.this,false);
        }

    // The original, unclamped coordinates are reported. Flag bits: 128 for insert, 1 for
    // checkDie, plus options.
    if (fixupReferences && (rowShift | colShift) != 0)
    {
        fixupCalc(
          m_book,sheetIndex,fromR0,fromC0
          ,sheetIndex,toR0,toC0
          ,m_book,sheetIndex,fromR1,fromC1
          ,sheetIndex,toR1,toC1
          , (insert ? 128 : 0)
            |(checkDie ? 1 : 0)
            |(options)
          ,true
          );
    } //if
    }//try
    finally
    {
      moveFragmenter.finishFragments();
      releaseHits();
      m_book.compactAll();
    }
    if ((wholeCols | wholeRows))
    {
      invalidateAll(false, true);
    }
    else
    {
      updateRows(aRange0.getRow1(),aRange0.getRow2(),false,true);
      aRange0.add(rowShift, colShift);
      aRange0.constrain();
      updateRows(aRange0.getRow1(),aRange0.getRow2(),false,true);
    }
    recalculate();

    m_book.m_relatedBooks.clearedCells();
    m_book.scheduleGC();
    }

  void releaseHits()
  {
    AnchorIndex.clearAnchorHits(moveHits);
    AnchorIndex.clearAnchorHits(sizeHits);
    AnchorIndex.clearAnchorHits(appendReplicaHits);
    AnchorIndex.clearAnchorHits(prependReplicaHits);
    AnchorIndex.clearAnchorHits(dieHits);
    AnchorIndex.clearAnchorHits(collapseHits);
    AnchorIndex.clearAnchorHits(cropFixupHits);
    AnchorIndex.clearAnchorHits(shiftCropHits);
    AnchorIndex.clearAnchorHits(floatHits);
    moveParams = null;
  }
		private int ROWS;
		private int startIndex, endIndex;

        _Move(int fromRow, int fromCol, int toRow, int toCol,
                       int rowShift, int colShift, boolean insert, boolean checkDie, boolean fixupReferences,
                       boolean clearVacated, int options)
            throws SheetException
        {
            // moveFragmenter is final, so it must be assigned before the early return below.
            moveFragmenter = new Fragmenter();
            noShift = (rowShift == 0 && colShift == 0);
            if (noShift) return;

            this.fromRow = fromRow; this.fromCol = fromCol;
            this.toRow = toRow; this.toCol = toCol;
            this.rowShift = rowShift; this.colShift = colShift;
            this.insert = insert;
            this.checkDie = checkDie; this.fixupReferences = fixupReferences;
            this.clearVacated = clearVacated;
            this.options = options;

            // Bits of options act as flags; the rest of the value is passed on unread here.
            boolean noClearAppends = (options & 0x10) != 0;
            boolean noClearPrepends = (options & 0x20) != 0;
            boolean colsShifted = (colShift != 0);

            if (fromRow < 0) fromRow = 0; if (toRow > HeaderList.LAST_ROW) toRow = HeaderList.LAST_ROW;
            if (fromCol < 0) fromCol = 0; if (toCol > HeaderList.LAST_COL) toCol = HeaderList.LAST_COL;

            // target range after the shift
            int tmpFromRow = fromRow + rowShift;
            int tmpToRow = toRow + rowShift;
            int tmpFromCol = fromCol + colShift;
            int tmpToCol = toCol + colShift;

            if (fromRow > toRow || fromCol > toCol) {
                releaseHits();
                return;
            }

            CellRange2 fromRowCol = new CellRange2(fromRow, fromCol, toRow, toCol);
            CellRange2 toRowCol = new CellRange2(tmpFromRow, tmpFromCol, tmpToRow, tmpToCol);

            moveParams = Anchor.Params.getMoveParams(Sheet.this, fromRow, fromCol, toRow, toCol,
                Sheet.this, tmpFromRow, tmpFromCol, insert, checkDie);

            do {
                clearAllHits();
                AnchorIndex.Iterator iter = Sheet.this.m_anchors.getIterator(null, fromRowCol, toRowCol);
                while (iter.next()) {
                    Anchor anchor = (Anchor) iter.get();

                    boolean containedTo = anchor.isContainedBy(fromRow, fromCol, toRow, toCol),
                            containedFrom = anchor.isContainedBy(tmpFromRow, tmpFromCol, tmpToRow, tmpToCol);

                    if (insert) {
                        if (containedTo || containedFrom) {
                            if (anchor.isContainedBy(fromRow, fromCol, colsShifted ? tmpToRow : HeaderList.LAST_ROW, 
                                colsShifted ? HeaderList.LAST_COL : tmpToCol)) {
                                boolean canPrepend = (noClearPrepends == false && anchor.prependsByDefault(colsShifted));
                                boolean extendsFrom = (noClearAppends || canPrepend);
                                boolean firstAnchorCell = (colsShifted ? (anchor.getCol1() == fromCol) : (anchor.getRow1() == fromRow));

                                if (firstAnchorCell && extendsFrom && anchor.replicatesWithCells(shiftOrientation())) {
                                    anchor.checkReplicate(moveParams);
                                    anchor.setNextHit(prependReplicaHits);
                                    prependReplicaHits = anchor;
                                } else if (firstAnchorCell && extendsFrom && anchor.sizesWithPrepend(colsShifted)) {
                                    anchor.checkSize(moveParams);
                                    anchor.setNextHit(sizeHits);
                                    sizeHits = anchor;
                                } else if (anchor.movesWithCells()) {
                                    anchor.checkMove(moveParams);
                                    anchor.setNextHit(moveHits);
                                    moveHits = anchor;
                                } else if (anchor.floatsOverCells()) {
                                    // move objects that fly over the cells
                                    anchor.setNextHit(floatHits);
                                    floatHits = anchor;
                                }
                            }
                        } else {
                            if (colsShifted ? (anchor.getCol1() >= fromCol) : (anchor.getRow1() >= fromRow)) {
                                applyShear(anchor);
                            } else {
                                if (colsShifted ? (anchor.getCol1() < fromCol && anchor.getRow1() >= fromRow && anchor.getRow2() <= toRow) :
                                    (anchor.getRow1() < fromRow && anchor.getCol1() >= fromCol && anchor.getCol2() <= toCol)) {
                                    if (anchor.sizesWithCells(colsShifted)) {
                                        if (anchor.fragmentOnPartialChange()) {
                                            // submit for fragmenting later
                                            moveFragmenter.addPending(anchor);

                                        } else {
                                            anchor.checkSize(moveParams);
                                            anchor.setNextHit(sizeHits);
                                            sizeHits = anchor;
                                        }
                                    } else {
                                        applyPartialChange(anchor);

                                        if (anchor.floatsOverCells()) {
                                            anchor.setNextHit(floatHits);
                                            floatHits = anchor;
                                        }
                                    }
                                } else {
                                    applyPartialChange(anchor);
                                }
                            }
                        }

                        // check if the lower-right is off worksheet
                        if (moveHits == anchor || sizeHits == anchor) {
                            if (colsShifted ? ((HeaderList.LAST_COL - colShift) < anchor.getCol2()) : ((HeaderList.LAST_ROW - rowShift) < anchor.getRow2())) {
                                throw new SheetException(SheetEditException.eInsertShiftOffWorkbook);
                            }
                        }
                    } else if (checkDie) {
                        if (containedTo || containedFrom) {
                            if (containedTo) {
                                if (anchor.movesWithCells()) {
                                    anchor.checkMove(moveParams);
                                    anchor.setNextHit(moveHits);
                                    moveHits = anchor;
                                } else if (anchor.floatsOverCells()) {
                                    // move objects that fly over the cells
                                    anchor.setNextHit(floatHits);
                                    floatHits = anchor;
                                }
                            } else {
                                if (colsShifted ? (anchor.getCol2() >= fromCol) : (anchor.getRow2() >= fromRow)) {
                                    if (anchor.sizesWithCells(colsShifted)) {
                                        anchor.checkSize(moveParams);
                                        anchor.checkMove(moveParams);
                                        anchor.setNextHit(shiftCropHits);
                                        shiftCropHits = anchor;
                                    } else if (anchor.floatsOverCells()) {
                                        if (anchor.movesWithCells()) {
                                            anchor.checkMove(moveParams);
                                            anchor.setNextHit(cropFixupHits);
                                            cropFixupHits = anchor;
                                        } else {
                                            // move objects that fly over the cells
                                            anchor.setNextHit(floatHits);
                                            floatHits = anchor;
                                        }
                                    } else {
                                        applyPartialChange(anchor);
                                    }
                                } else {
                                    if (anchor.replicatesWithCells(shiftOrientation())) {
                                        anchor.checkDie(moveParams);
                                        anchor.setNextHit(dieHits);
                                        dieHits = anchor;
                                    } else if (anchor.diesWithCells((short) 7)) {
                                        anchor.checkDie(moveParams);
                                        anchor.setNextHit(dieHits);
                                        dieHits = anchor;
                                    } else if (anchor.sizesWithCells(colsShifted)) {
                                        anchor.checkMove(moveParams);
                                        anchor.checkSize(moveParams);
                                        anchor.setNextHit(collapseHits);
                                        collapseHits = anchor;
                                    } else if (anchor.movesWithCells()) {
                                        anchor.checkMove(moveParams);
                                        anchor.setNextHit(cropFixupHits);
                                        cropFixupHits = anchor;
                                    } else if (anchor.floatsOverCells()) {
                                        // move objects that fly over the cells
                                        anchor.setNextHit(floatHits);
                                        floatHits = anchor;
                                    }
                                }
                            }
                        } else {
                            if (colsShifted ? (anchor.getCol1() >= tmpFromCol) : (anchor.getRow1() >= tmpFromRow)) {
                                applyShear(anchor);
                            } else if (colsShifted ? (anchor.getCol1() < tmpFromCol && anchor.getRow1() >= tmpFromRow && anchor.getRow2() <= tmpToRow) :
                                (anchor.getRow1() < tmpFromRow && anchor.getCol1() >= tmpFromCol && anchor.getCol2() <= tmpToCol)) {
                                if (anchor.sizesWithCells(colsShifted)) {
                                    anchor.checkSize(moveParams);
                                    anchor.setNextHit(sizeHits);
                                    sizeHits = anchor;
                                } else {
                                    applyPartialChange(anchor);

                                    if (anchor.floatsOverCells()) {
                                        anchor.setNextHit(floatHits);
                                        floatHits = anchor;
                                    }
                                }
                            } else {
                                applyPartialChange(anchor);
                            }
                        }
                    } else {
                        // Protected anchors are put on no list here and are not passed to
                        // applyPartialChange.
                        if (containedTo) {
                            if ((anchor.isProtected() == false) && anchor.movesWithCells()) {
                                anchor.checkMove(moveParams);
                                anchor.setNextHit(moveHits);
                                moveHits = anchor;
                            }
                        } else if (containedFrom) {
                            if ((anchor.isProtected() == false) && anchor.diesWithCells((short) 7)) {
                                anchor.checkDie(moveParams);
                                anchor.setNextHit(dieHits);
                                dieHits = anchor;
                            }
                        } else {
                            applyPartialChange(anchor);
                        }
                    }
                }
                iter.release();

                if (insert) {
                   iter = colsShifted ? Sheet.this.m_anchors.getIterator(null, fromRow, fromCol-1, toRow, fromCol-1) :
                                                    Sheet.this.m_anchors.getIterator(null, fromRow-1, fromCol, fromRow-1, toCol);
                    while (iter.next()) {
                        Anchor anchor = (Anchor) iter.get();

                        if ((colsShifted ? anchor.isContainedBy(fromRow, 0, toRow, fromCol - 1) : 
                            anchor.isContainedBy(0, fromCol, fromRow - 1, toCol))) {
                                boolean canAppendTo = (noClearAppends == false) && (anchor.appendsByDefault(colsShifted));
                                if (canAppendTo || noClearPrepends) {
                                    if (anchor.replicatesWithCells(shiftOrientation())) {
                                        anchor.checkReplicate(moveParams);
                                        anchor.setNextHit(appendReplicaHits);
                                        appendReplicaHits = anchor;
                                    } else if (anchor.sizesWithAppend(colsShifted)) {
                                        anchor.checkSize(moveParams);
                                        anchor.setNextHit(sizeHits);
                                        sizeHits = anchor;
                                    }
                                }
                        }
                    }

                    iter.release();
                }
            } while (moveFragmenter.startFragmentsBetween(fromRowCol, toRowCol));
        }

  }

	private _Clear clearTask;
	CellFormat[] primaryFormats;
	CellFormat[] secondaryFormats;
	private CellRange2 addFormControl = new CellRange2();
	private final DrawingClientImpl borrowedFinal = new DrawingClientImpl();
	private byte[] checkPartialChange;

    int add; 
  boolean ROWS; 

	private class DrawingClientImpl extends CopyableBase implements ShapeEventHandler {
    	Sheet getSheet() {
            return Sheet.this;
        }
    
		public boolean hasDstCopy(CopyContext ctx)
		{
    		   return Sheet.this.hasDstCopy(ctx);
        }
    
		public DstCopyable2 getDstCopy(CopyContext ctx)
		{
    		   return 	Sheet.this.hasDstCopy(ctx) ? 
    		   	((Sheet) Sheet.this.getDstCopy(ctx)).getDrawingClient() : (DrawingClientImpl) clone(ctx);
        }
    
		public void setDstCopy(DstCopyable2 copy, CopyContext ctx)
		{
    		   Sheet.this.setDstCopy(((DrawingClientImpl) copy).getSheet(), ctx);
        }
    
		@Override
		public ResettableCopyable newInstance(CopyContext ctx) {
            Sheet sheet = (Sheet) Sheet.this.newInstance(
    		   CopyOptions.getCopyInfo(ctx, (ShapeDrawing) Sheet.this.drawingHolder.getObjectIfThere())
            );

            return sheet.getDrawingClient();
        }
    
		@Override
		public void copy(ValueComparable src, CopyContext ctx) {
			super.copy(src, ctx);
            Sheet sheet = ((DrawingClientImpl) src).getSheet();
            Sheet.this.m_anchors.directCopy(sheet.m_anchors, ctx);
            Sheet.this.m_anchorsEx.directCopy(sheet.m_anchorsEx, ctx);

			Sheet.this.m_shapes.shallowCopy(sheet.m_shapes, ctx);

            Sheet.this.displayFlags = sheet.displayFlags;
        }

        public void checkAllowNewShapes() throws ProtectionErrorTypes {
            if (isAllowed(1) == false) throw new ProtectionErrorTypes(ProtectionErrorTypes.eSheetIsProtected);         
        }
    
        public void checkAllowSelection(ShapeImpl shape, short mode) throws ProtectionErrorTypes {
            boolean allowed = false;
    
            switch (mode) {
            case 0:
                ShapeClientData anchor = shape.m_cd;
                if (anchor.alwaysLocked == false) {
                    if (isAllowed(1) || anchor.visible == false) allowed = true;
                    else allowed = false;
                }
                break;
            case 5:
                if (shape.hasClientTextbox()) {
                    TextObject textbox = shape.m_ct;
                    if (isAllowed(1) || textbox.autoFit == false) allowed = true;
                    else allowed = false;
                }
                break;
            }
                
            if (allowed == false) throw new ProtectionErrorTypes(ProtectionErrorTypes.eSheetIsProtected);         
        }
    
		public void checkAllowChanges(ShapeImpl macro) throws ProtectionErrorTypes {
        }
    
        public ShapeContainer createDrawing(DrawingGroup group) {
            return new ShapeDrawing(this, group);
        }
    
        public ShapeContainer createDrawing(DrawingGroup group, int type, FileRecoverable ref) {
            return new ShapeDrawing(this, group, type, ref);
        }
		
		public Boundable getClientAnchor(long xEMU, long yEMU, long cxEMU, long cyEMU) {
            DrawingAnchor anchor = new DrawingAnchor();
            emusToRange(anchor, xEMU, yEMU, cxEMU, cyEMU);
            return anchor;
        }
    
        public Boundable getClientAnchor(Boundable anchor, ShapeAnchor unknownAnchor) {
            if (anchor == null) return new DrawingAnchor(((ObjectClientAnchor) unknownAnchor), Sheet.this);
            else {
                ((DrawingAnchor) anchor).copy(((ObjectClientAnchor) unknownAnchor), Sheet.this);
                return anchor;
            }
        }
    
        public ShapeAnchor getShapeAnchor(Boundable abstractAnchor) {
            return new ObjectClientAnchor((DrawingAnchor) abstractAnchor, Sheet.this);
        }
    
        public void getRectPixels(Boundable abstractAnchor, LongRect result) {
            DrawingAnchor anchor = (DrawingAnchor) abstractAnchor;

            result.top = m_rowInfo.getLPosPixels(anchor.getRow1(), anchor.m_nR1);
            result.bottom = m_rowInfo.getLPosPixels(anchor.getRow2(), anchor.m_nR2);

            result.left = m_colInfo.getLPosPixels(anchor.getCol1(), anchor.m_nC1);
            result.right = m_colInfo.getLPosPixels(anchor.getCol2(), anchor.m_nC2);
        }
    
        public void getRectEMUs(Boundable abstractAnchor, LongRect result) {
            DrawingAnchor anchor = (DrawingAnchor) abstractAnchor;

            // Twips to EMUs: 1 twip is 635 EMU, so 1440 twips (one inch) give 914400.
            result.top = m_rowInfo.getLPosTwips(anchor.getRow1(), anchor.m_nR1) * 635;
            result.bottom = m_rowInfo.getLPosTwips(anchor.getRow2(), anchor.m_nR2) * 635;

            result.left = m_colInfo.getLPosTwips(anchor.getCol1(), anchor.m_nC1) * 635;
            result.right = m_colInfo.getLPosTwips(anchor.getCol2(), anchor.m_nC2) * 635;
        }
    
        public void getSizePixels(Boundable abstractAnchor, EmuSize result) {
            getRectPixels(abstractAnchor, m_tmpLRect);
            result.cx = m_tmpLRect.getWidth();
            result.cy = m_tmpLRect.getHeight();
        }
    
        public void getSizeEMUs(Boundable abstractAnchor, EmuSize result) {
            getRectEMUs(abstractAnchor, m_tmpLRect);
            result.cx = m_tmpLRect.getWidth();
            result.cy = m_tmpLRect.getHeight();
        }
    
        public void setRectPixels(Boundable abstractAnchor, LongRect rect) {
            pixelsToRange((DrawingAnchor) abstractAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }
    
        public void setRectEMUs(Boundable abstractAnchor, LongRect rect) {
            emusToRange((DrawingAnchor) abstractAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }
    
        public void setSizePixels(Boundable abstractAnchor, long cxPixel, long cyPixel) {
            getRectPixels(abstractAnchor, m_tmpLRect);
            m_tmpLRect.right = m_tmpLRect.left + cxPixel;
            m_tmpLRect.bottom = m_tmpLRect.top + cyPixel;

            setRectPixels(abstractAnchor, m_tmpLRect);
        }
    
        public void setSizeEMUs(Boundable abstractAnchor, long cxEMU, long cyEMU) {
            getRectEMUs(abstractAnchor, m_tmpLRect);
            m_tmpLRect.right = m_tmpLRect.left + cxEMU;
            m_tmpLRect.bottom = m_tmpLRect.top + cyEMU;

            setRectEMUs(abstractAnchor, m_tmpLRect);
        }

        public void initNewShape(ShapeImpl shape) {
            ShapeClientData anchor = shape.m_cd;
            if (anchor == null) anchor = shape.m_cd = new ShapeClientData(shape);
            anchor.shapeId = (++displayFlags);
        }

        public void onAddShape(ShapeImpl shape) {
            if (shape.m_dg == drawingHolder.getObjectIfThere()) {
                ShapeClientData anchor = shape.m_cd;
                m_shapes.growSize(anchor.shapeId + 1);
                m_shapes.setObject(anchor.shapeId, shape);

				if (anchor.shapeId > displayFlags) displayFlags = anchor.shapeId;

                if (shape.isTopLevel()) m_anchors.insert(anchor.getAnchor());
            }
        }

        public void onDeleteShape(ShapeImpl shape) {
            if (shape.m_dg == drawingHolder.getObjectIfThere()) {
                ShapeClientData anchor = shape.m_cd;
                m_shapes.setObject(anchor.shapeId, null);

                if (shape.isTopLevel()) m_anchors.delete(anchor.getAnchor());
            }
        }

        public void onGroupShape(ShapeImpl shape) {
            if (shape.m_dg == drawingHolder.getObjectIfThere()) {
                ShapeClientData anchor = shape.m_cd;
                m_anchors.delete(anchor.getAnchor());
            }
        }

        public void onPlacingShape(ShapeImpl shape) {
            if (shape.isTopLevel() && (shape.m_dg == drawingHolder.getObjectIfThere())) {
                ShapeClientData anchor = shape.m_cd;
                if (anchor != null) m_anchors.delete(anchor.getAnchor());
            }
        }

        public void onPlacedShape(ShapeImpl shape) {
            if (shape.isTopLevel() && (shape.m_dg == drawingHolder.getObjectIfThere())) {
                ShapeClientData anchor = shape.m_cd;
                if (anchor != null) m_anchors.insert(anchor.getAnchor());
            }
        }

        public void onUngroupShape(ShapeImpl shape) {
            if (shape.m_dg == drawingHolder.getObjectIfThere()) {
                ShapeClientData anchor = shape.m_cd;
                m_anchors.insert(anchor.getAnchor());
            }
        }

		public void setModified()
		{
            Sheet.this.setModified();
        }

        public TextObject createClientTextbox() {
            TextObject txo = new TextObject();
            txo.applyDefaultFont(Sheet.this.m_book);
            return txo;
        }

        public ShapeFormat createShapeFormat(DrawingGroup group) {
            return new TextFontRecord(Sheet.this, group);
        }
	}
    
    public class CalcDataExtensionFixup 
    {
    	
    }
   private _Clear clear;

   int mode;

   int status;

   int offset;

   // Position of this sheet in the owning array
   int index;

   public static class Array extends ObjectArray2 {
      private Sheet[] elements;

      @Override
      public ResettableCopyable newInstance(CopyContext context) {
         return new Array();
      }

      // Moves each sheet to the slot named by the order array; the top bit of an entry is ignored.
      void reorder(int[] order) {
         Sheet[] sheets = new Sheet[elements.length];
         for (int i = 0; i < order.length; i++)
            sheets[order[i] & Integer.MAX_VALUE] = elements[i];
         System.arraycopy(sheets, 0, elements, 0, elements.length);
      }

      @Override
      protected void setElements(Object[] array) {
         super.setElements(array);
         elements = (Sheet[]) array;
      }

      public Sheet get(int i) {
         return elements[i];
      }

      public Array() {
         super(Sheet.class, new CustomStrategy());
      }

      public static class CustomStrategy extends
            DeepCopyable.ArrayStrategy {
         @Override
         public void deepNewInstance(Object[] sources, Object[] targets,
               int count, ObjectArray objectArray, int position, CopyContext context) {
            Sheet[] sourceSheets = (Sheet[]) sources;
            Sheet[] targetSheets = (Sheet[]) targets;
            if (context != null && context.isUndo()) {
               for (int i = 0; i < count; i++)
                  targets[i] = ObjectCopier.newInstance(sourceSheets[i],
                        context);
            } else {
               for (int i = 0; i < count; i++) {
                  Sheet sheet = sourceSheets[i];
                  if (sheet == null)
                     targetSheets[i] = null;
                  else {
                     Sheet target = targetSheets[i];
                     if (target != sheet.getDstCopy(context)) {
                        // Reuse an existing target of the same class, otherwise create a fresh copy
                        if (target == null
                              || (target.getClass() != sheet
                                    .getClass()))
                           target = targetSheets[i] = (Sheet) sheet
                                 .newInstance(context);
                        else {
                           sheet.applyDstCopy(target, context, false);
                           target.precopy2((ValueComparable) sheet, context);
                        }
                        target.index = i;
                     }
                  }
               }
            }
         }
      }
   }

   private final class SheetViewInfoCollection extends CopyableBase {
      private final ObjectArray2 states;

      SheetViewState getFirst() {
         return get(0);
      }

      int size() {
         return states.getSize();
      }

      @Override
      public void copy(ValueComparable other, CopyContext context) {
         SheetViewInfoCollection collection = (((Sheet.SheetViewInfoCollection) other));
         if (context.isUndo())
            states.copy(collection.states, context);
         else {
            get(0).copy(collection.get(0), context);
            if (collection.getSheet().m_book == m_book) {
               for (int i = 1; i < collection.size(); i++) {
                  SheetViewState viewState = collection.get(i);
                  states.growAndSetObject(i, (viewState != null ? viewState.clone(context)
                        : null));
               }
               for (int i = collection.size(); i < size(); i++)
                  states.setObject(i, null);
            } else {
               for (int i = 1; i < m_book.getViewInfoCount(); i++) {
                  WorkbookViewState view = m_book.getViewInfo(i);
                  if (view == null)
                     states.growAndSetObject(i, null);
                  else
                     createSheetViewInfo(view);
               }
            }
         }
      }

      SheetViewState add(SheetViewState viewState) {
         states.growAndSetObject((viewState.getBookHolder().getCopyIndex()), viewState);
         return viewState;
      }

      void remove(SheetViewState viewState) {
         states.setObject((viewState.getBookHolder().getCopyIndex()), null);
      }

      SheetViewState get(int i) {
         return (SheetViewState) states.getObject(i);
      }

      private Sheet getSheet() {
         return Sheet.this;
      }

      SheetViewInfoCollection() {
         states = new ObjectArray2(SheetViewState.class);
         add(new SheetViewState(Sheet.this, m_book.headlessViewInfo));
      }

      @Override
      public ResettableCopyable newInstance(CopyContext context) {
         return ((Sheet) Sheet.this.getDstCopy(context)).new SheetViewInfoCollection();
      }
   }

}
