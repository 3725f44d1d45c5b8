package com.selnotia;

import chart.ErrorBar;
import chart.Chart2;

import app.sheet.ChartObject;
import app.sheet.CellRange;
import app.sheet.Bounds;
import app.sheet.RangeChartData;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.Workbook;
import app.sheet.ChartObject2;

import pivot.PivotFieldContainer;
import pivot.PivotRange;
import pivot.PivotRangeImpl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.OutputStream;

/**
 * This class extends the ShapeObj class, providing a custom interface that allows 
 * you to work with charts in workbooks. 
 */
public class ChartShape extends ShapeObj {
	/** Represents the Column chart subtype */
	public static final short Column = 0;
	/** Represents the Line chart subtype */
	public static final short Line = 1;
	/** Represents the Area chart subtype */
	public static final short Area = 2;
	/** Represents the Step chart subtype */
	public static final short Step = 3;
	/** Represents the Bar chart subtype */
	public static final short Bar = 4;
	/** Represents the Combination chart subtype */
	public static final short Combination = 5;
	/** Represents the Pie chart subtype */
	public static final short Pie = 6;
	/** Represents the Donut chart subtype */
	public static final short Doughnut = 7;
	/** Represents the Scatter chart subtype */
	public static final short Scatter = 8;
	/** Represents the Bubble chart subtype */
	public static final short Bubble = 9;

	/** Represents the x-axis */
	public static final short XAxis = 0;
	/** Represents the y-axis */
	public static final short YAxis = 1;
	/** Represents the z-axis */
	public static final short ZAxis = 2;

	/** Represents the category scale axis */
	public static final short CategoryScale = 0;
	/** Represents the value scale axis */
	public static final short ValueScale = 1;
	/** Represents the time scale axis */
	public static final short TimeScale = 2;
	/** Represents the series scale axis */
	public static final short SeriesScale = 3;

	/** Represents legend placement at the bottom of a chart */
	public static final short LegendPlacementBottom = 0;
	/** Represents legend placement at the corner of a chart */
	public static final short LegendPlacementCorner = 1;
	/** Represents legend placement at the top of a chart */
	public static final short LegendPlacementTop = 2;
	/** Represents legend placement at the right of a chart */
	public static final short LegendPlacementRight = 3;
	/** Represents legend placement at the left of a chart */
	public static final short LegendPlacementLeft = 4;
	/** Represents legend placement at the top right corner of a chart */
	public static final short LegendPlacementTopRightCorner = 5;
	/** Represents legend placement at the bottom right corner of a chart */
	public static final short LegendPlacementBottomRightCorner = 6;
	/** Represents a legend that is not docked */
	public static final short LegendPlacementNotDocked = 7;
	/** Represents legend placement at the top left corner of a chart */
	public static final short LegendPlacementTopLeftCorner = 8;
	/** Represents legend placement at the bottom left corner of a chart */
	public static final short LegendPlacementBottomLeftCorner = 9;

	/** Represents that there are no tick labels on the axis */
	public static final short TickLabelPositionNone = 0;
	/** Represents that tick labels are positioned at the low end of the chart */
	public static final short TickLabelPositionLow = 1;
	/** Represents that tick labels are positioned at the high end of the chart */
	public static final short TickLabelPositionHigh = 2;
	/** Represents that tick labels are positioned next to the axis */
	public static final short TickLabelPositionNextToAxis = 3;

	private ChartObject2 chartImpl;
	/**
	 * The render context is created lazily on the first PNG export and reused by later exports.
	 */
	private ChartPane context;
	
	/**
	 * Constructs a ChartShape object.
	 */
	ChartShape(ChartObject2 chartImpl) {
		// The graphic object wraps the same chart implementation that this shape keeps. The type
		// code 5 is passed to the shape base class.
		super(new ChartObject(chartImpl), (short) 5);
		this.chartImpl = chartImpl;
	}

	ChartObject2 getChartImpl() {
		return chartImpl;
	}
	/**
	 * Returns the chart subtype.
	 * 
	 * @return one of short_types
	 * @see #setChartType(short)
	 */
	public short getChartType() {
		return chartImpl.getChartType();
	}

	/**
	 * Sets the chart subtype.
	 * 
	 * @param chartType one of short_types
	 * @see #getChartType()
	 */
	public void setChartType(short chartType) throws Exception {
		chartImpl.setChartType(chartType);
	}

	/**
	 * Returns the link range of the data range for the chart.
	 * 
	 * @return the link range of the chart in Excel style, e.g. "Sheet2!$A$1:$C$2"
	 * @see #setLinkRange(String, boolean)
	 */
	public String getLinkRange() {
		return chartImpl.getLinkRange();
	}

	/**
	 * Sets the data range that the chart should link to on the sheet.
	 * Only the range of numeric values of each data series has to be specified. Give the
	 * other arguments necessary values to specify the chart metadata.
	 *
	 * @param linkRange
	 *            the range. e.g "Sheet1!1:2" or "Sheet1!A1:A10"
	 * @param seriesInRows
	 *            specifies whether data for one series is stored in a single row
	 *            (true) or in a column (false)
	 * @see #getLinkRange()
	 */
	public void setLinkRange(String linkRange, boolean seriesInRows) throws Exception {
		chartImpl.setLinkRange(linkRange, seriesInRows);
	}

	/**
	 * returns the name of the series
	 * 
	 * @param seriesIndex the index of the series
	 * @return the name of the series
	 */
	public String getSeriesName(int seriesIndex) throws Exception {
		return chartImpl.getSeriesName(seriesIndex);
	}

	/**
	 * sets the name of a series
	 * 
	 * @param seriesIndex the index of the series
	 * @param name the new name of the series
	 * @see #getSeriesName(int)
	 */
	public void setSeriesName(int seriesIndex, String name) throws Exception {
		chartImpl.setSeriesName(seriesIndex, name);
	}

	/**
	 * returns the title of the axis
	 * 
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @return the title of the axis
	 */
	public String getAxisTitle(short axisId, int axisType) throws Exception {
		return chartImpl.getAxisTitle(axisId, axisType);
	}

	/**
	 * sets the title of an axis
	 * 
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @param title the title of the axis
	 */
	public void setAxisTitle(short axisId, int axisType, String title) throws Exception {
		chartImpl.setAxisTitle(axisId, axisType, title);
	}

	/**
	 * Returns the range of the categories that are used in the chart
	 * 
	 * @return the range of the categories
	 */
	public String getCategoryFormula() throws Exception {
		return chartImpl.getCategoryFormula();
	}

	/**
	 * Sets the range of the categories that is used in the chart
	 * 
	 * @param category the range of the categories in Excel style, e.g:
	 *         "Sheet1!$C$1:$C$5"
	 * @see #getCategoryFormula()
	 */
	public void setCategoryFormula(String category) throws Exception {
		chartImpl.setCategoryFormula(category);
	}

	/**
	 * Returns the title of the chart
	 * @return the title as specified in the chart
	 */
	public String getTitle() {
		return chartImpl.getTitle();
	}

	/**
	 * Sets the title of the chart
	 * @param title the title to be set
	 */
	public void setTitle(String title) throws Exception {
		chartImpl.setTitle(title);
	}

	/**
	 * Returns the range of x values of a data series, corresponding to
	 * <code>X Values</code> for pie, bubble, and scatter charts.
	 * @param seriesIndex the index of the series
	 * @return the range of x values of a data series
	 * @see #setSeriesXValueFormula(int, String)
	 * @see #getSeriesYValueFormula(int)
	 */
	public String getSeriesXValueFormula(int seriesIndex) throws Exception {
		return chartImpl.getSeriesXValueFormula(seriesIndex);
	}

	/**
	 * Sets the range of x values for a data series.
	 * 
	 * @param seriesIndex the index of the series to be edited
	 * @param xValueRangeFormula the range of cells with numeric values in Excel
	 *            style, e.g. "{Sheet1!A1,Sheet1!A2,Sheet1!A3}"
	 * @see #getSeriesXValueFormula(int)
	 * @see #setSeriesYValueFormula(int, String)
	 */
	public void setSeriesXValueFormula(int seriesIndex, String xValueRangeFormula) throws Exception {
		chartImpl.setSeriesXValueFormula(seriesIndex, xValueRangeFormula);
	}

	/**
	 * Return the range of y values of a data series in Excel style, e.g.
	 * "Sheet1!$C$1:$C$5". For simple chart types these values correspond to the
	 * category names.
	 * @param seriesIndex the index of the series
	 * @see #setSeriesYValueFormula(int, String)
	 * @see #setCategoryFormula(String)
	 */
	public String getSeriesYValueFormula(int seriesIndex) throws Exception {
		return chartImpl.getSeriesYValueFormula(seriesIndex);
	}

	/**
	 * Set the range of y values of a data series. For simple chart types without the
	 * <code>X Values</code>, these values correspond to the category names.
	 * @param seriesIndex the index of the series to be set
	 * @param yValueRangeFormula the range of cells with numeric values in Excel
	 *            style
	 * @see #getSeriesYValueFormula(int)
	 * @see #setCategoryFormula(String)
	 */
	public void setSeriesYValueFormula(int seriesIndex, String yValueRangeFormula) throws Exception {
		chartImpl.setSeriesYValueFormula(seriesIndex, yValueRangeFormula);
	}

	/**
	 * Return the range of amount values of a data series in Excel style, e.g.
	 * "Sheet1!$C$1:$C$5"
	 * @param seriesIndex the index of the series
	 * @see #setSeriesSizeValueFormula(int, String)
	 */
	public String getSeriesSizeValueFormula(int seriesIndex) throws Exception {
		return chartImpl.getSeriesSizeValueFormula(seriesIndex);
	}

	/**
	 * Set the range of amount values of a data series.
	 * @param seriesIndex the index of the series to be set
	 * @param amountValueRangeFormula the range of cells with numeric values in Excel
	 *            style
	 * @see #getSeriesSizeValueFormula(int)
	 * @see #setCategoryFormula(String)
	 */
	public void setSeriesSizeValueFormula(int seriesIndex, String amountValueRangeFormula) throws Exception {
		chartImpl.setSeriesSizeValueFormula(seriesIndex, amountValueRangeFormula);
	}

	/**
	 * Adds a series to the chart
	 */
	public void addSeries() throws Exception {
		chartImpl.addSeries();
	}

	/**
	 * Removes a series from the chart.
	 * @param seriesIndex the index of the series to be removed
	 */
	public void removeSeries(int seriesIndex) throws Exception {
		chartImpl.removeSeries(seriesIndex);
	}

	/**
	 * Indicates whether the series are retrieved from rows or from columns.
	 * @return if {@code true}, the series are retrieved from rows, otherwise from columns
	 */
	public boolean isSeriesInRows() {
		return chartImpl.isSeriesInRows();
	}

	/**
	 * Sets whether it is a 3d or 2d chart.
	 */
	public void set3Dimensional(boolean threeD) throws Exception {
		chartImpl.getChartModel().set3Dimensional(threeD);
	}

	/**
	 * indicates whether it is a 3d or 2d chart
	 */
	public boolean is3Dimensional() throws Exception {
		return chartImpl.getChartModel().is3Dimensional();
	}

	/**
	 * Returns the chart title formatting object.
	 *
	 * @return the <code>ChartFormat</code> object
	 * @see #setTitleFormat(ChartFormat)
	 */
	public ChartFormat getTitleFormat() {
		return new ChartFormat(chartImpl.getChartModel().getChartTitleFormat());
	}

	/**
	 * Sets the chart title format.
	 * @param titleFormat the format info
	 * @see #getTitleFormat()
	 */
	public void setTitleFormat(ChartFormat titleFormat) throws Exception {
		chartImpl.getChartModel().setChartTitleFormat(titleFormat.getDelegate());
	}

	/**
	 * Returns the plot format object.
	 *
	 * @return the <code>ChartFormat</code> object
	 * @see #setPlotFormat(ChartFormat)
	 */
	public ChartFormat getPlotFormat() {
		return new ChartFormat(chartImpl.getChartModel().getPlotFormat());
	}

	/**
	 * Sets the plot format.
	 * @param plotFormat the format info
	 * @see #getPlotFormat()
	 */
	public void setPlotFormat(ChartFormat plotFormat) throws Exception {
		chartImpl.getChartModel().setPlotFormat(plotFormat.getDelegate());
	}

	/**
	 * Returns the chart legend formatting object.
	 *
	 * @return the <code>ChartFormat</code> object
	 * @see #setLegendFormat(ChartFormat)
	 */
	public ChartFormat getLegendFormat() {
		return new ChartFormat(chartImpl.getChartModel().getLegendFormat());
	}

	/**
	 * Sets the legend format.
	 * @param legendFormat the format info
	 * @see #getLegendFormat()
	 */
	public void setLegendFormat(ChartFormat legendFormat) throws Exception {
		chartImpl.getChartModel().setLegendFormat(legendFormat.getDelegate());
	}

	/**
	 * Returns the format of the series.
	 *
	 * @param seriesIndex the index of the series
	 * @return the <code>ChartFormat</code> object
	 * @see #setSeriesFormat(int, ChartFormat)
	 */
	public ChartFormat getSeriesFormat(int seriesIndex) throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getSeriesFormat(seriesIndex));
	}

	/**
	 * Sets the format of the series.
	 * @param seriesIndex the index of the series
	 * @param seriesFormat the format info
	 * @see #getSeriesFormat(int)
	 */
	public void setSeriesFormat(int seriesIndex, ChartFormat seriesFormat) throws Exception {
		chartImpl.getChartModel().setSeriesFormat(seriesIndex, seriesFormat.getDelegate());
	}

	/**
	 * Returns the axis format object.
	 *
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @return the <code>ChartFormat</code> object
	 * @see #setAxisFormat(int, int,ChartFormat)
	 */
	public ChartFormat getAxisFormat(int axisId, int axisType) throws Exception {
		// axisId is narrowed to short. Only values in the short range carry over unchanged.
		return new ChartFormat(chartImpl.getChartModel().getAxisFormat((short)axisId, axisType));
	}

	/**
	 * Sets the axis format.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @param axisFormat the format info
	 * @see #getAxisFormat(int, int)
	 */
	public void setAxisFormat(int axisId, int axisType, ChartFormat axisFormat) throws Exception {
		chartImpl.getChartModel().setAxisFormat((short)axisId, axisType, axisFormat.getDelegate());
	}

	/**
	 * returns the format of an axis title
	 * 
	 * @param axisId the type of the axis
	 * @param axisType the index of the axis 
	 */
	public ChartFormat getAxisTitleFormat(short axisId, int axisType) throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getAxisTitleFormat(axisId, axisType));
	}

	/**
	 * sets the format object for the axis title
	 * 
	 * @param axisId the type of the axis
	 * @param axisType the index of the axis 
	 * @param axisTitleFormat format object containing the format of the axis title
	 */
	public void setAxisTitleFormat(short axisId, int axisType, ChartFormat axisTitleFormat) throws Exception {
		chartImpl.getChartModel().setAxisTitleFormat(axisId, axisType, axisTitleFormat.getDelegate());
	}

	/**
	 * returns the format of the chart
	 */
	public ChartFormat getChartFormat() {
		return new ChartFormat(chartImpl.getChartModel().getChartFormat());
	}

	/**
	 * sets the format object for the chart
	 * 
	 * @param chartFormat format object containing the format of the chart
	 */
	public void setChartFormat(ChartFormat chartFormat) throws Exception {
		chartImpl.getChartModel().setChartFormat(chartFormat.getDelegate());
	}

	/**
	 * Returns the major grid format object. For x, y, and z axis formats, provide
	 * the respective <code>XAxis</code>, <code>YAxis</code>, and
	 * <code>ZAxis</code> arguments.
	 *
	 * @param gridsOwner the axis that owns the major gridlines
	 * @param index the index of the axis
	 * @return the <code>ChartFormat</code> object
	 */
	public ChartFormat getMajorGridFormat(short gridsOwner, int index) throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getMajorGridFormat(gridsOwner, index));
	}

	/**
	 * Sets the major grid format.
	 * @param gridsOwner the axis that owns the major gridlines
	 * @param index the index of the axis
	 * @param majorGridFormat the format info
	 * @see #getMajorGridFormat(short, int)
	 */
	public void setMajorGridFormat(short gridsOwner, int index, ChartFormat majorGridFormat)
			throws Exception {
		chartImpl.getChartModel().setMajorGridFormat(gridsOwner, index, majorGridFormat.getDelegate());
	}

	/**
	 * Returns the minor grid format object. For supported values of the
	 * <code>gridsOwner</code> argument see
	 * <code>getMajorGridFormat(short, int)</code>.
	 *
	 * @param gridsOwner the axis that owns the minor gridlines
	 * @param index the index of the axis
	 * @return the <code>ChartFormat</code> object
	 */
	public ChartFormat getMinorGridFormat(short gridsOwner, int index) throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getMinorGridFormat(gridsOwner, index));
	}

	/**
	 * Sets the minor grid format. For supported values of the gridsOwner
	 * argument see <code>setMajorGridFormat(short, int, ChartFormat)</code>.
	 *
	 * @param gridsOwner the axis that owns the minor gridlines
	 * @param index the index of the axis
	 * @param minorGridFormat the format info
	 * @see #getMinorGridFormat(short, int)
	 */
	public void setMinorGridFormat(short gridsOwner, int index, ChartFormat minorGridFormat)
			throws Exception {
		chartImpl.getChartModel().setMinorGridFormat(gridsOwner, index, minorGridFormat.getDelegate());
	}

	/**
	 * returns the number of y axis
	 * 
	 * @return the number of y axis
	 */
	public int getYAxisCount() {
		return chartImpl.getChartModel().getYAxisCount();
	}

	/**
	 * Sets the number of y axis
	 * 
	 * @param yAxisCount 1 or 2 for 2 y axis
	 * @see #getYAxisCount()
	 */
	public void setYAxisCount(int yAxisCount) throws Exception {
		chartImpl.getChartModel().setYAxisCount(yAxisCount);
	}

	/**
	 * Indicates whether the plot is stacked.
	 * @return if <code>true</code> the plot is stacked, otherwise not stacked
	 * @see #setPlotStacked(boolean)
	 */
	public boolean isPlotStacked() {
		return chartImpl.getChartModel().isPlotStacked();
	}

	/**
	 * Sets whether the plot is stacked.
	 * @param plotStacked if <code>true</code> the plot is stacked, otherwise not stacked
	 * @see #isPlotStacked()
	 */
	public void setPlotStacked(boolean plotStacked) {
		chartImpl.getChartModel().setPlotStacked(plotStacked);
	}

	/**
	 * Return the gap width between the series categories as a percentage of the size of one bar.
	 * One bar is 100%.
	 *
	 * @return the ratio as a percent integer value
	 * @see #setBarGapRatio(int)
	 */
	public int getBarGapRatio() {
		return chartImpl.getChartModel().getBarGapRatio();
	}

	/**
	 * Sets the gap width between the data series categories as a percentage of the size of one bar.
	 * One bar is 100%.
	 * @param barGapRatio specifies the ratio as a percent integer value
	 * @see #getBarGapRatio()
	 */
	public void setBarGapRatio(int barGapRatio) throws Exception {
		chartImpl.getChartModel().setBarGapRatio(barGapRatio);
	}

	/**
	 * Returns the distance of the pie slices from the center of the pie chart
	 * as a percentage of the pie radius.
	 * @return the explosion percent
	 * @see #setExplosion(int)
	 */
	public int getExplosion() {
		return chartImpl.getChartModel().getExplosion();
	}

	/**
	 * Sets the distance of the pie slices from the center of the pie chart
	 * in percent.
	 * @param explosion the explosion percent
	 * @see #getExplosion()
	 */
	public void setExplosion(int explosion) throws Exception {
		chartImpl.getChartModel().setExplosion(explosion);
	}

	/**
	 * Returns the series data labels format object.
	 *
	 * @param seriesIndex the index of the series
	 * @return the <code>ChartFormat</code> object
	 * @see #setDataLabelFormat(int,ChartFormat)
	 */
	public ChartFormat getDataLabelFormat(int seriesIndex) throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getDataLabelFormat(seriesIndex));
	}

	/**
	 * Sets the series data labels format.
	 * @param seriesIndex the index of the series
	 * @param dataLabelFormat the format info
	 * @see #getDataLabelFormat(int)
	 */
	public void setDataLabelFormat(int seriesIndex, ChartFormat dataLabelFormat) throws Exception {
		chartImpl.getChartModel().setDataLabelFormat(seriesIndex, dataLabelFormat.getDelegate());
	}

	/**
	 * Return the data point data labels format object.
	 *
	 * @param seriesIndex the index of the series
	 * @param pointIndex the index of the value in a specific series. Starts with 0.
	 * @return the <code>ChartFormat</code> object
	 * @see #setDataLabelFormat(int, int, ChartFormat)
	 */
	public ChartFormat getDataLabelFormat(int seriesIndex, int pointIndex) throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getDataLabelFormat(seriesIndex, pointIndex));
	}

	/**
	 * Sets the data point data labels format.
	 * @param seriesIndex the index of the series
	 * @param pointIndex the index of the value in the series. Starts with 0.
	 * @param dataLabelFormat the format info
	 * @see #getDataLabelFormat(int, int)
	 */
	public void setDataLabelFormat(int seriesIndex, int pointIndex, ChartFormat dataLabelFormat)
			throws Exception {
		chartImpl.getChartModel().setDataLabelFormat(seriesIndex, pointIndex, dataLabelFormat.getDelegate());
	}

	/**
	 * Return the DropLines format object.
	 * @return the <code>ChartFormat</code> object
	 * @see #setDropLinesFormat(ChartFormat)
	 */
	public ChartFormat getDropLinesFormat() {
		return new ChartFormat(chartImpl.getChartModel().getDropLinesFormat());
	}

	/**
	 * Sets the DropLines format.
	 * @param dropLinesFormat the format info
	 * @see #getDropLinesFormat()
	 */
	public void setDropLinesFormat(ChartFormat dropLinesFormat) throws Exception {
		chartImpl.getChartModel().setDropLinesFormat(dropLinesFormat.getDelegate());
	}

	/**
	 * Indicates whether the drop lines are visible or not.
	 * @return if <code>true</code> the drop lines are visible, otherwise hidden
	 * @see #setDropLinesVisible(boolean)
	 */
	public boolean isDropLinesVisible() {
		return chartImpl.getChartModel().isDropLinesVisible();
	}

	/**
	 * Sets whether the drop lines are visible.
	 * @param dropLinesVisible if <code>true</code> the drop lines are visible, otherwise hidden
	 * @see #isDropLinesVisible()
	 */
	public void setDropLinesVisible(boolean dropLinesVisible) {
		chartImpl.getChartModel().setDropLinesVisible(dropLinesVisible);
	}

	/**
	 * Indicates whether the legend is visible or not.
	 * @return if <code>true</code> the legend is visible, otherwise hidden
	 * @see #setLegendVisible(boolean)
	 */
	public boolean isLegendVisible() {
		return chartImpl.getChartModel().isLegendVisible();
	}

	/**
	 * Sets whether the legend is visible or not.
	 * @param visible if <code>true</code> the legend is visible, otherwise hidden
	 * @see #isLegendVisible()
	 */
	public void setLegendVisible(boolean visible) {
		chartImpl.getChartModel().setLegendVisible(visible);
	}

	/**
	 * Indicates whether the y-axis MajorGridlines is visible or not.
	 * @return if <code>true</code> the MajorGridlines is visible, otherwise hidden
	 * @see #setMajorGridVisible(boolean)
	 */
	public boolean isMajorGridVisible() throws Exception {
		return chartImpl.getChartModel().isMajorGridVisible();
	}

	/**
	 * Sets whether the y-axis MajorGridlines is visible or not.
	 * @param majorGridOn if <code>true</code> the MajorGridlines is visible, otherwise hidden
	 * @see #isMajorGridVisible()
	 */
	public void setMajorGridVisible(boolean majorGridOn) throws Exception {
		chartImpl.getChartModel().setMajorGridVisible(majorGridOn);
	}

	/**
	 * Indicates whether the MajorGridlines for the specified axis is visible or not.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @return if <code>true</code> the MajorGridlines is visible, otherwise hidden
	 * @see #setMajorGridVisible(short, int, boolean)
	 */
	public boolean isMajorGridVisible(short axisId, int axisType) throws Exception {
		return chartImpl.getChartModel().isMajorGridVisible(axisId, axisType);
	}

	/**
	 * Sets whether the MajorGridlines for the specified axis is visible or not.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @param majorGridOn if <code>true</code> the MajorGridlines is visible, otherwise hidden
	 * @see #isMajorGridVisible(short, int)
	 */
	public void setMajorGridVisible(short axisId, int axisType, boolean majorGridOn)
			throws Exception {
		chartImpl.getChartModel().setMajorGridVisible(axisId, axisType, majorGridOn);
	}

	/**
	 * Indicates whether the y-axis MinorGridlines is visible or not.
	 * @return if <code>true</code> the MinorGridlines is visible, otherwise hidden
	 * @see #setMinorGridVisible(boolean)
	 */
	public boolean isMinorGridVisible() throws Exception {
		return chartImpl.getChartModel().isMinorGridVisible();
	}

	/**
	 * Sets whether the y-axis MinorGridlines is visible or not.
	 * @param minorGridOn if <code>true</code> the MinorGridlines is visible, otherwise hidden
	 * @see #isMinorGridVisible()
	 */
	public void setMinorGridVisible(boolean minorGridOn) throws Exception {
		chartImpl.getChartModel().setMinorGridVisible(minorGridOn);
	}

	/**
	 * Indicates whether the MinorGridlines for the specified axis is visible or not.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @return if <code>true</code> the MinorGridlines is visible, otherwise hidden
	 * @see #setMinorGridVisible(short, int, boolean)
	 */
	public boolean isMinorGridVisible(short axisId, int axisType) throws Exception {
		return chartImpl.getChartModel().isMinorGridVisible(axisId, axisType);
	}

	/**
	 * Sets whether the MinorGridlines for the specified axis is visible or not.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisType the index of the axis
	 * @param minorGridOn if <code>true</code> the MinorGridlines is visible, otherwise hidden
	 * @see #isMinorGridVisible(short, int)
	 */
	public void setMinorGridVisible(short axisId, int axisType, boolean minorGridOn)
			throws Exception {
		chartImpl.getChartModel().setMinorGridVisible(axisId, axisType, minorGridOn);
	}

	/**
	 * Return the axis length ratio. Axis length ratio specifies
	 * the ratio between length of the category axis and the length of the value axis.
	 *
	 * @return the ratio as a percent integer value
	 * @see #setAxisLengthRatio(int)
	 */
	public int getAxisLengthRatio() throws Exception {
		return chartImpl.getChartModel().getAxisLengthRatio();
	}

	/**
	 * Sets the axis length ratio of the length between category axis and value axis.
	 *
	 * @param ratio specifies the ratio as a percent integer value
	 * @see #getAxisLengthRatio()
	 */
	public void setAxisLengthRatio(int ratio) throws Exception {
		chartImpl.getChartModel().setAxisLengthRatio(ratio);
	}

	/**
	 * Returns the axisLengthRatio of the specified axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setAxisLengthRatio(short, int, int)
	 */
	public int getAxisLengthRatio(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().getAxisLengthRatio(axisId, axisIndex);
	}

	/**
	 * Sets the axisLengthRatio of the specified axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param ratio the value
	 * @see #getAxisLengthRatio(short, int)
	 */
	public void setAxisLengthRatio(short axisId, int axisIndex, int ratio) throws Exception {
		chartImpl.getChartModel().setAxisLengthRatio(axisId, axisIndex, ratio);
	}

	/**
	 * Returns the scale type for the XAxis.
	 */
	public short getAxisScaleType() throws Exception {
		return chartImpl.getChartModel().getAxisScaleType();
	}

	/**
	 * Set the scale type for the XAxis.
	 * @param axisScaleType one of CategoryScale, ValueScale, TimeScale
	 * @see #getAxisScaleType()
	 */
	public void setAxisScaleType(short axisScaleType) throws Exception {
		chartImpl.getChartModel().setAxisScaleType(axisScaleType);
	}

	/**
	 * Returns the scale type for the specified axis.
	 */
	public short getAxisScaleType(short axis, int position) throws Exception {
		return chartImpl.getChartModel().getAxisScaleType(axis, position);
	}

	/**
	 * Sets the scale type for the specified axis.
	 */
	public void setAxisScaleType(short axis, int position, short type)
			throws Exception {
		chartImpl.getChartModel().setAxisScaleType(axis, position, type);
	}

	/**
	 * Indicates whether the XAxis is visible or not.
	 * @return if <code>true</code> the XAxis is visible, otherwise hidden
	 * @see #setAxisVisible(boolean)
	 */
	public boolean isAxisVisible() throws Exception {
		return chartImpl.getChartModel().isAxisVisible();
	}

	/**
	 * Sets whether the XAxis is visible or not.
	 * @param visible if <code>true</code> the XAxis is visible, otherwise hidden
	 * @see #isAxisVisible()
	 */
	public void setAxisVisible(boolean visible) throws Exception {
		chartImpl.getChartModel().setAxisVisible(visible);
	}

	/**
	 * Indicates whether the specified axis is visible or not.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @return if <code>true</code> the axis is visible, otherwise hidden
	 * @see #setAxisVisible(short, int, boolean)
	 */
	public boolean isAxisVisible(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().isAxisVisible(axisId, axisIndex);
	}

	/**
	 * Sets whether the specified axis is visible or not.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param visible if <code>true</code> the axis is visible, otherwise hidden
	 * @see #isAxisVisible(short, int)
	 */
	public void setAxisVisible(short axisId, int axisIndex, boolean visible) throws Exception {
		chartImpl.getChartModel().setAxisVisible(axisId, axisIndex, visible);
	}

	/**
	 * Returns the chart subtype.
	 *
	 * @return one of short_types
	 * @see #setSeriesType(short)
	 */
	public short getSeriesType() throws Exception {
		return chartImpl.getChartModel().getSeriesType();
	}

	/**
	 * Sets the chart subtype.
	 *
	 * @param seriesType one of short_types
	 * @see #getSeriesType()
	 */
	public void setSeriesType(short seriesType) throws Exception {
		chartImpl.getChartModel().setSeriesType(seriesType);
	}

	/**
	 * Returns the chart subtype for the specified series, used in combination charts.
	 * @param seriesIndex the series index
	 * @return one of short_types
	 * @see #setSeriesType(int, short)
	 */
	public short getSeriesType(int seriesIndex) throws Exception {
		return chartImpl.getChartModel().getSeriesType(seriesIndex);
	}

	/**
	 * Sets the chart subtype for the specified series, used in combination charts.
	 * @param seriesIndex the series index
	 * @param seriesType the chart subtype
	 * @see #getSeriesType(int)
	 */
	public void setSeriesType(int seriesIndex, short seriesType)
			throws Exception {
		chartImpl.getChartModel().setSeriesType(seriesIndex, seriesType);
	}

	/**
	 * Returns the data label for the specified data point.
	 * @param seriesIndex the series index
	 * @param dataPointIndex the data point index
	 * @return the label text
	 * @see #setDataLabelText(int,int,String,boolean)
	 */
	public String getDataLabelText(int seriesIndex, int dataPointIndex) throws Exception {
		return chartImpl.getChartModel().getDataLabelText(seriesIndex, dataPointIndex);
	}

	/**
	 * Sets the data label for the specified data point.
	 * @param seriesIndex the series index
	 * @param box index of the data point box whose label will be edited
	 * @param plainText the data label text
	 * @param createNew <code>true<b></b></code> forces the editor
             * to create a new data point record
             * if one does not exist yet
	 * @see #getDataLabelText(int,int)
	 */
	public void setDataLabelText(int seriesIndex, int box, String plainText, boolean createNew)
			throws Exception {
		chartImpl.getChartModel().setDataLabelText(seriesIndex, box, plainText, createNew);
	}

	/**
	 * Sets the index of the y axis to which to relate the series.
	 * @param seriesIndex the series index
	 * @param axisTypeIndex the index of the axis
	 */
	public void setSeriesYAxisIndex(int seriesIndex, int axisTypeIndex) throws Exception {
		chartImpl.getChartModel().setSeriesYAxisIndex(seriesIndex, axisTypeIndex);
	}

	/**
	 * Return the point count of the specified series.
	 * @param seriesIndex the index of the series to be retrieved
	 * @return the number of points
	 * @see #getDataPointFormat(int,int)
	 */
	public int getDataPointCount(int seriesIndex) throws Exception {
		return chartImpl.getChartModel().getDataPointCount(seriesIndex);
	}

	/**
	 * Return the format object for the data points.
	 * @param seriesIndex the index of the series to be retrieved
	 * @param pointIndex the index of the data point to be retrieved
	 * @return the format object
	 * @see #setDataPointFormat(int,int,ChartFormat)
	 */
	public ChartFormat getDataPointFormat(int seriesIndex, int pointIndex)
			throws Exception {
		return new ChartFormat(chartImpl.getChartModel().getDataPointFormat(seriesIndex, pointIndex));
	}

	/**
	 * Sets the format object for the specified data points.
	 * @param seriesIndex the index of the series to be edited
	 * @param startPoint first point that will be affected
	 * @param format the format object
	 * @see #getDataPointFormat(int,int)
	 */
	public void setDataPointFormat(int seriesIndex, int startPoint, ChartFormat format)
			throws Exception {
		chartImpl.getChartModel().setDataPointFormat(seriesIndex, startPoint, format.getDelegate());
	}

	/**
	 * Returns legend position.
	 *
	 * @return one of the LegendPlacement values
	 * @see #setLegendPosition(short)
	 */
	public short getLegendPosition() {
		return chartImpl.getChartModel().getLegendPlacement();
	}

	/**
	 * Sets the legend position for the specified chart.
	 * @param chartLegend one of the Bottom, Corner, Top, Right, NotDocked, TopRightCorner, 
	 *        BottomRightCorner, TopLeftCorner, BottomLeftCorner
	 * @see #getLegendPosition()
	 */
	public void setLegendPosition(short chartLegend) throws Exception {
		chartImpl.getChartModel().setLegendPlacement(chartLegend);
	}

	/**
	 * Sets whether the bars are stacked.
	 * @param seriesIndex the series index of a bar group
	 * @param stacked if <code>true</code> the plot is stacked, otherwise not stacked
	 * @see #isPlotStacked()
	 */
	public void setPlotGroupStack(int seriesIndex, boolean stacked) throws Exception {
		// Stacking is set on the plot group that holds this series, so it affects every series in
		// that group.
		chartImpl.getChart().getSeriesAPI(seriesIndex).getPlotGroup().setStacked(stacked);
	}

	/**
	 * Returns the amount of displacement of the specified pie slice from the center of the pie
	 * of the first series.
	 *
	 * @return the explosion percent value
	 * @see #setPieExplosion(int,int)
	 */
	public int getPieExplosion(int pointIndex) throws Exception {
		// The first series (index 0) is always used, since a pie chart shows one series.
		return chartImpl.getChartModel().getDataPointExplosion(0, pointIndex);
	}

	/**
	 * Set the amount of displacement of the specified pie slice from the center of the pie
	 * of the first series.
	 * @param pointIndex pie data point index
	 * @param explosion the explosion percent
	 * @see #getPieExplosion(int)
	 */
	public void setPieExplosion(int pointIndex, int explosion) throws Exception {
		chartImpl.getChartModel().setDataPointExplosion(0, pointIndex, explosion);
	}

	/**
	 * Returns a boolean indicating whether a Y axis has a logarithmic scale. This method
	 * currently only works for the 1st number|value axis.
	 *
	 * @see #setLogScale(boolean)
	 */
	public boolean isLogScale() throws Exception {
		// Axis 1 is the y axis and index 0 is its first instance, so only the primary value axis
		// is checked.
		return chartImpl.getChartModel().isAxisScaleLogarithmic((short) 1, 0); //YAxis, 0
	}

	/**
	 * Set a Y axis to a logarithmic scale. This method currently only deals with the 1st number|value axis.
	 *
	 * @param logScaleOn
	 *            if true, make the scale logarithmic
	 * @see #isLogScale()
	 */
	public void setLogScale(boolean logScaleOn) throws Exception {
		// Only the primary y axis is changed.
		chartImpl.getChartModel().setAxisScaleLogarithmic((short) 1, 0, logScaleOn); //YAxis, 0
	}

	/**
	 * Sets up the error bars of a data series whose values come from a formula.
	 * @param seriesIdx the series index
	 * @param xErrorBars selects the x-error bars if <code>true</code>, otherwise the y-error bars
	 * @param type bit 1 and/or bit 2 selecting the error bars to configure
	 * @param showCap <code>true</code> to make the error bars visible
	 * @param formulaRange the source formula
	 */
	public void setErrorBars(int seriesIdx, boolean xErrorBars, int type /**XType/YType*/,
			boolean showCap, String formulaRange) throws Exception {
		ChartObject2 co = this.chartImpl;
		Chart2 chart = co.getChart();
		Sheet sheet = co.m_sheet;
		Workbook w = (Workbook) sheet.getBook();
		// The formula is parsed relative to this chart's sheet at row 0, column 0, using the
		// workbook's basic locale. Every selected error bar shares the resulting formula object.
		ResolvableFormula rf = w.getCalcEngine().parse(formulaRange, w,
				sheet, 0, 0, 3211264, null, w.getGroup().getBasicLocaleInfo());
		// Bit 1 and bit 2 are handled independently, so type 3 configures both bars of the chosen
		// axis, and type 0 configures nothing.
		if ((type & 1) != 0) {
			// The error-bar type code is the selected bit (1 or 2), plus 2 for y-error bars. So x
			// gives 1 or 2 and y gives 3 or 4.
			ErrorBar eb = chart.getSeriesAPI(seriesIdx)
					.getErrorBarsFromType((short) ((type & 1) + (xErrorBars ? 0 : 2)));
			eb.calcformula = rf;
			// Source 4 marks the error values as coming from the formula set just above.
			eb.setSource((short) 4);
			eb.setVisible(showCap);

		}
		// Bit 2 adds 2 to the base code, giving 2 for x or 4 for y.
		if ((type & 2) != 0) {
			ErrorBar eb = chart.getSeriesAPI(seriesIdx)
					.getErrorBarsFromType((short) ((type & 2) + (xErrorBars ? 0 : 2)));
			eb.calcformula = rf;
			eb.setSource((short) 4);
			eb.setVisible(showCap);
		}

	}

	/**
	 * Sets up the error bars of a data series.
	 * @param seriesIdx the series index
	 * @param xErrorBars if <code>true<b></b></code>,
             * the x-error bars, which correspond to the cats (categories, series names, x)
             * axis of the chart will be set, otherwise the y-error bars will be configured
	 * @param type bit 1 and/or bit 2 selecting the error bars to configure
	 * @param showCap <code>true<b></b></code> to show the error bars, <code>false<b></b></code> 
             * to hide them
	 * @param source the source type of the error values
	 * @param value the error value
	 */
	public void setErrorBars(int seriesIdx, boolean xErrorBars, int type /**XType/YType*/,
			boolean showCap, int source,
			int value/**see source*/) throws Exception {
		Chart2 chart = this.chartImpl.getChart();
		// This uses the same type-code mapping as the formula overload: the bit value plus 2 for
		// y-error bars.
		if ((type & 1) != 0) {
			ErrorBar eb = chart.getSeriesAPI(seriesIdx)
					.getErrorBarsFromType((short) ((type & 1) + (xErrorBars ? 0 : 2)));
			configureErrorBar(eb, showCap, source, value);
		}
		if ((type & 2) != 0) {
			ErrorBar eb = chart.getSeriesAPI(seriesIdx)
					.getErrorBarsFromType((short) ((type & 2) + (xErrorBars ? 0 : 2)));
			configureErrorBar(eb, showCap, source, value);
		}
	}

	/**
	 * The visibility flag, the source and the value are applied in this order to a single error
	 * bar. Source is narrowed to short.
	 */
	private void configureErrorBar(ErrorBar eb, boolean caps, int source, int value) throws Exception {
		eb.setVisible(caps);
		eb.setSource((short) source);
		eb.setValue(value);
	}

	/**
	 * Smoothes out the line that connects the data points of a specified series.
	 * @param seriesIdx the series index
	 */
	public void setSeriesSmoothedLine(int seriesIdx) throws Exception {
		this.chartImpl.getChart().getSeriesAPI(seriesIdx).setSmoothedLine(true);
	}

	/**
	 * Returns the smooth line information.
	 * @param seriesIdx the series index
	 * @see #setSeriesSmoothedLine(int, boolean)
	 */
	public boolean isSeriesSmoothedLine(int seriesIdx) throws Exception {
		return this.chartImpl.getChart().getSeriesAPI(seriesIdx).isSmoothedLine();
	}

	/**
	 * Smoothes out the line that connects the data points of a specified series.
	 * @param seriesIdx the series index
	 * @param b <code>true<b></b></code> to smooth the line, <code>false<b></b></code> otherwise
	 * @see #isSeriesSmoothedLine(int)
	 */
	public void setSeriesSmoothedLine(int seriesIdx, boolean b) throws Exception {
		this.chartImpl.getChart().getSeriesAPI(seriesIdx).setSmoothedLine(b);
	}

	/**
	 * Configures an axes maximum value to be set automatically.
	 */
	public void setAutoMaximumScale(short axisType, int axisIdx, boolean b) throws Exception {
		chartImpl.getChartModel().setAxisScaleAutoMaximum(axisType, axisIdx, b);
	}

	/**
	 * Configures an axes minimum value to be set automatically.
	 */
	public void setAutoMinimumScale(short axisType, int axisIdx, boolean b) throws Exception {
		chartImpl.getChartModel().setAxisScaleAutoMinimum(axisType, axisIdx, b);
	}

	/**
	 * Sets the minimum and maximum axis values.
	 */
	public void setScaleValueRange(short axisType, int axisIdx, double min, double max) throws Exception {
		chartImpl.getChartModel().setAxisScaleValueRange(axisType, axisIdx, min, max);
	}

	/**
	 * Sets the data value where another axis crosses this axis. This value
	 * applies for the axis specified by <b>axisIdx</b> and <b>axisType</b>.
	 * 
	 * @param axisType
	 *            the axis type / ChartShape.XAxis, ChartShape.YAxis, or ChartShape.ZAxis
	 * @param axisIdx
	 *            the axis index
	 * @param axisAutoCross
	 *            <code>true</code> to reset the property to automatic crossing
	 * @param crossValue
	 *            the value at which the axis should be crossed
	 */
	public void setAxisScaleCrosses(short axisType, int axisIdx, boolean axisAutoCross,
			double crossValue) throws Exception {
		chartImpl.getChartModel().setAxisScaleIntersection(axisType, axisIdx, crossValue, axisAutoCross);
	}

	/**
	 * Retrieves the value where another axis crosses this axis.
	 * 
	 * @param axisType
	 *            the axis type / ChartShape.XAxis, ChartShape.YAxis, or ChartShape.ZAxis
	 * @param axisIdx
	 *            the axis index
	 * @return the value at which the other axis crosses the specified axis
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public double getAxisScaleCrosses(short axisType, int axisIdx) throws Exception {
		return chartImpl.getChartModel().getAxisScaleIntersection(axisType, axisIdx);
	}

	/**
	 * Indicates whether the axis crosses at an automatically determined value.
	 */
	public boolean isAxisScaleCrossAuto(short axisType, int axisIdx) throws Exception {
		return chartImpl.getChartModel().isAxisScaleAutomaticIntersection(axisType, axisIdx);
	}

	/**
	 * Indicates whether the axis crosses at the maximum value of a numeric axis.
	 */
	public boolean isAxisScaleCrossMax(short axisType, int axisIdx) throws Exception {
		return chartImpl.getChartModel().isAxisScaleCrossMax(axisType, axisIdx);
	}

	/**
	 * Sets whether the axis crosses at the maximum value of a numeric axis.
	 */
	public void setAxisScaleCrossMax(short axisType, int axisIdx, boolean b) throws Exception {
		chartImpl.getChartModel().setAxisScaleCrossMax(axisType, axisIdx, b);
	}

	/**
	 * Indicates whether the axis crosses at the minimum value of a numeric axis.
	 */
	public boolean isAxisScaleCrossMin(short axisType, int axisIdx) throws Exception {
		// This is read directly from the axis scale rather than through the chart model, unlike
		// the other cross getters.
		return chartImpl.getChart().getAxisAPI(axisType, axisIdx).getScale().m_bCrossMin;
	}

	/**
	 * Sets whether the axis crosses at the minimum value of a numeric axis.
	 */
	public void setAxisScaleCrossMin(short axisType, int axisIdx, boolean b) throws Exception {
		// This writes the field directly. No model setter is called.
		chartImpl.getChart().getAxisAPI(axisType, axisIdx).getScale().m_bCrossMin = b;
	}

	/**
	 * Retrieves whether value axis crosses between categories.
	 */
	public boolean isCategoryScaleCrossBetween() throws Exception {
		// CategoryScale is 0, the same value as XAxis, so this reads the first x axis.
		return chartImpl.getChartModel().isAxisScaleCrossBetween(CategoryScale, 0);
	}

	/**
	 * Sets whether value axis crosses between categories.
	 */
	public void setCategoryScaleCrossBetween(boolean betweenCategory) throws Exception {
		chartImpl.getChartModel().setAxisScaleCrossBetween(CategoryScale, 0, betweenCategory);
	}

	/**
	 * Writes the Chart visual representation into the passed in OutputStream. This method
	 * renders the Chart and produces the PNG image.
	 *
	 * @param book WorkBook the shape belongs to
	 * @param output OutputStream to write the image to.
	 */
	public void writeChartAsPNG(WorkBook book, OutputStream output) throws Exception {
		ChartObject object = (ChartObject) grObject;
		// As before printing, a pending recalculation runs first: its end lets the chart take up
		// the cells changed since it last read them.
		Workbook workbook = object.getFcChartImpl().m_sheet.m_book;
		workbook.getLock();
		try {
			workbook.checkRecalc(true);
		} finally {
			workbook.releaseLock();
		}

		Rectangle bounds = new Rectangle();
		Bounds pos = object.getPos();
		// The object's anchor is converted to a pixel rectangle in the given workbook. The
		// rendered size comes from this rectangle.
		book.objectPosToPixels(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2(), bounds);

		// The render context is created once, sized to the chart, and reused on later calls.
		if (context == null) {
			context = ChartPane.create(
					object.getFcChartImpl().getChart(), bounds.width, bounds.height);
		} else {
			// On later calls the size is scaled by screen resolution over 100. For example, a
			// resolution of 96 and a width of 200 give 96 * 200 / 100 = 192. Integer division
			// truncates the result.
			int res = RenderContext.getScreenResolution(context);
			Dimension dim = new Dimension(res * bounds.width / 100, res * bounds.height / 100);

			context.setPreferredSize(dim);
			context.setSize(dim);
		}
		// The image is encoded as PNG at 96 by 96.
		context.encode("png", null, output, null, 96, 96);
	}
        
	/**
	 * Indicates whether the graph is percentual or not.
	 * @return if <code>true<b></b></code> the graph is percentual.
	 * @see #setPercent(boolean)
	 */
       	public boolean isPercent() {
           return chartImpl.getChartModel().isPlotPercent();
            }

	/**
	 * Sets whether the graph is percentual.
	 * @param percent if <code>true<b></b></code> the graph is percentual.
	 * @see #isPercent()
	 */
       	public void setPercent(boolean percent) {
           chartImpl.getChartModel().setPlotPercent(percent);
            }

	/**
	 * Indicates whether each data marker in a series has a different color.
	 * @return if <code>true<b></b></code> each data marker in a series has a different color.
	 * @see #setVaryColors(boolean)
	 */
	public boolean isVaryColors() {
		return chartImpl.getChartModel().isVarySeriesColors();
	}

	/**
	 * Sets whether each data marker in a series has a different color.
	 * @param varyColors if <code>true<b></b></code> each data marker in a series has a different color.
	 * @see #isVaryColors()
	 */
	public void setVaryColors(boolean varyColors) {
		chartImpl.getChartModel().setVarySeriesColors(varyColors);
	}

	/**
	 * Return the major unit scale.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setScaleMajorUnit(short,int,double)
	 */
	public double getScaleMajorUnit(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().getAxisScaleMajorUnit(axisId, axisIndex);
	}

	/**
	 * Sets the major unit scale.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param unit the value
	 * @see #getScaleMajorUnit(short,int)
	 */
	public void setScaleMajorUnit(short axisId, int axisIndex, double unit) throws Exception {
		chartImpl.getChartModel().setAxisScaleMajorUnit(axisId, axisIndex, unit);
	}

	/**
	 * Returns the minor unit scale.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setScaleMinorUnit(short, int, double)
	 */
	public double getScaleMinorUnit(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().getAxisScaleMinorUnit(axisId, axisIndex);
	}

	/**
	 * Sets the minor unit scale.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param unit the value
	 * @see #getScaleMinorUnit(short, int)
	 */
	public void setScaleMinorUnit(short axisId, int axisIndex, double unit) throws Exception {
		chartImpl.getChartModel().setAxisScaleMinorUnit(axisId, axisIndex, unit);
	}

	/**
	 * Indicates whether the major unit scale is auto calculated.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setScaleMajorUnitAuto(short, int, boolean)
	 */
	public boolean isScaleMajorUnitAuto(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().isAxisScaleAutoMajorUnit(axisId, axisIndex);
	}

	/**
	 * Sets whether the major unit scale is auto calculated.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param majorUnitAuto if <code>true</code>, calculated, otherwise not
	 * @see #isScaleMajorUnitAuto(short, int)
	 */
	public void setScaleMajorUnitAuto(short axisId, int axisIndex, boolean majorUnitAuto)
			throws Exception {
		 chartImpl.getChartModel().setAxisScaleAutoMajorUnit(axisId, axisIndex, majorUnitAuto);
	}

	/**
	 * Indicates whether the minor unit scale is auto calculated.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setScaleMinorUnitAuto(short, int, boolean)
	 */
	public boolean isScaleMinorUnitAuto(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().isAxisScaleAutoMinorUnit(axisId, axisIndex);
	}

	/**
	 * Sets whether the minor unit scale is auto calculated.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param minorUnitAuto if <code>true</code>, calculated, otherwise not
	 * @see #isScaleMinorUnitAuto(short, int)
	 */
	public void setScaleMinorUnitAuto(short axisId, int axisIndex, boolean minorUnitAuto)
			throws Exception {
		 chartImpl.getChartModel().setAxisScaleAutoMinorUnit(axisId, axisIndex, minorUnitAuto);
	}

	/**
	 * Sets the major unit scale along with the time unit.
	 * 
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param unitType the time unit type
	 * @param unit
	 *            major unit time scale in specified units
	 * @see #setScaleMajorUnit(short,int,double)
	 */
       	public void setTimeScaleMajorUnit(int axisId, int axisIndex, int unitType, int unit) throws Exception {
           chartImpl.getChartModel().setAxisScaleMajorUnitAndInterval(
	   			(short) axisId, axisIndex, (short) unitType, unit); 
	}

	/**
	 * Sets the minor unit scale along with the time unit.
	 * 
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param unitType the time unit type
	 * @param unit minor unit time scale in specified units
	 * @see #setTimeScaleMajorUnit(int, int, int, int)
	 */
	public void setTimeScaleMinorUnit(int axisId, int axisIndex, int unitType, int unit)
			throws Exception {
		 chartImpl.getChartModel().setAxisScaleMinorUnitAndInterval(
		            (short)  axisId, axisIndex, (short) unitType, unit);			
	}

	/**
	 * Sets the value scale display unit.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param valueUnit the display unit
	 * @see #setValueScaleDisplayUnitValue(int,int,int)
	 */
	public void setValueScaleDisplayUnit(int axisId, int axisIndex, int valueUnit)
			throws Exception {
		// A display unit of 0 as the last argument means no custom value is used.
		chartImpl.getChartModel().setValueScaleDisplayUnit((short) axisId, axisIndex, (short) valueUnit, (short) 0);		
	}

	/**
	 * Sets the value scale display custom unit value.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param unitValue the custom unit value
	 * @see #setValueScaleDisplayUnit(int,int, int)
	 */
	public void setValueScaleDisplayUnitValue(int axisId, int axisIndex, int unitValue)
			throws Exception {
		// A unit type of -1 selects the custom value passed as the last argument. The int is
		// narrowed to short, so values above 32767 wrap around.
		chartImpl.getChartModel().setValueScaleDisplayUnit((short) axisId, axisIndex, (short) -1, (short) unitValue);
	}

	/**
	 * Return the tick mark frequency of an axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setAxisScaleTick(short, int, int)
	 */
	public int getAxisScaleTick(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().getAxisScaleTickFrequency(axisId, axisIndex);
	}

	/**
	 * Sets the tick mark frequency of an axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param skipNumber the tick mark frequency
	 * @see #getAxisScaleTick(short, int)
	 */
	public void setAxisScaleTick(short axisId, int axisIndex, int skipNumber) throws Exception {
		// The frequency is narrowed to short, so values outside the short range wrap around.
		chartImpl.getChartModel().setAxisScaleTickFrequency(axisId, axisIndex, (short) skipNumber);
	}

	/**
	 * Return the tick label frequency of an axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setAxisScaleLabelUnit(short, int, int)
	 */
	public int getAxisScaleLabelUnit(short axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().getAxisScaleTickLabelFrequency(axisId, axisIndex);
	}

	/**
	 * Sets the tick label frequency of an axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param labelUnit the tick label frequency
	 * @see #getAxisScaleLabelUnit(short, int)
	 */
	public void setAxisScaleLabelUnit(short axisId, int axisIndex, int labelUnit) throws Exception {
		// The frequency is narrowed to short, so values outside the short range wrap around.
		chartImpl.getChartModel().setAxisScaleTickLabelFrequency(axisId, axisIndex, (short) labelUnit);
	}

	/**
	 * Sets whether the axis is reversed.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param reverse if <code>true</code>, the axis is reversed
	 */
	public void setAxisScaleReversed(short axisId, int axisIndex, boolean reverse) throws Exception {
		chartImpl.getChartModel().setAxisScaleReversed(axisId, axisIndex, reverse);
	}

	/**
	 * Sets the angle of the first pie slice, in degrees.
	 *
	 * @param startAngle the rotation angle value
	 */
	public void setStartAngle(int startAngle) throws Exception {
		chartImpl.getChartModel().setStartAngle(startAngle);
	}

	/**
	 * sets the data label type for simple charts
	 */
	public void setDataLableType(int labelType) {
		try {
		  // types 2 and 4 show percentages
		  boolean isPercent = 
		      (labelType == 2 || labelType == 4);
       		  // The label type is applied to the plot format, so it affects the whole chart rather
       		  // than a single series. Any exception is swallowed, so an invalid type leaves the
       		  // format unchanged without any signal.
       		  ChartFormat format = new ChartFormat(chartImpl.getChartModel().getPlotFormat());
		  format.setDataLabelType((short) labelType);
		  // Percentage labels are unlinked from the source number format and use "0%". All other
		  // label types stay linked and use "General".
		  format.setLinkedToDataSource( !isPercent);
		  format.setCustomFormat(isPercent ? "0%" : "General");
		  chartImpl.getChartModel().setPlotFormat(format.getDelegate());
		} catch ( Exception e ) {
          		// ignore it
		}
	}

	/**
	 * returns the number of series in the chart
	 */
	public int getSeriesCount() {
		return chartImpl.getChartModel().getSeriesCount();
	}

	/**
	 * Returns where tick labels are placed on an axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @see #setTickLabelPosition(int, int, int)
	 */
	public short getTickLabelPosition(int axisId, int axisIndex) throws Exception {
		return chartImpl.getChartModel().getTickLabelPosition((short) axisId, axisIndex);
	}

	/**
	 * Sets where tick labels are placed on an axis.
	 * @param axisId the axis, one of XAxis, YAxis, ZAxis
	 * @param axisIndex the index of the axis
	 * @param pos one of the TickLabelPosition values
	 * @see #getTickLabelPosition(int, int)
	 */
	public void setTickLabelPosition(int axisId, int axisIndex, int pos) throws Exception {
		chartImpl.getChartModel().setTickLabelPosition((short)axisId, axisIndex, (short)pos);
	}

	/**
	 * Configures an axes minimum or maximum to be set automatically.
	 */
	public void setAxisAuto(short axisType, int axisIdx, boolean b) throws Exception {
		this.chartImpl.getChart().getAxisAPI(axisType, axisIdx).setAxisAuto(b);
	}

	/**
	 * sets the source of the chart to a Pivot Table range
	 * 
	 * @param source the pivot range providing the chart data
	 */
	public void setPivotSource(BookPivotRange source) throws Exception {
		// The chart is filled from the pivot cells first, and only then is the chart linked to the
		// pivot table.
		fillChartFromPivot(source);
		this.chartImpl.getChart().setPivotSource(source.getPivotRange());
	}

	/**
	 * Reads the pivot table cells and fills the chart with one series per row or column,
	 * whichever is fewer.
	 */
	private void fillChartFromPivot(BookPivotRange source) throws Exception {
		try {
			Sheet ps = ((PivotRangeImpl.API) source.getPivotRange()).getPivotRangeImpl().getSheet();
			PivotRange pt2 = source.getPivotRange();
			CellRange pr = pt2.getBounds();
			int firstRow = pr.getRow1();
			int lastRow = pr.getRow2();
			int firstColumn = pr.getCol1();
			int lastColumn = pr.getCol2();
			PivotFieldContainer rf = pt2.getArea(PivotRange.EArea.row);
			PivotFieldContainer cf = pt2.getArea(PivotRange.EArea.column);
			int rowFields = rf.getFieldCount();
			int colFields = cf.getFieldCount();
			// Data rows exclude the header rows: one per column field plus one more row, and the
			// last row is also left out because the count is lastRow - firstRow rather than
			// lastRow - firstRow + 1. For example, rows 0..10 with one column field give 10 - 0 -
			// 2 = 8 data rows.
			int rowCount = lastRow - firstRow - (colFields + 1);
			// Data columns exclude the leading row-label columns and, as with rows, the last
			// column of the bounds. For example, columns 0..5 with one row field give 5 - 0 - 1 =
			// 4 data columns.
			int columnCount = lastColumn - firstColumn - rowFields;
			// Row 0 holds the column headers and column 0 holds the row labels, so the data values
			// start at index [1][1]. If rowCount or columnCount comes out negative, this
			// allocation throws, and the exception reaches the caller.
			String[][] data = new String[rowCount + 1][columnCount + 1];
			for (int i = 0; i < rowCount; i++) {
				// The first data row starts below the column-field header rows and one extra row.
				int r1 = firstRow + colFields + 1;
				String rowName = "";
				// A row label is formed by joining the texts of every row-field cell with single
				// spaces. Empty cell texts add nothing, but a space is still added before the next
				// non-empty part.
				for (int ii = 0; ii < rowFields; ii++) {
					if (rowName.length() > 0)
						rowName += " ";
					String str = ps.getText(r1 + i, firstColumn + ii);
					rowName += str;
				}
				data[i + 1][0] = rowName;
			}
			for (int i = 0; i < columnCount; i++) {
				int c1 = firstColumn + rowFields;
				String colName = "";
				for (int ii = 0; ii < colFields; ii++) {
					if (colName.length() > 0)
						colName += " ";
					// Header texts are read starting one row below firstRow, one row for each
					// column field.
					String str = ps.getText(firstRow + ii + 1, c1 + i);
					colName += str;
				}
				data[0][i + 1] = colName;

			}
			for (int i = 0; i < rowCount; i++) {
				int r1 = firstRow + colFields + 1;
				for (int ii = 0; ii < columnCount; ii++) {
					String str = ps.getText(r1 + i, firstColumn + rowFields + ii);
					// Empty value cells become "0", so every entry in the array literal below is a
					// number.
					if (str.length() == 0) {
						str = "0";
					}
					data[i + 1][ii + 1] = str;
				}
			}
			// The chart is always reset to a Column chart before the pivot series are added.
			this.chartImpl.setChartType(ChartShape.Column);
			// Series follow the shorter dimension. Series are laid out in rows only when there are
			// strictly fewer rows than columns; on a tie they go by columns.
			boolean inr = rowCount < columnCount;
			// sc is min(rowCount, columnCount). The y array is sized by it, and in each branch
			// below the loop bound equals sc, so the indexes stay within range.
			int sc = rowCount > columnCount ? columnCount : rowCount;
			String[] names = new String[sc];
			String[] y = new String[sc];
			for (int i = 0; i < sc; i++) {
				if (inr) {
					names[i] = data[i + 1][0];
				} else {
					names[i] = data[0][i + 1];

				}
			}
			if (inr) {
				for (int i = 0; i < rowCount; i++) {
					// Each series' values are built as an array literal, for example "{1,2,0}",
					// one entry per column of that row.
					y[i] = "{";
					for (int ii = 0; ii < columnCount; ii++) {
						y[i] += data[i + 1][ii + 1];
						if (ii < columnCount - 1) {
							y[i] += ",";
						}
					}
					y[i] += "}";
				}
			} else {
				// Each series' values are built as an array literal, one entry per row of that
				// column.
				for (int i = 0; i < columnCount; i++) {
					y[i] = "{";
					for (int ii = 0; ii < rowCount; ii++) {
						y[i] += data[ii + 1][i + 1];
						if (ii < rowCount - 1) {
							y[i] += ",";
						}
					}
					y[i] += "}";
				}
			}
			// The categories are the headers of the other dimension, quoted as strings, for
			// example {"Q1","Q2"}. Quotes in the header texts are doubled.
			String wr = "{";
			if (inr) {
				for (int i = 0; i < columnCount; i++) {
					wr += "\"" + data[0][i + 1].replace("\"", "\"\"") + "\"";
					if (i < columnCount - 1) {
						wr += ",";
					}
				}
				wr += "}";
			} else {
				for (int i = 0; i < rowCount; i++) {
					wr += "\"" + data[i + 1][0].replace("\"", "\"\"") + "\"";
					if (i < rowCount - 1) {
						wr += ",";
					}
				}
				wr += "}";
			}
			RangeChartData ran = this.chartImpl.getRangeData();
			// Each series gets its name and its values by index. The same category literal is set
			// again for every series.
			for (int i = 0; i < sc; i++) {
				this.chartImpl.addSeries();
				ran.setSeriesNameEntry(i, names[i]);
				ran.setSeriesYValueEntry(i, y[i]);
				// Each pass sets the shared category entry to the same value, so the result does
				// not depend on how many series there are.
				ran.setCategoryEntry(wr);

			}

		} catch (Exception e) {
			throw e;
		}
	}
}
