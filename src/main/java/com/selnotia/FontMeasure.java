package com.selnotia;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.TextMeasurer;

import java.awt.FontMetrics;

/**
 * Measures text in AWT fonts, without a device context: the font is taken at its device size
 * for the resolution and scale given, from the view's font cache.
 */
public class FontMeasure extends TextMeasurer
{
	private SwingComponentView view;
	private FontMetrics metrics;

	public FontMeasure(SwingComponentView view)
	{
		super(view.getGroup());
		this.view = view;
	}

	/**
	 * A null dc measures at fontResolution; the height in twips is scaled by scale percent.
	 */
	@Override
	public void setFont(Font f, DeviceContext dc, int scale, int fontResolution)
	{
		currentFont = f;
		this.fontScale = scale;
		this.fontResolution = fontResolution;
		// Twips to pixels: height times resolution times scale percent over 1440. For example, 240
		// twips at 96 dpi and 100 percent gives 16.
		int size = SwingComponentView.round(f.m_nHeight * fontResolution * scale / 100, 1440);
		// At least one pixel, so a tiny font still has metrics.
		if (size < 1)
			size = 1;
		// A font without a name is measured as sans serif.
		String name = f.m_name != null ? f.m_name : java.awt.Font.SANS_SERIF;
		metrics = FontCache.getInstance(view.getGroup()).getCachedFont(name, size, f.m_bBold, f.m_bItalic).metrics;
		ascent = metrics.getMaxAscent();
		descent = metrics.getMaxDescent();
		// Height includes the leading, as in RenderContext.getTextHeight.
		height = ascent + descent + metrics.getLeading();
	}

	@Override
	public int width(char c)
	{
		return metrics.charWidth(c);
	}

	@Override
	public int width(char[] c, int offset, int length)
	{
		return metrics.charsWidth(c, offset, length);
	}

	@Override
	public boolean canRotateText()
	{
		return true;
	}
}
