/*
 * Drawing tool that places a form control: it responds only in mode type 2 and, on placement,
 * inserts a control spanning the drag's start and end points using the controller's form-control
 * factory. Flipping is never allowed.
 */
package app.drawing;

class FormControlTool extends ShapeTool
{
	FormControlTool(DrawingController controller)
	{
		super(controller);
	}

	@Override
	public boolean hit()
	{
		return (getModeType() == 2) && super.hit();
	}

	@Override
	protected void addShape(DrawingView drawingView, DrawingController controller)
			throws sheet.core.EncryptionException
	{
		drawingView.insertFormControl(pane, startPoint, endPoint, controller
				.getDrawingModeFormControlFactory());
	}

	@Override
	protected int getUndoResourceID()
	{
		return 1073741825;
	}

	@Override
	protected boolean isAllowFlip(short shapeType)
	{
		return false;
	}
}
