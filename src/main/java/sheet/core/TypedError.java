/*
 * SheetException subtype whose default constructor uses its own eGeneric code. Other ETypes are
 * passed through to SheetException.
 */
package sheet.core;

public class TypedError extends SheetException
{
	public TypedError()
	{ this (eGeneric); }
	public TypedError(EType t)
	{ super(t); }

	public static final EType eGeneric = new EType(SheetResources.class, 0x40000006, (short) 1);
}
