package pivot;

import sheet.core.SheetException;

/**
 * View of a pivot table with its active cell, selection and field.
 */
public
interface PivotView {

	/**
	 * Returns the pivot range definition.
	 */
	PivotTableLocation getPivotRangeDef();

	/**
	 * Refreshes the view of the given pivot table.
	 */
	void refresh(PivotRange pivotTable) throws SheetException;

	/**
	 * Sets the selection.
	 */
	void setSelection(PivotSelectionApi where) throws SheetException;

	/**
	 * Returns the active cell.
	 */
	PivotSelectionApi getActiveCell() throws SheetException;

	/**
	 * Returns the active cell, using the given selection.
	 */
	PivotSelectionApi getActiveCell(PivotSelectionApi mustExist) throws SheetException;

	/**
	 * Applies the given pivot range definition.
	 */
	PivotRange applyPivotRangeDef(PivotTableLocation pivotRangeDef) throws SheetException;

	/**
	 * Returns the active pivot range.
	 */
	PivotRange getActivePivotRange();

	/**
	 * Returns the selected range.
	 */
	PivotSelectionApi getSelectedRange();

	/**
	 * Returns the selected range, using the given selection.
	 */
	PivotSelectionApi getSelectedRange(PivotSelectionApi mustExist);

	/**
	 * Checks if a field label is active.
	 */
	boolean isFieldLabelActive();

	/**
	 * Returns the active field.
	 */
	PivotFieldApi getActiveField();

}
