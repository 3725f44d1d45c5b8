/*
 * Paints a shape whose content is a view. The before and after hooks do nothing. paint turns
 * antialiasing off, refreshes the view's layout, clips to its client rectangle and lets it paint,
 * under the shape's transform when there is one, then restores the transform and antialiasing.
 */
package app.drawing;

import app.printing.BaseView;

import app.richtext.Frame2;
import app.richtext.PanePainter;

class ShapeViewPainter extends ShapePainter {

   private Frame2 clipRect = new Frame2();

   ShapeViewPainter(DrawingView view) {
      super(view);
   }

   @Override
   void beforePaint(Renderer renderer, ShapeView client) {
   }

   @Override
   void paint(Renderer renderer, ShapeView client) {
      // The previous setting is returned and put back at the end.
      final short prev = renderer.setAntialiasing((short) 0);
      final BaseView view = client.getView();

      view.checkLayout();
      view.getClientRect(clipRect);
      // The view paints from its own origin: the shape's transform moves it to the shape.
      final PanePainter saved = client.getTransform() == null ? null : renderer.getTransform();
      if (saved != null) {
         // A clone is concatenated, so the saved transform stays intact for restoring.
         final PanePainter placed = (PanePainter) saved.clone(null);
         placed.concatenate(client.getTransform());
         renderer.setTransform(placed);
      }
      renderer.saveClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
      view.paint(renderer, clipRect.x, clipRect.y, clipRect.width, clipRect.height);
      renderer.restoreClip();
      if (saved != null)
         renderer.setTransform(saved);
      renderer.setAntialiasing(prev);
   }

   @Override
   void afterPaint(Renderer renderer, ShapeView client) {
   }

}
