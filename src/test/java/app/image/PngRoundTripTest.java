/*
 * Checks the image codecs against the JDK's ImageIO in both directions. Images that ImageIO writes
 * as PNG are decoded by PngDecoder and compared pixel by pixel, and images made by PngEncoder and
 * GifEncoder are read back by ImageIO. ImageDecoder.getFormat is checked on the signatures of
 * several formats. Small helpers encode a BufferedImage to an in-memory byte array, read its
 * pixels as row-major ARGB ints and build a 7 by 5 test pattern, so each expected value comes from
 * what getRGB reports rather than from hand-written numbers.
 */
package app.image;

import org.junit.jupiter.api.Test;

import app.drawing.ImageBlip;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class PngRoundTripTest
{
	/**
	 * Encodes through ImageIO into memory, so each test works on the exact bytes a standard writer
	 * produces.
	 */
	private static byte[] write(BufferedImage img, String format) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static int[] argb(BufferedImage img)
	{
		// The scan size equals the width, so pixel (x, y) lands at index y * width + x, the same
		// layout the decoded int arrays are compared against.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/**
	 * Each channel stays within a byte: at most alpha 240, red 216, green 240 and blue 200. For
	 * example, x = 2 and y = 1 give alpha 80, red 72, green 60 and blue 60. Alpha is forced to
	 * 0xFF unless the type is TYPE_INT_ARGB, where column 0 is fully transparent.
	 */
	private static BufferedImage pattern(int type)
	{
		BufferedImage img = new BufferedImage(7, 5, type);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 7; x++)
				img.setRGB(x, y, ((x * 40) << 24 | 0xFFFFFF) & (0xFF000000 | (x * 36) << 16 | (y * 60) << 8 | (x + y) * 20)
						| (type == BufferedImage.TYPE_INT_ARGB ? 0 : 0xFF000000));
		return img;
	}

	@Test
	void decodesTrueColorAndAlphaImagesPixelForPixel() throws IOException
	{
		for (int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB }) {
			BufferedImage img = pattern(type);
			DecodedImage decoded = new PngDecoder().decode(write(img, "png"), 0);
			assertNotNull(decoded);
			assertEquals(7, decoded.m_nWidth);
			assertEquals(5, decoded.m_nHeight);
			int[] expected = argb(img);
			int[] actual = decoded.bloat().m_iImage;
			for (int i = 0; i < expected.length; i++) {
				// Only the low 24 bits are compared for RGB images, so whatever alpha the decoder
				// reports for an image without alpha does not matter.
				if (type == BufferedImage.TYPE_INT_RGB)
					assertEquals(expected[i] & 0xFFFFFF, actual[i] & 0xFFFFFF, "pixel " + i);
				else
					assertEquals(expected[i], actual[i], "pixel " + i);
			}
		}
	}

	@Test
	void decodesPaletteImagesToTheirIndexes() throws IOException
	{
		byte[] r = { 0, (byte) 255, 0, 0 }, g = { 0, 0, (byte) 255, 0 }, b = { 0, 0, 0, (byte) 255 };
		BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 4, r, g, b));
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 5; x++)
				img.getRaster().setSample(x, y, 0, (x + y) % 4);
		DecodedImage decoded = new PngDecoder().decode(write(img, "png"), 0);
		assertNotNull(decoded);
		// A palette source is expected to come back as colour type 1, keeping one index per pixel
		// in m_bImage rather than expanding to ARGB.
		assertEquals(1, decoded.m_nColorType);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 5; x++)
				assertEquals((x + y) % 4, decoded.m_bImage[y * 5 + x]);
		// bloat() must expand the indexes through the palette to the same ARGB values ImageIO
		// reports for the indexed image.
		assertArrayEquals(argb(img), decoded.bloat().m_iImage);
	}

	@Test
	void decodesInterlacedImagesOfTwoBitsAPixel() throws IOException
	{
		byte[] r = { 0, (byte) 255, 0, 0 }, g = { 0, 0, (byte) 255, 0 }, b = { 0, 0, 0, (byte) 255 };
		// TYPE_BYTE_BINARY with a four-entry model stores two bits per pixel. At 3 by 5, the
		// second Adam7 pass, which starts at column 4, holds no pixels, so the decoder must step
		// over empty passes.
		BufferedImage img = new BufferedImage(3, 5, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, r, g, b));
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 3; x++)
				img.getRaster().setSample(x, y, 0, (x + y) % 4);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT); // Adam7 interlacing
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is closed before the bytes are taken, so everything the writer buffered
		// reaches out.
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(img, null, null), param);
		}
		DecodedImage decoded = new PngDecoder().decode(out.toByteArray(), 0);
		assertNotNull(decoded);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 3; x++)
				assertEquals((x + y) % 4, decoded.m_bImage[y * 3 + x]);
	}

	@Test
	void encodedImagesReadBackUnchanged() throws IOException
	{
		int[] pixels = new int[12];
		// Each pixel is opaque with distinct channels, e.g. i = 3 gives 0xFF030609.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xFF000000 | (i * 0x10203);
		DecodedImage image = new DecodedImage(4, 3, true, pixels);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(new PngEncoder().encode(image)));
		assertArrayEquals(pixels, argb(png));

		byte[] r = { 0, (byte) 200, 10, 20 }, g = { 0, (byte) 100, 30, 40 }, b = { 0, (byte) 50, 60, 70 };
		byte[] indexes = new byte[16 * 8];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = (byte) ((i * 7 / 3) % 4);
		DecodedImage palette = new DecodedImage(16, 8, 2, r, g, b, null, indexes);
		BufferedImage gif = ImageIO.read(new ByteArrayInputStream(new GifEncoder().encode(palette)));
		for (int i = 0; i < indexes.length; i++) {
			int k = indexes[i];
			// GIF pixels are expected fully opaque with the palette colour of their index, masked
			// to unsigned bytes since 200 is stored as a negative byte.
			assertEquals(0xFF000000 | (r[k] & 0xFF) << 16 | (g[k] & 0xFF) << 8 | (b[k] & 0xFF), gif.getRGB(i % 16, i / 16));
		}
	}

	@Test
	void tellsFormatsFromTheirSignatureAndRefusesDamagedFiles() throws IOException
	{
		BufferedImage img = pattern(BufferedImage.TYPE_INT_RGB);
		byte[] png = write(img, "png");
		// The codes expected here are 6 for PNG, 5 for JPEG, 7 for BMP and -1 for ImageIO's GIF
		// output, and five arbitrary bytes give 1.
		assertEquals(6, ImageDecoder.getFormat(png, 0));
		assertEquals(5, ImageDecoder.getFormat(write(img, "jpg"), 0));
		assertEquals(-1, ImageDecoder.getFormat(write(img, "gif"), 0));
		assertEquals(7, ImageDecoder.getFormat(write(img, "bmp"), 0));
		assertEquals(1, ImageDecoder.getFormat(new byte[] { 1, 2, 3, 4, 5 }, 0));

		png[png.length / 2] ^= 0x55; // breaks a chunk checksum
		// A damaged file must make decode return null rather than throw or return partial pixels.
		assertNull(new PngDecoder().decode(png, 0));
	}

	@Test
	void converterOfAnImageEntryTellsItsTypeAndGivesItsBytes() throws IOException
	{
		byte[] png = write(pattern(BufferedImage.TYPE_INT_RGB), "png");
		ImageConverter converter = new ImageConverter(new ImageBlip(png, false));
		// The converter reports the same code for PNG data that getFormat does and hands back
		// bytes equal to those it was given.
		assertEquals(6, converter.getImageType());
		assertArrayEquals(png, converter.getImageData());
	}
}
