/*
 * Holds one pivot table's state and turns it into sheet cells. Edits to fields, options and
 * formats call markLayoutDirty, which sets a flag and registers the range with the book group as a
 * release listener. When the book lock is released, onRelease calls update, which runs
 * rebuildLayout only while the flag is set and the cache is valid. rebuildLayout makes any missing
 * fields, filters the cache records, lays out both axes, computes the header and body corners, and
 * has each area refresh its cells. GETPIVOTDATA lookups and the detail sheet read the laid-out
 * lines and cache records back, and the inner API class wraps public calls in the book lock.
 */
package pivot;

import app.sheet.Anchor;
import app.sheet.AnchorBase;
import app.sheet.CellArea;
import app.sheet.CellRange;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.ComboShape;
import app.sheet.CopyOptions;
import app.sheet.Sheet;
import app.sheet.SheetBook;
import app.sheet.WorkSheet;
import app.sheet.Workbook;

import formula.Operand;

import sheet.core.NumberFormatSpec;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.GenericNumberType;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StateException;
import sheet.core.ValueComparable;

/**
 * A pivot table placed on a sheet. It holds the fields made from the columns of its cache, the
 * four areas the fields are placed in (page, row, column and data), the cells the table takes, the
 * options of its layout and formats, and the format rules applied to its cells. The areas lay out
 * their own cells; the range places them one after another from its top left corner.
 */
public class PivotRangeImpl extends DstCopyable implements PivotFieldLookup, SheetCache.Listener, ValidatedAction.Validator,
        sheet.core.ReleaseListener {

    /**
     * The workbook that owns the range; its group is the shared context for name comparison and is
     * where markLayoutDirty registers the range for the release of the lock.
     */
    private final Workbook book;

    /**
     * The sheet whose cells the range writes and clears; die removes the range from it and
     * createDetailSheet inserts the detail sheet at its index.
     */
    private final Sheet sheet;

    /**
     * Null until setCache binds one, and set back to null by die. makeField, getStringComparator,
     * getCalculatedItems, fillSortValues and createDetailSheet use it without a null check, so a
     * cache must be bound before they are called.
     */
    private SheetCache cache;
    /** Keeps the range among the listeners of its cache (a cache nobody listens to is dropped). */
    private final sheet.core.ListenerBinding cacheBinding = new sheet.core.ListenerBinding(this);

    /**
     * Null until initialize gives the default name or a reader or setName supplies one; setName
     * wraps the string in a new MutableText while initTableName keeps the instance it is given.
     */
    private MutableText name;

    /**
     * The range's fields in cache order: makeField ties the field at position i to cache item i,
     * so after prepareFields the field index and the cache index agree, which copy and the record
     * indexes rely on.
     */
    private final FieldReference.Array fields = new FieldReference.Array();

    /**
     * Area type 1 of getArea; the true passed in the constructor marks it as the row axis.
     */
    private final AxisFields rowAxis;

    /**
     * Area type 2 of getArea, built with false for the column axis.
     */
    private final AxisFields columnAxis;

    /**
     * Area type 3 of getArea; its fields stand above the table, and getAddFilterCount casts each
     * of them to PivotField3.
     */
    private final DataFieldLayout pageAxis;

    /**
     * Area type 4 of getArea; it owns the data items and is also the outer instance the data field
     * is created on.
     */
    private final PivotTable dataArea;

    /**
     * Supplies the indent and top subtotal flags read by getLayoutOrigin and getLayoutExtent, and
     * stores the table style code written by API.setAutoFormat.
     */
    private final PivotViewSettings viewSettings;

    /**
     * Cached cell formats; reset by markAllChanged, addFormatRule and at the end of rebuildLayout,
     * and initialised with mergeLabels during each rebuild.
     */
    private final CellFormatCache formatCache;

    /**
     * Rules added by addFormatRule and createFormatRule, read back by index; each addition resets
     * the format cache so later lookups see it.
     */
    private final SupersedeList formatRules = new SupersedeList();

    /**
     * Areas handed out by makePivotArea and read back by index through getPivotArea.
     */
    private final java.util.ArrayList<PivotArea> pivotAreas = new java.util.ArrayList<PivotArea>();

    /**
     * Holds the print title and repeat label flags; copySettings transfers both values to a copy.
     */
    private final PrintSettings printSettings = new PrintSettings();

    /**
     * Built once on the first call of getPTNameSource with the cache bound at that moment; later
     * calls return the same parser whatever fieldNamesOnly they pass.
     */
    private PivotFormulaParser nameSource;

    /**
     * The cells the table takes, all -1 until it is placed.
     */
    private final CellRange2 bounds = new CellRange2(-1, -1, -1, -1);

    /**
     * First row of the column headers; -1 until prepareLayout runs, and shifted with the table by
     * resetOrigin.
     */
    private int firstHeaderRow = -1;

    /**
     * First column of the table as set by prepareLayout; -1 until then.
     */
    private int firstHeaderCol = -1;

    /**
     * First body row, computed by prepareLayout as the top row plus the column field count plus
     * one; findBodyEntry adds the row line index to it.
     */
    private int firstDataRow = -1;

    /**
     * First body column, computed by prepareLayout as the left column plus the row field count.
     */
    private int firstDataColumn = -1;

    /**
     * Position on its axis that setIsDataOnRows passes to insertField when it moves the data
     * field; -1 until set.
     */
    private int dataPosition = -1;

    /**
     * Column widths kept by storeColumnWidths; while null and width formats apply, needsAutoFit
     * reports true. copySettings shares the source's array.
     */
    private int[] columnWidths;

    /**
     * Nesting count of lockRange calls; the range counts as editable only at zero, and unlockRange
     * stops at zero instead of going negative.
     */
    private int lockCount;

    /**
     * Set when setCache receives null or setInvalidPivotRange is called, and cleared only when
     * setCache binds a non-null cache.
     */
    private boolean invalid;

    /**
     * Starts true so that the first update after the range is placed builds its cells;
     * rebuildLayout clears it only after every step has finished.
     */
    private boolean layoutDirty = true;

    /**
     * Set by onRelease when a rebuild throws and by the cache event handlers when a field refresh
     * or insert fails; reset only through markStale.
     */
    private boolean stale;

    /**
     * Set by setUsed or by onFindUsedFields; nothing in the range clears it.
     */
    private boolean used;

    /**
     * Set once by die; later die calls return at once and API.check throws StateException.
     */
    private boolean dead;

    /**
     * Created on the first getAPI call and returned by every later one, so fromAPI can cast it
     * back to this range.
     */
    private API api;

    /**
     * Null until insertPivotAnchor; once present, setBounds moves it with the table's cells.
     */
    private RangeAnchor anchor;

    /**
     * The field that stands for the data items on an axis.
     */
    private final PivotTable.DataField dataField;

    /**
     * The areas are built before the data field because the data field is an inner instance of the
     * data area and must be created through it.
     */
    public PivotRangeImpl(Workbook book, Sheet sheet) {
        this.book = book;
        this.sheet = sheet;
        this.rowAxis = new AxisFields(this, true);
        this.columnAxis = new AxisFields(this, false);
        this.pageAxis = new DataFieldLayout(this);
        this.dataArea = new PivotTable(this);
        this.dataField = dataArea.new DataField(this);
        this.viewSettings = new PivotViewSettings(this);
        this.formatCache = new CellFormatCache(this);
    }

    /**
     * A copy between sheets is built on the destination sheet and, when that sheet differs, in the
     * destination's book; any other copy stays on this sheet and in this book.
     */
    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        CopyOptions options = (CopyOptions) context;
        Sheet dst = options.isCopyBetweenSheets() ? options.getDstSheet() : sheet;
        return new PivotRangeImpl(dst == sheet ? book : (Workbook) dst.getBook(), dst);
    }

    /**
     * The options and captions are taken from the source before the base class copies the rest.
     */
    @Override
    protected void sharedCopy(ValueComparable source, CopyContext context) {
        copySettings((PivotRangeImpl) source);
        super.sharedCopy(source, context);
    }

    // ---------------------------------------------------------------- book, sheet and cache

    public Workbook getBook() {
        return book;
    }

    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Both this and getSharedContext return the book's group.
     */
    public SharedContext getBookGroup() {
        return book.getGroup();
    }

    public SharedContext getSharedContext() {
        return book.getGroup();
    }

    /**
     * Reads the comparator from the cache, so a cache must be bound.
     */
    public sheet.core.StringComparator getStringComparator() {
        return cache.getStringComparator();
    }

    public SheetCache getCache() {
        return cache;
    }

    /**
     * Binds the range to a cache. The fields are made again from the cache's fields.
     */
    public void setCache(SheetCache newCache) {
        // Binding the same cache again changes nothing and does not mark the layout.
        if (newCache == cache)
            return;
        // Fields made from another cache do not fit the new one; a first cache keeps the fields
        // a reader has added.
        if (cache != null)
            fields.clear();
        cache = newCache;
        // The binding keeps the range listening to the new cache; with null the range listens to
        // none.
        cacheBinding.setSource(newCache);
        // A null cache makes the range invalid, and a real one clears an earlier invalid mark.
        invalid = newCache == null;
        markAllChanged();
    }

    public PivotCacheCollection getPivotGroupSettings() {
        return book.getPivotGroupImpl();
    }

    public SupersedeList getCalculatedItems() {
        return cache.getCalculatedItems();
    }

    /**
     * True only when the source is of pivot range type and its range maps back to this object;
     * with no cache or a null source the answer is false.
     */
    public boolean isUsing(PivotSource source) {
        if (source == null || cache == null)
            return false;
        try {
            // fromAPI casts the source's range to this class's API, so a range from another
            // implementation does not fit here.
            return source.getType() == PivotSource.EType.ePivotRange && fromAPI(source.getSourcePivotRange()) == this;
        } catch (SheetException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- name

    public MutableText getName() {
        return name;
    }

    public void setName(String value) {
        // Null clears the name; a string is wrapped in a new MutableText.
        name = value != null ? new MutableText(value) : null;
    }

    public void initTableName(MutableText value) {
        name = value;
    }

    public MutableText getDefaultName() {
        return sheet.getPivotRangeDefaultName(null);
    }

    /**
     * A field or item may take the new name when it is not empty and no other field has it.
     */
    public boolean isRenameAllowed(String oldName, String newName) {
        // Example: renaming "Sales" to "SALES" passes at the case check even though a field with
        // that name exists, while "Region" fails when another field already has that name.
        if (newName == null || newName.length() == 0)
            return false;
        if (newName.equalsIgnoreCase(oldName))
            return true;
        // The lookup compares through the book group, using the same rule as findFieldIndex.
        return findField(new MutableText(newName)) == null;
    }

    // ---------------------------------------------------------------- fields

    public int getFieldCount2() {
        // Same count as getFieldCount; both read the size of the field list.
        return fields.getSize();
    }

    public int getFieldCount() {
        return fields.getSize();
    }

    public PivotField3 getFieldAt(int index) {
        // Any index outside the list, -1 from a failed lookup included, gives null, which lets
        // findField pass a miss through.
        return index >= 0 && index < fields.getSize() ? (PivotField3) fields.getItemAt(index) : null;
    }

    public PivotField3 getField(int index) {
        return getFieldAt(index);
    }

    public PivotField3 getField000(int index) {
        return getFieldAt(index);
    }

    public int findFieldIndex(PivotItem item) {
        // Looks the item up in the field list itself, so it gives -1 for an object not held there.
        return fields.find(item);
    }

    public int findFieldIndex(MutableText fieldName) {
        // A linear scan that returns the first field whose name compares equal under the book
        // group's rule, or -1 when none does.
        for (int i = 0; i < fields.getSize(); i++) {
            if (fields.getItemAt(i).getName().compare(getBookGroup(), fieldName, true) == 0)
                return i;
        }
        return -1;
    }

    public int findNameIndex(MutableText fieldName) {
        return findFieldIndex(fieldName);
    }

    public PivotField3 findField(MutableText fieldName) {
        return getFieldAt(findFieldIndex(fieldName));
    }

    public PivotField3 getFieldFor(CacheField cacheField) {
        return findFieldForCache(cacheField);
    }

    public PivotField3 findFieldForCache(CacheField cacheField) {
        // Matches the cache field by identity and returns the first range field built on it;
        // hasRepeatedFields tells whether more than one exists.
        for (int i = 0; i < fields.getSize(); i++) {
            PivotField3 field = getFieldAt(i);
            if (field.getSourceField() == cacheField)
                return field;
        }
        return null;
    }

    /**
     * Appends a field for the next field of the cache.
     */
    public PivotField3 makeField() {
        // The new field takes the cache item at the current field count, so repeated calls make
        // fields in cache order.
        PivotField3 field = new PivotField3(this, cache.getItem(fields.getSize()));
        fields.add(field);
        return field;
    }

    /**
     * Appends a field for the given cache field, read with its item count and name.
     */
    public PivotField3 addField(int cacheIndex, int itemCount, MutableText fieldName) {
        // Unlike makeField, the cache item is chosen by the caller, so a reader can add fields in
        // its own order and with a stored item count and name.
        PivotField3 field = new PivotField3(this, cache.getItem(cacheIndex), itemCount, fieldName);
        fields.add(field);
        return field;
    }

    /**
     * Makes one field for each cache field that has none yet.
     */
    public void prepareFields() {
        if (cache == null)
            return;
        // Both loops index the cache with the current field count, so they only add fields the
        // range lacks. Example: with no fields, 3 source fields and a cache item count of 4, the
        // first loop makes fields 0 to 2 and the second makes field 3; when the range already has
        // 4 fields, neither loop runs.
        while (fields.getSize() < cache.getFieldCount())
            makeField();
        // the calculated fields follow the source fields
        while (fields.getSize() < cache.getItemCount())
            makeField();
        // The records of the range name fields and data items by their positions.
        fields.setNewIndexToIdentity();
        // Resets the data items' indexes after the field list has been renumbered.
        dataArea.resetItemIndexes();
        // and the fields' items (line items, page items) by their positions in their fields
        for (int i = 0; i < fields.getSize(); i++)
            getFieldAt(i).resetIndexes();
    }

    public boolean hasRepeatedFields() {
        // Compares each pair of fields once by the identity of their cache fields; more than one
        // field on the same cache field makes the answer true.
        for (int i = 0; i < fields.getSize(); i++) {
            CacheField a = getFieldAt(i).getSourceField();
            for (int j = i + 1; j < fields.getSize(); j++) {
                if (getFieldAt(j).getSourceField() == a)
                    return true;
            }
        }
        return false;
    }

    public void setCalculatedFieldFormula(MutableText fieldName, MutableText formula, NumberFormatSettings settings)
            throws SheetException {
        // The shared name source is cleared in the finally block even when the definition throws,
        // and in that case no field is added and nothing is marked.
        PivotFormulaParser parser = getPTNameSource(false);
        try {
            cache.defineCalcName(fieldName, formula, parser, settings);
        } finally {
            releaseNameSource(parser);
        }
        // The new calculated field becomes a cache item, and prepareFields adds the range field
        // for it before the layout is marked.
        prepareFields();
        markAllChanged();
    }

    // ---------------------------------------------------------------- areas

    public AxisFields getRowAreaSet() {
        return rowAxis;
    }

    public AxisFields getRowAxis() {
        return rowAxis;
    }

    public AxisFields getRowFields() {
        return rowAxis;
    }

    public AxisFields getColumnAreaSet() {
        return columnAxis;
    }

    public AxisFields getColumnAxis() {
        return columnAxis;
    }

    public AxisFields getColumnFields() {
        return columnAxis;
    }

    public AxisFields getAxisFields(boolean rows) {
        return rows ? rowAxis : columnAxis;
    }

    public DataFieldLayout getPageAreaSet() {
        return pageAxis;
    }

    public DataFieldLayout getPageAxis() {
        return pageAxis;
    }

    public DataFieldLayout getPageFields() {
        return pageAxis;
    }

    public DataFieldLayout getPageFieldSet() {
        return pageAxis;
    }

    public DataFieldLayout getPageArea() {
        return pageAxis;
    }

    public PivotTable getBodyEntrySet() {
        return dataArea;
    }

    public PivotTable getDataFieldSet() {
        return dataArea;
    }

    public PivotTable getPivotTable() {
        return dataArea;
    }

    public PivotTable getDataFields() {
        return dataArea;
    }

    public PivotTable getDataArea() {
        return dataArea;
    }

    /**
     * The axis the data field goes to when the range has more than one data item.
     */
    public AxisFields getDataAxis() {
        // Follows the dataOnRows option, so the axis changes with setIsDataOnRows.
        return isDataOnRows() ? rowAxis : columnAxis;
    }

    public AxisFields getDefaultDataAxis() {
        return getDataAxis();
    }

    public void setDataAxis(short axis) {
        // Only 1 selects the rows; any other value puts the data field on the columns.
        setIsDataOnRows(axis == 1);
    }

    public PivotTable.DataField getDataField() {
        return dataField;
    }

    public PivotTable.DataField getDataField2() {
        return dataField;
    }

    public PivotTable.DataField getSummaryField() {
        return dataField;
    }

    public PivotTable.DataField getValuesHeader() {
        return dataField;
    }

    public int getDataPosition() {
        return dataPosition;
    }

    public void setDataPosition(int position) {
        dataPosition = position;
    }

    public boolean hasDataFieldArea() {
        // Example: with one data item the range has a data area but hasDataHeader is false; with
        // two both are true.
        return dataArea.getDataItemCount() > 0;
    }

    /**
     * The data field shows a header of its own when there is more than one data item.
     */
    public boolean hasDataHeader() {
        return dataArea.getDataItemCount() > 1;
    }

    public int getAreaCount() {
        return 4;
    }

    /**
     * The area of the given type: 1 row, 2 column, 3 page, 4 data.
     */
    public PivotFieldBase getArea(int type) {
        // Matches the type numbers getAreaAt and getRules loop over; any other number gives null.
        switch (type) {
        case 1:
            return rowAxis;
        case 2:
            return columnAxis;
        case 3:
            return pageAxis;
        case 4:
            return dataArea;
        default:
            return null;
        }
    }

    /**
     * The area whose cells include the given one, or null.
     */
    public PivotFieldBase getAreaAt(int row, int col) {
        // Tries row, column, page and data in that order and returns the first area that either
        // selects or covers the cell.
        for (int type = 1; type <= 4; type++) {
            PivotFieldBase area = getArea(type);
            if (area.isSelected(row, col) || area.isInRegion(row, col))
                return area;
        }
        return null;
    }

    /**
     * Adds to the selection the rules that pick the cells of the area in each part of the table
     * it touches.
     */
    public void getRules(PivotSelection selection, CellArea area) {
        // A table with no cells, bounds at -1, or one outside the area adds nothing; otherwise
        // each of the four areas adds its own rules.
        if (!area.intersects(bounds))
            return;
        for (int type = 1; type <= 4; type++)
            getArea(type).applyArea(selection, area);
    }

    public PivotFieldBase getFieldAtCell(int row, int col) {
        return getAreaAt(row, col);
    }

    public boolean pageAreaContains(CellArea area) {
        // True when the area overlaps the selection area of the page fields.
        return area.intersects(pageAxis.getSelectionArea());
    }

    public int getAddCount() {
        return pageAxis.getItemCount2();
    }

    public int getAddFilterCount() {
        // Counts the page fields that have a cache item to show; each page field is cast to
        // PivotField3.
        int count = 0;
        for (int i = 0; i < pageAxis.getItemCount2(); i++) {
            if (((PivotField3) pageAxis.getField(i)).findCacheItem() != null)
                count++;
        }
        return count;
    }

    /**
     * Page fields laid out per column (or row) before wrapping; 0 means no wrapping.
     */
    public int getRowLimit() {
        return getPageWrap();
    }

    public PivotViewListener getFilterControlListener(ComboShape.View view) {
        // Asks the page area first, then the rows, then the columns, and returns the first
        // listener made; null when none of them owns the view.
        PivotViewListener listener = pageAxis.createViewListener(view);
        if (listener == null)
            listener = rowAxis.createViewListener(view);
        if (listener == null)
            listener = columnAxis.createViewListener(view);
        return listener;
    }

    // ---------------------------------------------------------------- cells

    public CellRange2 getBounds() {
        return bounds;
    }

    public CellRange2 getLocation() {
        return bounds;
    }

    public CellRange2 getSelectionRange() {
        return bounds;
    }

    public CellRegion getCellRegion() {
        // An unplaced range gives an empty region on its sheet.
        CellRegion region = new CellRegion(sheet);
        if (bounds.getRow1() >= 0)
            region.add(bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2());
        return region;
    }

    public void setBounds(int row1, int col1, int row2, int col2) {
        // The anchor, when present, moves with the bounds, and marking the layout makes the next
        // release of the lock rebuild the cells there.
        bounds.set(row1, col1, row2, col2);
        if (anchor != null)
            anchor.set(row1, col1, row2, col2);
        markLayoutDirty();
    }

    public void setRange(int row1, int col1, int row2, int col2) {
        setBounds(row1, col1, row2, col2);
    }

    /**
     * Moves the top left corner of the table, keeping its size.
     */
    public void resetOrigin(int row, int col) {
        // Keeps the height and width as row and column spans. Example: bounds (5,2)-(14,6) moved
        // to (10,3) give spans 9 and 4 and shifts 5 and 1, so the bounds become (10,3)-(19,7) and
        // a first data row of 8 becomes 13.
        int rows = Math.max(bounds.getRow2() - bounds.getRow1(), 0);
        int cols = Math.max(bounds.getCol2() - bounds.getCol1(), 0);
        // For an unplaced range the shifts are 0 and the spans are 0, so it becomes a single cell
        // at the new corner and the markers stay at -1.
        int dRow = bounds.getRow1() < 0 ? 0 : row - bounds.getRow1();
        int dCol = bounds.getCol1() < 0 ? 0 : col - bounds.getCol1();
        setBounds(row, col, row + rows, col + cols);
        // Markers still at -1 have not been laid out and are left as they are.
        if (firstHeaderRow >= 0)
            firstHeaderRow += dRow;
        if (firstDataRow >= 0)
            firstDataRow += dRow;
        if (firstDataColumn >= 0)
            firstDataColumn += dCol;
        if (firstHeaderCol >= 0)
            firstHeaderCol += dCol;
    }

    public boolean containsCell(int row, int col) {
        return bounds.contains(row, col);
    }

    public int getFirstRow() {
        return bounds.getRow1();
    }

    public int getFirstColumn() {
        return bounds.getCol1();
    }

    public int getFirstColIndex() {
        return bounds.getCol1();
    }

    public int getFirstHeaderRow() {
        return firstHeaderRow;
    }

    public void setFirstHeaderRow(int row) {
        firstHeaderRow = row;
    }

    public void setFirstHeaderCol(int col) {
        firstHeaderCol = col;
    }

    public int getFirstDataRow() {
        return firstDataRow;
    }

    public void setFirstDataRow(int row) {
        firstDataRow = row;
    }

    public void setFirstDataRowIndex(int row) {
        firstDataRow = row;
    }

    public int getFirstDataColumn() {
        return firstDataColumn;
    }

    public int getFirstDataColumnX() {
        return firstDataColumn;
    }

    public void setFirstDataColumn(int col) {
        firstDataColumn = col;
    }

    public void setFirstDataCol(int col) {
        firstDataColumn = col;
    }

    /**
     * Row and column where the header part ends and the body begins.
     */
    public int getRowEnd() {
        return firstDataRow;
    }

    public int getColEnd() {
        return firstDataColumn;
    }

    public int getBodyTop() {
        return firstDataRow;
    }

    public int getBodyLeft() {
        return firstDataColumn;
    }

    public void storeColumnWidths(int[] widths) {
        // The array is cloned, so later changes by the caller do not reach the range; null clears
        // the kept widths.
        columnWidths = widths != null ? widths.clone() : null;
    }

    /**
     * Empties the cells of the area that belong to this table.
     */
    public void clearArea(CellArea area) {
        // An unplaced area, with row -1, clears nothing.
        if (area.getRow1() < 0)
            return;
        try {
            // Clears the whole rectangle of the sheet, whatever else it holds.
            sheet.clear(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false, (short) 7, (short) 7, false);
        } catch (SheetException e) {
            // The checked error is rethrown unchecked, so die and rebuildLayout see it as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- locking and state

    public void lock() {
        // Takes the book's lock; every API method that calls it releases it in a finally block.
        book.getLock();
    }

    public void unlock() {
        book.releaseLock();
    }

    public void lockRange() {
        // Nested calls add up, and each needs a matching unlockRange before the range counts as
        // editable again.
        lockCount++;
    }

    public void unlockRange() {
        if (lockCount > 0)
            lockCount--;
    }

    public boolean isPivotEditable() {
        // Editable only with no range lock held and no invalid mark; the cache itself is not
        // checked.
        return lockCount == 0 && !invalid;
    }

    public boolean isCacheInvalid() {
        // Covers both an explicit invalid mark and a range with no cache bound.
        return invalid || cache == null;
    }

    public void setInvalidPivotRange() {
        invalid = true;
    }

    public void checkInvalidPivotRange() throws PivotError2 {
        // validate and API.checkIsValidPivotRange both end here.
        if (isCacheInvalid())
            throw new PivotError2(PivotError2.eInvalidPivotRange);
    }

    public void validate() throws PivotError2 {
        checkInvalidPivotRange();
    }

    public void markAllChanged() {
        // Marks the layout and drops the cached formats, so the next rebuild recomputes both.
        markLayoutDirty();
        formatCache.reset();
    }

    /** The layout is rebuilt when the book's lock is next released (onRelease). */
    public void markLayoutDirty() {
        layoutDirty = true;
        // Registers again on every mark; onRelease is the callback that then runs update.
        book.getGroup().addReleaseLockListener(this);
    }

    public void invalidateLayout() {
        markAllChanged();
    }

    public void markStale(boolean value) {
        // Set to true when a rebuild or field refresh fails; the value does not stop later
        // rebuilds.
        stale = value;
    }

    public boolean isStale() {
        return stale;
    }

    /**
     * Whether the current layout indents the row items.
     */
    boolean getLayoutOrigin() {
        return viewSettings.hasIndent();
    }

    /**
     * Whether the current layout puts subtotals above their items.
     */
    boolean getLayoutExtent() {
        return viewSettings.hasTopSubtotals();
    }

    /**
     * True when a field of the range sorts its items automatically.
     */
    public boolean isAutoSort() {
        // True as soon as one field sorts automatically; a range with no fields gives false.
        for (int i = 0; i < fields.getSize(); i++) {
            if (getFieldAt(i).isAutoSort())
                return true;
        }
        return false;
    }

    /**
     * True when a field of the range shows only its top or bottom items.
     */
    public boolean isAutoShow() {
        // True as soon as one field shows only top or bottom items.
        for (int i = 0; i < fields.getSize(); i++) {
            if (getFieldAt(i).isAutoShow())
                return true;
        }
        return false;
    }

    /**
     * Page fields are laid out across first, then down.
     */
    public boolean isAddItemFirst() {
        // Reads the same acrossPageLayout option as getUseAcrossPageLayout.
        return pageOverThenDown();
    }

    public boolean isExtendedLayout() {
        // Either the compact or the outline option counts.
        return isCompact() || isOutline();
    }

    /**
     * Column widths are fitted to the cells after a layout unless they are kept.
     */
    public boolean needsAutoFit() {
        // Example: width formats on and no stored widths gives true; once storeColumnWidths keeps
        // an array, it gives false.
        return applyWidthHeightFormats() && columnWidths == null;
    }

    public void setUsed() {
        // Marks the cache's index as used when a cache is bound and then lets each field register
        // its book data.
        used = true;
        // The cache and the fields' value formats stay in the book while the range uses them.
        if (cache != null)
            cache.setUsedIndexFlag();
        for (int i = 0; i < getFieldCount(); i++)
            getFieldAt(i).initBook(this);
    }

    public boolean isUsed() {
        return used;
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Gives a new range its name and its fields.
     */
    public void initialize() {
        // Only a range without a name gets the default; an existing name is kept.
        if (name == null)
            name = getDefaultName();
        prepareFields();
        markAllChanged();
    }

    /**
     * Called after a reader filled the range: makes the missing fields and marks the layout for
     * rebuilding.
     */
    public void finishRead() {
        // Runs the same steps as initialize apart from naming, so a name the reader set stays.
        prepareFields();
        markAllChanged();
    }

    public void attachToSheet() {
        // Adds the range to its sheet's list of pivot ranges; die removes it again.
        sheet.addPivotRange(this);
    }

    public void insertPivotAnchor() throws SheetException {
        // Only the first call creates and inserts the anchor, taking the bounds at that moment, so
        // the table should be placed first; setBounds keeps it in step afterwards.
        if (anchor == null) {
            anchor = new RangeAnchor(bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2());
            anchor.insertAnchor(sheet, false);
        }
    }

    public static PivotRangeImpl fromAnchor(Anchor a) {
        // Any other kind of anchor gives null.
        return a instanceof RangeAnchor ? ((RangeAnchor) a).getRange() : null;
    }

    /**
     * Removes the range from its sheet and its cache; with clear the cells it took are emptied.
     */
    public void die(boolean clear) {
        // A second call does nothing, so the sheet sees one removal.
        if (dead)
            return;
        dead = true;
        // The cells are cleared before the range leaves its sheet, using the bounds it still
        // holds.
        if (clear)
            clearArea(bounds);
        sheet.removePivotRange(this);
        // Dropping the cache makes isCacheInvalid true, so later updates and API calls stop at the
        // validity check.
        cache = null;
    }

    public boolean isDead() {
        return dead;
    }

    /**
     * Takes the options and layout of another range placed elsewhere.
     */
    public void copy(PivotRangeImpl src, CopyOptions options) throws SheetException {
        // The settings come first; setCache then clears any fields bound to another cache, and
        // prepareFields makes fields in cache order so each source field's index finds the
        // matching own field.
        copySettings(src);
        setCache(src.cache);
        prepareFields();
        // The fields go to the same areas, in the same order, as in the source range.
        for (int type = 1; type <= 3; type++) {
            PivotFieldBase from = src.getArea(type);
            PivotFieldBase to = getArea(type);
            for (int i = 0; i < from.getItemCount2(); i++) {
                FieldReference field = from.getField(i);
                // The data field maps to this range's own data field; a field the source no longer
                // holds maps through -1 to null and is skipped.
                FieldReference own = field instanceof PivotTable.DataField ? getDataField()
                        : getFieldAt(src.fields.find(field));
                if (own != null)
                    to.insertField(null, own, -1);
            }
        }
        // The data items follow the fields, each with its subtotal type and name and at the index
        // it had in the source.
        for (int i = 0; i < src.dataArea.getDataItemCount(); i++) {
            DA item = src.dataArea.getDataItem(i);
            PivotField3 own = getFieldAt(src.fields.find(item.getSourceField()));
            if (own != null)
                dataArea.insertDataItem(own, item.getSubtotalType(), i, item.getName());
        }
        markAllChanged();
    }

    private void copySettings(PivotRangeImpl src) {
        // The name gets its own MutableText, while the column width array is shared with the
        // source.
        name = src.name != null ? new MutableText(src.name) : null;
        dataPosition = src.dataPosition;
        columnWidths = src.columnWidths;
        printSettings.setPrintTitles(src.printSettings.getPrintTitles());
        printSettings.setRepeatLabels(src.printSettings.getRepeatLabels());
        copyOptions(src);
    }

    // ---------------------------------------------------------------- layout

    /**
     * Places the areas from the top left corner: the column header rows, then the body with the
     * row items on the left. The page fields stand above the corner (the page area places them).
     */
    public void prepareLayout() {
        // An unplaced range is left as it is.
        if (bounds.getRow1() < 0)
            return;
        int top = bounds.getRow1();
        // An empty axis still takes one field's worth of space.
        int colFields = Math.max(columnAxis.getItemCount2(), 1);
        int rowFields = Math.max(rowAxis.getItemCount2(), 1);
        firstHeaderRow = top;
        firstHeaderCol = bounds.getCol1();
        // One row for the data caption and column field buttons, then one row per column field.
        firstDataRow = top + colFields + 1;
        firstDataColumn = bounds.getCol1() + rowFields;
        // An axis with no lines still takes one body row or column.
        int rows = Math.max(rowAxis.getVisibleLineCount(), 1);
        int cols = Math.max(columnAxis.getVisibleLineCount(), 1);
        bounds.set(bounds.getRow1(), bounds.getCol1(), firstDataRow + rows - 1, firstDataColumn + cols - 1);
        // The row items fill the columns left of the body, the column items the rows above it, and
        // the data area the body itself.
        rowAxis.setSelectionArea(firstDataRow, bounds.getCol1(), bounds.getRow2(), firstDataColumn - 1);
        columnAxis.setSelectionArea(firstHeaderRow, firstDataColumn, firstDataRow - 1, bounds.getCol2());
        pageAxis.setSelectionArea(bounds.getRow1(), bounds.getCol1(), top - 1, bounds.getCol1() + 1);
        dataArea.setSelectionArea(firstDataRow, firstDataColumn, bounds.getRow2(), bounds.getCol2());
    }

    /**
     * Lays the table out again and writes its cells.
     */
    public void rebuildLayout() throws SheetException {
        // Missing fields are made first, so any added since the last layout take part.
        prepareFields();
        // The cells of the last layout are cleared, then the lines of both axes are laid out from
        // the records the page fields and hidden items leave in, and the records run into the
        // cells of the calculator.
        if (bounds.getRow1() >= 0 && firstDataRow >= 0)
            clearArea(bounds);
        // Without a cache the filter is empty and no records are accumulated, so the areas write
        // an empty layout.
        boolean[] records = cache != null ? AxisFields.filterRecords(this) : new boolean[0];
        rowAxis.layoutLines(records);
        columnAxis.layoutLines(records);
        if (cache != null)
            rowAxis.accumulateRecords(columnAxis, records);
        // Each area works out its own layout snapshots before it writes its cells; the axes take
        // their areas from the layout, the data area from the bounds the layout sets.
        rowAxis.resetSelection();
        columnAxis.resetSelection();
        prepareLayout();
        pageAxis.resetSelection();
        dataArea.resetSelection();
        // Merged item labels are centred.
        formatCache.init(mergeLabels);
        pageAxis.refresh();
        // The page fields' drop-downs sit on their item cells.
        if (pageAxis.getFieldCount() > 0)
            pageAxis.createAnchors();
        rowAxis.refresh();
        columnAxis.refresh();
        dataArea.refresh();
        // Cleared only after every area has written; an exception before this leaves the layout
        // dirty and onRelease marks the range stale.
        layoutDirty = false;
        // Drops the formats cached while writing, so later lookups use the finished layout.
        formatCache.reset();
    }

    /**
     * Rebuilds the layout when something changed since the last one.
     */
    public void update() throws SheetException {
        // Nothing happens while the layout is clean or the cache is missing or invalid.
        if (layoutDirty && !isCacheInvalid())
            rebuildLayout();
    }

    /**
     * Reads the source again into the cache, then lays the table out with the new values.
     */
    public void refreshCache() throws SheetException {
        // An invalid range throws before the cache is touched.
        checkInvalidPivotRange();
        cache.refreshFromEngine();
        // Marking the layout makes the following update rebuild at once instead of waiting for the
        // lock's release.
        markAllChanged();
        update();
    }

    // ---------------------------------------------------------------- formats

    public CellFormatCache getFormatCache() {
        return formatCache;
    }

    public CellFormatCache getCellFormatCache() {
        return formatCache;
    }

    public PivotViewSettings getViewSettings() {
        return viewSettings;
    }

    public PrintSettings getPrintSettings() {
        return printSettings;
    }

    public void addFormatRule(PivotRule rule) {
        formatRules.addItem(rule);
        // The reset makes the next format lookup see the new rule.
        formatCache.reset();
    }

    public PivotRule getFormatRule(int index) {
        // Indexes the rule list directly; an index outside it is left to the list.
        return formatRules.get(index);
    }

    public int getFormatRulesCount() {
        return formatRules.size();
    }

    public PivotArea makePivotArea() {
        // Each call adds a new area to the list, at the next index.
        PivotArea area = new PivotArea();
        pivotAreas.add(area);
        return area;
    }

    public PivotArea getPivotArea(int index) {
        return pivotAreas.get(index);
    }

    /**
     * Adds a rule that gives the cells of the pivot area the style.
     */
    public void createFormatRule(app.sheet.CellStyle style, PivotArea area) {
        // The format and the rule point at each other: the format is the rule's data and the rule
        // is the format's owner.
        ConditionalFormat format = new ConditionalFormat(this);
        format.setCustomFormat(style);
        format.setHasCustomFormat(true);
        // The rule covers the field the area names and is built against the current cache.
        PivotRule rule = PivotRule.createRule(area, this, area.getField(), false, cache);
        rule.setData(format);
        format.setRule(rule);
        addFormatRule(rule);
    }

    // ---------------------------------------------------------------- formulas

    /**
     * The value GETPIVOTDATA reads: the body cell of the data item on the row line and the column
     * line that show exactly the given items. The fields given on an axis must be its outer
     * fields (a line shows an item with those of the fields before it): all of them pick an item
     * line, the first few pick that subtotal line, none picks the grand total. Null when a field
     * is on neither axis or no line matches.
     */
    public CellValue findBodyEntry(DA dataItem, FieldReference.Array fields, PivotItem2.Array items) {
        PivotTable body = getBodyEntrySet();
        int dataIndex = -1;
        // The data item is matched by identity among the data area's items; one that is not there
        // gives null.
        for (int i = 0; i < body.getDataItemCount(); i++) {
            if (body.getDataItem(i) == dataItem) {
                dataIndex = i;
            }
        }
        if (dataIndex < 0) {
            return null;
        }
        int count = fields != null ? fields.getSize() : 0;
        for (int i = 0; i < count; i++) {
            FieldReference field = fields.getItemAt(i);
            // Example: a page field named in the lookup is on neither axis, so the lookup gives
            // null.
            if (getRowAreaSet().indexOfField(field) < 0 && getColumnAreaSet().indexOfField(field) < 0) {
                return null;
            }
        }
        // Each axis yields the index of its matching line, -1 when the axis has no lines, or -2
        // when no line matches.
        int rowLine = findBodyLine(getRowAreaSet(), dataItem, fields, items);
        int colLine = findBodyLine(getColumnAreaSet(), dataItem, fields, items);
        PivotFieldBase.LayoutInfo layout = body.getLayoutInfo(0);
        // A -2 on either axis, or a body with no layout, gives no value.
        if (rowLine == -2 || colLine == -2 || layout == null) {
            return null;
        }
        CellRange2 area = layout.getSelectionCopy();
        if (area.getRow1() < 0) {
            return null;
        }
        CellValue value = new CellValue();
        getSheet().getValue(firstDataRow + Math.max(rowLine, 0), firstDataColumn + Math.max(colLine, 0), value);
        return value;
    }

    /**
     * The index of the line of the axis that shows the given items, -1 for an axis without
     * lines, -2 when no line matches.
     */
    private int findBodyLine(AxisFields axis, DA dataItem, FieldReference.Array fields, PivotItem2.Array items) {
        int lineCount = axis.getVisibleLineCount();
        if (lineCount == 0) {
            return -1;
        }
        int fieldCount = axis.getFieldCount();
        // One wanted item per axis field, filled from the front; depth counts how many leading
        // fields are given.
        Object[] wanted = new Object[fieldCount];
        int depth = 0;
        boolean gap = false;
        for (int j = 0; j < fieldCount; j++) {
            FieldReference field = axis.getField(j);
            Object item = null;
            // The data field's slot on the axis takes the data item itself, so a line matches only
            // the requested data item.
            if (axis.hasDataField() && j == axis.getDataFieldPosition()) {
                item = dataItem;
            } else {
                for (int i = 0; fields != null && i < fields.getSize(); i++) {
                    if (fields.getItemAt(i) == field) {
                        item = items.getItem(i);
                    }
                }
            }
            // Example: with axis fields Region and City and only Region given, depth is 1 and the
            // gap at City picks a subtotal line; with only City given, the gap at Region leads to
            // -2.
            if (item == null) {
                gap = true;
            } else if (gap) {
                // An inner field is given while an outer one is not: no line shows that.
                return -2;
            } else {
                wanted[j] = item;
                depth++;
            }
        }
        for (int i = 0; i < lineCount; i++) {
            PivotField2 line = axis.getLine(i);
            boolean kind;
            // All fields given picks an item line, none picks a grand total, and a partial set
            // picks a subtotal line whose row count equals the depth.
            if (depth == fieldCount) {
                kind = line.isDataLine();
            } else if (depth == 0) {
                kind = line.isGrandTotal();
            } else {
                kind = line.isSubtotal() && line.getRowCount() == depth;
            }
            if (!kind) {
                continue;
            }
            boolean match = true;
            // Items are compared by identity, position by position, up to the depth.
            for (int j = 0; match && j < depth; j++) {
                match = line.getItem(j) == wanted[j];
            }
            if (match) {
                // The first matching line wins.
                return i;
            }
        }
        return -2;
    }

    /**
     * GETPIVOTDATA with the data field named and the items given as field and item pairs.
     */
    public CellValue findBodyEntry(int count, MutableText dataName, MutableText[] fieldNames, Operand[] itemValues) {
        PivotTable body = getBodyEntrySet();
        DA dataItem = null;
        for (int i = 0; i < body.getDataItemCount(); i++) {
            DA item = body.getDataItem(i);
            // The name is trimmed and compared without case against each data item's name, then
            // against its source field's name; the first data item that matches either is used.
            if (item.getName().toString().equalsIgnoreCase(dataName.toString().trim())
                    || item.getSourceField() != null && item.getSourceField().getName().toString().equalsIgnoreCase(dataName.toString().trim())) {
                dataItem = item;
                break;
            }
        }
        if (dataItem == null) {
            return null;
        }
        FieldReference.Array fields = new FieldReference.Array();
        PivotItem2.Array items = new PivotItem2.Array();
        MutableText text = new MutableText();
        // Reads count pairs, so both arrays must hold at least count entries.
        for (int h = 0; h < count; h++) {
            FieldReference field = findField(fieldNames[h]);
            // A name that is not a field, or names the data field, gives null.
            if (!(field instanceof PivotField3)) {
                return null;
            }
            PivotField3 pivotField = (PivotField3) field;
            text.clear();
            // Each operand is read as text and compared without case against the item names of its
            // field; the first equal name is taken.
            itemValues[h].getText(text);
            PivotItem2 found = null;
            for (int i = 0; found == null && i < pivotField.getItemSize(); i++) {
                PivotItem2 item = pivotField.getPivotItem(i);
                if (item != null && item.getName() != null && item.getName().toString().equalsIgnoreCase(text.toString())) {
                    found = item;
                }
            }
            // One unmatched item is enough to give null.
            if (found == null) {
                return null;
            }
            fields.add(field);
            items.add(found);
        }
        // The collected fields and items go to the identity-based lookup, which picks the row and
        // column lines.
        return findBodyEntry(dataItem, fields, items);
    }

    /**
     * GETPIVOTDATA with the data field and the items written in one text, as in "Sum of Sales
     * North".
     */
    public CellValue findBodyEntry(MutableText text, Operand range) {
        FormulaParser parser = getFormulaParser(null);
        // Text the parser cannot split into a data name and items gives null; otherwise the parser
        // finds the cell itself.
        if (!parser.parseItems(text)) {
            return null;
        }
        return parser.findBody();
    }

    /**
     * Shows the detail of a body cell: a new sheet, put before this one, lists the source records
     * the cell sums up, with the source field names in its first row. A record counts when it
     * holds the items of the cell's row and column lines and the item each page field shows.
     */
    public Sheet createDetailSheet(int row, int col) throws SheetException {
        PivotTable body = getBodyEntrySet();
        PivotFieldBase.LayoutInfo layout = body.getLayoutInfo(0);
        // A cell outside the body, or a body with no layout, gives no sheet.
        if (layout == null || !layout.getSelectionCopy().contains(row, col)) {
            return null;
        }
        CellRange2 area = layout.getSelectionCopy();
        java.util.ArrayList wantedFields = new java.util.ArrayList();
        java.util.ArrayList wantedItems = new java.util.ArrayList();
        addLineItems(getRowAreaSet(), row - area.getRow1(), wantedFields, wantedItems);
        addLineItems(getColumnAreaSet(), col - area.getCol1(), wantedFields, wantedItems);
        DataFieldLayout pageArea = getPageAreaSet();
        for (int j = 0; pageArea != null && j < pageArea.getFieldCount(); j++) {
            FieldReference field = pageArea.getField(j);
            if (field instanceof PivotField3) {
                PivotItem2 shown = ((PivotField3) field).findCacheItem();
                // Page fields without a cache item to show add no condition, so all their records
                // pass.
                if (shown != null && shown.getItemSource() != null) {
                    wantedFields.add(((PivotField3) field).getCacheField());
                    wantedItems.add(shown.getItemSource());
                }
            }
        }

        Workbook book = getBook();
        int index = getSheet().getSheetNumber();
        // The new sheet takes this sheet's index, moving this sheet one place after it.
        book.insertSheets(index, 1);
        Sheet detail = (Sheet) book.getSheet(index);
        SheetCache cache = getCache();
        int fieldCount = cache.getFieldCount();
        for (int f = 0; f < fieldCount; f++) {
            detail.setText(0, f, cache.getField(f).getName().toString());
        }
        int outRow = 1;
        for (int r = 0; r < cache.getRowCount(); r++) {
            boolean match = true;
            for (int k = 0; match && k < wantedFields.size(); k++) {
                // A record matches when the record value of each wanted cache field is, by
                // identity, the wanted cache item.
                match = ((CacheField) wantedFields.get(k)).getRecord(r) == wantedItems.get(k);
            }
            if (!match) {
                continue;
            }
            for (int f = 0; f < fieldCount; f++) {
                CacheItem item = cache.getField(f).getRecord(r);
                // Blank values leave their cells empty.
                if (item == null || item.isBlank()) {
                    continue;
                }
                // Numbers and dates go in as numbers; any other value goes in as text formatted
                // through the cache's group.
                if (item.isNumber() || item.isDate()) {
                    detail.setNumber(outRow, f, item.asDouble());
                } else {
                    detail.setText(outRow, f, item.getValueAsCharBuffer(cache.getGroup3()).toString());
                }
            }
            outRow++;
        }
        return detail;
    }

    /**
     * The cache fields and items a body line shows: every field of an item line, the outer fields
     * of a subtotal line, none of a grand total.
     */
    private void addLineItems(AxisFields axis, int lineIndex, java.util.List fields, java.util.List items) {
        // An index outside the axis's lines, such as a negative offset, adds nothing.
        if (lineIndex < 0 || lineIndex >= axis.getVisibleLineCount()) {
            return;
        }
        PivotField2 line = axis.getLine(lineIndex);
        // Example: with 3 axis fields, an item line adds all 3, a subtotal line with row count 2
        // adds the first 2, and a grand total adds none.
        int shown = line.isDataLine() ? axis.getFieldCount() : line.isGrandTotal() ? 0 : Math.min(line.getRowCount(), axis.getFieldCount());
        for (int j = 0; j < shown; j++) {
            FieldReference field = axis.getField(j);
            Object item = line.getItem(j);
            // Entries without a cache item behind them, such as the data field's slot, add no
            // condition.
            if (field instanceof PivotField3 && item instanceof PivotItem2 && ((PivotItem2) item).getItemSource() != null) {
                fields.add(((PivotField3) field).getCacheField());
                items.add(((PivotItem2) item).getItemSource());
            }
        }
    }

    public FormulaParser getFormulaParser(FormulaParser reuse) {
        // A parser passed in is reused; otherwise a new one is made for this range.
        return reuse != null ? reuse : new FormulaParser(this);
    }

    /**
     * The names a formula of this range may use: the cache's fields, or only their names.
     */
    public PivotFormulaParser getPTNameSource(boolean fieldNamesOnly) {
        if (nameSource == null)
            nameSource = new PivotFormulaParser(cache, fieldNamesOnly);
        return nameSource;
    }

    public void releaseNameSource(PivotFormulaParser source) {
        // Only the shared parser is cleared; any other parser passed in is left as it is.
        if (source == nameSource)
            source.clear();
    }

    public PivotFieldSet getBuilderNameSource() {
        // A new field set is made on each call.
        return new PivotFieldSet(this);
    }

    // ---------------------------------------------------------------- captions

    private String uiString(int id) {
        // Reads the string with that id from the resources of the book group.
        return pivot2.PivotResources.getResources(getBookGroup()).getString(id);
    }

    /**
     * Caption of an item with no value.
     */
    /**
     * Name of the data field: the range's data caption, else the default one.
     */
    public MutableText getDataFieldName() {
        MutableText caption = getDataLabel();
        // Falls back to the resource string when the range has no data caption of its own.
        return caption != null ? caption : new MutableText(uiString(0x40000018));
    }

    public MutableText getEmptyCaption() {
        return getDefaultEmptyCaption();
    }

    public MutableText getDefaultEmptyCaption() {
        // A new MutableText is made from the resource string on each call.
        return new MutableText(uiString(0x40000002));
    }

    /**
     * Name format of a data item summarized by the given function, such as "Sum of %1".
     */
    /**
     * Fills the sort values of an auto sorted field: for each item of its source, indexed by the
     * item's index, the data of refSource over the cache records holding that item, summarized
     * by the data item's function (0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count of
     * numbers, 7 and 8 standard deviation of a sample and of all, 9 and 10 variance of a sample
     * and of all). An item with nothing to summarize gets NaN.
     */
    public void fillSortValues(PivotField3 field, CacheField refSource, short function, double[] values) {
        CacheField source = field.getSourceField();
        // The length of values fixes how many items are summarized; each array below holds one
        // running figure per item index.
        int n = values.length;
        double[] count = new double[n];
        double[] nums = new double[n];
        double[] sum = new double[n];
        double[] sumSq = new double[n];
        double[] max = new double[n];
        double[] min = new double[n];
        double[] product = new double[n];
        // Starting max at minus and min at plus infinity lets the first number replace both.
        java.util.Arrays.fill(max, Double.NEGATIVE_INFINITY);
        java.util.Arrays.fill(min, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(product, 1.0);
        for (int r = 0; r < getCache().getRowCount(); r++) {
            CacheItem key = source.getRecord(r);
            // A record whose key item has no index, or whose index falls outside values, is
            // skipped, as is a record with no data or blank data.
            int i = key != null ? key.getLegacyNewIndex() : -1;
            CacheItem data = refSource.getRecord(r);
            if (i < 0 || i >= n || data == null || data instanceof BlankValue)
                continue;
            // count takes every non-blank value, text included, while nums and the other figures
            // take only numbers and dates.
            count[i]++;
            if (data instanceof NumberItem || data instanceof PackedDateValue) {
                double v = data.asDouble();
                nums[i]++;
                sum[i] += v;
                sumSq[i] += v * v;
                max[i] = Math.max(max[i], v);
                min[i] = Math.min(min[i], v);
                product[i] *= v;
            }
        }
        for (int i = 0; i < n; i++) {
            double m = nums[i];
            // Sum of squares minus the square of the sum over the count. Example: values 2, 4 and
            // 6 give m 3, sum 12 and sumSq 56, so var is 8; function 9 gives 4, 7 gives 2, 10
            // gives 8/3 and 2 gives 4.
            double var = m > 0 ? (sumSq[i] - sum[i] * sum[i] / m) : Double.NaN;
            double value;
            switch (function) {
                // An item with only text data sums to 0, but has no average, maximum or other
                // numeric figure.
                case 0: value = m > 0 ? sum[i] : count[i] > 0 ? 0.0 : Double.NaN; break;
                case 1: value = count[i] > 0 ? count[i] : Double.NaN; break;
                case 2: value = m > 0 ? sum[i] / m : Double.NaN; break;
                case 3: value = m > 0 ? max[i] : Double.NaN; break;
                case 4: value = m > 0 ? min[i] : Double.NaN; break;
                case 5: value = m > 0 ? product[i] : Double.NaN; break;
                // Counts only numbers and dates, but still reports 0 for an item with only text
                // data.
                case 6: value = count[i] > 0 ? m : Double.NaN; break;
                case 7: value = m > 1 ? Math.sqrt(var / (m - 1)) : Double.NaN; break;
                case 8: value = m > 0 ? Math.sqrt(var / m) : Double.NaN; break;
                case 9: value = m > 1 ? var / (m - 1) : Double.NaN; break;
                case 10: value = m > 0 ? var / m : Double.NaN; break;
                default: value = Double.NaN; break;
            }
            values[i] = value;
        }
    }

    /**
     * Value format of a data item summing the field: the number format of its source column, else
     * the book's default.
     */
    public NumberFormatSpec findValueFormat(PivotField3 field) {
        // Uses the number format of the field's cache field, falling back to the book's default
        // value format.
        NumberFormatSpec format = field.getCacheField().getNumberFormat();
        return format != null ? format : getBook().getDefaultValueFormat();
    }

    public String getSummaryNameFormat(short function) {
        // The function code is added to a base resource id, so each function has its own name
        // format.
        return uiString(0x4000001A + function);
    }

    public String getFieldCaption(short function) {
        return getSummaryNameFormat(function);
    }

    /**
     * Caption of the grand total line of a data item, such as "Total %1".
     */
    public String getTotalFormat() {
        return uiString(0x40000005);
    }

    /**
     * Caption of an item's subtotal line naming the data item, such as "%1 %2".
     */
    public String getItemFormatCaption() {
        return uiString(0x40000008);
    }

    public String getItemFormatMulti() {
        return uiString(0x40000008);
    }

    /**
     * Caption of an item's automatic subtotal line.
     */
    public String getItemFormat1() {
        return uiString(0x40000003);
    }

    /**
     * Title of the subtotal function at the given index, from the subtotal titles.
     */
    public String getLevelName(int index) {
        // A missing string array or an index outside it gives an empty title.
        String[] titles = pivot2.PivotResources.getResources(getBookGroup()).getStringArray(0x40000019);
        return titles != null && index >= 0 && index < titles.length ? titles[index] : "";
    }

    /**
     * Caption of the grand total line: the range's own, else the default one.
     */
    public String getGrandTotalLabel() {
        // The default caption comes from the resources.
        return grandTotalCaption != null ? grandTotalCaption.toString() : uiString(0x40000004);
    }

    /**
     * Caption of the total line of the row area: the range's own row header caption, else the
     * grand total caption.
     */
    public String getRowLabel() {
        // Example: with no row header caption but a grand total caption set, that caption is used;
        // with neither, the resource default.
        return rowHeaderCaption != null ? rowHeaderCaption.toString() : getGrandTotalLabel();
    }

    // ---------------------------------------------------------------- cache events

    /**
     * When the book's lock is released, a layout left dirty by the edits is rebuilt; a failed
     * rebuild leaves the range marked stale.
     */
    public void onRelease() {
        // A SheetException is caught here so the lock can still be released; the range is marked
        // stale and its layout stays dirty.
        try {
            update();
        } catch (SheetException e) {
            markStale(true);
        }
    }

    public void onCacheChanged(SheetCache changed) {
        // Marking first means the next release of the lock rebuilds with the refreshed items.
        markAllChanged();
        // The items of the fields in the areas follow the cache.
        for (int i = 0; i < fields.getSize(); i++) {
            PivotField3 field = getFieldAt(i);
            // Only fields placed in an area and holding items are refreshed; a failure marks the
            // range stale and the loop goes on with the next field.
            if (field.getArea2() != null && field.getItemSize() > 0) {
                try {
                    field.refreshItems();
                } catch (PivotException e) {
                    markStale(true);
                }
            }
        }
    }

    public void onFindUsedFields(SheetCache changed) {
        // The cache asks its listeners which fields are in use; any range listening counts as
        // using it.
        used = true;
    }

    public void onCalcItemDeleted() {
        markAllChanged();
    }

    public void onStartGroup(CacheField field) {
        // Only the layout is marked here; the new fields are added when grouping finishes.
        markLayoutDirty();
    }

    public void onFinishGroup(CacheField field) {
        // prepareFields runs first so the fields for the new date units exist before they are
        // placed.
        prepareFields();
        // The fields made for the further units of a date field join its area, before it, the
        // largest unit first.
        PivotField3 dates = findFieldForCache(field);
        PivotFieldBase area = dates != null ? dates.getArea2() : null;
        if (area != null) {
            // Each new unit is inserted at the date field's position as it was read before the
            // loop.
            int position = area.indexOfField(dates);
            for (int i = 0; i < fields.getSize(); i++) {
                PivotField3 unit = getFieldAt(i);
                PivotGroupBase group = unit.getSourceField().getGroupDef();
                // Only fields not yet in an area whose grouping is a date grouping of this cache
                // field are inserted; a failed insert marks the range stale and the rest continue.
                if (unit.getArea2() == null && group instanceof DateGrouping && group.getParentField() == field) {
                    try {
                        area.insertField(null, unit, position);
                    } catch (SheetException e) {
                        markStale(true);
                    }
                }
            }
        }
        markAllChanged();
    }

    public void onFinishUngroup(CacheField field) {
        markAllChanged();
    }

    // ---------------------------------------------------------------- public view

    public PivotRange getAPI() {
        // A single view is kept per range, so fromAPI can cast it back.
        if (api == null)
            api = new API();
        return api;
    }

    public static PivotRangeImpl fromAPI(PivotRange table) {
        // The cast requires the view to come from this class; null gives null.
        return table != null ? ((API) table).getPivotRangeImpl() : null;
    }

    /**
     * Print options of the range.
     */
    public static class PrintSettings {
        /**
         * Whether the titles of the fields are printed on each page.
         */
        private boolean printTitles;
        /**
         * Whether the item labels are repeated when printing.
         */
        private boolean repeatLabels;

        public boolean getPrintTitles() {
            return printTitles;
        }

        public void setPrintTitles(boolean value) {
            printTitles = value;
        }

        public boolean getRepeatLabels() {
            return repeatLabels;
        }

        public void setRepeatLabels(boolean value) {
            repeatLabels = value;
        }
    }

    /**
     * initPrintedTitles and setWantFieldPrintTitles both write the same print titles flag, and
     * neither marks the layout.
     */
    public void initPrintedTitles(boolean value) {
        printSettings.setPrintTitles(value);
    }

    public boolean isPrintTitles() {
        return printSettings.getPrintTitles();
    }

    public boolean wantFieldPrintTitles() {
        return printSettings.getPrintTitles();
    }

    public void setWantFieldPrintTitles(boolean value) {
        printSettings.setPrintTitles(value);
    }

    /**
     * The repeat label flag, also written by setWantItemPrintTitles.
     */
    public void initRepeatLabelsWhenPrinting(boolean value) {
        printSettings.setRepeatLabels(value);
    }

    public boolean wantItemPrintTitles() {
        return printSettings.getRepeatLabels();
    }

    public void setWantItemPrintTitles(boolean value) {
        printSettings.setRepeatLabels(value);
    }

    /**
     * Anchor that keeps the range's cells together when rows or columns move.
     */
    private class RangeAnchor extends AnchorBase {

        RangeAnchor(int row1, int col1, int row2, int col2) {
            // The anchor sits on the outer range's sheet with the pivot range anchor kind.
            super(sheet, row1, col1, row2, col2, ePivotRange, 255);
        }

        PivotRangeImpl getRange() {
            // Lets fromAnchor turn an anchor found on the sheet back into its range.
            return PivotRangeImpl.this;
        }
    }

    /**
     * The locked public view of the range.
     */
    public class API implements PivotRange {

        /**
         * The table styles by code: classic, the ten reports, the ten tables, then none.
         */
        private final PivotRange.EAutoFormat[] AUTO_FORMATS = {
            PivotRange.EAutoFormat.eClassic,
            PivotRange.EAutoFormat.eReport1, PivotRange.EAutoFormat.eReport2, PivotRange.EAutoFormat.eReport3,
            PivotRange.EAutoFormat.eReport4, PivotRange.EAutoFormat.eReport5, PivotRange.EAutoFormat.eReport6,
            PivotRange.EAutoFormat.eReport7, PivotRange.EAutoFormat.eReport8, PivotRange.EAutoFormat.eReport9,
            PivotRange.EAutoFormat.eReport10,
            PivotRange.EAutoFormat.eTable1, PivotRange.EAutoFormat.eTable2, PivotRange.EAutoFormat.eTable3,
            PivotRange.EAutoFormat.eTable4, PivotRange.EAutoFormat.eTable5, PivotRange.EAutoFormat.eTable6,
            PivotRange.EAutoFormat.eTable7, PivotRange.EAutoFormat.eTable8, PivotRange.EAutoFormat.eTable9,
            PivotRange.EAutoFormat.eTable10,
            PivotRange.EAutoFormat.eNone };

        public PivotRangeImpl getPivotRangeImpl() {
            return PivotRangeImpl.this;
        }

        /**
         * A dead range fails first with StateException; otherwise the validity check may throw
         * PivotError2.
         */
        private void check() throws SheetException {
            if (dead)
                throw new StateException();
            checkInvalidPivotRange();
        }

        public PivotFieldApi getField(int index) {
            // Reads under the book lock without check, so a field can still be looked up on a dead
            // or invalid range.
            lock();
            try {
                PivotField3 field = getFieldAt(index);
                return field != null ? field.getFieldAPI() : null;
            } finally {
                unlock();
            }
        }

        public PivotFieldApi getField(String fieldName) {
            lock();
            try {
                PivotField3 field = findField(new MutableText(fieldName));
                return field != null ? field.getFieldAPI() : null;
            } finally {
                unlock();
            }
        }

        public PivotFieldApi getDataField() {
            // Reads the data field's view without taking the lock.
            return PivotRangeImpl.this.getDataField().getFieldAPI();
        }

        private java.util.List<PivotField3> calculatedFields() {
            // Collects, in field order, the fields for which isNotCalcField is true; the index
            // given to getCalculatedField refers to this list, not to the field list.
            java.util.List<PivotField3> list = new java.util.ArrayList<PivotField3>();
            for (int i = 0; i < getFieldCount2(); i++) {
                if (getFieldAt(i).isNotCalcField())
                    list.add(getFieldAt(i));
            }
            return list;
        }

        public PivotFieldApi getCalculatedField(int index) {
            lock();
            try {
                // An index outside the collected list makes List.get throw.
                return calculatedFields().get(index).getFieldAPI();
            } finally {
                unlock();
            }
        }

        public int getCalculatedFieldCount() {
            lock();
            try {
                return calculatedFields().size();
            } finally {
                unlock();
            }
        }

        private PivotFieldApi addCalculated(String fieldName, String formula, NumberFormatSettings settings) throws SheetException {
            lock();
            try {
                // The checks run under the lock, and the field made for the new formula is found
                // again by its name.
                check();
                MutableText n = new MutableText(fieldName);
                setCalculatedFieldFormula(n, new MutableText(formula), settings);
                return findField(n).getFieldAPI();
            } finally {
                unlock();
            }
        }

        public PivotFieldApi addCalculatedFieldLocal(String fieldName, String formula) throws SheetException {
            // The local variant passes the group's locale settings as they stand, the other passes
            // a constant argument to the same call; the formula is read with the settings given.
            return addCalculated(fieldName, formula, getBookGroup().getBasicLocaleInfo());
        }

        public PivotFieldApi addCalculatedField(String fieldName, String formula) throws SheetException {
            return addCalculated(fieldName, formula, getBookGroup().getBasicLocaleInfo(536870912));
        }

        public void deleteCalculatedField(String fieldName) throws SheetException {
            lock();
            try {
                check();
                PivotField3 field = findField(new MutableText(fieldName));
                // A missing name or a field that fails the isNotCalcField test throws
                // eFieldNotCalcField.
                if (field == null || !field.isNotCalcField())
                    throw new PivotException(PivotException.eFieldNotCalcField);
                // The field's source is removed from the cache, so any range on the same cache
                // loses it; this range's layout is marked.
                cache.removeCalcField((FieldPivotSetting) field.getSourceField());
                markAllChanged();
            } finally {
                unlock();
            }
        }

        public void checkCanAddCalculatedField() throws SheetException {
            check();
        }

        public void setAutoFormat(PivotRange.EAutoFormat autoFormat) throws SheetException {
            lock();
            try {
                check();
                // The same code goes into the view settings, which getAutoFormat reads back, and
                // into the range's auto format id.
                viewSettings.setIndentLevel(autoFormat.getValue());
                PivotRangeImpl.this.setAutoFormat(autoFormat.getValue());
                markAllChanged();
                // The layout is rebuilt before the lock is released, so a failure reaches the
                // caller instead of marking the range stale.
                update();
            } finally {
                unlock();
            }
        }

        public PivotRange.EAutoFormat getAutoFormat() {
            // Example: a stored code of 11 reads back as eTable1; a code outside 0 to 21 reads
            // back as eClassic.
            int code = viewSettings.getIndentLevel();
            return code >= 0 && code < AUTO_FORMATS.length ? AUTO_FORMATS[code] : PivotRange.EAutoFormat.eClassic;
        }

        public void refresh() throws SheetException {
            lock();
            try {
                // Refreshes under the lock and rebuilds the layout at once through refreshCache.
                check();
                refreshCache();
            } finally {
                unlock();
            }
        }

        public void moveFormula(int from, int to) throws SheetException {
            moveFormula(from, to, false);
        }

        public void moveFormula(int from, int to, boolean force) throws SheetException {
            lock();
            try {
                check();
                // Moves the formula within the cache's list of calculated items and marks this
                // range's layout.
                cache.getCalculatedItems().moveItem(from, to);
                markAllChanged();
            } finally {
                unlock();
            }
        }

        public String getName() {
            MutableText n = PivotRangeImpl.this.getName();
            // Null when the range has no name.
            return n != null ? n.toString() : null;
        }

        public int getFieldCount() {
            return getFieldCount2();
        }

        public String getFormula(int index) throws SheetException {
            // Formats with the constant-argument locale settings, while getFormulaLocal uses the
            // group's settings as they stand.
            return formulaText(index, getBookGroup().getBasicLocaleInfo(536870912));
        }

        public String getFormulaLocal(int index) {
            return formulaText(index, getBookGroup().getBasicLocaleInfo());
        }

        private String formulaText(int index, NumberFormatSettings settings) {
            PivotRule rule = cache.getCalcItem(index);
            // The rule's data holds the formula, which is formatted through the shared name
            // source.
            MB formula = (MB) rule.getData();
            MutableText text = formula.formatFormula(getPTNameSource(false), settings);
            return text != null ? text.toString() : null;
        }

        public int getFormulaCount() {
            // Counts the cache's calculated items, so ranges sharing the cache see the same
            // formulas.
            return cache.getCalcItemCount();
        }

        public String getFormulaName(int index) {
            PivotRule rule = cache.getCalcItem(index);
            return rule.buildName(PivotRangeImpl.this).toString();
        }

        public void deleteFormula(int index) throws SheetException {
            deleteFormula(index, false);
        }

        public void deleteFormula(int index, boolean forceDelete) throws SheetException {
            lock();
            try {
                check();
                // Removes the calculated item at the index from the cache's list.
                cache.getCalculatedItems().remove(cache.getCalcItem(index));
                markAllChanged();
            } finally {
                unlock();
            }
        }

        public PivotFieldContainer getArea(PivotRange.EArea area) {
            // The enum value selects one of the four area types; any other value gives null.
            PivotFieldBase a = PivotRangeImpl.this.getArea(area.getValue());
            return a != null ? a.getAPI() : null;
        }

        public WorkSheet listFormulas() throws SheetException {
            lock();
            try {
                check();
                // The new sheet is appended after the book's last sheet.
                int index = book.getSheetCount();
                book.insertSheets(index, 1);
                Sheet list = (Sheet) book.getSheet(index);
                int row = 0;
                for (int i = 0; i < getFormulaCount(); i++) {
                    list.setText(row, 0, getFormulaName(i));
                    // Each formula takes one row: its name in column 0 and its formula text in
                    // column 1.
                    list.setText(row++, 1, getFormula(i));
                }
                return list;
            } finally {
                unlock();
            }
        }

        public void checkIsValidPivotRange() throws SheetException {
            checkInvalidPivotRange();
        }

        public CellRange getBounds() {
            // Reads the sheet range at the current bounds as they stand.
            return sheet.getRange(bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), bounds.getCol2());
        }

        public SheetBook getBook() {
            return book;
        }

        public PivotRange applyDefinition(PivotTableLocation definition) throws SheetException {
            lock();
            try {
                PivotLocation location = (PivotLocation) definition;
                // The definition must be a PivotLocation; the view returned is that of the range
                // the definition reports, which may differ from this one.
                return location.applyPivotRange(PivotRangeImpl.this).getAPI();
            } finally {
                unlock();
            }
        }

        public PivotTableLocation getDefinition() {
            // Each call takes a new snapshot of the range's definition.
            return new PivotLocation(PivotRangeImpl.this);
        }

        public boolean isDrillDownEnabled() {
            return PivotRangeImpl.this.isDrillDownEnabled();
        }
    }

    // ---------------------------------------------------------------- options
    private boolean applyAlignment = true;
    /**
     * Values shown apply to a new range; copyOptions carries every option and caption below to a
     * copy.
     */
    private boolean applyBorder = true;
    private boolean applyFont = true;
    private boolean applyNumber = false;
    private boolean applyPattern = true;
    private boolean applyWidthHeight = true;
    private boolean autoFormat = true;
    private boolean customSorting = true;
    private boolean multipleFieldFilters = false;
    private boolean fieldPropertiesEnabled = true;
    private boolean wizardEnabled = true;
    private boolean drillDown = true;
    private boolean showDrill = true;
    private boolean displayErrorString = false;
    private boolean displayNullString = true;
    private boolean preserveFormatting = true;
    private boolean subtotalHiddenPageItems = false;
    private boolean subtotalHiddenItems = false;
    private boolean acrossPageLayout = false;
    private boolean mergeLabels = false;
    private boolean rowGrandTotal = true;
    private boolean columnGrandTotal = true;
    private boolean alwaysDisplayItems = false;
    private boolean dataOnRows = false;
    private boolean fieldListSortAscending = false;
    private boolean fieldListDisabled = false;
    private boolean published = false;
    private boolean additionalFlag = false;
    private boolean printDrill = false;
    private boolean showHeaders = true;
    private boolean showDataDropDown = true;
    private boolean showDataTips = true;
    private boolean showDropZones = false;
    private boolean showEmptyColumn = false;
    private boolean showEmptyRow = false;
    private boolean showItems = true;
    private boolean showMemberPropertyTips = true;
    private boolean compact = false;
    private boolean compactData = false;
    private boolean outline = false;
    private boolean outlineData = false;
    private boolean immersiveUI = true;
    private boolean inGridDropZones = false;
    private boolean showMultipleLabel = true;
    private boolean fieldButtons = true;
    private boolean refreshNeeded = false;
    /**
     * Written by setAutoFormat(short) without marking the layout.
     */
    private int autoFormatId = 0;
    private int chartFormat = 0;
    private int createdVersion = 0;
    private int updatedVersion = 0;
    private int minRefreshableVersion = 0;
    /**
     * Read by getRowLimit; none of its setters mark the layout.
     */
    private int pageWrap = 0;
    private int rowPageCount = 0;
    private int columnPageCount = 0;
    /**
     * Starts at 1 and is separate from the view settings' indent level that API.setAutoFormat
     * writes.
     */
    private int indentLevel = 1;
    private int loadLevel = 0;
    /**
     * Each caption below is null when unset; the set methods wrap strings in a new MutableText and
     * mark the layout, while the init methods keep the instance they are given.
     */
    private MutableText errorString;
    private MutableText nullString;
    private MutableText tag;
    private MutableText pageStyle;
    private MutableText tableStyle;
    private MutableText vacatedStyle;
    private MutableText rowHeaderCaption;
    private MutableText columnHeaderCaption;
    private MutableText dataCaption;
    private MutableText grandTotalCaption;

    public boolean applyAlignmentFormats() {
        return applyAlignment;
    }

    public boolean isApplyAlignment() {
        return applyAlignment;
    }

    public void setApplyAlignmentFormats(boolean value) {
        applyAlignment = value;
        markLayoutDirty();
    }

    /**
     * The init methods store the value without marking the layout, as when a reader fills the
     * range; the set methods also mark it so the next release rebuilds.
     */
    public void initApplyAlignment(boolean value) {
        applyAlignment = value;
    }

    public boolean applyBorderFormats() {
        return applyBorder;
    }

    public boolean isApplyBorder() {
        return applyBorder;
    }

    public void setApplyBorderFormats(boolean value) {
        applyBorder = value;
        markLayoutDirty();
    }

    public void initApplyBorder(boolean value) {
        applyBorder = value;
    }

    public boolean applyFontFormats() {
        return applyFont;
    }

    public boolean isApplyFont() {
        return applyFont;
    }

    public void setApplyFontFormats(boolean value) {
        applyFont = value;
        markLayoutDirty();
    }

    public void initApplyFont(boolean value) {
        applyFont = value;
    }

    public boolean applyNumberFormats() {
        return applyNumber;
    }

    public boolean isApplyNumberFormat() {
        return applyNumber;
    }

    public void setApplyNumberFormats(boolean value) {
        applyNumber = value;
        markLayoutDirty();
    }

    public void initApplyNumberFormat(boolean value) {
        applyNumber = value;
    }

    public boolean applyPatternFormats() {
        return applyPattern;
    }

    public boolean isApplyPattern() {
        return applyPattern;
    }

    public void setApplyPatternFormats(boolean value) {
        applyPattern = value;
        markLayoutDirty();
    }

    public void initApplyPattern(boolean value) {
        applyPattern = value;
    }

    public boolean applyWidthHeightFormats() {
        return applyWidthHeight;
    }

    public boolean isApplyWidthHeight() {
        return applyWidthHeight;
    }

    public void setApplyWidthHeightFormats(boolean value) {
        applyWidthHeight = value;
        markLayoutDirty();
    }

    public void initApplyWidthHeight(boolean value) {
        applyWidthHeight = value;
    }

    public boolean isAutoFormat() {
        return autoFormat;
    }

    /**
     * getUseAutoFormat and useAutoFormatting return the same flag as isAutoFormat.
     */
    public boolean getUseAutoFormat() {
        return autoFormat;
    }

    public boolean useAutoFormatting() {
        return autoFormat;
    }

    public void initAutoFormat(boolean value) {
        autoFormat = value;
    }

    public void setUseAutoFormat(boolean value) {
        autoFormat = value;
        markLayoutDirty();
    }

    public void setUseAutoFormatting(boolean value) {
        autoFormat = value;
        markLayoutDirty();
    }

    public boolean allowCustomSorting() {
        return customSorting;
    }

    public void setAllowCustomSorting(boolean value) {
        customSorting = value;
        markLayoutDirty();
    }

    public boolean allowMultipleFieldFilters() {
        return multipleFieldFilters;
    }

    public void setAllowMultipleFieldFilters(boolean value) {
        multipleFieldFilters = value;
        markLayoutDirty();
    }

    public boolean areFieldPropertiesEnabled() {
        return fieldPropertiesEnabled;
    }

    public void setFieldPropertiesEnabled(boolean value) {
        fieldPropertiesEnabled = value;
        markLayoutDirty();
    }

    public void initEnableFieldDialog(boolean value) {
        fieldPropertiesEnabled = value;
    }

    public boolean isWizardEnabled() {
        return wizardEnabled;
    }

    public void setEnableWizard(boolean value) {
        wizardEnabled = value;
        markLayoutDirty();
    }

    public void initEnableWizard(boolean value) {
        wizardEnabled = value;
    }

    /**
     * Read through the API by isDrillDownEnabled; setAllowDrillDown writes the same flag.
     */
    public boolean isDrillDownEnabled() {
        return drillDown;
    }

    public void setDrillDownEnabled(boolean value) {
        drillDown = value;
        markLayoutDirty();
    }

    public void initDrillDownEnabled(boolean value) {
        drillDown = value;
    }

    public void setAllowDrillDown(boolean value) {
        drillDown = value;
        markLayoutDirty();
    }

    /**
     * A separate flag from drillDown, shared by isDrillingEnabled, showDrill and their setters.
     */
    public boolean isDrillingEnabled() {
        return showDrill;
    }

    public boolean showDrill() {
        return showDrill;
    }

    public void setIsDrillingEnabled(boolean value) {
        showDrill = value;
        markLayoutDirty();
    }

    public void setShowDrill(boolean value) {
        showDrill = value;
        markLayoutDirty();
    }

    public boolean getDisplayErrorString() {
        return displayErrorString;
    }

    public boolean useErrorCaption() {
        return displayErrorString;
    }

    public boolean hasErrorText() {
        return displayErrorString;
    }

    public void setDisplayErrorString(boolean value) {
        displayErrorString = value;
        markLayoutDirty();
    }

    public void initDisplayErrorString(boolean value) {
        displayErrorString = value;
    }

    public void setUseErrorCaption(boolean value) {
        displayErrorString = value;
        markLayoutDirty();
    }

    public boolean getDisplayNullString() {
        return displayNullString;
    }

    public boolean useMissingCaption() {
        return displayNullString;
    }

    public boolean hasEmptyCellText() {
        return displayNullString;
    }

    public void setDisplayNullString(boolean value) {
        displayNullString = value;
        markLayoutDirty();
    }

    public void initDisplayNullString(boolean value) {
        displayNullString = value;
    }

    public void setUseMissingCaption(boolean value) {
        displayNullString = value;
        markLayoutDirty();
    }

    public boolean getPreserveFormatting() {
        return preserveFormatting;
    }

    public boolean preserveFormatting() {
        return preserveFormatting;
    }

    public void setPreserveFormatting(boolean value) {
        preserveFormatting = value;
        markLayoutDirty();
    }

    public void initPreserveFormatting(boolean value) {
        preserveFormatting = value;
    }

    public boolean getSubtotalHiddenPageItems() {
        return subtotalHiddenPageItems;
    }

    public void setSubtotalHiddenPageItems(boolean value) {
        subtotalHiddenPageItems = value;
        markLayoutDirty();
    }

    public void initSubtotalHiddenPageItems(boolean value) {
        subtotalHiddenPageItems = value;
    }

    public boolean subtotalHiddenItems() {
        return subtotalHiddenItems;
    }

    public void setSubtotalHiddenItems(boolean value) {
        subtotalHiddenItems = value;
        markLayoutDirty();
    }

    public boolean getUseAcrossPageLayout() {
        return acrossPageLayout;
    }

    /**
     * isAddItemFirst reads this same option.
     */
    public boolean pageOverThenDown() {
        return acrossPageLayout;
    }

    public void setUseAcrossPageLayout(boolean value) {
        acrossPageLayout = value;
        markLayoutDirty();
    }

    public void initAcrossPageLayout(boolean value) {
        acrossPageLayout = value;
    }

    public void setPageOverThenDown(boolean value) {
        acrossPageLayout = value;
        markLayoutDirty();
    }

    /**
     * Read by rebuildLayout when it initialises the format cache.
     */
    public boolean getMergeLabels() {
        return mergeLabels;
    }

    public boolean wantMergedItems() {
        return mergeLabels;
    }

    public void setMergeLabels(boolean value) {
        mergeLabels = value;
        markLayoutDirty();
    }

    public void initMergedLabels(boolean value) {
        mergeLabels = value;
    }

    public void setWantMergedItems(boolean value) {
        mergeLabels = value;
        markLayoutDirty();
    }

    public boolean hasRowGrandTotal() {
        return rowGrandTotal;
    }

    public boolean wantRowGrandTotals() {
        return rowGrandTotal;
    }

    public void setHasRowGrandTotal(boolean value) {
        rowGrandTotal = value;
        markLayoutDirty();
    }

    public void setWantRowGrandTotals(boolean value) {
        rowGrandTotal = value;
        markLayoutDirty();
    }

    public boolean hasColumnGrandTotal() {
        return columnGrandTotal;
    }

    public boolean wantColumnGrandTotals() {
        return columnGrandTotal;
    }

    public void setHasColumnGrandTotal(boolean value) {
        columnGrandTotal = value;
        markLayoutDirty();
    }

    public void setWantColumnGrandTotals(boolean value) {
        columnGrandTotal = value;
        markLayoutDirty();
    }

    public boolean getAlwaysDisplayItems() {
        return alwaysDisplayItems;
    }

    public void setAlwaysDisplayItems(boolean value) {
        alwaysDisplayItems = value;
        markLayoutDirty();
    }

    /**
     * Decides which axis getDataAxis returns.
     */
    public boolean isDataOnRows() {
        return dataOnRows;
    }

    public void setIsDataOnRows(boolean value) {
        // The flag changes before the move, so it stays changed even when the move throws.
        dataOnRows = value;
        // A data field already on the other axis moves to the one the setting names.
        try {
            // The data field moves only when it is already on an axis other than the one now
            // named; a data field in no axis stays where it is.
            if (dataField.getArea2() instanceof AxisFields && dataField.getArea2() != getDataAxis())
                getDataAxis().insertField(null, dataField, getDataPosition(), false);
        } catch (SheetException e) {
            // The checked error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        markLayoutDirty();
    }

    public boolean isFieldListSortAscending() {
        return fieldListSortAscending;
    }

    public void setIsFieldListSortAscending(boolean value) {
        fieldListSortAscending = value;
        markLayoutDirty();
    }

    public void setIsFieldListDisabled(boolean value) {
        fieldListDisabled = value;
        markLayoutDirty();
    }

    public boolean isPublished() {
        return published;
    }

    public void setIsPublished(boolean value) {
        published = value;
        markLayoutDirty();
    }

    public void initAdditionalFlag(boolean value) {
        additionalFlag = value;
    }

    public boolean printDrill() {
        return printDrill;
    }

    public void setPrintDrill(boolean value) {
        printDrill = value;
        markLayoutDirty();
    }

    public boolean showHeaders() {
        return showHeaders;
    }

    public void setShowHeaders(boolean value) {
        showHeaders = value;
        markLayoutDirty();
    }

    public boolean showDataDropDown() {
        return showDataDropDown;
    }

    public void setShowDataDropDown(boolean value) {
        showDataDropDown = value;
        markLayoutDirty();
    }

    public boolean showDataTips() {
        return showDataTips;
    }

    public void setShowDataTips(boolean value) {
        showDataTips = value;
        markLayoutDirty();
    }

    public boolean showDropZones() {
        return showDropZones;
    }

    public void setShowDropZones(boolean value) {
        showDropZones = value;
        markLayoutDirty();
    }

    public boolean showEmptyColumn() {
        return showEmptyColumn;
    }

    public void setShowEmptyColumn(boolean value) {
        showEmptyColumn = value;
        markLayoutDirty();
    }

    public boolean showEmptyRow() {
        return showEmptyRow;
    }

    public void setShowEmptyRow(boolean value) {
        showEmptyRow = value;
        markLayoutDirty();
    }

    public boolean showItems() {
        return showItems;
    }

    public void setShowItems(boolean value) {
        showItems = value;
        markLayoutDirty();
    }

    public boolean showMemberPropertyTips() {
        return showMemberPropertyTips;
    }

    public void setShowMemberPropertyTips(boolean value) {
        showMemberPropertyTips = value;
        markLayoutDirty();
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean wantCompact() {
        return compact;
    }

    public void setWantCompact(boolean value) {
        compact = value;
        markLayoutDirty();
    }

    public boolean wantCompactData() {
        return compactData;
    }

    public void setWantCompactData(boolean value) {
        compactData = value;
        markLayoutDirty();
    }

    public boolean isOutline() {
        return outline;
    }

    public boolean wantOutline() {
        return outline;
    }

    public void setWantOutline(boolean value) {
        outline = value;
        markLayoutDirty();
    }

    public boolean isOutlineData() {
        return outlineData;
    }

    public boolean wantOutlineData() {
        return outlineData;
    }

    public void setWantOutlineData(boolean value) {
        outlineData = value;
        markLayoutDirty();
    }

    public boolean wantImmersiveUI() {
        return immersiveUI;
    }

    public void setWantImmersiveUI(boolean value) {
        immersiveUI = value;
        markLayoutDirty();
    }

    public boolean wantInGridDropZones() {
        return inGridDropZones;
    }

    public void setWantInGridDropZones(boolean value) {
        inGridDropZones = value;
        markLayoutDirty();
    }

    public boolean wantShowMultipleLabel() {
        return showMultipleLabel;
    }

    public void setWantShowMultipleLabel(boolean value) {
        showMultipleLabel = value;
        markLayoutDirty();
    }

    public void setEnableFieldButtons(boolean value) {
        fieldButtons = value;
        markLayoutDirty();
    }

    /**
     * Only stored and reported here; the range does not read it when it rebuilds.
     */
    public boolean needsRefresh() {
        return refreshNeeded;
    }

    public void setNeedsRefresh(boolean value) {
        refreshNeeded = value;
        markLayoutDirty();
    }

    public int getAutoFormatId() {
        return autoFormatId;
    }

    /**
     * Stores the code without marking the layout; API.setAutoFormat rebuilds on its own.
     */
    public void setAutoFormat(short value) {
        autoFormatId = value;
    }

    public int getChartFormat() {
        return chartFormat;
    }

    public void setChartFormat(int value) {
        chartFormat = value;
    }

    /**
     * The version numbers are stored and returned as they are, without marking the layout.
     */
    public int getCreatedVersion() {
        return createdVersion;
    }

    public void setCreatedVersion(int value) {
        createdVersion = value;
    }

    public int getUpdatedVersion() {
        return updatedVersion;
    }

    public void setUpdatedVersion(int value) {
        updatedVersion = value;
    }

    public int getMinRefreshableVersion() {
        return minRefreshableVersion;
    }

    public void setMinRefreshableVersion(int value) {
        minRefreshableVersion = value;
    }

    /**
     * getPageWrap and getPageWrapCount read the same value that the three setters write.
     */
    public int getPageWrap() {
        return pageWrap;
    }

    public int getPageWrapCount() {
        return pageWrap;
    }

    public void setPageWrap(int value) {
        pageWrap = value;
    }

    public void setPageWrapCount(int value) {
        pageWrap = value;
    }

    public void initPageWrapCount(int value) {
        pageWrap = value;
    }

    /**
     * Page counts are stored as given and do not mark the layout.
     */
    public int getRowPageCount() {
        return rowPageCount;
    }

    public void setRowPageCount(int value) {
        rowPageCount = value;
    }

    public int getColumnPageCount() {
        return columnPageCount;
    }

    public void setColumnPageCount(int value) {
        columnPageCount = value;
    }

    public int getIndentLevel() {
        return indentLevel;
    }

    public void setIndentLevel(int value) {
        indentLevel = value;
    }

    public void setLoadLevel(int value) {
        loadLevel = value;
    }

    /**
     * Null when no error caption is set.
     */
    public String getErrorCaption() {
        return errorString != null ? errorString.toString() : null;
    }

    public MutableText getErrorString() {
        return errorString;
    }

    public MutableText getErrorText() {
        return errorString;
    }

    public void setErrorString(String value) {
        errorString = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void setErrorCaption(String value) {
        errorString = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void initErrorString(MutableText value) {
        errorString = value;
    }

    /**
     * Null when no caption for empty cells is set.
     */
    public String getMissingCaption() {
        return nullString != null ? nullString.toString() : null;
    }

    public MutableText getNullString() {
        return nullString;
    }

    public MutableText getEmptyCellText() {
        return nullString;
    }

    public void setNullString(String value) {
        nullString = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void setMissingCaption(String value) {
        nullString = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void initNullString(MutableText value) {
        nullString = value;
    }

    public String getTag() {
        return tag != null ? tag.toString() : null;
    }

    public void setTag(String value) {
        tag = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void initTag(MutableText value) {
        tag = value;
    }

    public String getPageStyle() {
        return pageStyle != null ? pageStyle.toString() : null;
    }

    public void setPageStyle(String value) {
        pageStyle = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void initPageFieldStyle(MutableText value) {
        pageStyle = value;
    }

    public String getPivotRangeStyle() {
        return tableStyle != null ? tableStyle.toString() : null;
    }

    public MutableText getStyleName() {
        return tableStyle;
    }

    public void setPivotRangeStyle(String value) {
        tableStyle = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void setTableStyle(MutableText value) {
        tableStyle = value;
    }

    public String getVacatedStyle() {
        return vacatedStyle != null ? vacatedStyle.toString() : null;
    }

    public void setVacatedStyle(String value) {
        vacatedStyle = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public void initVacateStyle(MutableText value) {
        vacatedStyle = value;
    }

    public String getRowHeaderCaption() {
        return rowHeaderCaption != null ? rowHeaderCaption.toString() : null;
    }

    public void setRowHeaderCaption(String value) {
        rowHeaderCaption = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public String getColumnHeaderCaption() {
        return columnHeaderCaption != null ? columnHeaderCaption.toString() : null;
    }

    public MutableText getColumnLabel() {
        // Returns the stored instance itself, not a copy.
        return columnHeaderCaption;
    }

    public void setColumnHeaderCaption(String value) {
        columnHeaderCaption = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public String getDataCaption() {
        return dataCaption != null ? dataCaption.toString() : null;
    }

    public MutableText getDataLabel() {
        // getDataFieldName falls back to the resource caption when this is null.
        return dataCaption;
    }

    public void setDataCaption(String value) {
        dataCaption = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    public String getGrandTotalCaption() {
        return grandTotalCaption != null ? grandTotalCaption.toString() : null;
    }

    public void setGrandTotalCaption(String value) {
        grandTotalCaption = value != null ? new MutableText(value) : null;
        markLayoutDirty();
    }

    private void copyOptions(PivotRangeImpl src) {
        // Every option field is copied so the copy lays out like the source; the layout is not
        // marked here, and copy marks it afterwards.
        applyAlignment = src.applyAlignment;
        applyBorder = src.applyBorder;
        applyFont = src.applyFont;
        applyNumber = src.applyNumber;
        applyPattern = src.applyPattern;
        applyWidthHeight = src.applyWidthHeight;
        autoFormat = src.autoFormat;
        customSorting = src.customSorting;
        multipleFieldFilters = src.multipleFieldFilters;
        fieldPropertiesEnabled = src.fieldPropertiesEnabled;
        wizardEnabled = src.wizardEnabled;
        drillDown = src.drillDown;
        showDrill = src.showDrill;
        displayErrorString = src.displayErrorString;
        displayNullString = src.displayNullString;
        preserveFormatting = src.preserveFormatting;
        subtotalHiddenPageItems = src.subtotalHiddenPageItems;
        subtotalHiddenItems = src.subtotalHiddenItems;
        acrossPageLayout = src.acrossPageLayout;
        mergeLabels = src.mergeLabels;
        rowGrandTotal = src.rowGrandTotal;
        columnGrandTotal = src.columnGrandTotal;
        alwaysDisplayItems = src.alwaysDisplayItems;
        dataOnRows = src.dataOnRows;
        fieldListSortAscending = src.fieldListSortAscending;
        fieldListDisabled = src.fieldListDisabled;
        published = src.published;
        additionalFlag = src.additionalFlag;
        printDrill = src.printDrill;
        showHeaders = src.showHeaders;
        showDataDropDown = src.showDataDropDown;
        showDataTips = src.showDataTips;
        showDropZones = src.showDropZones;
        showEmptyColumn = src.showEmptyColumn;
        showEmptyRow = src.showEmptyRow;
        showItems = src.showItems;
        showMemberPropertyTips = src.showMemberPropertyTips;
        compact = src.compact;
        compactData = src.compactData;
        outline = src.outline;
        outlineData = src.outlineData;
        immersiveUI = src.immersiveUI;
        inGridDropZones = src.inGridDropZones;
        showMultipleLabel = src.showMultipleLabel;
        fieldButtons = src.fieldButtons;
        refreshNeeded = src.refreshNeeded;
        autoFormatId = src.autoFormatId;
        chartFormat = src.chartFormat;
        createdVersion = src.createdVersion;
        updatedVersion = src.updatedVersion;
        minRefreshableVersion = src.minRefreshableVersion;
        pageWrap = src.pageWrap;
        rowPageCount = src.rowPageCount;
        columnPageCount = src.columnPageCount;
        indentLevel = src.indentLevel;
        loadLevel = src.loadLevel;
        // Each caption gets its own MutableText instance, so later edits to one range's caption
        // object do not reach the other.
        errorString = src.errorString != null ? new MutableText(src.errorString) : null;
        nullString = src.nullString != null ? new MutableText(src.nullString) : null;
        tag = src.tag != null ? new MutableText(src.tag) : null;
        pageStyle = src.pageStyle != null ? new MutableText(src.pageStyle) : null;
        tableStyle = src.tableStyle != null ? new MutableText(src.tableStyle) : null;
        vacatedStyle = src.vacatedStyle != null ? new MutableText(src.vacatedStyle) : null;
        rowHeaderCaption = src.rowHeaderCaption != null ? new MutableText(src.rowHeaderCaption) : null;
        columnHeaderCaption = src.columnHeaderCaption != null ? new MutableText(src.columnHeaderCaption) : null;
        dataCaption = src.dataCaption != null ? new MutableText(src.dataCaption) : null;
        grandTotalCaption = src.grandTotalCaption != null ? new MutableText(src.grandTotalCaption) : null;
    }

}
