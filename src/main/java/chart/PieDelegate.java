package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import numerics.MathUtil;

/**
 * Layout state of one pie: the rectangle the pie is drawn in, its centre and radii, and the total
 * of its absolute values; and the moves that keep the slice labels of the pie from overlapping.
 */
public class PieDelegate
{
	public Frame2 m_rect;
	public int m_centerX;
	public int m_centerY;
	public int m_majorAxis;
	public int m_minorAxis;
	public double m_dAbsoluteSeriesYValueTotal;

	final PieSeries series;
	private boolean paintable;

	PieDelegate(PieSeries series, boolean bPaint)
	{
		this.series = series;
		m_rect = new Frame2();
		paintable = bPaint;
	}

	/**
	 * The layout state of a pie whose slices are laid out elsewhere (a 3-D pie): the subclass
	 * keeps the fields up to date and gives the slices' middle angles.
	 */
	protected PieDelegate()
	{
		// series is null here, so a subclass must override every method that reads it, such as
		// init, getLayoutIndex and getDataPointMidAngle.
		this(null, true);
	}

	/**
	 * Takes the series total again; a pie without a positive total draws nothing.
	 */
	void init(boolean bPaint)
	{
		Series model = series.m_series;
		// The second pie of a bar or pie of pie totals the secondary values.
		boolean primary = !(series instanceof SegmentedSeriesInfo);
		m_dAbsoluteSeriesYValueTotal = model == null ? 0 : model.getAbsoluteYValueTotal(primary);
		// A zero total, a missing model or bPaint false all make the pie unpaintable.
		paintable = bPaint && m_dAbsoluteSeriesYValueTotal > 0;
	}

	boolean isPaintable()
	{
		return paintable;
	}

	int getLayoutIndex()
	{
		return series.getLayoutIndex();
	}

	int getDataPointInfoCount()
	{
		return series.getSize();
	}

	/**
	 * Angle in degrees of the middle of the slice at index.
	 */
	protected double getDataPointMidAngle(int index)
	{
		PositionedBounds slice = series.getSlice(index);
		// A slice starting at 30 degrees with a sweep of 60 has its middle at 60.
		return slice.startAngle + slice.sweepAngle / 2;
	}

	/**
	 * Measures every visible label before the pie is fitted to the room that is left.
	 */
	void sizeLabels(DeviceContext dc)
	{
		int count = getDataPointInfoCount();
		for (int i = 0; i < count; i++)
		{
			DataPointLabel label = series.getPointLabelInfo(i);
			if (label.isVisible())
				label.computeSize(dc);
		}
	}

	void checkPrevAndNextLabels(PieDataLabel label, int index, boolean moveAway)
	{
		checkPrevAndNextLabels(label, index, moveAway, true);
	}

	/**
	 * Moves the label off the label before it: on the right half of the pie labels run downwards,
	 * on the left half upwards. Without moveAway an overlapping label stays where it is. The last
	 * label is also checked against the first one when wrap is set.
	 */
	void checkPrevAndNextLabels(PieDataLabel label, int index, boolean moveAway, boolean wrap)
	{
		// The first label is never moved by its own call; it is only compared as the other label
		// when the last index wraps.
		if (!moveAway || !label.isVisible() || index == 0)
			return;
		DataPointLabel prev = series.getPointLabelInfo(index - 1);
		if (prev.isVisible())
			separate(label, prev);
		// The last label is compared with the first label, since the two meet where the circle
		// closes.
		if (wrap && index == getDataPointInfoCount() - 1)
		{
			DataPointLabel first = series.getPointLabelInfo(0);
			if (first != label && first.isVisible())
				separate(label, first);
		}
	}

	private void separate(Frame2 label, Frame2 other)
	{
		if (!label.intersects(other))
			return;
		// On the right half the label goes just below the other label; on the left half its bottom
		// edge is put at the other label's top.
		if (label.midX() >= m_centerX)
			label.setLocation(label.x, other.bottom());
		else
			label.setLocation(label.x, other.y - label.height);
	}

	/**
	 * Keeps every label inside the pie's rectangle grown by the label's own size, so a label may
	 * stand beside the pie but not off it.
	 */
	void adjustLabels4BestFit()
	{
		int count = getDataPointInfoCount();
		for (int i = 0; i < count; i++)
		{
			DataPointLabel label = series.getPointLabelInfo(i);
			if (!label.isVisible())
				continue;
			// The lower bounds let a label stand wholly left of or above the rectangle. The upper
			// bounds stop at the right and bottom edges, so the label's corner never goes past
			// them.
			int left = m_rect.x - label.width;
			int top = m_rect.y - label.height;
			int x = MathUtil.bound(left, label.x, m_rect.right());
			int y = MathUtil.bound(top, label.y, m_rect.bottom());
			label.setLocation(x, y);
		}
	}

	/**
	 * Stacks the labels in two columns inside bounds: labels right of the centre top to bottom
	 * at the right edge, the others at the left edge, each column spread over the height.
	 */
	void adjustLabels4Stacked(Frame2 bounds, DeviceContext dc)
	{
		int count = getDataPointInfoCount();
		int right = 0;
		int left = 0;
		for (int i = 0; i < count; i++)
		{
			DataPointLabel label = series.getPointLabelInfo(i);
			if (label.isVisible())
			{
				if (label.midX() >= m_centerX)
					right++;
				else
					left++;
			}
		}
		int rightY = bounds.y;
		int leftY = bounds.bottom();
		// Each column splits the whole height evenly: a height of 300 and 4 labels give steps of
		// 75. An empty column gets step 0 instead of dividing by zero.
		int rightStep = right > 0 ? bounds.height / right : 0;
		int leftStep = left > 0 ? bounds.height / left : 0;
		for (int i = 0; i < count; i++)
		{
			DataPointLabel label = series.getPointLabelInfo(i);
			if (!label.isVisible())
				continue;
			if (label.midX() >= m_centerX)
			{
				// Right-column labels are aligned on their right edge, and the column fills from
				// the top down.
				label.setLocation(bounds.right() - label.width, rightY);
				rightY += rightStep;
			}
			else
			{
				// The left column fills from the bottom up. The step is taken before placing, so
				// the first label's top sits one step above the bottom.
				leftY -= leftStep;
				label.setLocation(bounds.x, leftY);
			}
		}
	}
}
