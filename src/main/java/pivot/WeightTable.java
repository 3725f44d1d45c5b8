package pivot;

import app.sheet.CellRange2;
import app.sheet.RangeBase;

import java.util.ArrayList;

/**
 * Turns the rules of a pivot selection into the cells they pick. A rule adds every body cell
 * whose row line and column line it applies to, one area for each run of adjacent cells of a
 * row. A rule met twice in one pass adds its cells once; commit ends the pass.
 */
class WeightTable
{
    private final ArrayList applied = new ArrayList();

    void apply(PivotRule rule, RangeBase range)
    {
        applyRule(rule, range, null);
    }

    /**
     * Adds the body cells of the rule to the range. Cells outside the body (the page area, the
     * titles) are not picked by line rules, so the extra range is left as the rule finds it.
     */
    void applyRule(PivotRule rule, RangeBase range, RangeBase extraRange)
    {
        if (rule == null || applied.contains(rule))
            return;
        applied.add(rule);
        if (!(rule.getFieldContainer() instanceof PivotRangeImpl))
            return;
        PivotRangeImpl pivotRange = (PivotRangeImpl) rule.getFieldContainer();
        PivotTable body = pivotRange.getBodyEntrySet();
        PivotFieldBase.LayoutInfo layout = body.getLayoutInfo(0);
        if (layout == null)
            return;
        CellRange2 area = layout.getSelectionCopy();
        if (area.getRow1() < 0 || area.getCol1() < 0)
            return;
        // An axis without lines takes part with the single index -1, which rules read as "any".
        int rowCount = pivotRange.getRowAreaSet().getVisibleLineCount();
        int colCount = pivotRange.getColumnAreaSet().getVisibleLineCount();
        int rows = Math.max(rowCount, 1);
        int cols = Math.max(colCount, 1);
        for (int r = 0; r < rows; r++)
        {
            int row = area.getRow1() + r;
            int runStart = -1;
            for (int c = 0; c <= cols; c++)
            {
                boolean hit = c < cols && rule.appliesTo(pivotRange, rowCount > 0 ? r : -1, colCount > 0 ? c : -1);
                if (hit && runStart < 0)
                {
                    runStart = c;
                } else if (!hit && runStart >= 0)
                {
                    range.add(new CellRange2(row, area.getCol1() + runStart, row, area.getCol1() + c - 1));
                    runStart = -1;
                }
            }
        }
    }

    void commit()
    {
        applied.clear();
    }

    void flushRules()
    {
        commit();
    }
}
