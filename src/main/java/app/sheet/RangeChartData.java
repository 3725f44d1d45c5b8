/*
 * Holds a chart's series and titles as formulas over the book and answers the chart's data queries
 * by evaluating those formulas with the calc engine on every call, so nothing evaluated is cached
 * here. Text from scripting is parsed by parseFormula into ResolvableFormula objects and stored in
 * the four slots of a SeriesData or in a CalcData; setLinkRange builds whole series from one
 * range. The scripting setters call invalidate, and the title and link-range setters also run
 * between initState and finishState. The file-reading methods (registerSeries, setValueFormula,
 * setValueText, setValueArray) grow the series list on demand and only set dirty, which
 * validateData clears. seriesInRows decides along which direction every evaluated area is read.
 */
package app.sheet;

import java.util.ArrayList;

import chart.Axis;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * Chart data taken from the ranges and formulas of a sheet. Each series holds a name, values,
 * categories and bubble sizes, each either a formula evaluated by the book's calc engine or, for
 * the name, a plain text. Titles are held the same way.
 */
public class RangeChartData extends ChartModel
{
    /** Slot of a series formula: name, Y values, categories (X values), bubble sizes. */
    static final int NAME = 0;
    /**
     * Each constant indexes SeriesData.segments, whose length of four matches these slots;
     * getDataPointValue maps dimension 0, 1 and 2 to VALUES, CATEGORIES and SIZES.
     */
    static final int VALUES = 1;
    static final int CATEGORIES = 2;
    static final int SIZES = 3;

    /**
     * A title: a formula when one is set, else a plain text.
     */
    public class CalcData
    {
        /**
         * At most one of formula and text is non-null, because each setter clears the other; both
         * null means the title is empty.
         */
        ResolvableFormula formula;
        String text;

        public void setSegment(ResolvableFormula segment)
        {
            formula = segment;
            text = null;
        }

        public void setText(String newText)
        {
            formula = null;
            text = newText;
        }

        public void setText(MutableText newText)
        {
            setText(newText == null ? null : newText.toString());
        }

        /**
         * A text starting with '=' is taken as a formula, any other text as plain text.
         */
        void setFormulaText(String newText, boolean local) throws FormulaException
        {
            // A local text is parsed as a non-entry (book locale) and a non-local text as an
            // entry, which mirrors getFormulaText, where unparseFormula picks the locale from the
            // same flag.
            if (newText != null && newText.startsWith("="))
                setSegment(parseFormula(newText, !local));
            else
                setText(newText);
        }

        String getFormulaText(boolean local)
        {
            if (formula != null)
                return "=" + unparseFormula(formula, local);
            // An empty title reads back as "" rather than null, so a caller cannot tell an empty
            // text from a missing one.
            return text == null ? "" : text;
        }

        CellValue getValue()
        {
            CellValue value = new CellValue();
            // The formula is evaluated anew on each call; an empty title gives a fresh, unset
            // CellValue.
            if (formula != null)
                evaluate(formula).getValue(value);
            else if (text != null)
                value.setText(text);
            return value;
        }

        boolean isEmpty()
        {
            return formula == null && text == null;
        }

        void copy(CalcData src)
        {
            // The formula reference is shared with the source, not reparsed; only the holder
            // object is new.
            formula = src.formula;
            text = src.text;
        }
    }

    /**
     * One series: its formulas by slot, and its name when given as text.
     */
    public class SeriesData
    {
        /**
         * Slots indexed by NAME, VALUES, CATEGORIES and SIZES; a null slot means that part is not
         * given.
         */
        final ResolvableFormula[] segments = new ResolvableFormula[4];
        String name;

        public ResolvableFormula getSegment(int which)
        {
            return segments[which];
        }

        public void setSegment(int which, ResolvableFormula segment)
        {
            segments[which] = segment;
        }

        public void setName(String newName)
        {
            name = newName;
            // Clearing the name formula makes the plain text the one that counts; setting a name
            // formula elsewhere leaves name untouched, but getSeriesName and getSeriesNameValue
            // check the formula first.
            segments[NAME] = null;
        }

        public String getName()
        {
            return name;
        }

        public void setFormula(short which, ResolvableFormula formula)
        {
            segments[which] = formula;
        }

        /** The formula read for a slot, or null while none is set. */
        public ResolvableFormula getGrid(short which)
        {
            // Unlike getSegment, an index outside 0..3 gives null here instead of throwing
            // ArrayIndexOutOfBoundsException.
            return which >= 0 && which < segments.length ? segments[which] : null;
        }

        void copy(SeriesData src)
        {
            // Copies the slot references into this series' own array, so later slot changes on the
            // copy leave the source's array alone.
            System.arraycopy(src.segments, 0, segments, 0, segments.length);
            name = src.name;
        }
    }

    public CalcData chartTitleData = new CalcData();
    public CalcData xAxisTitleData = new CalcData();
    public CalcData zAxisTitleData = new CalcData();
    /**
     * Grown on demand by getYAxisTitleData; index i holds the title of the i-th Y axis.
     */
    final ArrayList<CalcData> yAxisTitles = new ArrayList<CalcData>();
    final ArrayList<SeriesData> series = new ArrayList<SeriesData>();
    /** The range the series were laid out from, or null. */
    ResolvableFormula linkRange;
    /**
     * Passed as the direction flag to every getDataPointCount and getDataPoint call, so it governs
     * how all series areas are read, not just those laid out by setLinkRange.
     */
    boolean seriesInRows;

    RangeChartData(ChartObject2 chart)
    {
        super(chart);
    }

    protected RangeChartData(RangeChartData src, CopyContext copyContext)
    {
        // Only the superclass state is copied here; the titles, series, linkRange and seriesInRows
        // keep their initial values until sharedCopy fills them.
        super(src, copyContext);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context)
    {
        return new RangeChartData(this, context);
    }

    @Override
    public void sharedCopy(ValueComparable src, CopyContext copyContext)
    {
        RangeChartData from = (RangeChartData)src;
        super.sharedCopy(src, copyContext);
        // Fresh CalcData and SeriesData holders keep the copy's edits, such as a new title text,
        // from reaching the source, while the formulas inside stay shared.
        chartTitleData = new CalcData();
        chartTitleData.copy(from.chartTitleData);
        xAxisTitleData = new CalcData();
        xAxisTitleData.copy(from.xAxisTitleData);
        zAxisTitleData = new CalcData();
        zAxisTitleData.copy(from.zAxisTitleData);
        yAxisTitles.clear();
        for (CalcData d : from.yAxisTitles)
        {
            CalcData c = new CalcData();
            c.copy(d);
            yAxisTitles.add(c);
        }
        series.clear();
        for (SeriesData d : from.series)
        {
            SeriesData s = new SeriesData();
            s.copy(d);
            series.add(s);
        }
        // The link range is shared by reference, as are all formulas.
        linkRange = from.linkRange;
        seriesInRows = from.seriesInRows;
    }

    // Series kept by the reader:

    public SeriesData newSeriesData()
    {
        return new SeriesData();
    }

    /**
     * Puts the series at the given index, growing the list with empty series as needed.
     */
    public void registerSeries(SeriesData data, int index)
    {
        // For example index 3 on a list of one series first adds three empty series, then replaces
        // the last of them with data.
        ensureSeries(index);
        series.set(index, data);
        dirty = true;
    }

    public CalcData getYAxisTitleData(int index)
    {
        // Index 2 on an empty list adds three empty titles and returns the third; findAxisTitle
        // only passes indexes of zero or more.
        while (yAxisTitles.size() <= index)
            yAxisTitles.add(new CalcData());
        return yAxisTitles.get(index);
    }

    // Scripting:

    @Override
    public short getType()
    {
        return 0;
    }

    @Override
    public String getTitle()
    {
        return chartTitleData.getFormulaText(false);
    }

    @Override
    public String getTitleLocal()
    {
        return chartTitleData.getFormulaText(true);
    }

    @Override
    public void setTitle(String newVal) throws FormulaException
    {
        initState();
        // finishState runs in finally, so it still runs when setFormulaText throws a
        // FormulaException for an unparsable '=' text.
        try
        {
            chartTitleData.setFormulaText(newVal, false);
            invalidate();
        }
        finally
        {
            finishState();
        }
    }

    @Override
    public void setTitleLocal(String newVal) throws FormulaException
    {
        initState();
        try
        {
            chartTitleData.setFormulaText(newVal, true);
            invalidate();
        }
        finally
        {
            finishState();
        }
    }

    @Override
    public String getAxisTitle(short whichScale, int cat) throws FormulaException
    {
        return findAxisTitle(whichScale, cat).getFormulaText(false);
    }

    @Override
    public String getAxisTitleLocal(short whichScale, int cat) throws FormulaException
    {
        return findAxisTitle(whichScale, cat).getFormulaText(true);
    }

    @Override
    public void setAxisTitle(short whichScale, int cat, String newTitle) throws FormulaException
    {
        initState();
        try
        {
            // findAxisTitle throws for an unknown scale before anything changes, so showAxisTitle
            // is never reached for it.
            findAxisTitle(whichScale, cat).setFormulaText(newTitle, false);
            showAxisTitle(whichScale, cat, newTitle);
            invalidate();
        }
        finally
        {
            finishState();
        }
    }

    @Override
    public void setAxisTitleLocal(short whichScale, int cat, String newTitle) throws FormulaException
    {
        initState();
        try
        {
            findAxisTitle(whichScale, cat).setFormulaText(newTitle, true);
            showAxisTitle(whichScale, cat, newTitle);
            invalidate();
        }
        finally
        {
            finishState();
        }
    }

    /**
     * An axis title starts hidden; one given a text is shown, a vertical axis's turned upright as
     * it first shows.
     */
    private void showAxisTitle(short whichScale, int cat, String newTitle)
    {
        Axis axis = getPlot().getAxisImpl(whichScale, cat);
        // The orientation is changed only while the title is still hidden, so a title the user has
        // already shown and turned keeps its orientation on later edits.
        if (axis.isVertical() && !axis.m_title.isVisible())
        {
            axis.m_title.m_textStyle.setOrientationAuto(false);
            axis.m_title.m_textStyle.setOrientationType(2);
        }
        // A null or empty title hides it; any other text, formula or not, shows it.
        axis.m_title.setVisible(newTitle != null && newTitle.length() > 0);
    }

    @Override
    public void setDefaults() throws SheetException
    {
        getChartData().chartWizard(393472);
    }

    public void addSeries()
    {
        series.add(new SeriesData());
        invalidate();
    }

    public void removeSeries(int nSeriesId) throws FormulaException
    {
        // An index outside the list throws FormulaException, whereas deleteSeries ignores it.
        checkSeries(nSeriesId);
        series.remove(nSeriesId);
        invalidate();
    }

    public String getLinkRange(boolean local)
    {
        // Null when no range was laid out; setting single series formulas later leaves this value
        // as it was.
        return linkRange == null ? null : unparseFormula(linkRange, local);
    }

    public boolean isSeriesInRows()
    {
        return seriesInRows;
    }

    /**
     * Lays the series out from a range: with more than one row and column, the first row (or
     * column) holds the categories and the first column (or row) the series names; a single
     * column (or row) of one series takes a text in its first cell as the series name.
     */
    public void setLinkRange(String strRange, boolean bSeriesInRows) throws FormulaException
    {
        ResolvableFormula range = parseFormula(strRange, false);
        DataCache area = evaluate(range);
        // Anything that does not evaluate to an area on a sheet, such as a single number, is
        // refused before any state changes.
        if (!area.isArea() || area.getSheet() == null)
            throw new FormulaException(FormulaException.eIllegalRange);
        Sheet sheet = area.getSheet();
        int r1 = area.getRow1(), r2 = area.getRow2();
        int c1 = area.getCol1(), c2 = area.getCol2();
        boolean headers = r2 > r1 && c2 > c1;
        // With headers both categories and names exist. Otherwise, names are taken only when the
        // range is longer than one cell along the points and its first data point is a text; &&
        // binds before ||, so the text test applies only to this second case.
        boolean names = headers || (bSeriesInRows ? c2 > c1 : r2 > r1) && area.getDataPoint(0, true, bSeriesInRows).isText();
        // Example: A1:D3 with series in rows gives r1=0, r2=2, c1=0, c2=3; headers and names are
        // true, series come from rows 1..2 and points from columns 1..3.
        int first = (bSeriesInRows ? r1 : c1) + (headers ? 1 : 0);
        int last = bSeriesInRows ? r2 : c2;
        int pointStart = (bSeriesInRows ? c1 : r1) + (names ? 1 : 0);
        int pointEnd = bSeriesInRows ? c2 : r2;

        ArrayList<SeriesData> laid = new ArrayList<SeriesData>();
        ResolvableFormula categories = null;
        if (headers)
            categories = parseFormula(bSeriesInRows
                ? areaText(sheet, r1, pointStart, r1, pointEnd)
                : areaText(sheet, pointStart, c1, pointEnd, c1), false);
        for (int i = first; i <= last; i++)
        {
            SeriesData data = new SeriesData();
            // Row 1 of the example gives values $B$2:$D$2 and, below, the name cell $A$2; all
            // series share one categories formula object.
            data.segments[VALUES] = parseFormula(bSeriesInRows
                ? areaText(sheet, i, pointStart, i, pointEnd)
                : areaText(sheet, pointStart, i, pointEnd, i), false);
            if (names)
            {
                data.segments[NAME] = parseFormula(bSeriesInRows
                    ? areaText(sheet, i, c1, i, c1)
                    : areaText(sheet, r1, i, r1, i), false);
                // Without headers, categories stays null, so single-line series get no X values
                // and fall back to numbered categories.
                data.segments[CATEGORIES] = categories;
            }
            laid.add(data);
        }
        // All parsing happens before this point into the local list, so a FormulaException leaves
        // the old series and link range intact.
        initState();
        try
        {
            series.clear();
            series.addAll(laid);
            linkRange = range;
            seriesInRows = bSeriesInRows;
            invalidate();
        }
        finally
        {
            finishState();
        }
    }

    /** The categories of the first series, which all series plot against. */
    public String getCategoryFormula()
    {
        // Only the first series is read, as setCategory writes the same formula into every series.
        if (series.isEmpty() || series.get(0).segments[CATEGORIES] == null)
            return "";
        return "=" + unparseFormula(series.get(0).segments[CATEGORIES], false);
    }

    public void setCategoryFormula(String strFormula) throws FormulaException
    {
        // Parsed as a non-entry, so in the book's locale; setCategoryEntry parses the fixed form
        // instead.
        setCategory(parseFormula(strFormula, false));
    }

    public void setCategoryEntry(String strFormula) throws FormulaException
    {
        setCategory(parseFormula(strFormula, true));
    }

    public String getSeriesName(int nSeriesId) throws FormulaException
    {
        SeriesData data = checkSeries(nSeriesId);
        if (data.segments[NAME] != null)
            return "=" + unparseFormula(data.segments[NAME], false);
        if (data.name != null)
            return data.name;
        // The order is name formula, then plain name, then the chart data's default name for the
        // index.
        return getChartData().getDefaultSeriesName(nSeriesId).toString();
    }

    /** A name starting with '=' is a formula, any other name a plain text. */
    public void setSeriesName(int nSeriesId, String strName) throws FormulaException
    {
        SeriesData data = checkSeries(nSeriesId);
        // The plain name stays stored next to a new name formula but is shadowed by it.
        if (strName != null && strName.startsWith("="))
            data.segments[NAME] = parseFormula(strName, false);
        else
            data.setName(strName);
        invalidate();
    }

    /** Sets the name as plain text. */
    public void setSeriesNameEntry(int nSeriesId, String strName) throws FormulaException
    {
        checkSeries(nSeriesId).setName(strName);
        invalidate();
    }

    public String getSeriesXValueFormula(int nSeriesId) throws FormulaException
    {
        return getSeriesFormula(nSeriesId, CATEGORIES);
    }

    public String getSeriesYValueFormula(int nSeriesId) throws FormulaException
    {
        return getSeriesFormula(nSeriesId, VALUES);
    }

    public String getSeriesSizeValueFormula(int nSeriesId) throws FormulaException
    {
        return getSeriesFormula(nSeriesId, SIZES);
    }

    public void setSeriesXValueFormula(int nSeriesId, String strFormula) throws FormulaException
    {
        setSeriesFormula(nSeriesId, CATEGORIES, strFormula, false);
    }

    public void setSeriesYValueFormula(int nSeriesId, String strFormula) throws FormulaException
    {
        setSeriesFormula(nSeriesId, VALUES, strFormula, false);
    }

    public void setSeriesSizeValueFormula(int nSeriesId, String strFormula) throws FormulaException
    {
        setSeriesFormula(nSeriesId, SIZES, strFormula, false);
    }

    public void setSeriesYValueEntry(int nSeriesId, String strFormula) throws FormulaException
    {
        setSeriesFormula(nSeriesId, VALUES, strFormula, true);
    }

    // Series read from a file, by slot (0 name, 1 values, 2 X values, 3 bubble sizes); the series
    // list grows to the index given.

    public void setValueFormula(int seriesIndex, int kind, String formula) throws FormulaException
    {
        // A null formula is skipped, so a slot read earlier keeps its value and dirty stays as it
        // was.
        if (formula == null)
            return;
        // Parsed as an entry, i.e. in the fixed form; the series list grows to seriesIndex first.
        ensureSeries(seriesIndex).segments[kind] = parseFormula(formula, true);
        dirty = true;
    }

    public void setValueText(int seriesIndex, int kind, String text)
    {
        SeriesData data = ensureSeries(seriesIndex);
        if (kind == NAME)
        {
            // A name formula read before stays; the text is its cached value.
            if (data.segments[NAME] == null)
                data.name = text;
        }
        else
        {
            CellValue value = new CellValue();
            value.setText(text);
            try
            {
                // The text becomes a constant formula through the calc engine, replacing any
                // formula already in that slot.
                data.segments[kind] = getCalcEngine().valueToFormula(value);
            }
            catch (FormulaException e)
            {
                // A text the engine cannot turn into a formula is dropped, and dirty is left
                // unchanged.
                return;
            }
        }
        dirty = true;
    }

    /** Literal values: kept as an array formula unless the slot already has a formula. */
    public void setValueArray(int seriesIndex, int kind, sheet.core.CellGrid grid) throws SheetException
    {
        SeriesData data = ensureSeries(seriesIndex);
        // A slot that already has a formula keeps it, so a formula read before the literal values
        // wins over them.
        if (grid == null || data.segments[kind] != null)
            return;
        data.segments[kind] = getCalcEngine().arrayToFormula(grid);
        dirty = true;
    }

    public void updateData()
    {
        invalidate();
    }

    public RangeChartData getAxisTitleModel()
    {
        return this;
    }

    public void setAxisTitleAsFormula(short whichScale, int cat, String formula) throws FormulaException
    {
        // Parsed in the fixed form; unlike setAxisTitle, the title's visibility and orientation
        // are left unchanged.
        findAxisTitle(whichScale, cat).setSegment(parseFormula(formula, true));
        invalidate();
    }

    // ChartDataSource:

    @Override
    public void deleteAxisTitle(short axisType, int index)
    {
        try
        {
            // The cast picks the String overload; an unknown axis type is swallowed and then
            // nothing is invalidated.
            findAxisTitle(axisType, index).setText((String)null);
        }
        catch (FormulaException e)
        {
            return;
        }
        invalidate();
    }

    @Override
    public void deleteSeries(int index)
    {
        // Out-of-range indexes, including negatives, are ignored silently.
        if (index >= 0 && index < series.size())
        {
            series.remove(index);
            invalidate();
        }
    }

    @Override
    public void deleteTitle()
    {
        chartTitleData.setText((String)null);
        invalidate();
    }

    @Override
    public CellValue getAxisTitleValue(short axisType, int index)
    {
        try
        {
            return findAxisTitle(axisType, index).getValue();
        }
        catch (FormulaException e)
        {
            // An unknown axis type gives an empty value instead of an exception.
            return new CellValue();
        }
    }

    @Override
    void getAxisScaleCategoryValues(ObjectArray2 categories)
    {
        ResolvableFormula formula = series.isEmpty() ? null : series.get(0).segments[CATEGORIES];
        if (formula == null && !series.isEmpty())
        {
            // no category cells: the categories are numbered 1..n for the points the series show
            int count = getChartData().getCategoryDisplayValueCount();
            // Case one: series exist but the first has no categories, so count points come from
            // getDefaultValue2; the result is one inner array at index 0.
            setArrayOfArrays(categories, CellValue.class, 1);
            ObjectArray2 blank = (ObjectArray2)categories.getObject(0);
            blank.setSize(count, true);
            for (int i = 0; i < count; i++)
                blank.setObject(i, getDefaultValue2(i));
            return;
        }
        if (formula == null)
        {
            // Case two: no series at all leaves the category list empty.
            categories.clear();
            return;
        }
        DataCache cache = evaluate(formula);
        // Case three: each category is the evaluated point of the first series' categories area,
        // read along seriesInRows.
        int n = cache.getDataPointCount(true, seriesInRows);
        setArrayOfArrays(categories, CellValue.class, 1);
        ObjectArray2 inner = (ObjectArray2)categories.getObject(0);
        inner.setSize(n, true);
        for (int i = 0; i < n; i++)
            inner.setObject(i, cache.getDataPoint(i, true, seriesInRows));
    }

    /** Dimension 0 is the Y value, 1 the X value and 2 the bubble size (a data point's slots). */
    @Override
    public CellValue getDataPointValue(int whichSeries, int point, int dimension)
    {
        int slot = dimension == 1 ? CATEGORIES : dimension == 2 ? SIZES : VALUES;
        ResolvableFormula formula = series.get(whichSeries).segments[slot];
        // Missing X values fall back to getDefaultValue2 for the point; missing Y values or sizes
        // give an empty value.
        if (formula == null)
            return dimension == 1 ? getDefaultValue2(point) : new CellValue();
        DataCache cache = evaluate(formula);
        int count = cache.getDataPointCount(true, seriesInRows);
        // A point past the end of this slot's area, e.g. point 5 of a four-cell categories range,
        // is empty.
        if (point >= count)
            return new CellValue();
        // x values that hold a text are numbered 1..n, as when there are none
        if (dimension == 1)
            for (int i = 0; i < count; i++)
                if (cache.getDataPoint(i, true, seriesInRows).isText())
                    return getDefaultValue2(point);
        return cache.getDataPoint(point, true, seriesInRows);
    }

    @Override
    public int getDataPointCount(int whichSeries)
    {
        // The point count comes only from the Y values; a series without them has no points even
        // when it has categories.
        ResolvableFormula formula = series.get(whichSeries).segments[VALUES];
        return formula == null ? 0 : evaluate(formula).getDataPointCount(true, seriesInRows);
    }

    @Override
    public int getSeriesCount()
    {
        return series.size();
    }

    @Override
    public CellValue getSeriesNameValue(int whichSeries)
    {
        SeriesData data = series.get(whichSeries);
        CellValue value = new CellValue();
        // Same order as getSeriesName: name formula, plain name, default name.
        if (data.segments[NAME] != null)
            evaluate(data.segments[NAME]).getValue(value);
        else if (data.name != null)
            value.setText(data.name);
        else
            value.setCharBuffer(getChartData().getDefaultSeriesName(whichSeries));
        return value;
    }

    @Override
    public CellValue getTitleValue()
    {
        return chartTitleData.getValue();
    }

    @Override
    public void validateData()
    {
        dirty = false;
    }

    /** The formulas of the series in order, the empty slots skipped. */
    @Override
    ResolvableFormula getSeriesData(int which)
    {
        // which counts down only on non-null slots, since the post-decrement is skipped when
        // formula is null. Example: series 0 with NAME and VALUES, series 1 with VALUES; which 2
        // returns series 1's VALUES formula.
        for (SeriesData data : series)
            for (ResolvableFormula formula : data.segments)
                if (formula != null && which-- == 0)
                    return formula;
        return null;
    }

    /** How many formulas the series hold, up to four a series. */
    @Override
    int getDefaultIndex()
    {
        // Counts exactly the formulas getSeriesData can reach, so valid indexes there run from 0
        // to this count minus one.
        int count = 0;
        for (SeriesData data : series)
            for (ResolvableFormula formula : data.segments)
                if (formula != null)
                    count++;
        return count;
    }

    // Private methods:

    CalcData findAxisTitle(short type, int index) throws FormulaException
    {
        switch (type)
        {
            case 0:
                return xAxisTitleData;
            case 1:
                // A negative Y index falls through to the exception like an unknown type.
                if (index >= 0)
                    return getYAxisTitleData(index);
                break;
            case 2:
                return zAxisTitleData;
            default:
                break;
        }
        throw new FormulaException(FormulaException.eGeneric);
    }

    SeriesData ensureSeries(int index)
    {
        // Grows with empty series up to and including index, then returns the one at index.
        while (series.size() <= index)
            series.add(new SeriesData());
        return series.get(index);
    }

    SeriesData checkSeries(int nSeriesId) throws FormulaException
    {
        if (nSeriesId < 0 || nSeriesId >= series.size())
            throw new FormulaException(FormulaException.eGeneric);
        return series.get(nSeriesId);
    }

    String getSeriesFormula(int nSeriesId, int slot) throws FormulaException
    {
        ResolvableFormula formula = checkSeries(nSeriesId).segments[slot];
        return formula == null ? "" : "=" + unparseFormula(formula, false);
    }

    void setSeriesFormula(int nSeriesId, int slot, String strFormula, boolean entry) throws FormulaException
    {
        SeriesData data = checkSeries(nSeriesId);
        // A null or empty text clears the slot instead of failing in parseFormula.
        data.segments[slot] = strFormula == null || strFormula.isEmpty() ? null : parseFormula(strFormula, entry);
        invalidate();
    }

    void setCategory(ResolvableFormula formula)
    {
        // An empty series list only invalidates; no category is stored anywhere.
        for (SeriesData data : series)
            data.segments[CATEGORIES] = formula;
        invalidate();
    }

    /**
     * Parses a formula, with or without its leading '='. An entry is in the fixed (file) form,
     * any other text in the book's own locale.
     */
    ResolvableFormula parseFormula(String text, boolean entry) throws FormulaException
    {
        if (text == null)
            throw new FormulaException(FormulaException.eBadFormula);
        // Only one leading '=' is removed, so "==A1" is parsed as "=A1".
        if (text.startsWith("="))
            text = text.substring(1);
        Workbook book = getWorkbook();
        return getCalcEngine().parse(text, book, getSheet(), 0, 0, 1048576, null, localeInfo(entry));
    }

    String unparseFormula(ResolvableFormula formula, boolean local)
    {
        // local selects the book's locale; otherwise the fixed form is written, the reverse of
        // parseFormula's entry flag.
        return getCalcEngine().unparse(formula, getWorkbook(), getSheet(), 0, 0, localeInfo(!local)).toString();
    }

    NumberFormatSettings localeInfo(boolean fixed)
    {
        // The argument-taking overload gives the fixed settings; the other one the group's own.
        return fixed ? getGroup().getBasicLocaleInfo(536870912) : getGroup().getBasicLocaleInfo();
    }

    DataCache evaluate(ResolvableFormula formula)
    {
        // not renormalized: a series reference stays an area instead of becoming one value
        return getCalcEngine().evaluate(formula, getSheet(), 0, 0, false);
    }

    static String areaText(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        StringBuilder sb = new StringBuilder();
        // The sheet name is always quoted with embedded quotes doubled, so "Q1's" becomes
        // 'Q1''s'!.
        sb.append('\'').append(sheet.getName().replace("'", "''")).append("'!");
        // Rows are stored from zero and written from one; both ends are absolute.
        sb.append('$').append(columnLetters(col1)).append('$').append(row1 + 1);
        // A single cell is written without the ":" part, e.g. $A$2 rather than $A$2:$A$2.
        if (row1 != row2 || col1 != col2)
            sb.append(":$").append(columnLetters(col2)).append('$').append(row2 + 1);
        return sb.toString();
    }

    static String columnLetters(int col)
    {
        StringBuilder sb = new StringBuilder();
        // Bijective base 26: col 0 gives c=1, "A"; col 25 gives "Z"; col 26 gives c=27, first 'A'
        // from 26%26, then c=1 gives another 'A', so "AA".
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            sb.insert(0, (char)('A' + (c - 1) % 26));
        return sb.toString();
    }
}
