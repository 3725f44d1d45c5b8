/*
 * A mutable integer size that takes part in the CopyableBase copying scheme: newInstance returns
 * an empty 0 by 0 size, and copy takes both values from another IntSize.
 */
package app.richtext;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Integer width and height, held in cx and cy.
 */
public class IntSize extends CopyableBase
{
	public int cx;
	public int cy;

	public IntSize()
	{
	}

	public IntSize(int ax, int ay)
	{
	    set(ax, ay);
	}
	
	public ResettableCopyable newInstance(CopyContext context) 
	{
	    return new IntSize();
	}
	
	/**
	 * Throws ClassCastException when the value is not an IntSize.
	 */
	public void copy(ValueComparable value, CopyContext context) 
	{
	    copy((IntSize) value); 
	}
	
	public void copy(IntSize other)
	{
		set(other.cx, other.cy);
	}
	
	public void set(int ax, int ay)
	{
		cx = ax;
		cy = ay;
	}
}
