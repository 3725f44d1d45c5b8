package sheet.core;

/**
 * Thrown when a file record holds data that cannot be read.
 */
public class RecordException extends FileException
{
	/**
	 * Constructs with the generic error kind.
	 */
	public RecordException() { this(eGeneric); }
	public RecordException(final EType eType) { super(eType); }
}
