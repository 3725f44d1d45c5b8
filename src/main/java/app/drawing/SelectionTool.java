/*
 * Hit-tests for selections the host refuses. When the base hit succeeds, the host is asked whether
 * the hit shape may be selected, and hit() reports true and sets a cursor only when that check
 * throws.
 */
package app.drawing;

import app.richtext.Point3;
import sheet.core.EncryptionException;

public class SelectionTool extends HitTestShape
{
  SelectionTool(DrawingController controller) {
    super(controller, (short) 34, false);
  }
  @Override
  public boolean hit() {
    boolean ok = super.hit();
    if (ok) {
      // A permitted selection leaves ok false, so this tool claims the point only when
      // checkAllowSelection throws.
      ok = false;
      try {
	DrawingView host = (DrawingView)getView();
	host.host.checkAllowSelection(hitShape.getShape(), (short) 0);
      } catch (EncryptionException e) {
	ok = true;
	// selection cursor only for a generic refusal on a shape that is not a form control
	short snapCursor =
	(e.getType() == EncryptionException.eGeneric) && !hitShape.isFormControl() ? (short) 34 : (short) 0;
	setCursor(snapCursor);
      }
    }
    return ok;
  }
  @Override
  protected void finishPlacement() throws EncryptionException, UnsupportedShapeError {
  }
  @Override
  protected void invert(Renderer renderer, Point3 spt, Point3 ept) {
  }
  @Override
  protected boolean restrictMovement() {
    return false;
  }
}
