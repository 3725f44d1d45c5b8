/*
 * Declares the pivot error types, each pairing a numeric code with PivotResources, and wraps one
 * of them in a GenericError.
 */
package pivot;

import sheet.core.GenericError;
import sheet.core.SheetException;

/**
 * Contains error types for exceptions thrown by pivot classes
 */
public class PivotErrors extends GenericError {
    
    public static final SheetException.EType eInvalidItemName =
        new SheetException.EType(PivotResources.class, 1073741837);
    public static final SheetException.EType eInvalidFieldName =
        new SheetException.EType(PivotResources.class, 1073741836);
    public static final SheetException.EType eInvalidPivotRangeName =
        new SheetException.EType(PivotResources.class, 1073741844);

    /**
     * Passes the chosen type straight to GenericError.
     */
    public PivotErrors(SheetException.EType type) { super(type); }

}
