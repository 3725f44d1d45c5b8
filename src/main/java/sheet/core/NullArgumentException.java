package sheet.core;

/**
 * Thrown when a required argument is null.
 */
public class NullArgumentException extends IllegalArgumentException
{
	public NullArgumentException()
	{
	}

	/**
	 * The message is just the argument name, with no further text.
	 */
	public NullArgumentException(String argumentName)
	{
		super(argumentName);
	}
}
