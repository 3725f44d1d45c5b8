package com.selnotia;

import app.drawing.ShapeGeometry;
import app.drawing.ShapeImpl;
import app.richtext.IntRect;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a shape in a box of a given size, with its origin at the box's top left: an
 * ellipse (shape code 1), a line (2), a quarter arc (19) or, for every other shape, the box
 * itself. It is drawn and filled by the device context and hit-tested by the tools.
 */
public class HitShape extends ShapeGeometry
{
	/** Pixels around a line or an outline that still hit it. */
	private static final float kTolerance = 3;

	final int kind;
	final int width;
	final int height;
	/** The line or box corners, relative to the box. */
	private int x1, y1, x2, y2;
	private Shape outline;

	public HitShape(ShapeImpl shape, IntRect off)
	{
		// Only shapes of type 1 keep their shape code. All others get -1 and hit as their box.
		kind = shape.m_eType == 1 ? shape.m_eShape : -1;
		width = off.getWidth();
		height = off.getHeight();
		set(0, 0, width, height);
	}

	public int hashCode()
	{
		// Hashes as ShapeKey does, and leaves equality to ShapeKey, so a HitShape finds its
		// ShapeKey entry in a hashed table.
		return ShapeKey.hash(kind, width, height);
	}

	public boolean equals(Object o)
	{
		return o instanceof ShapeKey ? o.equals(this) : o == this;
	}

	/**
	 * Sets the corners the outline runs between: a line is drawn from (outer, inner) to (stroke,
	 * fill), the other outlines fill the box they span.
	 */
	@Override
	public void set(int outer, int inner, int stroke, int fill)
	{
		x1 = outer;
		y1 = inner;
		x2 = stroke;
		y2 = fill;
		// The outline is dropped so the next getOutline rebuilds it from the new corners.
		outline = null;
	}

	public boolean isClosed()
	{
		// Lines and arcs are open: they are never filled, and a filled hit test ignores their
		// inside.
		return kind != 2 && kind != 19;
	}

	public Shape getOutline()
	{
		if (outline == null)
		{
			// The corners may come in either order; the box is taken from their minimum and
			// extent.
			double left = Math.min(x1, x2), top = Math.min(y1, y2);
			double w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
			switch (kind)
			{
				case 1:
					outline = new Ellipse2D.Double(left, top, w, h);
					break;
				case 2:
					outline = new Line2D.Double(x1, y1, x2, y2);
					break;
				// The ellipse is twice the box in each direction, centred on the box's bottom left
				// corner.
				case 19:
					// the quarter of the ellipse around the box's bottom left corner, from the
					// top left to the bottom right
					outline = new Arc2D.Double(left - w, top, 2 * w, 2 * h, 90, -90, Arc2D.OPEN);
					break;
				default:
					outline = new Rectangle2D.Double(left, top, w, h);
					break;
			}
		}
		return outline;
	}

	/**
	 * Whether the point (relative to the box) hits the shape. With filled set, a point inside a
	 * closed outline hits; otherwise only a point near the outline does.
	 */
	@Override
	public boolean hit(int x, int y, boolean filled)
	{
		Shape s = getOutline();
		if (filled && isClosed() && s.contains(x, y))
			return true;
		// A stroke 2 * kTolerance wide reaches kTolerance pixels to each side of the outline.
		Shape band = new BasicStroke(2 * kTolerance).createStrokedShape(s);
		return band.contains(x, y);
	}
}
