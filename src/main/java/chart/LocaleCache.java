package chart;

import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.Polyline;

/**
 * Places the label of a pie slice: keeps the angle of the slice's middle, puts the label where its
 * position asks (inside the slice, at its centre, or outside the rim), and converts a dragged
 * label's place to an offset kept in thousandths of the pie's width.
 */
class LocaleCache
{
	/** angle of the slice's middle, in degrees from -90 up to 270 */
	double m_dAngle;

	private final PieDataLabel label;

	LocaleCache(PieDataLabel label)
	{
		this.label = label;
	}

	/**
	 * Moves the label by the stored offset, scaled by the pie's width.
	 */
	void model2ViewXYOffset(Location location, int centerX, int centerY, int pieWidth)
	{
		Point3 offset = location.getOffset();
		// A zero offset leaves the label at the place the layout gave it.
		if (offset.x != 0 || offset.y != 0)
		{
			// Integer division truncates toward zero, so adding ±500 rounds half away from zero.
			// An offset of 123 thousandths on a width of 200 gives (24600 + 500) / 1000 = 25
			// pixels, and -5 on a width of 100 gives (-500 - 500) / 1000 = -1.
			label.x += (offset.x * pieWidth + (offset.x >= 0 ? 500 : -500)) / 1000;
			label.y += (offset.y * pieWidth + (offset.y >= 0 ? 500 : -500)) / 1000;
		}
	}

	/**
	 * Stores how far the label was moved from its default place, in thousandths of the pie's
	 * width; an automatically placed label keeps no offset.
	 */
	void view2ModelXYOffset(Location location, int centerX, int centerY, int pieWidth)
	{
		// A width of zero or less would divide by zero below, so it stores no offset, just as an
		// automatic label does.
		if (location.isAutoLocation() || pieWidth <= 0)
		{
			location.setOffset(0, 0);
			return;
		}
		// The offset is measured from the label's middle to the default point.
		int dx = label.midX() - label.m_iDefaultX;
		int dy = label.midY() - label.m_iDefaultY;
		// Rounds half away from zero by adding half the width before dividing. A move of 30 pixels
		// on a width of 200 gives (30000 + 100) / 200 = 150 thousandths.
		location.setOffset((dx * 1000 + (dx >= 0 ? pieWidth : -pieWidth) / 2) / pieWidth,
			(dy * 1000 + (dy >= 0 ? pieWidth : -pieWidth) / 2) / pieWidth);
	}

	/**
	 * Automatic placement by position: centre (3) halfway between the pie's centre and the rim
	 * point, inside (2) three quarters of the way out; the other positions keep the place outside
	 * the rim that the label already has.
	 */
	void layoutAuto(short position, int centerX, int centerY, int pointX, int pointY)
	{
		int x, y;
		switch (position)
		{
		case 3:
			x = (centerX + pointX) / 2;
			y = (centerY + pointY) / 2;
			break;
		case 2:
			// Multiplies before dividing, so truncation happens once: a rim point 100 pixels from
			// the centre gives 75.
			x = centerX + (pointX - centerX) * 3 / 4;
			y = centerY + (pointY - centerY) * 3 / 4;
			break;
		default:
			return;
		}
		label.setLocation(x - label.halfWidth(), y - label.halfHeight());
	}

	/**
	 * Line from the label to the rim point of a label placed by best fit.
	 */
	void layoutLine4BestFit(int pointX, int pointY, boolean nearLine)
	{
		label.layoutLine(pointX, pointY);
	}

	/**
	 * Line from the rim point to a label stacked beside the pie: it runs level from the label to
	 * the pie's side, then to the rim point.
	 */
	void layoutLine4Stacked(int pointX, int pointY, boolean nearLine, int level, int stack,
		PieDelegate pie, Polyline polyline)
	{
		Frame2 rect = pie.m_rect;
		int endX = nearLine ? label.x : label.right();
		// The line goes to whichever side of the pie's rectangle the label's middle is on. A label
		// exactly at the centre counts as the right side.
		int sideX = label.midX() >= pie.m_centerX ? rect.right() : rect.x;
		polyline.clear();
		polyline.addPoint(pointX, pointY);
		polyline.addPoint(sideX, label.midY());
		polyline.addPoint(endX, label.midY());
	}

	/**
	 * A label standing inside the pie needs no line to its slice: the line shrinks to the rim
	 * point.
	 */
	void layoutLine(int pointX, int pointY, int centerX, int centerY, int width, int height)
	{
		if (label.m_polyline == null || width <= 0 || height <= 0)
			return;
		// Scales the offsets to the ellipse's half axes. The label is inside when the squared sum
		// is below 1; a label 30 right of the centre on a width of 100 gives 0.6, so it is inside.
		double dx = (label.midX() - centerX) / (width / 2.0);
		double dy = (label.midY() - centerY) / (height / 2.0);
		if (dx * dx + dy * dy < 1.0)
			label.m_polyline.setFirstSegment(pointX, pointY, pointX, pointY);
	}
}
