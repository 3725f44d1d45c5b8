package pivot;

import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;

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
        // Copied before the base state, which the line copy follows.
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

    /**
     * A field put on the axis belongs to it; one coming from no area loads its items.
     */
    @Override
    protected void addField(FieldReference field) throws SheetException {
        super.addField(field);
        field.setArea(this);
    }

    @Override
    protected void insertField(PivotFieldBase area, FieldReference field, int dstIndex, boolean delete) throws SheetException {
        PivotFieldBase oldArea = field.getArea2();
        // Passes false so the base never deletes the field; onDelete runs below, after the field
        // is given to this axis.
        super.insertField(area, field, dstIndex, false);
        field.setArea(this);
        // A field coming from no area that has no items yet loads them, so its lines can be laid
        // out.
        if (field instanceof PivotField3 && oldArea == null && ((PivotField3) field).getItemSize() == 0)
            ((PivotField3) field).refreshItems();
        if (delete)
            field.onDelete();
    }

    @Override
    protected void removeField(FieldReference field, boolean delete) throws SheetException {
        super.removeField(field, delete);
        // A field the base call gave to another area keeps that area.
        if (field.getArea2() == this)
            field.setArea(null);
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
        // Clamped to 0 for an area that starts above or left of the body.
        return Math.max(index, 0);
    }

    /**
     * Index of the last line the area covers.
     */
    protected int getLastLineIndex(CellArea area) {
        PivotRangeImpl range = getSheetContext();
        int index = rowAxis ? area.getRow2() - range.getFirstDataRow() : area.getCol2() - range.getFirstDataColumn();
        // Clamped to the last line, so this is -1 when there are no lines.
        return Math.min(index, lines.getSize() - 1);
    }

    protected int getLineCount() {
        return lines.getSize();
    }

    protected int getLineItemCount() {
        return lines.getSize();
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
        return line.isBlank() && !line.isTerminal() && !line.isGroupedRow() && !line.isNumbered() && !line.isHidden();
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
        // On the row axis the level is the column from the first field column. On the column axis
        // it is the row below the header row.
        int level = rowAxis ? col - range.getFirstColIndex() : row - range.getFirstHeaderRow() - 1;
        return level >= 0 && level < getItemCount2() ? getField(level) : null;
    }

    /**
     * The item a line shows for the field at the given level. A line names only the items from
     * its first changed level on; the outer ones repeat those of the lines before it.
     */
    private PivotItem3 itemAt(int lineIndex, int level) {
        for (int j = lineIndex; j >= 0 && j < lines.getSize(); j--) {
            PivotField2 line = lines.getItem(j);
            // Levels before the line's position repeat the lines above it, so the search walks
            // back to the line that names the level.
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
            // Items are compared by identity. Consecutive lines showing the same item are passed
            // over.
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

    // ---------------------------------------------------------------- layout

    /**
     * The line that takes the records of each key (the items of the axis fields, the data item
     * left out): the line of data item 0 when the data field is on the axis.
     */
    private final HashMap<String, PivotField2> recordLines = new HashMap<String, PivotField2>();

    /**
     * The line whose level stands for each key of a line (line type, depth and items); lines that
     * differ only in their data item share a level.
     */
    private final HashMap<String, PivotField2> levelLines = new HashMap<String, PivotField2>();

    /**
     * Key of the line each record goes to, null for a record the page fields or hidden items leave
     * out.
     */
    private String[] recordKeys;

    /**
     * The records the page fields and hidden items leave in: a record is out when a page field
     * shows one item and the record holds another, or when its item of a field on an axis or on
     * the page area is hidden.
     */
    protected static boolean[] filterRecords(PivotRangeImpl range) {
        SheetCache cache = range.getCache();
        int count = cache.getRecordCount();
        boolean[] accepted = new boolean[count];
        Arrays.fill(accepted, true);
        DataFieldLayout pageArea = range.getPageAreaSet();
        for (int i = 0; i < cache.getItemCount(); i++) {
            PivotField3 field = range.getFieldAt(i);
            if (field == null)
                continue;
            PivotFieldBase area = field.getArea();
            if (!(area instanceof AxisFields) && area != pageArea)
                continue;
            // Non-null only for a field on the page area, and then every record holding another
            // item is left out.
            PivotItem2 page = area == pageArea ? field.findCacheItem() : null;
            IdentityHashMap<CacheItem, PivotItem2> items = itemMap(field);
            for (int r = 0; r < count; r++) {
                if (accepted[r]) {
                    PivotItem2 item = itemOf(field, items, r);
                    // A record with no item for the field is also left out.
                    if (item == null || item.isHidden() || page != null && item != page)
                        accepted[r] = false;
                }
            }
        }
        return accepted;
    }

    private static IdentityHashMap<CacheItem, PivotItem2> itemMap(PivotField3 field) {
        IdentityHashMap<CacheItem, PivotItem2> map = new IdentityHashMap<CacheItem, PivotItem2>();
        for (int i = 0; i < field.getItemSize(); i++) {
            PivotItem2 item = field.getPivotItem(i);
            // When several items share a cache item, the first one is kept. The map compares cache
            // items by identity.
            if (item.getItemSource() != null && !map.containsKey(item.getItemSource()))
                map.put(item.getItemSource(), item);
        }
        return map;
    }

    /**
     * The item of the field that the record holds.
     */
    private static PivotItem2 itemOf(PivotField3 field, IdentityHashMap<CacheItem, PivotItem2> items, int record) {
        CacheItem source = field.getCacheField().derivedRecordAt(record);
        if (source == null)
            return null;
        PivotItem2 item = items.get(source);
        // Items not in the map are looked up through the field.
        return item != null ? item : field.findItem(source);
    }

    /**
     * Lays the lines of the axis out from its fields' items: for each item of the outer field the
     * lines of the inner fields' items that occur together in the records, the subtotal lines of
     * the item after them when inner fields follow, and the grand total line last. Each line gets
     * the level of its cell in the calculator and the links to the total lines its values go to.
     * An axis with no fields gets one line that stands for all records.
     */
    protected void layoutLines(boolean[] accepted) {
        lines.clear();
        recordLines.clear();
        levelLines.clear();
        PivotRangeImpl range = getSheetContext();
        int fieldCount = getItemCount2();
        int dataPosition = getDataFieldPosition();
        PivotField3[] fields = new PivotField3[fieldCount];
        ArrayList<IdentityHashMap<PivotItem2, Integer>> positions = new ArrayList<IdentityHashMap<PivotItem2, Integer>>();
        for (int i = 0; i < fieldCount; i++) {
            FieldReference field = getField(i);
            IdentityHashMap<PivotItem2, Integer> shown = new IdentityHashMap<PivotItem2, Integer>();
            // The data field has no items, so its slot in fields stays null and it adds nothing to
            // record keys.
            if (!field.isDataField2()) {
                fields[i] = (PivotField3) field;
                for (int j = 0; j < fields[i].getDisplayCount(); j++) {
                    PivotItem2 item = fields[i].getDisplayedItem(j);
                    if (item != null && !item.isHidden())
                        shown.put(item, j);
                }
            }
            positions.add(shown);
        }
        // The key of each record's line, and every key prefix that occurs.
        recordKeys = new String[accepted.length];
        for (int r = 0; r < accepted.length; r++)
            recordKeys[r] = accepted[r] ? "" : null;
        for (int i = 0; i < fieldCount; i++) {
            if (fields[i] == null)
                continue;
            IdentityHashMap<CacheItem, PivotItem2> items = itemMap(fields[i]);
            for (int r = 0; r < accepted.length; r++) {
                if (recordKeys[r] == null)
                    continue;
                PivotItem2 item = itemOf(fields[i], items, r);
                Integer position = item != null ? positions.get(i).get(item) : null;
                // The key lists the display positions of the record's items, outer field first.
                // For example, items at positions 2 and 0 give "2,0,". An item that is hidden or
                // not displayed drops the record.
                recordKeys[r] = position == null ? null : recordKeys[r] + position + ",";
            }
        }
        HashSet<String> prefixes = new HashSet<String>();
        for (int r = 0; r < accepted.length; r++) {
            String key = recordKeys[r];
            // Collects every leading part of each key. "2,0," adds "2," and "2,0,", so an item is
            // laid out only when some kept record holds it.
            for (int k = 0; key != null && (k = key.indexOf(',', k) + 1) > 0;)
                prefixes.add(key.substring(0, k));
        }
        PivotTable dataArea = range.getBodyEntrySet();
        if (fieldCount == 0) {
            addLayoutLine(new PivotField2(0L, false, false, (short) 0, 0, false, 0), "", new PivotItem3[0], 0);
        } else {
            PivotItem3[] path = new PivotItem3[fieldCount];
            addItemLines(0, path, "", fields, prefixes, dataArea, dataPosition);
            // The grand total has depth -1, so its level key is "13/0/", the key linkTotals looks
            // up.
            if (hasItemFields(fields) && (rowAxis ? range.hasColumnGrandTotal() : range.hasRowGrandTotal()))
                addTotalLines((short) 13, -1, path, "", dataArea, dataPosition);
        }
        linkTotals(fields);
    }

    private static int dataIndexOf(PivotTable dataArea, PivotItem3 item) {
        for (int k = dataArea.getDataItemCount(); --k >= 0;) {
            if (dataArea.getDataItem(k) == item)
                return k;
        }
        // An item not among the data items counts as data item 0.
        return 0;
    }

    private static boolean hasItemFields(PivotField3[] fields) {
        for (PivotField3 field : fields) {
            if (field != null)
                return true;
        }
        return false;
    }

    private void addItemLines(int depth, PivotItem3[] path, String key, PivotField3[] fields, HashSet<String> prefixes,
            PivotTable dataArea, int dataPosition) {
        int fieldCount = fields.length;
        if (depth == fieldCount) {
            PivotField2 line = new PivotField2(0L, false, false, (short) 0, fieldCount, dataPosition >= 0,
                    dataPosition >= 0 ? dataIndexOf(dataArea, path[dataPosition]) : 0);
            addLayoutLine(line, key, path, fieldCount);
            return;
        }
        if (fields[depth] == null) {
            // At the data field's slot, one branch is made for each data item, in data item order.
            for (int k = 0; k < dataArea.getDataItemCount(); k++) {
                path[depth] = dataArea.getDataItem(k);
                addItemLines(depth + 1, path, key, fields, prefixes, dataArea, dataPosition);
            }
            path[depth] = null;
            return;
        }
        PivotField3 field = fields[depth];
        boolean innerFields = false;
        for (int i = depth + 1; i < fieldCount; i++)
            innerFields |= fields[i] != null;
        for (int j = 0; j < field.getDisplayCount(); j++) {
            PivotItem2 item = field.getDisplayedItem(j);
            String itemKey = key + j + ",";
            // A displayed item that no kept record holds gets no line.
            if (item == null || item.isHidden() || !prefixes.contains(itemKey))
                continue;
            path[depth] = item;
            addItemLines(depth + 1, path, itemKey, fields, prefixes, dataArea, dataPosition);
            // Subtotal lines follow an item's inner lines, and only when a field other than the
            // data field is inner to it.
            if (innerFields) {
                PivotFieldOptions.ESubtotalType type = field.getSubtotalType();
                if (type == PivotFieldOptions.ESubtotalType.eAutomatic) {
                    addTotalLines((short) 1, depth, path, itemKey, dataArea, dataPosition);
                } else if (type == PivotFieldOptions.ESubtotalType.eCustom) {
                    for (int k = 0; k < 11; k++) {
                        if (field.getSubtotalFlag(k))
                            addTotalLines(PivotField2.getTypeCode(k), depth, path, itemKey, dataArea, dataPosition);
                    }
                }
            }
        }
        path[depth] = null;
    }

    /**
     * Adds the total lines of the given type for the items of the path up to depth (the grand
     * total with a depth of -1): one for each data item when the data field is inner to them,
     * else one.
     */
    private void addTotalLines(short type, int depth, PivotItem3[] path, String key, PivotTable dataArea, int dataPosition) {
        // True when the data field lies inside the totalled levels. For the grand total this holds
        // whenever the data field is on the axis.
        boolean each = dataPosition > depth;
        int count = each ? dataArea.getDataItemCount() : 1;
        for (int k = 0; k < count; k++) {
            PivotItem3[] items = path.clone();
            // Items inside the totalled depth are cleared, and the data item is put back when
            // there is one line per data item.
            for (int i = depth + 1; i < items.length; i++)
                items[i] = null;
            if (each)
                items[dataPosition] = dataArea.getDataItem(k);
            int dataIndex = dataPosition >= 0 ? dataIndexOf(dataArea, items[dataPosition]) : 0;
            PivotField2 line = new PivotField2(0L, false, false, type, depth + 1, dataPosition >= 0, dataIndex);
            // Total lines keep the outer items up to depth as repeated. The grand total repeats
            // none.
            line.setPosition(Math.max(depth, 0));
            addLayoutLine(line, key, items, depth + 1);
        }
    }

    /**
     * Appends a built line: fills its item slots (null items past its depth but the data item),
     * counts the items it repeats from the line before and gives it the level of its key.
     */
    private void addLayoutLine(PivotField2 line, String key, PivotItem3[] path, int depth) {
        for (int i = 0; i < path.length; i++) {
            PivotItem3 item = path[i];
            // Past the depth every slot gets the field's null item, except items of class DA,
            // which are kept.
            line.addItem(item != null && (i < depth || item instanceof DA) ? item : getField(i).getNullItem());
        }
        if (line.isBlank()) {
            PivotField2 before = getLine(lines.getSize() - 1);
            int repeat = 0;
            if (before != null && before.isBlank()) {
                // Stops one short of the last item, so a line always names at least its own
                // innermost item. For example, after (A, x) the line (A, y) repeats 1.
                while (repeat < line.getRowCount() - 1 && before.getItem(repeat) == line.getItem(repeat))
                    repeat++;
            }
            line.setPosition(repeat);
        }
        // The data item is not in the key, so lines that differ only in their data item share a
        // level.
        String levelKey = line.getRowType() + "/" + line.getRowCount() + "/" + key;
        PivotField2 same = levelLines.get(levelKey);
        if (same == null) {
            line.setLevel(levelLines.size());
            levelLines.put(levelKey, line);
            // The first blank line of a key takes its records. When the data field is on the axis,
            // that is the data item 0 line.
            if (line.isBlank())
                recordLines.put(key, line);
        } else {
            line.setLevel(same.getLevel());
        }
        lines.add(line);
    }

    /**
     * Links the line that takes the records of each key to the total lines of its items, outer
     * first so the inner totals come next to it, and the grand total last.
     */
    private void linkTotals(PivotField3[] fields) {
        for (java.util.Map.Entry<String, PivotField2> entry : recordLines.entrySet()) {
            String key = entry.getKey();
            PivotField2 line = entry.getValue();
            String[] parts = key.isEmpty() ? new String[0] : key.split(",");
            PivotField2 grand = levelLines.get("13/0/");
            if (grand != null && grand != line)
                line.insertSibling(grand);
            String prefix = "";
            int depth = 0;
            for (int p = 0; p < parts.length; p++) {
                // Each key part belongs to the next field that is not the data field, so the data
                // field's slot is skipped.
                while (fields[depth] == null)
                    depth++;
                prefix += parts[p] + ",";
                for (short type = 12; type >= 1; type--) {
                    // Matches the level key written by addTotalLines for this item's subtotal of
                    // each type.
                    PivotField2 total = levelLines.get(type + "/" + (depth + 1) + "/" + prefix);
                    if (total != null)
                        line.insertSibling(total);
                }
                depth++;
            }
        }
    }

    /**
     * The line that takes the record, or null when the record is left out.
     */
    protected PivotField2 getRecordLine(int record) {
        String key = recordKeys != null && record < recordKeys.length ? recordKeys[record] : null;
        return key != null ? recordLines.get(key) : null;
    }

    /**
     * Runs the records into the cells of the calculator: each record into the cell of its row
     * line and column line, then the values of each such cell into the cells of the total lines
     * of both.
     */
    protected void accumulateRecords(AxisFields columns, boolean[] accepted) throws PivotException {
        PivotTable dataArea = getSheetContext().getBodyEntrySet();
        dataArea.resetLayout();
        if (dataArea.getDataItemCount() == 0)
            return;
        ArrayList<PivotField2[]> cells = new ArrayList<PivotField2[]>();
        HashSet<Long> seen = new HashSet<Long>();
        for (int r = 0; r < accepted.length; r++) {
            if (!accepted[r])
                continue;
            PivotField2 row = getRecordLine(r);
            PivotField2 col = columns.getRecordLine(r);
            if (row == null || col == null)
                continue;
            dataArea.accumulateCell(row, col, r);
            // The row level goes in the high 32 bits and the column level in the low bits. Levels
            // are non-negative, so each cell pair is propagated only once, after every record is
            // accumulated.
            if (seen.add((long) row.getLevel() << 32 | col.getLevel()))
                cells.add(new PivotField2[] { row, col });
        }
        for (PivotField2[] cell : cells)
            dataArea.propagateCell(cell[0], cell[1]);
    }

    /**
     * Writes the labels of the lines: the items of the row lines in the columns of the row fields,
     * those of the column lines in the rows below the data caption row.
     */
    protected void writeLabels() {
        PivotRangeImpl range = getSheetContext();
        if (range.getFirstDataRow() < 0)
            return;
        CellRange2 area = rowAxis
                ? new CellRange2(range.getFirstDataRow(), range.getFirstColIndex(), range.getBounds().getRow2(), range.getFirstDataColumn() - 1)
                : new CellRange2(range.getFirstHeaderRow() + 1, range.getFirstDataColumn(), range.getFirstDataRow() - 1, range.getBounds().getCol2());
        // An empty area means there is no room for labels on this axis.
        if (area.getRow1() > area.getRow2() || area.getCol1() > area.getCol2())
            return;
        int offset = 0;
        for (int i = 0; i < lines.getSize(); i++) {
            PivotField2 line = lines.getItem(i);
            if (isVisibleLine(line))
                line.renderCells(offset++, range, area, !rowAxis);
        }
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
                : new CellRange2(sel.getRow1() + 1 + i, sel.getCol1(), sel.getRow1() + 1 + i, sel.getCol2());
    }

    @Override
    protected void refresh() {
        writeLabels();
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
    protected boolean applyValue(int oldRow, int oldCol, CellEntry info) throws SheetException {
        FieldReference field = findField(oldRow, oldCol);
        if (!(field instanceof PivotField3))
            return false;
        if (info.isFormula())
            throw new PivotException(PivotException.eNoFormulasAllowed);
        PivotItem2 item = findLastItem(field, getLineIndex(oldRow, oldCol));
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
