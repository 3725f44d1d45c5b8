package com.selnotia;

import app.image.DecodedImage;
import app.image.GifEncoder;
import app.image.PngEncoder;

import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.ImageMap;
import app.richtext.IntRect;

import app.drawing.ColorCountingGraphics;

import sheet.core.ColorTable;

import sheet.core.CollatorOptions;
import sheet.core.ComparableObject;
import sheet.core.CopyableBase;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a drawn image into PNG, GIF, RLEGIF, BMP, DIB, EPSIMG1, EPSIMG2,
 * EPSIMG3, PDFIMG and raw image data, and can create an ImageMap for it.
 * <p>
 * Unless a palette (named, gray scale or user defined) is set, the colors of
 * the image are counted and, if there are too many of them, reduced to the
 * maximal number of colors of the palette.
 */
public class ImageWriter extends CopyableBase {
	/**
	 * The ImageMap to create for the image, null if none is created.
	 */
	private ImageMap imageMap = null;

	/**
	 * The image (bitmap) to export.
	 */
	private Image drawnImage;

	/**
	 * The maximal colors supported in the output image.
	 */
	private int maxColors;

	/**
	 * User specified color palette
	 */
	private ColorTable paletteTable;

	/**
	 * Indicates whether all of the colors in the source image should be included
	 * to generate the color palette of the output image.
	 */
	private boolean allColors;

	/**
	 * Indicates whether to use the named color palette.
	 */
	private boolean useNamedPalette;

	/**
	 * Indicates whether to use the gray scale palatte (256 colors).
	 */
	private boolean useGrayscale;

	/**
	 * Whether the VGA colors are kept out of color reduction.
	 */
	private boolean excludeNamed;

	/**
	 * Whether to draw the image with anti-aliasing.
	 */
	private boolean antiAliasing;

	/**
	 * Whether several pixels are packed into one byte when the palette is small.
	 * Only applicable to DIB, BMP and EPS.
	 */
	private boolean packBits;

	/**
	 * Indicates that run length encoding compression inside BMP, DIB, EPS file.
	 */
	private boolean rle;

	/**
	 * The graphics to draw on directly instead of an image, can be null.
	 */
	private Graphics targetGraphics;

	/**
	 * The background color of the image; white is used when it is null.
	 */
	private Color backgroundColor;

	private Color fillColor;

	private ExcelPalette excelPalette;
	
	/** The screen resolution in dots per inch. */
	private int screenResolution; 

	/**
	 * The palette to map the drawn image to, can be null.
	 */
	private ColorTable colors;

	/**
	 * Additional colors that should not be re-quantized, can be null.
	 */
	private ColorTable fixedColors;

	/**
	 * The output resolution in dots per inch, 96 by default.
	 */
	private int pixelResX, pixelResY;

	/**
	 * Whether the counted colors of the drawing are used as the palette; otherwise
	 * they are only kept out of color reduction.
	 */
	private boolean sortPalette;

	/**
	 * Pixel offsets of the bitmap to create.
	 */
	private int offsetX, offsetY;

	/**
	 * Pixel size of the bitmap to create.
	 */
	private int pixelWidth, pixelHeight;

	private static int[] vgaColors = { 0xff000000, 0xff0000ff, 0xff00ff00, 0xff00ffff, 0xffff0000, 0xffff00ff,
			0xffffff00, 0xffffffff, 0xff000080, 0xff008000, 0xff008080, 0xff800000, 0xff800080, 0xff808000, 0xff808080,
			0xffc0c0c0 };

	private static int namedPalette[] = { -1, -52, -103, -154, -205, -256, -13057, -13108, -13159, -13210, -13261,
			-13312, -26113, -26164, -26215, -26266, -26317, -26368, -32640, -39169, -39220, -39271, -39322, -39373,
			-39424, -52225, -52276, -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434, -65485, -65536,
			-3342337, -3342388, -3342439, -3342490, -3342541, -3342592, -3355393, -3355444, -3355495, -3355546,
			-3355597, -3355648, -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505, -3381556,
			-3381607, -3381658, -3381709, -3381760, -3394561, -3394612, -3394663, -3394714, -3394765, -3394816,
			-3407617, -3407668, -3407719, -3407770, -3407821, -3407872, -4144960, -6684673, -6684724, -6684775,
			-6684826, -6684877, -6684928, -6697729, -6697780, -6697831, -6697882, -6697933, -6697984, -6710785,
			-6710836, -6710887, -6710938, -6710989, -6711040, -6723841, -6723892, -6723943, -6723994, -6724045,
			-6724096, -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953, -6750004, -6750055,
			-6750106, -6750157, -6750208, -6908266, -8355712, -8355840, -8388480, -8388608, -10027009, -10027060,
			-10027111, -10027162, -10027213, -10027264, -10040065, -10040116, -10040167, -10040218, -10040269,
			-10040320, -10053121, -10053172, -10053223, -10053274, -10053325, -10053376, -10066177, -10066228,
			-10066279, -10066330, -10066381, -10066432, -10079233, -10079284, -10079335, -10079386, -10079437,
			-10079488, -10092289, -10092340, -10092391, -10092442, -10092493, -10092544, -12566464, -13369345,
			-13369396, -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503, -13382554,
			-13382605, -13382656, -13395457, -13395508, -13395559, -13395610, -13395661, -13395712, -13408513,
			-13408564, -13408615, -13408666, -13408717, -13408768, -13421569, -13421620, -13421671, -13421722,
			-13421773, -13421824, -13434625, -13434676, -13434727, -13434778, -13434829, -13434880, -16711681,
			-16711732, -16711783, -16711834, -16711885, -16711936, -16724737, -16724788, -16724839, -16724890,
			-16724941, -16724992, -16737793, -16737844, -16737895, -16737946, -16737997, -16738048, -16744320,
			-16744448, -16750849, -16750900, -16750951, -16751002, -16751053, -16751104, -16763905, -16763956,
			-16764007, -16764058, -16764109, -16764160, -16776961, -16777012, -16777063, -16777088, -16777114,
			-16777165, -16777216 };

	private ColorTable excelCache, vgaCache, namedCache;

	/**
	 * The actual color palette used in the output image.
	 */
	private int[] paletteColors;

	/**
	 * The image to convert to various image formats.
	 */
	private DecodedImage decoded;

	/**
	 * The minimal number of bits per color component used while quantizing.
	 */
	private int minPaletteBits;

	// workspace
	private int accumState, lineChars;

	private long accumulator;

	private PngEncoder pngEncoder;

	private GifEncoder gifEncoder;

	/**
	 * The indexed pixel color in the image to export.
	 */
	private byte[] pixelBytes;

	/**
	 * The real color pixel in the image to export.
	 */
	private int[] pixelValues;

	/**
	 * Whether to keep the pixel colors for further processing, true by default.
	 */
	private boolean keepPixels;

	/**
	 * Whether to free the image after it's encoded.
	 */
	private boolean destroyImage;

	public ImageWriter() {
		maxColors = 256;
		allColors = false;
		useNamedPalette = false;
		useGrayscale = false;
		excludeNamed = true;
		antiAliasing = false;
		packBits = true;
		rle = false;
		targetGraphics = null;
		backgroundColor = null;
		fillColor = null;
		excelPalette = null;
		screenResolution = 96;
		try {
			// In a headless environment this throws, and the 96 set above is kept.
			screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (Exception e) {
			/*
			 * Headless toolkit; defaulted to 96 above.
			 */
		}
		colors = null;
		fixedColors = null;
		pixelResX = 96;
		pixelResY = 96;
		sortPalette = true;
		offsetX = 0;
		offsetY = 0;
		excelCache = null;
		vgaCache = null;
		namedCache = null;
		paletteColors = null;
		minPaletteBits = 6;
		accumState = 0;
		lineChars = 0;
		pngEncoder = null;
		gifEncoder = null;
		keepPixels = true;
		destroyImage = false;
	}

	/**
	 * Get the color palette used in the last export to an image.
	 * 
	 * @return the palette
	 */
	public int[] getPalette() {
		return paletteColors;
	}

	/**
	 * Gets whether to create ImageMap.
	 * 
	 * @return boolean
	 */
	public boolean isCreateImageMap() {
		return imageMap != null;
	}

	/**
	 * Sets whether to apply anti-aliasing inside the image. Disabled by default.
	 * 
	 * @param antiAliasing whether to apply anti-aliasing inside the image
	 */
	public void setAntiAliasing(boolean antiAliasing) {
		this.antiAliasing = antiAliasing;
	}

	/**
	 * Sets the background color for the image. When it is null, white is used as
	 * the background.
	 * 
	 * @param color the background color to set
	 */
	public void setBackgroundColor(java.awt.Color color) {
		backgroundColor = color;
	}

	/**
	 * Specifies whether to create an ImageMap for the image.
	 * 
	 * @param create whether to create an ImageMap
	 * @see #setImageDrawer(DrawEncodable)
	 */
	public void setCreateImageMap(boolean create) {
		imageMap = create ? new ImageMap() : null;
	}

	/**
	 * Sets the maximum number of colors for the color palette of the image.
	 * 
	 * @param colors the maximum number of colors for the color palette, from 1 to
	 *               256, inclusive.
	 * @throws SheetException if colors <= 0 or colors > 256.
	 */
	public void setOptimizedPalette(int colors) throws SheetException {
		// Both bounds are checked before resetState, so a rejected value leaves the earlier
		// settings untouched.
		if (colors <= 0 || colors > 256)
			throwBadArgument();
		resetState();
		maxColors = colors;
	}

	/**
	 * Sets the color palette for the image. Up to 256 colors can be set.
	 * 
	 * @param palette the user specified palette
	 * @throws SheetException if palette is null or the length of it is out of
	 *                        range (1 to 256)
	 */
	public void setPalette(int[] palette) throws SheetException {
		if (palette == null || palette.length == 0 || palette.length > 256)
			throwBadArgument();
		resetState();
		paletteTable = new ColorTable(null, true, false, false);
		for (int i = 0; i < palette.length; i++)
			paletteTable.add(0xff << 24 | palette[i]);
		paletteTable.shrink();
	}

	/**
	 * Specifies that all the colors of the image are preserved.
	 * <p>
	 * Please note GIF can't hold more than 256 colors, use PNG, BMP or DIB for it.
	 * 
	 * @see #setOptimizedPalette(int)
	 * @see #setPalette(int[])
	 */
	public void useAllColors() {
		resetState();
		allColors = true;
	}

	/**
	 * Writes the image to the Windows BMP file.
	 * 
	 * @param output the stream to write to.
	 * @throws SheetException
	 * @throws java.io.IOException if IO errors.
	 * @see #writeDIB(OutputStream)
	 */
	public void writeBMP(OutputStream output) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		DecodedImage decoded = decodeImage();
		if (decoded == null)
			throwGeneralException();
		ByteArrayOutputStream oscStream = new ByteArrayOutputStream(4096);
		writeDibData(oscStream, decoded);
		oscStream.close();
		/*
		 * BITMAPFILEHEADER (14 bytes): 'BM', the file size, two reserved words and the
		 * offset to the pixels behind the 40 bytes BITMAPINFOHEADER and the palette.
		 */
		writeByte(output, 'B');
		writeByte(output, 'M');
		// The size field counts the 14 byte file header, 40, and every byte that writeDibData
		// produced.
		writeInt(output, 14 + 40 + oscStream.size());
		writeShort(output, 0);
		writeShort(output, 0);
		// Pixels start after the 14 + 40 header bytes and, below 24 bits, after 4 bytes for each
		// palette entry. With 16 colors that is 14 + 40 + 64 = 118.
		writeInt(output, 14 + 40 + (colorDepth(decoded) >= 24 ? 0 : paletteColors.length << 2));
		output.write(oscStream.toByteArray(), 0, oscStream.size());
	}

	/**
	 * Writes the image to the DIB file. device-independent bitmap (DIB).
	 * 
	 * @param output the stream to write to.
	 * @throws SheetException
	 * @throws java.io.IOException if IO errors.
	 */
	public void writeDIB(OutputStream output) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		DecodedImage decoded = decodeImage();
		if (decoded == null)
			throwGeneralException();
		writeDibData(output, decoded);
	}

	/**
	 * Writes the image to the EPSIMG file.
	 * 
	 * @param output the stream to write to.
	 * @param level  1 for PS file supported by PS 1.0, 2 or 3 for PS file
	 *               supported by PS 2.0
	 * @throws SheetException
	 * @throws java.io.IOException if IO errors.
	 */
	public void writeEPSIMG(OutputStream output, int level) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		DecodedImage decoded = decodeImage();
		if (decoded == null)
			throwGeneralException();
		switch (level) {
		case 1:
			writeEpsLevel1(output, decoded);
			break;
		case 2:
			writeEpsLevel2(output, decoded);
			break;
		case 3:
			writeEpsLevel3(output, decoded);
			break;
		default:
			throwBadArgument();
		}
	}

	/**
	 * Writes the image to the stream.
	 * 
	 * @param output the stream where the image data will be written.
	 * @throws SheetException
	 * @throws java.io.IOException if IO errors.
	 * @param format the file format to write to, support PNG,GIF, RLEGIF, BMP, DIB,
	 *               EPSIMG1, EPSIMG2, EPSIMG3, PDFIMG or RAW.
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws SheetException         if format is null.
	 */
	public void writeImage(OutputStream output, String format)
			throws IOException, SheetException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		if (output == null || format == null)
			throwBadArgument();
		if (format.equalsIgnoreCase("GIF") || format.equalsIgnoreCase("image/gif"))
			writeRLEGIF(output);
		else if (format.equalsIgnoreCase("PNG") || format.equalsIgnoreCase("image/png"))
			writePNG(output);
		else if (format.equalsIgnoreCase("RLEGIF") || format.equalsIgnoreCase("image/rlegif"))
			writeRLEGIF(output);
		else if (format.equalsIgnoreCase("RAW"))
			writeRaw(output);
		else if (format.equalsIgnoreCase("DIB"))
			writeDIB(output);
		else if (format.equalsIgnoreCase("BMP"))
			writeBMP(output);
		else if (format.equalsIgnoreCase("EPSIMG1"))
			writeEPSIMG(output, 1);
		else if (format.equalsIgnoreCase("EPSIMG2"))
			writeEPSIMG(output, 2);
		else if (format.equalsIgnoreCase("EPSIMG3"))
			writeEPSIMG(output, 3);
		else if (format.equalsIgnoreCase("PDFIMG"))
			writePdfImage(output);
	}

	/**
	 * Writes the ImageMap to the given OutputStream.
	 * 
	 * @param output the stream to write the ImageMap to.
	 * @throws SheetException
	 */
	public void writeImageMap(OutputStream output) throws SheetException {
		if (output == null)
			throwBadArgument();
		writeImageMapData(null, output);
	}

	/**
	 * Writes the image as PNG to the given stream.
	 * 
	 * @param output the stream to write to.
	 * @throws SheetException
	 * @throws java.io.IOException if IO errors.
	 */
	public void writePNG(OutputStream output) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		DecodedImage decoded = decodeImage();
		if (decoded == null)
			throwGeneralException();
		output.write(this.pngEncoder().encode(decoded));
	}

	/**
	 * Writes the raw image data to the given stream: the palette indexes of a
	 * palette image, otherwise four bytes per pixel, row by row.
	 * 
	 * @param output the stream to write to.
	 * @throws SheetException      if there is no writable image.
	 * @throws java.io.IOException if IO errors.
	 */
	public void writeRaw(OutputStream output) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		DecodedImage decoded = decodeImage();
		if (decoded == null)
			throwGeneralException();
		if (decoded.m_nColorType == 1)
			output.write(decoded.m_bImage);
		else {
			for (int i = 0; i < decoded.m_iImage.length; i++)
				writeInt(output, decoded.m_iImage[i]);
		}
	}

	private boolean isAllColorsNoMap() {
		return allColors && colors == null;
	}

	/**
	 * Writes the image to the GIF or RLEGIF file.
	 * 
	 * @param output the stream to write to.
	 * @throws SheetException      if the color palette is too large (>256). you can
	 *                             use PNG or BMP instead.
	 * @throws java.io.IOException if IO errors.
	 */
	public void writeRLEGIF(OutputStream output) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		// GIF holds at most 256 palette entries. All colors without a palette, or any palette or
		// limit above 256, is refused before anything is decoded.
		if (isAllColorsNoMap() || (colors != null && colors.getSize() > 256)
				|| (paletteTable != null && paletteTable.getSize() > 256) || (!useNamedPalette && !useGrayscale && maxColors > 256))
			throwSXException((short) 67);
		DecodedImage decoded = decodeImage();
		if (decoded == null)
			throwGeneralException();
		output.write(this.gifEncoder().encode(decoded));
	}

	private Color effectiveBackground() {
		// fillColor takes precedence over backgroundColor, and white is used when neither is set.
		return fillColor == null ? (backgroundColor == null ? Color.white : backgroundColor) : fillColor;
	}

	/**
	 * Draws the image with the image drawer, on targetGraphics if it is set,
	 * otherwise on a new image whose pixels are kept for encoding.
	 */
	void render(SwingComponentView source, int width, int height, double dpiX, double dpiY) throws SheetException {
		if (this.imageDrawer == null)
			throwGeneralException();
		// Without targetGraphics the drawing goes to an offscreen image whose pixels are then
		// encoded. Otherwise it is painted straight onto targetGraphics and nothing is kept.
		if (targetGraphics == null) {
			// colors is chosen fresh for each render: named palette, then user palette, then gray
			// scale. Failing those, the colors are counted in a dry drawing pass.
			colors = null;
			source.initColors();
			excelPalette = source.getPalette();
			excelCache = null;
			if (useNamedPalette)
				colors = namedColorSet();
			else if (this.paletteTable != null)
				colors = this.paletteTable;
			else if (this.useGrayscale) {
				colors = new ColorTable(null, true, false, false);
				// 256 gray levels, from 0x000000 to 0xFFFFFF in equal steps of 0x010101.
				for (int j = 0; j < 256; j++)
					colors.add(0xff << 24 | j << 16 | j << 8 | j);
				colors.shrink();
			} else {
				ColorCountingGraphics ccg = new ColorCountingGraphics(source.getGroup());
				ccg.setDoTextLayout(false);
				if (dpiX > 0 && dpiY > 0)
					ccg.setPixelRes(dpiX, dpiY);
				ccg.setCountColors(source.getView().getPalette());
				// The counting pass only produces a palette when the drawer supports it. Otherwise
				// colors stays null and the decoded pixels decide.
				if (imageDrawer.encodeDraw(ccg)) {
					colors = ccg.getColors();
					if (colors != null) {
						// More than 256 counted colors cannot form a palette, so colors is
						// dropped.
						if (colors.getSize() > 256)
							colors = null;
						else {
							int bg = effectiveBackground().getRGB();
							// The background must be in the palette because the image is filled
							// with it before drawing. If adding it would exceed 256 entries, the
							// palette is dropped.
							if (colors.find(bg) < 0)
								if (colors.getSize() >= 256)
									colors = null;
								else
									colors.add(bg);
							if (colors != null)
								colors.shrink();
						}
					}
				}
				// Without sorting, or with anti-aliasing (which blends new shades), the counted
				// colors only protect themselves from reduction and do not become the palette.
				if (colors != null && (!sortPalette || antiAliasing)) {
					fixedColors = colors;
					fixedColors.setSorted(true);
					colors = null;
				}
			}
			// colors is saved around createDrawImage and put back afterwards.
			ColorTable colorsCopy = colors;
			createDrawImage(width, height);
			colors = colorsCopy;
			if (drawnImage != null) {
				Graphics graphics = drawnImage.getGraphics();
				// The fill comes before drawing, so uncovered pixels have the background color.
				graphics.setColor(effectiveBackground());
				graphics.fillRect(0, 0, width, height);
				DeviceContext dc = source.getDC(graphics);
				dc.setScaleBrushes(true);
				if (dpiX > 0 && dpiY > 0) {
					dc.setPixelRes(dpiX, dpiY);
					pixelResX = DeviceContext.round(dpiX);
					pixelResY = DeviceContext.round(dpiY);
				} else {
					pixelResX = dc.getActualPixelsX();
					pixelResY = dc.getActualPixelsY();
				}
				dc.setAntialiasing(antiAliasing ? (short) 1 : (short) 0);
				// Registers the ImageMap, shifted by the offsets, before drawing so the drawer can
				// record its areas.
				applyImageMap(dc, offsetX, offsetY);
				boolean ok = imageDrawer.encodeDraw(dc);
				source.release(dc);
				// Pixels are read only after the device context is released, so the whole drawing
				// is captured.
				refreshPixels();
				graphics.dispose();
				// When the drawer cannot draw on the device context, it draws again on plain
				// Graphics over the same image, and the pixels are read again.
				if (!ok) {
					graphics = drawnImage.getGraphics();
					if (graphics instanceof Graphics2D)
						((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
					imageDrawer.encodeDraw(graphics);
					refreshPixels();
					graphics.dispose();
				}
			}
		} else {
			DeviceContext dc = source.getDC(targetGraphics);
			if (dpiX > 0 && dpiY > 0) {
				dc.setPixelRes(dpiX, dpiY);
				pixelResX = DeviceContext.round(dpiX);
				pixelResY = DeviceContext.round(dpiY);
			} else {
				pixelResX = dc.getActualPixelsX();
				pixelResY = dc.getActualPixelsY();
			}
			dc.setAntialiasing(antiAliasing ? (short) 1 : (short) 0);
			boolean ok = imageDrawer.encodeDraw(dc);
			source.release(dc);
			if (!ok) {
				if (targetGraphics instanceof Graphics2D)
					((Graphics2D) targetGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
				imageDrawer.encodeDraw(targetGraphics);
			}
		}
	}

	/**
	 * Writes the image to the given output streams in the specified image format.
	 * 
	 * @param source       the context where to extract the image to write.
	 * @param width        the drawing width in pixels.
	 * @param height       the drawing height in pixels.
	 * @param dpiX         the output resolution in x-dir. 0 to use the resolution
	 *                     of the device context.
	 * @param dpiY         the output resolution in y-dir. 0 to use the resolution
	 *                     of the device context.
	 * @param format       the image format to write, see
	 *                     {@link #writeImage(OutputStream, String)}. It can be null
	 *                     if output is null.
	 * @param output       the stream to write the image in the specified format
	 *                     with.
	 * @param imagemapData the stream where the ImageMap data will be written.
	 * @throws SheetException
	 * @throws java.io.IOException if IO errors.
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @see #setImageDrawer(DrawEncodable)
	 */
	public void encode(SwingComponentView source, int width, int height, double dpiX, double dpiY, String format,
			OutputStream output, OutputStream imagemapData)
			throws IOException, SheetException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		if (output != null || imagemapData != null) {
			setCreateImageMap(imagemapData != null);
			// With only an ImageMap requested, pixels are not kept, so no pixel arrays are held.
			keepPixels = output != null;
			render(source, width, height, dpiX, dpiY);
			if (output != null)
				writeImage(output, format);
			if (imagemapData != null)
				writeImageMap(imagemapData);
		}
	}

	private void writeImageMapData(InputStream inputStream, OutputStream imagemapData) throws SheetException {
	}

	protected void applyImageMap(DeviceContext context, int offX, int offY) {
		if (isCreateImageMap()) {
			imageMap.init(offX, offY);
			context.setImageMap(imageMap);
		} else
			context.setImageMap(null);
	}

	private static int bitDepth() {
		return 8;
	}

	private void createDrawImage(int width, int height) {
		pixelWidth = width;
		pixelHeight = height;
		int[] c = colors != null ? colors.getArray() : null;
		int i = bitDepth();
		// Below 8 bits per pixel, the width is rounded up to whole bytes. At 4 bits a width of 5
		// becomes 3 bytes, or 6 pixels.
		if (i < 8)
			width = rowBytes(i, width) * (8 / i);
		drawnImage = SwingComponentView.getJDKAdapter().createImage(i, c, width, height);
	}

	/**
	 * Returns the colors of the workbook palette, null without a palette.
	 * 
	 * @return ColorTable
	 */
	private ColorTable excelColorSet() {
		if (excelCache == null && excelPalette != null) {
			excelCache = new ColorTable(null, true, false, false);
			for (int index = 0; index < ExcelPalette.getNumColors(); index++)
				excelCache.add(0xff << 24 | excelPalette.getRGB(index));
			excelCache.shrink();
		}
		return excelCache;
	}

	private ColorTable vgaColorSet() {
		if (vgaCache == null) {
			vgaCache = new ColorTable(vgaColors, true, false, false);
			vgaCache.shrink();
		}
		return vgaCache;
	}

	private ColorTable namedColorSet() {
		if (namedCache == null) {
			namedCache = new ColorTable(namedPalette, true, false, false);
			namedCache.shrink();
		}
		return namedCache;
	}

	private static int alpha(int color) {
		return (color >>> 24) & 0xff;
	}

	private static int red(int color) {
		return (color >> 16) & 0xff;
	}

	private static int green(int color) {
		return (color >> 8) & 0xff;
	}

	private static int blue(int color) {
		return color & 0xff;
	}

	/**
	 * Distance between two colors in a very naive way.
	 */
	private static int colorDistance(int a, int b) {
		// Manhattan distance over red, green and blue; alpha is ignored. Black to white is 765.
		return Math.abs(red(a) - red(b)) + Math.abs(green(a) - green(b)) + Math.abs(blue(a) - blue(b));
	}

	/**
	 * Return the index of the nearest color.
	 */
	private static int nearestIndex(ColorTable colors, int color) {
		int index = colors.find(color);
		if (index >= 0)
			return index;
		// RGB comparison
		int closest = 0;
		// Needs at least one color in the table. Index 0 is the starting candidate for the nearest
		// color.
		int minimum = colorDistance(color, colors.get(0));
		int distance;
		for (int idx = 1; idx < colors.getSize(); idx++)
			if ((distance = colorDistance(color, colors.get(idx))) < minimum) {
				minimum = distance;
				closest = idx;
			}
		return closest;
	}

	private static int roundDiv(int nom, int denom) {
		// Integer division rounded half up through one extra decimal digit. For 7 / 2: 70 / 2 =
		// 35, plus 5 is 40, and 40 / 10 = 4.
		return (nom * 10 / denom + 5) / 10;
	}

	private static int nearestOther(ColorTable colors, int colorNumber, int reference) {
		int minimumDistance = Integer.MAX_VALUE;
		int distance;
		int closest = 0;
		int closestFrequency = 0;
		int referenceColor = colors.get(reference);
		for (int i = 0; i < colorNumber; i++)
			if (reference != i) {
				distance = colorDistance(referenceColor, colors.get(i));
				// On equal distance the less frequent color is taken as partner, so rare colors
				// are absorbed before common ones.
				if (distance < minimumDistance || distance == minimumDistance && closestFrequency > colors.getFrequency(i)) {
					closest = i;
					minimumDistance = distance;
					closestFrequency = colors.getFrequency(i);
				}
			}
		return closest;
	}

	/**
	 * Merges the closest pair of colors, weighted by frequency, until at most limit colors remain.
	 * Colors that are not free are set aside first and added back unchanged afterwards.
	 */
	private void reduceColors(ColorTable colors, int limit) {
		if (limit < colors.getSize()) {
			ColorTable colorsSaved = new ColorTable(null, false, true, false);
			// Walks backwards so that removePos does not shift the entries still to be visited.
			// Each protected color uses up one slot of the limit.
			for (int i = colors.getSize() - 1; i >= 0; i--)
				if (!isFreeColor(colors.get(i))) {
					colorsSaved.add(colors.get(i));
					colors.removePos(i);
					--limit;
				}
			int colorNumber = colors.getSize(), now, other;
			// The table is unsorted while entries are merged in place, because put changes values
			// at fixed positions.
			colors.setSorted(false);
			int[] otherColor = new int[colorNumber];
			int[] currentDistance = new int[colorNumber];
			boolean forward = true;
			int minimumDistance, closestFrequency, left, right;
			// Each pass recomputes, for every color, its nearest partner. It then merges the pair
			// with the smallest distance, preferring the less frequent color on a tie.
			while (colorNumber > limit) {
				for (int i = 0; i < colorNumber; i++) {
					otherColor[i] = nearestOther(colors, colorNumber, i);
					currentDistance[i] = colorDistance(colors.get(i), colors.get(otherColor[i]));
				}
				// The scan direction alternates between passes, so ties are not always resolved
				// towards the same end of the table.
				if (forward) {
					now = 0;
					minimumDistance = currentDistance[0];
					closestFrequency = colors.getFrequency(0);
					for (int i = 1; i < colorNumber; i++)
						if (minimumDistance > currentDistance[i]
								|| minimumDistance == currentDistance[i] && closestFrequency > colors.getFrequency(i)) {
							now = i;
							minimumDistance = currentDistance[i];
							closestFrequency = colors.getFrequency(i);
						}
				} else {
					now = colorNumber - 1;
					minimumDistance = currentDistance[now];
					closestFrequency = colors.getFrequency(now);
					for (int i = colorNumber - 2; i >= 0; i--)
						if (minimumDistance > currentDistance[i]
								|| minimumDistance == currentDistance[i] && closestFrequency > colors.getFrequency(i)) {
							now = i;
							minimumDistance = currentDistance[i];
							closestFrequency = colors.getFrequency(i);
						}
				}
				forward = !forward;
				other = otherColor[now];
				// The merged color is stored at the lower index and the higher one is removed.
				// This keeps the indexes below "right" valid.
				left = Math.min(now, other);
				right = Math.max(now, other);
				int lvalue = colors.get(left), rvalue = colors.get(right);
				int lfreq = colors.getFrequency(left), rfreq = colors.getFrequency(right);
				int total = lfreq + rfreq;
				// Frequency-weighted average per channel. 0x000000 seen 3 times merged with
				// 0xFFFFFF seen once gives 255 * 1 / 4 = 63.75, rounded to 64 (0x40).
				colors.put(left, roundDiv(alpha(lvalue) * lfreq + alpha(rvalue) * rfreq, total) << 24
						| roundDiv(red(lvalue) * lfreq + red(rvalue) * rfreq, total) << 16
						| roundDiv(green(lvalue) * lfreq + green(rvalue) * rfreq, total) << 8
						| roundDiv(blue(lvalue) * lfreq + blue(rvalue) * rfreq, total));
				colors.setFrequency(left, total);
				colors.removePos(right);
				colorNumber--;
			}
			// The table is sorted again before the saved colors go back in, so find works on the
			// result.
			colors.setSorted(true);
			for (int i = 0; i < colorsSaved.getSize(); i++)
				colors.add(colorsSaved.get(i));
			colors.shrink();
		}
	}

	private DecodedImage buildImage(ColorTable paletteDef, byte[] pixels) {
		paletteColors = paletteDef.getArray();
		byte reds[] = new byte[paletteColors.length], greens[] = new byte[paletteColors.length],
				blues[] = new byte[paletteColors.length];
		int transIndex = -1;
		for (int i = 0; i < paletteColors.length; i++) {
			int paletteColor = paletteColors[i];
			reds[i] = (byte) red(paletteColor);
			greens[i] = (byte) green(paletteColor);
			blues[i] = (byte) blue(paletteColor);
			// The first palette entry whose RGB equals the background becomes the transparent
			// index; alpha is not compared.
			if (backgroundColor != null && transIndex == -1 && backgroundColor.getRed() == red(paletteColor)
					&& backgroundColor.getGreen() == green(paletteColor) && backgroundColor.getBlue() == blue(paletteColor))
				// set the transparent pixels as the background
				transIndex = i;
		}
		// Bits per pixel for the palette size: 2 colors give 1, 3 to 4 give 2, 5 to 16 give 4, and
		// 17 or more give 8.
		int bpp = 1;
		if (paletteColors.length > 16)
			bpp = 8;
		else if (paletteColors.length > 4)
			bpp = 4;
		else if (paletteColors.length > 2)
			bpp = 2;
		if (transIndex != -1)
			return new DecodedImage(pixelWidth, pixelHeight, bpp, reds, greens, blues, transIndex, pixels);
		else
			return new DecodedImage(pixelWidth, pixelHeight, bpp, reds, greens, blues, null, pixels);
	}

	private DecodedImage mapImage(ColorTable paletteDef, int[] pixels) {
		byte[] bytes = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			bytes[i] = (byte) nearestIndex(paletteDef, pixels[i]);
		return buildImage(paletteDef, bytes);
	}

	private DecodedImage buildTrueColorImage(int[] pixels) {
		paletteColors = null;
		if (backgroundColor != null)
			return new DecodedImage(pixelWidth, pixelHeight, backgroundColor.getRGB(), pixels);
		else
			return new DecodedImage(pixelWidth, pixelHeight, false, pixels);
	}

	/**
	 * Counts the distinct colors of the pixels and maps them to palette indexes.
	 */
	private static class Pixels {
		private static class PixelItem extends ComparableObject {
			private int value;
			private final int index;

			@Override
			public final int compare(ValueComparable otherItem, CollatorOptions options) {
				int otherValue = ((PixelItem) otherItem).value;
				// Orders items by pixel value, so findItem can locate a color that has already
				// been counted.
				return this.value != otherValue ? this.value >= otherValue ? 1 : -1 : 0;
			}

			private int getIndex() {
				return index;
			}

			private void setValue(int value) {
				this.value = value;
			}

			private PixelItem(int value, int index) {
				this.value = value;
				this.index = index;
			}
		}

		private final ColorTable colorTable = new ColorTable(null, false, false, true);
		/**
		 * The class is loaded once and cached in itemClass for all later instances.
		 */
		private final SortedList items = new SortedList(ImageWriter.itemClass != null ? ImageWriter.itemClass
				: (ImageWriter.itemClass = ImageWriter.loadClass("com.selnotia.ImageWriter$Pixels$PixelItem")));
		private final PixelItem probevalue = new PixelItem(-1, -1);

		private int mapColor(int value) {
			probevalue.setValue(value);
			int insertPosition = items.findItem(probevalue);
			int index;
			if (insertPosition >= 0) {
				index = ((PixelItem) items.getObjectFast(insertPosition)).getIndex();
				colorTable.increaseFrequency(index);
			} else {
				// A new color gets the next table index. Repeat colors only increase the frequency
				// of their index.
				index = colorTable.add(value);
				items.addItem(new PixelItem(value, index));
			}
			return index;
		}

		private ColorTable getColorTable() {
			return colorTable;
		}

		private int size() {
			return colorTable.getSize();
		}
	}

	/**
	 * Builds the DecodedImage from the pixels kept by the last refreshPixels. Once the pixels are
	 * consumed (set to null), later calls return the cached result.
	 */
	private DecodedImage decodeImage() {
		if (pixelBytes != null || pixelValues != null || decoded == null) {
			if (destroyImage)
				drawnImage = null;
			decoded = null;
			byte[] imageBytes = pixelBytes;
			int[] imageValues = pixelValues;
			// The pixel fields are cleared before decoding, so the same drawing is never decoded
			// twice.
			if (imageBytes != null || imageValues != null) {
				pixelBytes = null;
				pixelValues = null;
				// Byte pixels already hold indexes into colors. Int pixels must be mapped to the
				// nearest palette entry.
				if (colors != null)
					decoded = imageBytes != null ? buildImage(colors, imageBytes) : mapImage(colors, imageValues);
				else if (allColors)
					decoded = buildTrueColorImage(imageValues);
				else {
					Pixels pixels = new Pixels();
					byte[] pixelsEventual = new byte[imageValues.length];
					int idx;
					// Counting stops as soon as one color more than maxColors has been seen. idx
					// then marks where counting stopped.
					for (idx = 0; idx < imageValues.length && pixels.size() <= maxColors; idx++)
						pixelsEventual[idx] = (byte) pixels.mapColor(imageValues[idx]);
					// All colors fit, so the counted table itself becomes the palette and the
					// indexes written so far are final.
					if (pixels.size() <= maxColors) {
						decoded = buildImage(pixels.getColorTable(), pixelsEventual);
					} else if (minPaletteBits < 8)
						decoded = quantizeTo(imageValues);
					else {
						ColorTable colorTable = pixels.getColorTable();
						colorTable.setSorted(true);
						// Adds the pixels not yet counted, so that the reduction sees every color
						// of the image.
						while (idx < imageValues.length)
							colorTable.add(imageValues[idx++]);
						// Reduces to maxColors by merging, then maps every pixel to the nearest
						// remaining color.
						reduceColors(colorTable, maxColors);
						decoded = mapImage(colorTable, imageValues);
					}
				}
			}
		}
		return decoded;
	}

	/**
	 * Clears the mutually exclusive palette choices before a setter picks one. maxColors becomes
	 * -1 unless setOptimizedPalette sets it afterwards.
	 */
	private void resetState() {
		allColors = false;
		useNamedPalette = false;
		maxColors = -1;
		paletteTable = null;
		useGrayscale = false;
	}

	private static void writeByte(OutputStream output, int value) throws IOException {
		output.write((byte) value);
	}

	private static void writeShort(OutputStream output, int value) throws IOException {
		output.write((byte) (value));
		output.write((byte) (value >> 8));
	}

	private static void writeInt(OutputStream output, int value) throws IOException {
		output.write((byte) (value));
		output.write((byte) (value >> 8));
		output.write((byte) (value >> 16));
		// Values are written little-endian, as BMP requires. 0x01020304 becomes 04 03 02 01.
		output.write((byte) (value >>> 24));
	}

	private boolean inNamedSet(int color) {
		return excludeNamed && vgaColorSet().find(color) >= 0;
	}

	private boolean inExcelSet(int color) {
		ColorTable colorSet = excelColorSet();
		return colorSet != null && colorSet.find(color) >= 0;
	}

	private boolean isBackground(int color) {
		return backgroundColor != null && backgroundColor.getRGB() == color;
	}

	private boolean inFixedSet(int color) {
		return fixedColors != null && fixedColors.find(color) >= 0;
	}

	private boolean isFreeColor(int color) {
		return !isBackground(color) && !inNamedSet(color) && !inExcelSet(color) && !inFixedSet(color);
	}

	private ColorTable quantize(int[] colors, int bits) {
		ColorTable quantized = new ColorTable(null, true, false, true);
		// Keeps the top "bits" bits of each component. For bits = 6 the mask is 0xFC, so 0x37
		// becomes 0x34; mask2 applies this to red, green and blue and leaves alpha whole.
		int mask = (0xFF >> (8 - bits)) << (8 - bits);
		int mask2 = 0xFF << 24 | mask << 16 | mask << 8 | mask;
		for (int i = 0; i < colors.length; i++) {
			int pixel = colors[i];
			// Only free colors are coarsened. Background, VGA, workbook and fixed colors keep
			// their exact value so they still match their palette entries.
			if (isFreeColor(pixel))
				colors[i] = pixel &= mask2;
			quantized.add(pixel);
		}
		return quantized;
	}

	/**
	 * Quantizes the pixels with fewer bits per component until they fit into
	 * maxColors colors, and reduces the colors if they still don't.
	 */
	private DecodedImage quantizeTo(int[] pixels) {
		ColorTable quantized = null;
		// Tries 7 bits per component first, then fewer, down to minPaletteBits. The first level
		// whose distinct colors fit into maxColors wins.
		for (int bits = 7; bits >= minPaletteBits; bits--) {
			quantized = quantize(pixels, bits);
			if (quantized.getSize() <= maxColors)
				return mapImage(quantized, pixels);
		}
		// Even at minPaletteBits there are too many colors, so the nearest ones are merged.
		// quantized is non-null here only when minPaletteBits is at most 7.
		reduceColors(quantized, maxColors);
		return mapImage(quantized, pixels);
	}

	/**
	 * The drawer used to encode the image to be represented by this ImageWriter.
	 */
	private DrawEncodable imageDrawer;

	/**
	 * Sets the drawer that draws the image to encode. It is used by encode.
	 * 
	 * @param dr the instance that draws the image.
	 */
	public void setImageDrawer(DrawEncodable dr) {
		imageDrawer = dr;
	}

	/**
	 * Returns the number of bits required to represent a pixel.
	 * 
	 * @param decoded the image to get the bit depth for.
	 */
	private int colorDepth(DecodedImage decoded) {
		// Pixels held as ints, no palette, or all colors requested, all give 24-bit output.
		if (decoded.m_iImage != null && decoded.m_bImage == null || paletteColors == null || allColors)
			return 24;
		// With packBits, 2 colors need 1 bit and up to 16 colors need 4 bits. Larger palettes, or
		// packBits off, stay at 8 bits.
		if (packBits) {
			if (paletteColors.length <= 2)
				return 1;
			else if (paletteColors.length <= 16)
				return 4;
		}
		return 8;
	}

	/**
	 * Returns the number of bytes in a scan line.
	 * 
	 * @param bits  the number of bits per pixel
	 * @param width the width of the image.
	 */
	private static int rowBytes(int bits, int width) {
		int pixelsPerByte, bytes;

		if (bits >= 8)
			bytes = width;
		else {
			pixelsPerByte = 8 / bits;
			bytes = width / pixelsPerByte;
			if (width % pixelsPerByte != 0)
				bytes++;
		}
		return bytes;
	}

	/**
	 * Returns the number of padding bytes at the end of each row.
	 * 
	 * @param bits  the number of bits per pixel
	 * @param width the width of the image.
	 */
	private int padding(int bits, int width) {
		// BMP rows are padded to a multiple of 4 bytes. Width 5 at 4 bits needs 3 bytes, so 1 pad
		// byte is added.
		int pad = rowBytes(bits, width) % 4;
		if (pad != 0)
			pad = 4 - pad;
		return pad;
	}

	private void writeIndexedRows(OutputStream output, DecodedImage decoded, int bits) throws IOException {
		int rBytes = rowBytes(bits, decoded.m_nWidth);
		int pad = padding(bits, decoded.m_nWidth);
		// DIB rows are stored bottom-up, so the last image row comes first.
		for (int i = decoded.m_nHeight - 1; i >= 0; i--) {
			output.write(decoded.m_bImage, i * rBytes, rBytes);
			if (pad > 0)
				for (int j = 0; j < pad; j++)
					writeByte(output, 0);
		}
	}

	private void writePackedRows(OutputStream output, DecodedImage decoded, int bits) throws IOException {
		int pad = padding(bits, decoded.m_nWidth);
		int shift0 = 8 - bits;
		int palette, shift;
		for (int hIdx = decoded.m_nHeight - 1; hIdx >= 0; hIdx--) {
			int row = hIdx * decoded.m_nWidth;
			palette = 0;
			shift = shift0;
			for (int wIdx = 0; wIdx < decoded.m_nWidth; wIdx++) {
				// Pixels are packed with the leftmost in the high bits. At 4 bits, indexes 1 then
				// 2 give 0x12.
				palette |= (decoded.m_bImage[row++] & 0xff) << shift;
				if (shift == 0) {
					writeByte(output, palette);
					shift = shift0;
					palette = 0;
				} else
					shift -= bits;
			}
			// Flushes a partly filled last byte; its unused low bits stay zero.
			if (shift != shift0)
				writeByte(output, palette);
			if (pad > 0)
				for (int i = 0; i < pad; i++)
					writeByte(output, 0);
		}
	}

	private void writeTrueColorRows(OutputStream output, DecodedImage decoded) throws IOException {
		// Three bytes per pixel, then padding to 4. Width 5 gives 15 bytes, so 1 pad byte.
		int pad = decoded.m_nWidth * 3 % 4;
		if (pad != 0)
			pad = 4 - pad;
		for (int rIdx = decoded.m_nHeight - 1; rIdx >= 0; rIdx--) {
			int row = rIdx * decoded.m_nWidth;
			for (int colIdx = 0; colIdx < decoded.m_nWidth; colIdx++) {
				int color = pixelValue(decoded, row++);
				// BMP stores each pixel as blue, green, red.
				writeByte(output, blue(color));
				writeByte(output, green(color));
				writeByte(output, red(color));
			}
			if (pad > 0)
				for (int i = 0; i < pad; i++)
					writeByte(output, 0);
		}
	}

	private void writeDibData(OutputStream output, DecodedImage decoded) throws IOException {
		int depth = colorDepth(decoded);
		if (depth <= 8 && rle)
			writeRleDib(output, decoded);
		else {
			int height = decoded.m_nHeight;
			writeInt(output, 40);
			writeInt(output, decoded.m_nWidth);
			writeInt(output, height);
			writeShort(output, 1); // # of planes
			writeShort(output, depth);
			writeInt(output, 0); // compression
			writeInt(output, 0); // image size
			// 2835 pixels per meter is about 72 dpi (2835 * 0.0254 = 72.0).
			writeInt(output, 2835);
			writeInt(output, 2835); // res, pixels/m both r and c
			if (depth <= 8) {
				writeInt(output, paletteColors.length); // # of colormaps actually used
				writeInt(output, paletteColors.length); // # of important colors
				for (int index = 0; index < paletteColors.length; index++) {
					writeByte(output, blue(paletteColors[index]));
					writeByte(output, green(paletteColors[index]));
					writeByte(output, red(paletteColors[index]));
					writeByte(output, 0);
				}
				// At 8 bits the index bytes are copied directly; smaller depths must be packed.
				if (bitDepth() == depth)
					writeIndexedRows(output, decoded, depth);
				else
					writePackedRows(output, decoded, depth);
			} else {
				writeInt(output, 0); // # of colormaps actually used
				writeInt(output, 0); // # of important colors
				writeTrueColorRows(output, decoded);
			}
		}
	}

	private void writeRleDib(OutputStream output, DecodedImage decoded) throws IOException {
		ByteArrayOutputStream rleData = encodeRle(decoded);
		writeInt(output, 40);
		writeInt(output, decoded.m_nWidth);
		writeInt(output, decoded.m_nHeight);
		writeShort(output, 1); // planes
		writeShort(output, 8); // depth
		// Compression 1 is BI_RLE8, so the run length data always encodes 8-bit indexes, and the
		// depth field says 8.
		writeInt(output, 1); // compression
		writeInt(output, rleData.size()); // image size
		writeInt(output, 2835);
		writeInt(output, 2835); // res
		writeInt(output, paletteColors.length); // # of colormaps actually used
		writeInt(output, paletteColors.length); // # of important colors
		for (int i = 0; i < paletteColors.length; i++) {
			writeByte(output, blue(paletteColors[i]));
			writeByte(output, green(paletteColors[i]));
			writeByte(output, red(paletteColors[i]));
			writeByte(output, 0);
		}
		output.write(rleData.toByteArray(), 0, rleData.size());
	}

	/**
	 * Returns the length of the run at the given position.
	 * 
	 * @param buffer the buffer to analyze.
	 * @param offset offset to beginning of the run.
	 * @param last   last index of array.
	 */
	private static int runLength(byte[] buffer, int offset, int last) {
		// Counts equal bytes starting at offset, up to last inclusive. For 5 5 5 7 the result is
		// 3.
		int count = 0;

		byte value = buffer[offset++];
		while (offset <= last && value == buffer[offset++])
			count++;
		return ++count;
	}

	/**
	 * Returns the length of the literal at the given position.
	 * 
	 * @param buffer the buffer to analyze.
	 * @param offset offset to beginning of literal.
	 * @param last   last index of array.
	 */
	private static int literalLength(byte[] buffer, int offset, int last) {
		// Counts the bytes before the first pair of equal neighbors, and the final byte if no pair
		// follows. For 1 2 3 3 the result is 2; for 1 2 3 with last at the 3 it is 3.
		int count = 0;

		byte value = buffer[offset];
		while (offset < last) {
			byte test = value;
			value = buffer[++offset];
			if (test == value)
				return count;
			else
				count++;
		}
		count++;
		return count;
	}

	private void writeRleRow(ByteArrayOutputStream output, byte[] buffer, int offset, int length) throws IOException {
		int last, length1, length2, i;

		byte value = 0;
		// Every row except the one at offset 0 ends with the end-of-line code 0,0. The offset 0
		// row is written last and is followed by the end-of-bitmap code.
		boolean padding = offset != 0;
		last = offset + length - 1;
		do {
			length1 = runLength(buffer, offset, last);
			if (length1 > 1) {
				value = buffer[offset];
				// A single RLE8 run holds at most 255 pixels, so longer runs are split.
				while (length1 > 255) {
					writeByte(output, 255);
					writeByte(output, value);
					length1 -= 255;
					offset += 255;
				}
				if (length1 > 0) {
					writeByte(output, length1);
					writeByte(output, value);
					offset += length1;
				}
			} else {
				length2 = literalLength(buffer, offset, last);
				// Absolute mode needs at least 3 pixels, so 1 or 2 literals are written as runs of
				// length 1.
				if (length2 <= 2) {
					for (i = 0; i < length2; i++) {
						writeByte(output, 1);
						writeByte(output, buffer[offset++]);
					}
				} else {
					// Each chunk of 255 literal bytes has an odd length, so it is followed by a
					// zero pad byte to keep word alignment.
					while (length2 > 255) {
						writeByte(output, 0);
						writeByte(output, 255);
						output.write(buffer, offset, 255);
						writeByte(output, 0);
						length2 -= 255;
						offset += 255;
					}
					if (length2 > 0) {
						writeByte(output, 0);
						writeByte(output, length2);
						output.write(buffer, offset, length2);
						// Absolute runs must end on a 16-bit boundary, so an odd-length run gets a
						// pad byte.
						if (length2 % 2 != 0)
							// if odd, pad it
							writeByte(output, 0);
						offset += length2;
					}
				}
			}
		} while (offset <= last);
		if (padding) {
			writeByte(output, 0);
			writeByte(output, 0);
		}
	}

	private ByteArrayOutputStream encodeRle(DecodedImage decoded) throws IOException {
		ByteArrayOutputStream rle = new ByteArrayOutputStream(4096);
		for (int i = decoded.m_nHeight - 1; i >= 0; i--)
			writeRleRow(rle, decoded.m_bImage, i * decoded.m_nWidth, decoded.m_nWidth);
		// 0,1 is the RLE8 end-of-bitmap code.
		writeByte(rle, 0);
		writeByte(rle, 1);
		return rle;
	}

	private byte[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private void writeHex(OutputStream output, int value) throws IOException {
		// value must be 0 to 255, otherwise the index exceeds the digit table.
		output.write(hexDigits[value >> 4]);
		output.write(hexDigits[value % 16]);
	}

	private int paletteBits() {
		if (paletteColors != null) {
			if (packBits) {
				if (paletteColors.length <= 2)
					return 1;
				if (paletteColors.length <= 4)
					return 2;
				if (paletteColors.length <= 16)
					return 4;
			}
			if (paletteColors.length <= 256)
				return 8;
		}
		return 24;
	}

	private static int quantizeComponent(int argb, int bits) {
		int mask = (1 << bits) - 1;
		int c = argb & 0x00ffffff;
		// Scales the whole 24-bit RGB value onto 0 to 2^bits - 1, rounded. With bits = 1, 0x808080
		// gives 0.502 + 0.5, which truncates to 1.
		return (int) ((mask * (double) c / (double) 0x00ffffff) + 0.5); // 0.5 for the round off
	}

	private static String formatDouble(double value) {
		String tmp = Double.toString(value);
		// Replaces the last comma with a dot so the number reads as a PostScript number.
		int comma = tmp.lastIndexOf(',');
		if (comma >= 0)
			tmp = tmp.substring(0, comma) + '.' + tmp.substring(comma + 1);
		return tmp;
	}

	private void writeEpsHeader(OutputStream output, DecodedImage decoded, String header) throws IOException {
		writeString(output, header);
		// Converts pixels to points at 72 per inch. 192 pixels at 96 dpi give 144 points.
		double width = decoded.m_nWidth * 72.0 / (double) pixelResX;
		double height = decoded.m_nHeight * 72.0 / (double) pixelResY;
		writeString(output,
				"%%BoundingBox: 0 0 " + (int) (width + 0.5) + " " + (int) (height + 0.5) + "\n");
		writeString(output, "gsave\n");
		writeString(output, formatDouble(width) + " " + formatDouble(height) + " scale\n");
		writeClipPath(output, decoded);
	}

	private void writeEpsLevel1(OutputStream output, DecodedImage decoded) throws IOException {
		writeEpsHeader(output, decoded, "%!PS-Adobe-1.0 EPSF-1.2\n");
		writeString(output, "/picstr " + decoded.m_nWidth + " string def\n");
		int bits = paletteBits();
		writeString(output,
				decoded.m_nWidth + " " + decoded.m_nHeight
						+ " " + (bits <= 8 ? bits : 8) + " [" + decoded.m_nWidth + " 0 0 -"
						+ decoded.m_nHeight + " 0 "
						+ decoded.m_nHeight + "]\n");
		writeString(output, "{currentfile picstr readhexstring pop}\n");
		writeString(output, "image\n");
		int row, column, idx, shift, shift0;
		if (bits == 24) {
			for (row = 0; row < decoded.m_nHeight; row++) {
				idx = row * decoded.m_nWidth;
				for (column = 0; column < decoded.m_nWidth; column++)
					writeHex(output, quantizeComponent(decoded.m_iImage[idx++], 8));
				output.write('\n');
			}
		} else {
			// Each palette entry is turned into a gray sample of "bits" bits, because the level 1
			// image operator is gray only.
			int[] eventualPalette = new int[paletteColors.length];
			for (int i = 0; i < eventualPalette.length; i++)
				eventualPalette[i] = quantizeComponent(paletteColors[i], bits);
			if (bits == 8) {
				for (row = 0; row < decoded.m_nHeight; row++) {
					idx = row * decoded.m_nWidth;
					for (column = 0; column < decoded.m_nWidth; column++)
						writeHex(output, eventualPalette[decoded.m_bImage[idx++] & 0xff]);
					output.write('\n');
				}
			} else {
				shift0 = 8 - bits;
				for (row = 0; row < decoded.m_nHeight; row++) {
					idx = row * decoded.m_nWidth;
					shift = shift0;
					int palette = 0;
					for (column = 0; column < decoded.m_nWidth; column++) {
						palette |= eventualPalette[decoded.m_bImage[idx++] & 0xff] << shift;
						if (shift == 0) {
							writeHex(output, palette);
							shift = shift0;
							palette = 0;
						} else
							shift -= bits;
					}
					if (shift != shift0)
						writeHex(output, palette);
					output.write('\n');
				}
			}
		}
		writeString(output, "grestore\n");
	}

	/**
	 * Accepts the byte and convert it to ASCII85Decode stream accordingly.
	 * 
	 * @param val - A byte value.
	 * @throws IOException - If there are IO problems.
	 */
	private void acceptByte(OutputStream output, byte val) throws IOException {
		long v = val & 0x000000ff;
		switch (accumState) {
		case 0:
			// Four bytes are packed big-endian into one 32-bit group before base-85 conversion.
			accumulator = v << 24;
			accumState = 1;
			break;

		case 1:
			accumulator |= v << 16;
			accumState = 2;
			break;

		case 2:
			accumulator |= v << 8;
			accumState = 3;
			break;

		case 3:
			accumulator |= v;
			writeBase85Group(output, accumulator);
			accumState = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the pending group and the end marker of the ASCII85 data.
	 * 
	 * @param output - The output.
	 * @throws IOException - If there are IO problems.
	 */
	public void finishAscii85(OutputStream output) throws IOException {
		if (accumState > 0) {
			writeBase85Group(output, accumulator);
			accumState = 0;
		}
		writeAscii85Char(output, (byte) '~');
		writeAscii85Char(output, (byte) '>');
	}

	private final static long D = 85;

	private final static long D2 = D * D;

	private final static long D3 = D * D * D;

	private final static long D4 = D * D * D * D;

	private void writeBase85Group(OutputStream output, long group) throws IOException {
		int c0, c1, c2, c3, c4;
		// encode group to base85
		c0 = (int) (group / D4 + '!');
		group %= D4;
		c1 = (int) (group / D3 + '!');
		group %= D3;
		c2 = (int) (group / D2 + '!');
		group %= D2;
		c3 = (int) (group / D + '!');
		c4 = (int) (group % D + '!');
		// The 'z' shortcut for five '!' characters is used only for a full all-zero group.
		if (accumState >= 3 && c0 == '!' && c1 == '!' && c2 == '!' && c3 == '!' && c4 == '!')
			writeAscii85Char(output, 'z');
		else {
			writeAscii85Char(output, c0);
			writeAscii85Char(output, c1);
			writeAscii85Char(output, c2);
			writeAscii85Char(output, c3);
			writeAscii85Char(output, c4);
		}
	}

	/**
	 * Writes one ascii char.
	 */
	private void writeAscii85Char(OutputStream output, int value) throws IOException {
		// Breaks the encoded data into lines of at most 80 characters.
		if (lineChars >= 80) {
			lineChars = 0;
			writeByte(output, '\n');
		}
		lineChars++;
		writeByte(output, value);
	}

	/**
	 * Writes the buffer, converted to ASCII85Decode-format, run length encoded
	 * first if rle is set.
	 * 
	 * @param buffer  - The buffer.
	 * @param offset  - The offset.
	 * @param length0 - The length.
	 * @throws IOException - If there are IO problems.
	 */
	private void writeEncodedRow(OutputStream output, byte[] buffer, int offset, int length0) throws IOException {
		// Each call starts a new group and ends with its own "~>" marker, so every call forms a
		// complete ASCII85 stream.
		accumState = 0;
		accumulator = 0;
		int length;
		int last = offset + length0 - 1;
		if (rle) {
			int run;
			int i;
			byte value;
			do {
				run = runLength(buffer, offset, last);
				if (run > 1) {
					value = buffer[offset];
					offset += run;
					while (run > 128) {
						// 1 + ~127 is -127, which as an unsigned byte is 129 and means a repeat of
						// 257 - 129 = 128 bytes in RunLengthDecode.
						acceptByte(output, (byte) (1 + ~127));
						acceptByte(output, value);
						run -= 128;
					}
					if (run > 0) {
						// RunLengthDecode repeat header: 257 - run, so a run of 3 is written as
						// 254.
						acceptByte(output, (byte) (257 - run));
						acceptByte(output, value);
					}
				} else {
					length = literalLength(buffer, offset, last);
					while (length > 128) {
						acceptByte(output, (byte) 127);
						for (i = 0; i < 128; i++)
							acceptByte(output, buffer[offset++]);
						length -= 128;
					}
					if (length > 0) {
						// Literal header: length - 1, so 0 to 127 stands for 1 to 128 bytes.
						acceptByte(output, (byte) (length - 1));
						for (i = 0; i < length; i++)
							acceptByte(output, buffer[offset++]);
					}
				}
			} while (offset <= last);
			// A zero header announces a single literal byte, which is also 0.
			acceptByte(output, (byte) 0);
			// end of data of the RunLengthDecode filter
			acceptByte(output, (byte) -128);
		} else {
			for (int i = offset; i <= last; i++)
				acceptByte(output, buffer[i]);
		}
		finishAscii85(output);
	}

	private static void writeString(OutputStream output, String value) throws IOException {
		int length = value.length();
		for (int i = 0; i < length; i++)
			output.write(value.charAt(i));
	}

	private void writeEpsLevel2(OutputStream output, DecodedImage decoded) throws IOException {
		lineChars = 0;
		writeEpsHeader(output, decoded, "%!PS-Adobe-2.0 EPSF-2.0\n");
		int bits = paletteBits();
		if (bits == 24) {
			writeString(output, "/redstring " + decoded.m_nWidth + " string def\n");
			writeString(output, "/greenstring " + decoded.m_nWidth + " string def\n");
			writeString(output, "/bluestring " + decoded.m_nWidth + " string def\n");
			writeString(output, decoded.m_nWidth + " " + decoded.m_nHeight
					+ " 8 [" + decoded.m_nWidth + " 0 0 -" + decoded.m_nHeight
					+ " 0 " + decoded.m_nHeight + "]\n");
			writeString(output, "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "")
					+ " redstring readstring pop}\n");
			writeString(output, "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "")
					+ " greenstring readstring pop}\n");
			writeString(output, "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "")
					+ " bluestring readstring pop}\n");
			writeString(output, "true 3 colorimage\n");
			int idx = 0;
			int row, column;
			int color;
			byte[] aRed = new byte[decoded.m_nWidth];
			byte[] aGreen = new byte[decoded.m_nWidth];
			byte[] aBlue = new byte[decoded.m_nWidth];
			for (row = 0; row < decoded.m_nHeight; row++) {
				for (column = 0; column < decoded.m_nWidth; column++) {
					color = decoded.m_iImage[idx++];
					aRed[column] = (byte) red(color);
					aGreen[column] = (byte) green(color);
					aBlue[column] = (byte) blue(color);
				}
				writeEncodedRow(output, aRed, 0, aRed.length);
				writeEncodedRow(output, aGreen, 0, aRed.length);
				writeEncodedRow(output, aBlue, 0, aRed.length);
			}
		} else {
			// The indexed palette always has 2^bits entries. Entries beyond the real palette are
			// written as white.
			writeString(output, "[/Indexed /DeviceRGB " + ((1 << bits) - 1) + "\n <");
			for (int i = 0; i < 1 << bits; i++) {
				if (i != 0)
					output.write(i % 10 != 0 ? ' ' : '\n');
				if (i < paletteColors.length) {
					int color = paletteColors[i];
					writeHex(output, red(color));
					writeHex(output, green(color));
					writeHex(output, blue(color));
				} else {
					writeHex(output, 255);
					writeHex(output, 255);
					writeHex(output, 255);
				}
			}
			writeString(output, ">\n] setcolorspace\n<<\n");
			writeString(output, "/ImageType 1\n");
			writeString(output, "/Width " + decoded.m_nWidth + "\n");
			writeString(output, "/Height " + decoded.m_nHeight + "\n");
			writeString(output, "/BitsPerComponent " + bits + "\n");
			writeString(output, "/MultipleDataSources false\n");
			writeString(output, "/Decode [0 " + ((1 << bits) - 1) + "]\n");
			writeString(output,
					"/ImageMatrix [" + decoded.m_nWidth + " 0 0 -" + decoded.m_nHeight
							+ " 0 " + decoded.m_nHeight + "]\n");
			writeString(output, "/DataSource currentfile /ASCII85Decode filter");
			if (rle)
				writeString(output, " /RunLengthDecode filter");
			writeString(output, "\n>>\nimage\n");
			if (bits == 8)
				writeEncodedRow(output, decoded.m_bImage, 0, decoded.m_nWidth * decoded.m_nHeight);
			else {
				int row, column, idx, shift;
				int perByte = 8 / bits;
				// Rows are packed to whole bytes, so each row starts on a byte boundary as the
				// image operator expects.
				int bytesPerRow = decoded.m_nWidth / perByte;
				if (decoded.m_nWidth % perByte != 0)
					bytesPerRow++;
				byte[] packed = new byte[bytesPerRow * decoded.m_nHeight];
				idx = 0;
				int where = 0;
				int palette;
				for (row = 0; row < decoded.m_nHeight; row++) {
					shift = 8 - bits;
					palette = 0;
					for (column = 0; column < decoded.m_nWidth; column++) {
						palette |= (decoded.m_bImage[idx++] & 0xff) << shift;
						if (shift == 0) {
							packed[where++] = (byte) palette;
							shift = 8 - bits;
							palette = 0;
						} else
							shift -= bits;
					}
					if (shift != 8 - bits)
						packed[where++] = (byte) palette;
				}
				writeEncodedRow(output, packed, 0, packed.length);
			}
		}
		writeString(output, "\ngrestore\n");
	}

	private void writeEpsLevel3(OutputStream output, DecodedImage decoded) throws IOException {
		writeEpsLevel2(output, decoded);
	}

	/**
	 * Create the compressor.
	 */
	private PngEncoder pngEncoder() {
		if (pngEncoder == null)
			pngEncoder = new PngEncoder();
		return pngEncoder;
	}

	/**
	 * Create the compressor.
	 */
	private GifEncoder gifEncoder() {
		if (gifEncoder == null)
			gifEncoder = new GifEncoder();
		return gifEncoder;
	}

	/**
	 * Specifies whether to use the minimal number of bits to represent the pixels
	 * in the image for a given image. This property is only applicable to
	 * writeBMP, writeDIB and writeEPSIMG.
	 * <p>
	 * True by default.
	 * 
	 * @param packBits whether to use the minimal number of bits to represent the
	 *                 pixels
	 * @see #setRLE(boolean)
	 */
	public void setPackBits(boolean packBits) {
		this.packBits = packBits;
	}

	/**
	 * Specifies whether to use run length encoding for palette images in writeBMP,
	 * writeDIB and level 2 and 3 of writeEPSIMG.
	 * <p>
	 * False by default.
	 * 
	 * @param rle whether to use run length encoding
	 * @see #setPackBits(boolean)
	 */
	public void setRLE(boolean rle) {
		this.rle = rle;
	}

	private boolean hasBackgroundPixels(DecodedImage decoded) {
		if (backgroundColor == null)
			return false;
		int size = decoded.m_nWidth * decoded.m_nHeight;
		// The opaque bit is forced on to compare against pixels and palette entries, which are
		// opaque.
		int bgColor = backgroundColor.getRGB() | 0xff000000;
		int i;
		if (decoded.m_iImage != null) {
			for (i = 0; i < size; i++)
				if (decoded.m_iImage[i] == bgColor)
					return true;
		} else if (decoded.m_bImage != null) {
			int index = backgroundIndex();
			if (index < 0)
				return false;
			for (i = 0; i < size; i++)
				if ((decoded.m_bImage[i] & 0xff) == index)
					return true;
		}
		return false;
	}

	private int backgroundIndex() {
		if (backgroundColor == null)
			return -1;
		int bgColor = backgroundColor.getRGB() | 0xff000000;
		int i;
		for (i = 0; i < paletteColors.length; i++)
			if (paletteColors[i] == bgColor)
				return i;
		return -1;
	}

	/**
	 * Extends a strip that ends at this row and spans the same columns, so that vertical runs
	 * become one rectangle.
	 */
	private static void addRect(ObjectArray2 rList, int top, int left, int right) {
		for (int i = rList.getSize() - 1; i >= 0; i--) {
			IntRect r = (IntRect) rList.getObject(i);
			if (r.bottom == top && r.left == left && r.right == right) {
				r.bottom++;
				return;
			}
		}
		rList.add(new IntRect(left, top, right, top + 1));
	}

	private void writeClipPath(OutputStream output, DecodedImage decoded) throws IOException {
		if (hasBackgroundPixels(decoded)) {
			int row, column, backPixel, idx;
			backPixel = -1;
			ObjectArray2 rList = new ObjectArray2(IntRect.class);
			idx = 0;
			if (decoded.m_iImage == null) {
				backPixel = backgroundIndex();
				for (row = 0; row < decoded.m_nHeight; row++) {
					// Collects the non-background spans of each row as rectangles. Only these
					// spans are kept inside the clip path.
					boolean background = (decoded.m_bImage[idx++] & 0xff) == backPixel;
					int start = 0;
					for (column = 1; column < decoded.m_nWidth; column++)
						if ((decoded.m_bImage[idx++] & 0xff) == backPixel) {
							if (!background) {
								addRect(rList, row, start, column);
								background = true;
							}
						} else if (background) {
							background = false;
							start = column;
						}
					if (!background)
						addRect(rList, row, start, decoded.m_nWidth);
				}
			} else {
				backPixel = backgroundColor.getRGB() | 0xff000000;
				for (row = 0; row < decoded.m_nHeight; row++) {
					boolean background = decoded.m_iImage[idx++] == backPixel;
					int start = 0;
					for (column = 1; column < decoded.m_nWidth; column++)
						if (decoded.m_iImage[idx++] == backPixel) {
							if (!background) {
								addRect(rList, row, start, column);
								background = true;
							}
						} else if (background) {
							background = false;
							start = column;
						}
					if (!background)
						addRect(rList, row, start, decoded.m_nWidth);
				}
			}
			writeString(output, "newpath\n");
			int size = rList.getSize();
			double x1, x2, y1, y2;
			// The coordinates are scaled to the unit square, because the header scaled the space
			// to the image size.
			double listWidth = 1.0 / decoded.m_nWidth;
			double listHeight = 1.0 / decoded.m_nHeight;
			for (int i = 0; i < size; i++) {
				IntRect r = (IntRect) rList.getObject(i);
				x1 = r.left * listWidth;
				x2 = r.right * listWidth;
				// PostScript y grows upward, so rows are measured from the bottom.
				y1 = (decoded.m_nHeight - r.top) * listHeight;
				y2 = (decoded.m_nHeight - r.bottom) * listHeight;
				writeString(output, x1 + " " + y2 + " moveto ");
				writeString(output, x2 + " " + y2 + " lineto ");
				writeString(output, x2 + " " + y1 + " lineto ");
				writeString(output, x1 + " " + y1 + " lineto ");
				writeString(output, x1 + " " + y2 + " lineto\n");
			}
			writeString(output, "0 0 moveto\nclosepath\nclip\n");
		}
	}

	private int pixelValue(DecodedImage decoded, int row) {
		return decoded.m_iImage != null ? decoded.m_iImage[row] : paletteColors[decoded.m_bImage[row] & 0xFF];
	}

	private void writePdfImage(OutputStream output) throws IOException, SheetException {
		if (output == null)
			throwBadArgument();
		DecodedImage decoded = decodeImage();
		int row, column, idx;
		idx = 0;
		for (row = 0; row < decoded.m_nHeight; row++) {
			for (column = 0; column < decoded.m_nWidth; column++) {
				int value = pixelValue(decoded, idx++);
				writeByte(output, red(value));
				writeByte(output, green(value));
				writeByte(output, blue(value));
			}
		}
	}

	public byte[] encodePNG(java.awt.Image image) {
		Image converted = SwingComponentView.getJDKAdapter().getImage(image);
		this.pixelWidth = converted.getWidth(null);
		this.pixelHeight = converted.getHeight(null);
		DecodedImage decoded;
		if (SwingComponentView.getJDKAdapter().isByteImage(converted))
			decoded = buildImage(SwingComponentView.getJDKAdapter().getImagePalette(converted),
					SwingComponentView.getJDKAdapter().getPixelBytes(converted));
		else {
			int[] iPixels = SwingComponentView.getJDKAdapter().getPixels(converted);
			ColorTable colorsT = new ColorTable(null, true, false, true);
			// Stops counting once 257 colors are found; more than 256 falls back to true color.
			for (int i = 0; i < iPixels.length && colorsT.getSize() <= 256; i++)
				colorsT.add(iPixels[i]);
			if (colorsT.getSize() > 256)
				decoded = buildTrueColorImage(iPixels);
			else
				decoded = mapImage(colorsT, iPixels);
		}
		return this.pngEncoder().encode(decoded);
	}

	private void refreshPixels() {
		pixelBytes = null;
		pixelValues = null;
		if (keepPixels) {
			if (colors != null) {
				pixelBytes = drawnImage != null ? SwingComponentView.getJDKAdapter().getPixelBytes(drawnImage) : null;
				if (pixelBytes == null)
					pixelValues = drawnImage != null ? SwingComponentView.getJDKAdapter().getPixels(drawnImage) : null;
			} else
				pixelValues = drawnImage != null ? SwingComponentView.getJDKAdapter().getPixels(drawnImage) : null;
			if (pixelValues != null)
				for (int i = 0; i < pixelValues.length; i++)
					pixelValues[i] |= 0xff << 24;
		}
		// When destroyImage is set, the image is dropped once its pixels are copied.
		if (destroyImage)
			drawnImage = null;
	}

	/**
	 * Sets whether to free the underyling image after it's encoded.
	 */
	public void setDestroyImage(boolean b) {
		destroyImage = b;
	}
	
	static Class itemClass;
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

}
