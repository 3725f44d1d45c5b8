package chart;

import app.drawing.Boundable;
import app.richtext.IntRect;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Anchor of a shape drawn on a chart, in model coordinates that run from 0 to 4000 across the
 * inner size of the chart. A shape marked "don't size" keeps its size when the chart is scaled.
 */
public class ResizableRect extends IntRect implements Boundable
{
	public boolean m_bDontSize;

	public ResizableRect()
	{
	}

	public ResizableRect(SizeLockedItem rect)
	{
		copy(rect);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx)
	{
		return new ResizableRect();
	}

	@Override
	public void copy(ValueComparable value, CopyContext ctx)
	{
		// value must be a ResizableRect, or the cast fails.
		ResizableRect other = (ResizableRect)value;
		super.copy(other);
		m_bDontSize = other.m_bDontSize;
	}

	public void copy(SizeLockedItem rect)
	{
		super.copy(rect);
		m_bDontSize = rect.m_bDontSize;
	}

	/**
	 * @return true: the coordinates are model coordinates
	 */
	public boolean isModelCoordinates()
	{
		return true;
	}

	public void union(Boundable other)
	{
		// other must be an IntRect, or the cast fails.
		super.union((IntRect)other);
	}

	/**
	 * Follows a change of the chart's scale. Model coordinates grow with the chart by themselves,
	 * so only a shape that must keep its size is shrunk by the same factors, from its top left.
	 */
	public void fixup(double scaleX, double scaleY)
	{
		if(m_bDontSize && scaleX > 0 && scaleY > 0)
		{
			// For example left 100, right 500 and scaleX 2 give right 300, so the width drops from
			// 400 to 200. A scale of 0 or below leaves the rectangle unchanged.
			right = left + (int)Math.round((right - left) / scaleX);
			bottom = top + (int)Math.round((bottom - top) / scaleY);
		}
	}
}
