/*
 * Holds a chart's plot area: its series, its axis groups, the backdrop label, walls, floor, data
 * label lines and 3-D view options. Series live in seriesArray, but each also carries its own
 * index number, and reorderSeriesIndexes keeps those numbers contiguous from 0 after any removal.
 * Plot groups are not stored here; getPlotGroups gathers them from every axis group into an array
 * the chart supplies. Most plot-wide settings either fan out to every plot group or read back from
 * them. Changes are reported to the owning chart through fireChanged or the legend and axis-scale
 * updaters.
 */
package chart;

import app.richtext.Frame2;
import numerics.MathUtil;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.SortedList;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class Plot extends DstCopyable {
	public AbstractLabel m_label;
	public View3DOptions m_threed;
	public LayerItem m_walls;
	public LayerItem m_floor;
	public PlotHolder m_dataLabelLines;
	public short m_sEmptyValuesType;
	public short m_sSeriesImageTileType;
	public int m_iExplosion;
	/**
	 * Horizontal and vertical growth factors, which resetToDefaults sets to 1.0; setPlotGrowth
	 * marks the chart dirty only when one of them changes.
	 */
	public double m_dPlotGrowthX;
	public double m_dPlotGrowthY;
	public Chart2 m_chart;
	/**
	 * The requested 3-D flag. do3Dimensional decides whether drawing is really 3-D, and
	 * check3Dimensional clears this flag again when 3-D support is absent.
	 */
	private boolean threeDimensional;
	private ObjectArray2 axesArray;
	private ObjectArray2 seriesArray;
	/**
	 * Starts as a frame of four -1 values; sharedCopy does not copy it.
	 */
	private Frame2 twipsCoordinates;

	/**
	 * Builds the sub-objects with both arrays empty. No axis group exists until setAxesCount,
	 * setAxes or resetToDefaults adds one, so getPrimaryAxes and the series creators need that
	 * step first.
	 */
	Plot(Chart2 chart) {
		this.twipsCoordinates = new Frame2(-1, -1, -1, -1);
		this.m_chart = chart;
		this.m_label = new DefaultLabel(this.m_chart);
		this.m_dataLabelLines = new PlotHolder(this);
		this.m_threed = new View3DOptions(this);
		this.m_walls = new LayerItem(this.m_chart);
		this.m_floor = new LayerItem(this.m_chart);
		this.seriesArray = new ObjectArray2(Series.class);
		this.axesArray = new ObjectArray2(AxisGroup2.class);
	}

	/**
	 * Copies state from another Plot into this one. The series array is preallocated from the
	 * source before the axis groups are copied, and it is filled after them. m_threed is copied
	 * without the context. m_chart and twipsCoordinates are left as they are, so the copy stays
	 * bound to its own chart. The base class copy runs last.
	 */
	@Override
	protected void sharedCopy(ValueComparable source, CopyContext context) {
		Plot other = (Plot)source;
		this.seriesArray.preallocateForCopy(other.seriesArray, context);
		this.axesArray.copy(other.axesArray, context);
		this.seriesArray.copy(other.seriesArray, context);
		this.m_dataLabelLines.copy(other.m_dataLabelLines, context);
		this.m_label.copy(other.m_label, context);
		this.m_walls.copy(other.m_walls, context);
		this.m_floor.copy(other.m_floor, context);
		this.m_threed.copy(other.m_threed);
		this.threeDimensional = other.threeDimensional;
		this.m_sSeriesImageTileType = other.m_sSeriesImageTileType;
		this.m_sEmptyValuesType = other.m_sEmptyValuesType;
		this.m_iExplosion = other.m_iExplosion;
		this.m_dPlotGrowthX = other.m_dPlotGrowthX;
		this.m_dPlotGrowthY = other.m_dPlotGrowthY;
		super.sharedCopy(source, context);
	}

	/**
	 * Always throws, so a Plot can only receive a copy through sharedCopy into an existing
	 * instance, never be created by the copy machinery.
	 */
	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates and resets a series for the given index but does not add it to seriesArray or to any
	 * plot group; setSeriesCount does both.
	 */
	public Series createSeriesImpl(int index) {
		Series series = new Series(this.m_chart, index);
		series.reset();
		return series;
	}

	/**
	 * Stores the flag first, then, when enabling, probes for the 3-D class. If the class is absent
	 * the flag goes back to false and false is returned. Disabling always returns true.
	 */
	public boolean check3Dimensional(boolean enable) {
		this.threeDimensional = enable;
		if(enable) {
			// 3-D support is optional; probe for its implementation class
			try {
				Class.forName("chart3d.Plot3D");
			} catch (ClassNotFoundException e) {
				this.threeDimensional = false;
				return false;
			}
		}

		return true;
	}

	/**
	 * Like createSeriesImpl, this returns a fresh group with its axes and groups cleared, without
	 * storing it in axesArray.
	 */
	public AxisGroup2 createAxesImpl(int index) {
		AxisGroup2 axes = new AxisGroup2(this, index);
		axes.clearAxesAndGroups();
		return axes;
	}

	public void delete() {
		this.m_label.delete();
		this.requestRedraw(false);
	}

	/**
	 * Surface charts count as 3-D whatever the flag says; any other chart needs both the flag and
	 * chart support for 3-D.
	 */
	public boolean do3Dimensional() {
		return this.m_chart.isSurface() || this.threeDimensional && this.m_chart.uses3Dimensional();
	}

	public boolean doDataLabelLines() {
		return this.m_dataLabelLines.isVisible() && this.m_chart.usesDataLabelLines();
	}

	public int getAxesCount() {
		return this.axesArray.getSize();
	}

	public AxisGroup2 getAxesImpl(int index) {
		return (AxisGroup2)this.axesArray.getObject(index);
	}
	
	/**
	 * Type 0 selects the X axis and 1 the Y axis; every other value, including negatives, falls
	 * through to the Z axis.
	 */
	public Axis getAxisImpl(short axisType, int axesIndex) {
		switch(axisType) {
		case 0:
			return this.getXAxisImpl(axesIndex);
		case 1:
			return this.getYAxisImpl(axesIndex);
		default:
			return this.getZAxisImpl(axesIndex);
		}
	}
	
	public Frame2 getAxisLocation(int index) {
		return this.getAxesImpl(index).getLocation();
	}

	public ChartFormat getBackDrop() {
		return this.m_label;
	}

	/**
	 * Reads the ratio from the first plot group only and returns 0 when there are none, whereas
	 * setBarGapRatio writes it to every group.
	 */
	public int getBarGapRatio() {
		ObjectArray2 plotGroups = this.getPlotGroups(false);
		if(plotGroups.getSize() > 0) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(0);
			return group.m_iBarGapRatio;
		} else {
			return 0;
		}
	}

	public short getEmptyValuesType() {
		return this.m_sEmptyValuesType;
	}

	public int getExplosion() {
		return this.m_iExplosion;
	}

	/**
	 * getExplosion returns the raw stored value; this one passes it to MathUtil.bound with limits
	 * 0 and 1000 for layout use.
	 */
	public int getExplosionForLayout() {
		return MathUtil.bound(0, this.m_iExplosion, 1000);
	}

	public BarChartGroup getFirstStockPlotGroup() {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			if(group.usesStockOptions()) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Builds a format from the backdrop label and then adds each series' data label styles through
	 * saveFormat.
	 */
	public SeriesFormat getFormat() {
		SeriesFormat format = new SeriesFormat(this.m_chart);
		this.m_label.applyFormat(format);
		this.saveFormat(format);
		return format;
	}

	public ChartFormat getFloor() {
		return this.m_floor;
	}
	
	public LineFormat getDataLabelLines() {
		return this.m_dataLabelLines;
	}

	public Location getLocation() {
		return this.m_label.m_location;
	}

	/**
	 * Clears the array obtained from the chart and refills it, so whatever it held before is
	 * discarded. Groups are listed per axis group in axis order; sorting is applied only when
	 * requested.
	 */
	public ObjectArray2 getPlotGroups(boolean sorted) {
		ObjectArray2 result = this.m_chart.getPlotGroups();
		result.clear();
		result.preAllocate(this.getSeriesCount());
		int axesCount = this.getAxesCount();

		for(int i = 0; i < axesCount; ++i) {
			AxisGroup2 axes = this.getAxesImpl(i);
			int plotGroupCount = axes.getPlotGroupCount();

			for(int j = 0; j < plotGroupCount; ++j) {
				result.add(axes.getPlotGroupImpl(j));
			}
		}

		if(sorted) {
			result.sort();
		}

		return result;
	}

	public double getPlotGrowthX() {
		return this.m_dPlotGrowthX;
	}

	public double getPlotGrowthY() {
		return this.m_dPlotGrowthY;
	}

	/**
	 * Counts visible series. For BopPop charts the result is capped at one; for example 3 visible
	 * gives 1 and 0 visible gives 0.
	 */
	public int getPlottableSeriesCount() {
		int seriesCount = this.getSeriesCount();
		int visibleCount = seriesCount;

		for(int i = 0; i < seriesCount; ++i) {
			if(!this.getSeriesImpl(i).m_bVisible) {
				--visibleCount;
			}
		}

		// Reuses the chart's series cache, emptied first. BopPop charts yield just the first
		// visible series; otherwise visible series are collected group by group in sorted group
		// order.
		return this.m_chart.isBopPop()?MathUtil.min(visibleCount, 1):visibleCount;
	}

	public ObjectArray2 getPlottableSeries(boolean allowReverse) {
		ObjectArray2 result = this.m_chart.getSeriesCache();
		result.setSize(0, false);
		if(this.m_chart.isBopPop()) {
			result.add(this.getFirstVisibleSeries());
		} else {
			ObjectArray2 plotGroups = this.getPlotGroups(true);
			int groupCount = plotGroups.getSize();

			for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
				BarChartGroup group = (BarChartGroup)plotGroups.getObject(groupIndex);
				int seriesCount = group.getSeriesCount();
				boolean reverse = false;
				// Reversal needs at least two series. On a vertical chart stacked groups are
				// reversed; otherwise unstacked groups are reversed unless the primary X axis is
				// itself in reverse order. For example, a vertical stacked group with series 0, 1,
				// 2 adds them as 2, 1, 0.
				if(allowReverse && seriesCount > 1) {
					boolean stacked = group.doStack();
					if(this.isVertical()) {
						reverse = stacked;
					} else {
						reverse = !this.getXAxisImpl(0).m_scale.isReverseOrder() && !stacked;
					}
				}

				int seriesIndex;
				Series series;
				if(reverse) {
					for(seriesIndex = seriesCount; seriesIndex-- > 0;) {
						series = group.getSeriesImpl(seriesIndex);
						if(series.m_bVisible) {
							result.add(series);
						}
					}
				} else {
					for(seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
						series = group.getSeriesImpl(seriesIndex);
						if(series.m_bVisible) {
							result.add(series);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Assumes at least one axis group exists.
	 */
	public AxisGroup2 getPrimaryAxes() {
		return this.getAxesImpl(0);
	}

	public BarChartGroup getPrimaryPlotGroup() {
		return this.getPrimaryPlotGroupImpl();
	}

	public BarChartGroup getPrimaryPlotGroupImpl() {
		AxisGroup2 primaryAxes = this.getPrimaryAxes();
		return primaryAxes.getPrimaryPlotGroup();
	}

	public ObjectArray2 getSeriesArray() {
		return this.seriesArray;
	}

	public int getSeriesCount() {
		return this.seriesArray.getSize();
	}

	/**
	 * Looks up by series index number rather than array position, and like findSeries it may
	 * create series.
	 */
	public Series getSeriesFromID(int id) {
		return this.findSeries(id);
	}

	public Series getSeriesImpl(int index) {
		return (Series)this.seriesArray.getObject(index);
	}

	public short getSeriesImageTileType() {
		return this.m_sSeriesImageTileType;
	}

	/**
	 * Unlike getPlotGroups, this returns a new array on each call, holding only the groups that
	 * use stock options.
	 */
	public ObjectArray2 getStockPlotGroups() {
		ObjectArray2 result = new ObjectArray2(BarChartGroup.class);
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			if(group.usesStockOptions()) {
				result.add(group);
			}
		}

		return result;
	}
	
	public View3DOptions getThreed() {
		return this.m_threed;
	}

	/**
	 * Sums trend lines over all series; the result is 0 when there are no series.
	 */
	public int getTrendLineCountTotal() {
		int total = 0;

		int index;
		for(index = this.getSeriesCount(); index-- > 0;) {
			Series series = this.getSeriesImpl(index);
			total += series.getTrendLineCount();
		}

		return total;
	}
	
	public ChartFormat getWalls() {
		return this.m_walls;
	}

	public Axis getXAxis(int index) {
		return this.getXAxisImpl(index);
	}

	public ValueAxis getXAxisImpl(int index) {
		AxisGroup2 axes = this.getAxesImpl(index);
		return axes.getXAxisImpl();
	}

	public Axis getYAxis(int index) {
		return this.getYAxisImpl(index);
	}

	public RatioAxis getYAxisImpl(int index) {
		AxisGroup2 axes = this.getAxesImpl(index);
		return axes.getYAxisImpl();
	}

	public int getYAxisCount() {
		return this.getAxesCount();
	}

	public Axis getZAxis(int index) {
		return this.getAxesImpl(index).getZAxisImpl();
	}

	public NullSeries getZAxisImpl(int index) {
		AxisGroup2 axes = this.getAxesImpl(index);
		return axes.getZAxisImpl();
	}
	
	public boolean is3Dimensional() {
		return this.threeDimensional;
	}

	/**
	 * The plot-wide explosion counts first; otherwise any single data point with a positive
	 * explosion is enough.
	 */
	public boolean isAnyExploded() {
		if(this.m_iExplosion > 0) {
			return true;
		} else {
			int seriesCount = this.getSeriesCount();

			for(int i = 0; i < seriesCount; ++i) {
				Series series = this.getSeriesImpl(i);
				int pointCount = series.getDataPointCount();

				for(int j = 0; j < pointCount; ++j) {
					SeriesPoint point = series.getDataPointImpl(j);
					if(point.getExplosion() > 0) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Returns true only if every plot group is percent, so it also returns true when there are no
	 * plot groups. isStacked, isVaryColors and allAreaOrLine follow the same rule.
	 */
	public boolean isPercent() {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			if(!group.m_bPercent) {
				return false;
			}
		}

		return true;
	}

	public boolean isStacked() {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			if(!group.m_bStacked) {
				return false;
			}
		}

		return true;
	}

	public boolean isVaryColors() {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			if(!group.m_bVaryColors) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Every chart type except 4 counts as vertical.
	 */
	public boolean isVertical() {
		return this.m_chart.getChartType() != 4;
	}

	/**
	 * findSeries may create series when id is not below the count. After the series leaves its
	 * plot group, empty groups are removed and the array shrinks, then indexes are renumbered. For
	 * example, indexes 0, 1, 2 with id 1 removed leave 0 and 2, which become 0 and 1.
	 */
	public void removeSeriesFromID(int id) {
		Series series = this.findSeries(id);
		series.removeFromPlotGroup();
		this.clearAxesData();
		this.seriesArray.remove(series);
		this.seriesArray.shrink();
		this.reorderSeriesIndexes();
	}

	/**
	 * Sorts a temporary copy by current index and then renumbers 0 to n-1 in that order, so gaps
	 * close while relative order is kept. seriesArray itself keeps its order; for example, stored
	 * indexes 5, 0, 2 become 2, 0, 1.
	 */
	public void reorderSeriesIndexes() {
		ObjectArray2 sorted = new ObjectArray2(Series.class);
		int seriesCount = this.getSeriesCount();
		sorted.setSize(seriesCount, true);

		for(int i = 0; i < seriesCount; ++i) {
			sorted.setObject(i, this.getSeriesImpl(i));
		}

		SortSettings settings = new SortSettings();
		settings.setSortSeriesByIndex();
		sorted.sort(settings);

		for(int i = 0; i < seriesCount; ++i) {
			Series series = (Series)sorted.getObject(i);
			series.setIndex(i);
		}

	}

	/**
	 * isDefaultFormat depends on do3Dimensional, so it must be read before check3Dimensional
	 * changes the flag. A plot that had the default look for the old mode then receives the
	 * default look for the new one. If 3-D support is missing, nothing else changes.
	 */
	public void set3Dimensional(boolean enable, boolean relayout) {
		if(this.threeDimensional != enable) {
			boolean wasDefaultFormat = this.isDefaultFormat();
			if(this.check3Dimensional(enable)) {
				if(wasDefaultFormat) {
					this.applyDefaultFormat();
				}

				this.apply3DimensionalState();
				this.updateLegend();
				if(relayout) {
					this.requestLayout(true);
				}

			}
		}
	}

	/**
	 * Growing fills each new slot with a fresh axis group. Shrinking only resizes the array and
	 * does not touch the series that used the dropped groups; setAxesCountExtended handles that.
	 */
	public void setAxesCount(int count) {
		int oldCount = this.getAxesCount();
		if(oldCount != count) {
			this.axesArray.setSize(count, true);

			for(int i = oldCount; i < count; ++i) {
				AxisGroup2 axes = this.createAxesImpl(i);
				this.axesArray.setObject(i, axes);
			}

		}
	}
	
	/**
	 * With notify true the change happens only if the chart uses multiple axes; ensureSingleAxis
	 * passes false to bypass that check. When shrinking, series on dropped groups move to group 0
	 * first. New groups other than index 1 copy the primary Y axis grid and tick lines. For
	 * example, growing from 1 to 3 styles group 2 only.
	 */
	public void setAxesCountExtended(int count, boolean notify) {
		Chart2 chart = this.m_chart;
		int oldCount = this.getAxesCount();
		if(oldCount != count) {
			if(!notify || chart.usesMultipleAxes()) {
				if(count < oldCount) {
					int seriesCount = this.getSeriesCount();
					for(int i = 0; i < seriesCount; ++i) {
						Series series = this.getSeriesImpl(i);
						if(series.hasPlotGroup() && series.getAxesIndex() >= count) {
							series.changeAxesIndex(0, notify);
						}
					}
				}

				this.setAxesCount(count);
				RatioAxis primaryYAxis = this.getPrimaryAxes().getYAxisImpl();

				for(int i = oldCount; i < count; ++i) {
					if(i != 1) {
						RatioAxis yAxis = this.getAxesImpl(i).getYAxisImpl();
						yAxis.m_majorGrid.copyLineFrom(primaryYAxis.m_majorGrid);
						yAxis.m_majorTick.copyLineFrom(primaryYAxis.m_majorTick);
						yAxis.m_minorGrid.copyLineFrom(primaryYAxis.m_minorGrid);
						yAxis.m_minorTick.copyLineFrom(primaryYAxis.m_minorTick);
					}
				}

				if(notify) {
					this.updateLegend();
					this.updateAxisScales();
					this.requestLayout(true);
				}

			}
		}
	}

	public void setBarGapRatio(int ratio) {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			group.setBarGapRatio(ratio);
		}

	}

	/**
	 * Besides redrawing, this marks the chart's data source for validation, because empty-value
	 * handling affects the data read.
	 */
	public void setEmptyValuesType(short type) {
		if(this.m_sEmptyValuesType != type) {
			this.m_sEmptyValuesType = type;
			this.m_chart.m_bDataSourceNeedsValidated = true;
			this.requestRedraw(true);
		}
	}

	public void setExplosion(int explosion) {
		if(this.m_iExplosion != explosion) {
			this.m_iExplosion = explosion;
			this.requestRedraw(false);
		}
	}

	public void setFormat(SeriesFormat format) throws SheetException {
		format.values2Indexes();
		this.m_label.readFormat(format);
		this.restoreFormat(format);
		this.requestLayout(false);
	}

	public void setPercent(boolean percent) {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			group.setPercent(percent);
		}

	}

	/**
	 * dirty is set only on an actual change, but fonts are refreshed on every call.
	 */
	public void setPlotGrowth(double growthX, double growthY) {
		if(this.m_dPlotGrowthX != growthX || this.m_dPlotGrowthY != growthY) {
			this.m_dPlotGrowthX = growthX;
			this.m_dPlotGrowthY = growthY;
			this.m_chart.dirty = true;
		}
		this.m_chart.refreshFonts();
	}

	/**
	 * Shrinking detaches the dropped series from their plot groups before the array is truncated,
	 * removes emptied groups, and renumbers the survivors. Each new series gets index i and joins
	 * the plot group the primary axes make for the current chart type.
	 */
	public void setSeriesCount(int count) {
		int oldCount = this.getSeriesCount();
		if(count != oldCount) {
			if(count < oldCount) {
				for(int i = count; i < oldCount; ++i) {
					Series series = this.getSeriesImpl(i);
					series.removeFromPlotGroup();
				}

				this.clearAxesData();
			}

			this.seriesArray.setSize(count, true);
			if(count < oldCount) {
				this.reorderSeriesIndexes();
			}

			for(int i = oldCount; i < count; ++i) {
				Series series = this.createSeriesImpl(i);
				this.seriesArray.setObject(i, series);
				AxisGroup2 primaryAxes = this.getPrimaryAxes();
				BarChartGroup group = primaryAxes.makePlotGroup(this.m_chart.getChartType());
				// a group made for them varies colours by point as setChartType sets it: in charts without axes
				if (group.getSeriesCount() == 0)
					group.m_bVaryColors = !this.m_chart.usesAxes();
				group.addSeries(series);
			}

		}
	}

	/**
	 * Unlike setPercent and setVaryColors, this also invalidates the legend and recomputes axis
	 * scales.
	 */
	public void setStacked(boolean stacked) {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			group.setStacked(stacked);
		}

		this.updateLegend();
		this.updateAxisScales();
	}

	public void setStartAngle(int angle) {
		BarChartGroup group = this.getPrimaryPlotGroupImpl();
		group.setStartAngle(angle);
	}

	public void setVaryColors(boolean varyColors) {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			group.setVaryColors(varyColors);
		}

	}

	/**
	 * Only odd positions 1, 3, 5 and so on change, to style 2 when alternate is true and to style
	 * 1 otherwise.
	 */
	void updateSeriesStyle(boolean alternate) {
		int style = alternate?2:1;
		int seriesCount = this.getSeriesCount();

		for(int i = 0; i < seriesCount; ++i) {
			// only every second series is changed
			if((i & 1) != 0) {
				Series series = this.getSeriesImpl(i);
				series.changeType((short)style, true);
			}
		}

	}

	void renderAll(SortedList context) {
		this.m_label.collectFont(context);
		int count = this.getAxesCount();

		int i;
		for(i = 0; i < count; ++i) {
			AxisGroup2 axes = this.getAxesImpl(i);
			axes.applyStyle(context);
		}

		count = this.getSeriesCount();

		for(i = 0; i < count; ++i) {
			Series series = this.getSeriesImpl(i);
			series.traverse(context);
		}

	}

	void resetChartObjects() {
		this.m_label.scaleFontBasis();
		int count = this.getAxesCount();

		int i;
		for(i = 0; i < count; ++i) {
			this.getAxesImpl(i).reset();
		}

		count = this.getSeriesCount();

		for(i = 0; i < count; ++i) {
			this.getSeriesImpl(i).traverse();
		}

	}

	/**
	 * Collapses to one axis group without notification when the chart cannot show several.
	 */
	void ensureSingleAxis() {
		if(!this.m_chart.usesMultipleAxes()) {
			this.setAxesCountExtended(1, false);
		}

	}

	void updateAll() {
		this.m_label.resetFont();
		int count = this.getAxesCount();

		int i;
		for(i = 0; i < count; ++i) {
			this.getAxesImpl(i).layout();
		}

		count = this.getSeriesCount();

		for(i = 0; i < count; ++i) {
			this.getSeriesImpl(i).refreshAll();
		}

	}

	ChartDataSource getDataSource() {
		return this.m_chart.getDataSource();
	}

	Series getFirstSeries() {
		return this.getSeriesImpl(0);
	}

	Series getFirstIndexedSeries() {
		return this.findSeries(0);
	}
	
	/**
	 * Falls back to the first series even when no series is visible.
	 */
	Series getFirstVisibleSeries() {
		for(int i = 0; i < this.getSeriesCount(); ++i) {
			Series series = this.getSeriesImpl(i);
			if(series.m_bVisible) {
				return series;
			}
		}
		return this.getFirstSeries();
	}

	/**
	 * Grows the series list when index is not below the count; for example, count 2 and index 4
	 * create series 2, 3 and 4. It then matches by index number, not position, and returns null if
	 * nothing matches.
	 */
	Series findSeries(int index) {
		if(index >= this.getSeriesCount()) {
			this.setSeriesCount(index + 1);
		}

		int seriesCount = this.getSeriesCount();

		for(int i = 0; i < seriesCount; ++i) {
			Series series = this.getSeriesImpl(i);
			if(series.getIndex() == index) {
				return series;
			}
		}

		return null;
	}
	
	/**
	 * Starts from 0, so the result is never negative and is 0 without trend lines; forecasts of -3
	 * and 2 give 2.
	 */
	double getMaxTrendLineValue(boolean flag) {
		double max = 0.0D;
		int seriesIndex = this.getSeriesCount();

		while(seriesIndex-- > 0) {
			Series series = this.getSeriesImpl(seriesIndex);
			int trendLineCount = series.getTrendLineCount();

			for(int i = 0; i < trendLineCount; ++i) {
				TrendLine trendLine = series.getTrendLineImpl(i);
				max = Math.max(max, trendLine.getForecast(flag));
			}
		}

		return max;
	}

	/**
	 * Keeps at most one axis group and clears it, so the primary axes object survives when one
	 * already existed. All series are dropped and the plot gets fixed bounds of 100, 100, 3800,
	 * 3800.
	 */
	void resetToDefaults() {
		this.m_sSeriesImageTileType = 0;
		this.m_sEmptyValuesType = 0;
		this.m_iExplosion = 0;
		this.threeDimensional = false;
		this.m_dPlotGrowthY = 1.0D;
		this.m_dPlotGrowthX = 1.0D;
		this.seriesArray.clear();
		this.setAxesCount(1);
		AxisGroup2 primaryAxes = this.getPrimaryAxes();
		primaryAxes.clearAxesAndGroups();
		this.m_label.init(true, false);
		this.m_label.m_location.setBounds(100, 100, 3800, 3800);
		this.m_dataLabelLines.reset();
		this.m_dataLabelLines.m_line.setStyle(1);
		this.m_threed.setDefaults();
		this.m_walls.init(false);
		this.m_floor.init(false);
	}

	void recalcSeries() {
		int seriesCount = this.getSeriesCount();

		for(int i = 0; i < seriesCount; ++i) {
			Series series = this.getSeriesImpl(i);
			series.resetLegendItems();
		}

	}

	/**
	 * requestRedraw, requestLayout and requestRefresh differ only in the base flags they send.
	 * fireChanged ORs in 2048 when its flag is true; for example, a layout request with true sends
	 * 1536 | 2048.
	 */
	void requestRedraw(boolean flag) {
		this.fireChanged(3, flag);
	}

	void requestLayout(boolean flag) {
		this.fireChanged(1536, flag);
	}

	void fireChanged(int flags, boolean flag) {
		if(flag) {
			flags |= 2048;
		}

		this.m_chart.firePlotChanged(flags);
	}

	/**
	 * Valid only when the plot location is automatic and, for cartesian charts, every axis group
	 * has its title located; the loop stops at the first group without one.
	 */
	boolean hasValidLayout() {
		boolean valid = this.m_label.m_location.isAuto();
		if(valid && this.m_chart.usesAxesCartesian()) {
			int axesCount = this.getAxesCount();

			for(int i = 0; i < axesCount; ++i) {
				AxisGroup2 axes = this.getAxesImpl(i);
				if(!(valid = axes.isTitleLocated())) {
					break;
				}
			}
		}

		return valid;
	}

	boolean allAreaOrLine() {
		ObjectArray2 plotGroups = this.getPlotGroups(false);

		for(int i = 0; i < plotGroups.getSize(); ++i) {
			BarChartGroup group = (BarChartGroup)plotGroups.getObject(i);
			if(!group.isAreaOrLine()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * There are three cases. In 3-D the backdrop must have no fill or line, the floor must be
	 * automatic, and the walls must carry the default fill and line. Cartesian charts check the
	 * backdrop for the default fill and line. Other charts need no backdrop fill or line.
	 */
	boolean isDefaultFormat() {
		LineStyle line = this.m_label.m_line;
		FillFormat fill = this.m_label.m_fill;
		boolean noneFormat = fill.isNone() && line.isNone();
		if(this.do3Dimensional()) {
			return noneFormat && this.m_floor.m_fill.isAuto() && this.m_floor.m_line.isAuto() && this.isDefaultFill(this.m_walls.m_fill) && this.isDefaultLine(this.m_walls.m_line);
		} else {
			return this.m_chart.usesAxesCartesian()?this.isDefaultFill(fill) && this.isDefaultLine(line):noneFormat;
		}
	}

	/**
	 * Matches what setDefaultFill writes: a non-automatic solid fill with fore color 22.
	 */
	boolean isDefaultFill(FillFormat fill) {
		return !fill.isAuto() && fill.isSolid() && fill.getForeColor() == 22;
	}

	/**
	 * Checks color 23 and weight 15, the values setDefaultLine passes.
	 */
	boolean isDefaultLine(LineStyle line) {
		return !line.isAuto() && line.isSolid() && line.getColor() == 23 && line.getWeight() == 15 && !line.isAuto();
	}

	/**
	 * Mirrors isDefaultFormat case by case, so applying this makes that check pass for the same
	 * mode.
	 */
	void applyDefaultFormat() {
		if(this.do3Dimensional()) {
			this.m_label.m_fill.setNone();
			this.m_label.m_line.setNone();
			this.setDefaultFill(this.m_walls.m_fill);
			this.setDefaultLine(this.m_walls.m_line);
			this.m_floor.setDefaultFormat();
		} else if(this.m_chart.usesAxesCartesian()) {
			this.setDefaultFill(this.m_label.m_fill);
			this.setDefaultLine(this.m_label.m_line);
		} else {
			this.m_label.m_fill.setNone();
			this.m_label.m_line.setNone();
		}

	}

	void setDefaultFill(FillFormat fill) {
		fill.setSolid(22, 8);
	}

	void setDefaultLine(LineStyle line) {
		line.set(1, 23, 15, false);
	}

	/**
	 * Removes plot groups left without series, after series were detached.
	 */
	void clearAxesData() {
		int axesCount = this.getAxesCount();

		for(int i = 0; i < axesCount; ++i) {
			AxisGroup2 axes = this.getAxesImpl(i);
			axes.removeEmptyPlotGroups();
		}

	}

	void requestRefresh(boolean flag) {
		int flags = 1;
		if(flag) {
			flags |= 2048;
		}

		this.m_chart.firePlotChanged(flags);
	}

	/**
	 * Keeps the plot location and every axis title location in the same auto state, which
	 * hasValidLayout checks together.
	 */
	void setLocationAndAxes(boolean auto) {
		this.m_label.m_location.setAuto(auto);
		int axesCount = this.getAxesCount();

		for(int i = 0; i < axesCount; ++i) {
			AxisGroup2 axes = this.getAxesImpl(i);
			axes.setTitleLocation(auto);
		}

	}

	void finishUpdate() {
		this.m_label.markFontUsed();
		int count = this.getAxesCount();

		int i;
		for(i = 0; i < count; ++i) {
			this.getAxesImpl(i).prepareTitles();
		}

		count = this.getSeriesCount();

		for(i = 0; i < count; ++i) {
			this.getSeriesImpl(i).clearAll();
		}

	}

	void saveFormat(SeriesFormat format) {
		int seriesCount = this.getSeriesCount();

		for(int i = 0; i < seriesCount; ++i) {
			Series series = this.getSeriesImpl(i);
			series.applyDataLabelStyles(format);
		}

	}

	void restoreFormat(SeriesFormat format) {
		int index = this.getSeriesCount();

		while(index-- > 0) {
			Series series = this.getSeriesImpl(index);
			series.applyDataLabelFormat(format);
		}

	}

	void readFormat(SeriesFormat format) {
		int index = this.getSeriesCount();

		while(index-- > 0) {
			Series series = this.getSeriesImpl(index);
			series.applyMarkerFormat(format);
		}

	}

	void writeFormat(SeriesFormat format) {
		int index = this.getSeriesCount();

		while(index-- > 0) {
			Series series = this.getSeriesImpl(index);
			series.applyBackDropFormat(format);
		}

	}

	void loadFormat(SeriesFormat format) {
		int index = this.getSeriesCount();

		while(index-- > 0) {
			Series series = this.getSeriesImpl(index);
			series.applyFontFormat(format);
		}

	}

	/**
	 * Resizes the series list to the data source count, reloads each series from last to first,
	 * and then resets axis titles.
	 */
	void syncSeriesWithDataSource() {
		ChartDataSource dataSource = this.getDataSource();
		int count = dataSource.getSeriesCount();
		this.setSeriesCount(count);

		while(count-- > 0) {
			Series series = this.getSeriesImpl(count);
			series.loadFromDataSource();
		}

		count = this.getAxesCount();

		for(int i = 0; i < count; ++i) {
			AxisGroup2 axes = this.getAxesImpl(i);
			axes.resetTitles();
		}

	}

	void updateLegend() {
		this.m_chart.m_legend.invalidate();
	}

	void refreshLegendIfSingle() {
		if(this.getSeriesCount() == 1) {
			this.updateLegend();
		}

	}

	/**
	 * Does nothing for charts without axes.
	 */
	void updateAxisScales() {
		Chart2 chart = this.m_chart;
		if(chart.usesAxes()) {
			int axesCount = this.getAxesCount();

			for(int i = 0; i < axesCount; ++i) {
				AxisGroup2 axes = this.getAxesImpl(i);
				axes.updateAxisScales();
			}

		}
	}

	/**
	 * Applies the current flag to the primary axes only, after reducing to one group when the
	 * chart needs it, and then marks the data source for validation.
	 */
	void apply3DimensionalState() {
		this.ensureSingleAxis();
		AxisGroup2 primaryAxes = this.getPrimaryAxes();
		primaryAxes.applyState(this.threeDimensional);
		this.m_chart.m_bDataSourceNeedsValidated = true;
	}

	/**
	 * Order matters: axis groups change type first, then series calculators are updated, then
	 * series change their types, and finally 3-D bounds are checked against the old and new types.
	 */
	void applyFormatting(short oldType, short newType, boolean changeAxes, boolean flag) {
		if(changeAxes) {
			this.ensureSingleAxis();
		}

		int count = this.getAxesCount();

		int i;
		for(i = 0; i < count; ++i) {
			AxisGroup2 axes = this.getAxesImpl(i);
			axes.setType(oldType, newType, changeAxes, flag);
		}

		this.updateAllSeries();
		count = this.getSeriesCount();

		for(i = 0; i < count; ++i) {
			Series series = this.getSeriesImpl(i);
			series.updateTypes(oldType, newType, changeAxes);
		}

		this.m_threed.checkBounds(oldType, newType, changeAxes);
	}

	void updateAllSeries() {
		int index = this.getSeriesCount();

		while(index-- > 0) {
			Series series = this.getSeriesImpl(index);
			series.updateCalculator(false);
		}

	}

	/**
	 * Grows the array to index + 1 with default groups when needed and then replaces that slot, so
	 * any groups created before index stay as defaults.
	 */
	public void setAxes(AxisGroup2 axes, int index) {
		if(this.getAxesCount() <= index) {
			this.setAxesCount(index + 1);
		}

		this.axesArray.setObject(index, axes);
	}
	
	/**
	 * Appends one series through setSeriesCount, which also adds it to a plot group, and returns
	 * it by position.
	 */
	public Series createSeries() {
		int index = this.getSeriesCount();
		this.setSeriesCount(index + 1);
		return this.getSeriesImpl(index);
	}
	
	public Frame2 getTwipsCoordinates() {
		return this.twipsCoordinates;
	}
	
}
