/*
 * Reads the pivot records of a BIFF workbook stream into pivot caches and pivot ranges of the
 * workbook. read passes each record type to a handler, and the handlers follow a state kept
 * through getState and setState. Cache stream records build a SheetCache and its source, and a
 * view record opens a PivotRangeImpl. Field, item, axis, line, data item, view extension, format
 * and settings records then fill that range in the order the states allow. State -1 makes the
 * per-view handlers return at once for a view whose cache is unknown or dropped. When the book
 * ends, onBookFinished compacts and refreshes the caches and finishes every range gathered.
 */
package pivot;

import app.sheet.BiffRecordReader;
import app.sheet.BiffWorkbookReader;
import app.sheet.ExternalRefreshable;
import app.sheet.ComboShape;
import app.sheet.Sheet;
import app.sheet.Workbook;
import data.streams.StorageMarker;
import sheet.core.BitIterator;
import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

import java.io.IOException;
import java.util.Iterator;

public class PivotTableReader extends PivotRecordReader implements BiffRecordReader.SubReader, StorageMarker
{
    private final Workbook workbook;
    /**
     * Every pivot range opened by readView, in read order, so onBookFinished can call finishRead
     * on each one.
     */
    private final ObjectArray2 ranges;
    /**
     * The counts of the current view: readView sets them, and the axis, page, data item and line
     * readers that follow use them. The next view record overwrites them.
     */
    private int rowFieldCount;
    private int columnFieldCount;
    private int pageFieldCount;
    private int rowLineCount;
    private int columnLineCount;
    private int dataFieldCount;
    /**
     * Number of format rules the view extension announces; readFormat refuses a format once the
     * range already holds this many rules.
     */
    private int formatCount;
    /**
     * The field opened by the latest readField; item and field extension records read after it are
     * applied to it.
     */
    private PivotField3 currentField;
    /**
     * The position of the current field within the view. readView sets it to -1, so the first
     * field record gets index 0.
     */
    private int fieldIndex;
    /**
     * The format being built by readFormat while its nested rule and custom format records are
     * read.
     */
    private ConditionalFormat currentFormat;
    
    /**
     * Starts in state 0 with no cache, one of the states readCacheStream accepts.
     */
    public PivotTableReader(final Workbook workbook, final BiffWorkbookReader reader) {
        super(reader);
        this.setState((short)0);
        this.workbook = workbook;
        this.ranges = new ObjectArray2(PivotRangeImpl.class);
        this.setCache(null);
    }
    
    @Override
    protected BiffWorkbookReader getReader() {
        return (BiffWorkbookReader)this.getRecord();
    }
    
    protected Workbook getBook() {
        return this.workbook;
    }
    
    /**
     * Returns true when a handler consumed the record. Types 437, 227, 82 and 81 return false
     * here, because readCacheStream reads them itself when they follow a cache stream record.
     */
    public boolean read(final int recordType, final Sheet sheet) throws Exception {
        boolean handled = true;
        switch (recordType) {
            case 240: {
                this.readRule();
                break;
            }
            case 251: {
                this.readFormat();
                break;
            }
            case 247: {
                this.readSelection();
                break;
            }
            case 2148: {
                this.readAdditionalInfo();
                break;
            }
            case 213: {
                this.readCacheStream();
                break;
            }
            case 241: {
                this.readViewExtension(sheet);
                break;
            }
            case 2064: {
                this.readViewSettings();
                break;
            }
            case 182: {
                this.readPageFields(sheet);
                break;
            }
            case 181: {
                this.readLineItems();
                break;
            }
            case 180: {
                this.readAxisFields();
                break;
            }
            case 256: {
                this.readFieldExtension();
                break;
            }
            case 178: {
                this.readItem();
                break;
            }
            case 177: {
                this.readField();
                break;
            }
            case 176: {
                this.readView(sheet);
                break;
            }
            case 197: {
                this.readDataItem();
                break;
            }
            case 437:
            case 227:
            case 82:
            case 81: {
                handled = false;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }
    
    @Override
    public void onBookFinished() throws SheetException {
        if (this.workbook.hasPivotGroup()) {
            this.workbook.getPivotGroupImpl().compact();
            this.workbook.getPivotGroupImpl().updateAllCaches();
            for (Iterator iterator = this.ranges.iterator(); iterator.hasNext();) {
                final PivotRangeImpl range = (PivotRangeImpl)iterator.next();
                range.finishRead();
            }
        }
    }
    
    /**
     * Accepted at the start, after a cache whose source was read (state 3), or in skip state. A
     * new cache is registered with the pivot group before PivotCacheReader processes the stream
     * named by the record's id. closeIfOwned runs even when that processing throws. Record 227 and
     * a source type record must follow, and the next record is peeked to choose how the source is
     * read.
     */
    private void readCacheStream() throws Exception {
        if (this.getState() != 0 && this.getState() != 3 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        this.setState((short)1);
        this.setCache(new SheetCache(this.workbook));
        final short streamId = this.getRecord().getShort();
        this.workbook.getPivotGroupImpl().addCache(this.getCache());
        final PivotCacheReader cacheReader = new PivotCacheReader(this, streamId);
        try {
            cacheReader.processRecords(this.getCache());
        }
        finally {
            cacheReader.closeIfOwned();
        }
        // readSourceType needs state 1, which was set just above, and moves it to 2.
        this.readRecordOfType(227);
        this.readSourceType();
        // For types 437, 82 and 81 the source is read as a consolidation range, and for 63448 as a
        // connection and command. Each path goes through readCacheSource, which leaves state 2
        // when the cache's own source type differs.
        switch (this.getRecord().peekRecord()) {
            case 437: {
                this.readRecordOfType(437);
                this.readCacheSource(0);
                break;
            }
            case 82: {
                this.readRecordOfType(82);
                this.readCacheSource(0);
                break;
            }
            case 81: {
                this.readRecordOfType(81);
                this.readCacheSource(0);
                break;
            }
            case 63448: {
                this.readRecordOfType(63448);
                this.readCacheSource(3);
                break;
            }
            // Here the following 81 records are consumed and the cache is dropped from this
            // reader, though it stays registered with the pivot group. State -1 then makes the
            // records of views bound to it be skipped.
            case 208: {
                this.readRecordOfType(208);
                while (this.getRecord().peekRecord() == 81) {
                    this.readRecordOfType(81);
                }
                this.setCache(null);
                this.setState((short)(-1));
                break;
            }
            // Here the following 205 records are consumed, and the cache is also cleared from the
            // pivot group before state -1 is set.
            case 220: {
                this.readRecordOfType(220);
                while (this.getRecord().peekRecord() == 205) {
                    this.readRecordOfType(205);
                }
                this.workbook.getPivotGroupImpl().clearCache(this.getCache());
                this.setCache(null);
                this.setState((short)(-1));
                break;
            }
            default: {
                BiffRecordReader.throwCorruptFile();
                break;
            }
        }
    }
    
    /**
     * Reads the source only when the cache's source type equals the expected one; it then sets
     * state 3, builds a producer and installs it on the cache. Otherwise nothing is read, the
     * state is kept and false is returned.
     */
    private boolean readCacheSource(final int sourceType) throws Exception {
        if (this.getCache().getSourceType() == sourceType) {
            this.setState((short)3);
            Object producer;
            // Source type 3 is described by two strings; the others by a consolidation range.
            if (sourceType == 3) {
                final String connection = this.getRecord().getString();
                final String command = this.getRecord().getString();
                producer = QueryPivotSource.create(this.getBook(), this.getCache(), connection, command);
            }
            else {
                producer = this.getReader().getCalcReader().readConsolidationRange(this.getReader(), true);
            }
            this.getCache().setProducer((ExternalRefreshable)producer);
            return true;
        }
        return false;
    }
    
    private void readSourceType() throws FileException, IOException {
        // Valid only straight after readCacheStream has set state 1; the word is read and
        // discarded.
        if (this.getState() != 1) {
            BiffRecordReader.throwCorruptFile();
        }
        this.setState((short)2);
        this.getRecord().getShort();
    }
    
    /**
     * Opens a new pivot range for the given sheet. If the cache index names no known cache, the
     * state becomes -1 and the pivot range is cleared, so every later record of this view is
     * ignored until the next view record. Otherwise the state becomes 4 and the range is filled
     * from the record.
     */
    private void readView(final Sheet sheet) throws FileException, IOException {
        final int firstRow = this.getRecord().readRow();
        final int lastRow = this.getRecord().readRow();
        final int firstColumn = this.getRecord().readCol();
        final int lastColumn = this.getRecord().readCol();
        // Rows stored below the first row have wrapped around and are moved back up.
        int firstHeaderRow = this.getRecord().readRow();
        if (firstHeaderRow < firstRow) {
            // Example: with firstRow 100 and a stored header row of 40, the header row becomes 40
            // + 268435456 = 268435496.
            firstHeaderRow += 268435456;
        }
        int firstDataRow = this.getRecord().readRow();
        if (firstDataRow < firstRow) {
            firstDataRow += 268435456;
        }
        final int firstDataColumn = this.getRecord().readCol();
        final int cacheIndex = this.getRecord().getWord();
        this.setCache(this.workbook.getPivotGroupImpl().getCacheImpl(cacheIndex));
        if (this.getCache() == null) {
            this.setState((short)(-1));
            this.setPivotRange(null);
            return;
        }
        this.setState((short)4);
        this.setPivotRange(new PivotRangeImpl(this.workbook, sheet));
        this.getPivotRange().setCache(this.getCache());
        this.ranges.add(this.getPivotRange());
        this.getPivotRange().setRange(firstRow, firstColumn, lastRow, lastColumn);
        this.getPivotRange().setFirstHeaderRow(firstHeaderRow);
        this.getPivotRange().setFirstDataRow(firstDataRow);
        this.getPivotRange().setFirstDataColumn(firstDataColumn);
        // Two bytes after the first data column are skipped, and the word after the data position
        // is discarded.
        this.getRecord().skip(2);
        // A word of 1 gives data axis 1, and any other value gives 2.
        this.getPivotRange().setDataAxis((this.getRecord().getWord() == 1) ? ((short)1) : ((short)2));
        this.getPivotRange().setDataPosition(this.getRecord().getShort());
        this.getRecord().getWord();
        this.rowFieldCount = this.getRecord().getWord();
        this.columnFieldCount = this.getRecord().getWord();
        this.pageFieldCount = this.getRecord().getWord();
        this.dataFieldCount = this.getRecord().getWord();
        // Row and column fields get fixed counts. Page and data fields are only preallocated,
        // since readPageFields and readDataItem add their fields later.
        this.getPivotRange().getRowFields().setFieldCount(this.rowFieldCount);
        this.getPivotRange().getColumnFields().setFieldCount(this.columnFieldCount);
        this.getPivotRange().getPageFields().preallocateFields(this.pageFieldCount);
        this.getPivotRange().getDataFields().preallocateFields(this.dataFieldCount);
        this.rowLineCount = this.getRecord().readExcelWordOrSXInt();
        this.columnLineCount = this.getRecord().getWord();
        final int flags = this.getRecord().readExcelWordOrSXInt();
        // Bit 0x1 sets the row grand total, 0x2 the column grand total and 0x8 auto format; bits
        // 0x10 to 0x200 set the apply switches; bit 0x4 is not read. Example: flags 0x23 turn on
        // both grand totals and apply font.
        this.getPivotRange().setHasRowGrandTotal((flags & 0x1) != 0x0);
        this.getPivotRange().setHasColumnGrandTotal((flags & 0x2) != 0x0);
        this.getPivotRange().initAutoFormat((flags & 0x8) != 0x0);
        this.getPivotRange().initApplyNumberFormat((flags & 0x10) != 0x0);
        this.getPivotRange().initApplyFont((flags & 0x20) != 0x0);
        this.getPivotRange().initApplyAlignment((flags & 0x40) != 0x0);
        this.getPivotRange().initApplyBorder((flags & 0x80) != 0x0);
        this.getPivotRange().initApplyPattern((flags & 0x100) != 0x0);
        this.getPivotRange().initApplyWidthHeight((flags & 0x200) != 0x0);
        this.getRecord().skip(2);
        final short nameLength = this.getRecord().getShort();
        final short dataNameLength = this.getRecord().getShort();
        // A length of zero or less means the name is absent, so the range keeps its own name.
        if (nameLength > 0) {
            this.getPivotRange().initTableName(new MutableText(this.getRecord().readString((int)nameLength)));
        }
        if (dataNameLength > 0) {
            this.getPivotRange().getValuesHeader().setName(new MutableText(this.getRecord().readString((int)dataNameLength)));
        }
        this.fieldIndex = -1;
    }
    
    private void readField() throws SheetException, IOException {
        // Valid right after a view (state 4), after another field (state 5), or in skip state.
        // Each call moves fieldIndex on by one and adds the field under that index; later item and
        // extension records attach to it.
        if (this.getState() != 4 && this.getState() != 5 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        this.setState((short)5);
        ++this.fieldIndex;
        final int axis = this.getRecord().readExcelWordOrSXInt();
        final short subtotalCount = this.getRecord().getShort();
        final int subtotalFlags = this.getRecord().getWord();
        final int itemCount = this.getRecord().readExcelWordOrSXInt();
        final short nameLength = this.getRecord().getShort();
        // A length of -1 means no name, and the field gets null.
        final MutableText name = (nameLength == -1) ? null : new MutableText(this.getRecord().readString((int)nameLength));
        this.currentField = this.getPivotRange().addField(this.fieldIndex, itemCount, name);
        // subtotalCount follows from the subtotal flags read below (the writer writes it from them)
        if (subtotalFlags == 0) {
            this.currentField.setSubtotalType(PivotFieldOptions.ESubtotalType.eNone);
        }
        else if (subtotalFlags == 1) {
            this.currentField.setSubtotalType(PivotFieldOptions.ESubtotalType.eAutomatic);
        }
        else {
            this.currentField.setSubtotalType(PivotFieldOptions.ESubtotalType.eCustom);
            BitIterator bits = new BitIterator(subtotalFlags);
            while (bits.hasNext()) {
                // Each value from BitIterator, minus one, becomes a shift. The powers 2 through
                // 2048 set subtotal slots 0 through 10, and any other power, such as 1, is
                // ignored. Example: a value of 4 gives 1 << 3 = 8 and sets slot 2.
                switch (1 << bits.next() - 1) {
                    case 2: {
                        this.currentField.setSubtotal(0, true);
                        continue;
                    }
                    case 4: {
                        this.currentField.setSubtotal(1, true);
                        continue;
                    }
                    case 8: {
                        this.currentField.setSubtotal(2, true);
                        continue;
                    }
                    case 16: {
                        this.currentField.setSubtotal(3, true);
                        continue;
                    }
                    case 32: {
                        this.currentField.setSubtotal(4, true);
                        continue;
                    }
                    case 64: {
                        this.currentField.setSubtotal(5, true);
                        continue;
                    }
                    case 128: {
                        this.currentField.setSubtotal(6, true);
                        continue;
                    }
                    case 256: {
                        this.currentField.setSubtotal(7, true);
                        continue;
                    }
                    case 512: {
                        this.currentField.setSubtotal(8, true);
                        continue;
                    }
                    case 1024: {
                        this.currentField.setSubtotal(9, true);
                        continue;
                    }
                    case 2048: {
                        this.currentField.setSubtotal(10, true);
                        continue;
                    }
                }
            }
        }
        PivotFieldBase fieldBase = null;
        // Bits 0x1, 0x2 and 0x4 choose the row, column or page area in that order of priority, and
        // with none set the area is null. Bit 0x8 is tested separately, so a field can be on the
        // data axis and in one of these areas at once.
        if ((axis & 0x1) != 0x0) {
            fieldBase = this.getPivotRange().getRowFields();
        }
        else if ((axis & 0x2) != 0x0) {
            fieldBase = this.getPivotRange().getColumnFields();
        }
        else if ((axis & 0x4) != 0x0) {
            fieldBase = this.getPivotRange().getPageFields();
        }
        this.currentField.setArea(fieldBase);
        this.currentField.initOnDataAxis((axis & 0x8) != 0x0);
    }
    
    private void readItem() throws FileException, IOException {
        // Needs an open field (state 5) and leaves the state as it is, so more items, a field
        // extension or another field may follow.
        if (this.getState() != 5 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        final short itemType = this.getRecord().getShort();
        final int flags = this.getRecord().readExcelWordOrSXInt();
        final int cacheIndex = this.getRecord().readExcelShortOrSXInt();
        final short nameLength = this.getRecord().getShort();
        final MutableText name = (nameLength == -1) ? null : new MutableText(this.getRecord().readString((int)nameLength));
        // Flag 0x8 marks the item as calculated; the cache item at the same index is marked too
        // when it is not already.
        if ((flags & 0x8) != 0x0 && !this.currentField.getCacheField().getItem(cacheIndex).isCalculated()) {
            ((CharBufferCompareValue)this.currentField.getCacheField().getItem(cacheIndex)).setCalculated(true);
        }
        final PivotItem2 item = this.currentField.addItem(itemType, cacheIndex, name);
        // Bits 0x1 and 0x2 set hidden and detail hidden, 0x8 the calculated flag, and 0x10
        // setFlagEight.
        item.setIsHidden((flags & 0x1) != 0x0);
        item.setDetailHidden((flags & 0x2) != 0x0);
        item.setCalculatedFlag((flags & 0x8) != 0x0);
        item.setFlagEight((flags & 0x10) != 0x0);
        // These two field flags are only ever switched on here: an unresolved calculated item sets
        // the item formula flag, and a detail-hidden item sets setTooManyItems.
        if (item.isCalculatedBit() && !item.isResolved() && !this.currentField.isItemFormulaWithIndexName()) {
            this.currentField.setItemFormulaWithIndexName(true);
        }
        if (item.isDetailHidden() && !this.currentField.isTooManyItems()) {
            this.currentField.setTooManyItems(true);
        }
    }
    
    private void readFieldExtension() throws FileException, IOException {
        // Applies to currentField, so it must arrive while state 5 holds, after its field and
        // before any axis, page or data item record.
        if (this.getState() != 5 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        final int flags = this.getRecord().readExcelWordOrSXInt();
        this.currentField.initShowAllItems((flags & 0x1) != 0x0);
        this.currentField.initDragToRow((flags & 0x2) != 0x0);
        this.currentField.initDragToColumn((flags & 0x4) != 0x0);
        this.currentField.initDragToPage((flags & 0x8) != 0x0);
        this.currentField.initDragToHide((flags & 0x10) != 0x0);
        this.currentField.setCannotUseAlternateBifStorage((flags & 0x200) != 0x0);
        this.currentField.setCannotUseCustomSubtotals((flags & 0x400) != 0x0);
        this.currentField.setCustom((flags & 0x800) != 0x0);
        this.currentField.initTopAutoShow((flags & 0x1000) != 0x0);
        this.currentField.setFieldNotCalcField((flags & 0x2000) != 0x0);
        this.currentField.initPageBreaksBetweenItems((flags & 0x4000) != 0x0);
        final int layoutFlags = this.getRecord().get();
        // Layout byte bits: 0x20 outline, 0x40 blank row after items, 0x80 subtotals at top.
        this.currentField.initOutline((layoutFlags & 0x20) != 0x0);
        this.currentField.initInsertBlankRow((layoutFlags & 0x40) != 0x0);
        this.currentField.initSubtotalAtTop((layoutFlags & 0x80) != 0x0);
        final int autoShowCount = this.getRecord().readExcelUnsignedByteOrSXInt();
        // 65535 marks a missing index.
        int autoSortIndex = this.getRecord().getWord();
        if (autoSortIndex == 65535) {
            autoSortIndex = -1;
        }
        int autoShowIndex = this.getRecord().getWord();
        if (autoShowIndex == 65535) {
            autoShowIndex = -1;
        }
        this.currentField.initAutoShowCount(autoShowCount);
        this.currentField.initAutoShowIndex(autoShowIndex);
        this.currentField.initAutoSortIndex(autoSortIndex);
        final int numberFormat = this.getRecord().getWord();
        // A built-in format has no record of its own: it is made here, as for the cell formats.
        this.getBook().makeValueFormat(numberFormat, numberFormat, false);
        this.currentField.initNumberFormatIndex(numberFormat);
        // When limit() exceeds 14, a tail follows: a name length, a double that is read and
        // dropped, and the subtotal caption (null for a length of -1). Shorter records leave the
        // caption untouched.
        if (this.getRecord().limit() > 14) {
            final short nameLength = this.getRecord().getShort();
            this.getRecord().getDouble();
            final String subtotalName = (nameLength == -1) ? null : this.getRecord().readString((int)nameLength);
            this.currentField.setSubtotalCaption(subtotalName);
        }
    }
    
    private void readAxisFields() throws SheetException, IOException {
        // The row axis is read only while the state is not yet 6 and there are row fields;
        // otherwise the column axis is read. This method, readPageFields and readDataItem all set
        // state 6. Example: with rowFieldCount 0, the first call already reads columnFieldCount
        // column entries.
        if (this.getState() != 5 && this.getState() != 6 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        final boolean rows = this.getState() != 6 && this.rowFieldCount > 0;
        this.setState((short)6);
        final int fieldCount = rows ? this.rowFieldCount : this.columnFieldCount;
        final AxisFields axisFields = this.getPivotRange().getAxisFields(rows);
        for (int i = 0; i < fieldCount; ++i) {
            final int fieldId = this.getRecord().getWord();
            // 65534 stands for the values pseudo-field.
            if (fieldId == 65534) {
                axisFields.addField(this.getPivotRange().getDataFields().getValuesField());
            }
            else {
                // An id not below the view's field count is treated as a corrupt file.
                if (fieldId >= this.getPivotRange().getFieldCount()) {
                    BiffRecordReader.throwCorruptFile();
                }
                axisFields.addField(this.getPivotRange().getField(fieldId));
            }
        }
    }
    
    private void readPageFields(final Sheet sheet) throws SheetException, IOException {
        // Reads pageFieldCount entries, each a field id, a cache index and a shape id. The shape
        // is taken from the given sheet by that id and cast to ComboShape. Ids outside 0 to
        // fieldCount - 1 are corrupt.
        if (this.getState() != 5 && this.getState() != 6 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        this.setState((short)6);
        final DataFieldLayout pageFields = this.getPivotRange().getPageFields();
        for (int i = 0; i < this.pageFieldCount; ++i) {
            final short fieldId = this.getRecord().getShort();
            if (fieldId < 0 || fieldId >= this.getPivotRange().getFieldCount()) {
                BiffRecordReader.throwCorruptFile();
            }
            final PivotField3 field = this.getPivotRange().getField(fieldId);
            pageFields.addField(field);
            field.setCacheIndex(this.getRecord().getShort());
            field.setShape((ComboShape)sheet.getShape(this.getRecord().getWord()));
        }
    }
    
    private void readDataItem() throws SheetException, IOException {
        // Each record adds one summary for the given field. Display types 1 to 4 also need a base
        // field, whose index is checked against the field count, and types 1 to 3 also resolve a
        // base item.
        if (this.getState() != 5 && this.getState() != 6 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        this.setState((short)6);
        final short fieldId = this.getRecord().getShort();
        if (fieldId < 0 || fieldId >= this.getPivotRange().getFieldCount()) {
            BiffRecordReader.throwCorruptFile();
        }
        final PivotField3 field = this.getPivotRange().getField(fieldId);
        final short function = this.getRecord().getShort();
        final int displayType = this.getRecord().getWord();
        final int baseFieldIndex = this.getRecord().getWord();
        final int baseItemIndex = this.getRecord().readExcelShortOrSXInt();
        final int numberFormat = this.getRecord().getWord();
        final short nameLength = this.getRecord().getShort();
        final MutableText name = (nameLength != -1) ? new MutableText(this.getRecord().readString((int)nameLength)) : null;
        final DA dataItem = this.getPivotRange().getDataFields().addSummary(field);
        dataItem.setSubtotal(function);
        dataItem.setShowDataAs(displayType);
        dataItem.setName(name);
        if (displayType == 1 || displayType == 2 || displayType == 3 || displayType == 4) {
            if (baseFieldIndex >= this.getPivotRange().getFieldCount()) {
                BiffRecordReader.throwCorruptFile();
            }
            dataItem.setBaseFieldRef(this.getPivotRange().getField(baseFieldIndex));
        }
        // The raw index is stored first; for display types 1 to 3 it is replaced below, and for
        // every other type, 4 included, it stays.
        dataItem.setBaseItemIndex(baseItemIndex);
        if (displayType == 1 || displayType == 2 || displayType == 3) {
            // The special base item codes map to negative markers.
            if (baseItemIndex == 32763) {
                dataItem.setBaseItemIndex(-1);
            }
            else if (baseItemIndex == 32764) {
                dataItem.setBaseItemIndex(-2);
            }
            else {
                // Any other index is stored as 0, and the base item is looked up in the base field
                // by that index.
                dataItem.setBaseItemIndex(0);
                dataItem.setBaseItemRef(dataItem.getBaseFieldRef().getItem(baseItemIndex));
            }
        }
        // The number format is made in the book the same way as in readFieldExtension before its
        // index is stored on the summary.
        this.getBook().makeValueFormat(numberFormat, numberFormat, false);
        dataItem.setValueFormatIndex(numberFormat);
    }
    
    private void readLineItems() throws FileException, IOException {
        // The first call reads the row lines, and any call in state 7 reads the column lines.
        // Every line reads one item index for each axis field, even for slots at or past
        // itemCount, so the reading position stays in step with the record.
        if (this.getState() != 5 && this.getState() != 6 && this.getState() != 7 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        final boolean rows = this.getState() != 7;
        this.setState((short)7);
        final AxisFields axisFields = this.getPivotRange().getAxisFields(rows);
        final int fieldCount = rows ? this.rowFieldCount : this.columnFieldCount;
        final int lineCount = rows ? this.rowLineCount : this.columnLineCount;
        axisFields.setLineCount(lineCount);
        for (int i = 0; i < lineCount; ++i) {
            final short repeatCount = this.getRecord().getShort();
            final short itemType = this.getRecord().getShort();
            final int itemCount = this.getRecord().getWord();
            final int flags = this.getRecord().readExcelWordOrSXInt();
            final PivotField2 line = axisFields.addLine(repeatCount, itemType, itemCount);
            line.setFlags(flags);
            // The data index is taken from bits 1 to 8; for example, flags 0x0A give (0x0A &
            // 0x1FE) >> 1 = 5.
            line.setDataIndex((flags & 0x1FE) >> 1);
            // The multi-data name flag survives only when the line holds fewer items than there
            // are fields.
            line.setMultiDataName(line.isMultiDataName() && itemCount < fieldCount);
            for (int j = 0; j < fieldCount; ++j) {
                final int itemIndex = this.getRecord().readExcelShortOrSXIntWithMinMaxValues();
                final FieldReference axisField = axisFields.getField(j);
                // Slots at or past itemCount on a field that is not the data field take that
                // field's null item.
                if (j >= itemCount && !axisField.isDataField()) {
                    line.addItem(axisField.getNullItem());
                }
                else if (line.isMultiDataLine() && axisField.isDataField()) {
                    final PivotTable.DataField dataField = (PivotTable.DataField)axisField;
                    final int dataIndex = i - lineCount + dataField.getItemCount();
                    if (dataIndex < 0) {
                        BiffRecordReader.throwCorruptFile();
                    }
                    line.addItem(dataField.getDataItem(dataIndex));
                }
                else if (itemIndex < 0) {
                    line.addItem(axisField.getNullItem());
                }
                else {
                    line.addItem(axisField.getAbstractItem(itemIndex));
                }
            }
        }
    }
    
    private void readViewExtension(final Sheet sheet) throws SheetException, IOException {
        // Ends the field part of the view and moves to state 14, which format, selection, settings
        // and additional info records require. Three string lengths come first and three style
        // lengths later. The six strings then follow in the order error, null, tag, page style,
        // table style, vacate style, and a length of -1 gives null.
        if (this.getState() != 5 && this.getState() != 6 && this.getState() != 7 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        this.setState((short)14);
        // Kept so readFormat can bound the number of format rules of this view.
        this.formatCount = this.getRecord().getWord();
        final short errorLength = this.getRecord().getShort();
        final short nullLength = this.getRecord().getShort();
        final short tagLength = this.getRecord().getShort();
        this.getRecord().getWord();
        this.getPivotRange().setRowPageCount(this.getRecord().getWord());
        this.getPivotRange().setColumnPageCount(this.getRecord().getWord());
        final int flags = this.getRecord().readExcelWordOrSXInt();
        this.getPivotRange().initAcrossPageLayout((flags & 0x1) != 0x0);
        this.getPivotRange().initPrintedTitles((flags & 0x200) != 0x0);
        this.getPivotRange().initRepeatLabelsWhenPrinting((flags & 0x400) != 0x0);
        // The page wrap count comes from bits 1 to 8. Example: flags 0x205 set across-page layout
        // and printed titles and give (0x205 & 0x1FE) >> 1 = 2.
        this.getPivotRange().initPageWrapCount((flags & 0x1FE) >> 1);
        final int options = this.getRecord().getWord();
        this.getPivotRange().initEnableWizard((options & 0x1) != 0x0);
        this.getPivotRange().initDrillDownEnabled((options & 0x2) != 0x0);
        this.getPivotRange().initEnableFieldDialog((options & 0x4) != 0x0);
        this.getPivotRange().initPreserveFormatting((options & 0x8) != 0x0);
        this.getPivotRange().initMergedLabels((options & 0x10) != 0x0);
        this.getPivotRange().initDisplayErrorString((options & 0x20) != 0x0);
        this.getPivotRange().initDisplayNullString((options & 0x40) != 0x0);
        this.getPivotRange().initSubtotalHiddenPageItems((options & 0x80) != 0x0);
        final short pageStyleLength = this.getRecord().getShort();
        final short tableStyleLength = this.getRecord().getShort();
        final short vacateStyleLength = this.getRecord().getShort();
        this.getPivotRange().initErrorString((errorLength == -1) ? null : new MutableText(this.getRecord().readString((int)errorLength)));
        this.getPivotRange().initNullString((nullLength == -1) ? null : new MutableText(this.getRecord().readString((int)nullLength)));
        this.getPivotRange().initTag((tagLength == -1) ? null : new MutableText(this.getRecord().readString((int)tagLength)));
        this.getPivotRange().initPageFieldStyle((pageStyleLength == -1) ? null : new MutableText(this.getRecord().readString((int)pageStyleLength)));
        this.getPivotRange().setTableStyle((tableStyleLength == -1) ? null : new MutableText(this.getRecord().readString((int)tableStyleLength)));
        this.getPivotRange().initVacateStyle((vacateStyleLength == -1) ? null : new MutableText(this.getRecord().readString((int)vacateStyleLength)));
        // The range joins the sheet only now. Auto-sort and auto-show indexes are linked to data
        // items, which the data item records have already added. Then come load level 1, the
        // cache's used index flag, a layout rebuild, and a reset of every field and data item
        // state.
        sheet.addPivotRange(this.getPivotRange());
        this.linkFieldItems();
        this.getPivotRange().setLoadLevel(1);
        this.getCache().setUsedIndexFlag();
        this.getPivotRange().rebuildLayout();
        for (int i = 0; i < this.getPivotRange().getFieldCount(); ++i) {
            this.getPivotRange().getField(i).resetState();
        }
        this.getPivotRange().getDataFields().resetAllItems();
    }
    
    private void readSelection() throws FileException, IOException {
        // Needs state 14 and leaves it unchanged, so other state 14 records may follow; exactly
        // thirteen words are consumed.
        if (this.getState() != 14 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        // The selection is not kept; its words are skipped.
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
        this.getRecord().getWord();
    }
    
    private void readFormat() throws Exception {
        // Needs state 14, and the range may hold at most formatCount rules, so a further format
        // record is corrupt. A nested rule record (240) must follow. When flag 0x1 is set, a
        // custom format record (244) must follow too. The rule and the format are linked both ways
        // before the rule is added to the range.
        if (this.getState() != 14 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        if (this.getPivotRange().getFormatRulesCount() >= this.formatCount) {
            BiffRecordReader.throwCorruptFile();
        }
        final int flags = this.getRecord().getWord();
        this.getRecord().getWord();
        final ConditionalFormat format = new ConditionalFormat(this.getPivotRange());
        this.currentFormat = format;
        format.setHasCustomFormat((flags & 0x1) != 0x0);
        this.readRecordOfType(240);
        final PivotRule rule = this.readRule();
        this.currentFormat.setRule(rule);
        rule.setData(this.currentFormat);
        if (this.currentFormat.hasCustomFormat()) {
            this.readRecordOfType(244);
            ((BiffWorkbookReader)this.getRecord()).readCustomFormat(this.currentFormat);
        }
        this.getPivotRange().addFormatRule(rule);
    }
    
    private void readViewSettings() throws SheetException, IOException {
        if (this.getState() != 14 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        // A word and three two-byte fields are consumed without being used, around the flag word.
        this.getRecord().getWord();
        this.getRecord().skip(2);
        this.getRecord().skip(2);
        final int flags = this.getRecord().readExcelWordOrSXInt();
        this.getRecord().skip(2);
        final int autoFormat = this.getRecord().getWord();
        final short nameLength = this.getRecord().getShort();
        // A length of 0 leaves the grand total caption null.
        final String grandTotalName = (nameLength != 0) ? this.getRecord().readString((int)nameLength) : null;
        // With bit 0x1000 clear the auto format is 0. When the low bits contain all of 0x15 it is
        // 21. Otherwise it is the low byte plus one. Examples: 0x1003 gives 4, and 0x1017 gives 21
        // because 0x17 & 0x15 equals 0x15.
        final boolean noAutoFormat = (autoFormat & 0x1000) == 0x0;
        final PivotViewSettings settings = this.getPivotRange().getViewSettings();
        if (noAutoFormat) {
            settings.setAutoFormat((short)0);
        }
        else if ((autoFormat & 0x15) == 0x15) {
            settings.setAutoFormat((short)21);
        }
        else {
            settings.setAutoFormat((short)((autoFormat & 0xFF) + 1));
        }
        this.getPivotRange().setGrandTotalCaption(grandTotalName);
        // Flag bit 0x2 turns on always-displayed items and bit 0x20 the drill indicators.
        this.getPivotRange().setAlwaysDisplayItems((flags & 0x2) != 0x0);
        this.getPivotRange().setShowDrill((flags & 0x20) != 0x0);
        this.getPivotRange().setLoadLevel(1);
    }
    
    private void readAdditionalInfo() throws FileException, IOException {
        // A kind with either of its two low bits set returns before the state check, so such
        // records are accepted in any state and read nothing more.
        this.getRecord().skip(2);
        final int kind = this.getRecord().getWord();
        if ((kind & 0x3) != 0x0) {
            return;
        }
        if (this.getState() != 14 && this.getState() != -1) {
            BiffRecordReader.throwCorruptFile();
        }
        if (this.getState() == -1) {
            return;
        }
        short nameLength = 0;
        // Only kind 0 reads a name length; 65280 skips two bytes, 512 reads options whose bit
        // 0x100 sets the additional flag, and other kinds read nothing here.
        switch (kind) {
            case 0: {
                nameLength = this.getRecord().getShort();
                break;
            }
            case 65280: {
                this.getRecord().skip(2);
                break;
            }
            case 512: {
                final short options = this.getRecord().getShort();
                this.getPivotRange().initAdditionalFlag((options & 0x100) != 0x0);
                break;
            }
        }
        this.getRecord().skip(2);
        this.getRecord().skip(2);
        // That name length only decides whether a string follows. The string's own length is a
        // further short read just before it, and the string is discarded.
        if (nameLength > 0) {
            this.getRecord().readString(this.getRecord().getShort());
        }
    }
    
    /**
     * Walks the fields from last to first, turning each auto-sort and auto-show index into a data
     * item reference, with -1 giving null. It must run after all data item records, since the
     * indexes look up data items.
     */
    private void linkFieldItems() {
        final PivotTable dataFields = this.getPivotRange().getDataFields();
        int index = this.getPivotRange().getFieldCount();
        while (--index >= 0) {
            final PivotField3 field = this.getPivotRange().getField(index);
            final int sortIndex = field.getAutoSortIndex(false);
            final int showIndex = field.getAutoShowIndex(false);
            field.setAutoSortField((sortIndex != -1) ? dataFields.getDataItem(sortIndex) : null);
            field.setAutoShowField((showIndex != -1) ? dataFields.getDataItem(showIndex) : null);
        }
    }
}
