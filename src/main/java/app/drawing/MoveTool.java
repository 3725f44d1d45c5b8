/*
 * Drag tool that selects the shape under the pointer and moves the selection. On press it
 * activates the pane and updates the selection. While dragging it records the last pane under the
 * pointer, draws the selected shapes of the active pane at the drag offset and clamps the
 * movement. On release it moves the selection, wrapped in an undoable properties edit when undo is
 * wanted.
 */
package app.drawing;

import app.richtext.LongRect;

class MoveTool extends HitTestShape
{
	app.richtext.Point3 offset = new app.richtext.Point3();
	LongRect bottom = new LongRect();
	LongRect paneBounds = new LongRect();
	/**
	 * Last non-negative pane index seen under the pointer during a drag; returned as the active
	 * pane.
	 */
	private int down;

	MoveTool(DrawingController drawingController)
	{
		super(drawingController, (short)29, true, ShapeAction.eContextShape);
	}

	@Override
	public boolean down()
	{
		super.down();
		selectShape(isShiftDown(), isControlDown());
		return true;
	}

	@Override
	public boolean move()
	{
		int panePassed = ((DrawingView)getView()).getPane(getX(), getY());
		// A negative result means the pointer is outside every pane, so the last pane is kept.
		if (panePassed >= 0)
			down = panePassed;
		return super.move();
	}

	@Override
	protected void finishPlacement() throws sheet.core.EncryptionException
	{
		DrawingView drawingView = (DrawingView)getView();
		PropertiesEdit edit = null;
		// The edit is created before moveSelection, so it captures the properties as they were
		// before the move.
		if (undoSupport.wantsUndoableEdit())
			edit = PropertiesEdit.getPropertiesEdit(drawingView, 1073741829);
		drawingView.moveSelection(pane, position);
		if (edit != null)
			undoSupport.fireUndoableEdit(edit);
	}

	@Override
	protected int getActivePane()
	{
		return down;
	}

	@Override
	protected void invert(Renderer r, app.richtext.Point3 startPt, app.richtext.Point3 endPt)
	{
		// The offset is end minus start; a drag from (10,20) to (15,18) paints each selected shape
		// shifted by (5,-2).
		offset.set(endPt.x - startPt.x, endPt.y - startPt.y);

		DrawingView drawingView = (DrawingView)getView();
		DrawingPaneView dv2 = drawingView.getPainter(pane, 3);
		for (ShapeView sv = dv2.getFirstShapeView(); sv != null; sv = sv.getNext())
			if (sv.isSelected())
				dv2.paintShapeAt(r, sv, offset);
	}

	// Keeps the moved selection inside the union of the visible panes.
	@Override
	protected boolean restrictMovement()
	{
		DrawingView drawingView = (DrawingView)getView();
		DrawingPaneView dv2 = drawingView.getPainter(pane, 3);
		dv2.getClientPainter().getDocBounds(paneBounds);
		for (int i = 0; i < 4; i++)
			if ((i != pane) && drawingView.isVisiblePane(i))
			{
				drawingView.getPainter(i, 3).getClientPainter().getDocBounds(bottom);
				paneBounds.union(bottom);
			}
		ShapeView sv;
		for (sv = dv2.getFirstShapeView(); (sv != null) && !sv.isSelected(); sv = sv.getNext());
		if (sv != null)
		{
			bottom.copy(sv.getLRC());
			for (; sv != null; sv = sv.getNext())
				if (sv.isSelected())
					bottom.union(sv.getLRC());
		}
		// position is clamped so that the selection's rectangle stays within paneBounds; with
		// paneBounds.left 0 and a selection left of 30, x cannot go below -30.
		position.x = (int)Math.max(position.x, paneBounds.left - bottom.left);
		position.x = (int)Math.min(position.x, paneBounds.right - bottom.right);
		position.y = (int)Math.max(position.y, paneBounds.top - bottom.top);
		position.y = (int)Math.min(position.y, paneBounds.bottom - bottom.bottom);
		return true;
	}

	@Override
	protected void setDragCursor()
	{
		setCursor((short)14);
	}

	@Override
	protected void resetCursor()
	{
		setCursor((short)29);
	}

	@Override
	public boolean dblClk()
	{
		selectShape(false, false);
		return super.dblClk();
	}

	private void selectShape(boolean isAddMode, boolean isToggleMode)
	{
		try
		{
			DrawingView drawingView = (DrawingView)getView();
			drawingView.activatePane(pane);
			ShapeSelection shapeSelection = drawingView.getSelection();
			if (!isAddMode && !isToggleMode)
			{
				// A plain click keeps an existing multi-shape selection when it already contains
				// the hit shape with type 0, so the selection can be dragged as a whole; otherwise
				// the hit shape becomes the only selection.
				if (!shapeSelection.isSelected(hitShape.getShape()) || shapeSelection.getSelectionType() != 0)
					shapeSelection.setSelection(hitShape.getShape(), (short)0);
			}
			else
				shapeSelection.toggleSelection(hitShape, (short)0);
		}
		catch (sheet.core.EncryptionException ignored)
		{
			// selection not allowed; leave it unchanged
		}
	}
}
