/*
 * Declares the operations on a fill, which can be solid, patterned, gradient, automatic or
 * transparent, with colors passed as ints and the gradient given as a string or as stops.
 */
package app.richtext;

import com.selnotia.enums.GradientStops;

public interface FillFormat {
	public void setGradientString(String s);
	public String getGradientString();
	public GradientStops getGradientStops();
	public int getForegroundColor();
	public int getBackgroundColor();
	public void setSolid(int color);
	public boolean isSolid();
	public boolean isGradient();
	public boolean isAuto();
	/**
	 * A pattern is set in one call that takes the pattern code with both its colors.
	 */
	public void setPattern(int pattern, int fore, int back);
	public boolean isPattern();
	public int getPattern();
	public boolean isTransparent();
	public void setTransparent();
}
