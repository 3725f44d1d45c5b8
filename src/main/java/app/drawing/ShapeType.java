package app.drawing;

import sheet.core.ShortValue;

/**
 * The kind of a shape: autoshape, form control, picture or group (see ShapeTypes).
 */
public final class ShapeType extends ShortValue
{
	/**
	 * The instances for the known kinds are the constants in ShapeTypes.
	 */
	public ShapeType(short value)
	{
		super(value);
	}
}
