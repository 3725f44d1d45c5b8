package com.selnotia;

import app.imaging.ImageFormat;
import app.richtext.ImageProvider;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * The displayable form of a stored picture: the bytes are kept and decoded into an AWT image the
 * first time it is asked for. JPEG, PNG and bitmaps decode; a bitmap stored as a bare DIB gets
 * the file header it lacks. Metafiles (EMF, WMF, PICT) have no decoder here and give no image.
 */
public class ImageHolder implements ImageProvider
{
	private final byte[] data;
	private final ImageFormat format;
	private Image image;
	private boolean decoded;

	public ImageHolder(ByteBuffer buffer, ImageFormat format)
	{
		// Working on a duplicate leaves the caller's buffer position untouched. The bytes are
		// copied, so later writes to the buffer do not reach this holder.
		ByteBuffer b = buffer.duplicate();
		data = new byte[b.remaining()];
		b.get(data);
		this.format = format;
	}

	public ImageFormat getFormat()
	{
		return format;
	}

	/**
	 * The decoded image, or null when the bytes are not a picture this holder can decode.
	 */
	public synchronized Image getImage()
	{
		// The flag marks the first attempt, so a failed decode that gave null is not tried again.
		// Being synchronized, it decodes only once across threads.
		if (!decoded)
		{
			decoded = true;
			image = decode();
		}
		return image;
	}

	public int getWidth()
	{
		Image img = getImage();
		return img == null ? 0 : img.getWidth(null);
	}

	public int getHeight()
	{
		Image img = getImage();
		return img == null ? 0 : img.getHeight(null);
	}

	private Image decode()
	{
		// With no format the bytes are tried as type 1.
		int type = format == null ? 1 : format.getValue();
		// 2 to 4 are the metafile formats
		if (type >= 2 && type <= 4)
			return null;
		byte[] bytes = data;
		// Type 7 is a bitmap. Bytes that already start with "BM" carry their file header.
		if (type == 7 && !(bytes.length > 1 && bytes[0] == 'B' && bytes[1] == 'M'))
			bytes = withFileHeader(bytes);
		try
		{
			return ImageIO.read(new ByteArrayInputStream(bytes));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * A 14-byte BITMAPFILEHEADER before the DIB: "BM", file size, two reserved words and the
	 * offset of the pixels (header, info header and colour table).
	 */
	private static byte[] withFileHeader(byte[] dib)
	{
		// Too short for the info header fields read below, so the bytes are passed on unchanged.
		if (dib.length < 40)
			return dib;
		ByteBuffer in = ByteBuffer.wrap(dib).order(ByteOrder.LITTLE_ENDIAN);
		int infoSize = in.getInt(0);
		int bitCount = in.getShort(14) & 0xFFFF;
		int compression = in.getInt(16);
		int colorsUsed = in.getInt(32);
		// Colour table entries: colorsUsed, or else 2^bitCount up to 8 bits. An 8-bit DIB gets 256
		// entries, which is 1024 bytes.
		int colors = colorsUsed != 0 ? colorsUsed : (bitCount <= 8 ? 1 << bitCount : 0);
		// BI_BITFIELDS with a 40-byte header has three 4-byte masks after the header.
		int masks = (compression == 3 && infoSize == 40) ? 12 : 0;
		ByteBuffer out = ByteBuffer.allocate(14 + dib.length).order(ByteOrder.LITTLE_ENDIAN);
		// For an 8-bit DIB with a 40-byte header, the pixel offset is 14 + 40 + 0 + 1024 = 1078.
		out.put((byte) 'B').put((byte) 'M').putInt(14 + dib.length).putShort((short) 0).putShort((short) 0)
			.putInt(14 + infoSize + masks + colors * 4).put(dib);
		return out.array();
	}
}
