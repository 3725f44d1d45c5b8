package sheet.core;

/**
 * Carries a SheetException through code that cannot throw checked exceptions.
 */
public class UncheckedSheetException extends RuntimeException
{
	public UncheckedSheetException(SheetException cause)
	{
		super(cause);
	}

	public UncheckedSheetException(Throwable cause)
	{
		super(cause);
	}

	/** The SheetException carried, or null when the cause is of another kind. */
	public SheetException getSheetException()
	{
		return getCause() instanceof SheetException ? (SheetException) getCause() : null;
	}
}
