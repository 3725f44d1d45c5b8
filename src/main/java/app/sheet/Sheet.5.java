package app.sheet;


import data.streams.SeekableOutput;
import app.drawing.DrawingGroup;
import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;
import app.filter.AutoFilterManager;
import app.hyperlink.Hyperlink;
import pivot.PivotRangeImpl;
import sheet.core.CodePage;
import sheet.core.CopyContext;
import sheet.core.DstCopyable2;
import sheet.core.FormatBuffer;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ObjectBase;
import sheet.core.ObjectHolder;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StrategyCopyable;
import sheet.core.StringParser;

public class Sheet extends StrategyCopyable implements SheetApi, SheetLink {
    private _Clear clearer;
    private _Move mover;
    public final Workbook m_book;
    public RowInfoList m_rowInfo;
    public RowInfoList m_colInfo;
    public StringParser m_tmpStringParser;
    public Row.Array m_rows;
    public final ObjectArray2 m_shapes;
    String sheetName;
    String altSheetName;
    int sheetIndex;
    boolean dirty;
    private SheetCell removedCell;
    private final SheetViewInfoCollection sheetViewInfos;
    public final app.sheet.AnchorIndex m_anchors;
    public final app.sheet.AnchorIndex m_anchorsEx;
    int protectionFlags;
    boolean protectionFlagSet;
    private boolean optionFlag;
    private int iterationState;
    int changeId;
    int dirtyRowMax;
    ZAxis axisCache;
    private final SheetCell.Factory cellFactory;
    private int pixelLimit;
    String cachedName;
    WeightTable rowFlags;
    WeightTable colFlags;
    short hiddenState;
    short passwordHash;
    CellFormat styles[];
    CellFormat formatCache[];
    CellFormat columnFormats[];
    private ObjectArray2 hyperlinks;
    private ObjectArray2 pivotRanges;
    short tempShorts[] = new short[1];
    Sheet linkedSheet;
    int auxIndex;
    int auxCount;
    int auxFlags;
    int displayFlags;
    private ObjectHolder drawingHolder;
    private ObjectHolder headerFooterDrawingHolder;
    PageHeaderFooter pageBreaks;
    private ObjectHolder dataFilterHolder;
    private CellRange workRange;
    private CellRange spareRange;
    boolean neverRecalc;
    CellFormat baseFormat, currentFormat, colFormat;

    private void initBuffers() {
        m_tmpStringParser = new StringParser(m_book.getGroup());
        // Only styles gets instances; formatCache and columnFormats start with null entries.
        styles = new CellFormat[3];
        formatCache = new CellFormat[3];
        columnFormats = new CellFormat[3];
        for (int i = 0; i < 3; i++) {
            styles[i] = new CellFormat();
        }

    }

    public void writeTabbedText(int x, int y, int x2, int y2, boolean bFormattedText, SeekableOutput outputstream,
                                MutableText stringbuffer, short wCodePageOut) throws Exception {
        char CSVSeparator = ',';
        if (m_book.CSVSeparator != 0)
            CSVSeparator = m_book.CSVSeparator;
        // An encoder is needed only when writing bytes; with a stringbuffer the text is appended
        // there and outputstream is never written.
        CodePage encoder = stringbuffer == null ? LocaleUtils.getTextConverter(wCodePageOut) : null;
        CellRange rangeSheet = new CellRange(x, y, x2, y2);
        FormatBuffer lsValueCell = new FormatBuffer();
        byte outputbuffer[] = new byte[48];
        boolean bWholeRows = rangeSheet.isWholeRows();
        boolean bWholeCols = rangeSheet.isWholeCols();
        // Clamps the scan to the rows that exist and to the requested end row.
        int last_row = m_rows.getSize() - 1;
        if (last_row > rangeSheet.getRow2())
            last_row = rangeSheet.getRow2();
        if (bWholeRows) {
            int col2;
            if (bWholeCols) {
                getActiveRange(rangeSheet);
            } else {
                // Columns start as the empty span 0..-1 and widen to the rightmost cell of any row
                // in range; if no row has a cell the range stays invalid and is emptied below.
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
            // Stops at the first row, so one row is kept even when every row is empty.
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
        // The emptied range has a last row of -1, so the row loop writes nothing beyond any
        // encoder prefix.
        if (rangeSheet.isInvalid())
            rangeSheet.set(0, 0, -1, -1);
        // leading bytes the encoder emits before any text
        int cbPrefix = encoder == null ? 0 : encoder.fromUnicode(outputbuffer, lsValueCell, 0, 0);
        // A negative count means outputbuffer is too small; the call with a null buffer gives the
        // size to allocate, and the conversion is then repeated into the new buffer.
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
                    // Formatted output uses the cell's displayed text; otherwise the value is
                    // written through its value format.
                    if (bFormattedText)
                        pCell.getText(lsValueCell, getGroup());
                    else
                        pCell.m_format.m_valueFormat.format(getGroup(), pCell, lsValueCell);
                    // Doubles every quote: after a hit the index moves past the quote, the extra
                    // quote goes there, and the search resumes after it, so a"b becomes a""b and
                    // the added quote is never found again.
                    int index = 0;
                    do {
                        index = lsValueCell.findChar(index, '"');
                        if (index++ == -1)
                            break;
                        lsValueCell.insert("\"", index++);
                    } while (true);
                    // The field is wrapped in quotes when it holds the separator, a quote or a
                    // line break, so a"b ends as "a""b" while plain text stays bare.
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
                        // Same grow-and-retry as for the prefix; the larger buffer is kept for
                        // later cells.
                        if (cbBuf < 0) {
                            outputbuffer = new byte[encoder.continueFromUnicode(null, lsValueCell, 0, length)];
                            cbBuf = encoder.continueFromUnicode(outputbuffer, lsValueCell, 0, length);
                        }
                        outputstream.write(outputbuffer, 0, cbBuf);
                    }
                }
                // Separators go only between columns, so n columns give n-1 separators, and an
                // empty cell leaves just its separator.
                if (col == rangeSheet.getCol2())
                    break;
                col++;
                if (stringbuffer != null)
                    stringbuffer.append(CSVSeparator);
                else {
                    // lsValueCell is reused as scratch for the separator, so it is cleared first.
                    lsValueCell.clear();
                    lsValueCell.append(CSVSeparator);
                    outputstream.write(outputbuffer, 0, encoder.continueFromUnicode(outputbuffer, lsValueCell, 0, 1));
                }
            } while (true);
            // Rows end with a bare newline in the buffer but with CRLF in the encoded stream.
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
     * Drawing, header/footer drawing and filter objects are created only on first use through
     * their holders; a chart sheet's drawings are marked transient.
     */
    protected Sheet(Workbook book, int index, boolean NEVERCALC) {
        pixelLimit = 255;
        rowFlags = new WeightTable();
        colFlags = new WeightTable();
        m_rows = new Row.Array();
        cellFactory = new SheetCell.Factory();
        drawingHolder = new ObjectHolder() {

            @Override
            protected ObjectBase createObject() {
                DrawingGroup drawinggroup = m_book.getDrawingGroupImpl();
                BaseEnum drawing = new BaseEnum(getDrawingClient(), drawinggroup);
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
            protected ObjectBase createObject() {
                DrawingGroup hfgroup = m_book.getHFGroupImpl();
                BaseEnum hf = new BaseEnum(getDrawingClient(), hfgroup);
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
            protected ObjectBase createObject() {
                return new AutoFilterManager(Sheet.this);
            }

        };
        workRange = new CellRange();
        spareRange = new CellRange();
        m_shapes = new ObjectArray2(ShapeImpl.class);
        m_anchors = new app.sheet.AnchorIndex();
        m_anchorsEx = new app.sheet.AnchorIndex();
        // Must be set before initBuffers, which reads the book's group.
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
        checkAnchors();
        recalculate();
    }

    /**
     * The book becomes the destination copy of the source book; names and the recalc flag are
     * taken over only when the copy is not an undo copy.
     */
    protected Sheet(Sheet src, CopyContext context) {
        super(src, context);
        pixelLimit = 255;
        rowFlags = new WeightTable();
        colFlags = new WeightTable();
        m_rows = new Row.Array();
        cellFactory = new SheetCell.Factory();
        drawingHolder = new ObjectHolder() {

            @Override
            protected ObjectBase createObject() {
                DrawingGroup drawinggroup = m_book.getDrawingGroupImpl();
                BaseEnum drawing = new BaseEnum(getDrawingClient(), drawinggroup);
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
            protected ObjectBase createObject() {
                DrawingGroup hfgroup = m_book.getHFGroupImpl();
                BaseEnum hf = new BaseEnum(getDrawingClient(), hfgroup);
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
            protected ObjectBase createObject() {
                return new AutoFilterManager(Sheet.this);
            }

        };
        workRange = new CellRange();
        spareRange = new CellRange();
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
     * Visits every formula cell, checking for an interrupt once per non-null row when allowbreak
     * is set; with no group nothing is visited. With check_conditional it also visits shape
     * formulas, conditional formats and validations.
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
                        shapeImpl.m_cd.visitFormulas(changeCode);
                }

            }
            int cFmts = getConditionalFormatInfoCount();
            // Visits indices count-1 down to 0: the test decrements cFmts, then the update clause
            // marks that entry, so the loop body stays empty.
            for (; cFmts-- > 0; getConditionalFormatInfo(cFmts).markFormulasUsed()) ;
            for (int i = 0; i < getValidationCount(); i++)
                getValidation(i).setUsed();

        }
    }

    /**
     * baseFormat, currentFormat and colFormat must be non-null here, which holds only after
     * initFormats; reset clears them.
     */
    public void setUsed() {
        CellIterator2 iter = new CellIterator2(this);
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
                    shapeImpl.m_cd.markUsed();
            }

        }
        m_rowInfo.resetCache();
        // The do-while marks the first cached entry before advancing, so at least one entry is
        // always marked.
        do
            m_rowInfo.cachedInfo.getFormat().setUsed();
        while (m_rowInfo.advanceCached());
        m_colInfo.resetCache();
        do
            m_colInfo.cachedInfo.getFormat().setUsed();
        while (m_colInfo.advanceCached());
        baseFormat.setUsed();
        currentFormat.setUsed();
        colFormat.setUsed();
        for (int i = 0; i < getPivotRangeCount(); i++)
            getPivotRangeImpl(i).setUsed();

        for (int i = 0; i < getValidationCount(); i++)
            getValidation(i).setUsed();

    }

    /**
     * The row and column bounds match those passed to notifyModified for a whole-sheet change;
     * every row is marked dirty afterwards.
     */
    void initRowColInfo() {
        m_rowInfo.initRows(1073741823, 255, 255, true);
        m_colInfo.initRows(32767, 2342, 1600, false);
        markDirtyRows(0, 1073741823);
    }

    /**
     * Gives the sheet fresh names and default settings; formats are rebuilt only when bInit is set
     * and otherwise stay null.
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
        // Each of the four selections that is empty gets the single cell at 0,0; non-empty ones
        // are kept.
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
     * Without clear_formulas only the base state is cleared; with it names, row and column info,
     * view, page settings and hyperlinks are reset too.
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

    void setRow(int row, Row pRow) {
        m_rows.setObject(row, pRow);
    }

    /**
     * The row must already exist and hold at least col+1 cells; nothing is grown here.
     */
    void setCellAt(int row, int col, SheetCell pCell) {
        m_rows.get(row).m_cells[col] = pCell;
    }

    /**
     * Afterwards index row is valid: the size becomes row+1 when it was smaller.
     */
    void ensureRows(int row) {
        if (row >= m_rows.getSize())
            m_rows.setSize(row + 1, true);
    }

    void ensureRowCapacity(int row, boolean bEnsureDataSize) {
        if (row >= m_rows.getSize())
            m_rows.setSize(row + 1, bEnsureDataSize);
    }

    /**
     * The limit only grows; it starts at 255.
     */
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

    void setAltSheetName(String name, boolean bReplace, boolean bNotify) {
        // Changes only when exactly one of old and new is null or the strings differ. The book is
        // told only with bReplace and only for a sheet with a non-negative index; bNotify acts
        // only together with bReplace.
        if (altSheetName == null ^ name == null || name != null && !name.equals(altSheetName)) {
            altSheetName = name;
            if (bReplace) {
                m_book.modified(false);
                if (sheetIndex >= 0)
                    m_book.notifyModified(4, 32, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
                if (bNotify) {
                    checkAnchors();
                    recalculate();
                }
            }
        }
    }

    /**
     * Does nothing once a base format exists; the new format is registered in the book and all
     * three format fields share that one instance.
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
     * A default pRowFmt yields format unchanged; a default format, or one identical to pRowFmt,
     * yields pRowFmt. Only when both differ from the default and from each other is a new format
     * built from pRowFmt with format merged over it and registered with the book.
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

    /**
     * The row format is passed as format and the column format as pRowFmt, so a row format is
     * merged on top of the column format.
     */
    CellFormat getCellFormat2(int row, int col) {
        CellFormat pRowFmt = m_rowInfo.getInfo(row).getFormat();
        CellFormat pColFmt = m_colInfo.getInfo(col).getFormat();
        return mergeFormat(pRowFmt, pColFmt);
    }

    /**
     * Creates the cell when absent, when bRemoveOldFormula discards a cell holding a validation
     * formula, or when the factory does not treat the existing cell as plain; otherwise the
     * existing cell is reused.
     */
    public SheetCell newCell(int row, int col, boolean bRemoveOldFormula, boolean bAddDefaultCellFmt,
                             boolean addToArrays, SheetCell.Factory pFactory) {
        Row pRow = initRow(row);
        SheetCell result = pRow.getCell(col);
        SheetCell old_cell = result;
        removedCell = null;
        BookRecalcState pBookRecalcState = m_book.m_relatedBooks;
        // Change count of the old cell, or the book's cleared-cells count when there is none; 1 or
        // less makes the book look at stable cells.
        int m_old_value = result == null ? pBookRecalcState.m_iCellsClearedChangeCount : result.getLastChangeCount();
        if (m_old_value <= 1)
            pBookRecalcState.setLookAtStableCells();
        if (result != null && bRemoveOldFormula && result.hasValidationFormula()) {
            // The discarded cell stays in removedCell until the next newCell call.
            removedCell = result;
            result = null;
        }
        if (result == null || !pFactory.isPlainCell(result)) {
            // A replacement keeps the old cell's format; a fresh cell takes the merged row and
            // column format, or the book default.
            result = pFactory.createCell(this, old_cell == null ? (bAddDefaultCellFmt ? getCellFormat2(row, col)
                    : m_book.getDefaultFormat()) : old_cell.getFormat(), row, col);
            if (old_cell != null) {
                // A discarded cell is dropped outright; otherwise the slot is cleared through the
                // row.
                if (removedCell != null)
                    pRow.setCell(col, null);
                else
                    pRow.clear(col);
                recalculate();
            } else {
                pRow.ensureColumn(col);
            }
            pRow.setCell(col, result);
        }
        // Every returned cell, new or reused, gets a fresh change count.
        result.setLastChangeCount(pBookRecalcState.getNewChangeCount());
        if (addToArrays)
            updateCellRows(row, col, result);
        // The followed state of a hyperlink survives replacement of the cell.
        if (old_cell != null && old_cell.isHyperlinkFollowed())
            result.setHyperlinkFollowed(true);
        cancel();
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
        // A merged cell updates rows through the last row of its merge range.
        if (pCell.m_format.m_bMergeCells) {
            CellRange mergerange = getMergedCell(row, col);
            yMax = mergerange.getRow2();
        }
        updateRows(yMin, yMax, false, true);
    }

    /**
     * One shared instance, cleared on every call; a caller must be done with it before it is
     * borrowed again.
     */
    ZAxis borrowAxis() {
        if (axisCache == null)
            axisCache = new ZAxis();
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

    /**
     * A sheet with a negative index sends no notification; a change caused by others adds flag 8
     * and reason 128.
     */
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

    /**
     * Bounds may come in either order and the dirty span only widens: after resetDirtyRows,
     * markDirtyRows(9, 4) gives changeId 4 and dirtyRowMax 9.
     */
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

    /**
     * An empty span, so the next markDirtyRows sets both ends.
     */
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
        // beginFixup and endFixup take the same arguments, and the whole change runs inside one
        // book batch.
        m_book.beginBatch();
        beginFixup(false, true, 0, x1);
        m_colInfo.setRangeFlags(x1, x2, new_size, keep_col_hidden, false);
        invalidateAll(false, true);
        endFixup(false, true, 0, x1);
        m_book.endBatch();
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
        m_book.beginBatch();
        beginFixup(true, false, y1, 0);
        m_rowInfo.setRangeFlags(y1, y2, new_size, force_col_hidden, change_CustomHeight);
        // Rows are marked dirty only when the custom height changes.
        invalidateAll(false, change_CustomHeight);
        endFixup(true, false, y1, 0);
        m_book.endBatch();
    }

    public void setRowHidden(int y1, int y2, boolean bHidden) throws SheetException {
        // Unhiding is ignored while a data filter hides rows; setRowHiddenDirect skips this check.
        if (!bHidden && hasDataFilter() && getDataFilter().isHidingData())
            return;
        setRowHiddenDirect(y1, y2, bHidden);
    }

    public void setRowHiddenDirect(int y1, int y2, boolean bHidden) throws SheetException {
        beginFixup(true, false, y1, 0);
        m_rowInfo.setHiddenRange(y1, y2, bHidden);
        // Only unhiding marks all rows dirty.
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
}
