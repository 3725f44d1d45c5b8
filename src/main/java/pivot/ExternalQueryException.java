/*
 * Exception for a failed external query in pivot code, carrying a shared error type constant, a
 * message and a cause.
 */
package pivot;

import app.sheet.ReferenceException;

import sheet.core.SheetException;

public class ExternalQueryException extends ReferenceException {
	public static final SheetException.EType eExternalQueryFailed = new SheetException.EType(PivotResources.class, 0x4000001E);

	public ExternalQueryException(SheetException.EType type, String message, Throwable cause) {
		super(type, message, cause);
	}
}
