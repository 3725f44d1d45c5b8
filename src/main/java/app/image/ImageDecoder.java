package app.image;

/**
 * Decodes image bytes into a DecodedImage and tells image formats apart by their signatures.
 */
public abstract class ImageDecoder
{
	/**
	 * Decodes the image that starts at offset; null when the bytes are not a valid image.
	 */
	public abstract DecodedImage decode(byte[] buffer, int offset);

	/**
	 * The picture type of the image bytes at offset, in the codes of the drawing blips: 5 for
	 * JPEG, 6 for PNG, 7 for a bitmap, -1 for GIF and 1 when the format is not known.
	 */
	public static int getFormat(byte[] data, int offset)
	{
		// Fewer than four bytes after offset counts as an unknown format.
		if (data == null || data.length - offset < 4)
			return 1;
		int b0 = data[offset] & 0xFF, b1 = data[offset + 1] & 0xFF, b2 = data[offset + 2] & 0xFF, b3 = data[offset + 3] & 0xFF;
		if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
			return 6;
		// JPEG is recognised by its first two bytes only.
		if (b0 == 0xFF && b1 == 0xD8)
			return 5;
		// "GIF8" covers both GIF versions. -1 is returned because the blip codes have none for
		// GIF.
		if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8')
			return -1;
		if (b0 == 'B' && b1 == 'M')
			return 7;
		return 1;
	}
}
