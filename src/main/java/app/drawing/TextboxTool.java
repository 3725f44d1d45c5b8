/*
 * Drawing tool, active only in mode type 1, that inserts an auto shape of the mode's shape type
 * between the drag points and allows flips only for shape type 2. If the new shape has a client
 * textbox, it becomes the sole selection with type 5 and text editing starts on it.
 */
package app.drawing;

import app.richtext.IntRect;

class TextboxTool extends ShapeTool
{
	TextboxTool(DrawingController controller)
	{
		super(controller);
	}

	@Override
	public boolean hit()
	{
		return (getModeType() == 1) && super.hit();
	}

	@Override
	protected void addShape(DrawingView drawingView, DrawingController controller) throws sheet.core.EncryptionException
	{
		short shapeType = getModeShape();
		ShapeImpl newShape = drawingView.insertAutoShape(pane, startPoint, endPoint, shapeType, isAllowFlip(shapeType));
		if (newShape.hasClientTextbox())
		{
			drawingView.getSelection().setSelection(newShape, (short)5);
			drawingView.getClientController().startEditTextbox(newShape.m_ct, new IntRect());
		}
	}

	@Override
	protected int getUndoResourceID()
	{
		return 1073741824;
	}

	@Override
	protected boolean isAllowFlip(short shapeType)
	{
		return shapeType == 2;
	}
}
