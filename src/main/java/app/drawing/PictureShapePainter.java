/*
 * Draws a picture shape's image into the shape's rectangle, stretched to a computed crop rectangle
 * and clipped to the shape when the picture reports one. Pictures with no image, or no image
 * object, draw nothing.
 */
package app.drawing;

import app.richtext.IntRect;
import com.selnotia.ImageHolder;

public class PictureShapePainter extends ShapePainter {
  /**
   * Scratch rectangle filled by calculateNoCropRect on each paint and reused across calls.
   */
  private IntRect cropRect = new IntRect();

  PictureShapePainter(DrawingView dp) {
    super(dp);
  }

  @Override
  void paintContent(Renderer dc, ShapeView s) {
    PictureImpl pic = (PictureImpl) s.getShape();
    if (pic.hasImage()) {
      ImageBlip ib = pic.getImageObj();
      if (ib == null) {
        return;
      }

      ImageHolder iah = ib.getImageAdapter(s.getDrawingAdapter());
      IntRect rc = s.getRC();
      // When this returns true, the image fills cropRect, which may reach past rc, so the clip
      // keeps drawing inside the shape bounds.
      if (pic.calculateNoCropRect(rc, this.cropRect)) {
        dc.saveClip();
        dc.clip(rc);
        dc.drawImage(iah, this.cropRect);
        dc.restoreClip();
      } else {
        dc.drawImage(iah, rc);
      }
    }
  }
}
