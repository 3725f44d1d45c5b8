package app.sheet;

import java.util.ArrayList;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * A range over one or more sheets: a list of sheets and a list of cell areas that applies to each
 * of them. Every change of the sheets or the areas calls invalidate.
 */
public abstract class RangeBase extends DstCopyable implements AreaSource
{
    private final SharedContext group;

    private final CellRegion areas = new CellRegion();

    private final ArrayList<Sheet> sheets = new ArrayList<Sheet>();

    private boolean colHeaderSelected, rowHeaderSelected, topLeftHeaderSelected;

    private int notifyDepth;

    protected RangeBase(SharedContext group)
    {
        this.group = group;
    }

    protected RangeBase(RangeBase src, CopyContext context)
    {
        super(src, context);
        group = src.group;
    }

    public SharedContext getGroup()
    {
        return group;
    }

    public void getLock()
    {
        group.getLock();
    }

    public void releaseLock()
    {
        group.releaseLock();
    }

    /**
     * Called after the sheets, areas or header selection changed.
     */
    protected void invalidate()
    {
    }

    // ---- deferred notification while a copy is filled in

    protected void beginSharedCopy()
    {
        notifyDepth++;
    }

    /**
     * Ends a copy begun with beginSharedCopy; when the outermost one ends, the changes made
     * meanwhile are reported once.
     */
    protected void endSharedCopy()
    {
        if (--notifyDepth == 0)
            invalidate();
    }

    /**
     * True while a copy is being filled in, so invalidate should not report each change.
     */
    protected boolean isNotifyDeferred()
    {
        return notifyDepth > 0;
    }

    // ---- headers

    public boolean isColHeaderSelected()
    {
        return colHeaderSelected;
    }

    public boolean isRowHeaderSelected()
    {
        return rowHeaderSelected;
    }

    public boolean isTopLeftHeaderSelected()
    {
        return topLeftHeaderSelected;
    }

    public void setColHeaderSelected(boolean selected)
    {
        colHeaderSelected = selected;
        invalidate();
    }

    public void setRowHeaderSelected(boolean selected)
    {
        rowHeaderSelected = selected;
        invalidate();
    }

    public void setTopLeftHeaderSelected(boolean selected)
    {
        topLeftHeaderSelected = selected;
        invalidate();
    }

    public boolean isAnyHeaderSelected()
    {
        return colHeaderSelected || rowHeaderSelected || topLeftHeaderSelected;
    }

    /**
     * Unselects the headers.
     * @return true when a header was selected
     */
    public boolean clearHeaders()
    {
        boolean any = isAnyHeaderSelected();
        colHeaderSelected = rowHeaderSelected = topLeftHeaderSelected = false;
        if (any)
            invalidate();
        return any;
    }

    // ---- sheets

    public void add(Sheet sheet)
    {
        if (!sheets.contains(sheet))
        {
            sheets.add(sheet);
            invalidate();
        }
    }

    public int getSheetCount()
    {
        return sheets.size();
    }

    public Sheet getSheet(int index)
    {
        return sheets.get(index);
    }

    public Sheet[] getSheets()
    {
        return sheets.toArray(new Sheet[sheets.size()]);
    }

    /**
     * Removes the sheet at the index.
     */
    public void removeSheet(int index)
    {
        sheets.remove(index);
        invalidate();
    }

    public void clearSheets()
    {
        sheets.clear();
        invalidate();
    }

    // ---- areas

    public void add(int row, int col)
    {
        add(row, col, row, col);
    }

    public void add(int row1, int col1, int row2, int col2)
    {
        areas.add(row1, col1, row2, col2, CellRegion.Coalesce.NO);
        invalidate();
    }

    public void add(CellArea area)
    {
        add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    /**
     * Makes the area the only one of the range.
     */
    public void set(CellRange2 area)
    {
        areas.clearAreas();
        add(area);
    }

    /**
     * Replaces the area at the index with the given cell.
     */
    public void setArea(int index, CellPosition cell)
    {
        areas.getArea(index).set(cell.getRow(), cell.getCol());
        invalidate();
    }

    /**
     * Replaces the area at the index with the given one.
     */
    public void setArea(int index, CellArea area)
    {
        areas.getArea(index).set(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        invalidate();
    }

    public int getAreaCount()
    {
        return areas.getAreaCount();
    }

    public CellArea getAreaConst(int index)
    {
        return areas.getAreaConst(index);
    }

    public void getArea(int index, CellRange2 area)
    {
        area.copy(areas.getAreaConst(index));
    }

    /**
     * The areas of the range, in order.
     */
    public CellRange2.Array getAreas()
    {
        return areas.getAreas();
    }

    /**
     * Removes the area at the index; the areas after it move up by one.
     */
    public void removeArea(int index)
    {
        areas.removeArea(areas.getArea(index));
        invalidate();
    }

    public void clearAreas()
    {
        areas.clearAreas();
        invalidate();
    }

    /**
     * Removes all sheets and areas.
     */
    public void clear()
    {
        sheets.clear();
        areas.clearAreas();
        invalidate();
    }

    // ---- copying

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext context)
    {
        super.sharedCopy(src, context);
        RangeBase other = (RangeBase) src;
        sheets.clear();
        for (Sheet sheet : other.sheets)
            sheets.add((Sheet) CopyUtil.getDstCopy(sheet, context));
        areas.copy(other.areas);
        colHeaderSelected = other.colHeaderSelected;
        rowHeaderSelected = other.rowHeaderSelected;
        topLeftHeaderSelected = other.topLeftHeaderSelected;
        invalidate();
    }
}
