/*
 * A line segment between two integer points that takes part in CopyableBase copying. It answers
 * hit tests through MathUtil.isPointOnLine and gives its extremes and bounding box whichever
 * endpoint comes first.
 */
package app.richtext;

import numerics.MathUtil;
import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class LineShape extends CopyableBase
{
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	
	public ResettableCopyable newInstance(CopyContext context) 
	{
	    return new LineShape();
	}
	
	public void copy(ValueComparable value, CopyContext context) 
	{
	    // The base class copies its own state first, and then the cast takes the four coordinates.
	    // A value that is not a LineShape throws ClassCastException.
	    super.copy(value, context);
	    LineShape srcLine = (LineShape) value; 
	    x1 = srcLine.x1;
	    y1 = srcLine.y1;
	    x2 = srcLine.x2;
	    y2 = srcLine.y2;
	}
	 
	public boolean contains(int px, int py)
	{
		return MathUtil.isPointOnLine(x1, y1, x2, y2, px, py);
	}
	
	/**
	 * Fills and returns the given frame rather than allocating one. The endpoints (10, 5) and (2,
	 * 9) give a box at (2, 5) with width 8 and height 4.
	 */
	public Frame2 getBounds(final Frame2 r)
	{
		r.setBounds(MathUtil.min(x1, x2),
						MathUtil.min(y1, y2),
						Math.abs(x2 - x1),
						Math.abs(y2 - y1));
		return(r);
	}
	
	public int maxX()
	{
		return(MathUtil.max(x1, x2));
	}
	
	public int maxY()
	{
		return(MathUtil.max(y1, y2));
	}
	
	public int minX()
	{
		return(MathUtil.min(x1, x2));
	}
	
	public int minY()
	{
		return(MathUtil.min(y1, y2));
	}
	
	public void set(int ax1, int ay1, int ax2, int ay2)
	{
		x1 = ax1;
		y1 = ay1;
		x2 = ax2;
		y2 = ay2;
	}
	
	public void set(Point3 p1, Point3 p2)
	{
		x1 = p1.x;
		y1 = p1.y;
		x2 = p2.x;
		y2 = p2.y;
	}
}
