package app.sheet;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.SharedContext;

/**
 * The range data of a chart as the chart part writer reads it: per series the formula text of
 * each slot (0 name, 1 values, 2 categories or X values, 3 bubble sizes), literal values of
 * slots that refer to no range, and the kind of data a slot holds.
 */
public class ChartDataSourceImpl implements ChartTitleSource
{
    /**
     * Holds the chart's range data object, so validateData in prepare affects what every later
     * call reads.
     */
    private final RangeChartData data;

    public ChartDataSourceImpl(ChartObject2 chart)
    {
        data = chart.getRangeData();
    }

    /** Brings the data up to date before it is written. */
    public void prepare()
    {
        data.validateData();
    }

    @Override
    public String getTitle()
    {
        return data.getTitle();
    }

    public SharedContext getGroup()
    {
        return data.getGroup();
    }

    public String getAxisTitle(short axis, int index)
    {
        try
        {
            String title = data.getAxisTitle(axis, index);
            // An empty title and no title both come back as null, so the writer tests for one case
            // only.
            return title == null || title.isEmpty() ? null : title;
        }
        catch (FormulaException e)
        {
            // A title formula that fails is written as no title, so the chart part is still
            // written.
            return null;
        }
    }

    public SeriesItems getSeriesData(int series)
    {
        return new SeriesItems(data.ensureSeries(series));
    }

    /**
     * "text" when the first category of the first series that has it is a text, else "numeric":
     * values and bubble sizes are numbers.
     */
    public String getItemType(int series, int slot)
    {
        // A series index at or past the count gives "numeric" without reading the series list.
        ResolvableFormula formula = series < data.getSeriesCount() ? data.series.get(series).segments[slot] : null;
        if (formula == null || slot != RangeChartData.CATEGORIES)
            return "numeric";
        DataCache cache = data.evaluate(formula);
        // A category range with no data points counts as numeric.
        if (cache.getDataPointCount(true, data.seriesInRows) == 0)
            return "numeric";
        // Only the first category point decides the type, so a text point further down still gives
        // "numeric".
        CellValue value = cache.getDataPoint(0, true, data.seriesInRows);
        return value.isText() ? "text" : "numeric";
    }

    /** True when the slot refers to a range of more than one row and column: labels on several levels. */
    public boolean isMultiLevelFormula(int series, int slot)
    {
        ResolvableFormula formula = data.series.get(series).segments[slot];
        CellRange2 range = new CellRange2();
        if (formula == null || !formula.getRange(range))
            return false;
        // Both spans must exceed one. For example, A1:B3 is multi-level, while A1:A3 and A1:C1 are
        // single-level.
        return range.getRow2() > range.getRow1() && range.getCol2() > range.getCol1();
    }

    /**
     * The values of a slot that refers to no range (an array of constants), as one row; null for
     * a slot with a range reference or none.
     */
    public CellGrid getValueArray(int series, int slot)
    {
        ResolvableFormula formula = data.series.get(series).segments[slot];
        // The name slot never gives an array, and a slot that resolves to a range gives null
        // because its values come from the cells.
        if (formula == null || slot == RangeChartData.NAME || formula.getRange(new CellRange2()))
            return null;
        DataCache cache = data.evaluate(formula);
        int n = cache.getDataPointCount(true, data.seriesInRows);
        CellGrid grid = new CellGrid();
        // One row of n columns; n is 0 for an empty constant list.
        grid.setSize(1, n);
        for (int i = 0; i < n; i++)
            grid.m_rows[0][i] = cache.getDataPoint(i, true, data.seriesInRows);
        return grid;
    }

    /** The slots of one series. */
    public class SeriesItems
    {
        private final RangeChartData.SeriesData series;

        SeriesItems(RangeChartData.SeriesData series)
        {
            this.series = series;
        }

        public Item getItem(int slot)
        {
            return new Item(series.segments[slot]);
        }

        /** The series name when it is a plain text. */
        public String getLiteralName()
        {
            return series.getName();
        }
    }

    /** One slot of a series. */
    public class Item
    {
        private final ResolvableFormula formula;

        Item(ResolvableFormula formula)
        {
            this.formula = formula;
        }

        /** The formula text, without '=', in the file form when fixed; null for no formula or a constant. */
        public String getFormula(boolean fixed)
        {
            // A formula with neither a range nor a name is a constant, so it gives null here and
            // its values come from getValueArray.
            if (formula == null || !formula.getRange(new CellRange2()) && formula.getName() == null)
                return null;
            // The flag is passed inverted: fixed asks unparseFormula for false.
            return data.unparseFormula(formula, !fixed);
        }
    }
}
