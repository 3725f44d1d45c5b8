package sheet.core;

/**
 * Thrown when a pivot item reference cannot be parsed.
 */
public class EParsePI extends SheetException
{
	/**
	 * Constructs with the generic error kind.
	 */
	public EParsePI() { this(eGeneric); }
	public EParsePI(final EType eType) { super(eType); }
}
