/*
 * Builds, for the visible grid of a sheet view, one int of flags per cell plus a cache of cell
 * values, and repaints the parts of the view whose selection drawing changed. updateSelection
 * drives it: it sizes and fills borderFlags, marks pivot ranges, runs computeBorderEdges for the
 * selection and then for the extra range, marks the active cell, and loads each visible row into
 * cellVals along with the nearest overflowing neighbours outside the view. The getters read
 * borderFlags as row * colCount + col, so they depend on the colCount of the last updateSelection.
 * The areas, active cell and pivot range of one call are kept so the next call can repaint only
 * the difference.
 */
package app.sheet;

import java.util.Arrays;

import pivot.PivotRangeImpl;
import sheet.core.NumberFormatSettings;

public class SelectionBorderPainter
{
    // Edge bits of borderFlags
    static final int BORDER_MASK_TL = 0x1;
    static final int TOP_BOTTOM = 0x2;
    static final int BOTTOM_LEFT = 0x3;
    static final int TOP_LEFT_BOTTOM = 0x5;
    static final int LEFT_RIGHT = 0x8;
    static final int LEFT_RIGHT_TOP = 0x9;
    static final int INNER_VS = 0xb;
    static final int BOTTOM_LEFT_RIGHT = 0x11;
    static final int INNER_HS = 0x15;
    static final int LEFT_RIGHT_BOTTOM = 0x17;
    static final int INNER_TOP_ROW = 0x1d;
    static final int INNER = 0x1f;
    /**
     * BORDER_MASK covers bits 0 to 5 and so includes EXTRA_FLAGS (0x20). The per-position values
     * above all lie within 0x1f, which leaves bit 5 free to tell extra-range edges apart.
     */
    static final int BORDER_MASK = 0x3f;
    static final int EXTRA_FLAGS = 0x20;

    // Row and column style bits of borderFlags
    static final int ROW_STYLE_BIT_OFFSET = 6;
    static final int COL_STYLE_BIT_OFFSET = 8;
    static final int BORDER_SOLID = 1;
    static final int BORDER_DASHED = 2;
    /**
     * RECT_FLAG_ROWHEADER equals BORDER_DASHED << ROW_STYLE_BIT_OFFSET (2 << 6 = 0x80), and
     * RECT_FLAG_COLHEADER equals BORDER_DASHED << COL_STYLE_BIT_OFFSET (2 << 8 = 0x200). Putting
     * them in the fill value therefore gives every entry the dashed style in that field.
     */
    static final int RECT_FLAG_ROWHEADER = 0x80;
    static final int RECT_FLAG_COLHEADER = 0x200;

    // Other bits of borderFlags
    static final int CELL_MARKBIT = 0x400;
    static final int MARK_BIT = 0x800;
    static final int IN_PIVOT_RANGE = 0x1000;

    // Bit of headerFlags
    static final int RECT_FLAG_ALL = 2;

    /**
     * One RowCellState per visible row. The array is kept between calls and only grows, so entries
     * past the current row count keep whatever an earlier call left there.
     */
    RowCellState[] cellVals;
    /**
     * Row-major, one entry per visible cell with stride colCount. It is reallocated only when too
     * small, so it can be longer than rowCount * colCount.
     */
    int[] borderFlags;
    int colCount;
    /**
     * Reset from the top-left header state in each updateSelection, then OR-ed with RECT_FLAG_ALL
     * when a non-extra area covers the whole sheet.
     */
    int headerFlags;
    boolean rowHeaderSelected;
    boolean colHeaderSelected;
    boolean topLeftHeaderSelected;
    /**
     * Never filled here. It is passed to computeBorderEdges when the selection is not showable, so
     * the areas drawn before are still compared against and repainted.
     */
    CellRange3 noSelection;
    /**
     * Areas marked by the previous call; computeBorderEdges compares the new areas against them
     * and then copies the new ones in.
     */
    CellRange3 currentAreas;
    CellRange3 extraAreas;
    int selectionAreaCount;
    int extraAreaCount;
    /**
     * Active cell of the previous call. It starts at -1, so the first call always sees a change.
     */
    int m_iRow0 = -1;
    int m_iCol0 = -1;
    /**
     * Scratch range reused by computeBorderEdges to hold the union of a current area and an old
     * area.
     */
    CellRange2 workRange = new CellRange2();
    /**
     * Pivot range that was selected at the last updateSelection, compared by reference to decide
     * whether to repaint.
     */
    PivotRangeImpl nSelectedPivotRange = null;

    // Flag that updateSelection sets on every cell when isShowNulls is true
    final boolean isCellMarked(int relRow, int relCol)
    {
        return (borderFlags[relRow * colCount + relCol] & CELL_MARKBIT) != 0;
    }

    /**
     * Returns the edge bits of the cell, including EXTRA_FLAGS, so the result ranges from 0 to
     * 0x3f. With checkMarked set, the active cell yields 0.
     */
    final int getBorderIndex(int relRow, int relCol, boolean checkMarked)
    {
        int flags = borderFlags[relRow * colCount + relCol];
        //  skip the active cell
        if (checkMarked && ((flags & MARK_BIT) != 0))
            return 0;

        return (borderFlags[relRow * colCount + relCol] & BORDER_MASK);
    }

    final boolean isInPivotRange(int relRow, int relCol)
    {
        return (borderFlags[relRow * colCount + relCol] & IN_PIVOT_RANGE) != 0;
    }

    final int getRowBorderStyle(int relRow)
    {
        return (borderFlags[relRow] & 0x300) >>> 8;
    }

    final int getColBorderStyle(int relCol)
    {
        return (borderFlags[relCol * colCount] & 0xc0) >>> 6;
    }

    final int getHeaderFlags()
    {
        return headerFlags;
    }

    /**
     * Marks the edges of the given areas in the flags of the visible cells and invalidates
     * what changed against the areas of the previous call.
     * @param areas the areas to mark
     * @param rowCount number of visible rows
     * @param rows the visible rows
     * @param colCount number of visible columns
     * @param cols the visible columns
     * @param bExtra True if current area is extra else false.
     * @param sv the view to invalidate
     * @return the number of areas
     */
    private int computeBorderEdges(CellRange3 areas, int rowCount, int[] rows, int colCount, int[] cols, boolean bExtra, SheetView sv)
    {
        // Extra-range edges carry bit 5, so they stay distinguishable after being OR-ed together
        // with selection edges.
        byte extraFlag = (byte)(bExtra ? EXTRA_FLAGS : 0);

        int i;
        int areaCount;
        int minCt;
        int firstRow, lastRow, firstCol, lastCol;
        boolean rowSelected;
        boolean colSelected;
        boolean skip1stRow, skip1stCol, skipLastRow, skipLastCol;

        // oldAreas is the field itself, so the copy at the end of this method updates currentAreas
        // or extraAreas for the next call.
        CellRange3 oldAreas = (bExtra) ? extraAreas : currentAreas;

        areaCount = areas.getAreaCount();
        i = areaCount;

        // Areas are walked from last to first, and each one ORs its bits in, so overlapping areas
        // combine rather than overwrite each other.
        while (i-- > 0)
        {
            int rowBits, colBits;

            CellArea area = areas.getAreaConst(i);

            if (area.isWholeSheet() && !bExtra)
                headerFlags |= RECT_FLAG_ALL;

            // An area counts as visible in a dimension when it overlaps the span from the first to
            // the last visible row or column; this assumes rows and cols are ascending.
            rowSelected = rowCount > 0 && area.getRow1() <= rows[rowCount - 1] && area.getRow2() >= rows[0];
            colSelected = colCount > 0 && area.getCol1() <= cols[colCount - 1] && area.getCol2() >= cols[0];

            if (!rowSelected && !colSelected) continue;

            firstCol = 0;
            lastCol = -1;

            if (colSelected)
            {
                // This scan has no bound check, but it stays in range because colSelected proves
                // getCol1() is at most the last visible column. lastCol then counts the visible
                // columns up to getCol2(); e.g. cols {2,3,5,8} with area columns 3..6 give
                // firstCol 1 and lastCol 2.
                while (cols[firstCol] < area.getCol1())
                    ++firstCol;
                lastCol = firstCol - 1;
                int j = firstCol;

                while (j < colCount && cols[j] <= area.getCol2())
                {
                    ++j;
                    lastCol++;
                }

                // The shift binds before the conditional, so a whole-column area stores 2 << 8 and
                // any other area 1 << 8, in the first-row entry of each covered column. Extra
                // areas add no style.
                colBits = (bExtra) ? 0 : (area.isWholeCols() ? BORDER_DASHED : BORDER_SOLID) << COL_STYLE_BIT_OFFSET;

                for (j = firstCol; j <= lastCol; j++)
                    borderFlags[j] |= colBits;
            }

            firstRow = 0;
            lastRow = -1;

            if (rowSelected)
            {
                // Same scan for rows; each covered row gets its style in its first entry, at index
                // j * colCount.
                while (rows[firstRow] < area.getRow1())
                    ++firstRow;

                lastRow = firstRow - 1;
                int j = firstRow;

                while (j < rowCount && rows[j] <= area.getRow2())
                {
                    ++j;
                    lastRow++;
                }

                rowBits = (bExtra) ? 0 : (area.isWholeRows() ? BORDER_DASHED : BORDER_SOLID) << ROW_STYLE_BIT_OFFSET;

                for (j = firstRow; j <= lastRow; j++)
                    borderFlags[j * colCount] |= rowBits;
            }

            // Edges are marked only where the area overlaps both dimensions. A gap in the visible
            // rows can leave lastRow below firstRow: e.g. rows {1,5} with area rows 2..4 give
            // firstRow 1 and lastRow 0.
            if (!rowSelected || !colSelected || lastRow < firstRow || lastCol < firstCol) continue;

            // A one-row area gets end markers on its first and last visible columns only when
            // those columns are the area's real bounds. An end that lies off screen is drawn with
            // the inner value instead.
            if (area.getRow1() == area.getRow2())
            {
                if (area.getCol1() == area.getCol2())
                {
                    /* Only one cell selected. */
                    borderFlags[firstRow * colCount + firstCol] |= BORDER_MASK_TL | extraFlag;
                }
                else
                {
                    skip1stCol = cols[firstCol] == area.getCol1();
                    skipLastCol = cols[lastCol] == area.getCol2();

                    // firstCol++ and lastCol-- take the end cells out of the middle loop, so those
                    // cells are not OR-ed a second time.
                    if (skip1stCol)
                        borderFlags[firstRow * colCount + firstCol++] |= BOTTOM_LEFT_RIGHT | extraFlag;

                    if (skipLastCol)
                        borderFlags[firstRow * colCount + lastCol--] |= TOP_LEFT_BOTTOM | extraFlag;

                    for (int j = firstCol; j <= lastCol; j++)
                        borderFlags[firstRow * colCount + j] |= INNER_HS | extraFlag;
                }
            }
            else if (area.getCol1() == area.getCol2())
            {
                // Same scheme for a one-column area, applied along its rows.
                skip1stRow = rows[firstRow] == area.getRow1();
                skipLastRow = rows[lastRow] == area.getRow2();

                if (skip1stRow)
                    borderFlags[firstRow++ * colCount + firstCol] |= LEFT_RIGHT_TOP | extraFlag;

                if (skipLastRow)
                    borderFlags[lastRow-- * colCount + firstCol] |= BOTTOM_LEFT | extraFlag;

                for (int j = firstRow; j <= lastRow; j++)
                    borderFlags[j * colCount + firstCol] |= INNER_VS | extraFlag;
            }
            else
            {
                // General rectangle, handled in this order: the left and right visible columns,
                // then the top and bottom rows between them, then the interior. Each step narrows
                // the bounds, so no cell is handled twice.
                skip1stCol = cols[firstCol] == area.getCol1();

                if (skip1stCol)
                {

                    for (int j = firstRow; j <= lastRow; j++)
                    {
                        int row = rows[j];
                        int bitMask = BOTTOM_LEFT_RIGHT;

                        // Rows other than the area's first add TOP_BOTTOM, and rows other than its
                        // last add LEFT_RIGHT; e.g. a middle row of the left column gets 0x11 |
                        // 0x2 | 0x8 = 0x1b.
                        if (row != area.getRow1())
                            bitMask |= TOP_BOTTOM;

                        if (row != area.getRow2())
                            bitMask |= LEFT_RIGHT;

                        borderFlags[j * colCount + firstCol] |= bitMask | extraFlag;
                    }

                    firstCol++;
                }

                skipLastCol = cols[lastCol] == area.getCol2();

                if (skipLastCol)
                {
                    for (int j = firstRow; j <= lastRow; j++)
                    {
                        int row = rows[j];
                        int bitMask = TOP_LEFT_BOTTOM;

                        if (row != area.getRow1())
                            bitMask |= TOP_BOTTOM;

                        if (row != area.getRow2())
                            bitMask |= LEFT_RIGHT;

                        borderFlags[j * colCount + lastCol] |= bitMask | extraFlag;
                    }

                    lastCol--;
                }

                // Uses the bounds narrowed by the column steps. If the end columns took the whole
                // width, the row loops below run zero times.
                skip1stRow = rows[firstRow] == area.getRow1();

                if (skip1stRow)
                {
                    for (int j = firstCol; j <= lastCol; j++)
                        borderFlags[firstRow * colCount + j] |= INNER_TOP_ROW | extraFlag;

                    firstRow++;
                }

                skipLastRow = rows[lastRow] == area.getRow2();

                if (skipLastRow)
                {
                    for (int j = firstCol; j <= lastCol; j++)
                        borderFlags[lastRow * colCount + j] |= LEFT_RIGHT_BOTTOM | extraFlag;

                    lastRow--;
                }

                for (int j = firstRow; j <= lastRow; j++)
                {
                    for (int j2 = firstCol; j2 <= lastCol; j2++)
                        borderFlags[j * colCount + j2] |= INNER | extraFlag;
                }
            }
        }

        // Current and old areas are paired by their position in the list, not by geometry. Only
        // the positions present in both lists are handled in this loop.
        minCt = Math.min(areas.getAreaCount(), oldAreas.getAreaCount());

        for (i = 0; i < minCt; i++)
        {
            CellArea curArea = areas.getAreaConst(i);
            CellArea oldArea = oldAreas.getAreaConst(i);

            if (curArea.equals(oldArea)) continue;

            // An overlapping pair repaints only the strips of their union that lie outside the
            // inner edges, plus the header spans of the union.
            if (curArea.intersects(oldArea.getRow1(), oldArea.getCol1(), oldArea.getRow2(), oldArea.getCol2()))
            {
                // The areas intersect and need to have only the union and difference set invalidated.
                workRange.union(curArea, oldArea);

                if (curArea.getRow1() != oldArea.getRow1())
                    sv.invalidateCells(workRange.getRow1(), workRange.getCol1(), Math.max(curArea.getRow1(), oldArea.getRow1()) - 1,
                         workRange.getCol2(), true, true);

                if (curArea.getCol1() != oldArea.getCol1())
                    sv.invalidateCells(workRange.getRow1(), workRange.getCol1(), workRange.getRow2(),
                         Math.max(curArea.getCol1(), oldArea.getCol2()) - 1, true, true);

                if (curArea.getRow2() != oldArea.getRow2())
                    sv.invalidateCells(Math.min(curArea.getRow2(), oldArea.getRow2()) + 1,
                         workRange.getCol1(), workRange.getRow2(), workRange.getCol2(), true, true);

                if (curArea.getCol2() != oldArea.getCol2())
                    sv.invalidateCells(workRange.getRow1(), Math.min(curArea.getCol2(), oldArea.getCol2()) + 1,
                         workRange.getRow2(), workRange.getCol2(), true, true);

                sv.invalidateColumns(workRange.getRow1(), workRange.getRow2()); // only need to do row/col header areas touched by border
                sv.invalidateRows(workRange.getCol1(), workRange.getCol2());
            }
            else    // Ranges don't intersect
            {
                // Invalidate the current and old range;
                sv.invalidateCells(curArea.getRow1(), curArea.getCol1(), curArea.getRow2(), curArea.getCol2(), true, true);
                sv.invalidateColumns(curArea.getRow1(), curArea.getRow2());
                sv.invalidateRows(curArea.getCol1(), curArea.getCol2());
                sv.invalidateCells(oldArea.getRow1(), oldArea.getCol1(), oldArea.getRow2(), oldArea.getCol2(), true, true);
                sv.invalidateColumns(oldArea.getRow1(), oldArea.getRow2());
                sv.invalidateRows(oldArea.getCol1(), oldArea.getCol2());
            }
        }

        // Areas present in only one of the two lists are repainted in full.
        if (oldAreas.getAreaCount() != areas.getAreaCount())
        {
            // diffAreas is the longer list; the loop walks it from its last area down to index
            // minCt.
            CellRange3 diffAreas = oldAreas.getAreaCount() <= areas.getAreaCount() ? areas : oldAreas;

            for (i = diffAreas.getAreaCount(); i-- > minCt; )
            {
                CellArea area = diffAreas.getAreaConst(i);
                sv.invalidateCells(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), true, true);
                sv.invalidateColumns(area.getRow1(), area.getRow2());
                sv.invalidateRows(area.getCol1(), area.getCol2());
            }

            // When the previous list held a single area, the four edge lines of the longer list's
            // first area are repainted as well. The second column or row is skipped when the area
            // is only one wide.
            if (oldAreas.getAreaCount() == 1)
            {
                CellArea area = diffAreas.getAreaConst(0);
                sv.invalidateCells(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol1(), true, true);

                if (area.getNrCols() > 1)
                    sv.invalidateCells(area.getRow1(), area.getCol2(), area.getRow2(), area.getCol2(), true, true);

                sv.invalidateCells(area.getRow1(), area.getCol1(), area.getRow1(), area.getCol2(), true, true);

                if (area.getNrRows() > 1)
                    sv.invalidateCells(area.getRow2(), area.getCol1(), area.getRow2(), area.getCol2(), true, true);
            }
        }

        // Stores this call's areas as the baseline for the next comparison.
        oldAreas.copy(areas, sv.getBook().getNullCopyInfo());

        return areaCount;
    }

    protected boolean hasBorderFlags()
    {
        return borderFlags != null;

    }

    /**
     * Rebuilds borderFlags and cellVals for the given visible rows and columns, which the range
     * scans assume are ascending. It then repaints every part of the view whose selection drawing
     * changed since the previous call.
     */
    void updateSelection(int[] rows, int[] cols, boolean rowSelected, boolean colSelected, boolean isShowNulls, SheetView sv)
    {
        CellValue curValue;
        Sheet sheet = sv.getSheet();
        NumberFormatSettings basicLocaleInfo = sheet.getGroup().getBasicLocaleInfo();

        // The three range holders are created from the book's group on first use and reused
        // afterwards.
        if(noSelection == null)
        {
            noSelection = new CellRange3(sheet.m_book.getGroup());
        }
        if(currentAreas == null)
        {
            currentAreas = new CellRange3(sheet.m_book.getGroup());
        }
        if(extraAreas == null)
        {
            extraAreas = new CellRange3(sheet.m_book.getGroup());
        }
        final int rowCount = rows.length;
        colCount = cols.length;

        // Only grows. A longer array from an earlier view is kept and fully overwritten by the
        // fill below.
        if (borderFlags == null || borderFlags.length < rowCount * colCount)
            borderFlags = new int[rowCount * colCount];

        SelectionModel selModel = sv.getSelection();
        // A change in header selection repaints the header strips: invalidateColumns gets the
        // visible row span and invalidateRows the visible column span, the same pairing
        // computeBorderEdges uses.
        if (rowHeaderSelected != selModel.isRowHeaderSelected())
        {
            sv.invalidateColumns(rows[0], rows[rowCount - 1]);
            rowHeaderSelected = selModel.isRowHeaderSelected();
        }

        if (colHeaderSelected != selModel.isColHeaderSelected())
        {
            sv.invalidateRows(cols[0], cols[colCount - 1]);
            colHeaderSelected = selModel.isColHeaderSelected();
        }

        if (topLeftHeaderSelected = selModel.isTopLeftHeaderSelected())
        {
            sv.invalidateSelectionRect();
            topLeftHeaderSelected = selModel.isTopLeftHeaderSelected();
        }

        // Every entry starts from the same value: CELL_MARKBIT when isShowNulls is set, plus the
        // dashed header styles when a showable selection has headers selected. Pivot, edge and
        // mark bits are OR-ed on top of it.
        int borderFlagltmp = (isShowNulls ? CELL_MARKBIT : 0);

        if (selModel.isShowableSelection())
        {
            if (selModel.isRowHeaderSelected())
                borderFlagltmp |= RECT_FLAG_ROWHEADER;

            if (selModel.isColHeaderSelected())
                borderFlagltmp |= RECT_FLAG_COLHEADER;
        }

        Arrays.fill(borderFlags, borderFlagltmp);

        int pivotCount = sheet.getPivotRangeCount();

        // Pivot ranges entirely outside the visible span are skipped, which also keeps the
        // unbounded scans below inside the arrays.
        while (pivotCount-- > 0)
        {
            // Mark the visible cells that lie in this pivot range
            CellRange2 cellRange2 = sheet.getPivotRangeImpl(pivotCount).getSelectionRange();

            if (cellRange2.getRow1() > rows[rowCount - 1] ||
                cellRange2.getRow2() < rows[0] ||
                cellRange2.getCol1() > cols[colCount - 1] ||
                cellRange2.getCol2() < cols[0])
            {
                continue;
            }

            int j;

            // Empty-body loop that advances j to the first visible row at or after the range's
            // first row.
            for (j = 0; rows[j] < cellRange2.getRow1(); ++j) ;

            for (; j < rowCount && rows[j] <= cellRange2.getRow2(); ++j)
            {
                int j1 = 0;
                while (cols[j1] < cellRange2.getCol1()) j1++;
                while (j1 < colCount && cols[j1] <= cellRange2.getCol2())
                {
                    borderFlags[j * colCount + j1] |= IN_PIVOT_RANGE;
                    ++j1;
                }
            }
        }
        // headerFlags must be reset before computeBorderEdges runs, since that method can add
        // RECT_FLAG_ALL for a whole-sheet area.
        headerFlags = selModel.isTopLeftHeaderSelected() ? RECT_FLAG_ALL : 0;

        // The selection is handled first, then the extra range. Each call compares against its own
        // stored areas, so passing noSelection repaints and clears what was drawn before.
        selectionAreaCount = computeBorderEdges(
                                     selModel.isShowableSelection() ? selModel : noSelection,
                                     rowCount, rows, colCount, cols, false, sv);
        extraAreaCount = computeBorderEdges(
                                (selModel.isShowableSelection()) ? selModel.getExtraRange() : noSelection,
                                rowCount, rows, colCount, cols, true, sv);

        // The old active cell is repainted first, while m_iRow0 and m_iCol0 still hold it, then
        // the new one.
        if (m_iRow0 != selModel.getActiveRow() || m_iCol0 != selModel.getActiveCol())
        {
            /* Invalidate old area where active cell was. */
            sv.invalidateCells(m_iRow0, m_iCol0, m_iRow0, m_iCol0, true, true);
            m_iRow0 = selModel.getActiveRow();
            m_iCol0 = selModel.getActiveCol();
            sv.invalidateCells(m_iRow0, m_iCol0, m_iRow0, m_iCol0, true, true);

        }

        //  If the active cell is visible, mark it
        rows:
        for (int i = 0; i < rowCount; i++)
        {
            // Finds the active row, then its column. The labelled break leaves both loops on a
            // hit; the plain break stops after the active row even when its column is not visible.
            if (rows[i] == m_iRow0)
            {
                for (int j = 0; j < colCount; j++)
                {
                    if (cols[j] == m_iCol0)
                    {
                        borderFlags[i * colCount + j] |= MARK_BIT;
                        break rows;
                    }
                }
                break;
            }
        }
        // cellVals also only grows; existing RowCellState objects are carried over so their item
        // arrays are reused.
        if (cellVals == null || cellVals.length < rowCount)
        {
            RowCellState[] oldCellVals = cellVals;

            cellVals = new RowCellState[rowCount];

            if (oldCellVals != null)
                System.arraycopy(oldCellVals, 0, cellVals, 0, oldCellVals.length);
        }

        for (int i = 0; i < rowCount; i++)
        {
            RowCellState rowState = cellVals[i];
            int row = rows[i];

            if (rowState == null)
            {
                // head and tail receive the nearest overflowing cells to the left and right of the
                // view.
                rowState = cellVals[i] = new RowCellState();
                rowState.head = new CellValue();
                rowState.tail = new CellValue();
            }

            CellValue[] rowCells = rowState.items;
            int i2 = (rowCells == null) ? 0 : rowCells.length;

            // The items array grows to colCount, keeping the existing CellValue objects and
            // creating new ones for the added slots.
            if (i2 < colCount)
            {
                CellValue[] oldRowCells = rowCells;
                rowCells = rowState.items = new CellValue[colCount];

                if (i2 > 0)
                    System.arraycopy(oldRowCells, 0, rowCells, 0, i2);

                while (i2 < colCount)
                    rowCells[i2++] = new CellValue();
            }

            Row sheetRow = sheet.getRow(row);

            // flags holds the row's last column index, or -1 when the row does not exist, and it
            // bounds the neighbour scans below. With -1 those scans never run, so sheetRow is not
            // read when it is null.
            if (sheetRow != null)
                rowState.flags = (short)(sheetRow.getSize() - 1);
            else
                rowState.flags = -1;

            rowState.head.clear();
            rowState.tail.clear();

            for (int j = 0; j < colCount; j++)
            {
                int col = cols[j];
                curValue = rowCells[j];
                // These fields are set only for some cells, so they are reset here because
                // CellValue objects are reused between calls.
                curValue.list = null;
                curValue.textRuns = null;
                curValue.formula = curValue.matrix = false;

                SheetCell sheetCell = sheetRow == null ? null : sheetRow.getCell(col);

                if (sheetCell != null)
                {
                    curValue.extraFlag = false;

                    if (sheetCell.isFormula())
                    {
                        curValue.formula = true;

                        // CELL_MARKBIT is on every entry exactly when isShowNulls is true. In that
                        // case formula cells carry the text from sheet.unparse, produced with the
                        // locale's number settings.
                        if (!isCellMarked(i, j))
                        {
                            curValue.copy(sheetCell);
                        }
                        else
                            curValue.set(sheetCell, sheet.unparse(sheetCell, row, col, basicLocaleInfo));
                    }
                    else
                    {
                        curValue.copy(sheetCell);
                    }

                    // A merged format attaches the sheet's merged cell to the value.
                    if (curValue.format.m_bMergeCells)
                        curValue.list = sheet.getMergedCell(row, col);
                }
                else
                {
                    // Empty cells get extraFlag set and take the format the sheet reports for that
                    // position.
                    curValue.extraFlag = true;
                    curValue.clear();
                    curValue.format = sheet.getTmpFormat(row, col, 0);

                    // Work on a copy instead of the shared default format
                    if (curValue.format == sheet.m_book.getDefaultFormat())
                    {
                        // If the clone fails, the shared default format stays in place.
                        try
                        {
                            curValue.format = (CellFormat)curValue.format.clone(sv.getBook().getNullCopyInfo());
                        }
                        catch (Throwable thr)
                        {
                        }
                    }
                }

                // Conditional formats are applied to every visible cell, including empty ones
                // where sheetCell is null.
                curValue.format = sheet.applyConditionalFormat(sheetCell, row, col, curValue.format);
            }

            // When the first visible cell is empty and not merged, this walks left from the column
            // before it, capped at the row's last column. It stops at the nearest value or merged
            // cell in a column that is not hidden.
            if (colCount > 0)
            {
                curValue = rowCells[0];

                if (!curValue.isValue() && !curValue.format.m_bMergeCells)
                {
                    int prevCol = cols[0] - 1;

                    if (prevCol > rowState.flags) prevCol = rowState.flags;

                    while (prevCol >= 0)
                    {
                        SheetCell sheetCell = sheetRow.m_cells[prevCol];

                        if (sheetCell != null)
                        {
                            CellFormat prevFormat = sheetCell.m_format;

                            if ((sheetCell.isValue() || prevFormat.m_bMergeCells) && !sheet.getColInfo(prevCol).isHidden())
                            {
                                // That neighbour is stored in head, with its column in
                                // rowState.count, only when all of these hold: it is not a matrix
                                // cell; it is not a formula while isShowNulls is set; it has
                                // general alignment if text, or horizontal alignment code 6
                                // otherwise; and it is not merged. The scan stops at it either
                                // way.
                                if (!sheetCell.isMatrix() &&
                                    (!isShowNulls || !sheetCell.isFormula()))
                                {
                                    if (sheetCell.isText() ?
                                        prevFormat.isGeneralAlignment() :
                                        prevFormat.getHorizontalAlignment() == 6)
                                    {
                                        if (!prevFormat.m_bMergeCells)
                                        {
                                            rowState.head.copy(sheetCell);
                                            rowState.count = (short)prevCol;
                                        }
                                    }
                                }

                                break;
                            }
                        }

                        prevCol--;
                    }
                }

                // Same scan to the right of the last visible column, using explicit alignment for
                // text cells. A match goes into tail, and its column into rowState.size.
                curValue = rowCells[colCount - 1];

                if (!curValue.isValue() && !curValue.format.m_bMergeCells)
                {
                    int nextCol = cols[colCount - 1];

                    while (++nextCol <= rowState.flags)
                    {
                        SheetCell sheetCell = sheetRow.m_cells[nextCol];

                        if (sheetCell != null)
                        {
                            CellFormat nextFormat = sheetCell.m_format;

                            if ((sheetCell.isValue() || nextFormat.m_bMergeCells) && !sheet.getColInfo(nextCol).isHidden())
                            {
                                if (!sheetCell.isMatrix() && (!isShowNulls || !sheetCell.isFormula()))
                                {
                                    if (sheetCell.isText() ?
                                        nextFormat.isExplicitAlignment() :
                                        nextFormat.getHorizontalAlignment() == 6)
                                    {
                                        if (!nextFormat.m_bMergeCells)
                                        {
                                            rowState.tail.copy(sheetCell);
                                            rowState.size = (short)nextCol;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                    }
                }
            }
        }

        // This local shadows the field, and the two are compared by reference.
        PivotRangeImpl nSelectedPivotRange = sv.hasPivotRangeView()
                                              ? sv.getPivotRangeView().getSelectedPivotRange()
                                              : null;

        // Both the old and the new selected pivot ranges are repainted, so the highlight follows
        // the change.
        if (nSelectedPivotRange != this.nSelectedPivotRange)
        {
            // Invalidate selection if we are removing a SelectedPivotRange
            if (this.nSelectedPivotRange != null)
                sv.invalidateRange(this.nSelectedPivotRange.getSelectionRange());

            // Invalidate selection if we are adding a SelectedPivotRange
            if (nSelectedPivotRange != null)
                sv.invalidateRange(nSelectedPivotRange.getSelectionRange());

            this.nSelectedPivotRange = nSelectedPivotRange;

        }
    }

}
