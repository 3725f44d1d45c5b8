/*
 * Signals pivot table errors as a kind of FormulaException. Each predefined error type pairs
 * PivotResources with a numeric code; the one constructor passes the chosen type straight to
 * FormulaException.
 */
package pivot;

import app.sheet.FormulaException;

import sheet.core.SheetException;

public class PivotTableException extends FormulaException {

    public static final SheetException.EType eTwiceEnteredFieldsAndCalcItems =
            new SheetException.EType(PivotResources.class, 1073741850);
    public static final SheetException.EType eNoCustomTotalsAndCalcItems =
            new SheetException.EType(PivotResources.class, 1073741848);
    public static final SheetException.EType eNoComplexSummariesAndCalcItems =
            new SheetException.EType(PivotResources.class, 1073741849);
    public static final SheetException.EType eInvalidDataSource =
            new SheetException.EType(PivotResources.class, 1073741853);
    public static final SheetException.EType ePageWrapCountInvalid =
            new SheetException.EType(PivotResources.class, 1073741842);
    public static final SheetException.EType eInvalidSourceReference =
            new SheetException.EType(PivotResources.class, 1073741873);

    /**
     * Callers pick one of the constants above, or any other SheetException.EType, as the error
     * type.
     */
    public PivotTableException(SheetException.EType type) {
        super(type);
    }
}
