package sheet.core;

/**
 * Carries a SheetException through code that cannot throw checked exceptions.
 */
public class UncheckedSheetException extends RuntimeException
{
	/**
	 * Keeps the sheet exception as the cause, so a caller can unwrap it with getCause.
	 */
	public UncheckedSheetException(SheetException cause)
	{
		super(cause);
	}

	public UncheckedSheetException(Throwable cause)
	{
		super(cause);
	}

}
