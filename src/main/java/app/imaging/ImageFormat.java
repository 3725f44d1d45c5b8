package app.imaging;

import sheet.core.ShortValue;

/**
 * The format of a stored image, numbered as the drawing's blip types: 0 error, 1 unknown, 2 EMF,
 * 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB.
 */
public final class ImageFormat extends ShortValue
{
	/**
	 * Holds one of the blip codes above. The -1 that getFormat gives for GIF is not among them.
	 */
	public ImageFormat(short value)
	{
		super(value);
	}
}
