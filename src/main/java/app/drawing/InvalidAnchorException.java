package app.drawing;

import sheet.core.SheetException;

/**
 * Thrown when an anchor does not give a valid place for a shape.
 */
public class InvalidAnchorException extends SheetException
{
	public InvalidAnchorException()
	{
		// Uses the generic error code; there is no message of its own.
		super(eGeneric);
	}
}
