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
    /**
     * Copies take the same group, so a range and its copies share one lock.
     */
    private final SharedContext group;

    private final CellRegion areas = new CellRegion();

    private final ArrayList<Sheet> sheets = new ArrayList<Sheet>();

    private boolean colHeaderSelected, rowHeaderSelected, topLeftHeaderSelected;

    /**
     * This counts nested beginSharedCopy calls; while it is above zero, notification is deferred.
     */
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
        // Calls may nest, and only the outermost end reports.
        notifyDepth++;
    }

    /**
     * Ends a copy begun with beginSharedCopy; when the outermost one ends, the changes made
     * meanwhile are reported once.
     */
    protected void endSharedCopy()
    {
        // Each call must pair with a beginSharedCopy. The outermost end calls invalidate once for
        // all the changes.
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
        // invalidate is called only when something was selected, so clearing an unselected range
        // reports nothing.
        boolean any = isAnyHeaderSelected();
        colHeaderSelected = rowHeaderSelected = topLeftHeaderSelected = false;
        if (any)
            invalidate();
        return any;
    }

    // ---- sheets

    public void add(Sheet sheet)
    {
        // A sheet already in the list is not added again and causes no invalidate.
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
        // ArrayList.remove throws for a bad index before invalidate runs.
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
        addArea(row, col, row, col);
    }

    public void add(int row1, int col1, int row2, int col2)
    {
        addArea(row1, col1, row2, col2);
    }

    public void add(CellArea area)
    {
        addArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    /**
     * Adds the cell as an area.
     */
    public void add(CellPosition cell)
    {
        addArea(cell.getRow(), cell.getCol(), cell.getRow(), cell.getCol());
    }

    /**
     * Adds the area spanned by two corner cells, in any order.
     */
    public void add(CellPosition corner1, CellPosition corner2)
    {
        // The corners are put in order: (5,2) and (1,7) give rows 1 to 5 and columns 2 to 7.
        addArea(Math.min(corner1.getRow(), corner2.getRow()), Math.min(corner1.getCol(), corner2.getCol()),
            Math.max(corner1.getRow(), corner2.getRow()), Math.max(corner1.getCol(), corner2.getCol()));
    }

    /**
     * Adds every area of the list, in order.
     */
    public void add(CellRange2.Array list)
    {
        for (int i = 0; i < list.getSize(); i++)
        {
            CellRange2 area = list.get(i);
            addArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        }
    }

    /**
     * Appends an area as it is; subclasses that give add a meaning of their own build on this.
     */
    private void addArea(int row1, int col1, int row2, int col2)
    {
        // With Coalesce.NO areas are appended as given, so indices used by setArea and removeArea
        // follow the order of adding.
        areas.add(row1, col1, row2, col2, CellRegion.Coalesce.NO);
        invalidate();
    }

    /**
     * Appends an area while a file is read.
     */
    void insertArea(int row1, int col1, int row2, int col2, sheet.core.FileRecoverable reader)
    {
        // The reader is not used; the area is appended like any other.
        addArea(row1, col1, row2, col2);
    }

    /**
     * Removes every area while a file is read.
     */
    void resetAreas(sheet.core.FileRecoverable reader)
    {
        // adjustArea runs after invalidate, with kind 0 and -1 standing for no single area.
        areas.clearAreas();
        invalidate();
        adjustArea(0, -1);
    }

    /**
     * Called after an area changed (kind 1), was removed (kind 3) or all were removed (kind 0), so
     * a subclass can keep its own state in line with the areas.
     */
    void adjustArea(int kind, int areaNr)
    {
    }

    /**
     * Makes the area the only one of the range.
     */
    public void set(CellRange2 area)
    {
        // This clears without invalidate; the add that follows reports the change once.
        areas.clearAreas();
        add(area);
    }

    /**
     * Replaces the area at the index with the given cell.
     */
    public void setArea(int index, CellPosition cell)
    {
        // a range made empty gets its first area here
        if (index == areas.getAreaCount())
            areas.add(cell.getRow(), cell.getCol());
        // An index equal to the count appends a new area; a smaller index overwrites that area in
        // place.
        areas.getArea(index).set(cell.getRow(), cell.getCol());
        invalidate();
        adjustArea(1, index);
    }

    /**
     * Replaces the area at the index with the given one.
     */
    public void setArea(int index, CellArea area)
    {
        // An index equal to the count appends a new area; a smaller index overwrites that area in
        // place.
        if (index == areas.getAreaCount())
            areas.add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        areas.getArea(index).set(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        invalidate();
        adjustArea(1, index);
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
        // This fills the caller's object instead of handing out the stored area.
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
        // The area object at the index is removed. adjustArea then gets kind 3 with that same
        // index.
        areas.removeArea(areas.getArea(index));
        invalidate();
        adjustArea(3, index);
    }

    public void clearAreas()
    {
        areas.clearAreas();
        invalidate();
        adjustArea(0, -1);
    }

    /**
     * Removes all sheets and areas.
     */
    public void clear()
    {
        // Sheets and areas are both cleared and reported once, then adjustArea gets kind 0.
        sheets.clear();
        areas.clearAreas();
        invalidate();
        adjustArea(0, -1);
    }

    // ---- copying

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext context)
    {
        super.sharedCopy(src, context);
        RangeBase other = (RangeBase) src;
        // Each sheet is mapped to its counterpart in the copy context rather than kept as the
        // source's own sheet.
        sheets.clear();
        for (Sheet sheet : other.sheets)
            sheets.add((Sheet) CopyUtil.getDstCopy(sheet, context));
        areas.copy(other.areas);
        colHeaderSelected = other.colHeaderSelected;
        rowHeaderSelected = other.rowHeaderSelected;
        topLeftHeaderSelected = other.topLeftHeaderSelected;
        // The change is reported once, after all fields have been taken over.
        invalidate();
    }
}
