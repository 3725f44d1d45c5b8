/*
 * Lists eight ImageBlip format constants in fixed order, from error and unknown through DIB.
 */
package app.drawing;

import app.imaging.ImageFormat;

public interface ImageFormats {
  ImageFormat[] s_imageFormats = new ImageFormat[]{ImageBlip.eFormatError, ImageBlip.eFormatUnknown, ImageBlip.eFormatEMF, ImageBlip.eFormatWMF, ImageBlip.eFormatPICT, ImageBlip.eFormatJPG, ImageBlip.eFormatPNG, ImageBlip.eFormatDIB};
}
