/*
 * Runs a drag on a selection handle to resize the selected shapes. hit finds the pane and the
 * first shape view whose sizer is under the pointer, and records the pane, handle and shape that
 * the later calls depend on. While dragging, invert previews every selected shape scaled, and
 * restrictMovement keeps the drag inside the visible panes. finishPlacement computes the final
 * scale, resizes the selection and records an undo edit.
 */
package app.drawing;

import app.richtext.LongRect;
import app.richtext.Point3;
import sheet.core.EncryptionException;

class ResizeTracker extends HandleTool {

	ShapeView bottom;
	double[] calcScale = new double[2];
	Point3 scratchPoint = new Point3();
	LongRect viewBounds = new LongRect();
	LongRect otherBounds = new LongRect();

	ResizeTracker(DrawingController pController) {
		super(pController, (short)0, true);
	}

	@Override
	public void finishPlacement()
		throws EncryptionException {

		DrawingView v = (DrawingView)getView();

		bottom.calcScale(handle, startPoint, endPoint, calcScale);

		PropertiesEdit pu = null;

		if (undoSupport.wantsUndoableEdit())
			pu = PropertiesEdit.getPropertiesEdit(v, 1073741830);

		v.sizeSelection(pane, handle, calcScale);

		if (pu != null)
			undoSupport.fireUndoableEdit(pu);
	}

	@Override
	public boolean hit() {
		if (super.hit()) {
			DrawingView v = (DrawingView)getView();
			int iX = getX(), iY = getY();

			pane = v.getPane(iX, iY);

			if (pane < 0)
				return false;

			ShapeView p = v.getPainter(pane, 3).getFirstShapeView();
			short rSizer = 0;

			// Stops at the first shape view with a non-zero sizer hit, so earlier views in the
			// list win.
			while ((rSizer == 0) && (p != null)) {
				if ((rSizer = p.hitSizers(iX, iY)) != 0)
					bottom = p;
				p = p.getNext();
			}

			if (rSizer != 0) {
				handle = rSizer;
				setCursor(bottom.getPhysicalCursor(rSizer));
				return true;
			}
		}
		return false;
	}

	@Override
	protected void invert(Renderer r, Point3 pTopLeft, Point3 pBottomRight) {

		bottom.calcScale(handle, pTopLeft, pBottomRight, calcScale);

		DrawingView v = (DrawingView)getView();
		DrawingPaneView dgp = v.getPainter(pane, 3);

		for (ShapeView p = dgp.getFirstShapeView(); p != null; p = p.getNext())
			if (p.isSelected())
				dgp.paintShapeWithData(r, p, handle, calcScale);

	}

	@Override
	protected boolean restrictMovement() {

		// Handles 8, 1 and 2 take the reference row from the shape's top, and 8, 7 and 6 take the
		// column from its left. For bounds 0–1000 and an edge at 900, position.x stays within −900
		// to 100.
		boolean r = (handle == 8) || (handle == 1) || (handle == 2); 
		boolean l = (handle == 8) || (handle == 7) || (handle == 6); 
		int iRight = !l ? bottom.getRC().right : bottom.getRC().left, 
			iTop = !r ? bottom.getRC().bottom : bottom.getRC().top;

		// Keep the drag inside the union of the visible panes' document bounds
		DrawingView v = (DrawingView)getView();
		v.getClientPainter(pane).getDocBounds(viewBounds);
		for (int i = 0; i < 4; i++)
			if (i != pane && v.isVisiblePane(i)) {
				v.getPainter(i, 3).getClientPainter().getDocBounds(otherBounds);
				viewBounds.union(otherBounds);
			}

		position.x = (int)Math.max(position.x, viewBounds.left - iRight);
		position.x = (int)Math.min(position.x, viewBounds.right - iRight);

		position.y = (int)Math.max(position.y, viewBounds.top - iTop);
		position.y = (int)Math.min(position.y, viewBounds.bottom - iTop);

		return true;
	}

}
