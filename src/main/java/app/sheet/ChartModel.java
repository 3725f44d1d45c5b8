/*
 * Abstract base for chart data sources bound to one ChartObject2. Workbook, sheet, calc engine,
 * plot and chart data are all reached through m_fcChart, so it must be set before those lookups.
 * Setters and query hooks default to doing nothing, returning null, or returning fixed values;
 * subclasses override the ones they support. The dirty flag is set on construction, on shared copy
 * and on invalidate, telling later code that the chart data needs rebuilding. initState and
 * finishState bracket work with the workbook lock.
 */
package app.sheet;

import chart.ChartDataSource;
import chart.Plot;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public abstract class ChartModel extends DstCopyable implements ChartDataSource,TypedReference
{
    ChartModel(ChartObject2 pChart)
    {
        m_fcChart = pChart;
        dirty = true;
    }

    protected ChartModel(ChartModel chart, CopyContext copyContext)
    {
        super(chart,copyContext);
    }

    /**
     * Points the copy at the destination counterpart of the source's chart, found through the copy
     * context, and marks it dirty so its data is rebuilt.
     */
    @Override
    public void sharedCopy(ValueComparable src, CopyContext copyContext)
    {
        ChartModel copy = (ChartModel)src;
        super.sharedCopy(src, copyContext);
        m_fcChart = (ChartObject2)CopyUtil.getDstCopy(copy.m_fcChart, copyContext);
        dirty = true;
    }

    public abstract short getType();

    public abstract String getTitle();
    public abstract String getTitleLocal();
    public abstract void setTitle(String newVal) throws FormulaException;
    public abstract void setTitleLocal(String newVal) throws FormulaException;
    public abstract String getAxisTitle(short whichScale, int cat) throws FormulaException;
    public abstract void setAxisTitle(short whichScale, int cat, String newTitle) throws FormulaException;
    public abstract String getAxisTitleLocal(short whichScale, int cat) throws FormulaException;
    public abstract void setAxisTitleLocal(short whichScale, int cat, String newTitle) throws FormulaException;
    public void setAxisTitleValue(short whichScale, int cat, CellValue title)
    {}
    abstract void getAxisScaleCategoryValues(ObjectArray2 categories);

    /**
     * Fills and returns the caller's array, chosen by scale code. For code 0, a value-type x scale
     * gives an empty array; otherwise category values are collected. Code 1 always clears. Code 2
     * makes a single inner array sized to the series count; with 3 series, values holds one array
     * of 3 entries. Any other code returns values untouched.
     */
    public ObjectArray2 getAxisScaleValues(short whichScale, int which, ObjectArray2 values)
    {
        switch(whichScale)
        {
            case 0:
                if(isXScale())
                    values.clear();
                else
                    getAxisScaleCategoryValues(values);
                break;

            case 1:
                values.clear();
                break;

            case 2:
                int count = getSeriesCount();
                setArrayOfArrays(values, CellValue.class,1);
                ((ObjectArray2)values.getObject(0)).setSize(count, true);
                break;
        }
        return values;
    }

    public void setAxisScaleValue(short whichScale, int which, int cat, int scaleIndex, CellValue value)
    {}
    public boolean isDataSettable()
    {
        return false;
    }

    public boolean isDataSeriesVisible(int whichSeries)
    {
        return true;
    }

    public void setDataPointCount(int whichSeries, int count)
    {}

    public void setDataPointValue(int whichSeries, int whichPoint, int sliceIndex, CellValue slice)
    {}

    public abstract void setDefaults() throws SheetException;
    public void setSeriesCount(int newCount)
    {}
    public void setSeriesNameValue(int whichSeries, CellValue name)
    {}
    public void setTitleValue(CellValue title)
    {}

    /**
     * Follows the chart to its sheet and then to the sheet's workbook.
     */
    final Workbook getWorkbook()
    {
        return getSheet().m_book;
    }

    CalcEngine getCalcEngine()
    {
        return getWorkbook().m_cache.getCalcEngine();
    }

    final chart.Chart2 getChartData()
    {
        return m_fcChart.chart;
    }

    ChartDataSource asUi()
    {
        return this;
    }

    void handleEvent(SelectionModel selmodel)
    {}

    void reset()
    {}

    /**
     * Delegates to the chart data, so the result depends on the bound chart and not on this model.
     */
    CellValue getDefaultValue2(int index)
    {
        return getChartData().getDefaultValue(index);
    }

    ResolvableFormula getSeriesData(int which)
    {
        return null;
    }

    FormulaHolder getPointFormat(int which)
    {
        return null;
    }

    int getDefaultIndex()
    {
        return 0;
    }

    public SharedContext getGroup()
    {
        return m_fcChart.getGroup();
    }

    /**
     * Every initState call must be paired with finishState, or the workbook lock stays held.
     */
    void initState()
    {
        getWorkbook().getLock();
    }

    /**
     * Marks this model dirty and also invalidates the chart's own data, so both layers recompute.
     */
    void invalidate()
    {
        dirty = true;
        getChartData().invalidateData();
    }

    Plot getPlot()
    {
        return getChartData().m_plot;
    }
    
    void flush()
    {}
    
    void finishState()
    {
        getWorkbook().releaseLock();
    }

    final Sheet getSheet()
    {
        return m_fcChart.m_sheet;
    }

    boolean isXScale()
    {
        return m_fcChart.isXValueScale();
    }

    boolean isSizeScale()
    {
        return m_fcChart.usesSizeValues();
    }

    public ChartObject2 m_fcChart;
    /**
     * Set on construction, shared copy and invalidate; the shown code never clears it.
     */
    boolean dirty;
}
