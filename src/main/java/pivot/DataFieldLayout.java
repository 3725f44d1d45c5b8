/*
 * Places pivot fields in a block of cells above the range, each as a name cell with an item cell
 * to its right, slots three columns apart, filled down columns or across rows. resetSelection
 * builds that block and layoutInfo; getFieldAt, refresh, createAnchors and clearRanges map field
 * index i to the same cells and skip work while layoutInfo is null. createAnchors gives each field
 * a drop-down shape and an Anchor at its index, and add, insert and remove call removeAnchors
 * first. The inner Anchor turns typed entries into renames, field moves and item choices.
 */
package pivot;

import app.sheet.CellArea;
import app.sheet.CellFormat;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.CellEntry;
import app.sheet.CopyOptions;
import app.sheet.AnchoredRange;
import app.sheet.Sheet;
import app.sheet.TypedReference;

import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class DataFieldLayout extends PivotFieldBase implements TypedReference {

    /**
     * Built by resetSelection; null when the block does not fit above the range.
     */
    private PivotFieldBase.LayoutInfo layoutInfo = null;
    /**
     * Loaded on first use by getAddLabel and kept for later calls.
     */
    private MutableText addLabel;
    /**
     * Fields anchored by the last createAnchors, or the count given to setAddFilter; removeAnchors
     * and clearRanges do nothing while it is zero.
     */
    private int          anchoredCount;
    /**
     * One Anchor per anchored field, held at the field's index so getAnchor(i) pairs with
     * getItemAt(i).
     */
    private final ObjectArray2 anchors = new ObjectArray2(Anchor.class);

    DataFieldLayout(PivotRangeImpl range) {
        super(range, 1073741891);
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        // The copy is tied to the destination copy of this layout's pivot range.
        return new DataFieldLayout((PivotRangeImpl)getSheetContext().getDstCopy(context));
    }

    @Override
    protected void sharedCopy(ValueComparable source, CopyContext context) {
        DataFieldLayout other = (DataFieldLayout)source;
        CopyOptions options = (CopyOptions)context;
        // Only the anchor count and anchor list are copied here; layoutInfo stays null in the copy
        // until resetSelection runs on it.
        anchoredCount = other.anchoredCount;
        anchors.copy(other.anchors, context);
        super.sharedCopy(source, context);
    }

    protected void refreshItems() {
        // Resets item indexes, then updates every field from last to first; fields that are not
        // data fields also relink their items.
        resetItemIndexes();
        int count = getItemCount2();
        while(--count >= 0) {
            FieldReference field = getItemAt(count);
            field.onUpdate();
            if(!field.isDataField2()) {
                ((PivotField3)field).relinkItems();
            }
        }
    }

    @Override
    protected void setAddFilter(int count) {
        super.setAddFilter(count);
        // The same count becomes the anchored count, so removeAnchors and clearRanges act on that
        // many fields.
        anchoredCount = count;
    }

    protected MutableText getAddLabel() {
        // Resource text read on the first call; refresh shows it in the item cell of a field with
        // no chosen item, and Anchor.onEntry treats it as clearing the choice.
        if(addLabel == null) {
            addLabel = new MutableText(PivotResources.getResources(getSheetContext().getBookGroup()).getString(1073741884));
        }
        return addLabel;
    }

    @Override
    protected boolean isItemAllowed(PivotField3 f, PivotItem2 item) {
        // With no item chosen, an item is allowed unless it is hidden and the pivot is not
        // editable; once an item is chosen, only that same item is allowed.
        PivotItem2 current = f.findCacheItem();
        return ((current == null)
            && (!item.isHidden() || getSheetContext().isPivotEditable()))
            || ((current != null)
            && (current == item));
    }

    @Override
    protected void resetSelection() throws EncryptionException, SheetException {
        super.resetSelection();
        PivotRangeImpl range = getSheetContext();
        CellRange2 bounds = range.getBounds();
        int perColumn = fieldsPerColumn();
        int perRow = fieldsPerRow();
        boolean downFirst = !isAcrossFirst();
        int row1 = bounds.getRow1();
        int col1 = bounds.getCol1();
        int row2 = row1;
        int col2 = bounds.getCol2();
        // The block ends two rows above the range, leaving one empty row, and starts perColumn
        // rows higher: for range row 10 and perColumn 3, rows 6 to 8 are used. Below one per
        // column a single row is used.
        if(perColumn >= 1) {
            row1 -= (1 + perColumn);
        } else {
            row1 -= 2;
        }
        row2 -= 2;
        // When there is no room above the range, the header and data bounds are set to row -1 and
        // layoutInfo is cleared. getFieldAt and refresh skip their work while layoutInfo is null.
        if(row1 < 0) {
            setHeaderBounds(-1, col1, -1, col2);
            setDataBounds(-1, col1, -1, col2);
            layoutInfo = null;
        } else {
            int count = getItemCount2();
            //  Each field takes a name cell and an item cell, fields are three columns apart
            for(int i = 0; i < count; i++) {
                // Example, filling down with perColumn 2: field 3 goes to row1+1 and column
                // col1+3, with its item in col1+4.
                int rn = row1 + ((downFirst) ? (i % perColumn) : (i / perRow));
                int cn = col1 + 3 * ((downFirst) ? (i / perColumn) : (i % perRow));
                fillItemCell(rn, cn);
                // col2 grows to cover the item cell of the rightmost slot.
                if(col2 < (cn + 1)) {
                    col2 = (cn + 1);
                }
            }
            // Clamped to 32767, the same column bound refresh checks before writing cells.
            if(col2 > 32767) {
                col2 = 32767;
            }
            setHeaderBounds(row1, col1, row2, col2);
            setDataBounds(row1, col1, row2, col2);
            // Built after the field cells are filled, so getFieldAt and refresh read the new
            // block.
            layoutInfo = createLayoutInfo(getSelectionArea(), true, range.getRowLimit(), 1, 3, downFirst);
        }
    }

    @Override
    protected PivotFieldBase.LayoutInfo getLayoutInfo(int kind) {
        // One layout serves every kind, matching a layout count of 1.
        return layoutInfo;
    }

    @Override
    protected int getLayoutCount() {
        return 1;
    }

    /**
     * Fields stacked in one column when filling down first.
     */
    private final int fieldsPerColumn() {
        return getSheetContext().getAddCount();
    }

    /**
     * Fields placed in one row when filling across first.
     */
    private final int fieldsPerRow() {
        return getSheetContext().getAddFilterCount();
    }

    /**
     * True fills each row left to right before moving down; false fills each column top to bottom.
     */
    private final boolean isAcrossFirst() {
        return getSheetContext().isAddItemFirst();
    }

    protected int getAnchorCount() {
        return anchors.getSize();
    }

    protected Anchor getAnchor(int index) {
        return (Anchor)anchors.getObject(index);
    }

    protected void offsetAnchors(int dr, int dc) {
        // Moves every anchor by the same row and column offset, keeping order and indexes.
        int count = getAnchorCount();
        for(int i = 0; i < count; i++) {
            getAnchor(i).offset(dr, dc);
        }
    }

    @Override
    protected boolean intersects(CellArea ar) {
        // False whenever there are no fields; otherwise ar is tested against the selection, with
        // the row bound given as one past its last row.
        return (getItemCount2() > 0) && ar.intersects(getSelectionArea().getRow1(), getSelectionArea().getCol1(),
                getSelectionArea().getRow2() + 1, getSelectionArea().getCol2());
    }

    @Override
    protected boolean isTitleArea(CellArea ar) {
        // This area has no title cells.
        return false;
    }

    @Override
    protected boolean contains(CellArea ar) {
        // Only the area's top-left cell is tested; it counts when it is a name or item cell of a
        // field.
        return getFieldAt(ar.getRow1(), ar.getCol1()) != null;
    }

    @Override
    protected int getFirstFieldIndex(CellArea ar) {
        // First and last index are always equal here, since both come from the field under the
        // area's top-left cell.
        return getFieldIndex(getFieldAt(ar.getRow1(), ar.getCol1()));
    }

    @Override
    protected int getLastFieldIndex(CellArea ar) {
        return getFieldIndex(getFieldAt(ar.getRow1(), ar.getCol1()));
    }

    @Override
    protected FieldReference createField(int areaType, int position) {
        // Fields come from the range's own list by position.
        return getSheetContext().getFieldAt(position);
    }

    @Override
    protected FieldReference getFieldAt(int row, int col) {
        if(layoutInfo == null) {
            return null;
        }
        CellRange2 selection = layoutInfo.getSelectionCopy();
        // Both cells of a slot map to its field: filling across with perRow 2, field 3 has rn 1
        // and cn 1, so columns col1+3 and col1+4 on row row1+1 both return it.
        if(selection.contains(row, col)) {
            int count = getItemCount2();
            int perColumn = fieldsPerColumn();
            int perRow = fieldsPerRow();
            boolean acrossFirst = isAcrossFirst();
            for(int i = 0; i < count; i++) {
                int rn;
                int cn;
                if(acrossFirst) {
                    rn = i / perRow;
                    cn = i % perRow;
                } else {
                    rn = i % perColumn;
                    cn = i / perColumn;
                }
                if((selection.getRow1() + rn == row)
                    && ((selection.getCol1() + 3 * cn == col)
                    || (selection.getCol1() + 3 * cn + 1 == col)))
                {
                    return getItemAt(i);
                }
            }
        }
        return null;
    }

    @Override
    protected void addField(FieldReference field) throws EncryptionException, PivotException, SheetException {
        // Anchors are indexed by field position, so they go before the field list changes.
        removeAnchors();
        super.addField(field);
        field.setArea(this);
        ((PivotField3)field).setCacheItem((PivotItem2)null);
    }

    @Override
    protected void insertField(PivotFieldBase area, FieldReference field, int dstIndex, final boolean delete) throws EncryptionException,
        PivotException, SheetException
    {
        removeAnchors();
        // Read before the base insert moves the field to this area.
        PivotFieldBase oldArea = field.getArea2();
        // The base insert is told not to delete; onDelete runs here only after the field has been
        // set to this area.
        super.insertField(area, field, dstIndex, false);
        PivotField3 f = (PivotField3)field;
        f.setArea(this);
        // A field coming from no area and holding no items gets its items built.
        if((oldArea == null) && (f.getItemSize() == 0)) {
            f.refreshItems();
        }
        f.setCacheItem((PivotItem2)null);
        if(delete) {
            field.onDelete();
        }
        getSheetContext().markAllChanged();
    }

    @Override
    protected void removeField(FieldReference field, final boolean delete) throws EncryptionException, SheetException {
        removeAnchors();
        // As in insertField, onDelete runs after the field is detached rather than inside the base
        // removal.
        super.removeField(field, false);
        field.setArea((PivotFieldBase)null);
        if(delete) {
            field.onDelete();
        }
    }

    /**
     * Caption of the page item that stands for all items.
     */
    protected String getAllItemsName() {
        return PivotResources.getResources(getSheetContext().getBookGroup()).getString(0x4000003C);
    }

    @Override
    protected short getFieldType() {
        return 3;
    }

    @Override
    protected boolean containsCell(int row, int col) {
        // A cell the base reports is kept only when it lies in one of the area set's ranges or in
        // the cell just right of one.
        boolean found = super.containsCell(row, col);
        if(found) {
            found = false;
            CellRegion areas = getAreaSet();
            int count = areas.getAreaCount();
            while(--count >= 0) {
                CellRange2 area = areas.getArea(count);
                found = area.contains(row, col) || area.contains(row, col - 1);
                if(found) {
                    break;
                }
            }
        }
        return found;
    }

    protected void createAnchors() throws SheetException {
        Sheet sheet = getSheetContext().getSheet();
        CellRegion areas = getAreaSet();
        // Clearing first means repeated calls never leave two shapes on one field.
        removeAnchors();
        // With no room above the range there is no layout, so no field gets a drop-down.
        if(layoutInfo == null) {
            anchoredCount = 0;
            return;
        }
        // Assumes the area set holds at least one range per field, in field order.
        anchoredCount = getItemCount2();
        if(anchoredCount == 0) {
            getSheetContext().resetOrigin(0, 0);
        }
        int i = anchoredCount;
        while(--i >= 0) {
            CellRange2 area = areas.getArea(i);
            FieldReference field = getItemAt(i);
            // The drop-down shape sits on the item cell; the anchor spans the name and item cells
            // and records field index i.
            field.createShape(sheet, area.getRow1(), area.getCol1() + 1, area.getRow1(), area.getCol1() + 1, false);
            Anchor anchor = new Anchor(sheet, area.getRow1(), area.getCol1(), area.getRow1(), area.getCol1() + 1, i);
            anchor.insertAnchor(sheet, false);
            // Fields run from the last, so each anchor goes in front, at its field's index.
            anchors.insert(anchor, 0);
        }
    }

    protected void removeAnchors() throws SheetException {
        // With nothing anchored, or a sheet with no drawing, the anchor list is left as it is.
        if(anchoredCount == 0) {
            return;
        }
        Sheet sheet = getSheetContext().getSheet();
        if((sheet == null) || !sheet.hasDrawing()) {
            return;
        }
        int count = getItemCount2();
        // Only fields that still have a shape lose their anchor, and an anchor already off the
        // sheet is not deleted again; the list is cleared once the walk ends.
        while(--count >= 0) {
            FieldReference field = getItemAt(count);
            if(field.getShape() != null) {
                field.removeShape();
                Anchor anchor = getAnchor(count);
                if((anchor != null) && anchor.isOnSheet()) {
                    anchor.deleteAnchor(sheet, false);
                }
            }
        }
        anchors.clear();
    }

    @Override
    protected void refresh() {
        int count = getItemCount2();
        // Nothing is written without fields or a layout.
        if((count > 0) && (layoutInfo != null)) {
            CellFormatCache formats = getSheetContext().getFormatCache();
            Sheet sheet = getSheet5();
            CellRange2 selection = layoutInfo.getSelectionCopy();
            boolean acrossFirst = isAcrossFirst();
            int perColumn = fieldsPerColumn();
            int perRow = fieldsPerRow();
            for(int i = 0; i < count; i++) {
                int rn;
                int cn;
                if(acrossFirst) {
                    rn = selection.getRow1() + i / perRow;
                    cn = selection.getCol1() + 3 * (i % perRow);
                } else {
                    rn = selection.getRow1() + i % perColumn;
                    cn = selection.getCol1() + 3 * (i / perColumn);
                }
                PivotField3 f = (PivotField3)getItemAt(i);
                // The name cell is written up to column 32767; the item cell to its right only
                // while it still fits, so a slot at 32767 shows its name alone.
                if(cn <= 32767) {
                    CellFormat format = formats.getFormatFrom(rn, cn, f);
                    sheet.setTextAndFormat(rn, cn, f.getName(), format, false);
                }
                if(cn < 32767) {
                    boolean isDate = false;
                    NumberFormatSpec valueFormat = null;
                    MutableText name = getScratchArea();
                    // Item text is the chosen item's name; with none chosen, a twice-entered field
                    // in a pivot that is not editable shows the range's default name, and any
                    // other field shows the add label.
                    if(f.findCacheItem() == null) {
                        if(f.isTwiceEnteredFields() && !getSheetContext().isPivotEditable()) {
                            name.init(getSheetContext().getDefaultName());
                        } else {
                            name.init(getAddLabel());
                        }
                    } else {
                        PivotItem2 item = f.findCacheItem();
                        name.init(item.getName());
                        isDate = item.getItemSource().isDateSource();
                        // Packed date items take a fixed number format from the book; other dates
                        // keep the resolved one.
                        if(isDate && (item.getItemSource() instanceof PackedDateValue)) {
                            valueFormat = getBook().getValueFormat(14);
                        }
                    }
                    CellFormat format = formats.resolveFormat(rn, cn + 1, f, valueFormat);
                    if(isDate) {
                        // Date items get a copy of the format with its horizontal alignment
                        // changed, registered as a new book format, so the resolved format object
                        // itself is not modified.
                        CellFormat defaultAF = (CellFormat)format.clone(getBook().getNullCopyInfo());
                        defaultAF.setHorizontalAlignment((short)1);
                        format = getBook().newFormat(defaultAF);
                    }
                    sheet.setTextAndFormat(rn, cn + 1, name, format, false);
                }
            }
        }
    }

    protected void clearRanges() throws EncryptionException, SheetException {
        // Works only once anchors were placed and while a layout exists.
        if((anchoredCount == 0) || (layoutInfo == null)) {
            return;
        }
        removeAnchors();
        CellRange2 selection = layoutInfo.getSelectionCopy();
        Sheet sheet = getSheetContext().getSheet();
        boolean acrossFirst = isAcrossFirst();
        int perColumn = fieldsPerColumn();
        int perRow = fieldsPerRow();
        // Clears both cells of each of anchoredCount slots, the count from the last anchoring or
        // setAddFilter rather than the current field count.
        for(int i = 0; i < anchoredCount; i++) {
            int rn;
            int cn;
            if(acrossFirst) {
                rn = i / perRow;
                cn = i % perRow;
            } else {
                rn = i % perColumn;
                cn = i / perColumn;
            }
            try {
                sheet.clearRange(selection.getRow1() + rn, selection.getCol1() + 3 * cn, selection.getRow1() + rn,
                    selection.getCol1() + 3 * cn + 1, (short)7);
            } catch(SheetException ex) {
                //  Cells that cannot be cleared are skipped
            }
        }
    }

    @Override
    protected boolean checkRange(int row1, int col1, int row2, int col2) {
        // Both this and applyValue always return false for this area.
        return false;
    }

    @Override
    protected boolean applyValue(int row, int col, CellEntry value) {
        return false;
    }

    protected boolean isValidItemSelection(FieldReference.Array fields, PivotItem2.Array items) {
        // Each field in this area must have exactly one top-level item that is neither hidden nor
        // isFlagEight, and it must equal the item at the same index in items; two such items, a
        // different one, or none gives false. Fields in other areas are not checked.
        for(int i = 0; i < fields.getSize(); i++) {
            PivotField3 f = (PivotField3)fields.getItemAt(i);
            if(f.getArea2() == this) {
                PivotItem2 selected = null;
                for(int j = 0; j < f.getItemSize(); j++) {
                    PivotItem2 item = f.getItem(j);
                    if(item.isTopLevel() && !item.isHidden() && !item.isFlagEight()) {
                        if((selected != null) || (item != items.getItem5(i))) {
                            return false;
                        }
                        selected = item;
                    }
                }
                if(selected == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void applyArea(PivotSelection selection, CellArea ar) {
        // A range lying fully inside ar adds a title rule for its field; ar covering the item cell
        // adds a data-items rule filtered on that field, holding its chosen item if any. One range
        // can add both.
        if(ar.intersects(getSelectionArea())) {
            CellRegion areas = getAreaSet();
            int count = areas.getAreaCount();
            for(int i = 0; i < count; i++) {
                CellRange2 area = areas.getArea(i);
                if(ar.contains(area)) {
                    selection.addRule(PivotRule.createFieldTitleRule(getSheetContext(), getItemAt(i)));
                }
                if(ar.contains(area.getRow1(), area.getCol1() + 1)) {
                    PivotField3 field = (PivotField3)getItemAt(i);
                    PivotItem2 item = field.findCacheItem();
                    PivotRule rule = PivotRule.createDataItemsRule(getSheetContext(), false, false, false);
                    ItemFilter filter = new ItemFilter(rule, field, true);
                    if(item != null) {
                        filter.addItem(item);
                    }
                    rule.addFilter(filter);
                    selection.addRule(rule);
                }
            }
        }
    }

    public void add(FieldReference field) {
        try {
            addField(field);
        } catch(SheetException ex) {
            //  Failures are ignored
        }
    }

    //-----------------------
    //  class Anchor
    //-----------------------

    protected class Anchor extends AnchoredRange {

        /**
         * Position of the anchored field in the layout, and of this anchor in the anchors list.
         */
        private final int itemIndex;

        @Override
        public ResettableCopyable newInstance(CopyContext context) {
            CopyOptions options = (CopyOptions)context;
            // A copy between sheets or for undo lands on the destination sheet, otherwise on the
            // owner sheet; it is built as an inner object of the layout's destination copy.
            Sheet sheet = ((options.isCopyBetweenSheets() || options.isUndo()))
                ? options.getDstSheet() : getOwner();
            return ((DataFieldLayout)DataFieldLayout.this.getDstCopy(context)).new Anchor(sheet,
                getRow1(), getCol1(), getRow2(), getCol2(), itemIndex);
        }

        public PivotRangeImpl getPivotRange() {
            return DataFieldLayout.this.getSheetContext();
        }

        @Override
        public app.sheet.Anchor getClonedAnchor(CopyContext context) {
            CopyOptions options = (CopyOptions)context;
            // Resolved by itemIndex in the copied layout's list, so that list must already hold
            // its anchors.
            return (Anchor)((DataFieldLayout)DataFieldLayout.this.getDstCopy(context)).anchors.getObject(itemIndex);
        }

        @Override
        public boolean onEntry(int row, int col, CellEntry value, boolean commit) throws PivotMoveException,
            EncryptionException, PivotException, SheetException
        {
            // Entries outside this anchor's cells are declined with false; formulas and empty text
            // are rejected.
            if(!contains(row, col)) {
                return false;
            }
            if(value.isFormula()) {
                throw new PivotException(PivotException.eNoFormulasAllowed);
            }
            MutableText text = DataFieldLayout.this.getScratchArea();
            PivotRangeImpl range = getPivotRange();
            value.getValue().getText(text, range.getBookGroup());
            if(text.isEmpty()) {
                throw new PivotException(PivotException.eNoNullName);
            }
            PivotField3 f = (PivotField3)DataFieldLayout.this.getFieldAt(row, col);
            range.markAllChanged();
            // The first column is the name cell: text naming another field moves that field into
            // this slot's index, and text naming no field renames this one, unless it equals the
            // data field's name, which is refused.
            if(col == getCol1()) {
                int index = range.findNameIndex(text);
                if(index == -1) {
                    if(range.getDataField2().getName().compare(range.getBookGroup(), text, true) == 0) {
                        throw new PivotMoveException(PivotMoveException.eCannotMoveDataToPage);
                    }
                    f.setName(text);
                } else {
                    int srcIndex = DataFieldLayout.this.getFieldIndex(f);
                    PivotField3 f2 = range.getFieldAt(index);
                    if(f2 != f) {
                        DataFieldLayout.this.moveField((PivotFieldBase)null, f2, srcIndex);
                    }
                }
            } else {
                // Item cell: matching text selects that item by index; text equal to the add label
                // clears the choice; other text renames the chosen item when the range allows it,
                // and fails when none is chosen.
                int index = f.findItemIndex(text);
                if(index == -1) {
                    if(text.compare(range.getBookGroup(), DataFieldLayout.this.getAddLabel(), true) == 0) {
                        f.setCacheItem((PivotItem2)null);
                    } else {
                        PivotItem2 item = f.findCacheItem();
                        if(item == null) {
                            throw new PivotException(PivotException.eNotAnItem);
                        }
                        if(range.isRenameAllowed(item.getName().toString(), text.toString())) {
                            item.setName(text);
                        }
                    }
                } else {
                    f.setCacheIndex(index);
                }
            }
            return true;
        }

        @Override
        public void checkShear(app.sheet.Anchor.Params p) throws SheetException {
            // Any partial change to the anchored cells is refused.
            throw new PivotException(PivotException.ePartialChange);
        }

        protected Anchor(Sheet sheet, int row1, int col1, int row2, int col2, int index) {
            // Registered as a pivot page anchor; itemIndex links it back to its field.
            super(sheet, row1, col1, row2, col2, ePivotRangePage, 255);
            itemIndex = index;
        }
    }
}
