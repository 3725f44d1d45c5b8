/*
 * Defines a fault for invalid references, with four error-type constants, each tied to a message
 * identifier in SheetResources. Its constructors pass an error type to GenericFault, optionally
 * with a message and a cause.
 */
package app.sheet;

import sheet.core.SheetResources;
import sheet.core.GenericFault;
import sheet.core.SheetException;

public class ReferenceException extends GenericFault {
    // row field name missing in reference
    public static final SheetException.EType eMissingRowFieldName = new SheetException.EType(SheetResources.class,
                                                       1073741862);

    // column field name missing in reference
    public static final SheetException.EType eMissingColumnFieldName = new SheetException.EType(SheetResources.class,
                                                        1073741863);
    // reference does not have a single row/column
    public static final SheetException.EType eNoSingleRowColumnSource =  new SheetException.EType(SheetResources.class,
                                                           1073741861);
    // source reference is invalid
    public static final SheetException.EType eInvalidSourceReference = new SheetException.EType(SheetResources.class,
                                                      1073741864);
    /**
     * Carries only the error type, such as one of the constants above.
     */
    public ReferenceException(SheetException.EType ID) {
        super(ID);
    }

    /**
     * Hands the message and underlying cause to GenericFault unchanged, along with the error type.
     */
    public ReferenceException(SheetException.EType ID, String message, Throwable cause) {
        super(ID, message, cause);
    }    
}
