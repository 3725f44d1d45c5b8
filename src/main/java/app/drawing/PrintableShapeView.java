/*
 * Prints a drawing as an overlay on printed pages. It wraps a DrawingPaneView built around the
 * page provider's client painter. Each print call locks, points the pane view's output at the page
 * device context, clips to the page's print clip, repaints the print rectangle, then undoes these
 * steps in reverse order.
 */
package app.drawing;

import app.printing.PageOverlay;
import app.printing.PrintDriverSettings;
import app.printing.PrintPageInfo;
import app.richtext.DeviceContext;
import app.richtext.IntRect;

public class PrintableShapeView extends PageOverlay {
  private DrawingPaneView painter;

  public PrintableShapeView(DrawingView drawingView, PrintDriverSettings printDriverSettings, boolean landscape, Object owner, PrintPageInfo iPrintPageProvider) {
    super(drawingView, printDriverSettings, landscape, owner, iPrintPageProvider);
    // The page provider must also implement ClientPainterHost, otherwise this cast throws
    // ClassCastException.
    this.painter = new DrawingPaneView(drawingView, ((ClientPainterHost) iPrintPageProvider).getClientPainter());
  }

  @Override
  public void print(DeviceContext dc, int pageNo) {
    this.getLock();
    // The device context must be a Renderer; the pane view paints through it until clearListener
    // below.
    this.painter.setListener((Renderer) dc);
    IntRect rc = this.getPrintRect();
    dc.saveClip();
    dc.clip(this.getPrintClipRect());
    this.painter.refreshAll();
    this.painter.invalidateRect(rc.left, rc.top, rc.getWidth(), rc.getHeight());
    dc.restoreClip();
    this.painter.clearListener();
    this.releaseLock();
  }
}
