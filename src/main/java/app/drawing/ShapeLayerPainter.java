/*
 * Paints a group's child shapes in up to three stacking layers, and paints single shapes during
 * move, resize and rotate previews. paintRegion marks which children overlap the dirty area,
 * paints bottom, normal and top layers in that order, then adds overlays on screen only. The move
 * and rotate paths share the group's drawing transform and reset it to identity afterwards. Shapes
 * are included only if the client painter reports their anchor in view.
 */
package app.drawing;

import app.richtext.Point3;

public class ShapeLayerPainter extends GroupShapeView {
  @Override
  public void init(ShapeImpl sh, boolean isSub, DrawingPaneView dp, GroupShapeView parentGroup) {
    super.init(sh, isSub, dp, parentGroup);
  }

  void paintMoved(Renderer dc, ShapeView s, Point3 delta) {
    s.initMoveTransform(this.getDrawingTransform(), delta);
    s.paintAt(dc, delta, this.getDrawingTransform());
    // Reset so the shared transform does not carry this offset into the next paint.
    this.getDrawingTransform().setToIdentity();
  }

  void paintSized(Renderer dc, ShapeView s, short cur, double[] delta) {
    short drawingCur = s.getLogicalCursor(cur);
    // sizer on the opposite side of the dragged one
    short paintCur = (short) ((drawingCur + 3) % 8 + 1);
    s.paintScaled(dc, cur, delta, s.getSizers()[paintCur]);
  }

  void paintRotated(Renderer dc, ShapeView s, double angle) {
    angle = s.addRotation(angle, true);
    this.initTransform(this.getDrawingTransform(), s.getRC().left, s.getRC().top, s.getRC().getWidth(), s.getRC().getHeight(), s.isFlipH(), s.isFlipV(), angle);
    s.paintRotated(dc, angle, this.getDrawingTransform());
    this.getDrawingTransform().setToIdentity();
  }

  void paintRegion(int left, int top, int width, int height) {
    this.refreshChildren();
    Renderer dc = this.getPainter().listener;
    // Turns antialiasing on for the whole region and restores the previous mode at the end.
    short old = dc.setAntialiasing((short) 1);
    boolean check = true;

    // layer 0: shapes painted on bottom, 1: ordinary shapes, 2: shapes painted on top
    for (int iLayer = this.paintOnBottom ? 0 : 1; iLayer < (this.paintOnTop ? 3 : 2); ++iLayer) {
      for (ShapeView sv = this.getFirstShapeView(); sv != null; sv = sv.getNext()) {
        // Only the first layer pass tests overlap with the region and stores the result in
        // needsRefresh; later passes reuse that flag, as does the overlay loop below.
        if (check ? sv.needsRefresh = sv.getRCInvalidate().overlaps(left, top, left + width, top + height) : sv.needsRefresh) {
          boolean inLayer = iLayer == 1 ? !sv.isPaintOnBottom() && !sv.isPaintOnTop() : (iLayer == 0 ? sv.isPaintOnBottom() : sv.isPaintOnTop());
          if (inLayer) {
            sv.getShapePainter().paint(dc, sv);
          }
        }
      }

      // From here on, needsRefresh holds the overlap result for every child.
      check = false;
    }

    // Overlays such as selection marks are drawn after all layers so they sit on top, and are left
    // out of printed output.
    if (!dc.isPrinting()) {
      for (ShapeView sv = this.getFirstShapeView(); sv != null; sv = sv.getNext()) {
        if (sv.needsRefresh) {
          sv.getShapePainter().paintOverlay(dc, sv);
        }
      }
    }

    dc.setAntialiasing(old);
  }

  @Override
  protected boolean includeShape(ShapeImpl sh) {
    // Uses the shape's read-only client anchor, with the fixed arguments shown, to decide whether
    // the shape belongs in the view.
    return this.getPainter().getClientPainter().isInView(sh.getClientAnchorReadOnly(), 24, 0.0D);
  }
}
