/*
 * Settings record for a pivot field: get and set pairs for its type, data-only, label-only, grand
 * total, cache index, outline and collapsed-subtotal flags, axis, field, offset range and
 * position. It also owns a list of references, each created by addReference from a type and a
 * grouping flag, then counted and fetched by index.
 */
package pivot;

import app.sheet.CellRange2;

public interface PivotFieldSettings
{
	public void setType(int nVal);
	public int getType();
	public void setIsDataOnly(boolean bVal);
	public boolean isDataOnly();
	public void setIsLabelOnly(boolean bVal);
	public boolean isLabelOnly();
	public void setIsRowGrandTotal(boolean bVal);
	public boolean isRowGrandTotal();
	public void setIsColumnGrandTotal(boolean bVal);
	public boolean isColumnGrandTotal();
	public void setIsCacheIndex(boolean bVal);
	public boolean isCacheIndex();
	public void setIsOutline(boolean bVal);
	public boolean isOutline();
	public void setCollapsedLevelsAreSubtotals(boolean bVal);
	public boolean collapsedLevelsAreSubtotals();
	public void setAxis(int nVal);
	public int getAxis();
	public void setField(int nVal);
	public int getField();
	public void setOffset(CellRange2 offset);
	public CellRange2 getOffset();
	public void setFieldPosition(int nVal);
	public int getFieldPosition();
	public int getReferenceCount();
	public PivotFieldReference addReference(int nType, boolean bGrouping);
	public PivotFieldReference getReference(int ndx);
}
