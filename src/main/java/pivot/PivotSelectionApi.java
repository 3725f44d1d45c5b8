package pivot;

import app.sheet.WorkSheet;

import sheet.core.EncryptionException;
import sheet.core.ShortValue;
import sheet.core.SheetException;

/**
 * Operations on a pivot selection: moving, grouping, showing or hiding detail, and queries about
 * what the selection holds.
 */
public interface PivotSelectionApi {
	/**
	 * Each constant is a distinct instance, so constants are compared by identity.
	 */
	final class EMoveType extends ShortValue {
		/**
		 * The four commands that move takes and canMove checks.
		 */
		public static final EMoveType eToBeginning = new EMoveType();

		public static final EMoveType eToPrevious = new EMoveType();

		public static final EMoveType eToNext = new EMoveType();

		public static final EMoveType eToEnd = new EMoveType();
	}

	/**
	 * Returns the items of the given field and declares the same exceptions as getField.
	 */
	FieldProperties[] getItems(PivotFieldApi field) throws PivotException2,
            SheetException;

	void group(PivotFieldApi field) throws PivotUpdateException, PivotException2,
            SheetException;

	void move(EMoveType moveCommand, PivotFieldApi moveField)
			throws EncryptionException, PivotException, PivotUpdateException,
			PivotException2, SheetException;

	/**
	 * None of the boolean queries here declare exceptions.
	 */
	boolean isPivotSelection();

	/**
	 * Takes the same command and field as move, but declares neither EncryptionException nor
	 * PivotException2.
	 */
	boolean canMove(EMoveType command, PivotFieldApi field)
			throws PivotUpdateException, SheetException;

	void showDetail(PivotFieldApi field) throws PivotUpdateException,
			PivotException2, SheetException;

	/**
	 * Whether detail can be shown or hidden for the given row span.
	 */
	boolean canShowHideDetail(int firstRow, int lastRow);

	boolean containsDataLine();

	/**
	 * Return true if the selection is entirely pivot label area.
	 */
	boolean isPivotLabelSelection();

	boolean containsGrandTotal();

	boolean containsSubtotal();

	void ungroup(PivotFieldApi field) throws PivotUpdateException,
			PivotException2, SheetException;

	void hide() throws EncryptionException, PivotUpdateException,
			PivotException2, SheetException;

	/**
	 * Only this and move declare both EncryptionException and PivotException.
	 */
	void showInnerDetail(PivotFieldApi field, PivotFieldApi innerField)
			throws EncryptionException, PivotException, PivotUpdateException,
			PivotException2, SheetException;

	void hideDetail(PivotFieldApi field) throws PivotUpdateException,
			PivotException2, SheetException;

	/**
	 * Creates and returns a worksheet; the two int arguments give where it is inserted.
	 */
	WorkSheet showDetail(int insertBetween, int insertAfter)
			throws PivotUpdateException, PivotException2, SheetException;

	/** 
	 * Controls whether the pivot selection is actually a pivot data selection or
	 * a pivot labels selection.
	 *  
	 * @param isDataSel If true we are changing to a pivot data selection, if 
	 * false we are changing to a pivot label selection.
	 * @throws PivotException2 On error.
	 */
	void setPivotSelectionType(boolean isDataSel, boolean sendSelectionChange)
	        throws PivotException2;

	/**
	 * Returns true if the whole of the selection is pivot data and this is a
	 * pivot data selection.
	 */
	boolean isPivotDataSelection();
	
	boolean containsFieldTitle() ;
	
	boolean containsBlankLine() ;
	
	PivotFieldApi getField() throws PivotException2, SheetException ;
}
