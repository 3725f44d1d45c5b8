/*
 * Rotates the selected shapes in a pane by dragging a rotator handle. hit() finds the shape whose
 * handle is under the pointer and stores that shape and its centre as the pivot. invert paints a
 * preview at the current angle, and finishPlacement applies that angle inside an optional undoable
 * edit. hit() must run before the other steps because they read rotatedShape and pivot.
 */
package app.drawing;

import app.richtext.Point3;
import sheet.core.EncryptionException;

class RotateTracker extends Tool {
	Point3 pivot = new Point3();
	ShapeView rotatedShape;
	RotateTracker(DrawingController m) {
		super(m, (short) 32, false);
	}
	@Override
	public boolean down() {
		if (super.down()) {
			setCursor((short) 33);
			return true;
		} else
			return false;
	}
	@Override
	public void finishPlacement()
		throws
			EncryptionException,
			UnsupportedShapeError
	{
		// acos(-y / distance) gives the clockwise angle from straight up, since screen y grows
		// downward; x < 0 mirrors it to 2π − r. For example, a cursor 10 right of the pivot gives
		// π/2.
		int x = cursorPoint.x - pivot.x;
		int y = cursorPoint.y - pivot.y;
		double r = Math.acos((double) -y / Math.sqrt((double) (x * x + y * y) ));
		if (x < 0)
			r = 2 * Math.PI - r;
		// Subtracting the grabbed shape's rotation turns r into a change relative to it; the added
		// 2π keeps it positive. For example, a rotation of π/2 with the cursor to the right gives
		// 2π.
		r += 2 * Math.PI - rotatedShape.getRotation();
		
		DrawingView view = (DrawingView) getView();
		// The edit is captured before any rotation changes and fired only after every selected
		// shape is updated.
		PropertiesEdit undoable = undoSupport.wantsUndoableEdit() ?
			PropertiesEdit.getPropertiesEdit(view, 1073741831) : null;

		ShapeView sb;
		for (sb = view.getPainter(pane, 3).
			getFirstShapeView(); sb != null; sb = sb.getNext()) 
		{
			// Shapes whose isAllowTransform() is false are skipped, so a mixed selection rotates
			// only its transformable shapes.
			if (sb.isSelected() && sb.getShape().isAllowTransform()) {
				sb.getShape().setRotation(sb.addRotation(r, true));
			}
		}
		if (undoable != null) undoSupport.fireUndoableEdit(undoable);
	}
	@Override
	public boolean hit() {
		if (super.hit()) {
			if (pane >= 0) {
				DrawingView view = (DrawingView) getView();
				int x = getX();
				int y = getY();
				ShapeView sb;
				for (sb = view.getPainter(pane, 3).
					getFirstShapeView(); sb != null; sb = sb.getNext()) 
				{
					if (sb.hitRotator(x, y)) {
						rotatedShape = sb;
						// The pivot is the centre of the hit shape's rectangle, and every selected
						// shape turns by the angle measured around it.
						pivot.set(sb.getRC().left + (sb.getRC().getWidth() / 2),
							sb.getRC().top + (sb.getRC().getHeight() / 2) );
						setCursor((short) 32);
						return true;
					}
				}
			}
		}
		return false;
	}
	@Override
	protected boolean restrictMovement() {
		return true;
	}
	@Override
	protected void invert(Renderer g, Point3 anchorPoint, Point3 cursorPoint) {
		int x = cursorPoint.x - pivot.x;
		int y = cursorPoint.y - pivot.y;
		double r = Math.acos((double) -y / Math.sqrt((double) (x * x + y * y) ));
		if (x < 0)
			r = 2 * Math.PI - r;
		r += 2 * Math.PI - rotatedShape.getRotation();
		
		DrawingView view = (DrawingView) getView();
		DrawingPaneView painter = view.getPainter(pane, 3);
		ShapeView sb;
		for (sb = painter.getFirstShapeView(); sb != null; sb = sb.getNext()) 
		{
			if (sb.isSelected() && sb.getShape().isAllowTransform()) {
				painter.paintShapeScaled(g, sb, r);
			}
		}
	}
	@Override
	public boolean up() {
		if (super.up()) {
			setCursor((short) 32);
			return true;
		} else
			return false;
	}
}
