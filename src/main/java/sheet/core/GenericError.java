/*
 * StringException subtype whose default constructor uses eGeneric. A second code,
 * eInvalidDefinedName, shares the same resource class and short value but has a different int
 * code.
 */
package sheet.core;

public class GenericError extends StringException
{
	public GenericError()
	{ this(eGeneric); }
	public GenericError(SheetException.EType t)
	{ super(t); }

	public static final SheetException.EType eGeneric = new SheetException.EType(SheetResources.class, 0x40000029, (short) 31);
	public static final SheetException.EType eInvalidDefinedName = new SheetException.EType(SheetResources.class, 0x40000009, (short) 31);
}
