package app.sheet;

import app.hyperlink.Hyperlink;
import app.hyperlink.HyperlinkCollection;
import app.richtext.RTree;
import data.streams.CharReader;
import data.streams.IteratorUtils;
import java.util.Iterator;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ObjectHolder;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StrategyCopyable;
import sheet.core.StringException;
import sheet.core.StringParser;

public class Sheet extends StrategyCopyable
        implements WorkSheet, Operand {
    private _Clear pictures;

    public final Workbook m_book;
    public RowInfoList m_colInfo;
    public Row.Array m_rows = new Row.Array();
    public final AnchorIndex m_anchors;
    public final ConditionalFormatting.Array m_conditionalFormatInfos = new ConditionalFormatting.Array();
    private final SheetCell.Factory cellFactory = new SheetCell.Factory();
    private ObjectHolder primaryHolder;
    private ObjectHolder secondaryHolder;
    private ObjectArray2 hyperlinks;
    private ObjectArray2 objectList;
    private ObjectHolder tertiaryHolder;
    CellFormat baseFormat;
    CellFormat currentFormat;
    CellFormat colFormat;
    private CellRange destBounds = new CellRange();
    private CellRange sourceBounds = new CellRange();
    int rowCount;
    int bookIndex;
    private String savedText;
    private boolean flagged;
    boolean deferInvalidation;
    private int limit = 255;
    String text;
    short[] indexBuffer = new short[1];
    CellFormat[] styles;
    private final DrawingClientImpl drawingClient = new DrawingClientImpl();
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
        // An array formula is shared by every cell of its array, so only a plain formula can be
        // cloned directly and returned as it is.
        ResolvableFormula clone = sheetCell.getFormula();
        if (!clone.isArrayFormula()) {
            return clone.clone(copyOptions);
        }
        int arrayRow1 = clone.getArrayRow1();
        int arrayCol1 = clone.getArrayCol1();
        int arrayRow2 = clone.getArrayRow2();
        int arrayCol2 = clone.getArrayCol2();
        // A target cell that lies inside its own array on the same sheet keeps the same formula
        // object rather than a clone, so the array stays one shared formula.
        if (row >= arrayRow1 && row <= arrayRow2 && col >= arrayCol1 && col <= arrayCol2 && sheetCell.m_sheet == this) {
            return clone;
        }
        // Clip the array to the copied source bounds; only the part being copied gives the size of
        // the new array.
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
        // Only the cell at the clipped top-left gets a new formula. For example, an array over
        // rows 2-5 with source rows 3-9 clips to rows 3-5, so the source cell at row 3 makes a new
        // array of three rows starting at the target row.
        if (cellRow == arrayRow1 && cellCol == arrayCol1) {
            clone = clone.clone(copyOptions);
            int newRow1 = row;
            int newCol1 = col;
            int newRow2 = row + (arrayRow2 - arrayRow1);
            int newCol2 = col + (arrayCol2 - arrayCol1);
            // The new array is then clipped again so it never reaches past the destination bounds.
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
        // Any other cell reuses the formula already placed at the target of the clipped top-left.
        // With the source cell at (5,3), the clipped top-left at (4,2) and the target at (10,7),
        // it reads (9,6). That cell must already hold the copied formula, so the top-left has to
        // be copied first.
        return this.getCell(row - (cellRow - arrayRow1), col - (cellCol - arrayCol1)).getFormula();
    }

    /**
     * Creates only the cells that are missing in the rectangle and leaves existing cells as they
     * are. All new cells share one change count.
     */
    public void createNewValueCells(final int row1, final int col1, final int row2, final int col2, final CellFormat cellFormat) {
        final int newChangeCount = this.m_book.m_relatedBooks.getNewChangeCount();
        // Rows up to row2 and cells up to col2 must exist before m_cells is indexed.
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
        // Rows past getRow2() are never stored, so there is nothing to clear there.
        if (row <= this.getRow2() && this.getRow(row) != null) {
            this.setRow(row, null);
        }
    }

    boolean hasFormatOtherThan(final CellFormat cellFormat) {
        // The do/while reads the first column info before any null check, so the list must hold at
        // least one entry.
        ColumnInfo columnInfo = this.m_colInfo.getFirst();
        do {
            if (cellFormat != columnInfo.getFormat()) {
                return true;
            }
        } while ((columnInfo = columnInfo.next) != null);
        return false;
    }

    public void prepareForMove(final int row1, final int col1, final int row2, final int col2, final int destRow, final int destCol, final boolean b1, final boolean b2, final boolean b3, final boolean b4, final int options) throws EditException {
        this.pendingMove = new _Move(row1, col1, row2, col2, destRow, destCol, b1, b2, b3, b4, options);
    }

    public void cleanupMove() {
        if (this.pendingMove != null) {
            this.pendingMove.releaseHits();
            this.pendingMove = null;
        }
    }

    public void move(final int row1, final int col1, final int row2, final int col2, final int destRow, final int destCol, final boolean b1, final boolean b2, final boolean b3, final boolean b4, final int options) throws ProtectionErrorTypes, EditException, FormulaException {
        this.prepareForMove(row1, col1, row2, col2, destRow, destCol, b1, b2, b3, b4, options);
        this.finishMove();
    }

    public void finishMove() throws ProtectionErrorTypes, EditException, FormulaException {
        // prepareForMove must run first; with no pending move this throws. If move2 throws,
        // cleanupMove is not reached, so the caller has to release the pending move.
        this.pendingMove.move2();
        this.cleanupMove();
    }

    public void addConditionalFormats(final ConditionalRule2[] rules, final CellArea[] areas) {
        // Null or empty rules and null areas are ignored and nothing is added.
        if (rules != null) {
            if (rules.length != 0) {
                if (areas != null) {
                    ConditionalFormatting info = null;
                    // An existing formatting whose rules equal the given ones is reused, so the
                    // areas join it rather than adding a duplicate.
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
                    // This variant always adds a new formatting, even when one with equal rules
                    // exists.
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
                // CR LF counts as a single line break; a lone CR or LF also ends a line.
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
        // Every line has at least one field, so a line with no separator still takes one column.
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
                // In this pass a line break ends the line even inside quotes. Separators inside
                // quotes do not count.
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
        // With no lines, row2 ends one below row1 and the method returns before touching any cell.
        range.setRow2(range.getRow1() + lineCount - 1);
        range.setCol2(range.getCol1() + colCount - 1);
        if (lineCount == 0) {
            return;
        }
        // The limits are the largest row and column index; hasMergedCells() uses the same bounds.
        if (range.getRow2() > 1073741823 || range.getCol2() > 32767) {
            this.throwSXException((short)28);
        }
        // One field may hold at most 32767 characters; the next character throws.
        final char[] array = new char[32768];
        final short[] formatIndex = new short[1];
        // The target range is cleared before parsing, so fields left empty in the text leave no
        // cell behind.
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
                        // A separator, CR or LF ends the field only outside quotes; inside quotes
                        // it is kept as text.
                        if ((ch3 != '\r' && ch3 != '\n' && ch3 != separator) || inQuotes != 0) {
                            if (length == 32767) {
                                this.throwSXException((short)25);
                            }
                            // Opening and closing quotes are dropped, and a doubled quote inside
                            // quotes keeps one quote. For example, "a""b" becomes a"b.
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
                        // Zero-padded numbers are tested before parsing so values such as 007 keep
                        // their leading zeros.
                        final boolean keepAsText = this.isZeroPaddedNumber(array, length);
                        stringParser.init(array, 0, length);
                        formatIndex[0] = -1;
                        SheetCell cell;
                        // With rebuildCells a new cell replaces whatever the row held. Otherwise
                        // the existing or new cell from newCell is filled.
                        if (rebuildCells) {
                            initRow.reserveCells(range.getCol2());
                            cell = new SheetCell(this, this.getCellFormat2(row1, col));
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
                        // The detected format is applied only when it differs from the cell's
                        // current value format.
                        if (!keepFormats && formatIndex[0] >= 0) {
                            final NumberFormatSpec valueFormat = m_book.getValueFormat(formatIndex[0]);
                            if (valueFormat != cell.m_format.m_valueFormat) {
                                this.setValFormat(new CellRange(row1, col), valueFormat);
                            }
                        }
                    }
                    // Each separator moves to the next column even after an empty field, so column
                    // positions match the text.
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
            // The parser is always released. If parsing failed, compactAll runs on the workbook
            // with the rows already filled.
            if (!completed) {
                m_book.compactAll();
            }
        }
        super.shrink();
    }

    /** True for text such as "0123" that starts with a zero and should stay text instead of a number. */
    private boolean isZeroPaddedNumber(final char[] array, final int length) {
        // Only index 0 and indices from 2 on are tested; index 1 is rejected only for '.' or ','
        // when the text is longer than two characters. For example, "0123" and "01" give true, "0"
        // and "0.5" give false.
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
        // row2 is clamped to the last stored row.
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
        // src and dest must hold the same values over [from, to) on entry, because each level
        // sorts into dest using the halves sorted in src.
        final int length = to - from;
        // Ranges shorter than 7 are insertion-sorted in place in dest.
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
        // If the two halves are already in order, a plain copy is enough.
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
        // While deferInvalidation is set, these calls do nothing; invalidateBook below ignores the
        // flag.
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
        final EvalResult evaluate = this.m_book.getCalcEngine().evaluate(s, this, 0, 0, false, this.m_book.getGroup().getBasicLocaleInfo());
        // Only a single cell, or a 1x1 area on a known sheet, is accepted; anything else throws a
        // bad argument error.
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

    public CellRange getMergedCell(final int row, final int col) {
        return (CellRange)this.m_anchors.findItem(row, col, Anchor.eMergedCell);
    }

    public void mergeCellsDirect(final int row1, final int col1, final int row2, final int col2, final boolean update) {
        for (int i = row1; i <= row2; ++i) {
            for (int j = col1; j <= col2; ++j) {
                SheetCell cell = this.getCell(i, j);
                // Missing cells are created so every cell in the range gets the merged format.
                if (cell == null) {
                    cell = this.newCell(i, j, false, true, false);
                }
                cell.m_format = this.m_book.m_formats.getMergedFormat(cell.m_format, true);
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
        // The type must lie in -1..5. Types 3 and 4 also need a link from which a file name can be
        // read.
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
            // With no hyperlinks this returns null, not an empty array.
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
        final CellRange cellRange = new CellRange(row1, col1, row2, col2);
        while (iterator.hasNext()) {
            final Hyperlink hyperlink = (Hyperlink)iterator.next();
            this.removeHyperlink(hyperlink);
            // With keepOutside, the link's bounds minus the range are added back as new links. For
            // example, removing B2 from a link over A1:C3 leaves the surrounding pieces as
            // separate links. Pieces that fail to add are skipped.
            if (keepOutside) {
                final CellRegion cellRegion = new CellRegion(hyperlink.getBounds());
                cellRegion.subtract(cellRange);
                final int areaCount = cellRegion.getAreaCount();
                for (int i = 0; i < areaCount; ++i) {
                    final CellRange area = cellRegion.getArea(i);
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
        // A link that is not stored is ignored.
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
            // When the links merge into fewer areas, the given link is not stored directly.
            // Unchanged areas are kept, the others are removed, and the merged areas are added as
            // new links.
            if (areaCount != coalesced.getAreaCount()) {
                hyperlink = null;
                for (int i = 0; i < areaCount; ++i) {
                    final CellRange area = cellRegion.getArea(i);
                    if (coalesced.containsArea((CellArea)area)) {
                        coalesced.subtractArea(area, true);
                    }
                    else {
                        this.removeHyperlinks(false, area);
                    }
                }
                for (int areaCount2 = coalesced.getAreaCount(), j = 0; j < areaCount2; ++j) {
                    final CellRange area2 = coalesced.getArea(j);
                    try {
                        this.addHyperlink(area2.getRow1(), area2.getCol1(), area2.getRow2(), area2.getCol2(), link.getLinkString(), link.getType(), link.getToolTipString());
                    }
                    catch (SheetException ex) {}
                }
            }
        }
        // Links under the new bounds are removed first, so no two stored links overlap there.
        if (hyperlink != null) {
            this.removeHyperlinks(false, hyperlink.getBounds());
            this.hyperlinks.add(hyperlink);
        }
    }
}
