/*
 * Computes pivot-table cell aggregates from cached source records and evaluates calculated fields
 * and items over them. setup or setupForCell first decide, from the data items, the axis fields
 * and the calculated-field formulas, which accumulator types each cache field needs, and
 * allocateArrays turns those masks into numbered slots. Cell results live in a lazily grown grid
 * of NaN-filled double blocks; each cell holds slotCount consecutive values, found through getRow
 * and findOffset. accumulate folds one source record into a cell, merge combines two cells, and
 * getResult or fillResult read a statistic back. evaluateFormula and evaluateCell run formulas
 * through the workbook's calc engine, reading and caching their inputs in the same slots, so a
 * setup method must run before any of them.
 */
package pivot;

import app.sheet.CalcEngine;
import sheet.core.BitIterator;
import sheet.core.CellValue;

import java.util.Arrays;

public class PivotCalculator {
    /**
     * Slot masks for automatic subtotals; setup only reads index 1, and from index 2 on the table
     * repeats SUBTOTAL_MASKS.
     */
    private static final int[] AUTO_SUBTOTAL_MASKS = {0, 67, 65, 2, 97, 100, 104, 112, 32, 97, 97, 97, 97};
    /**
     * Slot masks indexed by subtotal type 0..10, ORed into a field's mask to request the
     * accumulator slots that subtotal uses.
     */
    private static final int[] SUBTOTAL_MASKS = {65, 2, 97, 100, 104, 112, 32, 97, 97, 97, 97};
    /**
     * Bits set in flags for each subtotal type, indexed like SUBTOTAL_MASKS; hasFlag tests a whole
     * entry at once.
     */
    private static final int[] FLAG_MASKS = {1, 2, 33, 4, 8, 16, 32, 97, 97, 97, 97};
    // Maps a data item's subtotal type to the accumulator slot holding its result
    private static final int[] SUBTOTAL_SLOTS = {0, 1, 6, 2, 3, 4, 5, 6, 6, 6, 6};
    /**
     * Blocks of accumulated doubles, created lazily by getBlock and indexed by blockIndex; the
     * outer array is replaced whenever ensureCapacity grows it.
     */
    private double[][] grid;
    /**
     * Cells per block along rows and along columns; together with slotCount they fix each block's
     * length.
     */
    private int blockRows;
    private int blockCols;
    /**
     * Grid size in blocks, where gridCols limits block-row indexes and gridRows limits
     * block-column indexes.
     */
    private int gridCols;
    private int gridRows;
    private PivotRangeImpl range;
    /**
     * slotField and slotType give, for each slot number, the cache field and the slot type 0..6
     * that it accumulates.
     */
    private int[] slotField;
    private int[] slotType;
    /**
     * fieldSlots[field][type] is the slot number, or -1 when the field has no slot of that type.
     */
    private int[][] fieldSlots;
    private int flags;
    /**
     * Per cache field, the slot type read on total lines, derived from the data item's subtotal
     * type; null when the cache reports no deletes.
     */
    private int[] defaultSlot;
    /**
     * Per cache field, marks fields on an axis or in the data area that calculated-field code
     * treats specially; null when the cache has no calculated names.
     */
    private boolean[] needsCalc;
    /**
     * Factor applied to axis item values in collectSubtotals and collectRowSubtotals;
     * allocateArrays keeps it at least 1.
     */
    private int calcFieldMultiplier;
    private int slotCount;
    /**
     * Reused by evaluateCell for every return, so a caller has to read it before the next call
     * overwrites it.
     */
    private CellValue result;
    /**
     * True when setup was given one axis; that restricts field scanning to that axis and skips
     * subtotal masks.
     */
    private boolean axisRestricted;

    protected PivotCalculator(PivotRangeImpl range) {
        this.range = range;
        result = new CellValue();
    }

    /**
     * True only when flags contains every bit of FLAG_MASKS[n]; n uses the same subtotal-type
     * numbering as collectFilter.
     */
    protected boolean hasFlag(int n) {
        return (flags & FLAG_MASKS[n]) == FLAG_MASKS[n];
    }

    /**
     * Resets the grid to 512 by 2 blocks and, when there are data items, builds slot masks: each
     * data item contributes its subtotal type through collectFilter, then each qualifying axis
     * field adds masks for its automatic or custom subtotals to every non-calculated data source.
     * With a non-null axisFields only that axis is scanned, subtotal masks are skipped, and blocks
     * become 8192 rows by slotCount columns; otherwise blocks are square.
     */
    protected void setup(AxisFields axisFields) throws PivotException {
        axisRestricted = axisFields != null;
        gridCols = 512;
        gridRows = 2;
        grid = new double[gridCols * gridRows][];
        PivotTable dataItems = range.getBodyEntrySet();
        int dataCount = dataItems.getDataItemCount();
        // With no data items the method stops after the grid reset, leaving slotCount, flags and
        // the slot arrays as an earlier setup left them.
        if (dataCount == 0) {
            return;
        }
        SheetCache cache = range.getCache();
        int fieldCount = cache.getItemCount();
        int[] masks = new int[cache.getItemCount()];
        boolean[] referenced = null;
        // flags starts at 2 and gains FLAG_MASKS bits as subtotal types are seen; hasFlag reads
        // it.
        flags = 2;
        // needsCalc and referenced exist only when the cache has calculated names; later code
        // tests needsCalc for null before using it.
        if (cache.getCalcNameCount() > 0) {
            needsCalc = new boolean[cache.getItemCount()];
            referenced = new boolean[cache.getItemCount()];
        } else {
            needsCalc = null;
        }
        // defaultSlot maps each cache index to the slot type of its data item's subtotal through
        // SUBTOTAL_SLOTS; indexes without a data item keep 0, the sum slot.
        if (cache.getDeleteCount() > 0) {
            defaultSlot = new int[cache.getItemCount()];
            for (int i = 0; i < cache.getItemCount(); i++) {
                int dataIndex = dataItems.indexOfSource(range.getFieldAt(i));
                if (dataIndex >= 0) {
                    defaultSlot[i] = SUBTOTAL_SLOTS[dataItems.getDataItem(dataIndex).getSubtotalType()];
                }
            }
        } else {
            defaultSlot = null;
        }
        for (int i = 0; i < dataCount; i++) {
            DA dataItem = dataItems.getDataItem(i);
            collectFilter(dataItems.getDataItem(i).getFieldRef().getSourceField(), dataItem.getSubtotalType(), masks, referenced);
        }
        fields:
        for (int i = 0; i < fieldCount; i++) {
            PivotField3 field = range.getFieldAt(i);
            PivotFieldBase area = field.getArea();
            if (area instanceof AxisFields && (!axisRestricted || area == axisFields)) {
                check: {
                    // The innermost field of an axis, meaning the last item or the second-to-last
                    // when findItemIndex() equals the last position, is skipped by continue
                    // fields, unless an item before the last two is a non-data field with
                    // isTooManyItems(); that case leaves the check block and is processed like any
                    // other field.
                    if (area.getItem(area.getItemCount2() - 1) == field || area.getItemCount2() >= 2
                            && area.findItemIndex() == area.getItemCount2() - 1
                            && area.getItem(area.getItemCount2() - 2) == field) {
                        // The scan runs only for three or more items, or for exactly two when
                        // findItemIndex() is -1, and with two items j < 0 stops it at once, so
                        // one- or two-item axes always skip the field.
                        if (area.getItemCount2() != 1 && (area.getItemCount2() != 2 || area.findItemIndex() == -1)) {
                            int j = 0;
                            while (true) {
                                if (j >= area.getItemCount2() - 2) {
                                    break;
                                }
                                FieldReference item = area.getItem(j);
                                if (!item.isDataField2() && ((PivotField3) item).isTooManyItems()) {
                                    break check;
                                }
                                j++;
                            }
                        }
                        continue fields;
                    }
                }
                if (needsCalc != null) {
                    needsCalc[field.getSourceField().getLegacyNewIndex()] = true;
                }
                if (!axisRestricted) {
                    PivotFieldOptions.ESubtotalType type = field.getSubtotalType();
                    // Automatic subtotals OR AUTO_SUBTOTAL_MASKS[1] into the mask of every
                    // non-calculated data source; calculated sources are not touched here.
                    if (type == PivotFieldOptions.ESubtotalType.eAutomatic) {
                        for (int j = 0; j < dataCount; j++) {
                            CacheField source = dataItems.getDataItem(j).getFieldRef().getSourceField();
                            if (!source.isCalculated()) {
                                masks[source.getLegacyNewIndex()] |= AUTO_SUBTOTAL_MASKS[1];
                            }
                        }
                        continue fields;
                    }
                    // Custom subtotals walk the 11 subtotal flags of the field and OR the matching
                    // SUBTOTAL_MASKS entry into each non-calculated data source's mask.
                    if (type == PivotFieldOptions.ESubtotalType.eCustom) {
                        for (int j = 0; j < dataCount; j++) {
                            CacheField source = dataItems.getDataItem(j).getFieldRef().getSourceField();
                            if (!source.isCalculated()) {
                                for (int k = 0; k < 11; k++) {
                                    if (field.getSubtotalFlag(k)) {
                                        masks[source.getLegacyNewIndex()] |= SUBTOTAL_MASKS[k];
                                        // flags gains the FLAG_MASKS bits too, but only when this
                                        // field is the last item of a multi-item axis whose
                                        // findItemIndex() is not -1.
                                        if (field == area.getItem(area.getItemCount2() - 1) && area.getItemCount2() != 1
                                                && area.findItemIndex() != -1) {
                                            flags |= FLAG_MASKS[k];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (area instanceof DataFieldLayout && needsCalc != null) {
                // Data-area fields are flagged in needsCalc too, which makes evaluateCell skip
                // them as formula base fields.
                needsCalc[field.getSourceField().getLegacyNewIndex()] = true;
            }
        }
        // allocateArrays has to see the final masks before the block size is chosen, because both
        // block shapes depend on slotCount.
        allocateArrays(masks, referenced);
        if (axisRestricted) {
            blockRows = 8192;
            blockCols = slotCount;
        } else {
            blockRows = 128;
            // Halves the square block edge until a block's doubles stay within 132000: with 8
            // slots 128 * 128 * 8 = 131072 fits and blocks stay 128 square; with 9 slots 147456
            // does not, and 64 * 64 * 9 = 36864 does.
            while (blockRows * blockRows * slotCount > 132000) {
                blockRows >>= 1;
            }
            blockCols = blockRows;
        }
    }

    /**
     * Assigns accumulator slots to every cache field according to the collected masks.
     * Each field has up to seven slots; slot 6 also carries a negated error code.
     */
    private void allocateArrays(int[] masks, boolean[] referenced) {
        int fieldCount = range.getCache().getItemCount();
        calcFieldMultiplier = 0;
        // Fields referenced by calculated formulas get mask 0x41 when nothing else requested slots
        // for them, and those not flagged in needsCalc are counted into calcFieldMultiplier.
        for (int i = 0; i < fieldCount; i++) {
            if (referenced != null && referenced[i]) {
                if (masks[i] == 0) {
                    masks[i] |= 0x41;
                }
                if (needsCalc != null && !needsCalc[i]) {
                    calcFieldMultiplier++;
                }
            }
        }
        // With three referenced fields outside needsCalc the multiplier is 3; with none it is
        // raised to 1, so scaling never zeroes an axis value.
        if (calcFieldMultiplier <= 0) {
            calcFieldMultiplier = 1;
        }
        slotField = new int[fieldCount * 7];
        slotType = new int[fieldCount * 7];
        fieldSlots = new int[fieldCount][];
        slotCount = 0;
        // -1 marks a slot type the field does not have; readers such as getResult and fillResult
        // index with these entries directly.
        for (int i = 0; i < fieldCount; i++) {
            fieldSlots[i] = new int[7];
            for (int j = 0; j < 7; j++) {
                fieldSlots[i][j] = -1;
            }
        }
        // Slot numbers are handed out field by field, so one field's slots are consecutive; each
        // value the iterator yields, minus one, is a slot type 0..6, and fieldSlots records the
        // reverse mapping.
        for (int i = 0; i < fieldCount; i++) {
            BitIterator bits = new BitIterator(masks[i]);
            while (bits.hasNext()) {
                int bit = bits.next();
                slotField[slotCount] = i;
                slotType[slotCount] = bit - 1;
                fieldSlots[i][bit - 1] = slotCount++;
            }
        }
    }

    /**
     * Records in masks which slot types a data item needs. A plain field gets the SUBTOTAL_MASKS
     * entry for its subtotal type and sets the matching flags; a calculated field gets mask 65
     * itself, and a depth-first walk over its formula names marks every reachable base field as
     * referenced with mask 0x41. The calculated branch writes into referenced, so callers pass a
     * non-null array for calculated fields, as setup and setupForCell do.
     */
    private void collectFilter(CacheField cacheField, int subtotalType, int[] masks, boolean[] referenced) throws PivotException {
        SheetCache cache = range.getCache();
        int index = cacheField.getLegacyNewIndex();
        if (cacheField.isCalculated()) {
            // Walks the formula references of calculated fields with an explicit stack
            int[] stack = new int[cache.getCalcNameCount()];
            int[] resume = new int[cache.getCalcNameCount()];
            CacheField current = cacheField;
            // The calculated field's own mask is assigned rather than ORed, so bits set for it
            // earlier are dropped.
            masks[index] = 65;
            int top = 0;
            stack[0] = current.getLegacyNewIndex();
            resume[0] = 0;
            int depth;
            do {
                MB.Field formulaField = ((FieldPivotSetting) current).getField();
                if (formulaField.getNameCount() > 0) {
                    // resume[top] lets a level continue after the name whose nested calculated
                    // field it descended into.
                    for (int j = resume[top]; j < formulaField.getNameCount(); j++) {
                        ED name = formulaField.getName(j);
                        if (!name.isNameError()) {
                            current = name.getBaseRef();
                            int refIndex = current.getLegacyNewIndex();
                            referenced[refIndex] = true;
                            masks[refIndex] |= 0x41;
                            if (current.isCalculated()) {
                                int nestedIndex = current.getLegacyNewIndex();
                                // A nested calculated field equal to an entry below the current
                                // level means the formulas refer back to each other, so the walk
                                // stops with eBadFormula instead of descending without end.
                                for (int k = 0; k < top; k++) {
                                    if (nestedIndex == stack[k]) {
                                        throw new PivotException(PivotException.eBadFormula);
                                    }
                                }
                                // Saves where this level resumes and pushes the nested field; top
                                // is advanced twice because the shared step after the loop
                                // subtracts one, which leaves top on the new entry and current set
                                // to it.
                                resume[top] = j + 1;
                                top++;
                                stack[top] = nestedIndex;
                                top++;
                                break;
                            }
                            // Non-calculated references that lie on an axis or in the data area
                            // are flagged in needsCalc.
                            PivotFieldBase area = range.getFieldAt(refIndex).getArea();
                            if ((area instanceof AxisFields || area instanceof DataFieldLayout) && needsCalc != null) {
                                needsCalc[refIndex] = true;
                            }
                        }
                    }
                }
                // After a level finishes, current moves to the stacked field below it and top
                // drops by one; the loop ends once the bottom level, top 0, is finished.
                if (top > 0) {
                    current = cache.getItem(stack[top - 1]);
                }
                depth = top;
                top = depth - 1;
            } while (depth > 0);
        } else {
            // flags receives every bit of FLAG_MASKS for this type, so hasFlag(subtotalType) is
            // true afterward.
            flags |= FLAG_MASKS[subtotalType];
            masks[index] |= SUBTOTAL_MASKS[subtotalType];
            if (referenced != null) {
                referenced[index] = true;
            }
        }
    }

    /**
     * Prepares slots for one cell of a single data source: resets the grid and slotCount,
     * allocates needsCalc and referenced only for a calculated source, collects that source's
     * masks and assigns slots. flags and defaultSlot keep whatever an earlier setup left, and
     * blocks become 8192 rows by one column.
     */
    protected void setupForCell(CacheField cacheField, int subtotalType) throws PivotException {
        gridCols = 512;
        gridRows = 2;
        grid = new double[gridCols * gridRows][];
        SheetCache cache = range.getCache();
        slotCount = 0;
        int[] masks = new int[cache.getItemCount()];
        boolean[] referenced = null;
        needsCalc = null;
        if (cacheField.isCalculated()) {
            needsCalc = new boolean[cache.getItemCount()];
            referenced = new boolean[cache.getItemCount()];
        }
        collectFilter(cacheField, subtotalType, masks, referenced);
        allocateArrays(masks, referenced);
        blockRows = 8192;
        blockCols = 1;
    }

    /**
     * Grows the block grid so that the block holding (row, col) has a place. Each dimension that
     * is too small doubles until it covers the needed block index, e.g. block row 1100 against 512
     * grows it to 1024 and then 2048. Existing block arrays are moved rather than copied, so
     * arrays already returned by getRow keep receiving and showing the same values.
     */
    private final void ensureCapacity(int row, int col) {
        int blockRow = row / blockRows;
        int blockCol = col / blockCols;
        // gridCols bounds the block-row index and gridRows the block-column index, matching the
        // row / blockRows * rows + col / blockCols layout of blockIndex.
        int growRows = blockRow >= this.gridCols ? 1 : 0;
        int growCols = blockCol >= this.gridRows ? 1 : 0;
        if (growRows != 0 || growCols != 0) {
            int newCols = this.gridCols;
            int newRows = this.gridRows;
            if (growRows != 0) {
                do {
                    newCols *= 2;
                } while (blockRow >= newCols);
            }
            if (growCols != 0) {
                do {
                    newRows *= 2;
                } while (blockCol >= newRows);
            }
            double[][] newGrid = new double[newCols * newRows][];
            // The index recomputation keeps each block's block row and block column in the new
            // width, and it reuses existing block arrays without copying them.
            int k = this.gridCols * this.gridRows;
            // Walking k downward with gridRows grown from 2 to 4, the block at k = 3, block row 1
            // and block column 1, lands at 1 * 4 + 1 = 5.
            while (--k >= 0) {
                newGrid[k / this.gridRows * newRows + k % this.gridRows] = grid[k];
            }
            clearGrid();
            disposeGrid(newGrid, newCols, newRows);
            this.gridCols = newCols;
            this.gridRows = newRows;
            grid = newGrid;
        }
    }

    protected void clearGrid() {
        disposeGrid(grid, gridCols, gridRows);
    }

    private void disposeGrid(double[][] blocks, int cols, int rows) {}

    /**
     * Row-major block index in a grid whose block-column count is rows: with blockRows and
     * blockCols 64 and rows 2, cell (130, 70) falls in block 2 * 2 + 1 = 5.
     */
    private int blockIndex(int row, int col, int cols, int rows) {
        return row / blockRows * rows + col / blockCols;
    }

    /**
     * Returns the block array for (row, col), creating it on first use with NaN in every slot; NaN
     * is how accumulate, merge and the readers tell a slot that has seen no items.
     */
    private double[] getBlock(double[][] blocks, int row, int col, int cols, int rows) {
        int index = blockIndex(row, col, cols, rows);
        if (blocks[index] == null) {
            blocks[index] = new double[this.blockRows * blockCols * slotCount];
            Arrays.fill(blocks[index], Double.NaN);
        }
        return blocks[index];
    }

    protected double[] getRow(int row, int col) {
        ensureCapacity(row, col);
        return getBlock(grid, row, col, gridCols, gridRows);
    }

    /**
     * Offset of a cell's first slot inside its block, with cells stored row-major and slotCount
     * doubles each: with blockRows = blockCols = 64 and 9 slots, cell (70, 3) starts at ((70 % 64)
     * * 64 + 3) * 9 = 3483.
     */
    protected int findOffset(int row, int col) {
        int blockRow = row % blockRows;
        int blockCol = col % blockCols;
        return (blockRow * blockCols + blockCol) * slotCount;
    }

    /**
     * Slot number for a field's slot type, or -1 when the field was given no slot of that type.
     */
    protected int slotOf(int field, short type) {
        return fieldSlots[field][type];
    }

    /**
     * Folds cache record itemIndex into every non-calculated slot of cell (row, col). By slotType,
     * 0 sums numbers, 1 counts non-blank items, 2 keeps the largest, 3 the smallest, 4 multiplies,
     * 5 counts numbers and 6 sums squares, where a number is a NumberItem or a PackedDateValue. A
     * NaN slot has seen nothing; a first text item turns it into 0. An error item leaves the
     * switch with break and is recorded as the field's negated error code.
     */
    protected void accumulate(int row, int col, int itemIndex) {
        double[] values = getRow(row, col);
        int offset = findOffset(row, col);
        SheetCache cache = range.getCache();
        // Slots of calculated fields are skipped; their values come from evaluateFormula,
        // evaluateCell and the collect methods.
        for (int slot = 0; slot < slotCount; slot++) {
            CacheField cacheField = cache.getItem(slotField[slot]);
            if (!cacheField.isCalculated()) {
                int type = slotType[slot];
                double current = values[offset + slot];
                CacheItem item = cacheField.getRecord(itemIndex);
                switch (type) {
                    // Sum: numbers add their asDouble(), blanks and text add nothing, and an error
                    // breaks out to the error recording below.
                    case 0:
                        if (Double.isNaN(current)) {
                            if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                if (!(item instanceof ErrorValue)) {
                                    if (!(item instanceof BlankValue)) {
                                        values[offset + slot] = 0.0;
                                    }
                                    continue;
                                }
                                break;
                            }
                            values[offset + slot] = item.asDouble();
                            continue;
                        }
                        if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                            if (item instanceof ErrorValue) {
                                break;
                            }
                            continue;
                        }
                        values[offset + slot] += item.asDouble();
                        continue;
                    // Count: every non-blank item, text and errors included, adds one, and this
                    // case never records an error.
                    case 1:
                        if (Double.isNaN(current)) {
                            if (!(item instanceof BlankValue)) {
                                values[offset + slot] = 1.0;
                            }
                            continue;
                        }
                        if (!(item instanceof BlankValue)) {
                            values[offset + slot] += 1.0;
                        }
                        continue;
                    // Maximum, with errors recorded and text ignored after the slot's first item.
                    case 2:
                        {
                            if (Double.isNaN(current)) {
                                if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                    if (item instanceof ErrorValue) {
                                        break;
                                    }
                                    if (!(item instanceof BlankValue)) {
                                        values[offset + slot] = 0.0;
                                    }
                                    continue;
                                }
                                values[offset + slot] = item.asDouble();
                                continue;
                            }
                            if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                if (item instanceof ErrorValue) {
                                    break;
                                }
                                continue;
                            }
                            double value = item.asDouble();
                            // A stored 0 with a zero numeric count is the placeholder left by
                            // text, so the first number replaces it even when smaller: text then
                            // -3 gives -3, not 0. Otherwise only a larger value replaces the
                            // stored one. This reads the field's type-5 slot.
                            if (!(current < value) && (current != 0.0
                                    || values[offset + slotOf(slotField[slot], (short) 5)] != 0.0)) {
                                continue;
                            }
                            values[offset + slot] = value;
                            continue;
                        }
                    // Minimum, with the same placeholder rule as the maximum: text then 7 gives 7,
                    // not 0.
                    case 3:
                        if (Double.isNaN(current)) {
                            if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                if (item instanceof ErrorValue) {
                                    break;
                                }
                                if (!(item instanceof BlankValue)) {
                                    values[offset + slot] = 0.0;
                                }
                                continue;
                            }
                            values[offset + slot] = item.asDouble();
                            continue;
                        }
                        if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                            if (item instanceof ErrorValue) {
                                break;
                            }
                            continue;
                        }
                        if (!(current > item.asDouble()) && (current != 0.0
                                || values[offset + slotOf(slotField[slot], (short) 5)] != 0.0)) {
                            continue;
                        }
                        values[offset + slot] = item.asDouble();
                        continue;
                    // Product; a 0 with a zero numeric count is the text placeholder and is
                    // replaced instead of multiplied, so text then 4 gives 4.
                    case 4:
                        if (Double.isNaN(current)) {
                            if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                if (item instanceof ErrorValue) {
                                    break;
                                }
                                if (!(item instanceof BlankValue)) {
                                    values[offset + slot] = 0.0;
                                }
                                continue;
                            }
                            values[offset + slot] = item.asDouble();
                            continue;
                        }
                        if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                            if (item instanceof ErrorValue) {
                                break;
                            }
                            continue;
                        }
                        if (current == 0.0 && values[offset + slotOf(slotField[slot], (short) 5)] == 0.0) {
                            values[offset + slot] = item.asDouble();
                            continue;
                        }
                        values[offset + slot] *= item.asDouble();
                        continue;
                    // Numeric count: numbers add one. Text and errors on an empty slot set it to 0
                    // and otherwise change nothing, so this case never reaches the error recording
                    // below.
                    case 5:
                        if (Double.isNaN(current)) {
                            if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                if (!(item instanceof BlankValue)) {
                                    values[offset + slot] = 0.0;
                                }
                                continue;
                            }
                            values[offset + slot] = 1.0;
                            continue;
                        }
                        if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                            continue;
                        }
                        values[offset + slot] += 1.0;
                        continue;
                    // Sum of squares: 3 then 4 give 9 + 16 = 25. Once the slot holds a negative
                    // error code, further items are ignored.
                    case 6:
                        {
                            if (Double.isNaN(current)) {
                                if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                    if (item instanceof ErrorValue) {
                                        break;
                                    }
                                    if (!(item instanceof BlankValue)) {
                                        values[offset + slot] = 0.0;
                                    }
                                    continue;
                                }
                                double value = item.asDouble();
                                values[offset + slot] = value * value;
                                continue;
                            }
                            if (current < 0.0) {
                                continue;
                            }
                            if (!(item instanceof NumberItem) && !(item instanceof PackedDateValue)) {
                                if (!(item instanceof ErrorValue)) {
                                    continue;
                                }
                                break;
                            }
                            double value = item.asDouble();
                            values[offset + slot] += value * value;
                            continue;
                        }
                    default:
                        break;
                }
                // Record the first error of the field as a negated code in its slot 6
                int errorSlot = slotOf(slotField[slot], (short) 6);
                double error = values[offset + errorSlot];
                // Overwriting a non-negative value discards the sum of squares held in that slot,
                // after which getResult and fillResult treat this field's cell as an error for
                // most functions; a later error leaves the first code in place.
                if (Double.isNaN(error) || error >= 0.0) {
                    values[offset + errorSlot] = -((ErrorValue) item).getErrorCode();
                }
            }
        }
    }

    /**
     * Combines a source cell's accumulators into a target cell slot by slot for non-calculated
     * fields, with the slot meanings of accumulate. A NaN side has seen no items: a NaN target
     * takes the source value, and a NaN source changes nothing.
     */
    protected void merge(double[] target, int targetOffset, double[] source, int sourceOffset) {
        SheetCache cache = range.getCache();
        for (int slot = 0; slot < slotCount; slot++) {
            if (!cache.getItem(slotField[slot]).isCalculated()) {
                int type = slotType[slot];
                double current = target[targetOffset + slot];
                double other = source[sourceOffset + slot];
                switch (type) {
                    // Sums, counts and numeric counts add, so 3 and 5 give 8.
                    case 0:
                    case 1:
                    case 5:
                        if (Double.isNaN(current)) {
                            if (!Double.isNaN(other)) {
                                target[targetOffset + slot] = other;
                            }
                            break;
                        }
                        if (!Double.isNaN(other)) {
                            target[targetOffset + slot] += other;
                        }
                        break;
                    // Maximum keeps the larger side here, and the minimum case below keeps the
                    // smaller.
                    case 2:
                        if (Double.isNaN(current)) {
                            if (!Double.isNaN(other)) {
                                target[targetOffset + slot] = other;
                            }
                            break;
                        }
                        if (!Double.isNaN(other) && current < other) {
                            target[targetOffset + slot] = other;
                        }
                        break;
                    case 3:
                        if (Double.isNaN(current)) {
                            if (!Double.isNaN(other)) {
                                target[targetOffset + slot] = other;
                            }
                            break;
                        }
                        if (!Double.isNaN(other) && current > other) {
                            target[targetOffset + slot] = other;
                        }
                        break;
                    case 4:
                        if (Double.isNaN(current)) {
                            if (!Double.isNaN(other)) {
                                target[targetOffset + slot] = other;
                            }
                            break;
                        }
                        if (!Double.isNaN(other)) {
                            target[targetOffset + slot] *= other;
                        }
                        break;
                    // An error already in the target is kept; otherwise a negative source error
                    // replaces the target's sum of squares, and two non-negative sums of squares
                    // add.
                    case 6:
                        if (Double.isNaN(current)) {
                            if (!Double.isNaN(other)) {
                                target[targetOffset + slot] = other;
                            }
                            break;
                        }
                        if (!(current < 0.0) && !Double.isNaN(other)) {
                            if (other >= 0.0) {
                                target[targetOffset + slot] += other;
                                break;
                            }
                            target[targetOffset + slot] = other;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns one double per cell statistic, usable for ordering: an empty cell gives +MAX_VALUE
     * when emptyHigh is true and -MAX_VALUE otherwise, and an error gives that value times
     * 0.999999999999999, just inside it, so errors sit next to empties without equalling them.
     * function 1 is the count, 3 the maximum, 4 the minimum, 5 the product, 6 the numeric count, 2
     * the average, 7 and 8 the sample and population standard deviation, 9 and 10 the sample and
     * population variance, and any other value the sum.
     */
    protected double getResult(int row, int col, int field, int function, boolean emptyHigh) {
        double[] values = getRow(row, col);
        int offset = findOffset(row, col);
        int valueSlot;
        switch (function) {
            case 1:
                valueSlot = fieldSlots[field][1];
                break;
            case 3:
                valueSlot = fieldSlots[field][2];
                break;
            case 4:
                valueSlot = fieldSlots[field][3];
                break;
            case 5:
                valueSlot = fieldSlots[field][4];
                break;
            case 6:
                valueSlot = fieldSlots[field][5];
                break;
            default:
                valueSlot = fieldSlots[field][0];
                break;
        }
        // The field's type-6 slot serves both as errorSlot and squaresSlot because it holds either
        // a negated error code or the sum of squares; countSlot is the numeric count.
        int errorSlot = fieldSlots[field][6];
        int countSlot = fieldSlots[field][5];
        int squaresSlot = fieldSlots[field][6];
        double empty = emptyHigh ? Double.MAX_VALUE : -Double.MAX_VALUE;
        switch (function) {
            case 0:
            case 3:
            case 4:
            case 5:
                // Empty means the type-6 slot never saw an item; a negative value there is a
                // recorded error.
                if (Double.isNaN(values[offset + errorSlot])) {
                    return empty;
                }
                if (values[offset + errorSlot] < 0.0) {
                    return 0.999999999999999 * empty;
                }
                break;
            case 1:
            case 6:
                // The two counts are judged by their own slot, so a recorded error does not hide
                // them here.
                if (Double.isNaN(values[offset + valueSlot])) {
                    return empty;
                }
                break;
            // With sum 12 and numeric count 3 the average returned is 4.
            case 2:
                if (Double.isNaN(values[offset + errorSlot])) {
                    return empty;
                }
                if (values[offset + errorSlot] < 0.0) {
                    return 0.999999999999999 * empty;
                }
                // Average here divides by slot 5, the numeric count, as fillResult does.
                return values[offset + valueSlot] / values[offset + countSlot];
            case 7:
                if (Double.isNaN(values[offset + errorSlot])) {
                    return empty;
                }
                // Sample forms need more than one number, so a count of 1 or less ranks like an
                // error. For 2 and 4, sum 6, squares 20 and count 2 give (20 * 2 - 36) / (2 * 1) =
                // 2 as the variance and its root as the deviation.
                if (!(values[offset + errorSlot] < 0.0) && !(values[offset + countSlot] <= 1.0)) {
                    return Math.sqrt((values[offset + squaresSlot] * values[offset + countSlot]
                            - values[offset + valueSlot] * values[offset + valueSlot])
                            / (values[offset + countSlot] * (values[offset + countSlot] - 1.0)));
                }
                return 0.999999999999999 * empty;
            case 8:
                if (Double.isNaN(values[offset + errorSlot])) {
                    return empty;
                }
                if (values[offset + errorSlot] < 0.0) {
                    return 0.999999999999999 * empty;
                }
                // Population forms divide by the count squared: the same 2 and 4 give (40 - 36) /
                // 4 = 1.
                return Math.sqrt((values[offset + squaresSlot] * values[offset + countSlot]
                        - values[offset + valueSlot] * values[offset + valueSlot])
                        / (values[offset + countSlot] * values[offset + countSlot]));
            case 9:
                if (Double.isNaN(values[offset + errorSlot])) {
                    return empty;
                }
                if (!(values[offset + errorSlot] < 0.0) && !(values[offset + countSlot] <= 1.0)) {
                    return (values[offset + squaresSlot] * values[offset + countSlot]
                            - values[offset + valueSlot] * values[offset + valueSlot])
                            / (values[offset + countSlot] * (values[offset + countSlot] - 1.0));
                }
                return 0.999999999999999 * empty;
            case 10:
                if (Double.isNaN(values[offset + errorSlot])) {
                    return empty;
                }
                if (values[offset + errorSlot] < 0.0) {
                    return 0.999999999999999 * empty;
                }
                return (values[offset + squaresSlot] * values[offset + countSlot]
                        - values[offset + valueSlot] * values[offset + valueSlot])
                        / (values[offset + countSlot] * values[offset + countSlot]);
            default:
                break;
        }
        // Count, maximum, minimum, product, numeric count and sum fall through to the chosen
        // slot's raw value.
        return values[offset + valueSlot];
    }

    /**
     * Writes a cell statistic into cellValue using getResult's function numbers. A missing type-6
     * slot counts as no error, and a NaN there makes the cell empty. For the count functions 1 and
     * 6 a recorded error is shown only when reportErrors is true; otherwise the count itself is
     * shown.
     */
    protected void fillResult(CellValue cellValue, int row, int col, int field, int function, boolean reportErrors) {
        double[] values = getRow(row, col);
        int offset = findOffset(row, col);
        double error = 0.0;
        int errorSlot = fieldSlots[field][6];
        if (errorSlot != -1) {
            error = values[offset + errorSlot];
        }
        if (Double.isNaN(error)) {
            cellValue.setEmpty();
            return;
        }
        switch (function) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                if (error < 0.0) {
                    cellValue.setError((short) (int) -error);
                    return;
                }
                break;
            case 1:
            case 6:
                if (reportErrors && error < 0.0) {
                    cellValue.setError((short) (int) -error);
                    return;
                }
                break;
            default:
                break;
        }
        switch (function) {
            case 0:
                cellValue.setValue(values[offset + fieldSlots[field][0]]);
                break;
            case 1:
                {
                    double count = values[offset + fieldSlots[field][1]];
                    if (Double.isNaN(count)) {
                        cellValue.setEmpty();
                        break;
                    }
                    cellValue.setValue(count);
                    break;
                }
            case 2:
                {
                    double count = values[offset + fieldSlots[field][5]];
                    // An average over zero numbers sets error code 2 instead of dividing.
                    if (count == 0.0) {
                        cellValue.setError((short) 2);
                        break;
                    }
                    cellValue.setValue(values[offset + fieldSlots[field][0]] / count);
                    break;
                }
            case 3:
                cellValue.setValue(values[offset + fieldSlots[field][2]]);
                break;
            case 4:
                cellValue.setValue(values[offset + fieldSlots[field][3]]);
                break;
            case 5:
                {
                    double product = values[offset + fieldSlots[field][4]];
                    // A product that overflowed to infinity is reported as error code 6.
                    if (Double.isInfinite(product)) {
                        cellValue.setError((short) 6);
                        break;
                    }
                    cellValue.setValue(product);
                    break;
                }
            case 6:
                {
                    double count = values[offset + fieldSlots[field][5]];
                    if (Double.isNaN(count)) {
                        cellValue.setEmpty();
                        break;
                    }
                    cellValue.setValue(count);
                    break;
                }
            case 7:
            case 8:
            case 9:
            case 10:
                {
                    double count = values[offset + fieldSlots[field][5]];
                    // Population forms need one number and the sample forms 7 and 9 need two; with
                    // count 0, or 1 for a sample form, error code 2 is set. Values 2 and 4 give 2
                    // for function 9 and 1 for function 10.
                    if (count != 0.0 && (count != 1.0 || function != 7 && function != 9)) {
                        double sum = values[offset + fieldSlots[field][0]];
                        double squares = values[offset + fieldSlots[field][6]];
                        switch (function) {
                            case 7:
                                cellValue.setValue(Math.sqrt((squares * count - sum * sum) / (count * (count - 1.0))));
                                break;
                            case 8:
                                cellValue.setValue(Math.sqrt((squares * count - sum * sum) / (count * count)));
                                break;
                            case 9:
                                cellValue.setValue((squares * count - sum * sum) / (count * (count - 1.0)));
                                break;
                            case 10:
                                cellValue.setValue((squares * count - sum * sum) / (count * count));
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    cellValue.setError((short) 2);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Computes a calculated field's value for one cell and caches it in the field's sum slot, with
     * 0 or a negated error code in its type-6 slot. mode maps row and col to slot coordinates: 0
     * uses a row-area line and a column-area line, 1 a row-area line only, 2 a column-area line
     * looked up by row, and 3 uses row and col directly. Referenced calculated fields are
     * evaluated first by recursion, so a chain of formulas fills in from its leaves.
     */
    protected void evaluateFormula(int row, int col, MB formula, AxisFields axisFields, int mode) {
        PivotField2 rowField = mode != 3 ? mode != 2 ? range.getRowAreaSet().getLine(row)
                : range.getColumnAreaSet().getLine(row) : null;
        PivotField2 columnField = mode != 0 ? null : range.getColumnAreaSet().getLine(col);
        int rowLevel = rowField != null ? rowField.getLevel() : row;
        int colLevel = columnField != null ? columnField.getLevel() : col;
        FieldPivotSetting target = (FieldPivotSetting) ((MB.Field) formula).getGroupDef();
        double[] values = getRow(rowLevel, colLevel);
        int offset = findOffset(rowLevel, colLevel);
        int valueSlot = fieldSlots[target.getLegacyNewIndex()][0];
        int errorSlot = fieldSlots[target.getLegacyNewIndex()][6];
        // A stored error or value means this cell was already computed, so repeated calls reuse it
        // until a setup method resets the grid.
        if (!Double.isNaN(values[offset + errorSlot]) && values[offset + errorSlot] < 0.0
                || !Double.isNaN(values[offset + valueSlot])) {
            return;
        }
        // In mode 0, forceZero feeds 0 to every reference for two crossings with a column subtotal
        // of index other than 1 or the grand total: a row subtotal line of index 1 when there is
        // one data item or the row area holds the data field, and a data row of a non-calculated
        // data item under the same data-field condition.
        int forceZero = 0;
        if (mode == 0) {
            if (rowField.isSubtotalRow() && (columnField.isSubtotalRow() && columnField.getSubtotalIndex() != 1
                    || columnField.isGrandTotal())) {
                if (range.getBodyEntrySet().getDataItemCount() == 1) {
                    if (rowField.getSubtotalIndex() == 1) {
                        forceZero = 1;
                    }
                } else if (range.getRowAreaSet().containsDataField() && rowField.getSubtotalIndex() == 1) {
                    forceZero = 1;
                }
            } else if (rowField.isDataRow()
                    && (range.getRowAreaSet().containsDataField() || range.getBodyEntrySet().getDataItemCount() == 1)
                    && range.getBodyEntrySet().getDataItem(rowField.getDataIndex()).getFieldRef().isNotCalcField()
                    && (columnField.isSubtotalRow() && columnField.getSubtotalIndex() != 1 || columnField.isGrandTotal())) {
                forceZero = 1;
            }
        }
        CalcEngine calcEngine = range.getBook().getCalcEngine();
        ED.Array names = formula.getNameArray();
        PivotFormulaParser nameSource = range.getPTNameSource(true);
        // The shared name source is loaded with this formula's names, or cleared when it has none,
        // and released after evaluation.
        if (names != null && names.getSize() != 0) {
            nameSource.setItems(names);
        } else {
            nameSource.clear();
        }
        for (int i = 0; i < nameSource.getIndexCount(); i++) {
            ED ref = nameSource.getItem(i);
            // A name that failed to resolve is given number 0 and error value 4.
            if (ref.isNameError()) {
                ref.setNumberValue(0.0);
                ref.setErrorValue(4.0);
            } else {
                CacheField cacheField = ref.getBaseRef();
                int index = cacheField.getLegacyNewIndex();
                int refValueSlot;
                // On an expanded total line a reference reads the slot for its data item's
                // subtotal type through defaultSlot; elsewhere it reads the sum slot.
                if (mode != 3 && (rowField.isTotalRow() || columnField != null && columnField.isTotalRow())
                        && (columnField == null || columnField.isExpanded()) && rowField.isExpanded()) {
                    refValueSlot = fieldSlots[index][defaultSlot[index]];
                } else {
                    refValueSlot = fieldSlots[index][0];
                }
                int refErrorSlot = fieldSlots[index][6];
                // Each reference gets forced zeros, its cached value and error, a freshly computed
                // value when it is itself calculated, or zeros when nothing is stored.
                if (forceZero != 0) {
                    ref.setNumberValue(0.0);
                    ref.setErrorValue(0.0);
                } else if (!Double.isNaN(values[offset + refErrorSlot]) && values[offset + refErrorSlot] < 0.0
                        || !Double.isNaN(values[offset + refValueSlot])) {
                    ref.setNumberValue(values[offset + refValueSlot]);
                    double error = values[offset + refErrorSlot];
                    ref.setErrorValue(error >= 0.0 ? 0.0 : -error);
                } else if (cacheField.isCalculated()) {
                    evaluateFormula(row, col, ((FieldPivotSetting) cacheField).getField(), axisFields, mode);
                    ref.setNumberValue(values[offset + refValueSlot]);
                    double error = values[offset + refErrorSlot];
                    ref.setErrorValue(error >= 0.0 ? 0.0 : -error);
                } else {
                    ref.setNumberValue(0.0);
                    ref.setErrorValue(0.0);
                }
            }
        }
        calcEngine.evaluate(formula.getFormula(), range.getSheet(), nameSource);
        // A nonzero engine error is stored negated with value 0, so the next call returns early
        // and formulas referencing this field read the error.
        if (nameSource.getErrorValue() != 0.0) {
            values[offset + errorSlot] = -nameSource.getErrorValue();
            values[offset + valueSlot] = 0.0;
        } else {
            values[offset + errorSlot] = 0.0;
            values[offset + valueSlot] = nameSource.getNumberValue();
        }
        range.releaseNameSource(nameSource);
    }

    /**
     * Evaluates a calculated item's formula, taken from selection's data, for one cell, caches it
     * in the data field's slots and returns it in the shared result object. While evaluating, the
     * type-6 slot holds the in-progress marker, so a formula that reaches its own cell again is
     * flagged as a circular reference, given error 4, and the range is marked stale. mode 0 and 1
     * address cells through the row area, 2 through the column area, and 3 through row and col
     * directly.
     */
    protected CellValue evaluateCell(int row, int col, PivotRule selection, int fieldIndex, PivotField3 field, int mode) {
        AxisFields axis = mode != 0 && mode != 1 ? mode != 2 ? null : range.getColumnAreaSet() : range.getRowAreaSet();
        AxisFields otherAxis = mode != 0 ? null : range.getColumnAreaSet();
        PivotField2 rowField = mode != 3 ? axis.getLine(row) : null;
        PivotField2 columnField = otherAxis != null ? otherAxis.getLine(col) : null;
        int rowLevel = mode != 3 ? rowField.getLevel() : row;
        int colLevel = otherAxis != null ? columnField.getLevel() : col;
        MB.Item data = (MB.Item) selection.getData();
        // The data item comes from the line carrying the data field: in mode 0 the row line when
        // the row area holds it, else the column line, else data item 0; in modes 1 and 2 the line
        // when that axis holds it, else field; in mode 3 field.
        CacheField cacheField = (mode != 0 ? mode != 3 ? axis.containsDataField()
                ? range.getBodyEntrySet().getDataItem(rowField.getDataIndex()) : field.getDataItem() : field.getDataItem()
                : range.getBodyEntrySet().getDataItem(axis.containsDataField() ? rowField.getDataIndex()
                        : otherAxis.containsDataField() ? columnField.getDataIndex() : 0)).getFieldRef().getSourceField();
        ED.Array names = null;
        int nameCount = 1;
        boolean calculated = false;
        // A non-negative fieldIndex overrides that choice. A calculated data field is evaluated
        // once per name in its formula, into each referenced base field's slots, and a formula
        // with no names returns result unchanged; a plain field uses its own index.
        if (fieldIndex >= 0) {
            cacheField = range.getCache().getItem(fieldIndex);
        } else if (calculated = cacheField.isCalculated()) {
            FieldPivotSetting setting = (FieldPivotSetting) cacheField;
            nameCount = setting.getField().getNameCount();
            if (nameCount <= 0) {
                return result;
            }
            names = setting.getField().getNameArray();
        } else {
            fieldIndex = cacheField.getLegacyNewIndex();
        }
        for (int n = 0; n < nameCount; n++) {
            if (names != null) {
                ED name = names.getItem(n);
                if (name.isNameError()) {
                    continue;
                }
                cacheField = name.getBaseRef();
                // Base fields flagged in needsCalc, those on an axis or in the data area, are
                // skipped here.
                if (needsCalc != null && needsCalc[cacheField.getLegacyNewIndex()]) {
                    continue;
                }
            }
            double[] values = getRow(rowLevel, colLevel);
            int offset = findOffset(rowLevel, colLevel);
            int index = cacheField.getLegacyNewIndex();
            // defaultSlot picks the slot for the data item's subtotal type, and sumSlot is kept so
            // a calculated data field can mirror the result there.
            int valueSlot = fieldSlots[index][defaultSlot[index]];
            int sumSlot = fieldSlots[index][0];
            int errorSlot = fieldSlots[index][6];
            double error = values[offset + errorSlot];
            // A stored error or value returns at once with that outcome, even when names remain;
            // only a NaN value with no error goes on to evaluate.
            if (!Double.isNaN(error) && error < 0.0 || !Double.isNaN(values[offset + valueSlot])) {
                // Marker value left by a cell that is still being calculated
                if (error == -1.23456789E08) {
                    result.setError((short) 4);
                    range.getBodyEntrySet().setCircularReference(true);
                    range.markStale(true);
                } else if (error < 0.0) {
                    result.setError((short) (int) -error);
                } else {
                    result.setValue(values[offset + valueSlot]);
                }
                return result;
            }
            // Before evaluating, the error slot receives the in-progress marker, or -4 once a
            // circular reference is known for this body set, so a re-entry through the references
            // below is caught by the check above.
            if (range.getBodyEntrySet().hasCircularReference()) {
                result.setError((short) 4);
                values[offset + errorSlot] = -4.0;
            } else {
                values[offset + errorSlot] = -1.23456789E08;
            }
            CalcEngine calcEngine = range.getBook().getCalcEngine();
            ED.Array formulaNames = data.getNameArray();
            PivotFormulaParser nameSource = range.getPTNameSource(true);
            if (formulaNames != null && formulaNames.getSize() != 0) {
                nameSource.setItems(formulaNames);
            } else {
                nameSource.clear();
            }
            for (int i = 0; i < nameSource.getIndexCount(); i++) {
                ED ref = nameSource.getItem(i);
                if (ref.isNameError()) {
                    ref.setNumberValue(0.0);
                    ref.setErrorValue(4.0);
                } else {
                    long position;
                    // Mode 3 packs the referenced item's cache index into the high 32 bits with
                    // column 0; otherwise locateItem returns a packed position, where -1 gives
                    // error value 4 and -2 gives zeros.
                    if (mode == 3) {
                        position = (long) ref.getOtherRef().getLegacyNewIndex() << 32;
                    } else {
                        position = range.getBodyEntrySet().locateItem(row, col, ref, mode);
                    }
                    if (position == -1L) {
                        ref.setNumberValue(0.0);
                        ref.setErrorValue(4.0);
                    } else if (position == -2L) {
                        ref.setNumberValue(0.0);
                        ref.setErrorValue(0.0);
                    } else {
                        // Row comes from the high half and column from the low half: (3L << 32) |
                        // 7 gives refRow 3 and refCol 7.
                        int refRow = (int) (position >> 32);
                        int refCol = (int) position;
                        // A reference to the cell being evaluated is a circular reference.
                        if (refRow == row && refCol == col) {
                            ref.setNumberValue(0.0);
                            ref.setErrorValue(4.0);
                            range.getBodyEntrySet().setCircularReference(true);
                            range.markStale(true);
                        } else {
                            // The referenced cell is computed first: in mode 3 by building a rule
                            // that selects the referenced item and recursing when that item is
                            // calculated, otherwise through applyCellRule on the body set.
                            if (mode == 3) {
                                CacheItem item = ref.getOtherRef();
                                SheetCache cache = range.getCache();
                                PivotRule itemSelection = PivotRule.createDataItemsRule(cache, false, true);
                                ItemFilter filter = new ItemFilter(itemSelection, field, true);
                                filter.setHitFlags(1);
                                itemSelection.addFilter(filter);
                                SupersedeList.LastRelevantEvaluator evaluator = cache.lastRelevantEvaluator(range);
                                if (item.isCalculated()) {
                                    filter.addItem(item);
                                    evaluateCell(refRow, 0, evaluator.findLastFor(itemSelection), fieldIndex, field, mode);
                                }
                            } else {
                                range.getBodyEntrySet().applyCellRule(refRow, refCol, fieldIndex, field, mode);
                            }
                            double[] refValues;
                            int refOffset;
                            // Without a field the referenced cell is addressed by the levels of
                            // its row and column lines, with a field by refRow in column 0; the
                            // same field's errorSlot and valueSlot are read there.
                            if (field == null) {
                                int refRowLevel = axis.getLine(refRow).getLevel();
                                int refColLevel = otherAxis.getLine(refCol).getLevel();
                                refValues = getRow(refRowLevel, refColLevel);
                                refOffset = findOffset(refRowLevel, refColLevel);
                            } else {
                                refValues = getRow(refRow, 0);
                                refOffset = findOffset(refRow, 0);
                            }
                            double refError = refValues[refOffset + errorSlot];
                            // A referenced cell with neither value nor error contributes zeros.
                            if (!Double.isNaN(refError) && refError < 0.0 || !Double.isNaN(refValues[refOffset + valueSlot])) {
                                ref.setNumberValue(refValues[refOffset + valueSlot]);
                                ref.setErrorValue(refError >= 0.0 ? 0.0 : -refError);
                            } else {
                                ref.setNumberValue(0.0);
                                ref.setErrorValue(0.0);
                            }
                        }
                    }
                }
            }
            // With a formula the engine's result is cached as evaluateFormula does and copied into
            // result; for a calculated data field it is also mirrored into the sum slot when that
            // slot differs.
            if (data.getFormula() != null) {
                calcEngine.evaluate(data.getFormula(), range.getSheet(), nameSource);
                if (nameSource.getErrorValue() != 0.0) {
                    values[offset + errorSlot] = -nameSource.getErrorValue();
                    values[offset + valueSlot] = 0.0;
                    result.setError((short) (int) nameSource.getErrorValue());
                    if (sumSlot != -1 && sumSlot != valueSlot && calculated) {
                        values[offset + sumSlot] = 0.0;
                    }
                } else {
                    values[offset + errorSlot] = 0.0;
                    values[offset + valueSlot] = nameSource.getNumberValue();
                    result.setValue(nameSource.getNumberValue());
                    if (sumSlot != -1 && sumSlot != valueSlot && calculated) {
                        values[offset + sumSlot] = nameSource.getNumberValue();
                    }
                }
            } else {
                // Without a formula nothing is computed: the name source is zeroed, and an error
                // slot still holding the in-progress marker gets back the value read before
                // evaluation, which may be NaN.
                nameSource.setErrorValue(0.0);
                nameSource.setNumberValue(0.0);
                if (values[offset + errorSlot] == -1.23456789E08) {
                    values[offset + errorSlot] = error;
                }
            }
            range.releaseNameSource(nameSource);
        }
        return result;
    }

    /**
     * Fills a cell's slots for calculated-source axis fields from the axis items themselves, but
     * only when a data field is calculated and some item on the row or column line is
     * calculated.
     */
    protected void collectSubtotals(PivotField2 rowField, PivotField2 columnField) {
        PivotTable dataItems = range.getBodyEntrySet();
        // Nothing to do without data items or without calculated names in the cache.
        if (dataItems.getDataItemCount() == 0 || range.getCache().getCalcNameCount() == 0) {
            return;
        }
        // Only a calculated data field, taken from the line that carries data fields or else data
        // item 0, needs axis values.
        if ((range.getRowAreaSet().containsDataField() ? dataItems.getDataItem(rowField.getDataIndex())
                : range.getColumnAreaSet().containsDataField() ? dataItems.getDataItem(columnField.getDataIndex())
                : dataItems.getDataItem(0)).getFieldRef().isNotCalcField()) {
            return;
        }
        int found = 0;
        AxisFields axis = range.getRowAreaSet();
        PivotField2 line = rowField;
        // Two passes search the row line and then the column line for a non-empty, non-data item
        // marked calculated; the fill below uses the same two-pass order.
        search:
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < line.getRowCount(); i++) {
                if (!axis.getItem(i).isDataField2()) {
                    PivotItem3 entry = line.getItem(i);
                    if (!entry.isNullItem()) {
                        PivotItem2 item = (PivotItem2) entry;
                        if (item != null && item.getItemSource() != null && item.isCalculatedBit()) {
                            found = 1;
                            break search;
                        }
                    }
                }
            }
            axis = range.getColumnAreaSet();
            line = columnField;
        }
        if (found == 0) {
            return;
        }
        // Slots are written at the cell addressed by the two lines' levels, the coordinates that
        // evaluateFormula reads in mode 0.
        int rowLevel = rowField.getLevel();
        int colLevel = columnField.getLevel();
        double[] values = getRow(rowLevel, colLevel);
        int offset = findOffset(rowLevel, colLevel);
        AxisFields current = range.getRowAreaSet();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < current.getItemCount2(); i++) {
                FieldReference axisItem = current.getItem(i);
                if (!axisItem.isDataField2()) {
                    PivotField3 field = (PivotField3) axisItem;
                    if (needsCalc[field.getSourceField().getLegacyNewIndex()]) {
                        int index = field.getSourceField().getLegacyNewIndex();
                        int valueSlot = fieldSlots[index][defaultSlot[index]];
                        int errorSlot = fieldSlots[index][6];
                        // Only slots still NaN are filled, so values already computed for the cell
                        // are kept. An error item stores its negated code; a number stores
                        // calcFieldMultiplier times its value, e.g. 3 * 5 = 15 for item 5 with
                        // multiplier 3; any other item stores 0.
                        if (errorSlot != -1 && Double.isNaN(values[offset + errorSlot])) {
                            Object unused = null;
                            PivotItem2 item = (PivotItem2) (current.isRowAxis() ? rowField : columnField).getItem(i);
                            CacheItem source;
                            if (item != null && (source = item.getItemSource()) != null) {
                                if (source instanceof ErrorValue) {
                                    values[offset + errorSlot] = -((ErrorValue) source).getErrorCode();
                                } else {
                                    values[offset + errorSlot] = 0.0;
                                    values[offset + valueSlot] = !(source instanceof NumberItem) && !(source instanceof PackedDateValue)
                                            ? 0.0 : calcFieldMultiplier * source.asDouble();
                                }
                            }
                        }
                    }
                }
            }
            current = range.getColumnAreaSet();
        }
    }

    /**
     * Single-axis form of collectSubtotals: when the data item's field is calculated and some
     * non-data item on line is calculated, fills the slots of needsCalc fields on axisFields at
     * cell (line level, 0) from the line's items, scaled by calcFieldMultiplier.
     */
    protected void collectRowSubtotals(AxisFields axisFields, PivotField2 line, DA dataItem) {
        if (range.getCache().getCalcNameCount() == 0 || dataItem.getFieldRef().isNotCalcField()) {
            return;
        }
        int found = 0;
        for (int i = 0; i < line.getRowCount(); i++) {
            if (!axisFields.getItem(i).isDataField2()) {
                PivotItem2 item = (PivotItem2) line.getItem(i);
                if (item != null && item.getItemSource() != null && item.isCalculatedBit()) {
                    found = 1;
                    break;
                }
            }
        }
        if (found == 0) {
            return;
        }
        int level = line.getLevel();
        double[] values = getRow(level, 0);
        int offset = findOffset(level, 0);
        for (int i = 0; i < axisFields.getItemCount2(); i++) {
            FieldReference axisItem = axisFields.getItem(i);
            if (!axisItem.isDataField2()) {
                PivotField3 field = (PivotField3) axisItem;
                if (needsCalc[field.getSourceField().getLegacyNewIndex()]) {
                    int index = field.getSourceField().getLegacyNewIndex();
                    int valueSlot = fieldSlots[index][defaultSlot[index]];
                    int errorSlot = fieldSlots[index][6];
                    // Only untouched slots are filled; an error item records its negated code and
                    // sets no value, and any other item stores 0 or its scaled number.
                    if (Double.isNaN(values[offset + errorSlot])) {
                        Object unused = null;
                        PivotItem2 item = (PivotItem2) line.getItem(i);
                        CacheItem source;
                        if (item != null && (source = item.getItemSource()) != null) {
                            if (source instanceof ErrorValue) {
                                values[offset + errorSlot] = -((ErrorValue) source).getErrorCode();
                            } else {
                                values[offset + errorSlot] = 0.0;
                                values[offset + valueSlot] = !(source instanceof NumberItem) && !(source instanceof PackedDateValue)
                                        ? 0.0 : calcFieldMultiplier * source.asDouble();
                            }
                        }
                    }
                }
            }
        }
    }
}
