package sheet.core;

/**
 * Thrown when a pivot setting is given an index or value out of range.
 */
public class EGeneric extends SheetException
{
	/**
	 * Constructs with the generic error kind.
	 */
	public EGeneric() { this(eGeneric); }
	/**
	 * Any error kind can be given; the no-argument form uses eGeneric.
	 */
	public EGeneric(final EType eType) { super(eType); }
}
