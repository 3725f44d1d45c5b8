package app.drawing;

import app.richtext.Point3;
import sheet.core.EncryptionException;
import sheet.core.SheetException;

/**
 * Starts editing the text of a shape: a press inside the text box of the one selected shape that
 * has text enters the text, before the move tool would take the press to drag the shape.
 */
class FirstShapeTool extends HitTestShape
{
	/** Text cursor (I-beam). */
	private static final short TEXT_CURSOR = 13;

	FirstShapeTool(DrawingController host)
	{
		super(host, TEXT_CURSOR, false);
	}

	@Override
	public boolean hit()
	{
		// super.hit() sets hitShape; a press on no shape is left to the other tools.
		if (!super.hit() || hitShape == null)
			return false;
		DrawingView view = (DrawingView) getView();
		ShapeSelection selection = view.getSelection();
		ShapeImpl shape = hitShape.getShape();
		// Text editing starts only on a press at the one shape already selected, and only when
		// that shape has a text box.
		if (selection.getSelectionCount() != 1 || !selection.isSelected(shape) || !shape.hasClientTextbox())
			return false;
		// When this text box is already being edited, the press is left to the editor.
		if (view.getClientController().isEditTextbox(shape.m_ct))
			return false;
		// A press outside the text rectangle is left to the other tools, so the shape can still be
		// dragged.
		return hitShape.m_rcTextRect.contains(getX(), getY());
	}

	@Override
	public boolean down()
	{
		try {
			hitShape.startEditTextbox();
		} catch (EncryptionException e) {
			// a shape whose text may not be changed stays as it is
		}
		// Reports the press as handled even when the text may not be changed, so no other tool
		// takes it.
		return true;
	}

	@Override
	protected void finishPlacement() throws SheetException
	{
	}

	@Override
	protected void invert(Renderer renderer, Point3 start, Point3 end)
	{
	}

	@Override
	protected boolean restrictMovement()
	{
		return false;
	}
}
