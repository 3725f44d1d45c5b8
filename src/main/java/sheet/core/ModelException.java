package sheet.core;

/**
 * Thrown when the drawing model cannot take a shape or anchor.
 */
public class ModelException extends SheetException
{
	/**
	 * Constructs with the generic error kind.
	 */
	public ModelException() { this(eGeneric); }
	/**
	 * Passes the error kind on to SheetException unchanged.
	 */
	public ModelException(final EType eType) { super(eType); }
}
