/*
 * Keeps the ordered list of value entries for a pivot range and writes the table body onto the
 * sheet. The edit methods (insertField, removeField, insertDataItem, removeDataItem) keep
 * subtotalItems in step with the range's data field. That field joins an axis when a second entry
 * appears and leaves it when only one remains. resetSelection derives the selection, header and
 * cacheRange rectangles, which hit-testing, applyArea and checkRange read later. refresh walks the
 * visible row and column lines, gets each raw or total value from the PivotCalculator through
 * compareCells, applies the entry's show-as transform and stores the value with a format.
 * calculate and the propagate methods drive the calculator for calculated items through scratch
 * fields that are valid only during those passes.
 */
package pivot;

import app.sheet.CellArea;
import app.sheet.CellFormat;
import app.sheet.CellRange2;
import app.sheet.CellEntry;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.TypedReference;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * Acts as the field area that holds the value entries. The inner DataField class is the field
 * object for these entries on an axis, and it forwards item lookups back to this outer table.
 */
public class PivotTable extends PivotFieldBase implements TypedReference {
    // Results used for totals whose function cannot be computed, indexed by line type.
    private static CellValue[] errorValues = new CellValue[13];
    /**
     * A shared constant that compareCells copies into its target. It is never written to after the
     * static block, so changing it would change every total that falls back to it.
     */
    private static CellValue zeroValue = new CellValue();
    /**
     * Set in the static block to error code 2 and placed in several errorValues slots. Like
     * zeroValue, it is read only as a copy source.
     */
    private static CellValue valueError;

    /**
     * Scratch rectangle kept as a field so applyArea can reuse it for the overlap of a selected
     * area with cacheRange on every call.
     */
    private final CellRange2 intersection = new CellRange2();
    /**
     * The row and column line whose calculator values propagateCell and propagateRow spread.
     * addCrossRules and addRowTree compare against them so the anchor does not merge into itself.
     */
    private PivotField2 anchorRow;
    private PivotField2 anchorCol;
    /**
     * Item tuple that locateItem fills and searches with. calculate allocates it, sized to the
     * larger field count of its axes, and sets it back to null when it finishes, so it exists only
     * during that pass.
     */
    private PivotItem3[] itemBuffer;
    /**
     * Per-line flags set by flagCalculatedFields, true when any item on that line has its
     * calculated bit. calculate creates and clears both arrays, and findRule reads them through
     * applyCellRule within that pass.
     */
    private boolean[] rowFlags;
    private boolean[] colFlags;
    /**
     * calculate clears this before each applyCellRule call. It is read back through
     * isCreateTopLeftRule.
     */
    private boolean createTopLeftRule;
    /**
     * Set and read through setCircularReference and setDirty, which both write this single flag.
     */
    private boolean circularReference;
    /**
     * Scratch values created on the first refresh that has entries and reused afterwards.
     * resultValue receives each cell's value and writeCellValueToSheet reads it. operandValue
     * receives the base, total or comparison cell that the show-as transforms combine with it.
     */
    private CellValue resultValue;
    private CellValue operandValue;
    /**
     * Holds the aggregated values per row level and column level. compareCells, fillFromItem and
     * the propagate and calculate passes all read or update it.
     */
    private final PivotCalculator calculator;
    /**
     * Built by resetSelection. selectionLayout spans the selection area, and getLayoutInfo returns
     * it for every index except 1.
     */
    private LayoutInfo selectionLayout;
    /**
     * Covers the header rows above the body. It is null when the range has no data header, and
     * getLayoutCount then reports one layout instead of two.
     */
    private LayoutInfo boundsLayout;
    /**
     * Top-left rectangle consulted by applyArea. resetSelection sets it to null when there are two
     * or more entries and no column fields, and otherwise recomputes it in place.
     */
    private CellRange2 cacheRange;
    /**
     * Created on the first findRule call from the cache and kept for later calls.
     */
    SupersedeList.LastRelevantEvaluator lastEvaluator;
    /**
     * The entries in display order. A position in this list is the index used by getDataItem, by a
     * keyed line's getSheetIndex and by the DataField items.
     */
    private final DA.Array subtotalItems;

    /**
     * Passes the range and a fixed code to the base class, then builds the calculator on the
     * context the base class now holds.
     */
    PivotTable(PivotRangeImpl pivotRangeImpl) {
        super(pivotRangeImpl, 1073741892);
        calculator = new PivotCalculator(getSheetContext());
        subtotalItems = new DA.Array();
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext copyContext) {
        return new PivotTable((PivotRangeImpl) getSheetContext().getDstCopy(copyContext));
    }

    @Override
    protected void sharedCopy(ValueComparable valueComparable, CopyContext copyContext) {
        // Copies the entry list from the source table using the same copy context, then lets the
        // base class copy its own state.
        PivotTable pivotTable = (PivotTable) valueComparable;
        this.subtotalItems.copy(pivotTable.subtotalItems, copyContext);
        super.sharedCopy(valueComparable, copyContext);
    }

    protected boolean isCreateTopLeftRule() {
        return this.createTopLeftRule;
    }

    protected void setCreateTopLeftRule(boolean isRule) {
        this.createTopLeftRule = isRule;
    }

    @Override
    protected void resetSelection() throws SheetException {
        super.resetSelection();
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        CellRange2 boundsRange = pivotRangeImpl.getBounds();
        setExtent(pivotRangeImpl.getRowEnd(), pivotRangeImpl.getColEnd(), boundsRange.getRow2(), boundsRange.getCol2());
        setSelectionArea(boundsRange.getRow1(), boundsRange.getCol1(), boundsRange.getRow2(), boundsRange.getCol2());
        this.selectionLayout = createLayout(getSelectionArea(), false, 0, 0, 0, false);
        int nDataItemCount = getDataItemCount();
        if (pivotRangeImpl.hasDataHeader()) {
            int nColFields = pivotRangeImpl.getColumnAreaSet().getFieldCount();
            int nRowFields = pivotRangeImpl.getRowAreaSet().getFieldCount();
            // Extra header rows above the first bounds row. With 3 column fields and some row
            // fields this is 3 - 1 = 2. With 3 column fields and no row fields it is 3. With no
            // column fields it is 0.
            int nComputeHeaderHeight = nColFields != 0 ? nColFields - (nRowFields != 0 ? 1 : 0) : 0;
            this.boundsLayout = createRangeLayout(boundsRange.getRow1(), boundsRange.getCol1(), boundsRange.getRow1() + nComputeHeaderHeight, pivotRangeImpl.getColEnd() - 1, false, 0, 0, 0, false);
            // With one entry the top-left bounds cell becomes the title cell, and refresh later
            // writes that entry's name there.
            if (nDataItemCount == 1) {
                setTitleCell(boundsRange.getRow1(), boundsRange.getCol1());
            }
        } else {
            this.boundsLayout = null;
        }
        int nColFields2 = pivotRangeImpl.getColumnAreaSet().getFieldCount();
        int nRowFields2 = pivotRangeImpl.getRowAreaSet().getFieldCount();
        // cacheRange is dropped when two or more entries sit with no column fields. applyArea then
        // adds no top-left rule.
        if (nDataItemCount >= 2 && nColFields2 <= 0) {
            this.cacheRange = null;
        } else {
            // An existing rectangle is reused and overwritten in place, not reallocated.
            if (this.cacheRange == null) {
                this.cacheRange = new CellRange2();
            }
            this.cacheRange.setRow1(boundsRange.getRow1());
            this.cacheRange.setCol1(boundsRange.getCol1());
            // The bottom row is one row above rowEnd when there are no row fields and two rows
            // above it otherwise. With rowEnd 20 this gives 19 or 18. intersects uses the same
            // formula.
            this.cacheRange.setRow2(pivotRangeImpl.getRowEnd() - (nRowFields2 <= 0 ? 1 : 2));
            this.cacheRange.setCol2(pivotRangeImpl.getColEnd() - 1);
        }
    }

    @Override
    protected LayoutInfo getLayoutInfo(int nLayout) {
        // Index 1 selects the header layout, and any other index, including 0, selects the
        // selection layout.
        return nLayout != 1 ? this.selectionLayout : this.boundsLayout;
    }

    @Override
    protected int getLayoutCount() {
        // Two layouts exist only while a data header exists.
        return this.boundsLayout != null ? 2 : 1;
    }

    @Override
    protected FieldReference getFieldAt(int nRow, int nCol) {
        int nDataItemCount = getDataItemCount();
        if (this.boundsLayout != null && this.boundsLayout.getSelectionCopy().contains(nRow, nCol)) {
            if (nDataItemCount == 1) {
                return getDataField().getItemAt(0);
            }
        } else if (this.selectionLayout.getSelectionCopy().contains(nRow, nCol)) {
            if (nDataItemCount == 1) {
                return getDataItem(0);
            }
            if (nDataItemCount > 1) {
                // The data field's area is cast to AxisFields here, so with several entries the
                // data field is expected to sit on an axis.
                return ((AxisFields) getDataField().getArea()).findField(nRow, nCol);
            }
        } else if (!getSheetContext().hasDataHeader()) {
            // Without a header the entries run left to right from the column area's first column.
            // If that area starts at column 3, column 5 maps to entry 2.
            DA dataItem = getDataItem(nCol - getSheetContext().getColumnAreaSet().getSelectionArea().getCol1());
            if (dataItem != null) {
                return dataItem;
            }
        }
        return null;
    }

    @Override
    protected void addField(FieldReference fieldReference) throws SheetException {
        // Marks the field drag-to-row only after the base class has added it.
        super.addField(fieldReference);
        fieldReference.setDragToRow(true);
    }

    @Override
    protected void insertField(PivotFieldBase pivotFieldBase, FieldReference fieldReference, int i, boolean b) throws SheetException {
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        // While the cache has calculated items, a field already placed in another area, or already
        // used as a value source, is rejected with eTwiceEnteredFieldsAndCalcItems.
        if (pivotRangeImpl.getCache().getCalcItemCount() > 0) {
            if (fieldReference.getArea() != null && fieldReference.getArea() != pivotFieldBase) {
                throw new PivotTableException(PivotTableException.eTwiceEnteredFieldsAndCalcItems);
            }
            for (int k = 0; k < getDataItemCount(); k++) {
                if (fieldReference == getDataItem(k).getSourceField()) {
                    throw new PivotTableException(PivotTableException.eTwiceEnteredFieldsAndCalcItems);
                }
            }
        }
        // The data field itself is never an entry, so placing it here changes nothing in
        // subtotalItems.
        if (fieldReference.isDataField()) {
            return;
        }
        // An out-of-range position, negative or past the end, is treated as the end. With 3
        // entries, i = 7 or i = -1 becomes 3.
        if (i > this.subtotalItems.getSize() || i < 0) {
            i = this.subtotalItems.getSize();
        }
        DA subtotalItem;
        // A summary reference is already an entry and is only moved. Any other field is detached
        // from its old area and wrapped in a new entry, which createDataItem appends at the end.
        if (fieldReference.isSummary()) {
            subtotalItem = (DA) fieldReference;
        } else {
            if (pivotFieldBase != null && pivotFieldBase != this) {
                pivotFieldBase.removeField(fieldReference, false);
            }
            subtotalItem = createDataItem((PivotField3) fieldReference);
            // The data field enters the default data axis at the moment a second entry appears.
            // removeField and removeDataItem take it out again when one remains.
            if (getDataItemCount() == 2) {
                pivotRangeImpl.getDefaultDataAxis().insertField(null, getDataField(), pivotRangeImpl.getDataPosition());
            }
        }
        // The entry is already in the list, so it is removed and reinserted. An end target is
        // moved back one because the list shrinks by one first. With 3 entries, target 3 becomes
        // 2, and after removal insert(…, 2) places it last.
        if (indexOfItem(subtotalItem) != i) {
            if (i == this.subtotalItems.getSize()) {
                i--;
            }
            this.subtotalItems.remove(subtotalItem);
            this.subtotalItems.insert(subtotalItem, i);
        }
        fieldReference.setDragToRow(true);
        if (b) {
            fieldReference.onDelete();
        }
        // Marks the whole range changed so the next refresh recomputes every cell.
        pivotRangeImpl.markAllChanged();
    }

    @Override
    protected void removeField(FieldReference fieldReference, boolean delete) throws SheetException {
        if (!fieldReference.isSummary()) {
            super.removeField(fieldReference, false);
            fieldReference.setDragToRow(false);
            boolean removedItem = false;
            int nDataItemCount = getDataItemCount();
            // Walks from the end so that removing an entry does not shift the indexes still to be
            // visited.
            while (--nDataItemCount >= 0) {
                DA item = this.subtotalItems.getItem(nDataItemCount);
                if (item.getSourceField() == fieldReference) {
                    removedItem = true;
                    this.subtotalItems.remove(item);
                }
            }
            // Once a single entry is left, the data field is removed from its axis. This mirrors
            // insertField, which adds it when the second entry appears.
            if (removedItem && this.subtotalItems.getSize() == 1) {
                DataField dataField = getDataField();
                dataField.getArea().removeField(dataField, true);
            }
        } else {
            removeDataItem((DA) fieldReference);
        }
        if (delete) {
            fieldReference.onDelete();
        }
    }

    @Override
    protected boolean isLineArea(CellArea cellArea) {
        return contains(cellArea);
    }

    @Override
    protected boolean intersects(CellArea cellArea) {
        // Uses the same rectangle that resetSelection stores in cacheRange, but builds a new one
        // on each call so it also works while cacheRange is null.
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        CellRange2 cellRange = new CellRange2(pivotRangeImpl.getBounds().getRow1(), pivotRangeImpl.getBounds().getCol1(), pivotRangeImpl.getRowEnd() - (pivotRangeImpl.getRowAreaSet().getFieldCount() <= 0 ? 1 : 2), pivotRangeImpl.getColEnd() - 1);
        return cellArea.intersects(cellRange);
    }

    @Override
    protected boolean isTitleArea(CellArea cellArea) {
        return false;
    }

    @Override
    protected boolean contains(CellArea cellArea) {
        // With a data header, only the single top-left bounds cell with exactly one entry counts.
        // Without a header, any area inside the column area's selection counts.
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        if (pivotRangeImpl.hasDataHeader()) {
            return getDataItemCount() == 1 && cellArea.getRow1() == getSheetContext().getBounds().getRow1() && cellArea.getCol1() == getSheetContext().getBounds().getCol1() && cellArea.getNrRows() == 1 && cellArea.getNrCols() == 1;
        }
        return pivotRangeImpl.getColumnAreaSet().getSelectionArea().contains(cellArea);
    }

    @Override
    protected int getFirstFieldIndex(CellArea cellArea) {
        // With a header, the first and last field index both collapse to 0.
        if (getSheetContext().hasDataHeader()) {
            return 0;
        }
        // Offset from the column area's first column, clamped at 0. With the area starting at
        // column 4, an area starting at column 2 gives max(0, -2) = 0.
        return Math.max(0, cellArea.getCol1() - getSheetContext().getColumnAreaSet().getSelectionArea().getCol1());
    }

    @Override
    protected int getLastFieldIndex(CellArea cellArea) {
        if (getSheetContext().hasDataHeader()) {
            return 0;
        }
        // Clamped to the last entry. With the area starting at column 4 and 3 entries, an area
        // ending at column 9 gives min(2, 5) = 2.
        return Math.min(getDataItemCount() - 1, cellArea.getCol2() - getSheetContext().getColumnAreaSet().getSelectionArea().getCol1());
    }

    @Override
    protected FieldReference getField(int i) {
        return this.subtotalItems.getItem(i);
    }

    protected final DataField getDataField() {
        return getSheetContext().getDataField();
    }

    protected DA createDataItem(PivotField3 pivotField3) throws SheetException {
        // Picks entry type 0 when the cache field has neither string items nor mixed items, and
        // type 1 otherwise. It passes index 0 and no name, so uniqueItemName builds the default
        // name.
        CacheField t = pivotField3.getCacheField();
        return insertDataItem(pivotField3, !t.hasStringItems() && !t.hasMixedItems() ? (short) 0 : (short) 1, 0, null);
    }

    /**
     * Builds a name not yet used by another entry and returns it. A passed-in name is changed in
     * place. Without one, the range's summary name format for the type is applied to the field
     * name. If that name exists, digits are appended from 2: "Sum of X", then "Sum of X2", then
     * "Sum of X3", until findIndexByName returns -1.
     */
    protected MutableText uniqueItemName(PivotField3 pivotField3, short type, MutableText name) {
        if (name == null) {
            name = new MutableText(ResourceLoader.formatString(getSheetContext().getSummaryNameFormat(type), pivotField3.getName().toString()));
        }
        // The scratch area keeps the base name so each retry starts from it, not from the previous
        // numbered attempt.
        MutableText scratchArea = getScratchArea();
        scratchArea.copy(name);
        int nCount = 1;
        int nFound = 0;
        while (nFound != -1) {
            if (nCount > 1) {
                name.copy(scratchArea);
                name.append(nCount);
            }
            nFound = this.subtotalItems.findIndexByName(name);
            nCount++;
        }
        return name;
    }

    protected DA insertDataItem(PivotField3 pivotField3, short type, int i, MutableText name) throws SheetException {
        // The source field is added to this area first if it is not already there, so
        // removeDataItem can later drop it when its last entry goes.
        if (indexOfField(pivotField3) < 0) {
            addField((FieldReference) pivotField3);
        }
        MutableText uniqueName = uniqueItemName(pivotField3, type, name);
        // The new entry is appended at the end whatever i is. i only goes to the entry's
        // constructor, and insertField does any reordering.
        DA subtotalItem = new DA(pivotField3, type, i, uniqueName);
        storeDataItem(subtotalItem);
        return subtotalItem;
    }

    private void storeDataItem(DA subtotalItem) {
        this.subtotalItems.add(subtotalItem);
    }

    protected void removeDataItem(DA subtotalItem) throws SheetException {
        // The entry leaves the list before its listeners are told, so they see the list without
        // it.
        this.subtotalItems.remove(subtotalItem);
        subtotalItem.notifyListeners();
        boolean fieldStillUsed = false;
        PivotField3 sourceField = subtotalItem.getSourceField();
        int c = getDataItemCount();
        // The source field stays in the area while another entry still uses it. Otherwise it is
        // removed and deleted through removeField.
        for (int i = 0; i < c; i++) {
            if (getDataItem(i).getSourceField() == sourceField) {
                fieldStillUsed = true;
                break;
            }
        }
        if (!fieldStillUsed) {
            removeField(sourceField, true);
        }
        // The data field leaves its axis when exactly one entry remains.
        if (this.subtotalItems.getSize() == 1) {
            DataField dataField = getDataField();
            dataField.getArea().removeField(dataField, true);
        }
    }

    protected DA getDataItem(int nIndex) {
        return (DA) this.subtotalItems.getObject(nIndex);
    }

    protected int indexOfItem(FieldReference fieldReference) {
        return this.subtotalItems.find(fieldReference);
    }

    protected DataField getValuesField() {
        return getDataField();
    }

    protected int getSummaryCount() {
        return getDataItemCount();
    }

    protected DA getSummary(int index) {
        return getDataItem(index);
    }

    protected int getCount() {
        return getDataItemCount();
    }

    protected int getDataFieldCount() {
        return getDataItemCount();
    }

    protected int getDataItemCount() {
        return this.subtotalItems.getSize();
    }

    protected int indexOfName(MutableText name) {
        return this.subtotalItems.findIndexByName(name);
    }

    protected int lastIndexOfName(MutableText name) {
        // Scans from the last entry backwards and compares the name against each entry's source
        // field name, not the entry's own name. It takes the shared context for the comparison
        // from the first entry it checks. It returns -1 when nothing matches or the list is empty.
        SharedContext sharedContext = null;
        int k = getDataItemCount();
        while (k > 0) {
            k--;
            DA subtotalItemR = getDataItem(k);
            PivotField3 pivotField = subtotalItemR.getSourceField();
            if (sharedContext == null) {
                sharedContext = subtotalItemR.getSourceField().getPivotRange().getSharedContext();
            }
            if (pivotField.getName().compare(sharedContext, name, true) == 0) {
                return k;
            }
        }
        return -1;
    }

    protected void moveDataItem(int from, int to) {
        // DA.Array.move takes the target first, then the source and a count of 1.
        this.subtotalItems.move(to, from, 1);
    }

    @Override
    protected void resetItemIndexes() {
        // Resets the list's pending index mapping. resetLayout and setLayout do the same before
        // they reconfigure the calculator.
        this.subtotalItems.setNewIndexToIdentity();
    }

    protected final void resetLayout() throws PivotException {
        this.subtotalItems.setNewIndexToIdentity();
        // A null orientation sets up the calculator with no axis. setLayout passes a real axis
        // instead.
        this.calculator.setup(null);
    }

    protected final void setLayout(AxisFields orientation) throws PivotException {
        this.subtotalItems.setNewIndexToIdentity();
        this.calculator.setup(orientation);
    }

    @Override
    protected boolean isSelectionLocked() {
        return true;
    }

    @Override
    protected short getFieldType() {
        return 4;
    }

    @Override
    protected boolean containsCell(int nRow, int nCol) {
        // Header cells belong to this area in addition to whatever the base class accepts.
        return isBoundsCell(nRow, nCol) || super.containsCell(nRow, nCol);
    }

    protected boolean isBoundsCell(int nRow, int nCol) {
        return this.boundsLayout != null && this.boundsLayout.getSelectionCopy().contains(nRow, nCol);
    }

    @Override
    protected void refresh() {
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        CellFormatCache formatCache = pivotRangeImpl.getFormatCache();
        int nDataItemCount = getDataItemCount();
        // With no entries the body area is cleared, and only the header loop below can still run.
        if (nDataItemCount <= 0) {
            pivotRangeImpl.clearArea((CellArea) getClearArea());
        } else {
            Sheet sheet = getSheet();
            if (this.resultValue == null) {
                this.resultValue = new CellValue();
                this.operandValue = new CellValue();
            }
            AxisFields rowAxis = pivotRangeImpl.getRowAreaSet();
            AxisFields colAxis = pivotRangeImpl.getColumnAreaSet();
            // The visible line counts bound the loops. The full line counts locate the trailing
            // total lines used by show-as types 5 to 8.
            int rowLineCount = rowAxis.getVisibleLineCount();
            int colLineCount = colAxis.getVisibleLineCount();
            int rowTotalCount = rowAxis.getLineCount();
            int colTotalCount = colAxis.getLineCount();
            // The body: the clear area set from the first data row and column.
            CellRange2 area = getClearArea();
            // Show-as settings are read once per entry so the cell loop only indexes arrays. Only
            // types 1 to 4 use a base field, and type 4 needs no base item.
            int[] showAsTypes = new int[nDataItemCount];
            PivotField3[] baseFields = new PivotField3[nDataItemCount];
            PivotFieldBase[] baseAreas = new PivotFieldBase[nDataItemCount];
            int[] baseItemIndexes = new int[nDataItemCount];
            PivotItem2[] baseItems = new PivotItem2[nDataItemCount];
            int[] basePositions = new int[nDataItemCount];
            for (int kk = 0; kk < nDataItemCount; kk++) {
                DA item = getDataItem(kk);
                int type = showAsTypes[kk] = item.getShowDataAs();
                if (type == 1 || type == 3 || type == 2 || type == 4) {
                    baseFields[kk] = item.getBaseFieldRef();
                    baseAreas[kk] = baseFields[kk].getArea();
                    // basePositions is filled only when the base field sits on an axis. Otherwise
                    // it stays 0, and the later baseArea checks yield ERROR_NA.
                    if (baseAreas[kk] instanceof AxisFields) {
                        basePositions[kk] = baseAreas[kk].indexOfField(baseFields[kk]);
                    }
                    if (type != 4) {
                        baseItemIndexes[kk] = item.getBaseItemIndex();
                        baseItems[kk] = item.getBaseItemRef();
                    }
                }
            }
            // The current entry starts as entry 0 and is not reset per cell. A keyed row switches
            // it for its cells, a keyed column overrides that, and the choice carries on to later
            // cells until the next keyed line.
            int dataIndex = 0;
            DA dataItem = getDataItem(0);
            int showAs = showAsTypes[0];
            PivotField3 baseField = baseFields[0];
            PivotFieldBase baseArea = baseAreas[0];
            int baseItemIndex = baseItemIndexes[0];
            PivotItem2 baseItem = baseItems[0];
            int basePosition = basePositions[0];
            for (int row = 0; row < rowLineCount; row++) {
                int sheetRow = area.getRow1() + row;
                // Rows past this fixed limit are not written. The column check below does the same
                // with its own limit.
                if (sheetRow <= 1073741823) {
                    PivotField2 rowLine = rowAxis.getLine(row);
                    if (!rowLine.isSkipped()) {
                        int rowLevel = rowLine.getLevel();
                        if (rowLevel != -1 && rowLine.isKeyed()) {
                            dataIndex = rowLine.getSheetIndex();
                            dataItem = getDataItem(dataIndex);
                            showAs = showAsTypes[dataIndex];
                            baseField = baseFields[dataIndex];
                            baseArea = baseAreas[dataIndex];
                            basePosition = basePositions[dataIndex];
                            baseItemIndex = baseItemIndexes[dataIndex];
                            baseItem = baseItems[dataIndex];
                        }
                        for (int col = 0; col < colLineCount; col++) {
                            int sheetCol = area.getCol1() + col;
                            if (sheetCol <= 32767) {
                                PivotField2 colLine = colAxis.getLine(col);
                                if (!colLine.isSkipped()) {
                                    // Either line at level -1 has no calculator data, so the cell
                                    // gets a blank with the format at that position.
                                    if (rowLevel != -1 && colLine.getLevel() != -1) {
                                        if (colLine.isKeyed()) {
                                            dataIndex = colLine.getSheetIndex();
                                            dataItem = getDataItem(dataIndex);
                                            showAs = showAsTypes[dataIndex];
                                            baseField = baseFields[dataIndex];
                                            baseArea = baseAreas[dataIndex];
                                            basePosition = basePositions[dataIndex];
                                            baseItemIndex = baseItemIndexes[dataIndex];
                                            baseItem = baseItems[dataIndex];
                                        }
                                        boolean hasValue = false;
                                        switch (showAs) {
                                            case 0:
                                                // Plain value. Anything except "no value" is
                                                // written, so an empty result reaches
                                                // writeCellValueToSheet and shows as 0 or the
                                                // empty-cell text.
                                                if (compareCells(row, col, resultValue) != 2) {
                                                    hasValue = true;
                                                }
                                                break;
                                            case 1:
                                            case 2:
                                            case 3:
                                                {
                                                    // Types 1 to 3 compare the cell with the cell of a
                                                    // base item on the same axis. Type 2 divides by the
                                                    // base value, type 3 gives (value - base) / base,
                                                    // and type 1 gives value - base.
                                                    int comparison = compareCells(row, col, resultValue);
                                                    // A cell with no value stays blank, unless a
                                                    // numbered column line meets a row axis that holds
                                                    // the data field, or a numbered row line meets a
                                                    // column axis that holds it.
                                                    if (comparison == 2 && (!colLine.isNumbered() || !rowAxis.hasDataField()) && (!rowLine.isNumbered() || !colAxis.hasDataField())) {
                                                        break;
                                                    }
                                                    // ERROR_NA is used when the base field is on
                                                    // neither axis, for example when it is a page or
                                                    // hidden field.
                                                    if (baseArea != rowAxis) {
                                                        if (baseArea != colAxis) {
                                                            resultValue.setError(CellValue.ERROR_NA);
                                                            hasValue = true;
                                                            break;
                                                        }
                                                        // base field lies on the column axis
                                                        if (!colAxis.isDataLine(colLine) && (!colLine.isGroupedRow() && !colAxis.isSubtotalLine(colLine) || colLine.getRowCount() <= basePosition)
                                                                || colLine.isGroupedRow() && (showAs == 1 || showAs == 3)
                                                                && (baseItemIndex == -1 || baseItemIndex == -2)
                                                                && (colLine.getRowCount() <= basePosition || colLine.getRowCount() <= colAxis.getDataFieldPosition())) {
                                                            break;
                                                        }
                                                        // The cell is itself the base item, or a keyed
                                                        // grouped line above the data field under type 2
                                                        // with a relative base. Types 1 and 3 leave it
                                                        // blank. Type 2 shows 1 for a non-zero number and
                                                        // error 2 for zero, while an empty result gets error
                                                        // 2 only when compareCells reported it empty (1).
                                                        if (baseItemIndex != -1 && baseItemIndex != -2 && colLine.getItem(basePosition) == baseItem || (baseItemIndex == -1
                                                                || baseItemIndex == -2) && showAs == 2 && colLine.isGroupedRow() && colLine.isKeyed()
                                                                && colLine.getRowCount() - 1 < colAxis.getDataFieldPosition()) {
                                                            if (showAs != 2) {
                                                                break;
                                                            }
                                                            if (resultValue.isNumber()) {
                                                                if (resultValue.m_nNumber == 0.0) {
                                                                    resultValue.setError((short) 2);
                                                                } else {
                                                                    resultValue.m_nNumber = 1.0;
                                                                }
                                                            } else if (!resultValue.isError()) {
                                                                if (comparison != 1) {
                                                                    break;
                                                                }
                                                                resultValue.setError((short) 2);
                                                            }
                                                            hasValue = true;
                                                            break;
                                                        }
                                                        // find the column holding the base item
                                                        int scan;
                                                        // Base item -1 scans backwards for the closest
                                                        // earlier column line with the same shape (row
                                                        // count, blank, sheet index, hidden, flag and row
                                                        // type) whose items match at every position except
                                                        // the base field. Running below 0 means not found,
                                                        // and scan is then set to colLineCount.
                                                        if (baseItemIndex == -1) {
                                                            scan = col;
                                                            previousColumn: while (true) {
                                                                int current = scan;
                                                                scan = current - 1;
                                                                if (current <= 0) {
                                                                    break;
                                                                }
                                                                PivotField2 other = colAxis.getLine(scan);
                                                                if (other.getRowCount() == colLine.getRowCount() && other.isBlank() == colLine.isBlank()
                                                                        && other.getSheetIndex() == colLine.getSheetIndex() && !other.isHidden()
                                                                        && other.getFlagged() == colLine.getFlagged() && other.getRowType() == colLine.getRowType()) {
                                                                    while (true) {
                                                                        int k = other.getRowCount();
                                                                        while (true) {
                                                                            int remaining = k;
                                                                            k = remaining - 1;
                                                                            if (remaining > 0) {
                                                                                if (colAxis.getField(k) == baseField || other.getItem(k) == colLine.getItem(k)) {
                                                                                    continue;
                                                                                }
                                                                                int next = scan;
                                                                                scan = next - 1;
                                                                                if (next > 0) {
                                                                                    other = colAxis.getLine(scan);
                                                                                    if (other.getRowCount() == colLine.getRowCount() && other.isBlank() == colLine.isBlank()
                                                                                            && other.getSheetIndex() == colLine.getSheetIndex() && !other.isHidden()
                                                                                            && other.getFlagged() == colLine.getFlagged()
                                                                                            && other.getRowType() == colLine.getRowType()) {
                                                                                        break;
                                                                                    }
                                                                                    continue previousColumn;
                                                                                }
                                                                                if (scan >= 0) {
                                                                                    break previousColumn;
                                                                                }
                                                                                scan = colLineCount;
                                                                                // Under type 2, a keyed grouped line with more items
                                                                                // than the data field position has no base to divide
                                                                                // by. A number becomes 1, or error 2 when it is 0,
                                                                                // and an error is kept.
                                                                                if (showAs != 2 || !colLine.isGroupedRow() || !colLine.isKeyed()
                                                                                        || colLine.getRowCount() - 1 <= colAxis.getDataFieldPosition()) {
                                                                                    break previousColumn;
                                                                                }
                                                                                if (resultValue.isNumber() || resultValue.isError()) {
                                                                                    if (resultValue.isNumber()) {
                                                                                        if (resultValue.m_nNumber == 0.0) {
                                                                                            resultValue.setError((short) 2);
                                                                                        } else {
                                                                                            resultValue.m_nNumber = 1.0;
                                                                                        }
                                                                                    }
                                                                                    hasValue = true;
                                                                                }
                                                                            }
                                                                            if (scan < 0) {
                                                                                scan = colLineCount;
                                                                                if (showAs == 2 && colLine.isGroupedRow() && colLine.isKeyed()
                                                                                        && colLine.getRowCount() - 1 > colAxis.getDataFieldPosition()) {
                                                                                    if (!resultValue.isNumber() && !resultValue.isError()) {
                                                                                        continue previousColumn;
                                                                                    }
                                                                                    if (resultValue.isNumber()) {
                                                                                        if (resultValue.m_nNumber == 0.0) {
                                                                                            resultValue.setError((short) 2);
                                                                                        } else {
                                                                                            resultValue.m_nNumber = 1.0;
                                                                                        }
                                                                                    }
                                                                                    hasValue = true;
                                                                                    continue previousColumn;
                                                                                }
                                                                            }
                                                                            break previousColumn;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (scan < 0) {
                                                                scan = colLineCount;
                                                                if (showAs == 2 && colLine.isGroupedRow() && colLine.isKeyed()
                                                                        && colLine.getRowCount() - 1 > colAxis.getDataFieldPosition()) {
                                                                    if (!resultValue.isNumber() && !resultValue.isError()) {
                                                                        break;
                                                                    }
                                                                    if (resultValue.isNumber()) {
                                                                        if (resultValue.m_nNumber == 0.0) {
                                                                            resultValue.setError((short) 2);
                                                                        } else {
                                                                            resultValue.m_nNumber = 1.0;
                                                                        }
                                                                    }
                                                                    hasValue = true;
                                                                    break;
                                                                }
                                                            }
                                                        } else if (baseItemIndex == -2) {
                                                            // Base item -2 scans forward from the next column
                                                            // line with the same shape and matching items. scan
                                                            // equals colLineCount when none is found.
                                                            nextColumn: for (scan = col + 1; scan < colLineCount; scan++) {
                                                                PivotField2 other = colAxis.getLine(scan);
                                                                if (other.getRowCount() == colLine.getRowCount() && other.isBlank() == colLine.isBlank()
                                                                        && other.getSheetIndex() == colLine.getSheetIndex() && !other.isHidden()
                                                                        && other.getFlagged() == colLine.getFlagged() && other.getRowType() == colLine.getRowType()) {
                                                                    int k = other.getRowCount();
                                                                    do {
                                                                        int remaining = k;
                                                                        k = remaining - 1;
                                                                        if (remaining <= 0) {
                                                                            break nextColumn;
                                                                        }
                                                                    } while (colAxis.getField(k) == baseField
                                                                            || other.getItem(k) == colLine.getItem(k));
                                                                }
                                                            }
                                                            // Not found for a keyed grouped line under type 2.
                                                            // As for the backward scan, a number becomes 1 or
                                                            // error 2, and an error stays.
                                                            if (scan == colLineCount && showAs == 2 && colLine.isGroupedRow() && colLine.isKeyed()
                                                                    && colLine.getRowCount() - 1 > colAxis.getDataFieldPosition()) {
                                                                if (!resultValue.isNumber() && !resultValue.isError()) {
                                                                    break;
                                                                }
                                                                if (resultValue.isNumber()) {
                                                                    if (resultValue.m_nNumber == 0.0) {
                                                                        resultValue.setError((short) 2);
                                                                    } else {
                                                                        resultValue.m_nNumber = 1.0;
                                                                    }
                                                                }
                                                                hasValue = true;
                                                                break;
                                                            }
                                                        } else {
                                                            // A fixed base item searches every column line with
                                                            // the same shape whose item at the base field is
                                                            // baseItem and whose other items match this line's.
                                                            // scan equals colLineCount when there is none.
                                                            sameItemColumn: for (scan = 0; scan < colLineCount; scan++) {
                                                                PivotField2 other = colAxis.getLine(scan);
                                                                if (other.getRowCount() == colLine.getRowCount() && other.isBlank() == colLine.isBlank()
                                                                        && other.getSheetIndex() == colLine.getSheetIndex() && !other.isHidden()
                                                                        && other.getFlagged() == colLine.getFlagged() && other.getRowType() == colLine.getRowType()) {
                                                                    int k = other.getRowCount();
                                                                    do {
                                                                        int remaining = k;
                                                                        k = remaining - 1;
                                                                        if (remaining <= 0) {
                                                                            break sameItemColumn;
                                                                        }
                                                                    } while (colAxis.getField(k) != baseField ? other.getItem(k) == colLine.getItem(k)
                                                                            : other.getItem(k) == baseItem);
                                                                }
                                                            }
                                                        }
                                                        // A base line was found, so its value at this row is
                                                        // read into operandValue.
                                                        if (scan < colLineCount) {
                                                            // Ratio: 30 against a base of 120 gives 0.25. A base
                                                            // that is missing, not a number or zero turns the
                                                            // cell into error 2, and an existing error result is
                                                            // kept.
                                                            if (showAs == 2) {
                                                                if (!resultValue.isError()) {
                                                                    if (compareCells(row, scan, operandValue) == 0
                                                                            && operandValue.isNumber()
                                                                            && operandValue.m_nNumber != 0.0) {
                                                                        if (resultValue.isEmpty()) {
                                                                            resultValue.setValue(0.0);
                                                                        }
                                                                        resultValue.m_nNumber /= operandValue.m_nNumber;
                                                                        break;
                                                                    }
                                                                    resultValue.setError((short) 2);
                                                                }
                                                                break;
                                                            }
                                                            // Relative difference: 30 against a base of 120
                                                            // gives (30 - 120) / 120 = -0.75. An unusable base
                                                            // gives error 2, and an empty result is first
                                                            // treated as 0.
                                                            if (showAs == 3) {
                                                                if (!resultValue.isError()) {
                                                                    if (compareCells(row, scan, operandValue) == 0
                                                                            && operandValue.isNumber()
                                                                            && operandValue.m_nNumber != 0.0) {
                                                                        if (operandValue.isError()) {
                                                                            resultValue.copy(operandValue);
                                                                            break;
                                                                        }
                                                                        if (!resultValue.isNumber()) {
                                                                            resultValue.setValue(0.0);
                                                                        }
                                                                        resultValue.m_nNumber -= operandValue.m_nNumber;
                                                                        resultValue.m_nNumber /= operandValue.m_nNumber;
                                                                        break;
                                                                    }
                                                                    resultValue.setError((short) 2);
                                                                }
                                                                break;
                                                            }
                                                            // Difference: a value of 30 with a base of 120 gives
                                                            // -90. A missing or empty base counts as 0, an empty
                                                            // result on a non-numbered line becomes the negated
                                                            // base, and an error in the base replaces the
                                                            // result.
                                                            if (comparison == 2) {
                                                                break;
                                                            }
                                                            if (compareCells(row, scan, operandValue) != 0 || operandValue.isEmpty()) {
                                                                operandValue.setValue(0.0);
                                                            }
                                                            if (resultValue.isEmpty()) {
                                                                if (colLine.isNumbered()) {
                                                                    break;
                                                                }
                                                                resultValue.setValue(-operandValue.m_nNumber);
                                                                break;
                                                            }
                                                            if (!resultValue.isError()) {
                                                                if (operandValue.isError()) {
                                                                    resultValue.copy(operandValue);
                                                                    break;
                                                                }
                                                                if (!resultValue.isNumber()) {
                                                                    resultValue.setValue(0.0);
                                                                }
                                                                resultValue.m_nNumber -= operandValue.m_nNumber;
                                                            }
                                                            break;
                                                        }
                                                        // No base line under type 2 with a relative base. A
                                                        // keyed-like grouped total whose function flag is
                                                        // off becomes error 2. A blank line, or a grouped
                                                        // line met by a non-numbered row or holding a
                                                        // number, shows 1.
                                                        if (showAs == 2 && (baseItemIndex == -2 || baseItemIndex == -1)) {
                                                            if (colLine.isGroupedRow() && !rowLine.isBlank() && !rowLine.isNumbered() && colLine.getRowType() != 1
                                                                    && !calculator.hasFlag(colLine.getRowType() - 2)
                                                                    && (resultValue.isNumber() || resultValue.isError())) {
                                                                resultValue.setError((short) 2);
                                                                break;
                                                            }
                                                            if (!colLine.isBlank() && (!colLine.isGroupedRow()
                                                                    || rowLine.isNumbered() && !resultValue.isNumber())) {
                                                                break;
                                                            }
                                                            resultValue.setValue(1.0);
                                                            break;
                                                        }
                                                        // A fixed base item that was not found gives
                                                        // ERROR_NA. A relative base at the first or last
                                                        // line gives an empty cell, which still follows the
                                                        // hasValue path.
                                                        if (baseItemIndex != -2 && baseItemIndex != -1) {
                                                            resultValue.setError(CellValue.ERROR_NA);
                                                            break;
                                                        }
                                                        resultValue.setEmpty();
                                                        break;
                                                    }
                                                    // base field lies on the row axis
                                                    if (!rowAxis.isDataLine(rowLine) && (!rowLine.isGroupedRow() && !rowAxis.isSubtotalLine(rowLine) || rowLine.getRowCount() <= basePosition) || rowLine.isGroupedRow()
                                                            && (showAs == 1 || showAs == 3) && (baseItemIndex == -1 || baseItemIndex == -2)
                                                            && (rowLine.getRowCount() <= basePosition || rowLine.getRowCount() <= rowAxis.getDataFieldPosition())) {
                                                        break;
                                                    }
                                                    if (baseItemIndex != -1 && baseItemIndex != -2 && rowLine.getItem(basePosition) == baseItem || (baseItemIndex == -1 || baseItemIndex == -2)
                                                            && showAs == 2 && rowLine.isGroupedRow() && rowLine.isKeyed() && rowLine.getRowCount() - 1 < rowAxis.getDataFieldPosition()) {
                                                        if (showAs != 2) {
                                                            break;
                                                        }
                                                        if (resultValue.isNumber()) {
                                                            if (resultValue.m_nNumber == 0.0) {
                                                                resultValue.setError((short) 2);
                                                            } else {
                                                                resultValue.m_nNumber = 1.0;
                                                            }
                                                        } else if (!resultValue.isError()) {
                                                            if (comparison != 1) {
                                                                break;
                                                            }
                                                            resultValue.setError((short) 2);
                                                        }
                                                        hasValue = true;
                                                        break;
                                                    }
                                                    // find the row holding the base item
                                                    int scan;
                                                    // Backward row scan: the do-while stops at the first
                                                    // position whose item differs and is not the base
                                                    // field. The candidate matches only when every
                                                    // position was passed, which leaves remaining at 0.
                                                    if (baseItemIndex == -1) {
                                                        scan = row;
                                                        while (true) {
                                                            int current = scan;
                                                            scan = current - 1;
                                                            if (current <= 0) {
                                                                break;
                                                            }
                                                            PivotField2 other = rowAxis.getLine(scan);
                                                            if (other.getRowCount() == rowLine.getRowCount() && other.isBlank() == rowLine.isBlank()
                                                                    && other.getSheetIndex() == rowLine.getSheetIndex() && !other.isHidden()
                                                                    && other.getFlagged() == rowLine.getFlagged() && other.getRowType() == rowLine.getRowType()) {
                                                                int k = other.getRowCount();
                                                                int remaining;
                                                                do {
                                                                    remaining = k;
                                                                    k = remaining - 1;
                                                                } while (remaining > 0
                                                                        && (rowAxis.getField(k) == baseField || other.getItem(k) == rowLine.getItem(k)));
                                                                if (remaining <= 0) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // No earlier row. For a keyed grouped line under
                                                        // type 2, a number becomes 1 or error 2 and an error
                                                        // is shown. Otherwise the empty-or-error handling
                                                        // below applies.
                                                        if (scan < 0) {
                                                            scan = rowLineCount;
                                                            if (showAs == 2 && rowLine.isGroupedRow() && rowLine.isKeyed() && rowLine.getRowCount() - 1 > rowAxis.getDataFieldPosition()) {
                                                                if (!resultValue.isNumber()
                                                                        && !resultValue.isError()) {
                                                                    break;
                                                                }
                                                                if (resultValue.isNumber()) {
                                                                    if (resultValue.m_nNumber == 0.0) {
                                                                        resultValue.setError((short) 2);
                                                                    } else {
                                                                        resultValue.m_nNumber = 1.0;
                                                                    }
                                                                    hasValue = true;
                                                                    break;
                                                                }
                                                                if (resultValue.isError()) {
                                                                    hasValue = true;
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    } else if (baseItemIndex == -2) {
                                                        // Forward row scan for base item -2, using the same
                                                        // shape and item matching as the column case.
                                                        nextRow: for (scan = row + 1; scan < rowLineCount; scan++) {
                                                            PivotField2 other = rowAxis.getLine(scan);
                                                            if (other.getRowCount() == rowLine.getRowCount() && other.isBlank() == rowLine.isBlank()
                                                                    && other.getSheetIndex() == rowLine.getSheetIndex() && !other.isHidden()
                                                                    && other.getFlagged() == rowLine.getFlagged() && other.getRowType() == rowLine.getRowType()) {
                                                                int k = other.getRowCount();
                                                                do {
                                                                    int remaining = k;
                                                                    k = remaining - 1;
                                                                    if (remaining <= 0) {
                                                                        break nextRow;
                                                                    }
                                                                } while (rowAxis.getField(k) == baseField || other.getItem(k) == rowLine.getItem(k));
                                                            }
                                                        }
                                                        if (scan == rowLineCount && showAs == 2 && rowLine.isGroupedRow() && rowLine.isKeyed()
                                                                && rowLine.getRowCount() - 1 > rowAxis.getDataFieldPosition()) {
                                                            if (!resultValue.isNumber()
                                                                    && !resultValue.isError()) {
                                                                break;
                                                            }
                                                            if (resultValue.isNumber()) {
                                                                if (resultValue.m_nNumber == 0.0) {
                                                                    resultValue.setError((short) 2);
                                                                } else {
                                                                    resultValue.m_nNumber = 1.0;
                                                                }
                                                                hasValue = true;
                                                                break;
                                                            }
                                                            if (resultValue.isError()) {
                                                                hasValue = true;
                                                            }
                                                            break;
                                                        }
                                                    } else {
                                                        // Fixed base item on the row axis: the first row
                                                        // line whose item at the base field is baseItem and
                                                        // whose other items match this row.
                                                        sameItemRow: for (scan = 0; scan < rowLineCount; scan++) {
                                                            PivotField2 other = rowAxis.getLine(scan);
                                                            if (other.getRowCount() == rowLine.getRowCount() && other.isBlank() == rowLine.isBlank()
                                                                    && other.getSheetIndex() == rowLine.getSheetIndex() && !other.isHidden()
                                                                    && other.getFlagged() == rowLine.getFlagged() && other.getRowType() == rowLine.getRowType()) {
                                                                int k = other.getRowCount();
                                                                do {
                                                                    int remaining = k;
                                                                    k = remaining - 1;
                                                                    if (remaining <= 0) {
                                                                        break sameItemRow;
                                                                    }
                                                                } while (rowAxis.getField(k) != baseField ? other.getItem(k) == rowLine.getItem(k)
                                                                        : other.getItem(k) == baseItem);
                                                            }
                                                        }
                                                    }
                                                    if (scan < rowLineCount) {
                                                        if (showAs == 2) {
                                                            if (!resultValue.isError()) {
                                                                if (compareCells(scan, col, operandValue) == 0
                                                                        && operandValue.isNumber()
                                                                        && operandValue.m_nNumber != 0.0) {
                                                                    if (resultValue.isEmpty()) {
                                                                        resultValue.setValue(0.0);
                                                                    }
                                                                    resultValue.m_nNumber /= operandValue.m_nNumber;
                                                                    break;
                                                                }
                                                                resultValue.setError((short) 2);
                                                            }
                                                            break;
                                                        }
                                                        if (showAs == 3) {
                                                            if (!resultValue.isError()) {
                                                                if (compareCells(scan, col, operandValue) == 0
                                                                        && operandValue.isNumber()
                                                                        && operandValue.m_nNumber != 0.0) {
                                                                    if (operandValue.isError()) {
                                                                        resultValue.copy(operandValue);
                                                                        break;
                                                                    }
                                                                    if (!resultValue.isNumber()) {
                                                                        resultValue.setValue(0.0);
                                                                    }
                                                                    resultValue.m_nNumber -= operandValue.m_nNumber;
                                                                    resultValue.m_nNumber /= operandValue.m_nNumber;
                                                                    break;
                                                                }
                                                                resultValue.setError((short) 2);
                                                            }
                                                            break;
                                                        }
                                                        if (comparison == 2) {
                                                            break;
                                                        }
                                                        if (compareCells(scan, col, operandValue) != 0 || operandValue.isEmpty()) {
                                                            operandValue.setValue(0.0);
                                                        }
                                                        if (resultValue.isEmpty()) {
                                                            if (rowLine.isNumbered()) {
                                                                break;
                                                            }
                                                            resultValue.setValue(-operandValue.m_nNumber);
                                                            break;
                                                        }
                                                        if (!resultValue.isError()) {
                                                            if (operandValue.isError()) {
                                                                resultValue.copy(operandValue);
                                                                break;
                                                            }
                                                            if (!resultValue.isNumber()) {
                                                                resultValue.setValue(0.0);
                                                            }
                                                            resultValue.m_nNumber -= operandValue.m_nNumber;
                                                        }
                                                        break;
                                                    }
                                                    if (showAs == 2 && (baseItemIndex == -2 || baseItemIndex == -1)) {
                                                        if (rowLine.isGroupedRow() && !colLine.isBlank() && !colLine.isNumbered() && rowLine.getRowType() != 1
                                                                && !calculator.hasFlag(rowLine.getRowType() - 2)
                                                                && (resultValue.isNumber() || resultValue.isError())) {
                                                            resultValue.setError((short) 2);
                                                            break;
                                                        }
                                                        if (!rowLine.isBlank() && (!rowLine.isGroupedRow()
                                                                || colLine.isNumbered() && !resultValue.isNumber())) {
                                                            break;
                                                        }
                                                        resultValue.setValue(1.0);
                                                        break;
                                                    }
                                                    if (baseItemIndex != -2 && baseItemIndex != -1) {
                                                        resultValue.setError(CellValue.ERROR_NA);
                                                        break;
                                                    }
                                                    resultValue.setEmpty();
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    // Running total along the base field. The value of
                                                    // the previous row or column in the same group is
                                                    // read back from the sheet and added. That cell
                                                    // already holds its own running sum, so adding just
                                                    // that one cell gives the cumulative total.
                                                    int comparison = compareCells(row, col, resultValue);
                                                    if (resultValue.isEmpty()) {
                                                        resultValue.setValue(0.0);
                                                    }
                                                    // Row case. The previous row's cell was written
                                                    // earlier in this same refresh because rows are
                                                    // processed in ascending order, so the sheet read
                                                    // sees this pass's value.
                                                    if (baseArea == rowAxis) {
                                                        if (rowLine.getRowCount() - 1 < basePosition
                                                                || !rowAxis.isDataLine(rowLine) && (!rowLine.isGroupedRow() && !rowAxis.isSubtotalLine(rowLine) || rowLine.getRowCount() <= basePosition)
                                                                || colLine.isNumbered() && comparison == 2) {
                                                            break;
                                                        }
                                                        // Accumulation only happens on lines at or below the
                                                        // base field's level, and below the data field
                                                        // position when the row axis holds the data field.
                                                        // Higher totals keep their own value.
                                                        if (rowLine.getRowCount() - 1 > basePosition && (!rowAxis.hasDataField() || rowLine.getRowCount() > rowAxis.getDataFieldPosition())
                                                                || rowLine.getRowCount() - 1 == basePosition && (!rowAxis.hasDataField() || basePosition >= rowAxis.getDataFieldPosition())) {
                                                            // add the value of the previous row in the same group
                                                            int scan = row;
                                                            while (true) {
                                                                int current = scan;
                                                                scan = current - 1;
                                                                sameGroupRow: {
                                                                    if (current > 0) {
                                                                        PivotField2 other = rowAxis.getLine(scan);
                                                                        // A previous row matches when it has the same shape,
                                                                        // or when both are grouped lines with the same sheet
                                                                        // index and row type, and its items agree except at
                                                                        // the base field and data field positions. The first
                                                                        // match ends the scan.
                                                                        if (other.getRowCount() == rowLine.getRowCount() && (other.isBlank() && rowLine.isBlank()
                                                                                && other.getSheetIndex() == rowLine.getSheetIndex() && !other.isHidden()
                                                                                && other.getFlagged() == rowLine.getFlagged()
                                                                                && other.getRowType() == rowLine.getRowType() || other.isGroupedRow()
                                                                                && rowLine.isGroupedRow() && other.getSheetIndex() == rowLine.getSheetIndex()
                                                                                && other.getRowType() == rowLine.getRowType())) {
                                                                            int k = other.getRowCount();
                                                                            do {
                                                                                int remaining = k;
                                                                                k = remaining - 1;
                                                                                if (remaining <= 0) {
                                                                                    break sameGroupRow;
                                                                                }
                                                                            } while (rowAxis.getField(k) == baseField || rowAxis.getField(k).isDataField()
                                                                                    || other.getItem(k) == rowLine.getItem(k));
                                                                        }
                                                                        continue;
                                                                    }
                                                                }
                                                                if (scan >= 0) {
                                                                    // An error in the previous cell replaces the result.
                                                                    // A number is added, and an empty or text cell adds
                                                                    // nothing.
                                                                    SheetCell cell = sheet.getCell(area.getRow1() + scan,
                                                                            area.getCol1() + col);
                                                                    if (cell != null) {
                                                                        if (cell.isError()) {
                                                                            resultValue.copy(cell);
                                                                            break;
                                                                        }
                                                                        if (cell.isNumber()) {
                                                                            resultValue.m_nNumber += cell.m_nNumber;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    } else if (baseArea == colAxis) {
                                                        if (colLine.getRowCount() - 1 < basePosition || !colAxis.isDataLine(colLine)
                                                                && (!colLine.isGroupedRow() && !colAxis.isSubtotalLine(colLine) || colLine.getRowCount() <= basePosition)
                                                                || rowLine.isNumbered() && comparison != 0) {
                                                            break;
                                                        }
                                                        if (colLine.getRowCount() - 1 > basePosition && (!colAxis.hasDataField() || colLine.getRowCount() > colAxis.getDataFieldPosition())
                                                                || colLine.getRowCount() - 1 == basePosition && (!colAxis.hasDataField() || basePosition >= colAxis.getDataFieldPosition())) {
                                                            // add the value of the previous column in the same group
                                                            int scan = col;
                                                            while (true) {
                                                                int current = scan;
                                                                scan = current - 1;
                                                                sameGroupColumn: {
                                                                    if (current > 0) {
                                                                        PivotField2 other = colAxis.getLine(scan);
                                                                        if (other.getRowCount() == colLine.getRowCount() && (other.isBlank() && colLine.isBlank()
                                                                                && other.getSheetIndex() == colLine.getSheetIndex() && !other.isHidden()
                                                                                && other.getFlagged() == colLine.getFlagged()
                                                                                && other.getRowType() == colLine.getRowType() || other.isGroupedRow()
                                                                                && colLine.isGroupedRow() && other.getSheetIndex() == colLine.getSheetIndex()
                                                                                && other.getRowType() == colLine.getRowType())) {
                                                                            int k = other.getRowCount();
                                                                            do {
                                                                                int remaining = k;
                                                                                k = remaining - 1;
                                                                                if (remaining <= 0) {
                                                                                    break sameGroupColumn;
                                                                                }
                                                                            } while (colAxis.getField(k) == baseField || colAxis.getField(k).isDataField()
                                                                                    || other.getItem(k) == colLine.getItem(k));
                                                                        }
                                                                        continue;
                                                                    }
                                                                }
                                                                if (scan >= 0) {
                                                                    SheetCell cell = sheet.getCell(sheetRow, area.getCol1() + scan);
                                                                    if (cell != null) {
                                                                        if (cell.isError()) {
                                                                            resultValue.copy(cell);
                                                                            break;
                                                                        }
                                                                        if (cell.isNumber()) {
                                                                            resultValue.m_nNumber += cell.m_nNumber;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        // The base field is on neither axis, so the running
                                                        // total cannot be formed.
                                                        resultValue.setError(CellValue.ERROR_NA);
                                                    }
                                                    hasValue = true;
                                                    break;
                                                }
                                            case 5:
                                                // Divides by the same row's value in a trailing
                                                // column line. A blank cell that is on a non-blank
                                                // row and column line stays blank, and an empty
                                                // value counts as 0.
                                                if (compareCells(row, col, resultValue) == 2 && !colLine.isBlank() && !rowLine.isBlank()) {
                                                    break;
                                                }
                                                if (resultValue.isEmpty()) {
                                                    resultValue.setValue(0.0);
                                                }
                                                if (resultValue.isNumber()) {
                                                    int totalCol = colTotalCount - 1;
                                                    if (colAxis.hasDataField()) {
                                                        totalCol = colTotalCount + dataIndex - getDataItemCount();
                                                    }
                                                    if (compareCells(row, totalCol, operandValue) == 2) {
                                                        break;
                                                    }
                                                    divideInto(resultValue, operandValue);
                                                }
                                                hasValue = true;
                                                break;
                                            case 6:
                                                // Divides by the same column's value in a trailing
                                                // row line, picked per entry the same way when the
                                                // row axis holds the data field.
                                                if (compareCells(row, col, resultValue) == 2 && !colLine.isBlank() && !rowLine.isBlank()) {
                                                    break;
                                                }
                                                if (resultValue.isEmpty()) {
                                                    resultValue.setValue(0.0);
                                                }
                                                if (resultValue.isNumber()) {
                                                    int totalRow = rowTotalCount - 1;
                                                    if (rowAxis.hasDataField()) {
                                                        totalRow = rowTotalCount + dataIndex - getDataItemCount();
                                                    }
                                                    if (compareCells(totalRow, col, operandValue) == 2) {
                                                        break;
                                                    }
                                                    divideInto(resultValue, operandValue);
                                                }
                                                hasValue = true;
                                                break;
                                            case 7:
                                                // Divides by the value at the trailing row and
                                                // trailing column. The per-entry offset goes to the
                                                // axis that holds the data field, and the column
                                                // axis is checked first.
                                                if (compareCells(row, col, resultValue) == 2 && !colLine.isBlank() && !rowLine.isBlank()) {
                                                    break;
                                                }
                                                if (resultValue.isEmpty()) {
                                                    resultValue.setValue(0.0);
                                                }
                                                if (resultValue.isNumber()) {
                                                    int totalRow = rowTotalCount - 1;
                                                    int totalCol = colTotalCount - 1;
                                                    if (colAxis.hasDataField()) {
                                                        totalCol = colTotalCount + dataIndex - getDataItemCount();
                                                    } else if (rowAxis.hasDataField()) {
                                                        totalRow = rowTotalCount + dataIndex - getDataItemCount();
                                                    }
                                                    if (compareCells(totalRow, totalCol, operandValue) == 2) {
                                                        break;
                                                    }
                                                    divideInto(resultValue, operandValue);
                                                }
                                                hasValue = true;
                                                break;
                                            case 8:
                                                // Computes value × grand / rowTotal / colTotal. With
                                                // value 20, grand 200, row total 50 and column total
                                                // 40 this gives 20 × 200 / 50 / 40 = 2. Errors in
                                                // any total replace the result, and a non-numeric
                                                // divisor gives error 2.
                                                if (compareCells(row, col, resultValue) == 2
                                                        && (colLine.isNumbered() && rowLine.isGroupedRow() || rowLine.isNumbered() && colLine.isGroupedRow() || rowLine.isNumbered() && colLine.isNumbered())) {
                                                    break;
                                                }
                                                if (resultValue.isEmpty()) {
                                                    resultValue.setValue(0.0);
                                                }
                                                if (resultValue.isNumber()) {
                                                    int totalRow = rowTotalCount - 1;
                                                    int totalCol = colTotalCount - 1;
                                                    if (colAxis.hasDataField()) {
                                                        totalCol = colTotalCount + dataIndex - getDataItemCount();
                                                    } else if (rowAxis.hasDataField()) {
                                                        totalRow = rowTotalCount + dataIndex - getDataItemCount();
                                                    }
                                                    if (compareCells(totalRow, totalCol, operandValue) != 0) {
                                                        break;
                                                    }
                                                    if (operandValue.isError()) {
                                                        resultValue.copy(operandValue);
                                                    } else if (operandValue.isNumber()) {
                                                        resultValue.m_nNumber *= operandValue.m_nNumber;
                                                        if (compareCells(row, totalCol, operandValue) != 2) {
                                                            if (operandValue.isError()) {
                                                                resultValue.copy(operandValue);
                                                            } else if (operandValue.isNumber()) {
                                                                divideInto(resultValue, operandValue);
                                                                if (resultValue.isNumber() && compareCells(totalRow, col,
                                                                        operandValue) != 2) {
                                                                    if (operandValue.isError()) {
                                                                        resultValue.copy(operandValue);
                                                                    } else if (operandValue.isNumber()) {
                                                                        divideInto(resultValue, operandValue);
                                                                    } else {
                                                                        resultValue.setError((short) 2);
                                                                    }
                                                                }
                                                            } else {
                                                                resultValue.setError((short) 2);
                                                            }
                                                        }
                                                    }
                                                }
                                                hasValue = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (hasValue) {
                                            // The formatted value goes through
                                            // writeCellValueToSheet, which chooses number,
                                            // empty-cell text or error handling.
                                            writeCellValueToSheet(formatCache, sheetRow, sheetCol, dataItem);
                                        } else {
                                            // The cell shows nothing but keeps the current entry's
                                            // format, so the formats stay aligned with the
                                            // entries.
                                            sheet.setTextAndFormat(sheetRow, sheetCol, null, formatCache.getFormatFrom(sheetRow, sheetCol, dataItem), false);
                                        }
                                    } else {
                                        sheet.setTextAndFormat(sheetRow, sheetCol, null, formatCache.getFormatAt(sheetRow, sheetCol), false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The header rows are rewritten after the body. With exactly one entry, its name goes into
        // the top-left header cell and the other header cells get no text. With several entries
        // every header cell gets no text.
        if (this.boundsLayout != null) {
            CellRange2 area = this.boundsLayout.getSelectionCopy();
            DA dataItem = nDataItemCount != 1 ? null : getDataItem(0);
            int row1 = area.getRow1();
            int col1 = area.getCol1();
            int row2 = area.getRow2();
            int col2 = area.getCol2();
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    CellFormat format = formatCache.getFormatAt(row, col);
                    MutableText name = (dataItem != null && row == row1 && col == col1) ? dataItem.getName() : null;
                    getSheet().setTextAndFormat(row, col, name, format, false);
                }
            }
        }
    }

    /**
     * Divides the first value by the second in place. An error divisor is copied over, and a
     * non-number or zero divisor gives error 2, so 6 divided by 0 becomes error 2.
     */
    private static void divideInto(CellValue cellValue, CellValue cellValue2) {
        if (cellValue2.isError()) {
            cellValue.copy(cellValue2);
        } else if (cellValue2.isNumber() && cellValue2.m_nNumber != 0.0d) {
            cellValue.m_nNumber /= cellValue2.m_nNumber;
        } else {
            cellValue.setError((short) 2);
        }
    }

    // Returns 0 when a value was found, 1 when the result is empty and 2 when the cell has no value.
    private int compareCells(int nRow, int nCol, CellValue cellValue) {
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        AxisFields orientationRow = pivotRangeImpl.getRowAreaSet();
        AxisFields orientationColumn = pivotRangeImpl.getColumnAreaSet();
        PivotField2 rowLine = orientationRow.getLine(nRow);
        int rowLevel = rowLine.getLevel();
        boolean rowTotal = rowLine.isNumbered() || rowLine.isGroupedRow() || orientationRow.isSubtotalLine(rowLine) || rowLine.isTerminal()
                || rowLine.isBlank() && orientationRow.getFieldCount() == 0 && getDataItemCount() == 1;
        PivotField2 colLine = orientationColumn.getLine(nCol);
        int colLevel = colLine.getLevel();
        boolean colTotal = colLine.isNumbered() || colLine.isGroupedRow() || orientationColumn.isSubtotalLine(colLine) || colLine.isTerminal()
                || colLine.isBlank() && orientationColumn.getFieldCount() == 0 && getDataItemCount() == 1;
        // The target starts empty, so a path that reaches no fillResult call returns 1.
        cellValue.setEmpty();
        if (rowTotal && colTotal) {
            // Row axis first: the axis holding the data field decides which line's sheet index
            // selects the entry. When neither axis holds it, entry 0 is used.
            AxisFields dataAxis = orientationRow.hasDataField() ? orientationRow : orientationColumn.hasDataField() ? orientationColumn : null;
            PivotField2 dataLine = orientationRow.hasDataField() ? rowLine : orientationColumn.hasDataField() ? colLine : null;
            PivotField2 otherLine = orientationRow.hasDataField() ? colLine : orientationColumn.hasDataField() ? rowLine : null;
            DA subtotalItem = getDataItem(dataAxis == null ? 0 : dataLine.getSheetIndex());
            int cacheIndex;
            int function;
            // At least one of the two lines is a plain total (neither numbered nor grouped), so
            // the function comes from the other line's row type.
            if (!rowLine.isNumbered() && !rowLine.isGroupedRow() || !colLine.isNumbered() && !colLine.isGroupedRow()) {
                if (!rowLine.isNumbered() && !rowLine.isGroupedRow() && !colLine.isNumbered() && !colLine.isGroupedRow()) {
                    cacheIndex = subtotalItem.getSourceField().getCacheField().getLegacyNewIndex();
                    function = subtotalItem.getFunction();
                } else {
                    CacheField cacheField = subtotalItem.getSourceField().getCacheField();
                    cacheIndex = cacheField.getLegacyNewIndex();
                    PivotField2 plainLine = !rowLine.isGroupedRow() && !rowLine.isNumbered() ? rowLine : colLine;
                    if (subtotalItem.getSourceField().isFormulaField()) {
                        function = 0;
                    } else if (plainLine == dataLine) {
                        if (cacheField.isCalculated()) {
                            function = 2;
                        } else {
                            // Row type 1 means the entry's own function, and any other row type t
                            // gives function t - 2. For example, row type 5 gives function 3.
                            function = (dataLine != rowLine ? rowLine : colLine).getRowType();
                        }
                        if (function == 1) {
                            function = subtotalItem.getFunction();
                        } else {
                            function -= 2;
                        }
                    } else if (dataAxis == null) {
                        if (!rowLine.isGroupedRow() && !colLine.isGroupedRow()) {
                            if (!rowLine.isNumbered() && !colLine.isNumbered()) {
                                function = subtotalItem.getFunction();
                            } else {
                                function = (rowLine.isNumbered() ? rowLine.getRowType() : colLine.getRowType()) - 2;
                            }
                        } else if (rowLine.getRowType() != 1 && colLine.getRowType() != 1) {
                            function = (rowLine.isTerminal() ? colLine.getRowType() : rowLine.getRowType()) - 2;
                        } else {
                            function = subtotalItem.getFunction();
                        }
                    } else {
                        function = (!rowLine.isNumbered() && !rowLine.isGroupedRow() ? colLine : rowLine).getRowType();
                        if (function == 1) {
                            function = subtotalItem.getFunction();
                        } else {
                            function -= 2;
                            // When the calculator has no flag for that function, the constant for
                            // the row type is used. Function 2, for example, copies
                            // errorValues[4], which is valueError.
                            if (!this.calculator.hasFlag(function)) {
                                cellValue.copy(errorValues[function + 2]);
                                return 0;
                            }
                        }
                    }
                }
            } else if (subtotalItem.getSourceField().isFormulaField()) {
                cacheIndex = subtotalItem.getSourceField().getCacheField().getLegacyNewIndex();
                function = 0;
                if (dataLine == null) {
                    if (rowLine.getRowType() != 1 && colLine.getRowType() != 1) {
                        return 2;
                    }
                } else if (dataLine.isNumbered() && (otherLine.isNumbered() || otherLine.getRowType() != 1)
                        || dataLine.isGroupedRow() && dataLine.getRowType() != 1 && (otherLine.isNumbered() || otherLine.isGroupedRow() && otherLine.getRowType() != 1)) {
                    return 2;
                }
            } else if (dataLine == null) {
                cacheIndex = getDataItem(0).getSourceField().getCacheField().getLegacyNewIndex();
                if (rowLine.getRowType() != 1 && colLine.getRowType() != 1) {
                    if ((function = rowLine.getRowType() - 2) != colLine.getRowType() - 2) {
                        return 2;
                    }
                } else if (rowLine.getRowType() == 1 && colLine.getRowType() == 1) {
                    function = getDataItem(0).getFunction();
                } else {
                    function = (rowLine.getRowType() != 1 ? rowLine.getRowType() : colLine.getRowType()) - 2;
                    // A single non-default total crossing a default line uses the constant for its
                    // row type when its function is above 1. The exception is a numbered line
                    // meeting a grouped line.
                    if ((!rowLine.isNumbered() || !colLine.isGroupedRow()) && (!colLine.isNumbered() || !rowLine.isGroupedRow()) && function > 1) {
                        cellValue.copy(errorValues[function + 2]);
                        return 0;
                    }
                }
            } else {
                CacheField cacheField = subtotalItem.getSourceField().getCacheField();
                cacheIndex = cacheField.getLegacyNewIndex();
                // The data line is numbered. A formula-field source gives an empty result (1), and
                // two non-default totals with different functions give no value (2).
                if (dataLine.isNumbered()) {
                    short rowType = rowLine.getRowType();
                    short colType = colLine.getRowType();
                    if (subtotalItem.getSourceField().isFormulaField()) {
                        return 1;
                    }
                    if (rowType == 1) {
                        function = colType - 2;
                    } else if (colType == 1) {
                        function = rowType - 2;
                    } else if ((function = rowType - 2) != colType - 2) {
                        return 2;
                    }
                } else {
                    short dataType = dataLine.getRowType();
                    // The other line's total type wins, but on a non-calculated field it must
                    // agree with the data line's own type or the cell has no value.
                    if (otherLine.getRowType() != 1) {
                        function = otherLine.getRowType() - 2;
                        if (!cacheField.isCalculated() && dataType != 1 && function != dataType - 2) {
                            return 2;
                        }
                    } else if (dataType != 1) {
                        function = dataType - 2;
                        if (!this.calculator.hasFlag(function)) {
                            cellValue.copy(errorValues[dataType]);
                            return 0;
                        }
                    } else {
                        function = subtotalItem.getFunction();
                    }
                }
            }
            // Total cells pass true as the last argument, while fillFromItem passes false for
            // plain item cells.
            this.calculator.fillResult(cellValue, rowLevel, colLevel, cacheIndex, function, true);
        } else if (!rowTotal && !colTotal) {
            // Item cells are filled only when each line is a data line, an expanded blank line, or
            // a blank line on an axis with no fields. Anything else stays empty.
            if ((orientationRow.isDataLine(rowLine) || rowLine.isBlank() && rowLine.isExpanded() || rowLine.isBlank() && orientationRow.getFieldCount() == 0)
                    && (orientationColumn.isDataLine(colLine) || colLine.isBlank() && colLine.isExpanded() || colLine.isBlank() && orientationColumn.getFieldCount() == 0)) {
                // With several entries, the entry is the item that the data-field axis's line
                // holds at the data field position, with the row axis checked first.
                fillFromItem(cellValue, rowLevel, colLevel, getDataItemCount() != 1 ? orientationRow.hasDataField() ? (DA) rowLine.getItem(orientationRow.getDataFieldPosition()) : (DA) colLine.getItem(orientationColumn.getDataFieldPosition()) : getDataItem(0));
            }
        } else {
            // Exactly one line is a total, and the function comes from that total line or from the
            // entry.
            AxisFields totalAxis = rowTotal ? orientationRow : orientationColumn;
            AxisFields otherAxis = rowTotal ? orientationColumn : orientationRow;
            PivotField2 totalLine = rowTotal ? rowLine : colLine;
            PivotField2 otherLine = rowTotal ? colLine : rowLine;
            int cacheIndex;
            int function;
            if (totalAxis.hasDataField()) {
                DA dataItem = (DA) totalLine.getItem(totalAxis.getDataFieldPosition());
                cacheIndex = dataItem.getSourceField().getCacheField().getLegacyNewIndex();
                // Row types 13 and 1, and flagged lines, keep the entry's own function. Other
                // types t give t - 2.
                function = totalLine.getRowType() != 13 && totalLine.getRowType() != 1 && !totalLine.getFlagged() ? totalLine.getRowType() - 2 : dataItem.getFunction();
                if (dataItem.getSourceField().isFormulaField() && (totalLine.isNumbered() || totalLine.isGroupedRow() && totalLine.getRowType() != 1)) {
                    return 2;
                }
            } else if (otherAxis.hasDataField()) {
                DA dataItem = (DA) otherLine.getItem(otherAxis.getDataFieldPosition());
                cacheIndex = dataItem.getSourceField().getCacheField().getLegacyNewIndex();
                if (!totalLine.isGroupedRow() && !totalLine.isNumbered()) {
                    function = dataItem.getFunction();
                } else {
                    function = totalLine.getRowType();
                    if (function == 1) {
                        function = dataItem.getFunction();
                    } else {
                        if (dataItem.getSourceField().isFormulaField()) {
                            return 2;
                        }
                        function -= 2;
                    }
                }
            } else {
                DA dataItem = getDataItem(0);
                CacheField cacheField = dataItem.getSourceField().getCacheField();
                cacheIndex = cacheField.getLegacyNewIndex();
                if (totalLine.isGroupedRow() && totalLine.getRowType() != 1 || totalLine.isNumbered()) {
                    if (dataItem.getSourceField().isFormulaField()) {
                        return 2;
                    }
                    function = totalLine.getRowType();
                    if (function == 1) {
                        // A default-type total with no data field on either axis picks function 0
                        // for a numeric cache field and 1 otherwise.
                        function = cacheField.isNumeric() ? 0 : 1;
                    } else {
                        function -= 2;
                    }
                } else {
                    function = dataItem.getFunction();
                }
            }
            this.calculator.fillResult(cellValue, rowLevel, colLevel, cacheIndex, function, true);
        }
        return cellValue.isEmpty() ? 1 : 0;
    }

    protected void fillFromItem(CellValue target, int rowIndex, int colIndex, DA item) {
        // Plain item value: the entry's own function, applied to its source field's cache column.
        int nCacheIndex = item.getSourceField().getCacheField().getLegacyNewIndex();
        int type = item.getFunction();
        this.calculator.fillResult(target, rowIndex, colIndex, nCacheIndex, type, false);
    }

    protected double getResult(int row, int col, int field, int function, boolean emptyHigh) {
        return this.calculator.getResult(row, col, field, function, emptyHigh);
    }

    private void writeCellValueToSheet(CellFormatCache formatCache, int row, int col, DA subtotalItem) {
        // Numbers get the entry's number format resolved against the cell's format.
        if (this.resultValue.isNumber()) {
            CellFormat cellFormat = formatCache.resolveFormat(row, col, subtotalItem, subtotalItem.getNumberFormat());
            getSheet().setNumberAndFormat(row, col, this.resultValue.m_nNumber, cellFormat, false);
            return;
        }
        CellFormat cellFormat = formatCache.getFormatAt(row, col);
        // An empty result shows as 0 unless the range defines an empty-cell text.
        if (this.resultValue.isEmpty()) {
            if (!getSheetContext().hasEmptyCellText()) {
                getSheet().setNumberAndFormat(row, col, 0.0d, cellFormat, false);
                return;
            } else {
                getSheet().setTextAndFormat(row, col, getSheetContext().getEmptyCellText(), cellFormat, false);
                return;
            }
        }
        MutableText errorText = getSheetContext().getErrorText();
        // Any result that is neither number, empty nor error is shown as ERROR_VALUE.
        if (!this.resultValue.isError()) {
            this.resultValue.setError(CellValue.ERROR_VALUE);
        }
        if (getSheetContext().hasErrorText()) {
            // An empty error text is passed as null, which writes no text in place of the error.
            if (errorText != null && errorText.isEmpty()) {
                errorText = null;
            }
            getSheet().setTextAndFormat(row, col, errorText, cellFormat, false);
            return;
        }
        // The error code is held in m_nNumber and narrowed to short for the sheet.
        getSheet().setErrorAndFormat(row, col, (short) this.resultValue.m_nNumber, cellFormat, false);
    }

    protected void accumulateCell(PivotField2 row, PivotField2 col, int szCellRule) {
        // Nothing is accumulated without entries. A null column accumulates at column level 0.
        if (getDataItemCount() == 0) {
            return;
        }
        int nRowLevel = row.getLevel();
        int nColLevel = col != null ? col.getLevel() : 0;
        this.calculator.accumulate(nRowLevel, nColLevel, szCellRule);
    }

    protected void propagateCell(PivotField2 row, PivotField2 col) {
        // Spreads this cell's calculator values to the related row and column lines. Cells at
        // level -1 are skipped, and so are keyed lines whose entry has a positive
        // getLegacyNewIndex.
        if (getDataItemCount() == 0 || row.getLevel() == -1 || col.getLevel() == -1) {
            return;
        }
        if (row.isKeyed() && getDataItem(row.getSheetIndex()).getLegacyNewIndex() > 0) {
            return;
        }
        if (col.isKeyed() && getDataItem(col.getSheetIndex()).getLegacyNewIndex() > 0) {
            return;
        }
        // The anchors are set before the walk, so addCrossRules can skip the anchor pair.
        this.anchorRow = row;
        this.anchorCol = col;
        double[] values = this.calculator.getRow(row.getLevel(), col.getLevel());
        int iComputeOffset = this.calculator.findOffset(row.getLevel(), col.getLevel());
        addRowSubtree(this.anchorRow, values, iComputeOffset);
    }

    private void addRowSubtree(PivotField2 rowField, double[] values, int offset) {
        // Merges into every column linked from anchorCol for this row, then recurses through the
        // row's next and previous sibling links.
        if (rowField.getLevel() != -1) {
            addCrossRules(rowField, this.anchorCol, values, offset);
        }
        if (rowField.getNextSibling() != null) {
            addRowSubtree(rowField.getNextSibling(), values, offset);
        }
        if (rowField.getPreviousSibling() != null) {
            addRowSubtree(rowField.getPreviousSibling(), values, offset);
        }
    }

    private void addCrossRules(PivotField2 rowField, PivotField2 colField, double[] values, int offset) {
        // The anchor pair itself, and pairs where both lines are data lines, receive no merge.
        // Columns at level -1 are skipped, but their siblings are still visited.
        if ((rowField != this.anchorRow || colField != this.anchorCol)
                && (!getSheetContext().getRowAreaSet().isDataLine(rowField) || !getSheetContext().getColumnAreaSet().isDataLine(colField))) {
            int nRowLevel = rowField.getLevel();
            int nColLevel = colField.getLevel();
            if (nColLevel != -1) {
                this.calculator.merge(this.calculator.getRow(nRowLevel, nColLevel), this.calculator.findOffset(nRowLevel, nColLevel), values, offset);
            }
        }
        if (colField.getNextSibling() != null) {
            addCrossRules(rowField, colField.getNextSibling(), values, offset);
        }
        if (colField.getPreviousSibling() != null) {
            addCrossRules(rowField, colField.getPreviousSibling(), values, offset);
        }
    }

    protected void propagateRow(PivotField2 row) {
        // Row-only version of propagateCell that works at column level 0.
        if (getDataItemCount() == 0 || row.getLevel() == -1) {
            return;
        }
        if (row.isKeyed() && getDataItem(row.getSheetIndex()).getLegacyNewIndex() > 0) {
            return;
        }
        this.anchorRow = row;
        double[] values = this.calculator.getRow(row.getLevel(), 0);
        int iComputeOffset = this.calculator.findOffset(row.getLevel(), 0);
        addRowTree(this.anchorRow, values, iComputeOffset);
    }

    private void addRowTree(PivotField2 rowField, double[] values, int offset) {
        // Every row reached through the sibling links, except the anchor, data lines and level -1,
        // gets the anchor's values merged in.
        if (rowField != this.anchorRow && !getSheetContext().getRowAreaSet().isDataLine(rowField)) {
            int nLevel = rowField.getLevel();
            if (nLevel != -1) {
                this.calculator.merge(this.calculator.getRow(nLevel, 0), this.calculator.findOffset(nLevel, 0), values, offset);
            }
        }
        if (rowField.getNextSibling() != null) {
            addRowTree(rowField.getNextSibling(), values, offset);
        }
        if (rowField.getPreviousSibling() != null) {
            addRowTree(rowField.getPreviousSibling(), values, offset);
        }
    }

    protected void applyToAll(PivotRangeImpl pivotRangeImpl) {
        // Passes the range on to each entry in list order.
        for (int i = 0; i < this.subtotalItems.getSize(); i++) {
            this.subtotalItems.getItem(i).initBook(pivotRangeImpl);
        }
    }

    @Override
    protected boolean checkRange(int nRow, int nCol, int nNewRow, int nNewCol) throws PivotException {
        // A move that changes both the row and the column is refused. A move along one line is
        // allowed only from a header cell outside the selection area, and anything else throws
        // eCannotChangeThisPart. The method returns true only when it does not throw.
        boolean blocked = nRow != nNewRow && nCol != nNewCol;
        if (!blocked) {
            blocked = !getSelectionArea().contains(nRow, nCol) && this.boundsLayout != null && this.boundsLayout.getSelectionCopy().contains(nRow, nCol) ? false : true;
        }
        if (blocked) {
            throw new PivotException(PivotException.eCannotChangeThisPart);
        }
        return true;
    }

    @Override
    protected boolean applyValue(int row, int col, CellEntry cellValue) {
        // Editing a cell renames entry 0 to the entry's text, read into the shared scratch area.
        // The row and column are not consulted.
        MutableText mutableText = getScratchArea();
        cellValue.getValue().getText(mutableText, getSheetContext().getSharedContext());
        this.subtotalItems.getItem(0).setName(mutableText);
        return true;
    }

    protected boolean hasDuplicateItems() {
        // Compares every pair of entries, so it is quadratic in the entry count. It is true when
        // two entries share a source field.
        int nDataItemCount = getDataItemCount();
        for (int i = 0; i < nDataItemCount; i++) {
            DA item = getDataItem(i);
            for (int j = i + 1; j < nDataItemCount; j++) {
                if (item.getSourceField() == getDataItem(j).getSourceField()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the line that an item reference points to, starting from the given cell. It returns -1
     * when the item cannot be resolved, -2 when no line carries the resulting item tuple, and
     * otherwise the packed row and column. It needs itemBuffer, which exists only while calculate
     * runs.
     */
    protected long locateItem(int row, int col, ED ref, int flags) {
        CacheField baseRef = ref.getBaseRef();
        PivotField3 fieldAt = getSheetContext().getFieldAt(baseRef.getLegacyNewIndex());
        // flags == 2 skips the row axis, so the field is looked up on the column axis.
        int fieldPosition = flags != 2 ? getSheetContext().getRowAreaSet().indexOfField(fieldAt) : -1;
        boolean onRows = fieldPosition >= 0;
        if (!onRows) {
            fieldPosition = getSheetContext().getColumnAreaSet().indexOfField(fieldAt);
        }
        AxisFields axis = onRows ? getSheetContext().getRowAreaSet() : getSheetContext().getColumnAreaSet();
        PivotItem2 sourceItem;
        // A plain reference names the item directly. A signed offset moves from the current line's
        // item to a sibling. Any other reference takes the visible item at that offset.
        if (!ref.isThreeDimensional()) {
            sourceItem = fieldAt.getSourceItem(ref.getOtherRef().getLegacyNewIndex());
        } else if (ref.isOffsetSigned()) {
            int nOffset = ref.getOffset();
            // A zero relative offset cannot be resolved during this pass. The body is marked dirty
            // and a refresh is requested instead.
            if (nOffset == 0) {
                getSheetContext().getBodyEntrySet().setDirty(true);
                getSheetContext().setNeedsRefresh(true);
                return -1L;
            }
            sourceItem = fieldAt.getSiblingItem((PivotItem2) axis.getLine(onRows ? row : col).getItem(fieldPosition), nOffset);
        } else {
            sourceItem = fieldAt.getVisibleItemAt(ref.getOffset());
        }
        if (sourceItem == null) {
            return -1L;
        }
        PivotField2 line = axis.getLine(onRows ? row : col);
        // Copies the current line's items, then swaps in the target item at the field position.
        // The result is the tuple to search for.
        for (int i = 0; i < line.getRowCount(); i++) {
            this.itemBuffer[i] = line.getItem(i);
        }
        this.itemBuffer[fieldPosition] = sourceItem;
        int nC = axis.getLineCount();
        int rowColCount = line.getRowCount();
        int nRow2;
        // The first visible, non-total line with the same length and exactly the buffered items is
        // the target.
        for (nRow2 = 0; nRow2 < nC; nRow2++) {
            PivotField2 candidate = axis.getLine(nRow2);
            if (candidate.getRowCount() == rowColCount && !candidate.isNumbered() && !candidate.isNumbered() && !candidate.isTerminal() && !candidate.isHidden()) {
                int nColCount;
                for (nColCount = 0; nColCount < rowColCount && candidate.getItem(nColCount) == this.itemBuffer[nColCount]; nColCount++) {}
                if (nColCount == rowColCount) {
                    break;
                }
            }
        }
        if (nRow2 == nC) {
            return -2L;
        }
        return (long) (!onRows && flags != 2 ? row : nRow2) << 32 | (!onRows && flags != 2 ? nRow2 : col);
    }

    private void flagCalculatedFields(AxisFields af, boolean[] flags) {
        // flags must have at least one slot per line of the axis. Each slot is reset before its
        // line's items are checked.
        if (af != null) {
            int fieldCount = af.getLineCount();
            for (int i = 0; i < fieldCount; i++) {
                flags[i] = false;
                PivotField2 field = af.getLine(i);
                for (int j = 0; j < field.getRowCount(); j++) {
                    PivotItem3 item = field.getItem(j);
                    if (item instanceof PivotItem2 && ((PivotItem2) item).isCalculatedBit()) {
                        flags[i] = true;
                    }
                }
            }
        }
    }

    private PivotRule findRule(int rowIndex, int columnIndex, int iAncestorType) {
        // The evaluator is created once and then reused for later lookups.
        if (this.lastEvaluator == null) {
            this.lastEvaluator = getSheetContext().getCache().lastRelevantEvaluator(getSheetContext());
        }
        // Axis 0 means both axes are in use, and a rule is looked up when the row or the column is
        // flagged. Axis 1 looks up (rowIndex, -1) and axis 2 looks up (-1, rowIndex), and only
        // flagged rows are checked. It returns null when no lookup happens.
        if (iAncestorType == 0) {
            if (this.rowFlags[rowIndex] || this.colFlags[columnIndex]) {
                return this.lastEvaluator.findLast(rowIndex, columnIndex);
            }
        } else if (this.rowFlags[rowIndex]) {
            return this.lastEvaluator.findLast(iAncestorType != 1 ? -1 : rowIndex, iAncestorType != 1 ? rowIndex : -1);
        }
        return null;
    }

    /**
     * Evaluates calculated-item rules over the body. It returns at once without entries or
     * calculated items. The scratch arrays live only for this call.
     */
    protected void calculate(AxisFields previous) {
        if (getDataItemCount() == 0) {
            return;
        }
        if (getSheetContext().getCache().getCalcItemCount() == 0) {
            return;
        }
        // With previous given, a single axis is processed and its fields take the place of
        // columns. Otherwise the row lines are crossed with the column lines.
        AxisFields axisFieldsCopy = previous != null ? previous : getSheetContext().getRowAreaSet();
        AxisFields axisFieldsCopy2 = previous != null ? null : getSheetContext().getColumnAreaSet();
        int nC = axisFieldsCopy.getLineCount();
        int nColumns = previous != null ? previous.getFieldCount() : axisFieldsCopy2.getLineCount();
        int nR = axisFieldsCopy.getFieldCount();
        int nColCount = previous != null ? 0 : axisFieldsCopy2.getFieldCount();
        // Sized to the larger of the two field counts so locateItem can fill it for either axis.
        this.itemBuffer = new PivotItem3[nR <= nColCount ? nColCount : nR];
        this.rowFlags = new boolean[nC];
        flagCalculatedFields(axisFieldsCopy, this.rowFlags);
        boolean colFlaggedSum = false;
        this.colFlags = new boolean[nColumns];
        if (axisFieldsCopy2 != null) {
            flagCalculatedFields(axisFieldsCopy2, this.colFlags);
            for (int i = 0; i < nColumns; i++) {
                if (this.colFlags[i]) {
                    colFlaggedSum = true;
                    break;
                }
            }
        }
        for (int rowIx = 0; rowIx < nC; rowIx++) {
            PivotField2 rowLine = axisFieldsCopy.getLine(rowIx);
            // A row is visited when it is a visible non-total line, or a terminal line on an axis
            // with at most one field where that field is the data field. It also needs a
            // calculated item on it or on some column, and a blank row must be visible.
            if (!rowLine.isNumbered() && !rowLine.isGroupedRow() && !rowLine.isHidden()
                    && (!rowLine.isTerminal() || axisFieldsCopy.getFieldCount() <= 1 && (axisFieldsCopy.getFieldCount() != 1 || axisFieldsCopy.getField(0).isDataField()))
                    && (this.rowFlags[rowIx] || colFlaggedSum) && (!rowLine.isBlank() || axisFieldsCopy.isVisibleLine(rowLine))) {
                for (int colIx = 0; colIx < nColumns; colIx++) {
                    if (previous == null) {
                        PivotField2 colLine = axisFieldsCopy2.getLine(colIx);
                        // Each qualifying column gets the same checks, and at least one of the row
                        // and column must carry a calculated item.
                        if (!colLine.isNumbered() && !colLine.isGroupedRow() && !colLine.isHidden()
                                && (!colLine.isTerminal() || axisFieldsCopy2.getFieldCount() <= 1 && (axisFieldsCopy2.getFieldCount() != 1 || axisFieldsCopy2.getField(0).isDataField()))
                                && (this.rowFlags[rowIx] || this.colFlags[colIx])) {
                            setCreateTopLeftRule(false);
                            applyCellRule(rowIx, colIx, -1, null, 0);
                        }
                    } else {
                        FieldReference fr = axisFieldsCopy.getField(colIx);
                        // In single-axis mode only custom fields on flagged rows are evaluated.
                        // The axis flag is 1 for a row axis and 2 otherwise.
                        if (!fr.isDataField() && this.rowFlags[rowIx] && ((PivotField3) fr).isCustom()) {
                            setCreateTopLeftRule(false);
                            applyCellRule(rowIx, colIx, -1, (PivotField3) fr, previous.isRowAxis() ? 1 : 2);
                        }
                    }
                }
            }
        }
        // The scratch arrays are released so stale flags cannot be read outside this pass.
        this.itemBuffer = null;
        this.rowFlags = null;
        this.colFlags = null;
    }

    protected void applyCellRule(int rowIndex, int columnIndex, int iAncestorType, PivotField3 pAncestorField, int iAncestorAxis) {
        // The ancestor axis, not the ancestor type, is what decides how findRule looks up the
        // rule. Without a rule the cell is left as it is.
        PivotRule r = findRule(rowIndex, columnIndex, iAncestorAxis);
        if (r != null) {
            this.calculator.evaluateCell(rowIndex, columnIndex, r, iAncestorType, pAncestorField, iAncestorAxis);
        }
    }

    @Override
    protected void applyArea(PivotSelection selection, CellArea cellArea) {
        // Adds formatting rules for a selected area. cacheRange gives a whole top-left rule when
        // fully covered and a partial one when the area only overlaps it, and the data-items rule
        // is added when the area covers the whole selection area.
        PivotRangeImpl pivotRangeImpl = getSheetContext();
        if (this.cacheRange != null) {
            if (cellArea.contains(this.cacheRange)) {
                selection.addRule(PivotRule.createTopLeftRule(pivotRangeImpl, false));
            } else if (cellArea.intersects(this.cacheRange)) {
                PivotRule rule2 = PivotRule.createTopLeftRule(pivotRangeImpl, true);
                this.intersection.copy(cellArea);
                this.intersection.intersect(this.cacheRange);
                // Offsets are relative to cacheRange. For cacheRange rows 5 to 20 and a selected
                // area over rows 8 to 12, partialRow1 is 3 and partialRow2 is 7. The end offsets
                // are set only when the overlap stops before cacheRange ends.
                rule2.setPartialRow1(this.intersection.getRow1() - this.cacheRange.getRow1());
                rule2.setPartialCol1(this.intersection.getCol1() - this.cacheRange.getCol1());
                if (this.intersection.getRow2() < this.cacheRange.getRow2()) {
                    rule2.setPartialRow2(this.intersection.getRow2() - this.cacheRange.getRow1());
                }
                if (this.intersection.getCol2() < this.cacheRange.getCol2()) {
                    rule2.setPartialCol2(this.intersection.getCol2() - this.cacheRange.getCol1());
                }
                selection.addRule(rule2);
            }
        }
        if (getDataItemCount() > 0) {
            CellRange2 selectionArea = getSelectionArea();
            if (cellArea.contains(selectionArea)) {
                selection.addRule(PivotRule.createDataItemsRule(pivotRangeImpl, false, false));
            } else if (!cellArea.intersects(selectionArea)) {}
        }
    }

    protected void resetAllItems() {
        // Resets every entry's state in list order.
        for (int i = 0; i < getDataItemCount(); i++) {
            getDataItem(i).resetState();
        }
    }

    protected boolean hasGroupedItem() {
        // True as soon as any entry's source is a formula field.
        for (int i = 0; i < getDataItemCount(); i++) {
            DA dataItem = getDataItem(i);
            if (dataItem.getSourceField().isFormulaField()) {
                return true;
            }
        }
        return false;
    }

    protected void addGroupCell(int row, int col) {
        DA dataItem;
        PivotField2 rowLine = getSheetContext().getRowAreaSet().getLine(row);
        PivotField2 colLine = getSheetContext().getColumnAreaSet().getLine(col);
        // Cells on level -1 lines have no calculator data.
        if (rowLine.getLevel() == -1 || colLine.getLevel() == -1) {
            return;
        }
        // Leaves unless a formula-field entry applies to this cell: the only entry, the entry of a
        // keyed row, or the entry of a keyed column.
        if (((getDataItemCount() != 1 || !getDataItem(0).getSourceField().isFormulaField()) && (!rowLine.isKeyed() || !getDataItem(rowLine.getSheetIndex()).getSourceField().isFormulaField())) && (!colLine.isKeyed() || !getDataItem(colLine.getSheetIndex()).getSourceField().isFormulaField())) {
            return;
        }
        // The keyed row's entry wins over the keyed column's entry, and entry 0 is the fallback.
        if (rowLine.isKeyed() && getDataItem(rowLine.getSheetIndex()).getSourceField().isFormulaField()) {
            dataItem = getDataItem(rowLine.getSheetIndex());
        } else if (colLine.isKeyed() && getDataItem(colLine.getSheetIndex()).getSourceField().isFormulaField()) {
            dataItem = getDataItem(colLine.getSheetIndex());
        } else {
            dataItem = getDataItem(0);
        }
        MB.Field fieldItem = ((FieldPivotSetting) dataItem.getSourceField().getCacheField()).getField();
        this.calculator.evaluateFormula(row, col, fieldItem, null, 0);
    }

    protected void addGroupRule(int fieldIndex, AxisFields af, int include) {
        PivotField2 line = af.getLine(fieldIndex);
        if (line.getLevel() == -1 || getDataItemCount() == 0) {
            return;
        }
        // When the axis combines entries, every formula-field entry is evaluated for this line.
        // Otherwise only the entry selected by the line's sheet index is evaluated.
        int nC = af.isDataCombined() ? getDataItemCount() : 1;
        for (int i = 0; i < nC; i++) {
            DA dataItem = getDataItem(af.isDataCombined() || getDataItemCount() <= 0 ? i : line.getSheetIndex());
            if (dataItem.getSourceField().isFormulaField()) {
                MB.Field fieldItem = ((FieldPivotSetting) dataItem.getSourceField().getCacheField()).getField();
                this.calculator.evaluateFormula(fieldIndex, 0, fieldItem, af, include);
            }
        }
    }

    /**
     * Marks that a calculated cell refers back to itself or to a cell that cannot be found; the
     * calculator then gives the remaining calculated cells an error.
     */
    protected void setCircularReference(boolean value) {
        this.circularReference = value;
    }

    protected boolean hasCircularReference() {
        return this.circularReference;
    }

    protected void setDirty(boolean value) {
        // Marking dirty only sets the circular-reference flag.
        setCircularReference(value);
    }

    /**
     * Data area fields are the range's fields by position.
     */
    @Override
    protected FieldReference createField(int areaType, int position) {
        return getSheetContext().getFieldAt(position);
    }

    protected int indexOfSource(PivotField3 pivotField) {
        // Position of the first entry built on the field, or -1 when no entry uses it.
        for (int i = 0; i < getDataItemCount(); i++) {
            if (getDataItem(i).getSourceField() == pivotField) {
                return i;
            }
        }
        return -1;
    }

    protected void addCellRule(PivotField2 rl, PivotField2 cl) {
        // Hands the row and column line to the calculator, which collects their subtotals.
        this.calculator.collectSubtotals(rl, cl);
    }

    public DA addSummary(PivotField3 pivotField) {
        // Creation failures come back as null, not as an exception.
        try {
            return createDataItem(pivotField);
        } catch (SheetException sheetException) {
            return null;
        }
    }

    static {
        // Slots 0 and 1 are never filled, and slot 3 is set to null on purpose. compareCells
        // reaches these slots through function + 2 or through the row type.
        zeroValue.setValue(0.0d);
        valueError = new CellValue();
        valueError.setError((short) 2);
        errorValues[2] = zeroValue;
        errorValues[3] = null;
        errorValues[4] = valueError;
        errorValues[5] = zeroValue;
        errorValues[6] = zeroValue;
        errorValues[7] = zeroValue;
        errorValues[8] = zeroValue;
        errorValues[9] = valueError;
        errorValues[10] = valueError;
        errorValues[11] = valueError;
        errorValues[12] = valueError;
    }

    public class DataField extends FieldReference {
        /**
         * Set by invalidate once every item and the null item are hit, and cleared by recalculate.
         * isEditable reports it.
         */
        boolean allHit = false;

        @Override
        public ResettableCopyable sharedNewInstance(CopyContext cc) {
            // The copy is built as an inner object of the copied outer table, so its forwarding
            // methods reach the copied entry list.
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) getPivotRange().getDstCopy(cc);
            return ((PivotTable) getDstCopy(cc)).new DataField(pivotRangeImpl);
        }

        @Override
        public int getIndex() {
            return -2;
        }

        @Override
        protected void resetState() {
            int count = getSummaryCount();
            for (int i = 0; i < count; i++) {
                getItemAt(i).resetState();
            }
        }

        private PivotTable getOwner() {
            return PivotTable.this;
        }

        @Override
        protected boolean isDataField() {
            return true;
        }

        @Override
        protected boolean isDataField2() {
            return true;
        }

        @Override
        public MutableText getName() {
            // Without a name of its own, it takes the range's data field name.
            MutableText name = super.getName();
            if (name == null) {
                name = getPivotRange().getDataFieldName();
            }
            return name;
        }

        @Override
        protected void initBook(PivotRangeImpl pivotRangeImpl) {
        }

        @Override
        protected void onDelete() throws SheetException {
            if (getArea() == null) {
                if (getSummaryCount() > 1) {
                    PivotTable.this.subtotalItems.clear();
                    PivotTable.this.resetLayout();
                }
                return;
            }
            getPivotRange().setDataAxis(getArea().getFieldType());
            int nC = getArea().indexOfField(this);
            // Being last in the area is stored as -1. In an area of 3 fields, position 2 is stored
            // as -1 and position 1 as 1.
            getPivotRange().setDataPosition(nC != getArea().getFieldCount() - 1 ? nC : -1);
        }

        @Override
        protected int getSummaryCount2() {
            return getOwner().getDataItemCount();
        }

        protected int indexOfDataItem(DA pItem) {
            return indexOfItem((PivotItem3) pItem);
        }

        protected DA getItem(int index) {
            return getItemAt(index);
        }

        protected DA getDataItem(int index) {
            return getItemAt(index);
        }

        protected int indexOf(DA item) {
            return indexOfDataItem(item);
        }

        protected DA getItemAt(int index) {
            return getOwner().getDataItem(index);
        }

        @Override
        protected void onUpdate() {
            super.onUpdate();
            PivotTable.this.subtotalItems.setNewIndexToIdentity();
        }

        @Override
        protected boolean isPageArea() {
            return true;
        }

        @Override
        protected boolean isRowArea() {
            return true;
        }

        @Override
        protected boolean isColumnArea() {
            return false;
        }

        @Override
        protected boolean isDefaultArea() {
            return true;
        }

        @Override
        protected FieldItemList getDataFieldSettings() {
            PivotField fc = new PivotField(getGroup());
            fc.loadFrom(this);
            return fc;
        }

        @Override
        public void setDataFieldSettings(FieldItemList fields_) throws PivotException {
            boolean collapse = false;
            int i = fields_.getItemCount();
            while (--i >= 0) {
                collapse = fields_.isVisible(i);
                if (collapse) {
                    break;
                }
            }
            if (!collapse) {
                throw new PivotException(PivotException.eAllItemsHidden);
            }
            PivotField pf = (PivotField) fields_;
            pf.removeHidden(this);
            getPivotRange().markAllChanged();
        }

        @Override
        public PivotItem3 getAbstractItem(int index) {
            // Integer.MAX_VALUE selects the null item, and other indexes select the outer table's
            // entry at that position.
            if (index != Integer.MAX_VALUE) {
                return getItemAt(index);
            }
            return getNullItem();
        }

        @Override
        protected int indexOfItem(PivotItem3 pItem) {
            return PivotTable.this.subtotalItems.find(pItem);
        }

        @Override
        public int getItemCount() {
            return getSummaryCount();
        }

        @Override
        void invalidate() {
            // Marks each entry hit from the last to the first, then the null item. Repeated calls
            // do nothing until recalculate clears allHit.
            if (!this.allHit) {
                int i = getSummaryCount();
                while (true) {
                    int i2 = i - 1;
                    if (i > 0) {
                        getItemAt(i2).setHit();
                        i = i2;
                    } else {
                        getNullItem().setHit();
                        this.allHit = true;
                        return;
                    }
                }
            }
        }

        @Override
        void recalculate() {
            // Clears hit marks in the same order as invalidate and resets allHit.
            int i = getSummaryCount();
            while (true) {
                int i2 = i - 1;
                if (i > 0) {
                    getItemAt(i2).clearHit();
                    i = i2;
                } else {
                    getNullItem().clearHit();
                    this.allHit = false;
                    return;
                }
            }
        }

        @Override
        boolean isEditable() {
            return this.allHit;
        }

        @Override
        public MutableText getSourceName() {
            return getPivotRange().getDataFieldName();
        }

        @Override
        public boolean setHitItems(int flags) {
            boolean succeeded = false;
            int count = getSummaryCount();
            if (flags == 15) {
                invalidate();
                succeeded = true;
            } else if (flags == 0) {
                recalculate();
                if (count == 1) {
                    getItemAt(0).setHit();
                    succeeded = true;
                }
            } else if (flags == 8) {
                recalculate();
                if (count > 0) {
                    getItemAt(count - 1).setHit();
                    succeeded = true;
                }
            } else {
                recalculate();
                int i = 0;
                boolean last = (flags & 1) != 0;
                boolean even = false;
                DA item = getItemAt(0);
                while (true) {
                    int i2 = i + 1;
                    if (i2 < count) {
                        DA nextItem = getItemAt(i2);
                        if (last) {
                            item.setHit();
                            succeeded = true;
                        }
                        item = nextItem;
                        last = (flags & (even ? 4 : 2)) != 0;
                        even = !even;
                        i = i2;
                    } else {
                        if (last && (flags & 8) != 0) {
                            item.setHit();
                            succeeded = true;
                        }
                        return succeeded;
                    }
                }
            }
            return succeeded;
        }

        @Override
        public void setAxis(int newAxis) {
            try {
                if (newAxis == 1) {
                    attach(getPivotRange().getRowAreaSet());
                } else if (newAxis == 2) {
                    attach(getPivotRange().getColumnAreaSet());
                } else if (newAxis == 3) {
                    attach(getPivotRange().getPageAreaSet());
                } else if (newAxis == 4) {
                    setDragToRow(true);
                } else if (newAxis != 0) {
                    throw new AssertionError();
                }
            } catch (SheetException sheetException) {
            }
        }

        DataField(PivotRangeImpl pivotRangeImpl) {
            super(pivotRangeImpl);
        }
    }
}
