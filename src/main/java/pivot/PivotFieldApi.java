/*
 * Declares the operations a pivot field offers to callers: its name, source name, orientation and
 * position; items by index or by name; calculated items and formulas; summary fields; grouping
 * definitions and ungrouping; page item selection; and settings. The checkCanShow and checkCanAdd
 * methods return nothing and declare SheetException, so a failed check can only be signalled by
 * throwing.
 */
package pivot;

import sheet.core.SheetException;

public abstract interface PivotFieldApi {

	public abstract FieldReference getField();

	/**
	 * Each calculated item has a plain and a Local form, as the formula getters and setters do.
	 */
	public abstract FieldProperties addCalculatedItem(String item, String formula) throws SheetException;


	public abstract FieldProperties addCalculatedItemLocal(String item, String formula) throws SheetException;

	public abstract void checkCanAddCalculatedItem() throws SheetException;

	public abstract void checkCanShowDateGroupDialog() throws SheetException;

	public abstract void checkCanShowFieldSettings() throws SheetException;

	public abstract void checkCanShowItemFilterDlg() throws SheetException;

	public abstract void checkCanShowNumericGroupDialog() throws SheetException;

	public abstract FieldRangeGrouping createFieldGroupDef() throws SheetException;

	public abstract void deleteCalculatedItem(String item) throws SheetException;

	/**
	 * Read with getCalculatedItemCount as the bound.
	 */
	public FieldProperties getCalculatedItem(int index);

	public int getCalculatedItemCount();

	public FieldItemList getDataFieldSettings();

	public FieldRangeGrouping getFieldGroupDef();

	public PivotFieldOptions getFieldSettings();

	public FieldProperties getItem(String itemName);

	/**
	 * Only the index lookup declares SheetException; the name lookup does not.
	 */
	public FieldProperties getItem(int i) throws SheetException;

	public int getItemCount();

	public String getName();

	public PivotRange.EArea getOrientation();

	public FieldProperties getPage()  throws SheetException;

	public FieldProperties[] getPageItems() throws SheetException;

	public int getPosition();

	public DataFieldSettings getSummaryFieldSettings();

	/**
	 * Read with getSummaryCount as the bound.
	 */
	public PivotFieldApi getSummary(int i) throws SheetException;

	public int getSummaryCount();

	public PivotFieldBase getArea();

	public boolean hasCalculatedItem();

	public boolean isDataField();

	public boolean isInner();

	public boolean isNumeric();

	public boolean isSummary();

	public abstract void applyFieldGroupDef(FieldRangeGrouping g) throws SheetException;

	public abstract boolean canAddToArea(PivotFieldContainer d);

	public abstract void hide() throws SheetException;

	public boolean isCalculated();

	public void setName(String n) throws SheetException;

	public abstract boolean isGrouped();

	public abstract String getSourceName();

	public abstract boolean isDeleted();

	public abstract void setFormulaLocal(String f) throws SheetException;

	public abstract void setFormula(String f) throws SheetException;

	public abstract String getFormula();

	public abstract String getFormulaLocal();

	public abstract void setSummaryFieldSettings(DataFieldSettings s) throws SheetException;
	public abstract void setFieldSettings(PivotFieldOptions s) throws SheetException;

	public abstract void setDataFieldSettings(FieldItemList s) throws SheetException;
	/**
	 * The page item can be set by name or by item object.
	 */
	public abstract void setPage(String itemName) throws SheetException;

	public abstract void setPage(FieldProperties item) throws SheetException;

	public abstract void setPosition(int pos) throws SheetException;

	public abstract void ungroup() throws SheetException;
}
