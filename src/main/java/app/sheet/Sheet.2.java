package app.sheet;

import app.drawing.DrawingGroup;
import app.spatial.RangeIndex;
import sheet.core.CopyContext;
import sheet.core.MethodStrategy;
import sheet.core.ObjectArray2;
import sheet.core.ObjectHolder;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StrategyCopyable;
import sheet.core.ValueComparable;

/**
 * A worksheet: cells stored per row in m_rows, row and column formats in m_rowInfo and m_colInfo,
 * anchored objects in m_anchors and m_anchorsEx. Copies are made through MethodStrategy groups in
 * applyStrategy.
 */
public class Sheet extends StrategyCopyable implements SheetHost, Operand {

    private _Clear clearer;

    private _CopyRange copier;

    CellFormat[] styles;

    CellFormat[] usedCellFormats;

    CellFormat[] columnFormats;

    CellRange2 keyRange;

    boolean sortByRows;

    /**
     * Sort keys read by compare. Only the first sortKeyCount entries are used.
     */
    int[] sortKeys;

    int sortKeyCount;

    private CellRange2 tmpRange = new CellRange2();

    int usedRowCount;

    int usedColCount;

    private int iterationCount;

    int sheetId;

    public final Workbook m_book;

    int changeId;

    int dirtyRowMax;

    CellValue2 cellEntry;

    private final DrawingClientImpl drawingClient = new DrawingClientImpl();

    int sheetIndex;

    public boolean m_bLotusEvaluation;

    boolean dirty;

    int protectionFlags;

    boolean protectionFlagSet;

    short passwordHash;

    private int colorIndex = 255;

    short hiddenState;

    public short m_eSheetType;

    String topLeftText;

    WeightTable rowFlags = new WeightTable();

    WeightTable colFlags = new WeightTable();

    String altSheetName;

    String codeName;

    public RowInfoList m_rowInfo;

    public RowInfoList m_colInfo;

    public CellArray.Array m_rows = new CellArray.Array();

    int displayFlags;

    public final ConditionalFormatting.Array m_conditionalFormatInfos = new ConditionalFormatting.Array();

    private ObjectHolder anchorHolder;

    private ObjectHolder drawingHolder;

    private ObjectArray2 sharedObjects;

    private ObjectArray2 sheetObjects;

    PageHeaderFooter pageBreaks;

    private ObjectHolder extraHolder;

    private boolean stateFlag;

    private final SheetViewInfoCollection sheetViews;

    CellFormat baseFormat;

    CellFormat currentFormat;

    CellFormat colFormat;

    PlanarImageGroup imageGroup;

    public final ObjectArray2 m_shapes;

    public final AnchorIndex m_anchors;

    public final AnchorIndex m_anchorsEx;

    public final DataValidation.Array m_datavValidations = new DataValidation.Array();

    private ChartCollection charts;

    private boolean pendingFlag;

    public void setNumberDirect(int row, int col, double d) {
        // The value is written before precision-as-displayed is applied, so the rounding acts on
        // the stored number through the cell's own value format.
        SheetCell cell = newCell(row, col, false, true, true);
        cell.setValue(d);
        if (m_book.isPrecisionAsDisplayed()) {
            cell.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), cell);
        }
    }

    public void setNumber(int row, int col, double d) throws CellEditException, SheetException {
        // Mode 8 runs only the locked check on extended anchors. It does not scan cell lock
        // formats or array formulas.
        checkLocked(row, col, row, col, (short) 8);
        // A pending entry gets the value first. A false result from applyEntry falls through to
        // the plain write.
        if (hasPendingEntry()) {
            CellValue2 entry = createEntry();
            entry.m_value.setValue(d);
            if (applyEntry(row, col, entry, true)) {
                return;
            }
        }
        setNumberDirect(row, col, d);
    }

    public void setRowSummaryBeforeDetail(boolean summaryBeforeDetail) {
        m_rowInfo.setSummaryBeforeDetail(summaryBeforeDetail);
        invalidateAll(false, true);
    }

    public void setRowOutlineLevel(int row1, int row2, int level, boolean collapsed) throws SheetException {
        m_book.getLock();
        // The outline change is bracketed by begin/end range change on the first row, with the
        // workbook lock held throughout.
        beginRangeChange(true, false, row1, 0);
        m_rowInfo.setOutlineLevel(row1, row2, level, collapsed);
        invalidateAll(false, true);
        endRangeChange(true, false, row1, 0);
        m_book.releaseLock();
    }

    public void setRowOutlineCollapsed(int row, boolean collapsed) throws SheetException {
        // The row info is only touched when the collapsed state actually changes.
        if (getRowInfo(row).isCollapsed() != collapsed) {
            m_rowInfo.setCollapsed(row, collapsed);
        }
    }

    public void setRowText(int row, String s) throws SheetException {
        rowFlags.set(row, s);
        // A null text removes the row's entry, so the table is shrunk to drop the trailing space.
        if (s == null) {
            rowFlags.shrink();
        }
        invalidateRow(row, true, false);
    }

    /**
     * A null name passes. Any other name must be 1 to 31 characters long.
     */
    public static void checkInvalidSheetName(String s) throws NameException {
        // rejects ':' '\\' '/' '?' '*' '[' ']' and a leading or trailing quote
        if (s != null && (s.length() < 1 || s.length() > 31 || s.indexOf(58) >= 0 || s.indexOf(92) >= 0
                || s.indexOf(47) >= 0 || s.indexOf(63) >= 0 || s.indexOf(42) >= 0 || s.indexOf(91) >= 0
                || s.indexOf(93) >= 0 || s.startsWith("'") || s.endsWith("'"))) {
            throw new NameException(NameException.eInvalidSheetName);
        }
    }

    private void checkDuplicateSheetName(String s) throws NameConflictException {
        for (int index = m_book.getSheetCount() - 1; index >= 0; index--) {
            Sheet sheetImpl = m_book.getSheetImpl(index);
            // The sheet itself and unnamed sheets are skipped, so renaming a sheet to its current
            // name is not a conflict.
            if (sheetImpl != this && sheetImpl.getName() != null && sheetImpl.isNamed(s)) {
                throw new NameConflictException(NameConflictException.eDuplicateSheetName);
            }
        }
    }

    private void checkSheetName(String s) throws NameException, NameConflictException {
        checkInvalidSheetName(s);
        checkDuplicateSheetName(s);
    }

    public void setName(String s) throws SheetException {
        checkSheetName(s);
        setNameInternal(s, true, true);
    }

    public void setCodeName(String s) throws SheetException {
        // The workbook validates the code name against this sheet. setCodeNameDirect skips that
        // check.
        m_book.checkCodeName(s, this);
        codeName = s;
    }

    public void setCodeNameDirect(String s) throws SheetException {
        codeName = s;
    }

    public void setSheetType(short m_eSheetType) {
        this.m_eSheetType = m_eSheetType;
    }

    public void setText(int row, int col, String s) throws SheetException {
        checkLocked(row, col, row, col, (short) 8);
        // Text longer than 32767 characters is rejected with code 25. Null is allowed and clears
        // the text.
        if (s != null && s.length() > 32767) {
            throw new SheetException((short) 25);
        }
        if (hasPendingEntry()) {
            CellValue2 entry = createEntry();
            entry.m_value.setText(s);
            if (applyEntry(row, col, entry, true)) {
                return;
            }
        }
        // The old value is cleared before the text is set, so no number or formula result survives
        // next to the new text.
        SheetCell cell = newCell(row, col, false, true, true);
        cell.clearValue();
        cell.setText(s);
    }

    public void setTopLeftText(String topLeftText) {
        this.topLeftText = topLeftText;
        invalidateAll(false, false);
    }

    public void setHeadlessSheetViewInfo(SheetViewInfo info) {
        getHeadlessSheetViewInfo().copyFrom(info);
        m_book.modified(false);
    }

    public boolean isCellLocked(int row, int col) {
        SheetCell cell = getCell(row, col);
        CellFormat format;
        // A cell with no object uses the row format only if that format carries locked/hidden
        // settings. Otherwise it uses the column format. checkLocked applies the same rule.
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

    public void checkLocked(int row1, int col1, int row2, int col2, short s)
            throws ProtectionException, CellEditException {
        // Bit 1 of s requests the locked-cell scan, unless permission 268435456 is granted.
        boolean checkCells = (s & 1) != 0 && !isAllowed(268435456);
        boolean checkArrays = (s & 2) != 0 && m_book.isArrayCheckEnabled();
        boolean z = (s & 0x4000) != 0;
        if (checkCells || checkArrays) {
            // Without permission 536870912, any requested cell check fails before a single cell is
            // looked at.
            if (checkCells && !isAllowed(536870912)) {
                throw new ProtectionException(ProtectionException.eLockedCells);
            }
            // columns beyond this one are already known to be unlocked through their column format
            int lastCol = col2;
            int row = row1;
            int lastRow = row2;
            // Rows past getRow2() have no cell arrays. The trailing loop covers them through row
            // and column formats.
            if (lastRow > getRow2()) {
                lastRow = getRow2();
            }
            for (; row <= lastRow; row++) {
                int col = col1;
                int rowLastCol = col2;
                CellArray cells = m_rows.get(row);
                if (cells != null) {
                    // Columns past the row's last cell object have no cells. They are checked
                    // below through formats.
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
                        // An array formula reaching outside the range would be changed only in
                        // part, so the edit is refused.
                        if (cell != null && checkArrays && cell.isArrayFormula()) {
                            Formula formula = cell.getFormula();
                            if (formula.getArrayRow1() < row1 || formula.getArrayRow2() > row2
                                    || formula.getArrayCol1() < col1 || formula.getArrayCol2() > col2) {
                                throw new CellEditException(CellEditException.ePartialArrayFormula);
                            }
                        }
                    }
                }
                // col is now the first column after the row's cells, or col1 when the row has no
                // cells.
                if (checkCells && col <= col2) {
                    CellFormat format = getRowInfo(row).getFormat();
                    if (format.isUseLockedAndHidden()) {
                        if (format.isLocked()) {
                            throw new ProtectionException(ProtectionException.eLockedCells);
                        }
                    } else if (col <= lastCol) {
                        // Example: range columns 2..10 and a row whose cells end at column 4.
                        // Columns 5..10 are checked through column formats, and lastCol drops to
                        // 4, so later rows skip them.
                        int end = lastCol;
                        lastCol = col - 1;
                        do {
                            RowColInfo colInfo = getColInfo(col);
                            if (colInfo.getFormat().isLocked()) {
                                throw new ProtectionException(ProtectionException.eLockedCells);
                            }
                            // Each RowColInfo covers a run of columns up to getLastRC(), so there
                            // is one lookup per run.
                            col = colInfo.getLastRC() + 1;
                        } while (col <= end);
                    }
                }
            }
            if (checkCells) {
                // rows past the last used row only have row and column formats
                RowColInfo rowInfo;
                // Rows advance by whole row-info runs. Rows sharing one info are checked once.
                for (; row <= row2; row = rowInfo.getLastRC() + 1) {
                    rowInfo = getRowInfo(row);
                    if (rowInfo.getFormat().isUseLockedAndHidden()) {
                        if (rowInfo.getFormat().isLocked()) {
                            throw new ProtectionException(ProtectionException.eLockedCells);
                        }
                    } else if (col1 <= lastCol) {
                        RowColInfo colInfo;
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
        // Bit 4: only anchors partly inside the range are asked about a partial change. Fully
        // contained anchors are skipped.
        if ((s & 4) != 0) {
            Anchor.Params checkLockedParams = Anchor.Params.getCheckLockedParams(this, row1, col1, row2, col2);
            RangeIndex.Iterator iterator = m_anchors.getIterator(null, row1, col1, row2, col2);
            while (iterator.next()) {
                Anchor anchor = (Anchor) iterator.get();
                if (!anchor.isContainedBy(row1, col1, row2, col2)) {
                    anchor.checkPartialChange(checkLockedParams);
                }
            }
            iterator.release();
        }
        // Bits 8, 0x10 and 0x20 each select one check on extended anchors. Bit 0x4000 is passed
        // through to their locked check.
        if ((s & 0x38) != 0) {
            boolean checkLockedAnchors = (s & 8) != 0;
            boolean checkNewArrayFormula = (s & 0x10) != 0;
            boolean checkMultiSheetCellEdit = (s & 0x20) != 0;
            RangeIndex.Iterator iterator = m_anchorsEx.getIterator(null, row1, col1, row2, col2);
            while (iterator.next()) {
                ExtendedAnchor anchor = (ExtendedAnchor) iterator.get();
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

    public void clear(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode, short shiftMode,
            boolean shiftFlag) throws ProtectionException, CellEditException, SheetException {
        clearRange(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, true, false, false);
    }

    public void prepareForClear(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode,
            short shiftMode, boolean shiftFlag) throws ProtectionException, CellEditException {
        // Building _Clear runs its checks before any cell changes. finishClear must follow, and
        // calling it without this step fails on a null clearer.
        initClear(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, true, false, false);
    }

    private void initClear(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode,
            short shiftMode, boolean shiftFlag, boolean updateFlag, boolean undoFlag, boolean extraFlag)
            throws ProtectionException, CellEditException {
        clearer = new _Clear(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, updateFlag,
                undoFlag, extraFlag);
    }

    /**
     * Safe to call repeatedly. It only acts while a clearer is held.
     */
    public void cleanupClear() {
        if (clearer != null) {
            clearer.cleanup();
            clearer = null;
        }
    }

    private void clearRange(int row1, int col1, int row2, int col2, boolean clearFlag, short clearMode,
            short shiftMode, boolean shiftFlag, boolean updateFlag, boolean undoFlag, boolean extraFlag)
            throws ProtectionException, CellEditException {
        initClear(row1, col1, row2, col2, clearFlag, clearMode, shiftMode, shiftFlag, updateFlag, undoFlag,
                extraFlag);
        finishClear();
    }

    public void finishClear() {
        clearer.execute();
        cleanupClear();
    }

    private void fixupCalc(Workbook srcBook, int srcSheet1, int srcRow1, int srcCol1, int srcSheet2, int srcRow2,
            int srcCol2, Workbook dstBook, int dstSheet1, int dstRow1, int dstCol1, int dstSheet2, int dstRow2,
            int dstCol2, int mode, boolean enabled) {
        // Reference fixup is skipped entirely when there is no calc engine or when enabled is
        // false.
        if (m_book.getCalcEngine() != null && enabled) {
            m_book.getCalcEngine().fixup(srcBook, srcSheet1, srcRow1, srcCol1, srcSheet2, srcRow2, srcCol2, dstBook,
                    dstSheet1, dstRow1, dstCol1, dstSheet2, dstRow2, dstCol2, mode);
        }
    }

    public void prepareForCopyRange(CellArea srcArea, SheetHost srcSheet, CellArea dstArea, SheetHost dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag, boolean extraFlag,
            boolean lastFlag) throws ProtectionException, CellEditException, OperationException {
        // finishCopyRange uses this copier. Calling it without this step fails on a null copier.
        copier = new _CopyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag,
                extraFlag, lastFlag);
    }

    public void cleanupCopyRange() {
        if (copier != null) {
            copier.cleanup();
            copier = null;
        }
    }

    public void copyRange(CellArea srcArea, SheetHost srcSheet, CellArea dstArea, SheetHost dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag) throws SheetException {
        copyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag, false);
    }

    public void copyRange(CellArea srcArea, SheetHost srcSheet, CellArea dstArea, SheetHost dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag, boolean extraFlag)
            throws ProtectionException, CellEditException, RangeException, OperationException {
        prepareForCopyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag,
                extraFlag, false);
        finishCopyRange();
    }

    public void copyRange(CellArea srcArea, SheetHost srcSheet, CellArea dstArea, SheetHost dstSheet,
            short copyMode, boolean copyFlag, short pasteMode, boolean pasteFlag, boolean extraFlag,
            boolean lastFlag) throws SheetException {
        prepareForCopyRange(srcArea, srcSheet, dstArea, dstSheet, copyMode, copyFlag, pasteMode, pasteFlag,
                extraFlag, lastFlag);
        finishCopyRange();
    }

    public void finishCopyRange() throws ProtectionException, CellEditException, RangeException, OperationException {
        copier.execute();
        cleanupCopyRange();
    }

    public RowColInfo getColInfo(int col) {
        return m_colInfo.getInfo(col);
    }

    public RowColInfo getRowInfo(int row) {
        return m_rowInfo.getInfo(row);
    }

    public CellFormat getTmpFormat(SheetCell cell, int row, int col, int type) {
        // An existing cell's own format is returned. Only an empty position gets a temporary
        // format.
        return cell == null ? getTmpFormat(row, col, type) : cell.m_format;
    }

    @Override
    public void clear() {
        clearContents(false);
    }

    @Override
    protected ResettableCopyable createInstance(CopyContext context) {
        return new Sheet(this, context);
    }

    public int compare(int index1, int index2) {
        int result = 0;
        // With two or more keys, three passes run through multiPassCompare. With one key or none,
        // a single plain compare is made.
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
                    // Example: keyRange starting at column 3 with sortKeys {2, -1}. Column 4 is
                    // compared ascending, then column 3 descending.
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
                        // An empty cell sorts after a non-empty one whatever the key's direction,
                        // because this return bypasses the sign flip below.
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
        // Equal keys fall back to index order, so ties keep their original order. With no keys at
        // all, every comparison is decided this way.
        return result != 0 ? result : index1 - index2;
    }

    void copyViews(SheetViewInfo view, CopyOptions options) {
        Sheet sheet = view.getSheet();
        // Views belonging to another sheet are copied with that sheet mapped onto this one.
        if (sheet != this) {
            options.mapSheet(this, sheet);
        }
        for (int index = sheetViews.size() - 1; index >= 0; index--) {
            SheetViewInfo other = sheetViews.get(index);
            if (other == view) {
                continue;
            }
            // Each other view is copied inside its own begin/end iteration pair.
            options.beginIteration();
            other.copy(view, options);
            options.endIteration();
        }
    }

    @Override
    protected void applyStrategy(ValueComparable source, CopyContext context, MethodStrategy strategy) {
        Sheet src = (Sheet) source;
        CopyOptions options = context instanceof CopyOptions ? (CopyOptions) context : new CopyOptions(context);
        options.mapSheet(this, src);
        // Undoing a non-cell change leaves row and column info and the cell rows untouched.
        boolean createDefaultFormat = !options.isUndoNonCell();
        boolean undoRegion = options.isUndoRegion();
        // No subset means a whole-sheet copy. The drawing copy subset still copies anchors and
        // shapes.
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
            cellEntry = (CellValue2) method.clone(src.cellEntry, this.cellEntry, context);
        }
        // sheetIndex always goes through the identity strategy, even for subset copies.
        sheetIndex = strategy.identity(context).assign(src.sheetIndex, this.sheetIndex, context);
        method = strategy.full();
        if (objectSubset) {
            m_bLotusEvaluation = method.assign(src.m_bLotusEvaluation, this.m_bLotusEvaluation, context);
            dirty = method.assign(src.dirty, this.dirty, context);
            protectionFlags = method.assign(src.protectionFlags, this.protectionFlags, context);
            protectionFlagSet = method.assign(src.protectionFlagSet, this.protectionFlagSet, context);
            passwordHash = method.assign(src.passwordHash, this.passwordHash, context);
            colorIndex = method.assign(src.colorIndex, this.colorIndex, context);
            hiddenState = method.assign(src.hiddenState, this.hiddenState, context);
            m_eSheetType = method.assign(src.m_eSheetType, this.m_eSheetType, context);
            topLeftText = (String) method.assign(src.topLeftText, this.topLeftText, context);
            rowFlags = (WeightTable) method.clone(src.rowFlags, this.rowFlags, context);
            colFlags = (WeightTable) method.clone(src.colFlags, this.colFlags, context);
            altSheetName = (String) method.assign(src.altSheetName, this.altSheetName, context);
            codeName = (String) method.assign(src.codeName, this.codeName, context);
            if (createDefaultFormat) {
                m_rowInfo = (RowInfoList) method.clone(src.m_rowInfo, this.m_rowInfo, context);
                m_colInfo = (RowInfoList) method.clone(src.m_colInfo, this.m_colInfo, context);
            }
            if (undoRegion && strategy.isCopy()) {
                // only the rows inside the undo region are copied
                int rowCount = src.getRowCount();
                // The destination row array is sized to the source row count first, so indexes
                // inside the undo region are valid.
                this.m_rows.setSize(rowCount, true);
                CellArray.Array srcRows = src.m_rows;
                CellArray.Array destRows = this.m_rows;
                // A rollback restores every row in the region, including clearing rows the source
                // lacks. Otherwise only rows missing in the destination are filled in.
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
        // method is still the full strategy here. Conditional formats, validations, holders,
        // shared objects and views use it for every subset.
        method.copy(src.m_conditionalFormatInfos, m_conditionalFormatInfos, context);
        method.copy(src.m_datavValidations, m_datavValidations, context);
        if (saveAnchors) {
            method.copy(src.anchorHolder, anchorHolder, context);
            method.copy(src.drawingHolder, drawingHolder, context);
        }
        if (objectSubset) {
            method.copy(src.sheetObjects, sheetObjects, context);
            pageBreaks = (PageHeaderFooter) method.clone(src.pageBreaks, this.pageBreaks, context);
            method.copy(src.extraHolder, extraHolder, context);
            stateFlag = method.assign(src.stateFlag, this.stateFlag, context);
        }
        method.copy(src.sharedObjects, sharedObjects, context);
        method.copy(src.sheetViews, sheetViews, context);
        super.applyStrategy(source, context, strategy);
        // Formats and the image group are copied with the borrowed strategy.
        method = strategy.borrowed();
        if (objectSubset) {
            baseFormat = (CellFormat) method.clone(src.baseFormat, this.baseFormat, context);
            currentFormat = (CellFormat) method.clone(src.currentFormat, this.currentFormat, context);
            colFormat = (CellFormat) method.clone(src.colFormat, this.colFormat, context);
            imageGroup = (PlanarImageGroup) method.clone(src.imageGroup, this.imageGroup, context);
        }
        if (saveAnchors) {
            method.copy(src.m_shapes, m_shapes, context);
            method.copy(src.m_anchors, m_anchors, context);
            method.copy(src.m_anchorsEx, m_anchorsEx, context);
        }
    }
}
