/*
 * A sheet exception for string failures; the no-argument constructor uses the eGeneric declared
 * here.
 */
package sheet.core;

public class StringException extends SheetException
{
	public final static EType eGeneric = new EType(SheetResources.class, 0x40000000, (short)2);
	public final static EType eStringTooLong = new EType(SheetResources.class, 0x40000001, (short)25);

	public StringException() { this(eGeneric); }
	public StringException(final EType eType) { super(eType); }
}
