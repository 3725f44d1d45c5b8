package sheet.core;

/**
 * Thrown when a setting cannot be applied to a list of items.
 */
public class EList extends SheetException
{
	/**
	 * Constructs with the generic error kind.
	 */
	public EList() { this(eGeneric); }
	/**
	 * Any error kind can be given; the no-argument form uses eGeneric.
	 */
	public EList(final EType eType) { super(eType); }
}
