package sheet.core;

/**
 * Thrown when the user cancels an operation that asked for confirmation.
 */
public class AbortException extends SheetException
{
	/**
	 * Constructs with the generic error kind.
	 */
	public AbortException() { this(eGeneric); }
	/**
	 * Passes the error kind on to SheetException; the no-argument form uses eGeneric.
	 */
	public AbortException(final EType eType) { super(eType); }
}
