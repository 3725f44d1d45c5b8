/*
 * Holds one axis's parts as fields: the first constructor builds them, and sharedCopy clones each
 * one through ChartValidator for a copy. Every setter that changes what is drawn calls markDirty,
 * which reaches the whole chart through the owning group (axes.getModel()). The scale is swapped
 * only in updateScaleType: the current scale stays when the type matches; otherwise a new scale is
 * built, given defaults, then initialised from the old one. clearAxis drops the series lines and
 * the scale, then rebuilds the scale and every part's defaults.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

/**
 * An axis of an axis group: its scale, line, grids, tick marks, tick labels, title and the
 * automatic series lines drawn across it. Subclasses give the axis type, index and default scale.
 */
public abstract class Axis extends DstCopyable
{
	/**
	 * Null until createDefaultScale or updateScaleType sets it; the is*Scale checks allow for
	 * null, but getScaleType does not.
	 */
	public ChartAxis m_scale;
	public AxisTitleLabel m_title;
	public AbstractLabel m_labels;
	public LineStyle m_line;
	public ScaledChartElement m_majorGrid;
	public ScaledChartElement m_minorGrid;
	public AxisTick m_majorTick;
	public AxisTick m_minorTick;
	public boolean m_bVisible;

	/**
	 * Set first in the constructor; getChart, getPlot and markDirty all go through it.
	 */
	AxisGroup2 axes;

	/**
	 * Holds AutoSeriesFormat entries; a copied axis starts with an empty list rather than copies
	 * of these.
	 */
	private ObjectArray2 axisLines;
	/**
	 * Null means unset: resetDefaults restores null, while setAxisAuto always stores a non-null
	 * Boolean.
	 */
	private Boolean axisAuto;
	private String noMultiLvlLbl;
	private boolean gridDirty;

	Axis(AxisGroup2 axes)
	{
		this.axes = axes;
		m_line = new LineStyle();
		m_majorGrid = new ScaledChartElement(this);
		m_minorGrid = new ScaledChartElement(this);
		m_majorTick = new AxisTick(this);
		m_minorTick = new AxisTick(this);
		m_title = new AxisTitleLabel(this);
		// Runs after axes is assigned, because getChart() reads it.
		m_labels = new PlotOrLegendLabel(getChart(), (short)0);
		axisLines = new ObjectArray2(AutoSeriesFormat.class);
	}

	protected Axis(Axis other, CopyContext c)
	{
		super(other, c);
	}

	@Override
	protected void sharedCopy(ValueComparable src, CopyContext c)
	{
		Axis other = (Axis)src;
		m_line = (LineStyle)ChartValidator.clone(other.m_line, c);
		m_majorGrid = (ScaledChartElement)ChartValidator.clone(other.m_majorGrid, c);
		m_minorGrid = (ScaledChartElement)ChartValidator.clone(other.m_minorGrid, c);
		m_majorTick = (AxisTick)ChartValidator.clone(other.m_majorTick, c);
		m_minorTick = (AxisTick)ChartValidator.clone(other.m_minorTick, c);
		m_title = (AxisTitleLabel)ChartValidator.clone(other.m_title, c);
		m_labels = (AbstractLabel)ChartValidator.clone(other.m_labels, c);
		m_scale = (ChartAxis)ChartValidator.clone(other.m_scale, c);
		// Series lines are not carried over; the copy starts empty.
		axisLines = new ObjectArray2(AutoSeriesFormat.class);
		m_bVisible = other.m_bVisible;
		axisAuto = other.axisAuto;
		noMultiLvlLbl = other.noMultiLvlLbl;
		super.sharedCopy(src, c);
		// The owner is mapped, not cloned: the copied axis belongs to the copied group.
		axes = (AxisGroup2)ChartValidator.getDstCopy(other.axes, c);
	}

	public abstract void createDefaultScale();
	public abstract boolean getDefaultScaleReverseOrder();
	public abstract int getIndex();
	public abstract short getType();
	public abstract double getValueMax(boolean bFinite);
	public abstract double getValueMin(boolean bFinite);
	public abstract boolean isVertical();

	public boolean isVisible()
	{
		return m_bVisible;
	}

	public void setVisible(boolean visible)
	{
		// The chart is marked dirty only on a real change, so setting the same value twice
		// requests no new layout.
		if(m_bVisible != visible)
		{
			m_bVisible = visible;
			markDirty(false);
		}
	}

	public AxisGroup2 getAxes()
	{
		return axes;
	}

	public Chart2 getChart()
	{
		return axes.getModel();
	}

	public Plot getPlot()
	{
		return axes.getChartGroup();
	}

	public ChartDataSource getDataSource2()
	{
		return getChart().getDataSource();
	}

	public boolean do3Dimensional()
	{
		return getPlot().do3Dimensional();
	}

	public boolean doStockOptions()
	{
		return axes.hasStockOptions();
	}

	public boolean usesCrossBetween()
	{
		return getChart().usesCrossBetween();
	}

	// ------------------------------------------------------------------
	// parts
	// ------------------------------------------------------------------

	public AbstractLabel getLabels()
	{
		return m_labels;
	}

	public AxisTitleLabel getTitle()
	{
		return m_title;
	}

	public ScaledChartElement getMajorGrid()
	{
		return m_majorGrid;
	}

	public ScaledChartElement getMinorGrid()
	{
		return m_minorGrid;
	}

	public AxisTick getMajorTick()
	{
		return m_majorTick;
	}

	public AxisTick getMinorTick()
	{
		return m_minorTick;
	}

	public LineStyle getLineStyle()
	{
		return m_line;
	}

	public ShapeFormat getRWLine()
	{
		// A new ShapeFormat is built around the axis line style on each call.
		return new ShapeFormat(getChart(), null, m_line);
	}

	public SeriesFormat getFormat()
	{
		SeriesFormat format = new SeriesFormat(getChart());
		format.lineFormat.readFrom(m_line);
		// The line format is read first, then the labels add their own settings to the same
		// SeriesFormat.
		m_labels.applyFormat(format);
		return format;
	}

	public void setFormat(SeriesFormat format) throws SheetException
	{
		// Values are turned into indexes before the line format is applied to m_line and the
		// labels read the format; one markDirty follows both steps.
		format.values2Indexes();
		format.lineFormat.applyTo(m_line);
		m_labels.readFormat(format);
		markDirty(false);
	}

	public void setMajorTickStyle(short style)
	{
		m_majorTick.m_sStyle = style;
		markDirty(false);
	}

	public void setMinorTickStyle(short style)
	{
		m_minorTick.m_sStyle = style;
		markDirty(false);
	}

	public void setTickLabelPosition(short position)
	{
		// Writes the major tick's field directly rather than calling AxisTick.setLabelPosition, so
		// the chart is marked dirty even when the position is the same.
		m_majorTick.m_sLabelPosition = position;
		markDirty(false);
	}

	public Boolean getAxisAuto()
	{
		return axisAuto;
	}

	public void setAxisAuto(boolean auto)
	{
		axisAuto = Boolean.valueOf(auto);
	}

	public String getNoMultiLvlLbl()
	{
		return noMultiLvlLbl;
	}

	public void setNoMultiLvlLbl(String value)
	{
		noMultiLvlLbl = value;
	}

	// ------------------------------------------------------------------
	// automatic series lines
	// ------------------------------------------------------------------

	public int getAxisLineCount()
	{
		return axisLines.getSize();
	}

	public AutoSeriesFormat getAxisLine(int index)
	{
		return (AutoSeriesFormat)axisLines.getObject(index);
	}

	void visitAxisLines(Legend legend)
	{
		// Each axis line's legend format is added to the legend in list order.
		int count = getAxisLineCount();
		for(int i = 0; i < count; i++)
			legend.addEntry(getAxisLine(i).legendFormat);
	}

	// ------------------------------------------------------------------
	// scales
	// ------------------------------------------------------------------

	public ChartAxis getScale()
	{
		return m_scale;
	}

	public short getScaleType()
	{
		// Needs a scale: unlike the is*Scale methods, this has no null check.
		return m_scale.getType();
	}

	public boolean isCategoryScale()
	{
		return m_scale != null && m_scale.getType() == 0;
	}

	public boolean isValueScale()
	{
		return m_scale != null && m_scale.getType() == 1;
	}

	public boolean isTimeScale()
	{
		return m_scale != null && m_scale.getType() == 2;
	}

	public boolean isSeriesScale()
	{
		return m_scale != null && m_scale.getType() == 3;
	}

	public CategoryAxis2 getCategoryScale()
	{
		return getCategoryScaleImpl();
	}

	public CategoryAxis2 getCategoryScaleImpl()
	{
		// Null when the scale is absent or of another type; the other *ScaleImpl getters follow
		// the same pattern.
		return isCategoryScale() ? (CategoryAxis2)m_scale : null;
	}

	public NumericAxis getValueScale()
	{
		return getValueScaleImpl();
	}

	public NumericAxis getValueScaleImpl()
	{
		return isValueScale() ? (NumericAxis)m_scale : null;
	}

	public DateAxis getTimeScale()
	{
		return getTimeScaleImpl();
	}

	public DateAxis getTimeScaleImpl()
	{
		return isTimeScale() ? (DateAxis)m_scale : null;
	}

	public CategoryAxis getSeriesScale()
	{
		return getSeriesScaleImpl();
	}

	public CategoryAxis getSeriesScaleImpl()
	{
		// the scale of a category or a series axis
		return isCategoryScale() || isSeriesScale() ? (CategoryAxis)m_scale : null;
	}

	/**
	 * Sets the scale type without the checks of setScaleType: 0 category, 1 value, 2 time, 3 series. The
	 * settings shared by every scale are carried over to the new one; a scale of that type already
	 * there stays, with its bounds and units.
	 */
	public void updateScaleType(short type)
	{
		ChartAxis old = m_scale;
		if(old != null && old.getType() == type)
			return;
		switch(type)
		{
		case 1:
			m_scale = new NumericAxis(this);
			break;
		case 2:
			m_scale = new DateAxis(this);
			break;
		case 3:
			m_scale = new CategoryAxis(this);
			break;
		// Any other value lands here: a 5 passed straight to updateScaleType gives a category
		// scale, while setScaleType rejects it before getting this far.
		default:
			m_scale = new CategoryAxis2(this);
			break;
		}
		// Defaults come first so that init(old) can overwrite them with the settings the old scale
		// had.
		m_scale.initDefaults();
		if(old != null)
			m_scale.init(old);
	}

	public void setScaleType(short type) throws SheetException
	{
		// 0 category, 1 value, 2 time and 3 series are the scales there are
		if (type < 0 || type > 3)
			throwInvalidObjectType();
		updateScaleType(type);
	}

	public int getLengthRatio() throws SheetException
	{
		// Fixed at 100 in this class; setLengthRatio only calls throwInvalidObjectType.
		return 100;
	}

	public int getLengthRatioForLayout()
	{
		return 100;
	}

	public void setLengthRatio(int ratio) throws SheetException
	{
		throwInvalidObjectType();
	}

	public boolean isShowAdjacentForLayout()
	{
		return true;
	}

	// ------------------------------------------------------------------
	// state
	// ------------------------------------------------------------------

	void markDirty(boolean scale)
	{
		// The whole chart is invalidated, not just this axis; every caller in this class passes
		// false.
		getChart().invalidate(scale);
	}

	/** the axis must be laid out again */
	void invalidate()
	{
		markDirty(false);
	}

	/**
	 * How far, in percent of a scale unit, the scale reaches past its first or last value: half a
	 * unit when points sit between the ticks, so they are drawn inside the plot.
	 */
	double getMargin(boolean atMinimum)
	{
		// Both ends get the same margin; with crossBetween on, a scale from 1 to 4 reaches half a
		// unit past each end.
		return m_scale != null && m_scale.doCrossBetween() ? 50 : 0;
	}

	/**
	 * Marks the grid for a new layout; false clears the mark.
	 */
	void setGridVisible(boolean dirty)
	{
		gridDirty = dirty;
		if(dirty)
			markDirty(false);
	}

	public void delete()
	{
		setVisible(false);
	}

	/**
	 * Tick marks follow the group type: a type that no longer uses them hides both.
	 */
	void updateTicksForType(short oldType, short newType, boolean tickOff)
	{
		if(tickOff)
		{
			// Style 0 is no mark, so both ticks stop drawing; the two type arguments are not
			// consulted.
			m_majorTick.m_sStyle = 0;
			m_minorTick.m_sStyle = 0;
		}
	}

	void adjustMajorTick(boolean active)
	{
		// An active major tick with no mark gets style 2 (outside); any mark already set is kept.
		if(active && m_majorTick.m_sStyle == 0)
			m_majorTick.m_sStyle = 2;
	}

	void resetDefaults()
	{
		// reset also records each style as the tick's default, so after this isDefaultStyle holds
		// for the major tick at 2 and the minor tick at 0.
		m_bVisible = true;
		axisAuto = null;
		noMultiLvlLbl = null;
		m_line.setAuto();
		m_majorGrid.m_line.setNone();
		m_minorGrid.m_line.setNone();
		m_majorTick.reset((short)2);
		m_minorTick.reset((short)0);
		m_labels.init(true, false);
		m_title.init(true, true);
		m_title.setVisible(false);
	}

	void clearAxis()
	{
		axisLines.clear();
		// The scale is cleared first, so createDefaultScale builds a fresh one; it must leave
		// m_scale set, because the last step dereferences it.
		m_scale = null;
		createDefaultScale();
		// Defaults for visibility, lines, ticks, labels and title are restored before the new
		// scale gets its own defaults.
		resetDefaults();
		m_scale.initDefaults();
	}

	void applyStyle(SortedList fonts)
	{
		// Fonts of the tick labels and the title are gathered into the shared sorted list.
		m_labels.collectFont(fonts);
		m_title.collectFonts(fonts);
	}

	void clearLabelsAndTitle()
	{
		m_title.updateFormula();
	}

	void refreshLabelsAndTitle()
	{
		m_title.markFontUsed();
	}

	void finishLabelsAndTitle()
	{
		// Same two steps as clearLabelsAndTitle and refreshLabelsAndTitle, in that order: the
		// formula is updated before the font is marked used.
		m_title.updateFormula();
		m_title.markFontUsed();
	}
}
