package app.drawing;

import app.richtext.Brush;
import sheet.core.CopyContext;
import sheet.core.Guid;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * The fill of a shape read from its property set, as a brush for the renderer: a solid color, or
 * one of the 48 stock patterns in fore and back color.
 */
public class MsoFillBrush extends Brush
{
	private int fillType;
	private int foreColor;
	private int backColor;
	private boolean filled;
	private double opacity = 1.0;
	private int patternIndex = -1;

	public MsoFillBrush()
	{
	}

	@Override
	public ResettableCopyable newInstance(CopyContext cc)
	{
		return new MsoFillBrush();
	}

	@Override
	public void copy(ValueComparable src, CopyContext cc)
	{
		// The source must be an MsoFillBrush, or the cast throws.
		copy((MsoFillBrush) src);
	}

	public void copy(MsoFillBrush s)
	{
		fillType = s.fillType;
		foreColor = s.foreColor;
		backColor = s.backColor;
		filled = s.filled;
		opacity = s.opacity;
		patternIndex = s.patternIndex;
	}

	/**
	 * Reads the fill properties: fill type (384), fore color (385), opacity (386), back color
	 * (387), pattern image (390) and the filled flag (443).
	 */
	public void set(DrawingView view, PropertySet ps)
	{
		DrawingGroup group = view.getDrawingGroup();
		app.richtext.ExcelPalette palette = group.m_client != null ? group.m_client.getPalette() : null;
		fillType = ps.getInt((short) 384);
		foreColor = ColorConverter.getRGB(palette, ps.getInt((short) 385), 0xFFFFFF);
		backColor = ColorConverter.getRGB(palette, ps.getInt((short) 387), 0xFFFFFF);
		// Opacity is a 16.16 fraction, so 65536 gives 1.0 and 32768 gives 0.5.
		opacity = ps.getInt((short) 386) / 65536.0;
		filled = ps.getBool((short) 443);
		// The pattern is reset first so that a reread without a pattern fill drops the old one.
		patternIndex = -1;
		// Only a fill of type 1 with a blip id in 390 and a pattern cache looks up a stock
		// pattern. Every other fill keeps -1.
		if (fillType == 1 && ps.isBlipIDValue((short) 390) && group.m_cache != null) {
			int id = ps.getInt((short) 390);
			// Blip ids are 1-based positions in the image table, so 0 or an id past its end keeps
			// -1.
			if (id > 0 && id <= group.m_imageTable.getSize()) {
				Guid guid = group.m_imageTable.getImage(id - 1).getPrimaryGUID();
				patternIndex = guid == null ? -1 : group.m_cache.getPatternIndex(guid);
			}
		}
	}

	/**
	 * The stock pattern of a pattern fill (0 to 47), or -1 for any other fill.
	 */
	public int msofillType()
	{
		return patternIndex;
	}

	public double getOpacity()
	{
		return opacity;
	}

	@Override
	public boolean isHollow()
	{
		return !filled;
	}

	/**
	 * The fore color with the fill's opacity as alpha.
	 */
	@Override
	public int getFillColor()
	{
		// Opacity is clamped to 0..1 before scaling, so alpha stays in 0..255 and cannot spill
		// past the top byte. For example, 0.5 gives 128.
		int alpha = (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
		return (alpha << 24) | (foreColor & 0xFFFFFF);
	}

	@Override
	public void setFillColor(int color)
	{
		foreColor = color & 0xFFFFFF;
	}

	@Override
	public int getPatternColor()
	{
		return backColor;
	}

	@Override
	public void setPatternColor(int color)
	{
		backColor = color & 0xFFFFFF;
	}
}
