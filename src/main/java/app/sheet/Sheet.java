package app.sheet;

import app.drawing.ShapeCollection2;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import data.streams.DataReader;
import geometry.LongPoint;
import geometry.LongRect;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import sheet.core.CodePage;
import sheet.core.EncryptionException;
import sheet.core.FormatBuffer;
import sheet.core.GenericStyle;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ObjectHolder;
import sheet.core.SheetException;
import sheet.core.StrategyCopyable;
import sheet.core.StringParser;
import workbook.WorkbookResources;

public class Sheet extends StrategyCopyable implements WorkSheet, TypedReference {

    private _Clear clearHelper;

    private _CopyRange copyRangeHelper;

    // temporary objects

    public CellRange2 m_tmpArea = new CellRange2();

    public FormatBuffer m_tmpBuffer = new FormatBuffer();

    public StringParser m_tmpStringParser;

    public LongRect m_tmpLRect = new LongRect();

    public LongPoint m_tmpLPoint = new LongPoint();

    // Lotus 1-2-3 evaluation mode

    public boolean m_bLotusEvaluation;

    // the book this sheet belongs to

    public final Workbook m_book;

    // the sheet's name and codename

    String altSheetName;

    String codeName;

    // the cells

    public Row.Array m_rows = new Row.Array();

    // the shapes

    public final ObjectArray2 m_shapes;

    // the anchors

    public final AnchorIndex m_anchors;

    public final AnchorIndex m_anchorsEx;

    int addCount;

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

    int dpiX = 96;

    int dpiY = 96;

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

    int entryRow;

    int entryCol;

    CellValue2 editValue;

    // page breaks

    PageHeaderFooter pageBreaks;

    // the index of the sheet in the book and its sheet type

    int sheetIndex;

    public short m_eSheetType;

    // protection

    boolean dirty;

    int protectionFlags;

    boolean protectionFlagSet;

    short passwordHash;

    short hiddenState;

    private int byteLimit = 255;

    String topLeftText;

    // row and column heading texts

    TextList rowTexts = new TextList();

    TextList colTexts = new TextList();

    // the formatting of the sheet

    CellFormat currentFormat;

    CellFormat baseFormat;

    CellFormat colFormat;

    CellFormat3 multiSheetState;

    private final SheetCell.Factory cellFactory = new SheetCell.Factory();

    int counter;

    private ObjectArray2 auxObjects;

    private ObjectArray2 auxObjectsSaved;

    private ObjectHolder auxHolder;

    private boolean pendingFlag;

    private final SheetViewInfoCollection m_viewInfos;

    boolean arrayFormulaFlag;

    private byte[] rawData;

    private int recalcState;

    private ArrayList pendingList;

    private SheetLinks sheetLinks;

    private SheetCache sheetCache;

    private boolean copyPending;

    private String pendingName;

    public String shapelayoutElementString;

    /**
     * Null passes through, and any WorkSheet that is not a Sheet causes a ClassCastException.
     */
    public static Sheet fromAPI( WorkSheet sheet) {
        return sheet != null ? (Sheet) sheet : null;
    }

    public WorkSheet getSheetAPI() { return this; }

    private final DrawingClientImpl m_drawingClient = new DrawingClientImpl();

    public final ShapeEventHandler getDrawingClient() { return m_drawingClient; }

    public static Sheet fromDrawingClient( ShapeEventHandler client) {
        return ((DrawingClientImpl) client).getSheet6();
    }

    public static byte getFilterColor() {
        return 64;
    }

    public void addColPageBreak( int col) {
        pageBreaks.getColBreaks().add( col);
    }

    // shapes

    public ShapeObject addGRObject( short objectType, double x1, double y1, double x2, double y2)
        throws SheetException {

        // A type without a case below still throws GenericStyle, even if isValidObjectType
        // accepted it.
        if( !ShapeObject.isValidObjectType(objectType)) {
            throw new SheetException( (short) 37);
        }

        // add the shape

        ShapeImpl shape;

        DrawingAnchor archor = new DrawingAnchor();
        archor.setBounds( x1, y1, x2, y2);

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
                throw new GenericStyle();
        }

        return shape.m_cd.getShapeObject();
    }

    public void addRowPageBreak( int row) {
        pageBreaks.getRowBreaks().add( row);
    }

    public void autoFill( int row1, int col1, int row2, int col2, int fillRow, int fillCol, int fillType)
        throws SheetException {

        m_book.getAutoFiller().fill( this, row1, col1, row2, col2, fillRow, fillCol, fillType);
    }

    public void clearRange( int col, int row, int endCol, int endRow, short contentType)
        throws SheetException {

        clear( col, row, endCol, endRow, false, (short) 0, contentType, true);
    }

    /**
     * The first coordinate pair is the row range: y goes to initRow and is the row argument of
     * setNumber, while x is the column. values[y - col][x - row] must exist. For col=2, endCol=4,
     * row=0, endRow=1, the array needs at least 3 rows of 2 entries.
     */
    public void copyDataFromArray( int col, int row, int endCol, int endRow, double[][] values)
        throws SheetException {

        // Row storage is grown to the last row once, and growCells sizes each row for its last
        // column before the inner loop fills it.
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
     * Uses the same layout as copyDataFromArray: values[y - col][x - row] receives the number at
     * row y, column x. The array must already be large enough.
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
     * Both copyRange overloads reuse this sheet's m_tmpSourceArea and m_tmpTargetArea, so calls on
     * one sheet must not overlap. This overload turns runtime exceptions into SheetException; the
     * overload below does not wrap them.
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

    public void copyRange( int sCol, int sRow, int sECol, int sERow, WorkSheet target,
        int tCol, int tRow, int tECol, int tERow, boolean colWidth, short contentType, boolean insertShift,
        boolean insertWarn)
        throws ProtectionErrorTypes, CopyException, FormulaException, SheetException {

        m_tmpTargetArea.set( tCol, tRow, tECol, tERow);
        m_tmpSourceArea.set( sCol, sRow, sECol, sERow);
        copyRange( m_tmpSourceArea, target, m_tmpTargetArea, (WorkSheet) null, (short) 7, colWidth, contentType, insertShift, false, insertWarn);
    }

    public CellRange4 getActiveRange() {
        getActiveRange( m_tmpArea);
        return new CellRange4( m_tmpArea, this);
    }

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
        return colTexts.get( col);
    }

    public int getColWidth( int col) {
        return m_colInfo.sizeOf( col);
    }

    public ConditionalRule2[] getConditionalFormats( int row, int col) {

        return getConditionalFormats( new CellRange2[] { new CellRange2( row, col)});
    }

    public ConditionalRule2[] getConditionalFormats( CellArea[] area) {

        int index = -1;

        for( int i = 0; i < area.length; i++) {

            // check area

            CellArea subArea = area[i];
            int otherIndex = getConditionalFormat( subArea.getRow1(), subArea.getCol1(), subArea.getRow2(), subArea.getCol2());
            // A -2 from any area, or two areas that resolve to different formats, makes the whole
            // selection ambiguous and ends the scan.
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

        // An index of -1 gives an empty array. An index of -2 gives a single placeholder rule of
        // type 0 and operator 0, never null.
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
     * Returns -1 when no conditional format touches the rectangle. It returns the format's index
     * when one area holds both corners and no other area intersects. It returns -2 for a partial
     * overlap or a second intersecting area. Formats are scanned from the last index down.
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
                    // Within a format, the first intersecting area met from the highest area index
                    // decides. Once any format has matched, every later intersecting area yields
                    // -2.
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

        // Removing first makes the new rules replace, rather than merge with, existing formats on
        // the areas.
        removeConditionalFormats( area);
        addConditionalFormats( ruleList, area);
    }

    public void setConditionalFormats( ConditionalRule2[] ruleList, int row, int col) {

        setConditionalFormats( ruleList, new CellRange2[] { new CellRange2( row, col)});
    }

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

    public void setColWidthAuto( int row1, int col1, int row2, int col2, boolean bOverride)
        throws SheetException {

        // Listeners are asked in order, and the first that returns true ends the loop. With no
        // listeners, nothing changes.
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

    public ShapeCollection2 getDrawing() {
        return getDrawingImpl().getAPI();
    }

    // drawing

    private ObjectHolder m_drawingHolder;

    public final ShapeDrawing getDrawingImpl() {
        return (ShapeDrawing) m_drawingHolder.getObject();
    }

    // header/footer drawing

    private ObjectHolder m_hfDrawingHolder;

    public final ShapeDrawing getHFDrawingImpl() {
        return (ShapeDrawing) m_hfDrawingHolder.getObject();
    }

    public boolean hasDrawing() {
        return m_drawingHolder.hasObject();
    }

    public boolean hasHFDrawing() {
        return m_hfDrawingHolder.hasObject();
    }

    public void setDrawing( ShapeDrawing pDrawing, DataReader yi) {
        m_drawingHolder.setObject( pDrawing);
    }

    public final void deleteDrawing() {
        m_drawingHolder.deepClear();
        m_hfDrawingHolder.deepClear();
    }

    public final void setHFDrawing( ShapeDrawing pDrawing, DataReader yi) {
        m_hfDrawingHolder.setObject( pDrawing);
    }

    /**
     * m_tmpBuffer is shared with getText, getFormattedText and setEntry, so the string is taken
     * before the buffer can be reused.
     */
    public String getEntry( int row, int col) {

        getCellText( row, col, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }

    /**
     * checkCodeName sets entrySheet, entryRow and entryCol, so it must run before the read.
     * checkEditCopy runs after the read.
     */
    public String getEntry( String columnName)
        throws SheetException {

        checkCodeName( columnName);
        String value = entrySheet.getEntry( entryRow, entryCol);
        checkEditCopy();

        return value;
    }

    /**
     * Skips empty slots and deleted shapes. getNextGRObject continues the same walk after a given
     * slot, so an index of -1 there gives the same result as this method.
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

    public String getFormula( int row, int col)
        throws SheetException {

        return getFormula( row, col, m_book.getGroup().getBasicLocaleInfo( 536870912));
    }

    /**
     * Unlike the walk methods, this one returns deleted shapes. An index at or past the size, or
     * an empty slot, gives null.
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
     * Deleted shapes are included, and name must not be null because equals is called on it.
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

    public int getLastCol() {
        getActiveRange( m_tmpArea);
        return m_tmpArea.getCol2();
    }

    /**
     * Returns -1 when the row has not been created.
     */
    public int getLastColForRow( int row) {

        Row rowObject = getRow( row);
        return rowObject != null ? rowObject.getCell2() : -1;
    }

    public int getLastRow() {
        getActiveRange( m_tmpArea);
        return m_tmpArea.getRow2();
    }

    public int getLastDataCol() {
        fillDataArea( m_tmpArea, true);
        return m_tmpArea.getCol2();
    }

    public int getLastDataColForRow( int row) {

        Row rowObject = getRow( row);
        return rowObject != null ? rowObject.getLastDataCell() : -1;
    }

    public int getLastDataRow() {
        fillDataArea( m_tmpArea, true);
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
     * With formControlName the candidate is checked against code names, otherwise against sheet
     * names. The counter starts at 1 or at sheetIndex + 1 and wraps from 32768 back to 1. The
     * method returns only once a free name is found.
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
        return rowTexts.get( row);
    }

    public int getSheetNumber() {
        return sheetIndex;
    }

    public short getSheetType() {
        return m_eSheetType;
    }

    public void setHiddenState( short state)
        throws SheetException {

        // Only 0, 1 and 2 are accepted, and 1 and 2 both hide. When the state is unchanged,
        // nothing runs, not even the visibility callback or the invalidation.
        if( hiddenState != state) {

            // update hidden state

            if( state == 0) {

                // OK

            } else if( state == 1 || state == 2) {

                // we can't hide if it's the only visible sheet left

                int i = m_book.getSheetCount();
                // Counts down from the last sheet until it finds another sheet with state 0.
                // Reaching 0 means this is the last visible sheet, and hiding fails with error 56.
                // With a single sheet, i goes from 1 to 0 and the method throws.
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
     * Returns 1 for a number, 2 for text, 3 for a logical, 4 for an error, and 0 otherwise or for
     * no cell. Formula cells trigger a recalculation check first, so the type reflects the current
     * result.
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
            // Extended cells report the negated type, so an extended text cell yields -2, while
            // type 0 stays 0.
            if( cell.isExtendedCell()) {
                type = (short) -type;
            }
        } else
            type = 0;
        return type;
    }

    /**
     * Without protection every mask is allowed. While protected, a mask passes only if each of its
     * bits is in the protection flags or is one of the three bits that are always granted.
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
     * The first pair bounds rows and the second bounds columns, both inclusive.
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
     * On a chart sheet, objects of type 4 cannot be removed.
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

    public void setColSummaryBeforeDetail( boolean value) {
        m_colInfo.setSummaryBeforeDetail( value);
        invalidateAll( false, true);
    }

    /**
     * beginFixup and endFixup bracket the outline change with identical arguments, and
     * invalidation happens inside the bracket.
     */
    public void setColOutlineLevel( int col1, int col2, int level, boolean collapsed) throws SheetException {

        beginFixup( false, true, 0, col1);
        m_colInfo.setOutlineLevels( col1, col2, level, collapsed);
        invalidateAll( false, true);
        endFixup( false, true, 0, col1);
    }

    /**
     * showOutline runs only when the collapse state actually differs.
     */
    public void setColOutlineCollapsed( int col, boolean collapsed)
        throws SheetException {

        if( getColInfo( col).isCollapsed() != collapsed) {

            m_colInfo.showOutline( col, collapsed);
        }
    }

    /**
     * Setting null clears the entry and then shrinks the list.
     */
    public void setColText( int col, String text) throws SheetException {

        colTexts.set( col, text);
        if( text == null) {
            colTexts.shrink();
        }
        invalidateAll( false, false);
    }

    /**
     * Refuses any change while a password is set. The checked ProtectionErrorTypes is wrapped in
     * UndeclaredThrowableException because this method declares no checked exceptions. Enabling
     * installs the default flags 17408, and both enabling and disabling clear the password hash.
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
     * A null or empty password yields hash 0, meaning no password. Otherwise the text is converted
     * with the book's code page into a buffer of two bytes per character and then hashed. The
     * check below also applies when disabling, so unprotecting a password-protected sheet needs
     * the same password; an empty one hashes to 0 and fails.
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
        // Disabling leaves protectionFlags as they were; only enabling replaces them.
        if( dirty) {
            this.protectionFlags = flags;
            this.protectionFlagSet = true;
        }
        // The hash is kept only while protection is on, so isPasswordProtected turns false as soon
        // as the sheet is unprotected.
        this.passwordHash = dirty ? pwdHash : 0;

        m_book.modified( true);
        m_book.invalidate( 131072);
    }

    /**
     * Turns protection off and returns what resumeProtection needs to restore it, so callers must
     * pass the value back unchanged. The (int) cast sign-extends a negative hash, which is why it
     * is masked to 16 bits. For example, hash 0xCE4B on a protected sheet gives 0x8000CE4B, and
     * the same hash unprotected gives 0x0000CE4B.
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
     * Reverses suspendProtection. An int argument is sign-extended to long, so 0x8000CE4B arrives
     * as 0xFFFFFFFF8000CE4B. The (short) cast restores the hash 0xCE4B, and the mask below keeps
     * bit 31 and every bit above it.
     */
    public void resumeProtection( long nResumeData) {
        passwordHash = (short) (nResumeData & 0xFFFF);
        // Any set bit from 31 upward means protection was on. The result is therefore the same
        // whether the caller passes the int as returned or its unsigned long value.
        dirty = (nResumeData & ~0x7FFFFFFFL) != 0;
    }

    public void setEntry( int row, int col, String entry)
        throws SheetException {

        enter( null, getBook().getGroup().getBasicLocaleInfo(), row, col, m_tmpBuffer.init( entry));
    }

    public void setEntry( String columnName, String value)
        throws SheetException {

        // Follows the same order as getEntry: resolve the code name, write through the resolved
        // sheet, then call checkEditCopy.
        checkCodeName( columnName);

        entrySheet.setEntry( entryRow, entryCol, value);
        checkEditCopy();
    }

    public void setFormula( int row, int col, String formula)
        throws SheetException {

        m_tmpStringParser.init( formula);
        setFormula( row, col, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo( 536870912));
    }

    public void setLogical( int row, int col, boolean value)
        throws SheetException {

        // The lock check comes first, so a locked cell fails before any redirected edit or new
        // cell.
        checkLocked( row, col, row, col, (short) 8);

        // When edits are redirected and applyEditValue reports the value handled, no cell is
        // created here.
        if( isEditRedirected()) {
            CellValue2 entry = getEditValue();
            entry.m_value.setValue( value);
            if( applyEditValue( row, col, entry, true)) {
                return;
            }
        }

        // create cell

        SheetCell cell = newCell( row, col, false, true, true);
        cell.setValue( value);
    }

    public void setLotusEvaluation( boolean enable) {

        // anything to change?

        if( m_bLotusEvaluation != enable) {

            // update evaluation mode

            m_bLotusEvaluation = enable;

            m_book.modified( true);
            invalidateCalculation();
        }
    }

}
