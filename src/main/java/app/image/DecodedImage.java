package app.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * A decoded bitmap. Color type 0 holds packed ARGB ints in m_iImage; type 1 holds palette
 * indexes in m_bImage; type 2 is grayscale, with the gray levels as palette and, when it has
 * alpha, gray | alpha << 16 per pixel in m_iImage.
 */
public class DecodedImage
{
	public int m_nWidth;
	public int m_nHeight;
	public int m_nColorType;
	public int m_nBitsPerPixel;
	public boolean m_bHasAlpha;
	public byte[] m_red;
	public byte[] m_green;
	public byte[] m_blue;
	public byte[] m_alpha;
	public byte[] m_bImage;
	public int[] m_iImage;

	/**
	 * A true-color image with room for its pixels.
	 */
	public DecodedImage(int width, int height, boolean hasAlpha)
	{
		// The pixel array has width * height entries, so that product must fit in an int.
		this(width, height, hasAlpha, new int[width * height]);
	}

	/**
	 * A true-color image over the given ARGB pixels.
	 */
	public DecodedImage(int width, int height, boolean hasAlpha, int[] pixels)
	{
		m_nWidth = width;
		m_nHeight = height;
		m_nColorType = 0;
		m_bHasAlpha = hasAlpha;
		// This is the nominal depth only; the pixels are kept as 32-bit ARGB ints either way.
		m_nBitsPerPixel = hasAlpha ? 32 : 24;
		m_iImage = pixels;
	}

	/**
	 * A true-color image whose pixels of the given RGB become transparent.
	 */
	public DecodedImage(int width, int height, int transparentRGB, int[] pixels)
	{
		// The pixels are copied, so the caller's array is left as it was.
		this(width, height, true, new int[pixels.length]);
		int key = transparentRGB & 0xFFFFFF;
		for (int i = 0; i < pixels.length; i++) {
			int rgb = pixels[i] & 0xFFFFFF;
			// The input alpha is ignored. With key 0x00FF00, 0xFF00FF00 becomes 0x0000FF00
			// (transparent) and 0x80123456 becomes 0xFF123456 (opaque).
			m_iImage[i] = rgb == key ? rgb : 0xFF000000 | rgb;
		}
	}

	/**
	 * A grayscale image of the given depth (at most 8 bits a sample).
	 */
	public DecodedImage(int width, int height, int bitsPerPixel, boolean hasAlpha)
	{
		m_nWidth = width;
		m_nHeight = height;
		m_nColorType = 2;
		m_bHasAlpha = hasAlpha;
		m_nBitsPerPixel = bitsPerPixel;
		// bitsPerPixel must be at least 1, because at 0 the divisor levels - 1 is zero. For 2 bits
		// the levels are 0, 85, 170 and 255.
		int levels = 1 << bitsPerPixel;
		m_red = new byte[levels];
		for (int i = 0; i < levels; i++)
			m_red[i] = (byte) (i * 255 / (levels - 1));
		// All three channels share one array, so writing one entry changes all three until
		// setPaletteSize copies them apart.
		m_green = m_red;
		m_blue = m_red;
		// With alpha, each pixel is an int of gray index | alpha << 16. Without alpha, each pixel
		// is one byte index.
		if (hasAlpha)
			m_iImage = new int[width * height];
		else
			m_bImage = new byte[width * height];
	}

	/**
	 * A palette image with room for its indexes; alpha is one entry a palette color, or null.
	 */
	public DecodedImage(int width, int height, int bitsPerPixel, byte[] red, byte[] green, byte[] blue, byte[] alpha)
	{
		this(width, height, bitsPerPixel, red, green, blue, alpha, new byte[width * height]);
	}

	/**
	 * A palette image over the given indexes.
	 */
	public DecodedImage(int width, int height, int bitsPerPixel, byte[] red, byte[] green, byte[] blue, byte[] alpha, byte[] pixels)
	{
		m_nWidth = width;
		m_nHeight = height;
		m_nColorType = 1;
		m_nBitsPerPixel = bitsPerPixel;
		m_red = red;
		m_green = green;
		m_blue = blue;
		m_alpha = alpha;
		m_bHasAlpha = alpha != null;
		m_bImage = pixels;
	}

	/**
	 * A palette image whose entry transIndex is transparent.
	 */
	public DecodedImage(int width, int height, int bitsPerPixel, byte[] red, byte[] green, byte[] blue, int transIndex, byte[] pixels)
	{
		this(width, height, bitsPerPixel, red, green, blue, opaqueBut(red.length, transIndex), pixels);
	}

	private static byte[] opaqueBut(int size, int transIndex)
	{
		byte[] alpha = new byte[size];
		java.util.Arrays.fill(alpha, (byte) 0xFF);
		// An index outside the palette, such as -1, leaves every entry opaque.
		if (transIndex >= 0 && transIndex < size)
			alpha[transIndex] = 0;
		return alpha;
	}

	/**
	 * Keeps the first count palette entries.
	 */
	public void setPaletteSize(int count)
	{
		// Growing the palette pads it with zero entries: black, and fully transparent when there
		// is alpha. m_red must not be null. Shared gray channels become separate arrays.
		m_red = java.util.Arrays.copyOf(m_red, count);
		m_green = m_green == null ? null : java.util.Arrays.copyOf(m_green, count);
		m_blue = m_blue == null ? null : java.util.Arrays.copyOf(m_blue, count);
		if (m_alpha != null)
			m_alpha = java.util.Arrays.copyOf(m_alpha, count);
	}

	/**
	 * Returns the image as packed ARGB ints (color type 0, with alpha).
	 */
	public DecodedImage bloat()
	{
		// A true-color image returns itself, not a copy, so changes to the result change this
		// image.
		if (m_nColorType == 0)
			return this;
		int n = m_nWidth * m_nHeight;
		int[] argb = new int[n];
		for (int i = 0; i < n; i++) {
			int index;
			int a;
			if (m_iImage != null) {
				// Grayscale with alpha: 0x00800040 gives gray index 0x40 and alpha 0x80.
				index = m_iImage[i] & 0xFF;
				a = (m_iImage[i] >>> 16) & 0xFF;
			} else {
				index = m_bImage[i] & 0xFF;
				// With no alpha table, or an index past its end, the pixel is opaque.
				a = m_alpha != null && index < m_alpha.length ? m_alpha[index] & 0xFF : 0xFF;
			}
			// An index past a channel's palette gives 0 in that channel instead of throwing.
			int r = index < m_red.length ? m_red[index] & 0xFF : 0;
			int g = index < m_green.length ? m_green[index] & 0xFF : 0;
			int b = index < m_blue.length ? m_blue[index] & 0xFF : 0;
			argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		// The result always claims alpha, even when the source had none.
		return new DecodedImage(m_nWidth, m_nHeight, true, argb);
	}

	/**
	 * The image as a java.awt image, for the encoders.
	 */
	BufferedImage toBufferedImage()
	{
		// True-color images and grayscale images with alpha go through ARGB ints. TYPE_INT_RGB is
		// used only for a true-color image without alpha, since bloat gives every other image
		// alpha.
		if (m_nColorType == 0 || m_iImage != null) {
			DecodedImage full = bloat();
			BufferedImage img = new BufferedImage(m_nWidth, m_nHeight,
					full.m_bHasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, m_nWidth, m_nHeight, full.m_iImage, 0, m_nWidth);
			return img;
		}
		// At most 256 entries are used, in the smallest depth that holds them: 5 entries take 4
		// bits and 17 entries take 8.
		int size = Math.min(m_red.length, 256);
		int bits = size <= 2 ? 1 : size <= 4 ? 2 : size <= 16 ? 4 : 8;
		IndexColorModel model = m_alpha != null
				? new IndexColorModel(bits, size, m_red, m_green, m_blue, m_alpha)
				: new IndexColorModel(bits, size, m_red, m_green, m_blue);
		WritableRaster raster = model.createCompatibleWritableRaster(m_nWidth, m_nHeight);
		for (int y = 0, i = 0; y < m_nHeight; y++)
			for (int x = 0; x < m_nWidth; x++, i++)
				raster.setSample(x, y, 0, Math.min(m_bImage[i] & 0xFF, size - 1));
		return new BufferedImage(model, raster, false, null);
	}
}
