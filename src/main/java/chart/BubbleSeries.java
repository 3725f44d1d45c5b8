package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import sheet.core.ObjectArray2;

/**
 * Bubble series: a circle at each point's X and Y value whose area follows the point's size,
 * relative to the largest size of the axis group; the bubble scale of the plot group (a percent)
 * sets the diameter of the largest bubble relative to a fifth of the plot's smaller side.
 */
class BubbleSeries extends SeriesOverlays
{
	/** one bubble rectangle per plotted point */
	private ObjectArray2 bubbles = new ObjectArray2(Frame2.class);

	BubbleSeries(ChartView view)
	{
		super(view);
	}

	@Override
	public boolean checkType(Series series)
	{
		return series.getType() == 9;
	}

	@Override
	public void init(Series series)
	{
		super.init(series);
		ChartView.resizeFrames(bubbles, getSize());
	}

	Frame2 getBubble(int index)
	{
		return (Frame2)bubbles.getObject(index);
	}

	/**
	 * Places every bubble: the extra value of a plot value is the size relative to the largest
	 * one, so the diameter grows with its square root.
	 */
	@Override
	public void layout(DeviceContext dc)
	{
		AxisLayoutBase xAxis = getXAxis();
		AxisLayoutBase yAxis = getYAxis();
		DataPointList values = getPlotValues();
		Frame2 plot = getPlotInfo();
		int scale = getPlotGroup().getBubbleSize();
		// Multiplying before dividing keeps integer precision. A 400 by 300 plot at scale 100
		// gives a largest diameter of 60, and 120 at scale 200.
		int maxDiameter = Math.min(plot.width, plot.height) * scale / 500;
		// Only points that have both a bubble frame and a plot value are placed.
		int count = Math.min(getSize(), values.getValueCount());
		for (int i = 0; i < count; i++)
		{
			DataPoint value = values.getValue(i);
			int x = xAxis.getPointOfValue(value.getXValue(), false);
			int y = yAxis.getPointOfValue(value.getYValue(), false);
			// Negative sizes are drawn as zero. The diameter is rounded and is never below 1:
			// relative 0.25 with 60 gives 30.
			double relative = Math.max(value.getExtraValue(), 0);
			int diameter = Math.max((int)(maxDiameter * Math.sqrt(relative) + 0.5), 1);
			getBubble(i).setBounds(x - diameter / 2, y - diameter / 2, diameter, diameter);
			getPointLabelInfo(i).layoutOutsideLabel(dc, x, y, diameter / 2);
		}
	}

	@Override
	public void add2PlotPaintRect(Frame2 paintBounds)
	{
		super.add2PlotPaintRect(paintBounds);
		for (int i = getSize(); i-- > 0;)
			paintBounds.add(getBubble(i));
	}

	@Override
	public void draw(DeviceContext dc)
	{
		for (int i = 0; i < getSize(); i++)
		{
			Frame2 bubble = getBubble(i);
			SeriesPoint point = getDataPoint(i);
			dc.setPen(point.getBackDrop().getLineStyle());
			setFillForPoint(dc, point);
			dc.fillOval(bubble.x, bubble.y, bubble.right(), bubble.bottom());
			dc.frameOval(bubble.x, bubble.y, bubble.right(), bubble.bottom());
		}
	}

	void selectAt(SelectionHandler selection)
	{
		// Searching from the last bubble down selects the one drawn on top, and only that one.
		for (int i = getSize(); i-- > 0;)
		{
			if (getBubble(i).contains(selection.m_x, selection.m_y))
			{
				compareGUISelection(selection, getPointInfo(i));
				return;
			}
		}
	}
}
