package app.richtext;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Integer point with fields cx and cy.
 */
public class Point2 extends CopyableBase
{
	public int cx;
	public int cy;

	public Point2()
	{
	}

	public Point2(int ax, int ay)
	{
	    set(ax, ay);
	}
	
	public ResettableCopyable newInstance(CopyContext context) 
	{
	    return new Point2();
	}
	
	public void copy(ValueComparable value, CopyContext context) 
	{
	    copy((Point2) value); 
	}
	
	public void copy(Point2 other)
	{
		set(other.cx, other.cy);
	}
	
	public void set(int ax, int ay)
	{
		cx = ax;
		cy = ay;
	}
}
