package app.drawing;

import app.richtext.ExcelPalette;
import sheet.core.CopyContext;
import sheet.core.DstCopyable2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * Helpers of the drawing layer: colors in the shape-property form, range checks of size
 * properties, the shape kind constants and null-safe copying.
 * <p>
 * A shape-property color holds either a palette index, flagged by 0x08000000 in the top byte,
 * or an RGB value stored blue first (0x00BBGGRR).
 */
public final class ColorConverter
{
	/** Flags a shape-property color that holds a palette index. */
	static final int PALETTE_INDEX = 0x08000000;

	/** Largest shape width or height, in points. */
	static final double MAX_SHAPE_SIZE = 169092.0;

	private ColorConverter()
	{
	}

	/**
	 * Swaps the red and blue bytes, turning 0xRRGGBB into 0xBBGGRR and back.
	 */
	public static int flipRGB(int color)
	{
		// Example: 0x112233 becomes 0x332211. Applying it twice gives back the low 24 bits; any
		// top byte is dropped.
		return ((color & 0xFF) << 16) | (color & 0xFF00) | ((color >> 16) & 0xFF);
	}

	/**
	 * The shape-property color of a palette index; an RGB value (not a palette index) is stored as
	 * RGB.
	 */
	public static int getMsoColor(ExcelPalette palette, int index)
	{
		// Palette indexes are stored flagged, keeping the index itself in the low bits.
		if (ExcelPalette.isPaletteColor(index))
			return PALETTE_INDEX | index;
		// With no palette, the index value itself is taken as an RGB value.
		return flipRGB(palette != null ? palette.getRGB(index) : index);
	}

	public static boolean hasPaletteIndex(int msoColor)
	{
		return (msoColor & PALETTE_INDEX) != 0;
	}

	/**
	 * The RGB value of a shape-property color, or defaultRGB when it is neither a palette index
	 * nor an RGB value.
	 */
	public static int getRGB(ExcelPalette palette, int msoColor, int defaultRGB)
	{
		if (hasPaletteIndex(msoColor)) {
			// The palette index sits in the low 16 bits; the flag sits above them.
			int index = msoColor & 0xFFFF;
			if (palette == null || !ExcelPalette.isPaletteColor(index))
				return defaultRGB;
			// The top byte of the palette's value is masked off, so the result is plain 0xRRGGBB.
			return palette.getRGB(index) & 0xFFFFFF;
		}
		// Any other top-byte flag marks a color this helper cannot resolve.
		if ((msoColor & 0xFF000000) != 0)
			return defaultRGB;
		return flipRGB(msoColor);
	}

	public static int getRGB(DrawingClient client, int msoColor, int defaultRGB)
	{
		return getRGB(client != null ? client.getPalette() : null, msoColor, defaultRGB);
	}

	/**
	 * The palette index of a shape-property color: its own index, or the nearest palette entry to
	 * its RGB value; defaultIndex when there is no palette.
	 */
	public static int getPaletteIndex(ExcelPalette palette, int msoColor, int defaultIndex)
	{
		if (hasPaletteIndex(msoColor))
			return msoColor & 0xFFFF;
		if (palette == null || (msoColor & 0xFF000000) != 0)
			return defaultIndex;
		// The stored value is flipped back to 0xRRGGBB before the nearest entry is searched for.
		return palette.getNearestPaletteIndex(flipRGB(msoColor), defaultIndex);
	}

	/**
	 * True for the system window text and window background entries (64 and 65), which the
	 * drawing uses as its automatic line and fill colors.
	 */
	public static boolean isAutomaticColor(ExcelPalette palette, int msoColor)
	{
		int index = msoColor & 0xFFFF;
		return hasPaletteIndex(msoColor) && (index == 64 || index == 65);
	}

	public static boolean checkShapeWidth(double width)
	{
		// Both bounds are inclusive; NaN fails both comparisons, so it is rejected.
		return width >= 0 && width <= MAX_SHAPE_SIZE;
	}

	public static boolean checkShapeHeight(double height)
	{
		return height >= 0 && height <= MAX_SHAPE_SIZE;
	}

	/**
	 * Rotation in degrees, one full turn either way.
	 */
	public static boolean checkRotation(int rotation)
	{
		return rotation >= -360 && rotation <= 360;
	}

	/**
	 * Scale in percent.
	 */
	public static boolean checkShapeScaleWidth(int scale)
	{
		// The upper bound keeps the scale within a short.
		return scale > 0 && scale <= Short.MAX_VALUE;
	}

	public static boolean checkShapeScaleHeight(int scale)
	{
		return scale > 0 && scale <= Short.MAX_VALUE;
	}

	/**
	 * The shape kind of a type code (see ShapeTypes).
	 */
	public static ShapeType getEShape(short type) throws SheetException
	{
		// Any code other than 1 to 4 throws StringException.
		switch (type) {
			case 1: return ShapeTypes.eAutoShape;
			case 2: return ShapeTypes.eFormControl;
			case 3: return ShapeTypes.ePicture;
			case 4: return ShapeTypes.eGroup;
			default: throw new StringException();
		}
	}

	public static AutoShapeImpl getEAutoShape(short shape)
	{
		return new AutoShapeImpl(shape);
	}

	/**
	 * Makes the copies taken through copyInfo land in the destination container and drawing group.
	 */
	public static void initCopyInfo(CopyContext copyInfo, ShapeContainer src, ShapeContainer dst)
	{
		// Nothing needs mapping when the containers are the same or either one is missing.
		if (src == null || dst == null || src == dst)
			return;
		src.setDstCopy(dst, copyInfo);
		// The drawing group is mapped too, but only when the two containers belong to different
		// groups.
		if (src.m_dgg != dst.m_dgg)
			src.m_dgg.setDstCopy(dst.m_dgg, copyInfo);
	}

	public static Object getDstCopy(Object obj, CopyContext cc)
	{
		// These helpers pass null through. An object not of the cast type throws
		// ClassCastException.
		return obj == null ? null : ((DstCopyable2) obj).getDstCopy(cc);
	}

	public static Object newInstance(Object obj, CopyContext cc)
	{
		return obj == null ? null : ((ResettableCopyable) obj).newInstance(cc);
	}

	public static Object makeClone(Object obj, CopyContext cc)
	{
		return obj == null ? null : ((ValueComparable) obj).clone(cc);
	}

	public static Object clone(Object obj, CopyContext cc)
	{
		// Does the same as makeClone.
		return obj == null ? null : ((ValueComparable) obj).clone(cc);
	}
}
