package pivot;

import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellValue2;

import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * The row or the column axis of a pivot range. It holds the fields placed on the axis, outer
 * field first, and the lines laid out along it: one line per row (or column) of the table body,
 * each naming the items of the axis fields it shows. The data field, when the range has more than
 * one data item, takes a position among the fields like any other.
 */
public class AxisFields extends PivotFieldBase {

    private final boolean rowAxis;

    private final PivotField2.Array lines = new PivotField2.Array();

    /**
     * Lines expected by a reader, preallocated before they are added.
     */
    private int expectedLineCount;

    protected AxisFields(PivotRangeImpl range, boolean rowAxis) {
        // The caption is the prompt shown in an empty axis.
        super(range, rowAxis ? 1073741889 : 1073741890);
        this.rowAxis = rowAxis;
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        return new AxisFields((PivotRangeImpl) getSheetContext().getDstCopy(context), rowAxis);
    }

    @Override
    protected void sharedCopy(ValueComparable source, CopyContext context) {
        AxisFields src = (AxisFields) source;
        expectedLineCount = src.expectedLineCount;
        super.sharedCopy(source, context);
        lines.copy(src.lines, context);
    }

    // ---------------------------------------------------------------- fields

    protected boolean isRowAxis() {
        return rowAxis;
    }

    @Override
    protected short getFieldType() {
        return (short) (rowAxis ? 1 : 2);
    }

    public void add(FieldReference field) {
        try {
            addField(field);
        } catch (SheetException e) {
            throw new IllegalStateException(e);
        }
    }

    protected int getCount() {
        return getItemCount2();
    }

    protected int getFieldCount() {
        return getItemCount2();
    }

    protected boolean hasFields() {
        return getItemCount2() > 0;
    }

    public boolean isEmpty() {
        return getItemCount2() == 0;
    }

    protected FieldReference getItem(int index) {
        return getField(index);
    }

    protected FieldReference getItemAt(int index) {
        return getField(index);
    }

    protected FieldReference getFieldAt(int index) {
        return getField(index);
    }

    protected FieldReference pivotFieldAt(int index) {
        return getField(index);
    }

    /**
     * The data area of the range, which owns the data field placed on an axis.
     */
    protected PivotTable getField() {
        return getSheetContext().getBodyEntrySet();
    }

    /**
     * Position of the data field among the axis fields, or -1 when it is not on this axis.
     */
    protected int getDataFieldPosition() {
        return findItemIndex();
    }

    protected boolean hasDataField() {
        return getDataFieldPosition() >= 0;
    }

    protected boolean containsDataField() {
        return hasDataField();
    }

    /**
     * True when the data items share the lines of this axis instead of getting one line each,
     * which is the case when the data field is not on this axis.
     */
    protected boolean isDataCombined() {
        return !hasDataField();
    }

    @Override
    protected FieldReference createField(int areaType, int position) {
        return getSheetContext().getFieldAt(position);
    }

    /**
     * Number of fields on the axis, which is also the number of header rows (or columns) its
     * items take.
     */
    protected int getOffset() {
        return getItemCount2();
    }

    protected FieldReference getEntryItemAt(int index) {
        return getField(index);
    }

    protected void setFieldCount(int count) {
        preallocateFields(count);
    }

    protected boolean isCompact() {
        return getSheetContext().isCompact();
    }

    // ---------------------------------------------------------------- lines

    protected void setLineCount(int count) {
        expectedLineCount = count;
        lines.preAllocate(count);
    }

    /**
     * Appends a line of the given type that repeats the first repeatCount items of the line
     * before it and holds itemCount items in all.
     */
    protected PivotField2 addLine(short repeatCount, short itemType, int itemCount) {
        PivotField2 line = new PivotField2(repeatCount, itemType, itemCount);
        lines.add(line);
        return line;
    }

    /**
     * Appends an empty line of the given type, to be filled item by item.
     */
    protected PivotField2 makeLineItem(short itemType) {
        return addLine((short) 0, itemType, getItemCount2());
    }

    protected PivotField2 getLine(int index) {
        return index >= 0 && index < lines.getSize() ? lines.getItem(index) : null;
    }

    protected PivotField2 fieldAt(int index) {
        return getLine(index);
    }

    protected PivotField2 getRowAt(int index) {
        return getLine(index);
    }

    protected PivotField2 getLineItem(int index) {
        return getLine(index);
    }

    protected int size() {
        return lines.getSize();
    }

    protected PivotField2 getEntryAt(int index) {
        return getLine(index);
    }

    /**
     * Index of the first line the area covers, counted from the first body row (or column).
     */
    protected int getFirstLineIndex(CellArea area) {
        PivotRangeImpl range = getSheetContext();
        int index = rowAxis ? area.getRow1() - range.getFirstDataRow() : area.getCol1() - range.getFirstDataColumn();
        return Math.max(index, 0);
    }

    /**
     * Index of the last line the area covers.
     */
    protected int getLastLineIndex(CellArea area) {
        PivotRangeImpl range = getSheetContext();
        int index = rowAxis ? area.getRow2() - range.getFirstDataRow() : area.getCol2() - range.getFirstDataColumn();
        return Math.min(index, lines.getSize() - 1);
    }

    protected int getLineCount() {
        return lines.getSize();
    }

    protected int getLineItemCount() {
        return lines.getSize();
    }

    protected void clearLines() {
        lines.clear();
    }

    /**
     * Lines that take a row (or column) of the sheet: all but the hidden ones.
     */
    protected int getVisibleLineCount() {
        int count = 0;
        for (int i = lines.getSize(); --i >= 0;) {
            if (isVisibleLine(lines.getItem(i)))
                count++;
        }
        return count;
    }

    protected boolean isVisibleLine(PivotField2 line) {
        return !line.isHidden();
    }

    /**
     * A data line shows the values of the items it names; subtotal, grand total and blank lines
     * do not.
     */
    protected boolean isDataLine(PivotField2 line) {
        return !line.isTerminal() && !line.isGroupedRow() && !line.isNumbered() && !line.isHidden() && !line.isBlank();
    }

    protected boolean isSubtotalLine(PivotField2 line) {
        return line.isGroupedRow() || line.isNumbered();
    }

    /**
     * True when one of the lines shows items of the given line's field in the same order.
     */
    protected boolean containsField(PivotField2 field) {
        for (int i = lines.getSize(); --i >= 0;) {
            if (lines.getItem(i) == field)
                return true;
        }
        return false;
    }

    /**
     * Index of the line at a cell of the body: the row on the row axis, the column on the column
     * axis, counted from the first data row or column.
     */
    protected int getLineIndex(int row, int col) {
        PivotRangeImpl range = getSheetContext();
        int index = rowAxis ? row - range.getFirstDataRow() : col - range.getFirstDataColumn();
        return index >= 0 && index < lines.getSize() ? index : -1;
    }

    /**
     * The field whose label or item is shown at the cell, or null.
     */
    protected FieldReference findField(int row, int col) {
        int line = getLineIndex(row, col);
        if (line < 0)
            return null;
        PivotRangeImpl range = getSheetContext();
        int level = rowAxis ? col - range.getFirstColIndex() : row - range.getFirstHeaderRow();
        return level >= 0 && level < getItemCount2() ? getField(level) : null;
    }

    /**
     * The item a line shows for the field at the given level. A line names only the items from
     * its first changed level on; the outer ones repeat those of the lines before it.
     */
    private PivotItem3 itemAt(int lineIndex, int level) {
        for (int j = lineIndex; j >= 0 && j < lines.getSize(); j--) {
            PivotField2 line = lines.getItem(j);
            if (level >= line.getPosition2() && level < line.getItemCount())
                return line.getItem(level);
        }
        return null;
    }

    /**
     * The item the line shows for the field, or null when the field is not on this axis.
     */
    protected PivotItem3 getLineItem(FieldReference field, int lineIndex) {
        int level = indexOfField(field);
        return level >= 0 && lineIndex >= 0 ? itemAt(lineIndex, level) : null;
    }

    /**
     * The item of the field on the given line.
     */
    protected PivotItem2 findLastItem(FieldReference field, int lineIndex) {
        int level = indexOfField(field);
        if (level < 0 || lineIndex < 0)
            return null;
        PivotItem3 item = itemAt(lineIndex, level);
        return item instanceof PivotItem2 ? (PivotItem2) item : null;
    }

    /**
     * The first item of the field after the one on the given line.
     */
    protected PivotItem2 findNextItem(FieldReference field, int lineIndex) {
        int level = indexOfField(field);
        if (level < 0 || lineIndex < 0)
            return null;
        PivotItem3 current = itemAt(lineIndex, level);
        for (int j = lineIndex + 1; j < lines.getSize(); j++) {
            PivotItem3 item = itemAt(j, level);
            if (item != current && item instanceof PivotItem2)
                return (PivotItem2) item;
        }
        return null;
    }

    /**
     * The last item of the field before the one on the given line.
     */
    protected PivotItem2 findPreviousItem(FieldReference field, int lineIndex) {
        int level = indexOfField(field);
        if (level < 0 || lineIndex < 0)
            return null;
        PivotItem3 current = itemAt(lineIndex, level);
        for (int j = lineIndex - 1; j >= 0; j--) {
            PivotItem3 item = itemAt(j, level);
            if (item != current && item instanceof PivotItem2)
                return (PivotItem2) item;
        }
        return null;
    }

    // ---------------------------------------------------------------- areas

    @Override
    protected LayoutInfo getLayoutInfo(int index) {
        CellRange2 area = getSelectionArea();
        return newLayoutInfo(area, getItemCount2() > 0, 0, rowAxis ? index : 0, rowAxis ? 0 : index, false);
    }

    @Override
    protected int getLayoutCount() {
        return getItemCount2() > 0 ? 1 : 0;
    }

    @Override
    protected void applyArea(PivotSelection selection, CellArea area) {
        // Each field label fully inside the area gets a title rule of its own.
        for (int i = 0; i < getItemCount2(); i++) {
            CellRange2 label = labelArea(i);
            if (label != null && area.contains(label))
                selection.addRule(PivotRule.createFieldTitleRule(getSheetContext(), getField(i)));
        }
        if (area.contains(getSelectionArea()))
            selection.addRule(PivotRule.createDataItemsRule(getSheetContext(), false, false));
    }

    /**
     * Cells holding the items of field i: a column of the row axis or a row of the column axis.
     */
    private CellRange2 labelArea(int i) {
        CellRange2 sel = getSelectionArea();
        if (sel.getRow1() < 0)
            return null;
        return rowAxis ? new CellRange2(sel.getRow1(), sel.getCol1() + i, sel.getRow2(), sel.getCol1() + i)
                : new CellRange2(sel.getRow1() + i, sel.getCol1(), sel.getRow1() + i, sel.getCol2());
    }

    @Override
    protected void refresh() {
        getSheetContext().markLayoutDirty();
    }

    @Override
    protected FieldReference getFieldAt(int row, int col) {
        return findField(row, col);
    }

    @Override
    protected boolean intersects(CellArea area) {
        return intersectsSelection(area);
    }

    @Override
    protected boolean contains(CellArea area) {
        return getSelectionArea().getRow1() >= 0 && getSelectionArea().contains(area);
    }

    @Override
    protected boolean isTitleArea(CellArea area) {
        return false;
    }

    @Override
    protected int getLastFieldIndex(CellArea area) {
        for (int i = getItemCount2(); --i >= 0;) {
            CellRange2 label = labelArea(i);
            if (label != null && area.intersects(label))
                return i;
        }
        return -1;
    }

    @Override
    protected int getFirstFieldIndex(CellArea area) {
        for (int i = 0; i < getItemCount2(); i++) {
            CellRange2 label = labelArea(i);
            if (label != null && area.intersects(label))
                return i;
        }
        return -1;
    }

    /**
     * Axis items may be moved only within the axis area.
     */
    @Override
    protected boolean checkRange(int newRow, int newCol, int endRow, int endCol) throws PivotException {
        CellRange2 sel = getSelectionArea();
        if (!sel.contains(newRow, newCol) || !sel.contains(endRow, endCol))
            throw new PivotException(PivotException.eCannotChangeThisPart);
        return true;
    }

    /**
     * Typing over an item cell renames the item shown there.
     */
    @Override
    protected boolean applyValue(int oldRow, int oldCol, CellValue2 info) throws SheetException {
        FieldReference field = findField(oldRow, oldCol);
        if (!(field instanceof PivotField3))
            return false;
        if (info.isFormula())
            throw new PivotException(PivotException.eNoFormulasAllowed);
        PivotItem2 item = ((PivotField3) field).findCacheItem();
        if (item == null)
            throw new PivotException(PivotException.eNotAnItem);
        MutableText text = getScratchArea();
        info.getValue().getText(text, getSheetContext().getBookGroup());
        if (text.isEmpty())
            throw new PivotException(PivotException.eNoNullName);
        item.setName(text);
        return true;
    }
}
