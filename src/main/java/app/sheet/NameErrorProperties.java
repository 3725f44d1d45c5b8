/*
 * Declares two shared error types, invalid sheet name and invalid code name, keyed by resource
 * identifiers; the constructor hands the chosen type to the generic error.
 */
package app.sheet;

import sheet.core.SheetResources;
import sheet.core.GenericError;
import sheet.core.SheetException;

public class NameErrorProperties extends GenericError {
    public static final SheetException.EType
        eInvalidSheetName = new SheetException.EType(SheetResources.class,
            1073741859),
        eInvalidCodeName = new SheetException.EType(SheetResources.class,
            1073741860);

    public NameErrorProperties(SheetException.EType localized) {
        super(localized);
    }
}
