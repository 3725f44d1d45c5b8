/*
 * Base for one area of a pivot range: it keeps the ordered field references placed in that area,
 * plus a clear rectangle, a selection rectangle and a cell region that subclasses fill while
 * laying out. Field moves go through insertField, which takes the field out of its previous area
 * or reorders it within this one, then marks the whole range changed. Subclasses supply layout,
 * hit tests and refresh, while the nested API class exposes the field list to outside callers
 * under the range's lock; getAPI and fromAPI convert between the two views.
 */
package pivot;

import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.CellEntry;
import app.sheet.ComboShape;
import app.sheet.Sheet;
import app.sheet.Workbook;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.DstCopyable;
import sheet.core.GenericNumberType;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public abstract class PivotFieldBase extends DstCopyable
{
	/**
	 * One shared buffer handed out by getScratchArea; a later call wipes what an earlier caller
	 * wrote.
	 */
	private final transient MutableText scratchArea = new MutableText();
	private final transient MutableText caption;
	/**
	 * Both rectangles start with every bound at -1 and return to that in resetSelection.
	 */
	private final transient CellRange2 clearArea = new CellRange2(-1,-1,-1,-1);
	private final transient CellRange2 selectionArea = new CellRange2(-1,-1,-1,-1);
	private final transient CellRegion region;

	private final PivotRangeImpl pivotRange;
	private final FieldReference.Array fields = new FieldReference.Array();
	private transient API api;
//////////////////////////////////////////////////////////////////////////////////////

	protected static class LayoutInfo extends CopyableBase
	{
		/**
		 * Holds a selection rectangle with its enabled, page, level and flag settings for one
		 * layout.
		 */
		private final CellRange2 selectionCopy = new CellRange2();
		private final boolean enabled;
		private final int showPages;
		private final int firstIndex;
		private final int secondIndex;
		private final boolean flagged;

		/**
		 * Layout records refuse the copy framework: both copy entry points throw
		 * UnsupportedOperationException.
		 */
		@Override public final ResettableCopyable newInstance(CopyContext cc) 	{ throw new UnsupportedOperationException(); }
		@Override public final void copy(ValueComparable src, CopyContext cc) 	{ throw new UnsupportedOperationException(); }

//////////////////////////////////////////////////////////////////////////////////////

		protected CellRange2 getSelectionCopy() 	{ return selectionCopy; }
		protected boolean isFlagged() 	{ return flagged; }

		LayoutInfo(boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
		{
			this.enabled = enabled;
			this.showPages = showPages;
			this.firstIndex = rowLevel;
			this.secondIndex = colLevel;
			this.flagged = flagged;
		}

		LayoutInfo(int minRow, int minCol, int maxRow, int maxCol, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
		{
			this(enabled, showPages, rowLevel, colLevel, flagged);
			// Sets the rectangle from bounds; the next constructor copies it from an existing
			// range instead.
			selectionCopy.set(minRow,minCol,maxRow,maxCol);
		}

		LayoutInfo(CellRange2 selectionCopy, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
		{
			this(enabled, showPages, rowLevel, colLevel, flagged);
			this.selectionCopy.copy(selectionCopy);
		}
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected void resetSelection() throws SheetException
	{
		clearArea.set(-1,-1,-1,-1);
		selectionArea.set(-1,-1,-1,-1);
		region.clearAreas();
	}
//////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void sharedCopy(ValueComparable src, CopyContext cc)
	{
		PivotFieldBase srcField = (PivotFieldBase)src;
		super.sharedCopy(src, cc);
		fields.shallowCopy(srcField.fields,cc);
	}
//////////////////////////////////////////////////////////////////////////////////////

	PivotFieldBase(PivotRangeImpl pivotRange, int id)
	{
		this.pivotRange = pivotRange;
		// The caption text comes from the book group's resources by id, and the region is tied to
		// the range's sheet.
		PivotResources res = PivotResources.getResources(pivotRange.getBookGroup());
		String str = res.getString(id);
		this.caption = new MutableText(str);
		region = new CellRegion(this.pivotRange.getSheet());
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected abstract LayoutInfo getLayoutInfo(int index);
	protected abstract int getLayoutCount();

	protected LayoutInfo newLayoutInfo(CellRange2 selectionCopy, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
	{
		return new LayoutInfo(selectionCopy, enabled, showPages, rowLevel, colLevel, flagged);
	}

	protected LayoutInfo newLayoutInfo(int minRow, int minCol, int maxRow, int maxCol, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
	{
		return new LayoutInfo(minRow, minCol, maxRow, maxCol, enabled, showPages, rowLevel, colLevel, flagged);
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected abstract void applyArea(PivotSelection oldSelection, CellArea area);
//////////////////////////////////////////////////////////////////////////////////////

	protected final PivotRangeImpl getSheetContext() 	{ return pivotRange; }
	protected Workbook getBook2() 	{ return pivotRange.getBook(); }
	protected Sheet getSheet5() 			{ return pivotRange.getSheet(); }

	protected final MutableText getHeaderStrings()
	{
		return caption;
	}

	protected final MutableText getScratchArea()
	{
		// Cleared before being returned, so each caller starts from empty text.
		scratchArea.clear();
		return scratchArea;
	}
//////////////////////////////////////////////////////////////////////////////////////
	protected void preallocateFields(int count) { fields.preAllocate(count); }

	protected int findItemIndex()
	{
		// Position of the range's data field in this area, as found in the field list.
		return fields.find(getSheetContext().getDataField2());
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected FieldReference getItem(int ndx)
	{
		return getField(ndx);
	}

	protected int indexOf(FieldReference fr)
	{
		return indexOfField(fr);
	}

	protected FieldReference getItemAt(int ndx)
	{
		return getField(ndx);
	}

	protected Workbook getBook()
	{
		return pivotRange.getBook();
	}

	protected int getCount()
	{
		return getItemCount2();
	}

	protected int getFieldCount()
	{
		return getItemCount2();
	}

	protected Sheet getSheet()
	{
		return pivotRange.getSheet();
	}

	protected FieldReference getField(int ndx)
	{
		// Indexes at or past the end give null instead of throwing.
		return ndx < fields.getSize() ? fields.getItemAt(ndx) : null;
	}
	protected abstract FieldReference createField(int areaType, int position);

	protected void addField(FieldReference fr) throws SheetException
	{
		fields.add(fr);
	}

	protected void insertField(PivotFieldBase oldParent, FieldReference fr, int ndx, boolean recalcTotals) throws SheetException
	{
		// Out-of-range positions, -1 included, append at the end.
		if (ndx > fields.getSize() || ndx < 0) ndx = fields.getSize();

		PivotFieldBase oldArea = fr.getArea2();

		PivotRangeImpl sc = getSheetContext();
		// A field used by any calculated item cannot be placed; the check runs only while the
		// cache holds calculated items.
		if (sc.getCache().getCalculatedItemCount() > 0)
		{
			int i;
			for (i = 0; i < sc.getCalculatedItems().size(); i++)
				if (fr == sc.getCalculatedItems().get(i).getField())
					throw new PivotTableException(PivotTableException.eTwiceEnteredFieldsAndCalcItems);
		}

		// The field comes from elsewhere: it leaves the given old parent, or else its current area
		// unless this area reports selection locked, and is then inserted at ndx.
		if (oldParent != this && (oldParent != null || oldArea != this))
		{
			if (oldParent != null)
				oldParent.removeField(fr,false);
			else if (oldArea != null && !isSelectionLocked())
				oldArea.removeField(fr,false);
			fields.insert(fr,ndx);
		}
		else
		{
			int oldIndex = indexOfField(fr);
			// Positions counted before the removal shift by one. Example: in [A,B,C], moving A to
			// 2 gives ndx 1; removal leaves [B,C] and insertion gives [B,A,C].
			if (ndx > oldIndex) ndx--; // account for remove

			if (oldIndex != ndx)
			{
				fields.remove(fr);
				fields.insert(fr,ndx);
			}
		}

		// onDelete runs only when totals are to be recalculated; the range is marked changed in
		// every case.
		if (recalcTotals) fr.onDelete();
		sc.markAllChanged();
	}

	protected final void insertField(PivotFieldBase oldParent, FieldReference fr, int ndx) throws SheetException
	{
		insertField(oldParent, fr, ndx, true);
	}

	protected void removeField(FieldReference fr, boolean recalcTotals) throws SheetException
	{
		fields.remove(fr);
		// The field's shape is removed along with the entry, before any recalculation.
		fr.removeShape();
		if (recalcTotals) fr.onDelete();
	}

	protected final void removeField(FieldReference fr) throws SheetException
	{
		removeField(fr,true);
	}

	protected void removeAllFields() throws SheetException
	{
		int ndx = getItemCount2();
		// Works from the last field backward so each removal leaves the indexes still to visit
		// unchanged.
		while (--ndx >= 0)
			removeField(fields.getItemAt(ndx),true);
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected int indexOfField(FieldReference fr)
	{
		return fields.find(fr);
	}

	protected int getLastItemIndex()
	{
		return fields.getLast();
	}

	protected void resetItemIndexes() { fields.setNewIndexToIdentity(); }
//////////////////////////////////////////////////////////////////////////////////////

	protected int getItemCount2() 	{ return fields.getSize(); }
//////////////////////////////////////////////////////////////////////////////////////

	protected boolean isSelectionLocked() 	{ return false; }

	protected boolean isItemAllowed(PivotField3 srcField, PivotItem2 item)
	{
		// Visible items are always allowed; hidden ones only if they carry a filter.
		return !item.isHidden() || item.hasFilter();
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected abstract short getFieldType();
//////////////////////////////////////////////////////////////////////////////////////////////////

	protected PivotViewListener createViewListener(ComboShape.View skimVidget)
	{
		PivotViewListener skimListener = null;
		int ndx = getItemCount2();
		// Scans from the last field for the one whose shape is the view's combo box; null when no
		// field owns it.
		while (--ndx >= 0)
		{
			FieldReference field = getField(ndx);
			if (field.getShape() == skimVidget.m_comboBox)
			{
				skimListener = new PivotViewListener(field.getFieldAPI(), skimVidget);
				break;
			}
		}
		return skimListener;
	}
//////////////////////////////////////////////////////////////////////////////////////////////////

	protected abstract void refresh();
//////////////////////////////////////////////////////////////////////////////////////////////////

	protected CellRange2 getClearArea() { return clearArea; }

	protected void setClearArea(int minRow, int minCol, int maxRow, int maxCol)
	{
		clearArea.set(minRow,minCol,maxRow,maxCol);
	}

	public CellRange2 getSelectionArea() { return selectionArea; }

	protected void setSelectionArea(int minRow, int minCol, int maxRow, int maxCol)
	{
		selectionArea.set(minRow,minCol,maxRow,maxCol);
	}

	protected boolean isClearCell(int row, int col)
	{
		CellRange2 xc = getClearArea();
		return xc.contains(row,col);
	}

	protected boolean intersectsSelection(CellArea area)
	{
		CellRange2 selectionArea = getSelectionArea();
		return selectionArea.intersects(area);
	}

	/**
	 * The field whose cells hold the given cell, or null.
	 */
	protected abstract FieldReference getFieldAt(int row, int col);

	protected boolean containsCell(int row, int col)
	{
		return isSelected(row, col);
	}

	/**
	 * Moves a field from its area to the given position of this one.
	 */
	protected void moveField(PivotFieldBase oldParent, FieldReference fr, int ndx) throws SheetException
	{
		insertField(oldParent, fr, ndx);
	}

	// The names the table and the page area use for the setters of the rectangles, the region
	// and the layouts above.

	protected void setHeaderBounds(int minRow, int minCol, int maxRow, int maxCol)
	{
		// setHeaderBounds and setExtent both write the clear area, while setDataBounds writes the
		// selection area.
		setClearArea(minRow, minCol, maxRow, maxCol);
	}

	protected void setExtent(int minRow, int minCol, int maxRow, int maxCol)
	{
		setClearArea(minRow, minCol, maxRow, maxCol);
	}

	protected void setDataBounds(int minRow, int minCol, int maxRow, int maxCol)
	{
		setSelectionArea(minRow, minCol, maxRow, maxCol);
	}

	protected void fillItemCell(int row, int col)
	{
		// fillItemCell and setTitleCell both add the cell to the region that isInRegion tests.
		addRegionCell(row, col);
	}

	protected void setTitleCell(int row, int col)
	{
		addRegionCell(row, col);
	}

	protected LayoutInfo createLayoutInfo(CellRange2 selectionCopy, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
	{
		return newLayoutInfo(selectionCopy, enabled, showPages, rowLevel, colLevel, flagged);
	}

	protected LayoutInfo createLayout(CellRange2 selectionCopy, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
	{
		return newLayoutInfo(selectionCopy, enabled, showPages, rowLevel, colLevel, flagged);
	}

	protected LayoutInfo createRangeLayout(int minRow, int minCol, int maxRow, int maxCol, boolean enabled, int showPages, int rowLevel, int colLevel, boolean flagged)
	{
		return newLayoutInfo(minRow, minCol, maxRow, maxCol, enabled, showPages, rowLevel, colLevel, flagged);
	}

	protected int getFieldIndex(FieldReference fr)
	{
		return indexOfField(fr);
	}

	protected void setAddFilter(int count)
	{
		preallocateFields(count);
	}

	protected abstract boolean intersects(CellArea area);
	protected abstract boolean contains(CellArea area);
	protected abstract boolean isTitleArea(CellArea area);
	protected abstract int getFirstFieldIndex(CellArea area);
	protected abstract int getLastFieldIndex(CellArea area);

	/**
	 * An area on the item lines of this part: inside it and not on its titles.
	 */
	protected boolean isLineArea(CellArea area)
	{
		return contains(area) && !isTitleArea(area);
	}

	protected boolean isSelected(int row, int col)
	{
		CellRange2 selectionArea = getSelectionArea();
		return selectionArea.contains(row, col);
	}

	protected void addRegionCell(int row, int col)
	{
		region.add(row,col);
	}

	protected CellRegion getAreaSet()
	{
		return region;
	}

	protected boolean isInRegion(int row, int col)
	{
		CellRegion regions = getAreaSet();
		int ndx = regions.getAreaCount();
		// Checks the region's areas from last to first and stops at the first one holding the
		// cell.
		while (--ndx >= 0)
		{
			CellRange2 area = regions.getArea(ndx);
			if (area.contains(row,col))
				return true;
		}
		return false;
	}
//////////////////////////////////////////////////////////////////////////////////////

	protected abstract boolean checkRange(int newRow, int newCol, int endRow, int endCol) throws PivotException;
	protected abstract boolean applyValue(int oldRow, int oldCol, CellEntry info) throws SheetException;
//////////////////////////////////////////////////////////////////////////////////////////////////

	protected class API implements PivotFieldContainer
	{
		/**
		 * The entry points below take and release the range's lock through these two methods.
		 */
		public final void getLock()
		{
			getSheetContext().lock();
		}

		public final void releaseLock()
		{
			getSheetContext().unlock();
		}
//////////////////////////////////////////////////////////////////////////////////////////////////

		public void addField(PivotFieldApi fieldVidget) throws SheetException
		{
			// The lock is released on every exit, including a throw on any check below.
			getLock();
			try
			{
				PivotRangeImpl sc = getSheetContext();
				// A range with an invalid cache rejects new fields, as does a field not allowed in
				// this area.
				if (sc.isCacheInvalid())
					throw new PivotError2(PivotError2.eInvalidPivotRange);

				FieldReference fr = FieldReference.fromAPI(fieldVidget);
				if (!fr.isAllowedIn(PivotFieldBase.this))
					throw new PivotGenericException(PivotGenericException.eGeneric);

				// The field is appended (position -1), and run executes only if that insert did
				// not throw; finish runs either way.
				ValidatedAction action = ValidatedAction.create(getSheetContext(), getSheetContext().getBook());
				try
				{
					insertField(null,FieldReference.fromAPI(fieldVidget), -1);
					action.run();
				}
				finally
				{
					action.finish();
				}
			}
			finally
			{
				releaseLock();
			}
		}

		public PivotFieldApi getField(int ndx) throws GenericNumberType
		{
			getLock();
			try
			{
				// Indexes outside 0 to count-1 raise GenericNumberType.
				if (ndx < 0 || ndx >= getOwner().getCount())
					throw new GenericNumberType();

				return getOwner().getField(ndx).getFieldAPI();
			}
			finally
			{
				releaseLock();
			}
		}

		public int getFieldCount()
		{
			getLock();

			int itemCount = getOwner().getCount();

			releaseLock();
			return itemCount;
		}

		/**
		 * Returns the area's own region object, without taking the lock.
		 */
		public CellRegion getFieldLabels()
		{
			return getOwner().getAreaSet();
		}

		protected final PivotFieldBase getOwner() { return PivotFieldBase.this; }
	}
//////////////////////////////////////////////////////////////////////////////////////

	public PivotFieldContainer getAPI()
	{
		// Created on first use and kept, so every later call returns the same object.
		if (api == null)
			api = new API();
		return api;
	}

	public static PivotFieldBase fromAPI(PivotFieldContainer areaVidget)
	{
		// Only containers made by getAPI work here, since any other implementation fails the cast;
		// null gives null.
		return areaVidget != null ? ((API)areaVidget).getOwner() : null;
	}
}
