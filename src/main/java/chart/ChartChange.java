package chart;

/**
 * Describes one change of a chart model to its listeners: the kind bits say which parts must be
 * repainted or laid out again, and series and point say where the change happened (-1 when the
 * change is not about one series or point). The chart reuses one instance for every event.
 * <p>
 * Kind bits: 0x1 repaint plot, 0x2 lay out plot, 0x4 repaint legend, 0x8 lay out legend,
 * 0x10 repaint series, 0x20 lay out series, 0x40 repaint data point, 0x80 lay out data point,
 * 0x100 repaint title, 0x200 repaint chart, 0x400 lay out chart, 0x800 rebuild the plot layout.
 */
public class ChartChange
{
	/**
	 * Set once; every event delivered through this instance names the same chart.
	 */
	private final Chart2 chart;
	private int kind;
	private int series = -1;
	private int point = -1;

	ChartChange(Chart2 chart)
	{
		this.chart = chart;
	}

	public Chart2 getChart()
	{
		return chart;
	}

	public int getSeries()
	{
		return series;
	}

	public int getPoint()
	{
		return point;
	}

	void setKind(int kind)
	{
		this.kind = kind;
		series = -1;
		point = -1;
	}

	void setSeries(int series)
	{
		this.series = series;
	}

	/**
	 * Sets both indices together, whereas setSeries alone leaves point as it was.
	 */
	void setPoint(int series, int point)
	{
		this.series = series;
		this.point = point;
	}

	/**
	 * True when the given bit is set, whatever other bits the kind holds, so several kinds can be
	 * true at once.
	 */
	private boolean has(int bit)
	{
		return (kind & bit) != 0;
	}

	public boolean isRepaintPlot() { return has(0x1); }
	public boolean isLayoutPlot() { return has(0x2); }
	public boolean isRepaintLegend() { return has(0x4); }
	public boolean isLayoutLegend() { return has(0x8); }
	public boolean isRepaintSeries() { return has(0x10); }
	public boolean isLayoutSeries() { return has(0x20); }
	public boolean isRepaintDataPoint() { return has(0x40); }
	public boolean isLayoutDataPoint() { return has(0x80); }
	public boolean isRepaintTitle() { return has(0x100); }
	public boolean isRepaintChart() { return has(0x200); }
	public boolean isLayoutChart() { return has(0x400); }
	public boolean isInitPlotLayout() { return has(0x800); }
}
