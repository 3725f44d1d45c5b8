package chart;

import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * A plot group: the series of one axis group that are drawn with one chart type, with the
 * settings of that type. Types: 0 column, 1 line, 2 area, 3 stepped area, 4 bar, 6 pie,
 * 7 doughnut, 8 scatter, 9 bubble, 10 bar or pie of pie, 11 radar, 12 filled radar, 13 surface.
 * An axis group holds at most one group of each type, sorted by type.
 */
public class BarChartGroup extends DstCopyable
{
	public boolean m_bStacked;
	public boolean m_bPercent;
	public boolean m_bVaryColors;
	public boolean m_bRadarAxisLabels;
	public boolean m_bSurfaceFill;
	/** overlap of the bars of one category, negated: -100 is full overlap */
	public int m_iBarGapRatio;
	/** gap between categories, in percent of a bar width */
	public int m_iXGapRatio;
	public int m_iBubbleSize;
	public int m_iDoughnutPercent;
	public int m_iStartAngle;
	public PlotHolder m_seriesLines;
	public StockBarsGroup m_stock;
	public SeriesSplitFormat m_boppop;

	private short type;
	private AxisGroup2 axes;
	private ObjectArray2 seriesArray;
	private boolean threeDimensional;
	private boolean clustered;
	private boolean stockOptions;
	private int gapDepth;

	BarChartGroup(AxisGroup2 axes)
	{
		this.axes = axes;
		seriesArray = new ObjectArray2(Series.class);
		// axes must be assigned first, because getPlotArea reads it to build the series line
		// holder.
		m_seriesLines = new PlotHolder(getPlotArea());
		m_stock = new StockBarsGroup(this);
		m_boppop = new SeriesSplitFormat(this);
	}

	protected BarChartGroup(BarChartGroup other, CopyContext context)
	{
		super(other, context);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		return new BarChartGroup(this, context);
	}

	@Override
	protected void sharedCopy(ValueComparable src, CopyContext context)
	{
		BarChartGroup other = (BarChartGroup)src;
		type = other.type;
		m_bStacked = other.m_bStacked;
		m_bPercent = other.m_bPercent;
		m_bVaryColors = other.m_bVaryColors;
		m_bRadarAxisLabels = other.m_bRadarAxisLabels;
		m_bSurfaceFill = other.m_bSurfaceFill;
		m_iBarGapRatio = other.m_iBarGapRatio;
		m_iXGapRatio = other.m_iXGapRatio;
		m_iBubbleSize = other.m_iBubbleSize;
		m_iDoughnutPercent = other.m_iDoughnutPercent;
		m_iStartAngle = other.m_iStartAngle;
		threeDimensional = other.threeDimensional;
		clustered = other.clustered;
		stockOptions = other.stockOptions;
		gapDepth = other.gapDepth;
		// Lines, stock bars and the split format are cloned into the copy, while series and axes
		// are only looked up as copies made elsewhere in the context.
		m_seriesLines = (PlotHolder)ChartValidator.clone(other.m_seriesLines, context);
		m_stock = (StockBarsGroup)ChartValidator.clone(other.m_stock, context);
		m_boppop = (SeriesSplitFormat)ChartValidator.clone(other.m_boppop, context);
		// Series belong to the plot; the group only refers to their copies.
		int count = other.seriesArray.getSize();
		seriesArray = new ObjectArray2(Series.class);
		for(int i = 0; i < count; i++)
			seriesArray.add(ChartValidator.getDstCopy(other.seriesArray.getObject(i), context));
		super.sharedCopy(src, context);
		axes = (AxisGroup2)ChartValidator.getDstCopy(other.axes, context);
	}

	/**
	 * Groups sort by type.
	 */
	@Override
	public int compare(ValueComparable target, CollatorOptions options)
	{
		// Sorting is by type code alone: a bar group (4) sorts after a column group (0) and before
		// a pie group (6).
		return Integer.compare(type, ((BarChartGroup)target).type);
	}

	void initDefaults()
	{
		m_bStacked = false;
		m_bPercent = false;
		m_bVaryColors = false;
		m_bRadarAxisLabels = true;
		m_bSurfaceFill = true;
		// 0 is no overlap, the same value setStacked uses for unstacked bars.
		m_iBarGapRatio = 0;
		m_iXGapRatio = 150;
		m_iBubbleSize = 100;
		m_iDoughnutPercent = 50;
		m_iStartAngle = 0;
		gapDepth = 150;
		clustered = true;
		stockOptions = false;
		threeDimensional = false;
		m_seriesLines.reset();
		m_stock.reset();
		m_boppop.setDefaults();
	}

	// ------------------------------------------------------------------
	// owners
	// ------------------------------------------------------------------

	public AxisGroup2 getAxes()
	{
		return axes;
	}

	public void setAxes(AxisGroup2 newAxes)
	{
		// Setting the same axes again skips registration. A different null value throws at
		// addPlotGroup.
		if(axes != newAxes)
		{
			axes = newAxes;
			newAxes.addPlotGroup(this);
		}
	}

	public Plot getPlotArea()
	{
		return axes.getChartGroup();
	}

	final Chart2 getFormatParent()
	{
		return axes.getModel();
	}

	// ------------------------------------------------------------------
	// type
	// ------------------------------------------------------------------

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		if(this.type != type)
		{
			this.type = type;
			// Every series recomputes for the new type, because the stacking, extra-value and
			// interpolation rules below depend on the type.
			int count = getSeriesCount();
			for(int i = 0; i < count; i++)
				getSeriesImpl(i).updateCalculator(false);
			markChanged(false);
		}
	}

	public boolean isColumnOrBar() { return type == 0 || type == 4; }
	public boolean isAreaOrStep() { return type == 2 || type == 3; }
	public boolean isAreaOrLine() { return isAreaOrStep() || type == 1; }
	public boolean isBopPop() { return type == 10; }
	/**
	 * Only bar (type 4) runs horizontally; every other type, pies included, counts as vertical.
	 */
	public boolean isVertical() { return type != 4; }

	public boolean do3Dimensional()
	{
		// A plot that is 3-D makes every group 3-D, so set3D(false) cannot turn it off.
		return threeDimensional || getPlotArea().do3Dimensional();
	}

	public void set3D(boolean threeD)
	{
		threeDimensional = threeD;
	}

	public boolean isClustered()
	{
		return clustered;
	}

	public void setClustered(boolean clustered)
	{
		this.clustered = clustered;
	}

	public boolean getClusterFlag(boolean forTrendLine)
	{
		// Points without a value are kept in place on line displays unless blanks are shown as
		// gaps, on stacked areas and, for trend lines, in every group that stacks.
		return forTrendLine ? doStack() : usesLineDisplay() && getPlotArea().getEmptyValuesType() != 0 || isAreaOrStep() && doStack();
	}

	// ------------------------------------------------------------------
	// stacking
	// ------------------------------------------------------------------

	public boolean isStacked() { return m_bStacked; }
	public boolean isPercent() { return m_bPercent; }

	/** stacking applies to the types that can stack */
	public boolean doStack()
	{
		// Other types ignore m_bStacked, so the flag can stay set across a type change without
		// effect.
		return m_bStacked && (isColumnOrBar() || isAreaOrLine());
	}

	public boolean doPercent()
	{
		// A percent flag takes effect only where stacking applies.
		return m_bPercent && doStack();
	}

	public void setStacked(boolean stacked)
	{
		if(m_bStacked != stacked)
		{
			m_bStacked = stacked;
			// stacked bars overlap fully, as the chart wizard sets them; unstacked ones stand side by side
			m_iBarGapRatio = stacked ? -100 : 0;
			// The plot resyncs its series before refresh recomputes each series and requests a new
			// layout.
			getPlotArea().syncSeriesWithDataSource();
			refresh(true);
		}
	}

	public void setPercent(boolean percent)
	{
		if(m_bPercent != percent)
		{
			m_bPercent = percent;
			refresh(true);
		}
	}

	/** positive and negative values stack apart for bars */
	boolean usesSplitStackedValues()
	{
		return isColumnOrBar();
	}

	/** the extra value of a point holds the base it is drawn from */
	boolean usesY2PlotValues()
	{
		return isColumnOrBar() || isAreaOrStep();
	}

	/** the extra value of a point holds its bubble size */
	boolean usesSizePlotValues()
	{
		return type == 9;
	}

	boolean isPositiveOnly()
	{
		return type == 6 || type == 7 || type == 10;
	}

	/** gaps in lines are bridged by interpolation in filled and stacked displays, unless they stack with blanks shown as gaps */
	boolean doTrueInterpolation()
	{
		// Filled radar (12) and surface (13) always interpolate. An unstacked area interpolates
		// whatever the empty values type is.
		return (isAreaOrStep() || type == 1 && doStack()) && (!doStack() || getPlotArea().getEmptyValuesType() != 0) || type == 12 || type == 13;
	}

	public boolean usesLineDisplay()
	{
		return type == 1 || type == 8 || type == 11;
	}

	boolean usesSeriesLines()
	{
		// Stacked columns or bars, and every bar or pie of pie group.
		return (isColumnOrBar() && doStack()) || isBopPop();
	}

	boolean usesPointAutoIndex()
	{
		return m_bVaryColors;
	}

	boolean usesSecondaryDataPointValues()
	{
		return isBopPop();
	}

	boolean usesErrorBars(boolean xDirection)
	{
		// X error bars only on scatter and bubble; Y error bars also on column, bar, line, area
		// and stepped area.
		if(xDirection)
			return type == 8 || type == 9;
		return isColumnOrBar() || isAreaOrLine() || type == 8 || type == 9;
	}

	// ------------------------------------------------------------------
	// series
	// ------------------------------------------------------------------

	public ObjectArray2 getSeriesArray()
	{
		return seriesArray;
	}

	public int getSeriesCount()
	{
		return seriesArray.getSize();
	}

	public Series getSeries(int index)
	{
		return getSeriesImpl(index);
	}

	public Series getSeriesImpl(int index)
	{
		return (Series)seriesArray.getObject(index);
	}

	public boolean isSeriesEmpty()
	{
		return seriesArray.isEmpty();
	}

	public void addSeries(Series series)
	{
		// A series already present is not added twice. The array is sorted again after each add.
		if(seriesArray.find(series) < 0)
		{
			seriesArray.add(series);
			seriesArray.sort();
		}
		// Owner and calculator are set even when the series was already in the array.
		series.setPlotGroup(this);
		series.updateCalculator(false);
	}

	/**
	 * @return true when the series was in this group
	 */
	public boolean removeSeries(Series series)
	{
		int index = seriesArray.find(series);
		if(index < 0)
			return false;
		seriesArray.delete(index, 1);
		// The series is detached only if it still points at this group, so removing it after it
		// moved elsewhere keeps its new owner.
		if(series.getPlotGroupImpl() == this)
			series.setPlotGroup(null);
		return true;
	}

	public int getPlottableSeriesCount()
	{
		int count = 0;
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
			if(getSeriesImpl(i).m_bVisible)
				count++;
		return count;
	}

	public Series getPlottableSeries(int index)
	{
		return getPlottableSeriesImpl(index);
	}

	/**
	 * @return the visible series at index among the visible series, or null
	 */
	public Series getPlottableSeriesImpl(int index)
	{
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
		{
			Series series = getSeriesImpl(i);
			// index counts down only on visible series. With series visible, hidden, visible,
			// index 1 returns the third. A negative or too large index gives null.
			if(series.m_bVisible && index-- == 0)
				return series;
		}
		return null;
	}

	/**
	 * Sum of the absolute values of the visible series at one category, the base of percent
	 * stacking.
	 */
	double getCategoryTotal(int index)
	{
		double total = 0;
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
		{
			Series series = getSeriesImpl(i);
			// Hidden series and series without a point at this category add nothing. Values 3 and
			// -5 give 8; with nothing left the total is 0.
			if(series.m_bVisible && series.hasDataPoint(index))
				total += series.getDataPointImpl(index).getYValueAbsolute();
		}
		return total;
	}

	// ------------------------------------------------------------------
	// value limits
	// ------------------------------------------------------------------

	/**
	 * Smallest or largest Y value drawn by the visible series, with their error bars and trend
	 * lines; positive limits only values above zero (for a logarithmic scale).
	 */
	double getUncheckedYLimit(boolean isMin, boolean positive)
	{
		// With no visible series, the start value from initLimit is returned unchanged.
		double limit = ChartValidator.initLimit(isMin);
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
		{
			Series series = getSeriesImpl(i);
			if(!series.m_bVisible)
				continue;
			// The minimum uses the calculator's extent and the maximum its range, each limited to
			// positive values when positive is set.
			double value = isMin ? series.calculator.getYExtent(positive) : series.calculator.getYRange(positive);
			limit = isMin ? Math.min(limit, value) : Math.max(limit, value);
			// Error bars give their low end for a minimum and their high end for a maximum.
			value = series.getErrorBarsLimit(isMin, !isMin);
			// With positive set, an error bar or trend line limit at or below zero is dropped,
			// since a logarithmic scale cannot show it.
			if(!positive || value > 0)
				limit = isMin ? Math.min(limit, value) : Math.max(limit, value);
			value = series.getTrendLineLimit(isMin, true);
			if(!positive || value > 0)
				limit = isMin ? Math.min(limit, value) : Math.max(limit, value);
		}
		return limit;
	}

	/**
	 * Y limit of the group, checked.
	 */
	double getLimit(boolean isMin, boolean positive)
	{
		return ChartValidator.getCheckedLimit(getUncheckedYLimit(isMin, positive));
	}

	/**
	 * Smallest or largest X value of the visible series, unchecked so that the limits of several
	 * axis groups can be combined first.
	 */
	double getUncheckedLimit(boolean isMin, boolean positive)
	{
		double limit = ChartValidator.initLimit(isMin);
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
		{
			Series series = getSeriesImpl(i);
			if(!series.m_bVisible)
				continue;
			double value = isMin ? series.calculator.getXExtent(positive) : series.calculator.getXRange(positive);
			limit = isMin ? Math.min(limit, value) : Math.max(limit, value);
			value = series.getTrendLineLimit(isMin, false);
			limit = isMin ? Math.min(limit, value) : Math.max(limit, value);
		}
		return limit;
	}

	/**
	 * Smallest or largest extra value (the bubble size) of the visible series.
	 */
	double getSeriesLimit(boolean isMin)
	{
		double limit = ChartValidator.initLimit(isMin);
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
		{
			Series series = getSeriesImpl(i);
			if(!series.m_bVisible)
				continue;
			int points = series.getDataPointCount();
			for(int j = 0; j < points; j++)
			{
				// Every point of a visible series counts, not only those above zero.
				double value = series.getDataPointImpl(j).getAxesAbs();
				limit = isMin ? Math.min(limit, value) : Math.max(limit, value);
			}
		}
		return limit;
	}

	// ------------------------------------------------------------------
	// layout and refresh
	// ------------------------------------------------------------------

	void markChanged(boolean layout)
	{
		getPlotArea().requestRefresh(layout);
	}

	void refresh(boolean layout)
	{
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
			getSeriesImpl(i).updateCalculator(false);
		// Series recompute before the plot is asked to refresh, so the refresh sees their current
		// values.
		markChanged(layout);
	}

	void resetGroup()
	{
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
			getSeriesImpl(i).updateCalculator(false);
	}

	void layoutGroup()
	{
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
			getSeriesImpl(i).updateCalculator(true);
	}

	void updateGroup(boolean xAxis)
	{
		int n = getSeriesCount();
		for(int i = 0; i < n; i++)
			getSeriesImpl(i).updateErrorBars(xAxis);
	}

	// ------------------------------------------------------------------
	// bars and gaps
	// ------------------------------------------------------------------

	public int getBarGapRatio() { return m_iBarGapRatio; }

	public void setBarGapRatio(int ratio)
	{
		// These setters request work only on a real change. Gap and overlap changes alter geometry
		// and ask for layout, while vary colors passes false.
		if(m_iBarGapRatio != ratio)
		{
			m_iBarGapRatio = ratio;
			markChanged(true);
		}
	}

	/** overlap as a file gives it; stored negated as the bar gap ratio */
	public void setOverlap(int overlap)
	{
		setBarGapRatio(overlap);
	}

	public int getGapWidth() { return m_iXGapRatio; }
	public int getXGapRatio() { return m_iXGapRatio; }

	public void setGapWidth(int width)
	{
		if(m_iXGapRatio != width)
		{
			m_iXGapRatio = width;
			markChanged(true);
		}
	}

	public int getGapDepth() { return gapDepth; }

	public void setGapDepth(int depth)
	{
		if(gapDepth != depth)
		{
			gapDepth = depth;
			markChanged(true);
		}
	}

	public boolean isVaryColors() { return m_bVaryColors; }

	public void setVaryColors(boolean vary)
	{
		if(m_bVaryColors != vary)
		{
			m_bVaryColors = vary;
			markChanged(false);
		}
	}

	public int getBubbleSize() { return m_iBubbleSize; }

	public void setBubbleScale(int scale)
	{
		// Unlike the other setters, this requests a layout even for an unchanged scale.
		m_iBubbleSize = scale;
		markChanged(true);
	}

	// ------------------------------------------------------------------
	// pies
	// ------------------------------------------------------------------

	public int getStartAngle() { return m_iStartAngle; }

	public void setStartAngle(int angle)
	{
		if(m_iStartAngle != angle)
		{
			m_iStartAngle = angle;
			markChanged(true);
		}
	}

	public void setFirstSliceAngle(int angle)
	{
		setStartAngle(angle);
	}

	public int getDoughnutPercent() { return m_iDoughnutPercent; }

	public void setHoleSize(int percent)
	{
		if(m_iDoughnutPercent != percent)
		{
			m_iDoughnutPercent = percent;
			markChanged(true);
		}
	}

	/** every pie of a chart with several pies is drawn with the same width */
	boolean doFixedPieWidth()
	{
		// Counts the visible series of the whole plot, not only this group; a single pie keeps its
		// own width.
		return type == 6 && getPlotArea().getPlottableSeriesCount() > 1;
	}

	/** width in twips shared by the pies when doFixedPieWidth holds: one inch */
	int getFixedPieWidth()
	{
		return 1440;
	}

	/** slices of a pie are weighted by value, so a bigger share gets more room for its label */
	boolean isPieWeighting()
	{
		return type == 6 || type == 10;
	}

	/** how far a pie may shrink or grow to make room for labels, in percent of its width */
	int getMaxPieShrinkPercent()
	{
		return 25;
	}

	public boolean isBOPPOPTypeBar() { return m_boppop.isBarOfPie(); }
	public boolean isBOPPOPAutoSplit() { return m_boppop.isAutoSplit(); }
	public short getBOPPOPSplitType() { return m_boppop.getSplitType(); }
	public int getBOPPOPSplitPercent() { return m_boppop.getSplitPercent(); }
	public int getBOPPOPSplitPosition() { return m_boppop.getSplitPosition(); }
	public double getBOPPOPSplitValue() { return m_boppop.getSplitValue(); }
	public int getBOPPOPSizePercent() { return m_boppop.getSizePercent(); }
	public int getBOPPOPGapRatio() { return m_boppop.getGapRatio(); }
	public boolean isCustomSplit(int index) { return m_boppop.isSplitCustom(index); }

	public void setBarOfPie(boolean bar)
	{
		m_boppop.m_bBarOfPie = bar;
		markChanged(true);
	}

	public void setAutoSplit(boolean auto)
	{
		m_boppop.m_bAutoSplit = auto;
		// Split settings refresh through the split format rather than through markChanged.
		m_boppop.refreshSplit(true, true);
	}

	public void setSplitType(short splitType)
	{
		m_boppop.m_sSplitType = splitType;
		m_boppop.refreshSplit(true, true);
	}

	public void setSplitPercent(int percent)
	{
		m_boppop.m_iSplitPercent = percent;
		m_boppop.refreshSplit(true, true);
	}

	public void setSplitPosition(int position)
	{
		m_boppop.m_iSplitPosition = position;
		m_boppop.refreshSplit(true, true);
	}

	public void setSplitValue(double value)
	{
		m_boppop.m_dSplitValue = value;
		m_boppop.refreshSplit(true, true);
	}

	public void setSecondPieSize(int percent)
	{
		m_boppop.m_iSizePercent = percent;
		markChanged(true);
	}

	public void setCustomSplit(int index)
	{
		m_boppop.setSplitCustom(index, true);
	}

	// ------------------------------------------------------------------
	// lines and stock options
	// ------------------------------------------------------------------

	public PlotHolder getSeriesLines() { return m_seriesLines; }
	public PlotHolder getStockDropLines() { return m_stock.m_dropLines; }
	public PlotHolder getStockHighLowLines() { return m_stock.m_highLowLines; }
	public StockBar getStockUpBars() { return m_stock.m_upBars; }
	public StockBar getStockDownBars() { return m_stock.m_downBars; }

	public boolean isStockOpenCloseBarsVisible()
	{
		return m_stock.isOpenCloseBarsVisible();
	}

	public void setStockOpenCloseBarsVisible(boolean visible)
	{
		m_stock.setOpenCloseBarsVisible(visible);
	}

	public boolean isUpDownBarsVisible()
	{
		return m_stock.isOpenCloseBarsVisible();
	}

	public void setUpDownBarsVisible(boolean visible)
	{
		m_stock.setOpenCloseBarsVisible(visible);
	}

	/** marks the group as the line group of a stock chart */
	public void setStock()
	{
		stockOptions = true;
	}

	/** stock options belong to line groups */
	boolean usesStockOptions()
	{
		return type == 1;
	}

	boolean doStockOptions()
	{
		// Stock lines and bars apply only to a line group that is not drawn in 3-D.
		return usesStockOptions() && !do3Dimensional();
	}
}
