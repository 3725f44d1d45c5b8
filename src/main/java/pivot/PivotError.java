/*
 * Pivot error type constants, each bound to PivotResources with its own numeric code, and a
 * constructor that wraps one of them in a GenericError.
 */
package pivot;

import sheet.core.GenericError;

import sheet.core.SheetException;

public class PivotError extends GenericError
{
    public static final SheetException.EType eDuplicateItemName;
    public static final SheetException.EType eDuplicateFieldName;
    public static final SheetException.EType eDuplicatePivotRangeName;
    public static final SheetException.EType eCalcName;

    static
    {

        // Built once in the static block when the class loads, so each constant is a single shared
        // instance.
        eDuplicateItemName = new SheetException.EType(PivotResources.class, 0x4000000b);
        eDuplicateFieldName = new SheetException.EType(PivotResources.class, 0x4000000a);
        eDuplicatePivotRangeName = new SheetException.EType(PivotResources.class, 0x40000013);
        eCalcName = new SheetException.EType(PivotResources.class, 0x40000016);
    }

    public PivotError(SheetException.EType code) {
        super(code);
    }
}
