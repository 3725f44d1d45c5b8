package sheet.core;

/**
 * Error kinds shared by the editing operations.
 */
public final class ErrorCodes
{
	/**
	 * This is the same instance as SheetException.eGeneric, so identity comparison matches either
	 * name.
	 */
	public static final SheetException.EType eGeneric = SheetException.eGeneric;

	private ErrorCodes()
	{
	}
}
