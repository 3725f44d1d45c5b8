/*
 * Base for tools that place a new shape by dragging. hit() accepts a point only inside a pane's
 * drawing client, and down() activates the pane. invert() paints the outline between two points
 * for the controller's current mode type and shape, and finishPlacement() has the subclass insert
 * the shape. restrictMovement() clamps the dragged point to the visible panes' document bounds,
 * while subclasses supply flip permission, the undo resource ID and the insertion itself.
 */
package app.drawing;

import app.richtext.IntRect;
import app.richtext.Point3;
import sheet.core.EncryptionException;

abstract class ShapeTool extends Tool {

  /**
   * Scratch rectangles reused by restrictMovement: paneBounds accumulates the union and
   * clientBounds receives each other pane's bounds.
   */
  private IntRect paneBounds = new IntRect();
  private IntRect clientBounds = new IntRect();

  ShapeTool(DrawingController controller) {
    super(controller, (short) 23, true);
  }

  @Override
  public boolean down() {
    super.down();
    getDrawingView().activatePane(pane);
    return true;
  }

  @Override
  public boolean hit() {
    if (super.hit()) {
      DrawingView host = getDrawingView();
      int x = getX();
      int y = getY();
      // A negative pane index is treated as a miss.
      int pane = host.getPane(x, y);
      if (pane >= 0) {
        DrawingPaneView botPane = host.getPainter(pane, 3);
        return botPane.isInDrawingClient(x, y);
      }
    }
    return false;
  }

  @Override
  protected void invert(Renderer renderer, Point3 sp, Point3 ep) {
    DrawingPaneView drawingPainter = getDrawingView().getPainter(pane, 0);
    DrawingController controller = getDrawingController();
    short modeType = controller.getDrawingModeType();
    short modeShape = controller.getDrawingModeShape();
    drawingPainter.paintBetween(renderer, sp, ep, modeType, modeShape,
                                false,  isAllowFlip(modeShape));
  }

  protected abstract boolean isAllowFlip(short modeShape);

  protected abstract int getUndoResourceID();

  protected abstract void addShape(DrawingView host, DrawingController controller)
    throws EncryptionException;

  @Override
  public void finishPlacement() {
    DrawingController controller = getDrawingController();
    try {
      DrawingView host = getDrawingView();
      PropertiesEdit undo = null;
      if( controller.wantsUndoableEdit() ) {
        // The edit is obtained before addShape and fired only after it returns, so an
        // EncryptionException from addShape skips firing and cancels the drawing mode instead.
        undo = PropertiesEdit.getInsDelShapeEdit(host, getUndoResourceID());
      }
      addShape(host, controller);
      if (undo != null) {
        controller.fireUndoableEdit(undo);
      }
    } catch (EncryptionException e) {
      controller.cancelDrawingMode();
    }
  }

  @Override
  protected boolean restrictMovement() {
    // When constrained, keep the point at least 8 units away from the anchor,
    // then clamp it to the union of the visible panes' document bounds.
    DrawingView host = getDrawingView();
    DrawingPaneView topPainter  = host.getPainter(pane, 3);

    topPainter.getClientPainter().getDocBounds(paneBounds);
    // Panes are indexed 0 to 3, and the active pane's bounds were already read, so only the other
    // visible panes are added.
    for (int i=0; i<4; i++) {
      if ((i != pane) && host.isVisiblePane(i)) {
        DrawingPaneView otherPainter = host.getPainter(i, 3);
	otherPainter.getClientPainter().getDocBounds(clientBounds);
	paneBounds.union(clientBounds);
      }
    }

    // For example, with anchor.x at 100 and delta.x not positive, a point at x 95 is pushed to 92;
    // with delta.x positive, it becomes at least 108.
    if (constrained && isSizeRestricted()) {
      point.x = (delta.x <= 0)
        ? Math.min(point.x, anchor.x - 8)
        : Math.max(point.x, anchor.x + 8);
      point.y = (delta.y <= 0)
        ? Math.min(point.y, anchor.y - 8)
        : Math.max(point.y, anchor.y + 8);
    }
    point.x = Math.min(Math.max(point.x, paneBounds.left), paneBounds.right);
    point.y = Math.min(Math.max(point.y, paneBounds.top), paneBounds.bottom);
    return false;
  }

  final boolean isSizeRestricted() {
    // Mode shape 2 is exempt from the minimum-distance rule.
    return getModeShape() != 2;
  }

  final DrawingController getDrawingController() {
    return (DrawingController)getController();
  }

  final short getModeType() {
    return getDrawingController().getDrawingModeType();
  }

  final short getModeShape() {
    return getDrawingController().getDrawingModeShape();
  }

  final DrawingView getDrawingView() {
    return (DrawingView)getView();
  }


}
