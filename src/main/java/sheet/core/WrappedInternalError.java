/*
 * InternalError that carries another throwable as its cause, returned by getCause.
 */
package sheet.core;

public class WrappedInternalError extends InternalError
{
	private Throwable cause;

	public WrappedInternalError(Throwable cause)
	{	this.cause = cause;
		initCause(cause);
	}

	public Throwable getCause()
	{	return cause;
	}
}
