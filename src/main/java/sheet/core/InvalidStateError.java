package sheet.core;

/**
 * Thrown when an object is used in a state that does not allow the operation.
 */
public class InvalidStateError extends StateException
{
	/**
	 * Carries no message; the class itself names the failure.
	 */
	public InvalidStateError()
	{
	}
}
