/*
 * An integer rectangle usable as a shape anchor, carrying a flag copied from a ResizableRect.
 */
package chart;

import app.drawing.ShapeAnchor;
import app.richtext.IntRect;

public class SizeLockedItem extends IntRect
	implements ShapeAnchor
{

	public boolean m_bDontSize;

	public SizeLockedItem()
	{
	}

	public SizeLockedItem(ResizableRect model)
	{
		super(model);
		m_bDontSize = model.m_bDontSize;
	}
}
