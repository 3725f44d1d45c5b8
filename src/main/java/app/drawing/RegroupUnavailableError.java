/*
 * Defines a typed error carrying one static EType keyed to DrawingResources, with a constructor
 * that passes the chosen type to TypedError.
 */
package app.drawing;

import sheet.core.SheetException;
import sheet.core.TypedError;

public class RegroupUnavailableError extends TypedError {
    public static final SheetException.EType eRegroupUnavailable = new SheetException.EType(DrawingResources.class, 1073741838);
    public RegroupUnavailableError(SheetException.EType type) {
        super(type);
    }
}
