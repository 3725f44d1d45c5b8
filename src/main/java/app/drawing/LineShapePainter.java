/*
 * Paints line-type shapes and their text on a Renderer. Shape type 2 gets no fill and a stroke
 * that can carry arrowheads; other types fall back to ShapePainter. computeTextRect places the
 * text area inside the shape's frame, then insets it by a line-based amount and by either a
 * font-based or a property-based margin.
 */
package app.drawing;

import app.richtext.IntRect;
import app.richtext.Point3;
import app.sheet.TextObject;
import numerics.GeometryUtil;

public class LineShapePainter
    extends ShapePainter {

    private ArrowheadPainter arrowheadPainter;

    public LineShapePainter(DrawingView pDrawView) {
        super(pDrawView);
    }

    /**
     * Shape type 2 is never filled; every other type uses the base fill.
     */
    @Override
    void paintFill(Renderer r, ShapeView p) {

		switch (p.getShape().m_eShape) {
			case 2:
				return;
			default:
				super.paintFill(r, p);
				break;
		}
    }

    /**
     * With arrowheads, the painter draws the heads, and the adapter's geometry is pulled in by the
     * returned start and end offsets so the stroke stops at the heads. It is then reset to 0, 0,
     * width, height. The base stroke runs for every type afterwards.
     */
    @Override
    void paintStroke(Renderer r, ShapeView p) {

		switch (p.getShape().m_eShape) {
			case 2: {
				pen.set(drawingView, p.getShape());

				if (!pen.isNull() && pen.isArrowheads()) {
					IntRect rcThis = p.getRC();
					int dx, dy, dh, dv;
					dx = dy = 0;
					dh = rcThis.getWidth();
					dv = rcThis.getHeight();

					ArrowheadPainter pPainter = getArrowheadPainter();
					pPainter.paint(r, pen, rcThis.left, rcThis.top, rcThis.right, rcThis.bottom);

					Point3 ptStart = pPainter.getLineStartOffset();
					Point3 ptEnd = pPainter.getLineEndOffset();

					ShapeGeometry adapter = p.getShapeAdapter();
					adapter.set(dx + ptStart.x, dy + ptStart.y, dh + ptEnd.x, dv + ptEnd.y);

					r.setPen(pen);
					r.drawShape(adapter, rcThis);
					adapter.set(dx, dy, dh, dv);
				}
				else {
					r.setPen(pen);
					r.drawShape(p.getShapeAdapter(), p.getRC());
				}
			}
				break;
		}

		super.paintStroke(r, p);
    }

    /**
     * Draws text only when the shape has a client textbox, setting its reading order from the
     * shape first.
     */
    @Override
    void paintText(Renderer r, ShapeView p) {

		if (p.getShape().hasClientTextbox()) {
			p.getShape().m_ct.setReadingOrder(p.getShape());
			p.getPainter().getClientPainter().paintTextbox(r, p.getShape().m_ct, p.m_rcTextRect);
		}
    }

	/**
	 * For code 2, xRight and yBottom act as extents: left 10, top 20, xRight 30, yBottom 40 draws
	 * a line from (10, 20) to (40, 60). Code 1 frames an oval.
	 */
	@Override
	void drawGeometry(Renderer r, short eBitmap, int xLeft, int yTop, int xRight, int yBottom) {

		switch (eBitmap) {
			case 2:
				r.line(xLeft, yTop, xLeft + xRight, yTop + yBottom);
				break;
			case 1:
				r.frameOval(xLeft, yTop, xRight, yBottom);
				break;
			default:
				super.drawGeometry(r, eBitmap, xLeft, yTop, xRight, yBottom);
				break;
		}
	}

	/**
	 * Type 2 shows one handle at each end of its rectangle instead of the base handles.
	 */
	@Override
	void drawInRect(Renderer r, ShapeView p, IntRect qr) {

		switch (p.getShape().m_eShape) {
			case 2:
				drawHandle(r, qr.left, qr.top);
				drawHandle(r, qr.right, qr.bottom);
				break;
			default:
				super.drawInRect(r, p, qr);
				break;
		}
	}

	/**
	 * For type 1 the text rectangle sits inside the ellipse: a 100×60 frame gives radii 50 and 30,
	 * the center is (left+50, top+30), and GeometryUtil's 45° values of those radii set the
	 * half-sizes. Types 0, 3 and 4 copy the frame instead.
	 */
	@Override
	void computeTextRect(Renderer r, ShapeView p) {
		ShapeImpl pSelect = p.getShape();
		IntRect rcSolid = p.m_rcTextRect;

		int iCenterX, iCenterY, iRad, iRadIn;
		iRad = iRadIn = 0;

		switch (pSelect.m_eShape) {
			case 1: {
				IntRect rcThis = p.getRC();
					iRadIn = rcThis.getWidth();
					iRad = iRadIn / 2;
					iRadIn = rcThis.getHeight();
						iRadIn /= 2;

					iCenterX = rcThis.left + iRad;
					iCenterY = rcThis.top + iRadIn;
					rcSolid.left = iCenterX - (int)(GeometryUtil.getAdjacent(iRad, 45.0) + 0.5);
					rcSolid.right = iCenterX + (int)(GeometryUtil.getAdjacent(iRad, 45.0) + 0.5);
					rcSolid.top = iCenterY - (int)(GeometryUtil.getOpposite(iRadIn, 45.0) + 0.5);
					rcSolid.bottom = iCenterY + (int)(GeometryUtil.getOpposite(iRadIn, 45.0) + 0.5);
			}
				break;
			case 0:
			case 3:
			case 4:
				rcSolid.copy(p.getRC());
				break;
		}

		// Property 459 is integer-divided by 635 and by 2 before scaling, and the inset is never
		// below 1. For example 12700 gives 10, which is 0 after scaling when getActualPixelsX is
		// 96 and getScale is 1, so 1 is used.
		iCenterX = Math.max(1, (int)toScaledPixels(r, pSelect.getInt((short)459) / 635 / 2));
		rcSolid.inflate(-iCenterX, -iCenterX);

		// Inset by the font ascent or by the shape's margins
		TextObject pText = pSelect.m_ct;

		// With an ascent of 12, horizontal text moves left in by 2 and right in by 1; orientation
		// types 2 and 3 instead lose 2 at top and bottom.
		if (pSelect.getBool((short)188)) {
			r.setFont(pText.getMFText().getFont(0));
			iCenterY = r.getTextAscent();
			iCenterX = iCenterY / 6;

			switch (pText.getMFText().getOrientationType()) {
				case 2:
					rcSolid.top += 2;
					rcSolid.bottom -= 2;
					break;
				case 3:
					rcSolid.top += 2;
					rcSolid.bottom -= 2;
					break;
				default:
					rcSolid.left += iCenterX;
					rcSolid.right -= iCenterX - 1;
					break;
			}
		}
		else {
			// Each margin property is divided by 635 and converted with twips2DeviceX or
			// twips2DeviceY for its axis.
			iRadIn = pSelect.getInt((short)129) / 635;
			rcSolid.left += r.twips2DeviceX(iRadIn);
			iRadIn = pSelect.getInt((short)130) / 635;
			rcSolid.top += r.twips2DeviceY(iRadIn);
			iRadIn = pSelect.getInt((short)131) / 635;
			rcSolid.right -= r.twips2DeviceX(iRadIn);
			iRadIn = pSelect.getInt((short)132) / 635;
			rcSolid.bottom -= r.twips2DeviceY(iRadIn);
		}
	}

	/**
	 * Created on first use and kept for later strokes of this painter.
	 */
	private ArrowheadPainter getArrowheadPainter() {
		if (arrowheadPainter == null)
			arrowheadPainter = new ArrowheadPainter();

		return arrowheadPainter;
	}

	private double toScaledPixels(Renderer r, int m) {
		return (double)m * r.getActualPixelsX() * r.getScale() / 144000.0;
	}

}
