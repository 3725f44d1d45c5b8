package chart;

import sheet.core.CellValue;
import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.FormatBuffer;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * This class represents a data series in a Chart object.
 */
public class Series extends DstCopyable
{
//==============================================================================
//
// FIELDS
//

	/** The backdrop format object for this data series. */
	public ChartFormat m_backDrop;
	/** The data points of this series. */
	private ObjectArray2 dataPoints;
	/** The data label object for this data series. */
	public DataLabel m_dataLabel;
	/** The error bars for this data series. */
	private ObjectArray2 errorBars;
	/** The legend item object for the data series. */
	public LegendEntry m_legendItem;
	/** The marker object for this data series. */
	public Marker m_marker;
	/** Flag to control if this series is visible in the chart. */
	public boolean m_bVisible = true;
  /** The trend lines associated with this series. */
	private ObjectArray2 trendLines;

	// Calculator object.
	/** The calculator for this series. */
	RangeCalculator calculator = new RangeCalculator(this);

	// Series data cached for refresh events.
	/** The index of this series in the data source. */
	private int index;
	/** The series name value. */
	private CellValue seriesName;

	/** This series' bar chart group. */
	private BarChartGroup plotGroup;
	/** If bar type is a bar, this plots data series points as lines. */
  public boolean m_bBarAsLine;
  /** If line type, this settings draws series points as smooth lines. */
  public boolean m_bSmoothedLine;
  /** Visual size for pyramid or cone (length of top side). */
  public int m_iTopRatio;
  /** Number of sides for a 3-D column or bar (4 is the default). */
  public int m_iNumSides;

//==============================================================================
//
// CONSTRUCTORS
//

	/**
	 * Constructs a new series object.
	 * @param	index the index of the series in the data source
	 */
	Series(Chart2 chart, int index)
  {
		// Save series index.
		this.index = index;

		// Initialize lists.
		m_marker = new Marker(this);
		// The chart reference is taken from this backdrop object: getChart() reads
		// m_backDrop.chart. Every method that reaches the chart or plot therefore depends on
		// m_backDrop being set, including after a copy.
		m_backDrop = new ChartFormat(chart);
		m_dataLabel = new DataLabel(this);
		dataPoints = new ObjectArray2(SeriesPoint.class);
		trendLines = new ObjectArray2(TrendLine.class);
		errorBars = new ObjectArray2(ErrorBar.class);
		// The error bar list always holds exactly four slots. Error bar type 1..4 maps to slot
		// type - 1, as done in getErrorBarsImplFromType, and the loops over 4 in this class rely
		// on that fixed size.
		errorBars.setSize(4, true);

		// Initialize error bars.
		for (int i = 0; i < 4; i++)
			errorBars.setObject(i, new ErrorBar(this, (short)(i + 1)));

		// Create auto style legend item.
		m_legendItem = new AutoStyleSeries(this);
	}

	/*
	******************************************
	  Protected Series constructor.
	 ******************************************
	*/
	/**
	 * This constructor is used to implement copying.
	 * @see #sharedCopy
	 * @see #sharedNewInstance
	 * @param cValue a copy source
	 * @param cContext a copy helper object
	 */
	protected Series(Series cValue, CopyContext cContext)
  {
		// Only the base constructor runs here. The fields of the new instance are filled later by
		// sharedCopy, so they stay unset until that call completes.
		super(cValue, cContext);
	}

//==============================================================================
//
// COPY
//

  @Override
	protected ResettableCopyable sharedNewInstance(CopyContext cContext)
  {
		return new Series(this, cContext);
	}

  /**
   * The order matters in this method. Subcomponents and primitive fields are copied first, then
   * the base copy runs, and only then is plotGroup resolved, because resolving it needs the other
   * components already cloned.
   */
  @Override
	protected void sharedCopy(ValueComparable cValue, CopyContext cContext)
  {
    Series cSrc = (Series)cValue;

    // Clone subcomponents.
    dataPoints = (ObjectArray2)ChartValidator.clone(cSrc.dataPoints, cContext);
    trendLines = (ObjectArray2)ChartValidator.clone(cSrc.trendLines, cContext);
    errorBars = (ObjectArray2)ChartValidator.clone(cSrc.errorBars, cContext);
    m_dataLabel = (DataLabel)ChartValidator.clone(cSrc.m_dataLabel, cContext);
    m_backDrop = (ChartFormat)ChartValidator.clone(cSrc.m_backDrop, cContext);
    m_marker = (Marker)ChartValidator.clone(cSrc.m_marker, cContext);
    m_legendItem = (AutoStyleSeries)ChartValidator.clone(cSrc.m_legendItem, cContext);

    // Copy primitive fields.
    this.m_iTopRatio = cSrc.m_iTopRatio;
    this.m_iNumSides = cSrc.m_iNumSides;
    this.index = cSrc.index;
    this.m_bBarAsLine = cSrc.m_bBarAsLine;
    this.m_bSmoothedLine = cSrc.m_bSmoothedLine;

    // Copy fields that require that other components are already cloned.
		super.sharedCopy(cValue, cContext);
		// The group is looked up as the destination copy of the source group, not taken from the
		// source itself. The copied series therefore points at the group in the copied chart
		// rather than the original one.
		this.plotGroup = (BarChartGroup)ChartValidator.getDstCopy(cSrc.plotGroup, cContext);

		// Update calculator based on new settings.
		this.updateCalculator(false);
	}

//==============================================================================
//
// INTERFACES
//

  @Override
  public int compare(ValueComparable value, CollatorOptions cOptions)
  {
    Series cSrc = (Series)value;
    int key, otherKey;
    // A non-null options object is cast to SortSettings, so callers must pass that type or null.
    // With null, series are ordered by display order.
    boolean sortSeriesByIndex = (cOptions != null && ((SortSettings)cOptions).isSortSeriesByIndex());

    if (sortSeriesByIndex)
    {
      // Compare series indexes.
      key = this.index;
      otherKey = cSrc.index;
    }
    else
    {
      // Compare series display order.
      key = this.getDisplayOrder();
      otherKey = cSrc.getDisplayOrder();
    }
    // This never returns 0. Equal values yield 1, so two series with the same key are never
    // reported as equal.
    return (key >= otherKey ? 1 : -1);
  }

//==============================================================================
//
// INTERNAL OPERATIONS
//

	/*
	****************************************
	  Add trend line without checks.
	 ****************************************
	*/
	/**
	 * This method adds a trend line.
	 * No checks are performed to verify that trend lines are supported for this data series or plot type.
	 * @see #addTrendline
	 * @see #createTrendLineImpl
	 * @return the index of the added trend line
	 */
	public int addTrendLineNoCheck()
  {
		// Create trend line.
    TrendLine cTrendLine = createTrendLineImpl();

		// Add trend line to trend lines array.
    trendLines.add(cTrendLine);
    // The list is shrunk right after the add, and the returned index is count - 1, which assumes
    // the new line ends up last.
    trendLines.shrink();

		// Update axis scale if needed.
    updateScales();
		// Adding a trend line can change the axis scale and the legend, so both the scale update
		// and the legend update follow the add before the layout is marked dirty.
		checkValidCombinationType();
		markLayoutDirty(true);

    // Return index of added trend line.
		return this.getTrendLineCount() - 1;
	}

/*
**************************************************
  Returns true if the provided type is valid for this series in a combination chart.
 **************************************************
*/
public boolean checkType(short type)
{
	// A type is accepted only for combination charts. On any other chart this returns false, and
	// changeType makes no change.
	return (getChart().isCombination() && ChartValidator.checkValidCombinationType(type));
}

/*
****************************************************
  Creates a data point object at the specified index (private implementation).
 ****************************************************
*/
public SeriesPoint createDataPointImpl(int index)
{
	SeriesPoint cPoint = new SeriesPoint(this, index);

	cPoint.resetPoint();

	return cPoint;
}

/*
****************************************************
  Creates a trend line in this series.
 ****************************************************
*/
/**
 * This method creates and initializes a trend line.  It is a private implementation method.
 * No checks are performed to verify that trend lines are supported for this data series or plot type.
 * @see #addTrendline
 * @see #addTrendLineNoCheck
 * @return the created trend line
 */
public TrendLine createTrendLineImpl()
{
	TrendLine cTrendLine = new TrendLine(this);
	cTrendLine.resetLine();

	return cTrendLine;
}

//==============================================================================
//
// ACCESSOR AND MUTATOR OPERATIONS
//

//------------------------------------------
// Public calculator method.
//------------------------------------------

/*
**********************************************
  Returns the sum of the absolute values of this series y data points.
 **********************************************
*/
public double getAbsoluteYValueTotal(boolean secondaryAxis)
{
	return calculator.getPlotRange(secondaryAxis);
}

//------------------------------------------
// Public accessor methods.
//------------------------------------------

public int getAxesIndex()
{
	return getAxes2().getIndex();
}

/*
****************************************************
  Gets the line width to be used in legend items and other style properties for line series.
 ****************************************************
*/
public int getAutoLineWidth()
{
	return 15;
}

/*
****************************************************
  Returns the palette index to be used for any series element that is set to automatic.
 ****************************************************
*/
public int getAutoPaletteIndex()
{
	return ChartValidator.getSeriesAutoPaletteIndex(this.getIndex(), this.usesLineDisplay());
}

/*
****************************************************
  Gets the backdrop options for the data series.
 ****************************************************
*/
public ChartFormat getBackDrop()
{
	return m_backDrop;
}

/*
****************************************************
  Gets a data label object used to display values for the data series.
 ****************************************************
*/
public DataLabel getDataLabel()
{
	return m_dataLabel;
}

/*
****************************************************
  Gets a collection of the individual data points for the series.
 ****************************************************
*/
public ObjectArray2 getDataPointArray()
{
	return dataPoints;
}

/*
****************************************************
  Gets a data point object for the series.
 ****************************************************
*/
public SeriesPoint getDataPoint(int index)
{
	return getDataPointImpl(index);
}

/*
****************************************************
  Gets the data point object at the given index (private implementation).
 ****************************************************
*/
public SeriesPoint getDataPointImpl(int index)
{
	// Reading past the end grows the list instead of failing. For example, with 3 points, asking
	// for index 5 sets the count to 6 and creates points 3, 4 and 5. Callers that only want to
	// test for a point should use hasDataPoint.
	if (index >= this.getDataPointCount())
		setDataPointCount(index + 1);

	return (SeriesPoint)dataPoints.getObject(index);
}

/*
***************************************************
  Returns true if a data point exists at the given index.
 ***************************************************
*/
public boolean hasDataPoint(int index)
{
	// Unlike getDataPointImpl, this check never creates points, and it rejects negative indexes.
	return (index >= 0 && index < this.getDataPointCount());
}

/*
****************************************************
  Gets the number of data point objects in this series.
 ****************************************************
*/
public int getDataPointCount()
{
  return dataPoints.getSize();
}

/*
****************************************************
  Gets the default fill color palette index for this series.
 ****************************************************
*/
public int getDefaultFillColorPaletteIndex()
{
	// Line series use fill palette index 1 and put the automatic color on the pen. Other series
	// use the automatic color for the fill and pen index 0, as in getDefaultPenColorPaletteIndex.
	return (usesLineDisplay() ? 1 : this.getAutoPaletteIndex());
}

/*
****************************************************
  Gets the default pen color palette index for this series.
 ****************************************************
*/
public int getDefaultPenColorPaletteIndex()
{
	return (usesLineDisplay() ? this.getAutoPaletteIndex() : 0);
}

/*
****************************************************
  Gets the error bars for the data series.
 ****************************************************
*/
public ObjectArray2 getErrorBarsArray()
{
	return errorBars;
}

/*
****************************************************
  Gets the error bars from the given direction and type (public implementation).
 ****************************************************
*/
public ErrorBar getErrorBarsFromType(short type) throws SheetException
{
	if (!ChartValidator.checkErrorBarType(type))
		throwBadArgument();

	return this.getErrorBarsImplFromType(type);
}

/*
****************************************************
  Gets the error bar object at the given index (private implementation).
 ****************************************************
*/
public ErrorBar getErrorBarsImpl(int index)
{
	return (ErrorBar)errorBars.getObject(index);
}

/*
	**********************************************
	  Gets the error bar from the given direction and type (private implementation).
	 **********************************************
*/
public ErrorBar getErrorBarsImplFromType(short type)
{
	// The type is 1-based and the slot is 0-based, so type 1 reads slot 0 and type 4 reads slot 3.
	// No range check is done here; getErrorBarsFromType validates the type first.
	return this.getErrorBarsImpl(type - 1);
}

/*
	**********************************************
	  Returns the minimum font height reduction required for data labels (private implementation).
	 **********************************************
*/
public int getDataLabelFontHeightMinReduce()
{
	int amount = 0;

	// Get data point label height reduction.
	int count = this.getDataPointCount();

	if (count > 0)
  {
		// Integer.MAX_VALUE marks "no point label found". If it survives the loop, the series
		// label's reduction is used instead. A series with no points returns 0.
		int reduce = Integer.MAX_VALUE;
		SeriesPoint cPoint;

		for (int i = 0; i < count; i++)
    {
			cPoint = this.getDataPointImpl(i);

			// Only points that carry their own label take part in the minimum. Points without one
			// fall back to the series label, which is used only when no point has a label.
			if (cPoint.m_dataLabel.hasLabel())
				reduce = Math.min(reduce, cPoint.m_dataLabel.getLabelImpl().getFontHeightMinReduce());
		}

		if (reduce != Integer.MAX_VALUE)
			amount = reduce;
		else
			amount = m_dataLabel.getLabelImpl().getFontHeightMinReduce();
	}

	return amount;
}

public SeriesFormat getFormat() throws SheetException
{
	SeriesFormat cFormat = new SeriesFormat(this.getChart());

	// Apply data point data label options.
	this.applyDataLabelStyles(cFormat);

	// Apply data series backdrop options.
	int color = this.getDefaultFillColorPaletteIndex();
	int lineWidth = this.getAutoLineWidth();

	// Fill uses the default fill palette index and the pen uses the default pen index. Both depend
	// on whether the group uses line display.
	m_backDrop.applyToWithOffsets(cFormat, color, 9, this.getDefaultPenColorPaletteIndex(), lineWidth);

	// Apply marker settings.
	m_marker.applyAutoFormat(cFormat, this.getIndex());

	return cFormat;
}

/*
**************************************************
  This method returns the index of this series as set when the series was added to the chart.
 **************************************************
 */
public int getIndex()
{
	return this.index;
}

/*
**************************************************
  This method returns the name of this series as a string.
 **************************************************
 */
public String getName()
{
	return this.valueToBuffer(this.getChart().takeFormattedText()).toString();
}

/*
****************************************************
  Number of sides for column or bar in 3-D chart (4 is the default).
 ****************************************************
*/
public int getNumSides()
{
	return m_iNumSides;
}

/*
**************************************************
  This method returns the order displayed for this series as set in the data source or changed using series reordering.
 **************************************************
 */
public int getDisplayOrder()
{
	// Get position of this series in the series collection of the plot area.
	return this.getPlot().getSeriesArray().find(this);
}

//------------------------------------------
// Plot group access methods.
//------------------------------------------

/*
**************************************************
  Gets the plot group to which this series belongs.
 **************************************************
 */
public BarChartGroup getPlotGroup()
{
	return this.getPlotGroupImpl();
}

/*
**************************************************
  Gets the plot group to which this series belongs (private implementation).
 **************************************************
 */
public BarChartGroup getPlotGroupImpl()
{
	return this.plotGroup;
}

/*
**************************************************
  Returns the plotable index of this series.  This can be lower than the plot group index because series before it may not be visible.
 **************************************************
 */
public int getPlottablePlotGroupIndex()
{
	BarChartGroup cGroup = this.getPlotGroupImpl();

	int index = this.getPlotGroupIndex();
	// The count starts at this series' group position and drops by one for each hidden series
	// before it. For example, at position 3 with one hidden earlier series, the result is 2.
	int count = index;

	for (int i = 0; i < index; i++)
	{
		if (!cGroup.getSeriesImpl(i).m_bVisible)
			count--;
	}

	return count;
}

/*
**************************************************
  This method returns the order of this series in the subset of series that belong to its plot group.
  This will be different than the overall display order and the original data series order.
 **************************************************
 */
public int getPlotGroupIndex()
{
	return this.getPlotGroupImpl().getSeriesArray().find(this);
}

/*
**************************************************
  Gets the plot type for this plot group.
 **************************************************
 */
public short getType()
{
	return this.getPlotGroupImpl().getType();
}

/*
****************************************************
  Gets a list of all data points to be used for trend line calculations.
 ****************************************************
*/
public ObjectArray2 getTrendLineDataPoints()
{
	return this.collectDataPoints(true, true);
}

/*
****************************************************
  Gets a list of the plottable data points of this series.
 ****************************************************
*/
public ObjectArray2 getPlottableDataPoints(boolean all)
{
	return this.collectDataPoints(all, false);
}

/*
**************************************************
  Gets a list of all data points for this series for use by another method.
 **************************************************
 */
private ObjectArray2 collectDataPoints(boolean all, boolean forTrendLines)
{
	// The list is a cache object owned by the chart and reused by later calls. The result should
	// be used before the next collect call on this chart.
	ObjectArray2 cList = this.getChart().getSeriesFormats();
	SeriesPoint cPoint;

	// Fill array list with data points that are valid from this series.
	int count = this.getDataPointCount();
	cList.preAllocate(count);

	for (int i = 0; i < count; i++)
	{
		cPoint = this.getDataPointImpl(i);

		if (forTrendLines ? cPoint.useForTrendLine() : cPoint.isPlottable())
		{
			boolean secondaryAxis = cPoint.doSecondaryValue();

			// With all set to true, only points that are not on the secondary axis are kept. With
			// all set to false, only secondary-axis points are kept.
			if (all ? !secondaryAxis : secondaryAxis)
				cList.add(cPoint);
		}
	}

	// Sort points by X scale and order.
	if (this.getChart().usesScaleType())
	{
		ValueAxis cAxis = this.getXAxis();

		if (cAxis.isTimeScale() || cAxis.isValueScale())
			cList.sort();
	}

	return cList;
}

/*
**************************************************
  Gets a list of all visible error bar objects that belong to this series.
 **************************************************
 */
public ObjectArray2 getPlottableErrorBars()
{
	ObjectArray2 cList = this.getChart().getErrorBars();
	// The group cache is shared, so it is emptied before being filled. The result is only valid
	// until the next user of that cache.
	cList.setSize(0, false);

	ErrorBar cErrorBar;

	for (int i = 0; i < 4; i++)
	{
		cErrorBar = this.getErrorBarsImpl(i);

		if (cErrorBar.isVisible())
			cList.add(cErrorBar);
	}

	return cList;
}

/*
****************************************************
  Gets a collection of the data values for this series.
 ****************************************************
*/
public DataPointList getPlotValues()
{
	return this.getPlotValues(true);
}

/*
****************************************************
  Gets a collection of the data values for this series from the given axis.
 ****************************************************
*/
public DataPointList getPlotValues(boolean axisMap)
{
	return calculator.getValueSet(axisMap);
}

/*
****************************************************
  Top width based on the overall width (100 is the default).
 ****************************************************
*/
public int getTopRatio()
{
	return m_iTopRatio;
}

/*
******************************************
  Gets a list of all trend lines belonging to this series (private implementation).
 ******************************************
*/
public ObjectArray2 getTrendLineArray()
{
	return trendLines;
}

/*
****************************************************
  Gets the trend line at the given index (public implementation).
 ****************************************************
*/
public TrendLine getTrendLine(int index)
{
	return this.getTrendLineImpl(index);
}

/*
****************************************************
  Gets the trend line at the given index (private implementation).
 ****************************************************
*/
public TrendLine getTrendLineImpl(int index)
{
	// As with data points, asking for an index at or past the count creates trend lines up to it.
	// addTrendline uses this by requesting index getTrendLineCount().
	if (index >= this.getTrendLineCount())
		setTrendLineCount(index + 1);

	return (TrendLine)trendLines.getObject(index);
}

/*
*******************************************
  Gets the number of trend line objects in this series.
 *******************************************
*/
public int getTrendLineCount()
{
	return trendLines.getSize();
}

/*
****************************************************
  Gets the index of the Y axis for this series.
 ****************************************************
*/
public int getYAxisIndex()
{
	return this.getAxesIndex();
}

/*
**************************************************
  Specifies if this bar or column series is plotted as a line.
 **************************************************
 */
public boolean isBarAsLine()
{
	return m_bBarAsLine;
}

/*
**************************************************
  Specifies if this line series is smoothed.
 **************************************************
 */
public boolean isSmoothedLine()
{
	return m_bSmoothedLine;
}

/*
****************************************************
  Returns true if this series uses the cylinder visual type.
 ****************************************************
*/
public boolean isCylinder()
{
	// A cylinder is recognized only by a non-default side count (not 4) on a 3-D column or bar
	// group.
	return (!this.isDefaultNumSides() && this.getPlotGroupImpl().isColumnOrBar() && this.getPlotGroupImpl().do3Dimensional());
}

/*
****************************************************
  Returns true if this series is using the default series format.
 ****************************************************
*/
public boolean isDefaultFormat()
{
	// The 3-D shape settings count only when the group is 3-D. Explosion counts only for charts
	// without axes.
	return (
		this.isDefaultBackDrop() &&
		this.isDefaultMarker() &&
		this.isDefaultDataLabel() &&
		!m_bBarAsLine &&
		!m_bSmoothedLine &&
		(!this.getPlotGroupImpl().do3Dimensional() || (this.isDefaultNumSides() && this.isDefaultTopRatio())) &&
		(this.getChart().usesAxes() || this.isDefaultExplosion())
	);
}

/*
   **************************************************
     Gets whether the data series is formatted using the backdrop defaults.
    **************************************************
   */
public final boolean isDefaultBackDrop()
{
	return m_backDrop.isDefaultBackDropFormat(false);
}

/*
****************************************************
  Returns true if this series is using the default data label format.
 ****************************************************
*/
public final boolean isDefaultDataLabel()
{
	// A data label style type of 0 is what counts as the default label format.
	return (m_dataLabel.getStyleImpl().m_sType == 0);
}

/*
**************************************************
  Gets whether the data series is formatted using the marker defaults.
 **************************************************
 */
public final boolean isDefaultMarker()
{
	return m_marker.isDefaultFormat(index);
}

/*
****************************************************
  Gets whether the data series is using the default number of sides.
 ****************************************************
*/
public final boolean isDefaultNumSides()
{
	// Four sides is the default. reset() sets m_iNumSides back to 4 to match this check.
	return (this.m_iNumSides == 4);
}

/*
**************************************************
  Returns true if the plot area explosion is zero.
 **************************************************
 */
public boolean isDefaultExplosion()
{
	return (this.getPlot().m_iExplosion == 0);
}

/*
****************************************************
  Returns true if this series is using the default top ratio.
 ****************************************************
*/
public final boolean isDefaultTopRatio()
{
	// A top ratio of 100 is the default. reset() sets m_iTopRatio back to 100 to match this check.
	return (this.m_iTopRatio == 100);
}

/*
****************************************************
  Returns true if the negative data points in this series are drawn with a swapped backdrop format.
 ****************************************************
*/
public boolean isInvertNegative()
{
	return m_backDrop.m_fill.isInvertNegative();
}

/*
****************************************************
  Returns true if this series has trend lines
 ****************************************************
*/
public boolean isTrendLines()
{
	return (trendLines.getSize() > 0);
}

/*
**************************************************
  Converts the series to a buffer.
 **************************************************
 */
public FormatBuffer getLegendBuffer(FormatBuffer buffer)
{
	return this.valueToBuffer(buffer);
}

/*
**************************************************
  Converts the data series name value to a format buffer.
 **************************************************
 */
public FormatBuffer valueToBuffer(FormatBuffer formatBuffer)
{
	return this.getChart().formatValue(this.seriesName, null, formatBuffer);
}

//------------------------------------------
// Public modification methods.
//------------------------------------------

/*
**************************************************
  Sets the option determining if negative data points are drawn with a normal or swapped/inverted backdrop format.
 **************************************************
 */
public void setInvertNegative(boolean invert)
{
	// Set backdrop format invert option.
	m_backDrop.m_fill.setInvertNegative(invert);

	this.markFormatDirty(false);
}

/*
******************************************
  Removes the trend line at the given index (private implementation).
 ******************************************
*/
public void removeTrendLineNoCheck(int index)
{
	trendLines.delete(index, 1);
	trendLines.shrink();
	// Removing a trend line refreshes the axis caches before updating the scales, so the scale
	// update sees the reduced trend line list.
	this.getChart().refreshAxisCaches();

	this.updateScales();
	this.checkValidCombinationType();
	this.markLayoutDirty(true);
}

/*
**************************************************
  Sets whether this line series is smoothed.
 **************************************************
 */
public void setSmoothedLine(boolean smoothedLine)
{
	if (m_bSmoothedLine != smoothedLine)
	{
		m_bSmoothedLine = smoothedLine;
		markFormatDirty(false);
	}
}

/*
******************************************
  Sets the data point count to be the given number.
 ******************************************
*/
public void setDataPointCount(int count)
{
	int prev = getDataPointCount();

	if (prev != count)
	{
		// Shrinking drops the points past the new count. Growing creates new points only for the
		// added slots; existing points are kept.
		dataPoints.setSize(count, true);

		for (int i = prev; i < count; i++)
			dataPoints.setObject(i, createDataPointImpl(i));
	}
}

public void setNumSides(int numSides)
{
	if (m_iNumSides != numSides)
	{
		m_iNumSides = numSides;
		markFormatDirty(true);
	}
}

/*
**************************************************
  This method sets the display order for this series.
 * @throws SheetException
 **************************************************
 */
public void setDisplayOrder(int displayOrder) throws SheetException
{
	Plot cPlot = this.getPlot();

	// Verify new display order index.
	if (displayOrder < 0 || displayOrder >= cPlot.getSeriesCount())
		throwBadArgument();

	// Nothing is done when the order is unchanged, so no events are fired in that case.
	if (this.getDisplayOrder() != displayOrder)
	{
		// Move series to the new display order.
		ObjectArray2 cSeries = cPlot.getSeriesArray();

		// The series is removed, a one-slot gap is opened at the target, and the series is placed
		// there. The total series count is the same before and after.
		cSeries.remove(this);
		cSeries.insert(displayOrder, 1);
		cSeries.setObject(displayOrder, this);
		cSeries.shrink();

		BarChartGroup cGroup = this.getPlotGroupImpl();
		// The group's series list is re-sorted after the plot order changes. compare() defaults to
		// display order, so the group follows the new plot order.
		cGroup.getSeriesArray().sort();
		cGroup.refresh(false);

		checkValidCombinationType();
		markLayoutDirty(true);
	}
}

public void setFormat(SeriesFormat sFormat) throws SheetException
{
	// Values are converted to indexes before any apply step reads the format.
	sFormat.values2Indexes();

	// Apply backdrop settings.
	this.applyBackDropFormat(sFormat);

	// Apply marker settings.
	this.applyMarkerFormat(sFormat);

	// Set data label options.
	this.applyDataLabelFormat(sFormat);
	refreshPlot();
	// Mark series layout as changed.
	this.markLayoutDirty(true);
}

/*
**************************************************
  Sets the index of this series in the data source.
 **************************************************
 */
public void setIndex(int index)
{
	this.index = index;
}

/*
******************************************
  Sets the trend line count to be the given number.
 ******************************************
*/
public void setTrendLineCount(int count)
{
	int prev = getTrendLineCount();

	if (prev != count)
	{
		// Shrinking drops the trend lines past the new count. Growing fills only the new slots
		// with fresh trend lines.
		trendLines.setSize(count, true);

		for (int i = prev; i < count; i++)
			trendLines.setObject(i, createTrendLineImpl());
	}
}

/*
**************************************************
  Sets the plot types for this series if the provided type is valid.
 **************************************************
 */
public void setType(short type)
{
	// The follow-up work runs only when changeType actually moved the series. That requires a
	// valid combination type that differs from the current one.
	if (changeType(type, true))
	{
		checkValidCombinationType();

		AxisGroup2 cAxes = getAxes2();
		cAxes.updateAxisScales();

		this.markLayoutDirty(true);
	}
}

public void setTopRatio(int ratio)
{
	if (this.m_iTopRatio != ratio)
	{
		this.m_iTopRatio = ratio;
		markFormatDirty(true);
	}
}

/*
****************************************************
  Sets the index of the Y axis for this series.
 * @throws SheetException
 ****************************************************
*/
public void setYAxisIndex(int axesIndex) throws SheetException
{
	if (!ChartValidator.checkSeriesYAxisIndex(axesIndex))
		throwBadArgument();

	// The axis changes only on charts that use multiple axes. On other charts a valid but
	// different index is silently ignored.
	if (getYAxisIndex() != axesIndex && this.getChart().usesMultipleAxes())
	{
		Plot cPlot = this.getPlot();

		// Asking for an axis index past the current axis count first extends the plot to axesIndex
		// + 1 axes.
		if (axesIndex >= cPlot.getYAxisCount())
			cPlot.setAxesCountExtended(axesIndex + 1, false);

		changeAxesIndex(axesIndex, true);

		checkValidCombinationType();
		cPlot.updateAxisScales();
		markLayoutDirty(true);
	}
}

@Override
public String toString()
{
	return super.toString();
}

/*
**************************************************
  Returns true if the plot group of this series uses line display.
 **************************************************
 */
public boolean usesLineDisplay()
{
	return this.getPlotGroupImpl().usesLineDisplay();
}

//==============================================================================
//
// PROTECTED OPERATIONS
//

//------------------------------------------
// Internal helper methods.
//------------------------------------------

/*
****************************************************
  Gets the trend line limit for this series.
 ****************************************************
*/
public double getTrendLineLimit(boolean min, boolean yValue)
{
	// If there are no trend line values, the initial limit from initLimit is returned unchanged.
	double limit = ChartValidator.initLimit(min);
	TrendLine cTrendLine;
	DataPointList cValues;

	int count = this.getTrendLineCount();

	for (int i = 0; i < count; i++)
	{
		cTrendLine = this.getTrendLineImpl(i);
		cValues = cTrendLine.getPlotValues(20);

		if (cValues != null)
		{
			int valueCount = cValues.getValueCount();

			for (int j = 0; j < valueCount; j++)
			{
				DataPoint cValue = cValues.getValue(j);
				// Get trend line limit.
				double current = (yValue ? cValue.getYValue() : cValue.getXValue());

				limit = (min ? Math.min(current, limit) : Math.max(current, limit));
			}
		}
	}

	return limit;
}

/*
**************************************************
  Gets the range of the error bars for the series.
 **************************************************
 */
/**
 * This method gets the range of the error bar for a series.
 *
 * @param	min true for minimum, false for maximum
 * @param	plus selects which error bar type is searched
 * @return the current minimum or maximum value of an error bar
 */
public double getErrorBarsLimit(boolean min, boolean plus)
{
	double limit = ChartValidator.initLimit(min);

	// Get visible error bars for this series.
	ObjectArray2 cErrors = this.getPlottableErrorBars();
	int count = cErrors.getSize();

	ErrorBar cError;
	byte search;
	DataPointList cValues;

	for (int i = 0; i < count; i++)
	{
		cError = (ErrorBar)cErrors.getObject(i);
		// This maps the search to an error bar type. Minimum with plus gives 4, minimum without
		// plus gives 2, maximum with plus gives 3, and maximum without plus gives 1.
		search = (byte)(min ? (plus ? 4 : 2) : (plus ? 3 : 1));

		// Only use error bars of the searched type.
		if (search == cError.m_sType)
		{
			cValues = cError.getPlotValues();
			int valueCount = cValues.getValueCount();

			for (int j = 0; j < valueCount; j++)
			{
				DataPoint cValue = cValues.getValue(j);
				double current = cValue.getExtraValue();

				// Get error bar limit.
				limit = (min ? Math.min(current, limit) : Math.max(current, limit));
			}
		}
	}

	return limit;
}

//------------------------------------------
// Internal initialization handler methods.
//------------------------------------------

/*
****************************************************
  Adds the series legend item to the provided data provider.
 ****************************************************
*/
void addLegendItems(Legend list)
{
	list.addEntry(m_legendItem);
}

/*
****************************************************
  Adds the series trend line legend items to the provided data provider.
 ****************************************************
*/
void addTrendLineLegendItems(Legend list)
{
	int count = this.getTrendLineCount();

	for (int i = 0; i < count; i++)
		list.addEntry(this.getTrendLineImpl(i).m_legendItem);
}

/*
****************************************************
  Adds the series data point legend items to the provided data provider.
 ****************************************************
*/
void addDataPointLegendItems(Legend list)
{
	// Bop pop groups hold one extra point at the end, so it is left out of the legend items here.
	int count = this.getVisibleDataPointCount();

	for (int i = 0; i < count; i++)
		list.addEntry(this.getDataPointImpl(i).m_legendItem);
}

/*
****************************************************
  Applies label and legend settings to label cache array.
 ****************************************************
*/
void traverse(SortedList cLabels)
{
	// Add data series label.
	m_dataLabel.applyTo(cLabels);

	// Add data series legend item.
	this.m_legendItem.applyLabelSettings(cLabels);

	int count = this.getDataPointCount();

	// Add data point labels from this series.
	for (int i = 0; i < count; i++)
		this.getDataPointImpl(i).applyLabelAndLegend(cLabels);

	count = this.getTrendLineCount();

	// Add trend line labels from this series.
	for (int i = 0; i < count; i++)
		this.getTrendLineImpl(i).applyLegendStyle(cLabels);
}

/*
****************************************************
  Clears all initialization data.
 ****************************************************
*/
void traverse()
{
	// These steps clear per-pass label and legend state for the series, its points and its trend
	// lines.
	m_dataLabel.refreshLabel();
	this.m_legendItem.applyLabelFont();

	for (int i = 0, count = this.getDataPointCount(); i < count; i++)
		this.getDataPointImpl(i).clearLabelAndLegend();

	for (int i = 0, count = this.getTrendLineCount(); i < count; i++)
		getTrendLineImpl(i).applyLegendStyleDefault();
}

//------------------------------------------
// Internal event handler methods.
//------------------------------------------

/*
****************************************************
  Updates the error bars for the given axis.
 ****************************************************
*/
void updateErrorBars(boolean xAxis)
{
	ErrorBar cError;

	for (int i = 0; i < 4; i++)
	{
		cError = this.getErrorBarsImpl(i);

		if (xAxis)
		{
			if (cError.isXDirection())
				cError.reset();
		}
		else
		{
			if (cError.isYDirection())
				cError.reset();
		}
	}
}

/*
****************************************************
  Clears all trendlines that exist in this series (private implementation).
 ****************************************************
*/
void clearTrendLines()
{
	if (this.isTrendLines())
	{
		trendLines.clear();
		// Axis caches are refreshed only when trend lines actually existed, so clearing an empty
		// list fires nothing.
		this.getChart().refreshAxisCaches();
	}
}

int getVisibleDataPointCount()
{
	// Bop pop groups store count + 1 points, as set in loadFromDataSource, so one is subtracted
	// here.
	int count = this.getDataPointCount();

	// Bop pop groups hold one extra data point.
	return (this.getPlotGroupImpl().isBopPop() ? count - 1 : count);
}

//------------------------------------------
// Internal shortcut methods.
//------------------------------------------

final AxisGroup2 getAxes2()
{
	return this.getPlotGroupImpl().getAxes();
}

final Chart2 getChart()
{
	return m_backDrop.chart;
}

final ChartDataSource getDataSource3()
{
	return this.getChart().getDataSource();
}

SeriesPoint getFirstDataPoint()
{
	return getDataPointImpl(0);
}

SeriesPoint getLastDataPoint()
{
	return getDataPointImpl(getDataPointCount() - 1);
}

final Legend getLegend()
{
	return this.getChart().m_legend;
}

final Plot getPlot()
{
	return this.getChart().m_plot;
}

ValueAxis getXAxis()
{
	return this.getAxes2().getXAxisImpl();
}

RatioAxis getYAxis()
{
	return this.getAxes2().getYAxisImpl();
}

/*
	****************************************************
	  Returns true if this series has been inserted into a plot group.
	 ****************************************************
*/
boolean hasPlotGroup()
{
	return (this.getPlotGroupImpl() != null);
}

//------------------------------------------
// Internal clear all and refresh all methods.
//------------------------------------------

/*
****************************************************
  Clears all refreshable values for the series.
 ****************************************************
*/
void reset()
{
	// Recycle data series objects.
	updateCalculator(false);

	// These reset values match the defaults that isDefaultTopRatio and isDefaultNumSides test for.
	m_iTopRatio = 100;
	m_iNumSides = 4;
	m_bBarAsLine = false;
	m_bSmoothedLine = false;

	// All trend lines are dropped on reset. The four error bars are kept and only reset in place.
	trendLines.setSize(0, true);

	ErrorBar cError;

	for (int i = 0; i < 4; i++)
	{
		cError = this.getErrorBarsImpl(i);
		cError.resetLine();
	}

	m_marker.setAutoFormat(index);
	m_backDrop.init(false);
	m_dataLabel.init();
	m_legendItem.resetToVisible();
}

/*
****************************************************
  Clears all refreshable values for the series legend items.
 ****************************************************
*/
void resetLegendItems()
{
	m_legendItem.resetToVisible();

	int count = this.getDataPointCount();

	for (int i = 0; i < count; i++)
		this.getDataPointImpl(i).m_legendItem.resetToVisible();

	count = this.getTrendLineCount();

	for (int i = 0; i < count; i++)
		this.getTrendLineImpl(i).m_legendItem.resetToVisible();
}

//------------------------------------------
// Internal event and synchronization methods.
//------------------------------------------

/*
****************************************************
  Dispatches a series format modification event (private implementation).
 * @param	scale set to true if axes scales need to be updated
 ****************************************************
 */
void markFormatDirty(boolean scale)
{
	// Format changes use event flags 48. Adding the scale flag gives 48 | 0x800 = 2096.
	setDirtyFlags(48, scale);
}

/*
****************************************************
  Marks the series layout as dirty.
 * @param	scale set to true if axes scales need to be updated
 ****************************************************
 */
void markLayoutDirty(boolean scale)
{
	// Layout changes use event flags 1536. Adding the scale flag gives 1536 | 0x800 = 3584.
	this.setDirtyFlags(1536, scale);
}

/*
****************************************************
  Notifies the chart of a series change with the given event flags (private implementation).
 * @param	eventFlags series event flags
 * @param	scale set to true if axes scales need to be updated
 ****************************************************
 */
void setDirtyFlags(int eventFlags, boolean scale)
{
	if (scale)
		eventFlags |= 0x800;

	// The event carries the data source index of the series, not its display order.
	this.getChart().fireSeriesChanged(eventFlags, index);
}

/*
****************************************************
  Updates a particular range calculator.
 ****************************************************
*/
void updateCalculator(boolean layout)
{
	// A layout change only marks the calculator's layout as changed, while any other update
	// invalidates it entirely.
	if (layout)
		calculator.markLayoutChanged();
	else
		calculator.invalidate();
}

//==============================================================================
//
// PRIVATE OPERATIONS
//

//------------------------------------------
// Private helper methods.
//------------------------------------------

/*
****************************************************
  Applies the data label styles used in the series to add/update the data label format item.
 ****************************************************
*/
void applyDataLabelStyles(SeriesFormat seriesFormat)
{
	try
	{
		// Get number of data point labels.
		int count = 0;
		int totalPoints = getDataPointCount();
		DataLabel cDataLabel;

		// Check if the data labels were modified for one or more specific data points.
		for (int i = totalPoints; i-- > 0; )
		{
			cDataLabel = getDataPointImpl(i).m_dataLabel;

			// Add the data point label information.
			if (cDataLabel.hasStyle())
			{
				seriesFormat.dataLabelFormat.applyFrom(cDataLabel.getStyleImpl());
				count++;
			}
		}

		// Add the parent series label information if needed.
		if (totalPoints == 0 || count != totalPoints)
			seriesFormat.dataLabelFormat.applyFrom(this.m_dataLabel.getStyleImpl());
	}
	catch (StringException e)
	{
	}
}

/*
****************************************************
  Removes this series from the plot group.
 ****************************************************
*/
boolean removeFromPlotGroup()
{
	return this.getPlotGroupImpl().removeSeries(this);
}

//------------------------------------------
// Private setFormat helper methods.
//------------------------------------------

/*
****************************************************
  Applies or updates the backdrop settings for the data series.
 ****************************************************
*/
void applyBackDropFormat(SeriesFormat seriesFormat)
{
	// Apply series backdrop settings.
	if (seriesFormat.fill().isDefined() || seriesFormat.line().isDefined())
	{
		// A series-level fill or line setting overrides every point: each point's own backdrop is
		// cleared so that it inherits from the series.
		m_backDrop.readFrom(seriesFormat);
		SeriesPoint cPoint;

		// Reset data point backdrop settings.
		for (int i = this.getDataPointCount(); i-- > 0; )
		{
			cPoint = this.getDataPointImpl(i);
			cPoint.clearBackDrop();
		}
	}
}

/*
****************************************************
  Applies or updates the marker settings for the data series.
 ****************************************************
*/
void applyMarkerFormat(SeriesFormat seriesFormat)
{
	if (seriesFormat.marker().isDefined())
	{
		// A defined marker replaces the series marker and clears every point's marker override.
		m_marker.apply(seriesFormat);
		SeriesPoint cPoint;

		// Reset data point marker settings.
		for (int i = this.getDataPointCount(); i-- > 0; )
		{
			cPoint = this.getDataPointImpl(i);
			cPoint.clearMarker();
		}
	}
}

/*
****************************************************
  Applies or updates the data label settings for the data series.
 ****************************************************
*/
void applyDataLabelFormat(SeriesFormat seriesFormat)
{
	if (seriesFormat.dataLabel().isDefined())
	{
		// Apply or update series data label.
		m_dataLabel.applyStyleFormat(seriesFormat);

		SeriesPoint cPoint;

		// Reset data point data label styles.
		for (int i = this.getDataPointCount(); i-- > 0; )
		{
			cPoint = this.getDataPointImpl(i);
			cPoint.m_dataLabel.clearStyle();
		}
	}
}

/*
****************************************************
  Applies or updates the font settings for the data series.
 ****************************************************
*/
void applyFontFormat(SeriesFormat seriesFormat)
{
	if (seriesFormat.font().isDefined())
	{
		// Apply or updates series legend entry.
		m_legendItem.applyFormat(seriesFormat, true);

		SeriesPoint cPoint;

		// Apply or update data point legend entries.
		for (int i = 0, count = this.getDataPointCount(); i < count; i++)
		{
			cPoint = this.getDataPointImpl(i);
			cPoint.m_legendItem.applyFormat(seriesFormat, true);
		}

		TrendLine cTrendLine;

		// Apply or update trend line legend entries.
		for (int i = 0, count = this.getTrendLineCount(); i < count; i++)
		{
			cTrendLine = this.getTrendLineImpl(i);
			cTrendLine.m_legendItem.applyFormat(seriesFormat, true);
		}
	}
}

/*
**************************************************
  Sets the plot group that a series belongs to.
 **************************************************
 */
void setPlotGroup(BarChartGroup plotGroup)
{
	this.plotGroup = plotGroup;
}

// Updates the axes scales.
void updateScales()
{
	// Without a plot group there are no axes to update, so this does nothing.
	if (plotGroup != null)
	{
		getYAxis().m_scale.updateData();
		getXAxis().m_scale.updateData();
	}
}

// Clear all layout dependant data.
void clearAll()
{
	m_dataLabel.prepareLabel();
	m_legendItem.applyLabelLayout();

	int count = this.getDataPointCount();

	for (int i = 0; i < count; i++)
		this.getDataPointImpl(i).clearPoint();

	count = this.getTrendLineCount();

	for (int i = 0; i < count; i++)
		this.getTrendLineImpl(i).updateLegend();
}

// Pass a refresh event to all layout dependant data.
void refreshAll()
{
	m_dataLabel.finishLabel();
	m_legendItem.resetLabel();

	int count = this.getDataPointCount();

	for (int i = 0; i < count; i++)
		this.getDataPointImpl(i).clearLegend();

	count = this.getTrendLineCount();

	for (int i = 0; i < count; i++)
		this.getTrendLineImpl(i).clearLegendItem();
}

// Updates the local copy of the series details based on the data source.
void loadFromDataSource()
{
	updateCalculator(false);

	// Retrieve the series information from the data source.
	ChartDataSource cSource = this.getDataSource3();
	BarChartGroup cGroup = this.getPlotGroupImpl();

	// Load series data from the data source.
	seriesName = cSource.getSeriesNameValue(index);
	m_bVisible = cSource.isDataSeriesVisible(index);

	// Create data point objects for use in initialization.
	int count = cSource.getDataPointCount(index);
	boolean bopPop = cGroup.isBopPop();

	// Bop pop groups get one extra point beyond the data source count.
	setDataPointCount(bopPop ? count + 1 : count);

	SeriesPoint cPoint;
	boolean oHidden = cGroup.getClusterFlag(false);
	boolean bHidden = cGroup.getClusterFlag(true);

	// Set first level of data point visibility objects.
	while (count-- > 0)
	{
		cPoint = this.getDataPointImpl(count);
		cPoint.computeVisibility(oHidden, bHidden);
	}

	// Reset bop pop regions for the first visible series.
	if (bopPop && this.getVisibleSeriesIndex() == 0)
		cGroup.m_boppop.applySplitType();

	for (int i = this.getTrendLineCount(); i-- > 0; )
		this.getTrendLineImpl(i).updateLabelAndPaint();

	// Clear all error bar points.
	for (int i = 0; i < 4; i++)
		getErrorBarsImpl(i).invalidate();
}

private int getVisibleSeriesIndex()
{
	// Hidden series are counted using the data source visibility of indexes below this series'
	// plot position.
	int index = this.getPlot().getSeriesArray().find(this);
	int count = index;
  ChartDataSource cSource = this.getDataSource3();

	for (int i = 0; i < index; i++)
	{
		if (!cSource.isDataSeriesVisible(i))
			count--;
	}

	return count;
}

// Get visible series from this series plot group.
ObjectArray2 getPlottablePlotGroupSeries()
{
	BarChartGroup cGroup = this.getPlotGroupImpl();
	int count = this.getPlottablePlotGroupIndex();

	ObjectArray2 cList = this.getChart().getSeriesCache();
	// The series cache is shared and sized to the plottable position, so it holds the visible
	// series that come before this one.
	cList.setSize(count, false);

	for (int i = 0; i < count; i++)
		cList.setObject(i, cGroup.getPlottableSeriesImpl(i));

	return cList;
}

void checkValidCombinationType()
{
	getPlot().updateLegend();
}

// Refreshes the plot area.
void refreshPlot()
{
	getPlot().refreshLegendIfSingle();
}

/*
****************************************************
  Updates the series type data of all data points.
 ****************************************************
*/
void clearDataPointLayouts()
{
	for (int i = this.getDataPointCount(); i-- > 0; )
		this.getDataPointImpl(i).updateSeriesType();
}

public int getExplosion()
{
	return getPlot().m_iExplosion;
}

/*
**************************************************
  Returns true if this series uses the pyramid visual type.
 **************************************************
 */
public boolean isPyramid()
{
	return (!this.isDefaultTopRatio() && this.getPlotGroupImpl().isColumnOrBar() && this.getPlotGroupImpl().do3Dimensional());
}

public TrendLine addTrendline()
{
	// Requesting index getTrendLineCount() grows the list by one, which appends a new trend line.
	return this.getTrendLineImpl(getTrendLineCount());
}

public void setExplosion(int percentage)
{
	getPlot().m_iExplosion = percentage;
}

public SeriesPoint createDataPoint(int index)
{
	return this.getDataPointImpl(index);
}

public ErrorBar getErrorBar(int type)
{
	return this.getErrorBarsImplFromType((short)type);
}

public DataLabel createDataLabel(int index)
{
	// Asking for an index past the count creates the points up to it before creating the label.
	DataLabel d = this.getDataPointImpl(index).m_dataLabel;

	d.createLabelImpl();

	return d;
}

//------------------------------------------
// Private moveToAxes helper method.
//------------------------------------------

// Moves the series to a specific axis and plot type.
boolean changeAxesIndex(int axesIndex, boolean updateAxes)
{
	if (getAxesIndex() != axesIndex)
	{
		moveToAxes(axesIndex, getType(), updateAxes);
		return true;
	}

	return false;
}

// Moves the series to a specific axis and plot type.
boolean changeType(short type, boolean updateAxes)
{
	if (checkType(type))
	{
		if (getType() != type)
		{
			moveToAxes(getAxesIndex(), type, updateAxes);
			return true;
		}
	}

	return false;
}

// Moves the series to a specific axis and plot type.
void moveToAxes(int axesIndex, short type, boolean updateAxes)
{
	// Remove the series from the old plot group.
	removeFromPlotGroup();

	// Add series to a plot group of the proper axis that matches its plot type.
	Plot cPlot = this.getPlot();
	AxisGroup2 cAxes = cPlot.getAxesImpl(axesIndex);
	cAxes.addSeriesToPlotGroup(this, type);

	if (updateAxes)
		cPlot.clearAxesData();
}

// Updates all data labels after a data series moves to a different plot type.
void updateTypes(short oPlotType, short nPlotType, boolean updateAxis)
{
	m_dataLabel.applyOptions(oPlotType, nPlotType, updateAxis);

	SeriesPoint cPoint;

	// Update data point labels.
	for (int i = 0, count = this.getDataPointCount(); i < count; i++)
	{
		cPoint = this.getDataPointImpl(i);
		cPoint.applyLabelStyle(oPlotType, nPlotType, updateAxis);
	}
	// The points take the value slots of the new type, as a bubble's size.
	clearDataPointLayouts();
}
}
