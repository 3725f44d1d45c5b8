package pivot;

import app.sheet.CellRange2;

/**
 * One pivotArea of a pivot range: the part of the table a format or other rule applies to. It
 * holds the area's type and flags, the axis and field it is tied to, an optional cell offset and
 * the field references that pick items.
 */
public class PivotArea implements PivotFieldSettings
{
	private int type;
	private boolean dataOnly;
	private boolean labelOnly;
	private boolean rowGrandTotal;
	private boolean columnGrandTotal;
	private boolean cacheIndex;
	private boolean outline;
	private boolean collapsedLevelsAreSubtotals;
	private int axis;
	private int field;
	private CellRange2 offset;
	private int fieldPosition;
	/**
	 * Kept in insertion order, so getReference(i) returns the i-th reference added.
	 */
	private final java.util.ArrayList<Reference> references = new java.util.ArrayList<Reference>();

	public PivotArea()
	{
		// An area starts as a normal (code 6), outlined area on no field.
		type = 6;
		outline = true;
		field = -1;
		axis = -1;
	}

	public void setType(int nVal) { type = nVal; }
	public int getType() { return type; }
	public void setIsDataOnly(boolean bVal) { dataOnly = bVal; }
	public boolean isDataOnly() { return dataOnly; }
	public void setIsLabelOnly(boolean bVal) { labelOnly = bVal; }
	public boolean isLabelOnly() { return labelOnly; }
	public void setIsRowGrandTotal(boolean bVal) { rowGrandTotal = bVal; }
	public boolean isRowGrandTotal() { return rowGrandTotal; }
	public void setIsColumnGrandTotal(boolean bVal) { columnGrandTotal = bVal; }
	public boolean isColumnGrandTotal() { return columnGrandTotal; }
	public void setIsCacheIndex(boolean bVal) { cacheIndex = bVal; }
	public boolean isCacheIndex() { return cacheIndex; }
	public void setIsOutline(boolean bVal) { outline = bVal; }
	public boolean isOutline() { return outline; }
	public void setCollapsedLevelsAreSubtotals(boolean bVal) { collapsedLevelsAreSubtotals = bVal; }
	public boolean collapsedLevelsAreSubtotals() { return collapsedLevelsAreSubtotals; }
	public void setAxis(int nVal) { axis = nVal; }
	public int getAxis() { return axis; }
	public void setField(int nVal) { field = nVal; }
	public int getField() { return field; }
	public void setOffset(CellRange2 offset) { this.offset = offset; }
	public CellRange2 getOffset() { return offset; }
	public void setFieldPosition(int nVal) { fieldPosition = nVal; }
	public int getFieldPosition() { return fieldPosition; }

	public int getReferenceCount()
	{
		return references.size();
	}

	/**
	 * nType becomes the reference's field and bGrouping its selected flag.
	 */
	public PivotFieldReference addReference(int nType, boolean bGrouping)
	{
		Reference reference = new Reference(nType, bGrouping);
		references.add(reference);
		return reference;
	}

	public PivotFieldReference getReference(int ndx)
	{
		// ndx must be from 0 to getReferenceCount() - 1, or ArrayList throws
		// IndexOutOfBoundsException.
		return references.get(ndx);
	}

	/**
	 * A field of the area with the indexes of the items it selects.
	 */
	static class Reference implements PivotFieldReference
	{
		private final int field;
		private final boolean selected;
		/**
		 * The capacity may exceed indexCount; only the first indexCount entries are item indexes.
		 */
		private int[] indexes = new int[0];
		private int indexCount;
		private int applyFlags;

		Reference(int field, boolean selected)
		{
			this.field = field;
			this.selected = selected;
		}

		public int getField() { return field; }

		public boolean isSelected() { return selected; }

		public int getCacheIndex(int nVal)
		{
			// Checked against indexCount, not the array length, so reserved but unfilled slots are
			// out of range.
			if (nVal < 0 || nVal >= indexCount)
				throw new IndexOutOfBoundsException(Integer.toString(nVal));
			return indexes[nVal];
		}

		/**
		 * Appends an item index.
		 */
		public void setCacheIndex(int nVal)
		{
			// Grows by doubling from a minimum of 4: the 1st, 5th and 9th appends resize to 4, 8
			// and 16 slots.
			if (indexCount == indexes.length)
				indexes = java.util.Arrays.copyOf(indexes, Math.max(4, indexCount * 2));
			indexes[indexCount++] = nVal;
		}

		/**
		 * Drops the item indexes and makes room for the given number of them; a negative count
		 * only drops them.
		 */
		public void setItemIndexCount(int nVal)
		{
			// Later appends fill the reserved slots before growing again; a count of 0 leaves no
			// room, so the next append grows to 4.
			indexes = new int[Math.max(nVal, 0)];
			indexCount = 0;
		}

		public int getItemIndexCount() { return indexCount; }

		public void setApplyFlags(int nVal) { applyFlags = nVal; }

		public int getApplyFlags() { return applyFlags; }
	}
}
