package app.richtext;

import com.selnotia.enums.GradientStops;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ValueComparable;

import java.nio.charset.StandardCharsets;

/**
 * The fill of an element drawn in palette colours: hidden, automatic (the element's default
 * colour), solid, a two-colour pattern or a gradient. It is read and written as a FillFormat and
 * painted through the brush it gives.
 */
public abstract class FillFormatBase extends CopyableBase implements FillFormat
{
	protected boolean visible = true;
	protected boolean auto = true;
	/**
	 * 1 solid, 2 and up the pattern codes.
	 */
	protected int pattern = 1;
	protected int foreColor;
	protected int backColor;
	protected String gradient;

	public FillFormatBase()
	{
	}

	protected FillFormatBase(FillFormatBase source, CopyContext context)
	{
		super(source, context);
	}

	@Override
	public void copy(ValueComparable value, CopyContext context)
	{
		// The value must be a FillFormatBase. All six fields are taken over, including the
		// gradient string.
		FillFormatBase src = (FillFormatBase) value;
		visible = src.visible;
		auto = src.auto;
		pattern = src.pattern;
		foreColor = src.foreColor;
		backColor = src.backColor;
		gradient = src.gradient;
	}

	public boolean equals(FillFormatBase other)
	{
		// Gradients are compared by value, and two null gradients are equal.
		return other != null && visible == other.visible && auto == other.auto && pattern == other.pattern
				&& foreColor == other.foreColor && backColor == other.backColor
				&& (gradient == null ? other.gradient == null : gradient.equals(other.gradient));
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isAuto()
	{
		// A hidden fill is never automatic, whatever the auto flag holds.
		return visible && auto;
	}

	/**
	 * An automatic fill is shown, in the element's default colour.
	 */
	public void setAuto(boolean auto)
	{
		// Turning auto off keeps the visibility and gradient as they are.
		this.auto = auto;
		if (auto)
		{
			visible = true;
			gradient = null;
		}
	}

	/**
	 * The brush to fill with; an automatic fill is solid in the given default colour index.
	 */
	public Brush getBrush(int autoColorIndex)
	{
		// Hidden, automatic and explicit settings are checked in that order. A hidden fill gives
		// pattern 0.
		if (!visible)
			return new SolidBrush(0, 0, 0);
		if (auto)
			return new SolidBrush(1, autoColorIndex, autoColorIndex);
		return new SolidBrush(pattern, foreColor, backColor);
	}

	/**
	 * This fill, to read and write through FillFormat.
	 */
	public FillFormat getRWFill()
	{
		return this;
	}

	//
	// FillFormat
	//

	public void setGradientString(String s)
	{
		gradient = s;
		if (s != null)
		{
			// Passing null clears the gradient but leaves the visibility and auto flag unchanged.
			visible = true;
			auto = false;
		}
	}

	public String getGradientString()
	{
		return gradient;
	}

	public GradientStops getGradientStops()
	{
		// ISO-8859-1 turns each character from 0 to 255 into one byte of the same value.
		return gradient == null ? null : new GradientStops(gradient.getBytes(StandardCharsets.ISO_8859_1));
	}

	public int getForegroundColor()
	{
		return foreColor;
	}

	public int getBackgroundColor()
	{
		return backColor;
	}

	public void setSolid(int color)
	{
		// The background colour is kept.
		setPattern(1, color, backColor);
	}

	public boolean isSolid()
	{
		return visible && !auto && gradient == null && pattern == 1;
	}

	public boolean isGradient()
	{
		return visible && gradient != null;
	}

	public void setPattern(int pattern, int fore, int back)
	{
		this.pattern = pattern;
		foreColor = fore;
		backColor = back;
		visible = true;
		auto = false;
		gradient = null;
	}

	public boolean isPattern()
	{
		return visible && !auto && gradient == null && pattern > 1;
	}

	public int getPattern()
	{
		// A hidden fill reports pattern 0, but the stored pattern is kept.
		return visible ? pattern : 0;
	}

	public boolean isTransparent()
	{
		return !visible;
	}

	public void setTransparent()
	{
		// Only visibility changes, so showing the fill again restores its previous settings.
		visible = false;
	}
}
