package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Region;

/**
 * The second pie (or bar) of a bar or pie of pie: it shows the secondary points of the owner's
 * series, beside the owner's pie at the gap and size the plot group sets.
 */
class SegmentedSeriesInfo extends PieSeries
{
	private final PieOfPieSeries owner;

	SegmentedSeriesInfo(ChartView view, PieOfPieSeries owner)
	{
		super(view);
		this.owner = owner;
	}

	/** the secondary values of the series */
	@Override
	public DataPointList getPlotValues()
	{
		return getPlotValues(false);
	}

	/**
	 * Sizes the second pie from the owner's pie: size percent of its width, placed right of it
	 * after the gap, centred on the same line; then lays out the slices of the secondary values.
	 */
	@Override
	public void layout(DeviceContext dc)
	{
		Frame2 main = owner.pieDelegate.m_rect;
		BarChartGroup group = getPlotGroup();
		// With an owner pie 200 wide, a size of 75 and a gap of 50, the second pie is 150 square
		// and starts 100 right of the owner's pie; integer division truncates.
		int size = main.width * group.getBOPPOPSizePercent() / 100;
		int gap = main.width * group.getBOPPOPGapRatio() / 100;
		// The top is the owner's mid line less half the size, so both pies share a centre line.
		pieDelegate.m_rect.setBounds(main.right() + gap, main.midY() - size / 2, size, size);
		pieDelegate.sizeLabels(dc);
		layoutPie(dc, false);
	}

	/**
	 * The second pie has no further pie of its own, so only its own region is added.
	 */
	public void getSelectionRgn(Region region, boolean plusExtraSeries)
	{
		// plusExtraSeries is ignored.
		getSelectionRgn(region);
	}

	@Override
	protected boolean isBarType()
	{
		return getPlotGroup().isBOPPOPTypeBar();
	}
}
