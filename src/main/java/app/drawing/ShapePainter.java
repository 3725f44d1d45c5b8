package app.drawing;

import app.richtext.IntRect;
import app.richtext.PanePainter;

import java.util.ArrayDeque;

/**
 * Paints shapes of one kind. A shape is painted in steps that the painters of the kinds
 * override: fill, content, stroke, text and children; the selection handles are painted over
 * it. The shape's rotation and flips are applied around the steps.
 */
public class ShapePainter
{
	/** Palette index of the handle fill (white) and of the handle frame (black). */
	private static final int HANDLE_FILL = 1;
	private static final int HANDLE_FRAME = 0;
	/** Half the side of a selection handle, in pixels. */
	private static final int HANDLE_HALF = 2;
	/** Width of the frame drawn around a text box being edited, in pixels. */
	private static final int FRAME_PART = 7;

	final DrawingView drawingView;
	final ShapePen pen = new ShapePen();
	final MsoFillBrush fill = new MsoFillBrush();
	/**
	 * Transforms that pushTransform replaced, restored last-in first-out by popTransform; push and
	 * pop calls must stay paired.
	 */
	private final ArrayDeque<PanePainter> savedTransforms = new ArrayDeque<PanePainter>();

	ShapePainter(DrawingView view)
	{
		drawingView = view;
	}

	/**
	 * Paints a shape with its transform.
	 */
	void paint(Renderer r, ShapeView p)
	{
		// afterPaint runs in finally, so the transform is restored even when a step throws;
		// otherwise later shapes would paint under this shape's transform.
		beforePaint(r, p);
		try {
			paintShape(r, p);
		} finally {
			afterPaint(r, p);
		}
	}

	/**
	 * Paints the outline of a shape of the given kind in the given box, as while it is drawn,
	 * moved or sized; with bFill the outline is filled too.
	 */
	void paint(Renderer r, int x, int y, int width, int height, short eType, short eShape, boolean bFill,
			PanePainter transform)
	{
		pushTransform(r, transform);
		try {
			// Kind 2 is never filled; kind 1 is filled as an oval and any other kind as a
			// rectangle.
			if (bFill && eShape != 2) {
				r.setFill(HANDLE_FILL);
				if (eShape == 1)
					r.fillOval(x, y, x + width, y + height);
				else
					r.fillRect(x, y, width, height);
			}
			r.setPen(HANDLE_FRAME);
			drawGeometry(r, eShape, x, y, x + width, y + height);
		} finally {
			popTransform(r, transform);
		}
	}

	void beforePaint(Renderer r, ShapeView p)
	{
		pushTransform(r, p.getTransform());
	}

	void afterPaint(Renderer r, ShapeView p)
	{
		popTransform(r, p.getTransform());
	}

	private void pushTransform(Renderer r, PanePainter transform)
	{
		// A null transform pushes nothing; popTransform tests the same null, so the pair stays
		// balanced.
		if (transform == null)
			return;
		PanePainter current = r.getTransform();
		// Concatenating onto a clone leaves the renderer's current transform object unchanged; the
		// value that setTransform returns is saved for popTransform.
		PanePainter combined = (PanePainter) current.clone(null);
		combined.concatenate(transform);
		savedTransforms.push(r.setTransform(combined));
	}

	private void popTransform(Renderer r, PanePainter transform)
	{
		// Pops only where a push happened; an empty stack is skipped rather than throwing.
		if (transform != null && !savedTransforms.isEmpty())
			r.setTransform(savedTransforms.pop());
	}

	/**
	 * Paints the steps of a shape, without applying its transform.
	 */
	void paintShape(Renderer r, ShapeView p)
	{
		// The text rectangle is computed before the steps, so paintText sees the current box.
		if (p.getShape().hasClientTextbox())
			computeTextRect(r, p);
		paintFill(r, p);
		paintContent(r, p);
		paintStroke(r, p);
		paintText(r, p);
		paintChildren(r, p);
	}

	void paintFill(Renderer r, ShapeView p)
	{
		fill.set(drawingView, p.getShape());
		if (!fill.isHollow()) {
			r.setFill(fill);
			r.fillShape(p.getShapeAdapter(), p.getRC());
		}
	}

	/**
	 * Paints what the shape holds (the image of a picture); nothing for a plain shape.
	 */
	void paintContent(Renderer r, ShapeView p)
	{
	}

	/**
	 * Strokes the outline; a line with arrowheads is stroked by its own painter.
	 */
	void paintStroke(Renderer r, ShapeView p)
	{
		pen.set(drawingView, p.getShape());
		// A pen with no color set is not stroked.
		if (!pen.isNull() && !pen.isArrowheads()) {
			r.setPen(pen);
			r.drawShape(p.getShapeAdapter(), p.getRC());
		}
	}

	void paintText(Renderer r, ShapeView p)
	{
	}

	void paintChildren(Renderer r, ShapeView p)
	{
	}

	/**
	 * Called when the shape's box has been laid out; the painters of kinds whose drawing depends
	 * on the box prepare it here.
	 */
	void layout(ShapeView p)
	{
	}

	/**
	 * Lays out the text box of a shape for the given renderer.
	 */
	void layoutTextbox(Renderer r, ShapeView p)
	{
		computeTextRect(r, p);
	}

	/**
	 * A text box can be sized sideways from the middle of its sides when they are long enough to
	 * hold a handle between two frame parts.
	 */
	boolean canResizeHorizontally(IntRect bounds)
	{
		// The side handles sit on the left and right sides, so sizing sideways tests the height:
		// with frame parts of 7 px it must exceed 14 px.
		return bounds.getHeight() > 2 * FRAME_PART;
	}

	/**
	 * The top and bottom handles likewise need a width over 14 px.
	 */
	boolean canResizeVertically(IntRect bounds)
	{
		return bounds.getWidth() > 2 * FRAME_PART;
	}

	/**
	 * The text box of a plain shape is its whole box.
	 */
	void computeTextRect(Renderer r, ShapeView p)
	{
		p.m_rcTextRect.copy(p.getRC());
	}

	/**
	 * Draws the outline of a shape kind between the given corners: a rectangle unless a painter
	 * knows the kind.
	 */
	void drawGeometry(Renderer r, short eBitmap, int xLeft, int yTop, int xRight, int yBottom)
	{
		r.frameRect(xLeft, yTop, xRight - xLeft, yBottom - yTop);
	}

	/**
	 * Paints the selection of a selected shape over it.
	 */
	void paintOverlay(Renderer r, ShapeView p)
	{
		// Unselected shapes draw nothing. The handles are drawn under the shape's transform, so
		// they follow its rotation and flips.
		if (!p.isSelected())
			return;
		beforePaint(r, p);
		try {
			drawInRect(r, p, p.getRC());
		} finally {
			afterPaint(r, p);
		}
	}

	/**
	 * Draws the eight sizing handles of a box: its corners and the middles of its sides.
	 */
	void drawInRect(Renderer r, ShapeView p, IntRect qr)
	{
		// Midpoints use integer division and truncate; for example, left 0 and right 5 give 2.
		int cx = (qr.left + qr.right) / 2;
		int cy = (qr.top + qr.bottom) / 2;
		drawHandle(r, qr.left, qr.top);
		drawHandle(r, cx, qr.top);
		drawHandle(r, qr.right, qr.top);
		drawHandle(r, qr.right, cy);
		drawHandle(r, qr.right, qr.bottom);
		drawHandle(r, cx, qr.bottom);
		drawHandle(r, qr.left, qr.bottom);
		drawHandle(r, qr.left, cy);
	}

	void drawHandle(Renderer r, int x, int y)
	{
		// An odd side keeps the handle centred on the point: 2 * 2 + 1 gives 5 px, drawn from x -
		// 2 to x + 2.
		int side = 2 * HANDLE_HALF + 1;
		r.setFill(HANDLE_FILL);
		r.fillRect(x - HANDLE_HALF, y - HANDLE_HALF, side, side);
		r.setPen(HANDLE_FRAME);
		r.frameRect(x - HANDLE_HALF, y - HANDLE_HALF, side, side);
	}
}
