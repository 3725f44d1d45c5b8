/*
 * Creates image holders from raw bytes in a given format, and geometry objects for shapes within a
 * rectangle.
 */
package app.drawing;

import app.imaging.ImageFormat;
import app.richtext.IntRect;
import com.selnotia.ImageHolder;

import java.nio.ByteBuffer;

public interface DrawingAdapter {
  ImageHolder createImageAdapter(ByteBuffer data, ImageFormat fileFormat);

  ShapeGeometry getShapeAdapter(ShapeImpl sh, IntRect rc);
}
