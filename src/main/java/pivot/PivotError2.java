/*
 * Error type for pivot operations: the no-argument form uses the generic kind, and one extra kind
 * marks an invalid pivot range.
 */
package pivot;

import sheet.core.SheetException;
import sheet.core.TypedError;

public class PivotError2 extends TypedError {
    public static final SheetException.EType eInvalidPivotRange = new SheetException.EType(PivotResources.class, 1073741866);

    public PivotError2() {
        this(eGeneric);
    }

    public PivotError2(SheetException.EType eType) {
        super(eType);
    }
}
