package app.sheet;

import app.hyperlink.HyperlinkCollection;
import data.streams.StringCharSource;
import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectHolder;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StrategyCopyable;
import sheet.core.StringParser;

public class Sheet
        extends StrategyCopyable
        implements WorkSheet, TypedReference {
    private _Clear clearer;
    CellFormat[] styles;
    CellFormat[] savedRowFormats;
    CellFormat[] columnFormats;
    CellRange2 keyRange;
    boolean rowBased;
    int[] sortKeys;
    int[] sortedRows;
    int sortCount;
    private SheetCell pendingCell;
    short[] conditionalFormatIndex = new short[1];
    private _Move mover;
    int copyMarker;
    int assignMarker;
    int rowCount;
    public final Workbook m_book;
    int sheetIndex;
    String calcLabel;
    WeightTable rowFlags = new WeightTable();
    WeightTable colFlags = new WeightTable();
    public RowInfoList m_rowInfo;
    public RowInfoList m_colInfo;
    public Row.Array m_rows = new Row.Array();
    public final ConditionalFormatting.Array m_conditionalFormatInfos = new ConditionalFormatting.Array();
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

    public final int getRow2() {
        // This is -1 when the sheet has no rows.
        return this.m_rows.getSize() - 1;
    }

    public SheetViewState getHeadlessSheetViewInfo() {
        return this.sheetViewInfos.getFirst();
    }

    public void getText(int row, int col, boolean recalc, MutableText text) {
        // The text is cleared first, so a missing cell yields empty text. A recalculation is
        // requested only for formula cells.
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
        // A default column format adds nothing, so the row format is returned unchanged. This also
        // covers the case where both formats are the default.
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
        // The cached copy in each slot is shared and changed in place, so a caller must not keep
        // it across another call with the same cellStyleIdx. It is reused only when both the
        // column and row format objects are the same ones it was last built from.
        CellFormat mergedFormat = this.styles[cellStyleIdx];
        if ((this.columnFormats[cellStyleIdx] == colFormat)
                && (this.savedRowFormats[cellStyleIdx] == rowFormat)) {
            return mergedFormat;
        }
        // The column format is copied first and the row format is then merged onto that copy. The
        // two source formats are recorded before the copy is returned, so the next call with the
        // same pair hits the cache.
        this.columnFormats[cellStyleIdx] = colFormat;
        mergedFormat.copy(colFormat, this.m_book.getNullCopyInfo());
        this.savedRowFormats[cellStyleIdx] = rowFormat;
        mergedFormat.mergeFrom(rowFormat);

        mergedFormat.pending = false;
        mergedFormat.inUse = false;

        return mergedFormat;


    }


    CellFormat applyConditionalFormat(SheetCell cell, int row, int column, CellFormat format) {
        CellFormat result = format;
        int count = getConditionalFormatInfoCount();
        // Entries are tried from the last to the first. The first matching rule wins and ends the
        // whole search.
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
                        // The style is applied to a clone, so the format passed in, which may be
                        // shared, is left unchanged.
                        result = (CellFormat) format.clone(this.m_book.getNullCopyInfo());

                        rule.applyStyle(result);
                        return result;
                    } catch (Throwable e) {
                        // A failure abandons only this entry's remaining rules. The search then
                        // goes on with the next earlier entry.
                        break;
                    }
                }
            }
        }
        return result;
    }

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

    public short getValueFormatType(int row, int col) {
        CellFormat format = null;
        SheetCell cell = getCell(row, col);
        if (cell != null) {
            format = cell.m_format;
        } else {
            // With no cell present, the column format is used only if it is not the default and
            // its m_bUseFormat is set. Otherwise the row format supplies the type.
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

    public final Row initRow(int row) {
        // Grows the row array to hold the index and creates the Row lazily. Repeated calls return
        // the same object.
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
        // Only a single hyperlink on the cell counts. Two or more return false.
        return (links != null) && (links.getHyperlinkCount() == 1);
    }


    public boolean isHyperlink(int row1, int column1) {
        return isBasicHyperlink(row1, column1) || isFormulaHyperlink(row1, column1);
    }

    public boolean isRowHeightAutomatic(int row) {
        return this.m_rowInfo.getInfo(row).heightAutomatic;
    }

    public boolean isRowHidden(int row) {
        return this.m_rowInfo.getInfo(row).isHidden();
    }

    public boolean isRCHidden(Orientation orientation, int index) {
        return orientation == Orientation.ROWS ? isRowHidden(index) : isColHidden(index);
    }

    public void markHyperlinkAsFollowed(int row1, int column1) {
        // Expects a cell to exist at this position.
        SheetCell cell = getCell(row1, column1);
        cell.setHyperlinkFollowed(true);
    }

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
                    // Empty cells, missing cells and missing rows all read as zero and return
                    // true. Only an existing cell that is neither a number nor empty returns
                    // false.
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

    public void setArrayFormula(int row1, int col1, int row2, int col2, StringParser parser, NumberFormatSettings settings)
            throws SheetException {
        checkLocked(row1, col1, row2, col2, (short) 16);
        setFormula(row1, col1, true, parser, false, settings);
        SheetCell cell = getCell(row1, col1);
        cell.setRC(row1, col1);
        cell.getFormula().setArrayRange(this.m_book.getCalcEngine(), row1, col1, row2, col2);
        CellRange2 source = new CellRange2(row1, col1);
        CellRange2 target = new CellRange2();
        // The formula is parsed into the top-left cell and then copied from it: first along the
        // rest of the top row, then over the full width of the rows below. For rows 2..4 and
        // columns 1..3, row 2 columns 2..3 are filled, then rows 3..4 columns 1..3.
        if (col2 > col1) {
            target.set(row1, col1 + 1, row1, col2);
            copyRange(target, this, source, null, (short) 0, false, (short) 1, false);
        }
        if (row2 > row1) {
            target.set(row1 + 1, col1, row2, col2);
            copyRange(target, this, source, null, (short) 0, false, (short) 1, false);
        }
    }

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
        // The parser is borrowed from the shared group and handed back once the formula is set.
        StringParser stringParser = group.getStringParser(formula);
        setFormula(row, col, arrayFormula, stringParser, false, settings);
        group.release(stringParser);
    }

    // Returns change flags: 0x20 when the value format changed, 0x10 when a hyperlink was added.
    private int storeFormula(int row, int col, ResolvableFormula formula, int cfIndex) throws ProtectionErrorTypes, SheetEditException, FormulaException, SheetException {
        // 0x40 is always set. For example, a value-format change plus a hyperlink gives 0x70.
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
            // The value format is changed only when it differs both as an object and in type, and
            // the old type is not 1.
            if ((valueFormatNew != valueFormatOld) && (valueFormatNew.getType() != valueFormatOld.getType()) &&
                    (valueFormatOld.getType() != 1)) {
                setValFormat(new CellRange2(row, col, row, col),
                        valueFormatNew);
                i |= 0x20;
            }
        }
        if (formula.isHyperlink()) {
            registerHyperlink(row, col, row, col);
            i |= 0x10;
        }
        cell.setFormula(formula);

        this.m_book.modified(false);
        recalculate();
        // Cell-change notifications are suppressed while the book is inserting a sheet.
        if (!this.m_book.insertingSheet) {
            onCellChanged(row, col);
        }
        return i;
    }

    public int setFormula(int row, int col, boolean arrayFormula, StringParser parser, boolean applyValueFormat, NumberFormatSettings settings)
            throws SheetException {


        checkLocked(row, col, row, col, (short) 8);
        // The one-element array is an out-parameter filled by parse. It is reset first so an index
        // from an earlier call is never applied.
        this.conditionalFormatIndex[0] = -1;
        ResolvableFormula formula = this.m_book.getCalcEngine().parse(parser, this.m_book, this, row, col,
                0x3000 | (arrayFormula ? 16384 : 0), this.conditionalFormatIndex, settings);
        // Listeners can veto a single-cell formula: when notify returns true, nothing is stored
        // and 0 is returned. Array formulas bypass listeners.
        if ((!arrayFormula) && (this.hasCellListeners())) {
            CellValue2 newValue = getListenerValue();
            newValue.setFormula(formula);
            if (this.notifyCellListeners(row, col, newValue, true)) {
                return 0;
            }
        }
        // When applyValueFormat is false, -1 is passed so the cell's value format is left alone.
        return storeFormula(row, col, formula, applyValueFormat ? this.conditionalFormatIndex[0] : -1);
    }

    public final void setText(int row, int col, MutableText text)
            throws SheetException {
        // Text is limited to 32767 characters. setTextWithoutException skips this check.
        if (text.getLength() > 32767) {
            throwSXException((short) 25);
        }
        setTextWithoutException(row, col, text);
    }

    public void setTextWithoutException(int row, int col, MutableText text) {
        newCell(row, col, false, true, true).setValue(text);
    }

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

    public void sort(int row1, int col1, int row2, int col2, boolean sortRows, int[] keys)
            throws SheetException {
        sort(row1, col1, row2, col2, sortRows, keys, keys.length);
    }

    public void sort(int row1, int col1, int row2, int col2, boolean sortRows, int[] keys, int keyCount)
            throws SheetException {
        // sortCount is updated even when there are no keys, and in that case nothing else is
        // touched.
        this.sortCount = keyCount;
        if (keyCount <= 0) {
            return;
        }
        checkAnchors(row1, col1, row2, col2);
        this.sortKeys = keys;
        CellRange2 range = new CellRange2(row1, col1, row2, col2);
        this.keyRange = range;
        this.rowBased = sortRows;
        boolean wholeRows = range.isWholeRows();
        // Keys are 1-based offsets into the range, and only their magnitude is checked. For
        // example, a row sort over columns 3..7 allows keys of plus or minus 1 to 5. Zero or a
        // larger key throws.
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
        // Whole-row ranges are trimmed to the active columns but widened so the highest key
        // column, read as column maxKey - 1, is still included.
        if (wholeRows) {
            CellRange2 activeRange = new CellRange2();
            getActiveRange(activeRange);
            if ((sortRows) && (maxKey - 1 > activeRange.getCol2())) {
                activeRange.setCol2(maxKey - 1);
            }
            range.setCol2(activeRange.getCol2());
        }
        // Whole-column ranges end at the last row present, widened in the same way for a column
        // sort.
        if (range.isWholeCols()) {
            int lastRow = getRow2();
            if ((!sortRows) && (maxKey - 1 > lastRow)) {
                lastRow = maxKey - 1;
            }
            range.setRow2(lastRow);
        }
        boolean keyHasFormula = false;
        CellIterator2 iterator = new CellIterator2(this, range);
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
                    // A formula in any key row or column forces a recalculation before sorting, so
                    // ordering uses current values. Once one is found, later cells are no longer
                    // checked against the keys.
                    if (!keyHasFormula) {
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
        // This is the number of items being reordered: rows for a row sort, columns for a column
        // sort.
        int itemCount = range.getNrRows();
        int nrCols = range.getNrCols();
        if (sortRows == false) {
            itemCount = nrCols;
        }
        try {
            this.sortedRows = new int[itemCount];
            SheetCell[] cells = new SheetCell[itemCount];
            // Every row and cell slot in the range is created up front, so the moves below never
            // hit a missing row. It also means getRow in the column-sort branch is never null.
            ensureRows(range.getRow2());
            for (int row = range.getRow1(); row <= range.getRow2(); row++) {
                initRow(row).growCells(range.getCol2());
            }
            int first = sortRows ? range.getRow1() : range.getCol1();
            Row rowObject;
            // sortedRows starts as the identity order; afterwards sortedRows[k] is the source
            // index for destination first + k.
            for (int k = 0; k < itemCount; k++) {
                this.sortedRows[k] = (first + k);
            }
            // Orders the row or column indexes by the sort keys.
            if (itemCount > 1) {
                // The clone serves as the second buffer, and the sorted order ends up in
                // sortedRows.
                mergeSort((int[]) this.sortedRows.clone(), this.sortedRows, 0, itemCount);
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
            if (sortRows) {
                for (col = range.getCol1(); col <= range.getCol2(); col++) {
                    // All cells of the line are read before any are written, so a move cannot
                    // overwrite a cell that still has to be moved.
                    for (k = 0; k < itemCount; k++) {
                        cells[k] = getCell(this.sortedRows[k], col);
                    }
                    if (col < range.getCol2()) {
                        for (k = 0; k < itemCount; k++) {
                            // Only positions whose source differs from the destination are
                            // touched. A moved cell gets its new coordinates and a fresh change
                            // count.
                            if (first + k != this.sortedRows[k]) {
                                cell = cells[k];
                                if (cell != null) {
                                    if (cell.getLastChangeCount() <= 1) {
                                        lookAtStable = true;
                                    }
                                    cell.setRC(first + k, col);
                                    cell.setLastChangeCount(newChangeCount);
                                } else {
                                    // Moving an empty slot clears the destination, which is
                                    // reported to the related books after all moves are done.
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
                                // Rows are shrunk only while placing the last column, after all
                                // their cells have been placed.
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
            // The book is compacted before the error is rethrown, because the sort may be left
            // partly done.
            this.m_book.compactAll();
            throw e;
        } finally {
            // The sort state fields are cleared whether the sort succeeded or failed.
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
        // These are the default update type 32 and object mask 3.
        updateRows(firstRow, lastRow, 32, 3, flag, markDirty, bMarkModified);
    }

    public void updateRows(int firstRow, int lastRow, int updateType, int objMask, boolean flag, boolean markDirty2, boolean bMarkModified) {
        if (markDirty2) {
            markDirtyRows(firstRow, lastRow);
        }
        if (bMarkModified) {
            this.m_book.modified(false);
        }
        // Notification is skipped for a sheet with a negative index. The reported area spans
        // columns 0 to 32767, which is whole rows.
        if (this.sheetIndex >= 0) {
            if (flag) {
                objMask |= 0x10;
            }
            this.m_book.notifyModified(updateType, objMask, this.sheetIndex,
                    firstRow, 0, this.sheetIndex, lastRow, 32767);
        }
    }
}
