/*
 * Models one line of a pivot table's row or column layout: an item type (0 for item lines, 1 to 12
 * for subtotals, 13 and 14 for grand total and blank lines), a count of items repeated from the
 * line before, an end index, a data field index and a flag word, plus one PivotItem3 per field
 * slot. The record reader fills slots through setElement and the writer reads them back through
 * getElement, with -5 standing for a numbered entry both ways. compare sorts ordinary lines first
 * by their items' legacy indexes, then numbered lines, then terminal lines. renderCells writes a
 * line into the sheet cell by cell, taking labels and number formats from the PivotRangeImpl it is
 * given, and Array and Record are the typed containers for lines and items.
 */
package pivot;

import app.sheet.CellFormat;
import app.sheet.CellRange2;
import app.sheet.Sheet;

import numerics.MathUtil;

import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.IndexedCopy;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResourceLoader;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PivotField2 extends IndexedCopy {

    /**
     * Carried from construction and returned by getAddValue; the three-argument constructor passes
     * 0.
     */
    private long addValue;

    /**
     * level and col1 start at -1 in the main constructor; position also serves as the repeat
     * count, the field index and the repeated-items count through the accessors below.
     */
    private int level, col1, position;

    /**
     * One past the last slot that shows an item; a numbered line labels and sorts by the item at
     * rowCount - 1, and a grand total line reports 0 through getEffectiveRowCount.
     */
    private int rowCount;

    /**
     * Data field index of keyed lines; renderCells looks up the DA to label by it, and
     * compareOrder uses it as the last tie-breaker.
     */
    private int sheetIndex;

    /**
     * Flag word: bit 1 multi-data name, 512 grouped, 1024 numbered, 2048 terminal, 4096 keyed,
     * 8192 hidden, 16384 collapsed; each is set and cleared through setFlagBit.
     */
    private int flagBits;

    /**
     * Item type; typeCodeFor maps it to the rank compareOrder sorts by.
     */
    private short rowType;

    /**
     * When book is true renderCells writes nothing at all for the line.
     */
    private boolean stringFormat, abstractItem, book;

    /**
     * Only ever set to true here; nothing in this class clears it.
     */
    private boolean marked;

    /**
     * Flagged lines sort ahead of unflagged ones in compareOrder; the seven-argument constructor
     * takes it from its mark argument.
     */
    private boolean flagged;

    /**
     * Receives the id setElement is given for a data-field slot, which fills no item; -1 until
     * then, and carried over by sharedCopy.
     */
    private int initIndex;

    /**
     * One PivotItem3 per field slot, addressed by the same index as getItem and setElement; the
     * main constructor preallocates rowCount entries.
     */
    private final PivotItem3.Array valueFormats;

    private PivotField2 nextSibling, previousSibling;

    /**
     * One buffer reused for every label renderCells writes; init replaces its text before each
     * write.
     */
    private MutableText textHolder = new MutableText();

    /**
     * Subtotal type codes 2 to 12 in order, read through getTypeCode.
     */
    private static final short[] TYPE_CODES;

    /**
     * Shared by the other constructors: idx is the repeat count, row the item type, count both the
     * end index and the slot preallocation, lng the add value; level and col1 start at -1 and both
     * sibling links at null.
     */
    private PivotField2(int idx, short row, int count, long lng) {
        super();
        initIndex = -1;
        valueFormats = new PivotItem3.Array();
        valueFormats.preAllocate(count);
        position = idx;
        rowCount = count;
        rowType = row;
        addValue = lng;
        previousSibling = nextSibling = null;
        marked = false;
        flagged = false;
        level = -1;
        col1 = -1;
    }

    /**
     * Builds an unflagged line with no add value: row becomes the repeat count, index the item
     * type and result the end index.
     */
    PivotField2(int row, short index, int result) {
        this(row, index, result, (long) 0);
    }

    PivotField2(long value, boolean mark, boolean flag, short index, int count,
            boolean keyed, int dataFieldIndex) {
        // The repeat count starts at 0; keyed lines also get their data field index.
        this(0, index, count, value);
        setKeyed(keyed);
        if (keyed)
            setSheetIndex(dataFieldIndex);
        // The mark argument, not flag, becomes the flagged state used by compareOrder.
        setFlagged(mark);

        // The item type decides which flag bit describes the line: type 0 sets none, 13 marks it
        // terminal and 14 hidden.
        switch (index) {
        case 0:
            break;
        case 13:
            setTerminal(true);
            break;
        case 14:
            setHidden(true);
            break;
        // Every other type becomes numbered when flag is true and grouped otherwise; for example
        // type 3 with flag false sets bit 512.
        default:
            if (flag)
                setNumbered(true);
            else
                setGroupedRow(true);
            break;
        }
    }

    /**
     * Used only by sharedNewInstance; level, col1 and addValue stay 0 and the slots empty until
     * sharedCopy fills them.
     */
    private PivotField2() {
        super();
        valueFormats = new PivotItem3.Array();
        initIndex = -1;
    }

    @Override
    public ResettableCopyable sharedNewInstance(
            CopyContext ns) {
        // The copy starts blank; sharedCopy then fills it from the source line.
        return new PivotField2();
    }

    @Override
    public void sharedCopy(ValueComparable v,
            CopyContext c) {
        // Copies the repeat count, type, end index, flag word, data field index and initIndex,
        // then the base state and the slot list; the other fields keep what the no-argument
        // constructor gave them.
        PivotField2 rec = (PivotField2) v;
        position = rec.position;
        rowType = rec.rowType;
        rowCount = rec.rowCount;
        flagBits = rec.flagBits;
        sheetIndex = rec.sheetIndex;
        initIndex = rec.initIndex;
        super.sharedCopy(v, c);
        valueFormats.shallowCopy(rec.valueFormats, c);
    }

    static {
        TYPE_CODES = new short[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    }

    /**
     * Maps a subtotal ordinal to its type code: 0 gives 2 and 10 gives 12; indexes outside 0 to 10
     * throw ArrayIndexOutOfBoundsException.
     */
    protected static short getTypeCode(int idx) {
        return TYPE_CODES[idx];
    }

    protected final boolean getMarked() {
        return marked;
    }

    protected final void setMarked() {
        marked = true;
    }

    protected final boolean getFlagged() {
        return flagged;
    }

    protected final void setFlagged(boolean val) {
        flagged = val;
    }

    protected boolean getStringFormat() {
        return stringFormat;
    }

    protected void setStringFormat(boolean val) {
        stringFormat = val;
    }

    protected boolean getBook3() {
        return book;
    }

    protected void setBook(boolean val) {
        book = val;
    }

    protected int getLevel() {
        return level;
    }

    protected void setLevel(int val) {
        level = val;
    }

    protected boolean isAbstractItem() {
        return abstractItem;
    }

    protected void setAbstractItem(boolean val) {
        abstractItem = val;
    }

    protected final PivotField2 getNextSibling() {
        return nextSibling;
    }

    protected final PivotField2 getPreviousSibling() {
        return previousSibling;
    }

    /**
     * Links sib on one side only: a numbered sib becomes this line's previous sibling and takes
     * the old one as its own previous; any other sib becomes the next sibling and takes the old
     * next. Only sib's outward link and this line's link change.
     */
    protected final void insertSibling(PivotField2 sib) {
        if (sib.isNumbered()) {
            sib.previousSibling = previousSibling;
            previousSibling = sib;
        } else {
            sib.nextSibling = nextSibling;
            nextSibling = sib;
        }
    }

    /**
     * True for type 0, the same test as isDataLine; renderCells uses it to pick the grand total
     * label.
     */
    protected final boolean isBlank() {
        return rowType == 0;
    }

    protected final void setSheetIndex(int val) {
        sheetIndex = val;
    }

    protected final void setCol1(int val) {
        col1 = val;
    }

    protected final void setGroupedRow(boolean val) {
        setFlagBit(val, 512);
    }

    protected final void setNumbered(boolean val) {
        setFlagBit(val, 1024);
    }

    protected final void setTerminal(boolean val) {
        setFlagBit(val, 2048);
    }

    protected final void setKeyed(boolean val) {
        setFlagBit(val, 4096);
    }

    protected final void setHidden(boolean val) {
        setFlagBit(val, 8192);
    }

    protected final void setExtraFlag(boolean val) {
        setFlagBit(val, 16384);
    }

    protected final void setFlagBits(int val) {
        flagBits = val;
    }

    protected final int getSheetIndex() {
        return sheetIndex;
    }

    protected final int getCol1() {
        return col1;
    }

    /**
     * A terminal line is never reported as grouped even when bit 512 is set.
     */
    protected final boolean isGroupedRow() {
        return hasFlag(512) && !hasFlag(2048);
    }

    protected final boolean isNumbered() {
        return hasFlag(1024);
    }

    protected final boolean isTerminal() {
        return hasFlag(2048);
    }

    protected final boolean isKeyed() {
        return hasFlag(4096);
    }

    protected final boolean isHidden() {
        return hasFlag(8192);
    }

    protected final int getFlagBits() {
        return flagBits;
    }

    protected void setPosition(int val) {
        position = val;
    }

    /**
     * Index of the first field whose item this line shows; the items of the outer fields repeat
     * those of the line before.
     */
    protected int getFieldIndex() {
        return getPosition2();
    }

    /**
     * Index of the data item a keyed line shows.
     */
    protected int getDataIndex() {
        return getSheetIndex();
    }

    /**
     * The grand total line (type 13).
     */
    protected boolean isGrandTotal() {
        return isTerminal();
    }

    /**
     * A subtotal line of one of the subtotal functions (types 1 to 12).
     */
    protected boolean isSubtotalRow() {
        return rowType >= 1 && rowType <= 12;
    }

    protected int getSubtotalIndex() {
        return rowType;
    }

    /**
     * A line of items, not a total or blank line.
     */
    protected boolean isDataLine() {
        return rowType == 0;
    }

    protected int getPosition2() {
        return position;
    }

    protected void setRowCount(int count) {
        rowCount = count;
    }

    protected int getRowCount() {
        return rowCount;
    }

    /**
     * Type 13 lines count as having no items, so rowCount 4 on a grand total gives 0.
     */
    protected int getEffectiveRowCount() {
        return (rowType != 13 ? rowCount : 0);
    }

    /**
     * Ranks a type for sorting: items 0, blank 2, grand total 4, and any other type 3 when
     * numbered and 1 otherwise.
     */
    protected static short typeCodeFor(short rowType, boolean isNumbered) {
        switch (rowType) {
        case 0:
            return 0;
        case 13:
            return 4;
        case 14:
            return 2;
        default:
            return isNumbered ? (short) 3 : (short) 1;
        }
    }

    protected short getTypeCodeValue() {
        return typeCodeFor(rowType, isNumbered());
    }

    /**
     * Sets or clears one bit without touching the rest; clearing 1024 from 1536 leaves 512.
     */
    private void setFlagBit(boolean val, int bit) {
        if (val)
            flagBits |= bit;
        else
            flagBits &= ~bit;
    }

    // The names the record reader and writer, the calculator and the selection use for the parts
    // of a line: repeat count, item type, item count and the flag bits.

    protected int getRepeatCount() {
        return getPosition2();
    }

    protected short getItemType() {
        return getRowType();
    }

    protected int getMaxItemIndex() {
        return getRowCount();
    }

    /**
     * One past the index of the last field that shows an item on this line.
     */
    protected int getEndIndex() {
        return getRowCount();
    }

    protected void setFlags(int val) {
        setFlagBits(val);
    }

    protected void setDataIndex(int val) {
        setSheetIndex(val);
    }

    /**
     * Returns 0 or 1, the low bit of the flag word as a number.
     */
    protected int getMultiDataBit() {
        return flagBits & 1;
    }

    protected boolean isMultiDataName() {
        return hasFlag(1);
    }

    protected void setMultiDataName(boolean val) {
        setFlagBit(val, 1);
    }

    protected boolean isMultiDataLine() {
        return isKeyed();
    }

    protected boolean isSubtotalLine() {
        return isSubtotalRow();
    }

    protected int getIndexCount() {
        return getItemCount();
    }

    protected PivotItem3 getItemAt(int idx) {
        return getItem(idx);
    }

    protected boolean isDataRow() {
        return isDataLine();
    }

    /**
     * A subtotal or grand total line.
     */
    protected boolean isTotalRow() {
        return isSubtotalRow() || isGrandTotal();
    }

    /**
     * A blank line (type 14) carries no values.
     */
    protected boolean isSkipped() {
        return isHidden();
    }

    protected boolean isBlankLine() {
        return rowType == 14;
    }

    /**
     * The automatic subtotal line (type 1).
     */
    protected boolean isSubtotal() {
        return rowType == 1;
    }

    /**
     * A subtotal line of a chosen function (types 2 to 12).
     */
    protected boolean isCustomSubtotal() {
        return rowType >= 2 && rowType <= 12;
    }

    protected short getSubtotalFunction() {
        return rowType;
    }

    /**
     * Whether the items of the line show their detail; a line whose item is collapsed shows only
     * the item's total.
     */
    protected boolean isExpanded() {
        return !hasFlag(16384);
    }

    /**
     * Collapsed is stored as bit 16384, which isExpanded reads inverted.
     */
    protected void setCollapsed(boolean val) {
        setExtraFlag(val);
    }

    protected boolean hasFlag(int mask) {
        return (flagBits & mask) != 0;
    }

    /**
     * Tie-break for compare that never returns 0, so two lines always get a strict order, equal
     * keys resolving to 1.
     */
    private int compareOrder(PivotField2 order) {
        // Between two flagged lines the larger or equal end index gives 1; a flagged line sorts
        // before an unflagged one.
        if (flagged && order.flagged)
            return getRowCount() - order.getRowCount() >= 0 ? 1 : -1;
        else if (flagged)
            return -1;
        else if (order.flagged)
            return 1;

        // The larger end index sorts first: rowCount 3 against 2 gives diff 1 and returns -1.
        int diff = getRowCount() - order.getRowCount();
        if (diff < 0)
            return 1;
        if (diff > 0)
            return -1;

        // Then the lower typeCodeFor rank first, then the lower item type, then the data field
        // index.
        diff = getTypeCodeValue() - order.getTypeCodeValue();
        if (diff < 0)
            return -1;
        if (diff > 0)
            return 1;

        diff = getRowType() - order.getRowType();
        if (diff < 0)
            return -1;
        if (diff > 0)
            return 1;

        return getSheetIndex() - order.getSheetIndex() >= 0 ? 1 : -1;
    }

    /**
     * Terminal fields sort after all others, then numbered fields; the rest
     * are compared item by item before falling back to their order.
     */
    @Override
    public int compare(ValueComparable f) {
        // Non-terminal, non-numbered lines come first, then numbered lines, then terminal lines;
        // each group is ordered by its own keys below.
        PivotField2 field = (PivotField2) f;
        if (isTerminal() && field.isTerminal()) {
            return compareOrder(field);
        } else if (isTerminal()) {
            return 1;
        } else if (field.isTerminal()) {
            return -1;
        }

        // Two numbered lines compare the legacy index of the item at rowCount - 1, then item type,
        // then data field index, equal indexes giving 1.
        if (isNumbered() && field.isNumbered()) {
            int result = valueFormats
                    .getItem6(getRowCount() - 1)
                    .getLegacyNewIndex()
                    - field.valueFormats.getItem6(field.getRowCount() - 1)
                            .getLegacyNewIndex();
            if (result < 0)
                return -1;
            else if ((result >= 0) && (result > 0))
                return 1;
            else {
                result = getRowType() - field.getRowType();
                if ((result < 0))
                    return -1;
                else if ((result >= 0) && (result > 0))
                    return 1;
                else
                    return getSheetIndex() >= field.getSheetIndex() ? 1 : -1;

            }
        } else if (isNumbered())
            return 1;
        else if (field.isNumbered())
            return -1;
        else {
            // The slots compared are this line's item count, or for keyed lines a limit from the
            // end indexes: a grouped line whose rowCount does not exceed its col1 supplies its
            // rowCount, this line checked first, else the smaller of the two rowCounts.
            int max = valueFormats.getSize();
            if (isKeyed()) {
                if (isGroupedRow() && getRowCount() <= getCol1())
                    max = getRowCount();
                else if (field.isGroupedRow()
                        && field.getRowCount() <= field.getCol1())
                    max = field.getRowCount();
                else
                    max = MathUtil
                            .min(getRowCount(), field.getRowCount());
            }
            for (int i = 0; i < max; i++) {
                PivotItem3 text1 = valueFormats.getItem6(i);
                PivotItem3 text2 = field.valueFormats.getItem6(i);
                // Null items sort first: isNumbered is false in this branch, so a null slot on
                // this line gives -1 and on the other 1; two nulls move on.
                if (text1.isNullItem() && text2.isNullItem()) {
                    continue;
                } else if (text1.isNullItem())
                    return isNumbered() ? 1 : -1;
                else if (text2.isNullItem())
                    return field.isNumbered() ? -1 : 1;
                // The first slot whose legacy indexes differ decides, so 2 against 5 gives -1.
                int result = text1.getLegacyNewIndex()
                        - text2.getLegacyNewIndex();
                if (result < 0)
                    return -1;
                else if ((result >= 0) && (result > 0))
                    return 1;
            }
            // Lines equal on every compared slot fall back to compareOrder.
            return compareOrder(field);
        }
    }

    /**
     * With isRow the line fills column range.getCol1() + offset over every row of range and a
     * cell's slot is its row minus the first row; otherwise it fills row range.getRow1() + offset
     * across the range's columns. Every cell gets a format from the range's CellFormatCache, and
     * cells that show nothing get null text.
     */
    protected void renderCells(int offset, PivotRangeImpl helper,
            CellRange2 range, boolean isRow) {
        Sheet sheet = helper.getSheet();
        CellFormatCache formatCache = helper.getCellFormatCache();
        if (!getBook3()) {
            // Terminal lines and type 0 lines with no items get one label in the first cell and
            // blanks after it.
            if (isTerminal() || isBlank() && getRowCount() == 0) {
                int start1 = range.getRow1() + (isRow ? 0 : offset);
                int end1 = isRow ? range.getRow2() : start1;
                int start2 = range.getCol1() + (isRow ? offset : 0);
                int end2 = isRow ? start2 : range.getCol2();
                for (int i = start1; i <= end1; i++) {
                    // Cells past row 1073741823 or column 32767 are left untouched.
                    for (int j = start2; j <= end2; j++)
                        if (i > 1073741823
                                || j > 32767)
                            ;
                        else if (isRow ? i - start1 == 0 : j - start2 == 0) {
                            String text;
                            // Keyed lines fill the total format with the resolved name of the DA
                            // at the data field index; otherwise a type 0 line takes the grand
                            // total label and any other the row label.
                            if (isKeyed()) {
                                DA da2 = helper
                                        .getBodyEntrySet().getDataItem(
                                                getSheetIndex());
                                text = ResourceLoader.formatString(helper
                                        .getTotalFormat(), da2
                                        .resolveName(true).toString());
                            } else if (isBlank())
                                text = helper.getGrandTotalLabel();
                            else
                                text = helper.getRowLabel();

                            textHolder.init(text);
                            CellFormat fs = formatCache.getFormatAt(i, j);
                            sheet.setTextAndFormat(i, j, textHolder, fs, false);
                        } else {
                            CellFormat fs = formatCache.getFormatAt(i, j);
                            sheet.setTextAndFormat(i, j, null, fs, false);
                        }
                }
            } else if (isGroupedRow() || isNumbered()) {
                // Only the cell at slot idx gets a label: the last shown slot, rowCount - 1, on a
                // numbered line, the repeat count on a grouped one; a numbered line with rowCount
                // 3 labels slot 2.
                int idx = isNumbered() ? getRowCount() - 1 : getPosition2();
                PivotItem3 item = getItem(idx);
           
                int start1 = range.getRow1() + (isRow ? 0 : offset);
                int end1 = isRow ? range.getRow2() : start1;
                int start2 = range.getCol1() + (isRow ? offset : 0);
                int end2 = isRow ? start2 : range.getCol2();
                for (int i = start1; i <= end1; i++)
                    for (int j = start2; j <= end2; j++) {
                    	if ( isRow ? i - start1 == idx :
                        	 j - start2 == idx
                    	) {
                                if (i > 1073741823
                                        || j > 32767)
                                    ;
                                else {
                                    String text;
                                    if (isKeyed()) {
                                        DA da2 = helper
                                                .getBodyEntrySet().getDataItem(
                                                        getSheetIndex());
                                        
                                        // a grouped row preceded by a subtotal item keeps the item's own caption
                                    	boolean flag2 = false;
                                    	// Scans the slots before idx and stops at the first DA;
                                    	// only grouped lines scan, so numbered keyed lines always
                                    	// take the else branch.
                                    	if(isGroupedRow())
                                    	for (int  k = 0;k < idx;k++) {
                                          PivotItem3 val = this.getItem(k);
                                        	if(val instanceof DA) {
                                        		flag2 = true;break;
                                    		}
                                    	}               

                                    	// Both types prefer the owner's name text; without it type
                                    	// 1 formats the item name alone and types 2 to 12 add the
                                    	// level name for rowType - 2.
                                    	if (flag2) {
                                            if (getRowType() == 1) {
                                                text = ((PivotItem2) item).getOwner().getNameText();
                                                if(text == null) text = ResourceLoader.formatString(helper.getItemFormat1(),
                                                    item.getName().toString());
                                            } else
                                            {
                                            	text = ((PivotItem2) item).getOwner().getNameText();
                                                if(text == null) text = ResourceLoader.formatString(
                                                   helper.getItemFormatCaption(),
                                                   item.getName().toString(),
                                                   helper.getLevelName(getRowType()
                                                           - 2));
                                                
                                            }
                                        }
                                        else {
                                     
                                            // Type 1 pairs the item name with the DA's resolved
                                            // name; other types first fill the field caption for
                                            // rowType - 2 with the DA's source field name and pair
                                            // the item with that.
                                            if (getRowType() == 1) {
                                                text = ResourceLoader.formatString(helper
                                                        .getItemFormatCaption(),
                                                        item.getName().toString(),
                                                        da2.resolveName(true)
                                                                .toString());
                                            } else {
                                                
                                                String text3 = helper
                                                .getFieldCaption((short) (rowType - 2));
                                                	
                                                String text2 = ResourceLoader.formatString(text3,
                                                         da2.getField()
                                                             .getSourceField()
                                                                 .getName()
                                                                 .toString());
                                           
                                                text = ResourceLoader.formatString(
                                                        helper.getItemFormatCaption(),
                                                        item.getName().toString(),
                                                        text2);
       
                                            }
                                        }
                                    } else {
                                        // Unkeyed lines: type 1 prefers the owner's name text over
                                        // the single-item format, other types pair the item name
                                        // with the level name for rowType - 2.
                                        switch (getRowType()) {
                                        case 1:
                                            text = ((PivotItem2) item).getOwner().getNameText();
                                            if(text == null) text = ResourceLoader.formatString(helper.getItemFormat1(), item
                                                    .getName().toString());
                                            break;
                                        default:
                                            text = ResourceLoader.formatString(helper
                                                    .getItemFormatMulti(), item
                                                    .getName().toString(),
                                                    helper
                                                            .getLevelName(getRowType()
                                                                    - 2));
                                            break;
                                        }
                                    }
                                    textHolder.init(text);
                                    CellFormat fs = formatCache.getFormatAt(
                                            i, j);
                                    sheet.setTextAndFormat(i, j, textHolder, fs, false);
                                }
                            } else
                            {
                                CellFormat fs = formatCache.getFormatAt(
                                            i, j);
                            	sheet.setTextAndFormat(i, j, null,fs, false);
                            }
                    }
            } else if (isHidden()) {
                // Hidden lines only write formats, every cell blank.
                int start1 = range.getRow1() + (isRow ? 0 : offset);
                int end1 = isRow ? range.getRow2() : start1;
                int start2 = range.getCol1() + (isRow ? offset : 0);
                int end2 = isRow ? start2 : range.getCol2();
                for (int i = start1; i <= end1; i++)
                    for (int j = start2; j <= end2; j++) {
                        CellFormat fs = formatCache.getFormatAt(i, j);
                    	sheet.setTextAndFormat(i, j, null, fs, false);
                	}
            } else {
                // Remaining lines show items from the repeat count up to the end index; earlier
                // slots, whose items repeat the line before, stay blank.
                renderItemCells(offset, helper, sheet, range, isRow,
                        getPosition2(), getRowCount());
                // Keyed lines render again up to the item count; each pass writes every cell of
                // the line, so the cells end as this second pass leaves them.
                if (isKeyed())
                    renderItemCells(offset, helper, sheet, range, isRow,
                            getPosition2(), getItemCount());
            }
        }
    }

    /**
     * Renders slots start (inclusive) to end (exclusive) and blanks the rest, choosing for each
     * item a text or a number with a format.
     */
    private void renderItemCells(int offset, PivotRangeImpl helper,
            Sheet sheet, CellRange2 range, boolean isRow,
            int start, int end) {
        CellFormatCache formatCache = helper.getCellFormatCache();
        int start1 = range.getRow1() + (isRow ? 0 : offset);
        int end1 = isRow ? range.getRow2() : start1;
        int start2 = range.getCol1() + (isRow ? offset : 0);
        int end2 = isRow ? start2 : range.getCol2();
        for (int x = start1; x <= end1; x++) {
            for (int y = start2; y <= end2; y++) {
                // The cell's distance from the line's first cell along the line.
                int seqno = isRow ? x - start1 : y - start2;
                if (seqno >= start && seqno < end) {
                    if (x > 1073741823 || y > 32767)
                        ;
                    else {
                       PivotItem3 item = getItem(seqno);
                        // A null item leaves the cell blank; a summary item, cast to DA, and a
                        // PivotItem2 with a custom name are written by name.
                        if ( item.isNullItem())
                            sheet.setTextAndFormat(x, y, null,
                                helper.getCellFormatCache().getFormatAt(
    										x, y),
    										false);
                        else
                        {  if(item.isSummary()) {
                           DA sub = (DA)item;
                           CellFormat fs = helper.getCellFormatCache().getFormatAt(
                                x, y);
                           sheet.setTextAndFormat(x, y, sub
                                        .getName(), fs, false);
                        }else
                        {
                             PivotItem2 pi = (PivotItem2)item;
                           if(pi.hasCustomName()) {
                              CellFormat fs = helper.getCellFormatCache().getFormatAt(
                                   x, y);
                              sheet.setTextAndFormat(x, y, pi
                                           .getName(), fs, false);
                           }
                          else  {

						// Other PivotItem2s show the value of their source cache item.
						CacheItem cache = pi.getItemSource();

						// dates below one day are times, whole numbers are dates, the rest date-times
						if (cache instanceof PackedDateValue) {

							double d = cache.asDouble();
                               // Each date case keeps the owner's default format unless it is the
                               // book's default value format, which is swapped for a built-in
                               // value format chosen by the case.
                               if ( d < 1.0 ){
							NumberFormatSpec ls = pi
									.getOwner().getDefaultFormat();
							if (ls == helper.getBook().getDefaultValueFormat())
								ls = helper
										.getBook()
										.getValueFormat(19);
							CellFormat fs = helper
									.getCellFormatCache().getFormatWith(
											x, y, ls);
							sheet.setNumberAndFormat(x, y, cache.asDouble(), fs,
									false);
                               }else
                               if (Math.IEEEremainder(d, 1.0) == 0) {
								// Reached when IEEEremainder(d, 1.0) is 0, as for 45000.0; 2.25
								// leaves 0.25 and goes to the else branch.
								NumberFormatSpec ls = pi
										.getOwner().getDefaultFormat();
								if (ls == helper.getBook()
										.getDefaultValueFormat())
									ls = helper.getBook().getValueFormat(14);
								CellFormat fs = helper
										.getCellFormatCache().getFormatWith(
												x, y, ls);
								sheet.setNumberAndFormat(x, y, cache.asDouble(), fs,
										false);
							} else {
								NumberFormatSpec ls = pi
										.getOwner().getDefaultFormat();
								if (ls == helper.getBook()
										.getDefaultValueFormat())
									ls = helper.getBook().getValueFormat(22);
								CellFormat fs = helper
										.getCellFormatCache().getFormatWith(
												x, y, ls);
								sheet.setNumberAndFormat(x, y, cache.asDouble(), fs,
										false);
							}
						} else {
                                 
							// Numbers that are not packed dates keep the owner's default format as
							// it is; anything else is written as the item's name text.
							if (cache.isNumeric())
							{

								CellFormat fs = helper
										.getCellFormatCache().getFormatWith(
												x, y, pi.getOwner().getDefaultFormat());
								sheet.setNumberAndFormat(x, y, cache.asDouble(), fs,
										false);

							} else
							{
								CellFormat fs = helper.getCellFormatCache().getFormatAt(
		                              x, y);
								sheet.setTextAndFormat(x, y, item
									.getName(), fs, false);
                              }
					}
                      }
                        }
                    }
                    }
                } else {
                    CellFormat fs = formatCache.getFormatAt(x, y);
                    sheet.setTextAndFormat(x, y, null, fs, false);
                }
            }
        }
    }

    protected int getItemCount() {
        return valueFormats.getSize();
    }

    protected void addItem(PivotItem3 item){
        valueFormats.add( item);
    }

    protected PivotItem3 getItem(int idx) {
        return valueFormats.getItem6(idx);
    }

    protected long getAddValue() {
        return addValue;
    }

    protected short getRowType() {
        return rowType;
    }

    protected boolean isPlainRow() {
        return isBlank() && !getFlagged() && !isAbstractItem();
    }

    /**
     * Typed list of lines; setElements keeps a PivotField2[] view of the backing array so getItem
     * needs no cast per read.
     */
    public static class Array extends CopyableList {

        @Override
        protected ResettableCopyable newCopy(
                CopyContext internalState) {
            return new Array();
        }

        @Override
        protected void setElements(Object[] elements) {
            super.setElements(elements);
            // The cast requires the list's element class to be PivotField2, which the constructor
            // supplies.
            elements2 = (PivotField2[]) elements;
        }

        private PivotField2[] elements2;

        /**
         * The element class is looked up once and cached in arrayClassRef; if the lookup fails
         * classForName returns null and that null is passed on.
         */
        public Array() {
            super(
                    arrayClassRef != null ? arrayClassRef : (arrayClassRef = PivotField2
                            .classForName("pivot.PivotField2")));
        }

        protected PivotField2 getItem(int i) {
            return elements2[i];
        }

    }

    static Class arrayClassRef;

    /**
     * Same pattern for a record of PivotItem3 values, its class cached in recordClassRef.
     */
    public static class Record extends ObjectArray2 {

        @Override
        public ResettableCopyable newInstance(
                CopyContext internalState) {
            return new Record();
        }

        @Override
        protected void setElements(Object[] elements) {
            super.setElements(elements);
            elements3 = (PivotItem3[]) elements;
        }

        private PivotItem3[] elements3;

        public Record() {
            super(
                    recordClassRef != null ? recordClassRef : (recordClassRef = PivotField2
                            .classForName("pivot.PivotItem3")));
        }

        protected PivotItem3 getItem(int i) {
            return elements3[i];
        }

        /**
         * Copies this record's size worth of entries from rec, last to first; rec needs at least
         * that many.
         */
        protected void copyFrom(Record rec) {
            for (int i = getSize(); --i >= 0;)
                setObject(i, rec.getObject(i));
        }
    }

    static Class recordClassRef;

    /**
     * Prints the stack trace and returns null when the class is missing instead of throwing.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Repeat count and data field index share the position and sheetIndex fields with the
     * accessors above.
     */
    public void setRepeatedItemsCount(int val) {
        setPosition(val);
    }

    public void setDataFieldIndex(int val) {
        setSheetIndex(val);
    }

    /**
     * Fills one slot from a record id: -5 only sets the numbered flag, a slot for which
     * keeper.isDataField2() holds stores the id in initIndex, and any other id is resolved to its
     * item through keeper.
     */
    public void setElement(int indexInRecord, int idNew, FieldReference keeper) {
        // -5 marks a numbered entry
        if (idNew == -5)
            setNumbered(true);
        else{
            if(keeper.isDataField2()) {
               initIndex = idNew;
            }else {
            PivotItem3 item = keeper.getAbstractItem(idNew);
            replaceItem(indexInRecord, item);
           }
        }
    }

    /**
     * Each slot may be filled once; a slot that already holds a non-null item throws
     * AssertionError.
     */
    private void replaceItem(int idx, PivotItem3 item) {
        if (!getItem(idx).isNullItem())
            throw new AssertionError("We should only replace null items");
        valueFormats.setObject(idx, item);
    }

    /**
     * Inverse of setElement: gives the position of the slot's item, or -1 when
     * keeper.isDataField2() holds on a line whose type is not 0; a null slot throws
     * AssertionError.
     */
    public int getElement(int indexInRecord, FieldReference keeper) {
        int val;
        if (keeper.isDataField2()
                && !isBlank())
            val = -1;
        else{
        	if(getItem(indexInRecord) == null) throw new AssertionError();
           val = getItem(indexInRecord).getPosition();
       }
        // Only -1 becomes -5, so the -5 setElement took reads back; a numbered line whose item has
        // a real position returns that position.
        if (val == -1 && isNumbered())
            val = -5;

        return val;
    }

    
    public int getRepeatedItemsCount() {
        return getPosition2();
    }

    public int getDataFieldIndex() {
        return getSheetIndex();
    }

    
}
