package pivot;

import app.sheet.CellRegion;

import sheet.core.GenericNumberType;
import sheet.core.SheetException;

/**
 * Public view of one area of a pivot range (page, row, column or data): the fields placed in it,
 * in order, and the cells that hold their labels.
 */
public interface PivotFieldContainer
{
	/**
	 * Each getLock call must be followed by releaseLock, including on paths that throw.
	 */
	public void getLock();

	public void releaseLock();

	/**
	 * Appends the field to this area, moving it out of any area it was in.
	 */
	public void addField(PivotFieldApi field) throws SheetException;

	public PivotFieldApi getField(int index) throws GenericNumberType;

	public int getFieldCount();

	public CellRegion getFieldLabels();
}
