/*
 * Describes where a pivot table sits: a sheet with row and column, a formula, or a cell-reference
 * string in plain or local form. It also carries the source info, the options, and whether the
 * table goes on a new or an existing sheet.
 */
package pivot;

import app.sheet.ResolvableFormula;
import app.sheet.WorkSheet;

import sheet.core.ShortValue;
import sheet.core.SheetException;

public interface PivotTableLocation {
	PivotSource getDataSourceInfo();

	ResolvableFormula getLocationFormula();

	int getLocationColumn();

	WorkSheet getLocationSheet();

	int getLocationRow();

	String getLocation();

	String getLocationLocal();

	ELocationType getLocationType();

	PivotTableOptions getOptions();

	void setLocation(WorkSheet sheet, int row, int col);

	void setLocation(ResolvableFormula f) throws SheetException;

	void setLocation(String cr) throws SheetException;

	void setLocationLocal(String cr) throws SheetException;

	void setLocationType(ELocationType type);

	void setOptions(PivotTableOptions pto);

	public static final class ELocationType extends ShortValue {
		public static final ELocationType eNewSheet = new ELocationType();
		public static final ELocationType eExistingSheet = new ELocationType();
	}
}
