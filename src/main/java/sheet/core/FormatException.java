/*
 * A sheet exception for formatting failures, defaulting to the generic error type.
 */
package sheet.core;

public class FormatException extends SheetException
{
	public FormatException() { this(eGeneric); }
	public FormatException(final EType eType) { super(eType); }
}
