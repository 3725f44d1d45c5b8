/*
 * A sheet exception for printing failures, with its own error types, each tied to a resource entry
 * by code and index.
 */
package sheet.core;

public class PrintException extends SheetException
{
	public PrintException() { this(eGeneric); }
	public PrintException(final EType eType) { super(eType); }
	public PrintException(final Throwable t) { super(t); }

	public  static final EType eGeneric = new EType(SheetResources.class, 0x40000022, (short)24);
	public  static final EType eMarginsDontFit = new EType(SheetResources.class, 0x40000020, (short)22);
	public  static final EType eNothingToPrint = new EType(SheetResources.class, 0x4000001F, (short)21);
}
