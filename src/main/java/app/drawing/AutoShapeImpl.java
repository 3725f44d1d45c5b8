package app.drawing;

import sheet.core.ShortValue;

/**
 * An autoshape kind, carrying the shape code the drawing stores (for example 1 for a rectangle).
 */
public final class AutoShapeImpl extends ShortValue
{
	/**
	 * The code is kept as given, with no range check here.
	 */
	public AutoShapeImpl(short value)
	{
		super(value);
	}
}
