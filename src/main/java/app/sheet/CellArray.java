/*
 * Holds one row of sheet cells indexed by column, on top of ObjectArray2, with m_cells as a typed
 * view of the backing array that setElements keeps in step and whose capacity it reports to the
 * owning Sheet. copyInto has three paths: undo rollback, undo save limited to the columns of the
 * undo region's areas, and a whole-row copy that reuses destination cells of the same kind. When
 * the context asks for an undo save, the source cells are kept in savedCells so a later rollback
 * can put those same objects back. The nested Array is a list of these rows.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ObjectArray2;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class CellArray extends ObjectArray2 {
	/**
	 * Typed alias of the backing array, replaced by setElements whenever the base class swaps
	 * arrays; its length can exceed getSize().
	 */
	public SheetCell[] m_cells;

	/**
	 * Source cells kept by an undo save; the rollback paths read them back.
	 */
	private Object[] savedCells;

	final Sheet _copyImpl;
	static Class cellArrayClass;
 
	public CellArray(Sheet copyImpl) {
		super( SheetCell.class);
		this._copyImpl = copyImpl;
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		// The new row belongs to this sheet's copy in the same context, not to this sheet.
		return new CellArray( (Sheet) this._copyImpl.getDstCopy(ctx));
	}
 
	@Override
	protected boolean shouldCopyElements(CopyContext ctx) {
		// Undo-region copies skip the base element copy because copyInto walks the region's
		// columns itself.
		return !( ctx instanceof CopyOptions && ((CopyOptions) ctx)
				.isUndoRegion());
	}

	@Override
	protected void copyInto(ValueComparable x, CopyContext ctx,
			boolean elementWise) {
		CellArray src = (CellArray) x;
		if (!elementWise) {
			super.copyInto(x, ctx, elementWise);
			return;
		}
		CopyOptions opts = (CopyOptions) ctx;
		int count = src.getSize();
		SheetCell[] srcCells = src.m_cells;

		// Sizes the destination to the source first, so every index below count is valid before
		// any writes.
		this.setSize( src.getSize(), true);
		SheetCell[] dstCells = this.m_cells;

		if (opts.isUndoRegion()) {
			if (opts.isUndoRollback()) {
				// Copy the saved objects back
				if (count > 0) {
					// TODO: check if this can be optimized
					System.arraycopy(src.savedCells, 0, dstCells, 0, this
							.getSize());
					CellRange3 undoRegion = opts.getUndoRegion();
					for (int i = 0; i < undoRegion.getAreaCount(); ++i) {
						CellArea area = undoRegion.getAreaConst(i);
						// Bounded by count as well, so with area columns 3..10 and count 5 only
						// columns 3 and 4 are visited.
						for (int j = area.getCol1(); j <= area.getCol2()
								&& j < count; ++j) {
							SheetCell a = srcCells[j];
							SheetCell b = dstCells[j];
							if (a != null && b != null) {
								b.copy(a, ctx);
								// Clears the source slot once its value has been copied back.
								srcCells[j] = null;
							}
						}
					}
				}
			} else {
				CellRange3 undoRegion = opts.getUndoRegion();
				for (int i = 0; i < undoRegion.getAreaCount(); ++i) {
					CellArea area = undoRegion.getAreaConst(i);
					for (int j = area.getCol1(); j <= area.getCol2()
							&& j < count; ++j) {
						SheetCell a = srcCells[j];
						if (a != null && dstCells[j] == null) {
							// Invariant: destination element was null
							SheetCell b = (SheetCell) a.clone(ctx);
							// Only fills empty destination slots; occupied columns keep their
							// existing object.
							dstCells[j] = b;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < count; ++i) {
				SheetCell a = srcCells[i];
				SheetCell b = dstCells[i];
				if (a != null) {
					if (ctx.isUndoRollback()) {
						// On rollback the slot takes the saved object again and is overwritten
						// from the source, so the same cell object is reused.
						dstCells[i] = b = (SheetCell) src.savedCells[i];
						if (b != null)
							b.copy(a, ctx);
					} else if (b != null && a.isFormula() == b.isFormula()
							&& a.isMatrix() == b.isMatrix()) {
						// Destination element not null and of same type
						b.copy(a, ctx);
					} else {
						// Need to clone
						b = (SheetCell) a.clone(ctx);
						dstCells[i] = b;
					}
				} else {
					dstCells[i] = null;
				}
			}
		}
		if (ctx.isUndoSave()) {
			// We have an instance of the Undo object, save the objects
			if (this.getSize() > 0) {
				// The array is as long as m_cells, but only the first getSize() source cells are
				// recorded.
				this.savedCells = new ResettableCopyable[this.m_cells.length];
				System.arraycopy(srcCells, 0, this.savedCells, 0, this.getSize());
			}
		}
	}

	public final SheetCell getCell( int index) {
		// An index at or past the size gives null instead of reaching the array.
		return index >= getSize() ? null : m_cells[index];
	}

	public final int getCell1() {
		return getFirst();
	}

	public final int getCell2() {
		return getSize() - 1;
	}

	public final int getColCount() {
		return getSize();
	}

	/**
	 * Makes index size valid: with size 3, growCells(5) calls setSize(6); an index already inside
	 * leaves the row alone.
	 */
	public void growCells( int size, boolean exact) {
		if (size >= this.getSize()) {
			this.setSize( size+1, exact);
		}
	}

	public void growCells( int size) {
		if (size >= this.getSize()) {
			this.setSize( size+1, false);
		}
	}

	@Override
	protected void setElements(Object[] o) {
		super.setElements( o);
		this.m_cells = (SheetCell[]) o;
		// A null array is reported to the sheet as capacity 0.
		if (this._copyImpl != null)
			this._copyImpl.updateCellCapacity( o != null ? o.length : 0);
	}


	void ensureSize( int size) {
		if (size >= this.getSize()) {
			setSize( size + 1, false);
		}

	}

	void setCell( int index, SheetCell cell) {
		m_cells[index] = cell;
 
	}
  

	boolean isInRange( int cacheItem, int a) {
		return cacheItem < this.getSize();
	}
  

	int lastValueIndex() {
		// Scans from the end for the last cell whose isValue is true; -1 when there is none.
		for (int i = getSize(); --i >= 0;) { 
			SheetCell cell = m_cells[i];
			if (cell != null && cell.isValue())
				return i;
		}
		return -1;
	} 

	int firstValueIndex() {
		// Scans from the start for the first value cell; -1 when there is none.
		for (int i = -1; ++i < getSize();) { 
			SheetCell cell = m_cells[i];
			if (cell != null && cell.isValue())
				return i;
		}
		return -1;
	} 

	public static class Array extends ObjectArray2 {

		private CellArray[] cellArrays;

		@Override
		public ResettableCopyable newInstance(CopyContext ctx) {
			return new Array();
		}
 
		@Override
		protected boolean shouldCopyElements(CopyContext ctx) {
			return !(ctx instanceof CopyOptions && ((CopyOptions) ctx)
					.isUndoRegion());
		}
 
		@Override
		protected void setElements(Object[] o) {
			super.setElements( o);
			this.cellArrays = ( CellArray[]) o;
		}
 
		public CellArray get( int index) { 
			return cellArrays[index];
		}

		public Array() {
			// The element class is looked up once through RangeParser and cached in
			// cellArrayClass.
			super( cellArrayClass == null ? (cellArrayClass = RangeParser.classForName("app.sheet.CellArray")) : cellArrayClass);
		}
	}
}
