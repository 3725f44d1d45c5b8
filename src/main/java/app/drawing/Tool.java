package app.drawing;

import app.printing.MouseHandler;
import app.richtext.DeviceContext;
import app.richtext.Point3;
import sheet.core.SheetException;

/**
 * A mouse tool of the drawing layer that works by dragging: the press fixes the anchor point,
 * each move takes the pointer point and the tool restricts the movement, the feedback is drawn
 * between the two points, and the release places the result.
 */
abstract class Tool extends MouseHandler
{
	/** Pane under the pointer when the tool was hit; -1 outside every pane. */
	int pane = -1;
	/** Where the drag started. */
	final Point3 anchor = new Point3();
	/** The pointer point, after restriction. */
	final Point3 point = new Point3();
	/** The drag offset, point minus anchor. */
	final Point3 delta = new Point3();
	/**
	 * The same points under the names the tools read them by.
	 */
	final Point3 startPoint = anchor;
	/**
	 * These fields are aliases, not copies: startPoint is anchor, endPoint and cursorPoint are
	 * point, and position is delta. A write through any of them changes the other name too.
	 */
	final Point3 endPoint = point;
	final Point3 cursorPoint = point;
	final Point3 position = delta;
	/** True while the shift key keeps the drag to a minimum size or a fixed direction. */
	boolean constrained;
	/**
	 * Set by down and cleared by up. Without it, move and up return false and invert draws
	 * nothing.
	 */
	boolean dragging;
	/** The shape being dragged when the drag was started for a shape, else null. */
	ShapeView movingShape;
	/** The controller, which keeps the undoable edits. */
	final DrawingController undoSupport;

	Tool(DrawingController host, short cursor, boolean modal)
	{
		this(host, cursor, modal, null);
	}

	Tool(DrawingController host, short cursor, boolean modal, Object context)
	{
		// context must be null or an EditEvent.EContext, or this cast throws ClassCastException.
		super(host, cursor, modal, (app.edit.EditEvent.EContext)context);
		undoSupport = host;
	}

	/**
	 * Finds the pane under the pointer; the tools decide from it whether they are hit.
	 */
	@Override
	public boolean hit()
	{
		pane = ((DrawingView) getView()).getPane(getX(), getY());
		return true;
	}

	@Override
	public boolean down()
	{
		anchor.set(getX(), getY());
		// The pointer starts at the anchor with a zero offset, so the feedback is empty until the
		// first move.
		point.set(anchor.x, anchor.y);
		delta.set(0, 0);
		// Shift is read at the press and again at every track, so it can be pressed or let go
		// during the drag.
		constrained = isShiftDown();
		dragging = true;
		setDragCursor();
		return true;
	}

	@Override
	public boolean move()
	{
		if (!dragging)
			return false;
		track();
		return true;
	}

	@Override
	public boolean up()
	{
		if (!dragging)
			return false;
		// Tracking once more here makes a release without a final move still place at the pointer.
		track();
		// The drag is ended before finishPlacement, so invert stops drawing feedback even when the
		// placement throws.
		dragging = false;
		movingShape = null;
		resetCursor();
		// finishPlacement sees the pane chosen by getActivePane, which by default is the pane
		// found by hit.
		pane = getActivePane();
		try {
			finishPlacement();
		} catch (SheetException e) {
			// a refused edit leaves the shapes as they were
		}
		return true;
	}

	/**
	 * Takes the pointer point and lets the tool restrict it: when restrictMovement answers true
	 * the tool has restricted the offset, else the point.
	 */
	private void track()
	{
		point.set(getX(), getY());
		constrained = isShiftDown();
		// The tool sees both the raw point and the raw offset, and may restrict either one in
		// place.
		delta.set(point.x - anchor.x, point.y - anchor.y);
		// Whichever value the tool did not restrict is rebuilt from the other, so point always
		// equals anchor plus delta.
		if (restrictMovement())
			point.set(anchor.x + delta.x, anchor.y + delta.y);
		else
			delta.set(point.x - anchor.x, point.y - anchor.y);
	}

	@Override
	public void invert(DeviceContext dc)
	{
		// Feedback is drawn only during a drag and only on a Renderer; any other device context
		// gets nothing.
		if (dragging && dc instanceof Renderer)
			invert((Renderer) dc, anchor, point);
	}

	/**
	 * The pane the result goes to.
	 */
	protected int getActivePane()
	{
		return pane;
	}

	/**
	 * Shows the cursor of a running drag; the tool's own cursor stays unless a tool changes it.
	 */
	protected void setDragCursor()
	{
	}

	/**
	 * Shows the tool's cursor again after a drag.
	 */
	protected void resetCursor()
	{
	}

	protected abstract void finishPlacement() throws SheetException;

	protected abstract void invert(Renderer renderer, Point3 start, Point3 end);

	/**
	 * Must restrict point or delta in place, and return true only when it changed delta.
	 */
	protected abstract boolean restrictMovement();
}
