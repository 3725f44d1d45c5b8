/*
 * init must be called for each cell before the getters are read. It resets all state, then returns
 * early and leaves the instance empty when the cell is outside the range body or the table has no
 * data items. Otherwise it sets the summary name and walks the cell's row field and column field,
 * collecting each real member's field, name, caption and packed-date flag. customItems,
 * fieldNames, valueCells and dateFlags share one index, and they are reordered together by legacy
 * new index.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;

/**
 * Collects the field names and item captions that apply to a cell of a
 * pivot range, together with the summary name of the data area.
 * The collected entries are sorted by the sort keys of their fields.
 * If the cell lies on a numbered or a custom-subtotalled grouped row,
 * the instance is flagged as a bad reference instead.
 */
public class PivotFieldSet extends CopyableBase implements PivotCacheView {
    // ------------------------------------------------------
    // Instance Members:
    // ------------------------------------------------------
    private PivotRangeImpl source;

    /**
     * Null until init reaches a cell that has data items, and it stays null after any early
     * return.
     */
    private MutableText summaryName;
    private ObjectArray2 fieldNames;
    /**
     * Kept in step with fieldNames, valueCells and dateFlags, so entry k in each of them describes
     * the same member.
     */
    private FieldReference.Array customItems;
    private ObjectArray2 valueCells;
    /**
     * Indexed by position in valueCells; only positions 0 to 49 exist.
     */
    private boolean[] dateFlags;
    private boolean badRef;

    // ------------------------------------------------------
    // Construction & Initialization:
    // ------------------------------------------------------
    public PivotFieldSet(PivotRangeImpl source) {
        this.source = source;
        this.fieldNames = new ObjectArray2(MutableText.class);
        this.valueCells = new ObjectArray2(CellValue.class);
        this.customItems = new FieldReference.Array();
    }

    /**
     * row and col arrive as absolute sheet positions and are made relative to the range's first
     * row and column before any axis lookup.
     */
    public void init(int row, int col) {
        fieldNames.clear();
        valueCells.clear();
        customItems.clear();
        // date flags are kept for at most 50 fields
        dateFlags = new boolean[50];
        summaryName = null;
        badRef = false;
        PivotTable pivotTable = source.getBodyEntrySet();
        AxisFields rowAreaSet = source.getRowAreaSet();
        AxisFields columnAreaSet = source.getColumnAreaSet();
        // A cell above or left of the range returns with no entries and badRef false.
        if (row < source.getFirstRow() || col < source.getFirstColumn())
            return;
        if (pivotTable.containsCell(row, col) == false)
            return;
        if (pivotTable.getDataItemCount() <= 0)
            return;
        // For example, a range starting at row 5 and a cell at row 8 give relative row 3.
        row = row - source.getFirstRow();
        col = col - source.getFirstColumn();
        PivotField2 rowPivotField = rowAreaSet.fieldAt(row);
        PivotField2 colPivotField = columnAreaSet.fieldAt(col);
        if (rowPivotField.isHidden())
            return;
        // With no row fields the data item is chosen by the row field's sheet index, and with no
        // column fields by the column field's. When both areas have fields, the name of data item
        // 0's source field is used.
        if (rowAreaSet.isEmpty())
            summaryName = pivotTable.getDataItem(rowPivotField.getSheetIndex()).getName();
        else if (columnAreaSet.isEmpty())
            summaryName = pivotTable.getDataItem(colPivotField.getSheetIndex()).getName();
        else
            summaryName = pivotTable.getDataItem(0).getSourceField().getName();

        // For a grouped row, the axis field at getRowCount() - 1 is checked: a hidden count other
        // than 1 or a custom subtotal type marks the cell a bad reference, and nothing is
        // collected.
        if (rowPivotField.isNumbered() ||
                (rowPivotField.isGroupedRow() &&
                        (((PivotField3) rowAreaSet.pivotFieldAt(rowPivotField.getRowCount() - 1)).getHiddenCount() != 1 ||
                                ((PivotField3) rowAreaSet.pivotFieldAt(rowPivotField.getRowCount() - 1)).getSubtotalType() == PivotFieldOptions.ESubtotalType.eCustom)) ||
                colPivotField.isNumbered() ||
                (colPivotField.isGroupedRow() &&
                        (((PivotField3) columnAreaSet.pivotFieldAt(colPivotField.getRowCount() - 1)).getHiddenCount() != 1 ||
                                ((PivotField3) columnAreaSet.pivotFieldAt(colPivotField.getRowCount() - 1)).getSubtotalType() == PivotFieldOptions.ESubtotalType.eCustom))
                ) {
            badRef = true;
            return;
        }

        // gather common names
        // a loop for x and for y
        PivotField2 field = rowPivotField;
        AxisFields set = rowAreaSet;
        // The first pass uses the row field against the row area and the second the column field
        // against the column area; a field not held by its set adds nothing.
        for (int j = 0; j < 2; ++j) {
            if (set.containsField(field))
                for (int i = 0; i < field.getRowCount(); ++i) {
                    PivotItem3 item = field.getItem(i);
                    // if it is not a real member skip it
                    if (item instanceof PivotItem2 && !item.isNullItem()) {
                        PivotItem2 pivotItem = (PivotItem2) item;
                        // The axis field is taken by the item's position i, so item i is paired
                        // with field i of the same set.
                        PivotField3 pivotField3 = (PivotField3)set.pivotFieldAt(i);
                        customItems.add(pivotField3);
                        fieldNames.add(pivotField3.getName());
                        CellValue cv = new CellValue();
                        pivotItem.fillCaption(cv);
                        if (pivotItem.getItemSource() != null && pivotItem.getItemSource() instanceof PackedDateValue)
                            dateFlags[valueCells.getSize()] = true;
                        valueCells.add(cv);
                    }
                }
            field = colPivotField;
            set = columnAreaSet;
        }
        // Marked after both collecting passes, and only on the path where entries were gathered.
        source.markLayoutDirty();

        // Bubble sort, ascending by getLegacyNewIndex. The strict less-than leaves equal keys in
        // their collected order, and each swap moves the entry in all four parallel collections.
        boolean swapped;
        int count = customItems.getSize();
        do {
            swapped = false;
            for (int m = 1; m < count; ++m) {
                if (customItems.getItemAt(m).getLegacyNewIndex() < customItems.getItemAt(m - 1).getLegacyNewIndex()) {
                    // swap
                    Object temp = customItems.getObject(m);
                    customItems.setObject(m, customItems.getObject(m - 1));
                    customItems.setObject(m - 1, temp);

                    temp = fieldNames.getObject(m);
                    fieldNames.setObject(m, fieldNames.getObject(m - 1));
                    fieldNames.setObject(m - 1, temp);

                    temp = valueCells.getObject(m);
                    valueCells.setObject(m, valueCells.getObject(m - 1));
                    valueCells.setObject(m - 1, temp);

                    boolean finished = dateFlags[m];
                    dateFlags[m] = dateFlags[m - 1];
                    dateFlags[m - 1] = finished;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    public MutableText getSummaryName() {
        return summaryName;
    }

    public int getNameCount() {
        return fieldNames.getSize();
    }

    public MutableText getFieldName(int index) {
        return (MutableText) fieldNames.getObject(index);
    }

    public CellValue getItemValue(int index) {
        return (CellValue) valueCells.getObject(index);
    }

    /**
     * Indices outside 0 to 49 give false instead of failing, and an index past the collected count
     * reads an unset false flag.
     */
    public boolean isDateTime(int i) {
        if (i >= 0 && i < 50)
            return dateFlags[i];
        return false;
    }

    public boolean isBadRef() {
        return badRef;
    }
}
