package app.drawing;

import app.richtext.FillFormat;
import app.richtext.LineFormat;

/**
 * The fill, line and shadow of a shape, as written to a shape properties element.
 */
public interface ShapeProperties
{
	/**
	 * The used flags tell whether the fill and line are written at all.
	 */
	boolean isFillUsed();

	boolean isLineUsed();

	FillFormat getFill();

	LineFormat getPen();

	boolean isDefaultFormat();

	boolean isShadow();

	void setShadow(boolean shadow);
}
