/*
 * Error type whose default constructor uses its own eGeneric code; any other EType is passed
 * straight to TypedError.
 */
package sheet.core;

public class CodedError extends TypedError
{
	public CodedError()
	{ this(eGeneric); }
	public CodedError(EType t)
	{ super(t); }

	public static final EType eGeneric = new EType(SheetResources.class, 0x40000004, (short) 35);
}
