/*
 * Exception raised for pivot field operations that are refused, carrying one of seven error types
 * declared here; each type pairs PivotResources with its own numeric id.
 */
package pivot;

import app.sheet.PasteError;
import sheet.core.SheetException;

public class PivotException2 extends PasteError
{
	public static final SheetException.EType eNoMultipleFields = new SheetException.EType(PivotResources.class, 1073741851);
	public static final SheetException.EType eFieldRequired = new SheetException.EType(PivotResources.class, 1073741852);
	public static final SheetException.EType eCannotGroup = new SheetException.EType(PivotResources.class, 1073741855);
	public static final SheetException.EType eCannotUngroup = new SheetException.EType(PivotResources.class, 1073741856);
	public static final SheetException.EType eCannotShowHideDetail = new SheetException.EType(PivotResources.class, 1073741857);
	public static final SheetException.EType eCannotReorder = new SheetException.EType(PivotResources.class, 1073741858);
	public static final SheetException.EType eCannotHide = new SheetException.EType(PivotResources.class, 1073741859);

	/**
	 * Passes the given type, one of those above or any other, straight to PasteError.
	 */
	public PivotException2(SheetException.EType type) 	{ super(type); }
}
