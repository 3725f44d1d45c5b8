/*
 * Sizes and draws data-point markers. Callers first use the static size methods to place a
 * marker's bounds around a centre point, then draw into those bounds. The Marker overloads take
 * style, colours and size from the marker itself. When the marker is automatic they take them
 * instead from ChartValidator, keyed by the point index. A single polygon is held by the instance
 * and overwritten by each polygon-shaped draw.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;

public class MarkerRenderer
{
	private Polygon plg;

	public MarkerRenderer()
	{
		plg = new Polygon();
	}

	public void draw(DeviceContext dc, Marker marker, Frame2 rect, int nPt)
	{
		draw(dc, rect, marker.m_bAuto ? ChartValidator.getMarkerAutoStyle(nPt) : marker.m_sStyle, marker.m_bAuto ? ChartValidator.getMarkerAutoForeground(nPt) : marker.m_iForeground, marker.m_bAuto ? ChartValidator.getMarkerAutoBackground(nPt) : marker.m_iBackground);
	}

	public void draw(DeviceContext dc, Frame2 rect, short style, int foreColour, int backColour)
	{
		int off;
		// Style 0 and any style not listed below draw nothing.
		if(style != 0)
			switch(style)
			{
			default:
				break;

			case 1:
				applyPenAndFill(dc, foreColour, backColour);
				dc.rectangle(rect);
				break;

			case 2:
				applyPenAndFill(dc, foreColour, backColour);
				// A diamond through the top, left, bottom and right midpoints of the bounds.
				plg.npoints = 4;
				plg.xpoints[0] = plg.xpoints[2] = rect.midX();
				plg.xpoints[1] = rect.x;
				plg.xpoints[3] = rect.right();
				plg.ypoints[0] = rect.y;
				plg.ypoints[1] = plg.ypoints[3] = rect.midY();
				plg.ypoints[2] = rect.bottom();
				dc.polygon(plg);
				break;

			case 3:
			case 10:
				applyPenAndFill(dc, foreColour, backColour);
				plg.npoints = 3;
				plg.xpoints[0] = rect.midX();
				plg.xpoints[1] = rect.x;
				plg.xpoints[2] = rect.right();
				// Style 3 puts the apex at the top, and style 10 puts it at the bottom.
				plg.ypoints[0] = style != 3 ? rect.bottom() : rect.y;
				plg.ypoints[1] = plg.ypoints[2] = style != 3 ? rect.y : rect.y + rect.height;
				dc.polygon(plg);
				break;

			case 4:
			case 5:
			case 9:
				applyPenAndFill(dc, foreColour, backColour);
				// The box is filled without an outline, and then the pen is restored for the
				// strokes.
				dc.setNullPen();
				dc.rectangle(rect);
				applyPenAndFill(dc, foreColour, backColour);
				off = dc.draw2DeviceX(1);
				int off1 = dc.draw2DeviceY(2);
				// Style 4 draws an X, style 5 an X plus a vertical stroke, and style 9 a vertical
				// plus a horizontal stroke. Strokes are inset by off at the left and top and by
				// off1 at the right and bottom.
				if(style != 9)
				{
					dc.drawLine(rect.x + off, rect.y + off, rect.right() - off1, rect.bottom() - off1);
					dc.drawLine(rect.x + off, rect.bottom() - off1, rect.right() - off1, rect.y + off);
				}
				if(style != 4)
				{
					dc.drawLine(rect.midX(), rect.y + off, rect.midX(), rect.bottom() - off1);
					if(style != 5)
						dc.drawLine(rect.x + off, rect.midY(), rect.right() - off1, rect.midY());
				}
				break;

			case 6:
			case 7:
			case 11:
				// These styles fill only, in the foreground colour. Style 6 fills from the middle
				// to the right edge, style 11 fills a box of that same width starting at the left
				// edge, and style 7 fills the whole bounds.
				applyPenAndFill(dc, -1, foreColour);
				int midX = rect.midX();
				if(style == 6)
				{
					int right = rect.right();
					dc.rectangle(midX, rect.y, right - midX, rect.height);
				} else
				if(style == 11)
				{
					int x = rect.x;
					int right1 = rect.right();
					dc.rectangle(x, rect.y, right1 - midX, rect.height);
				} else
				{
					dc.rectangle(rect);
				}
				break;

			case 8:
				applyPenAndFill(dc, foreColour, backColour);
				dc.oval(rect.x, rect.y, rect.right(), rect.bottom());
				break;
			}
	}

	public static void size(DeviceContext dc, Marker marker, Frame2 rect, int nPoint, int x, int y, int minSize)
	{
		size(dc, rect, marker.m_bAuto ? ChartValidator.getMarkerAutoStyle(nPoint) : marker.m_sStyle, marker.m_bAuto ? ChartValidator.getMarkerAutoSize() : marker.m_iSize, x, y, minSize);
	}

	public static void size(DeviceContext dc, Frame2 rect, short style, int markerSize, int x, int y, int minSize)
	{
		int size;
		if(style == 0)
		{
			sizeEmpty(rect, x, y);
			return;
		}
		size = dc.twips2DrawX(markerSize);
		// A minSize of -1 means no cap. Otherwise the size is capped at minSize, converted from
		// device units to draw units.
		if(minSize != -1)
			size = Math.min(dc.device2DrawX(minSize), size);
		// Diamonds and triangles get an even size and all other styles an odd one. For example, 7
		// becomes 6 for style 2, and 6 becomes 7 for style 1.
		switch(style)
		{
		default:
			size |= 1;
			break;

		case 2:
		case 3:
		case 10:
			size &= -2;
			break;
		}
		int width = dc.draw2DeviceX(size);
		int height;
		switch(style)
		{
		default:
			height = width;
			break;

		case 6:
		case 7:
		case 11:
			// These styles get a thin height: a tenth of the size, forced odd and at least 3. A
			// size of 50 gives 5, and a size of 20 gives 3.
			int arcWidth = Math.max(size * 10 / 100 | 1, 3);
			height = dc.draw2DeviceX(arcWidth);
			break;
		}
		// The box is centred on (x, y).
		rect.setBounds(dc.getLeftFromCenter(x, width, false), dc.getTopFromCenter(y, height, false), width, height);
	}

	public static void sizeEmpty(Frame2 rect, int x, int y)
	{
		rect.setBounds(x, y, 0, 0);
	}

	private void applyPenAndFill(DeviceContext dc, int foreColour, int backColour)
	{
		// A value of -1 for either colour means no fill or no pen.
		if(backColour == -1)
			dc.setNullFill();
		else
			dc.setFill(backColour);
		if(foreColour == -1)
			dc.setNullPen();
		else
			dc.setPen(15, foreColour);
	}

}
