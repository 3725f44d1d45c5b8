/*
 * Lets code work along either axis of a sheet without branching on it. ROWS and COLUMNS are the
 * only instances, and each method forwards to the row or column counterpart on CellReference,
 * CellPosition, CellArea or CellRange2. A caller holding one Orientation works on the axis it
 * names and reaches the crossing axis through other(). Apart from the public isRows and other, the
 * methods are package-private, so only code in app.sheet can use this mapping.
 */
package app.sheet;

import sheet.core.SheetException;

public abstract class Orientation {
	/**
	 * Row axis: every method calls the row form of the matching accessor or mutator, e.g.
	 * firstIndex returns getRow1 and setRange calls setRows.
	 */
	public static final Orientation ROWS = new Orientation() {

		@Override
		public boolean isRows() {
			return true;
		}
		@Override
		public Orientation other() {
			// COLUMNS is read when this method runs, not while ROWS is being built, so referring
			// to the later field does not yield null once class initialisation is complete.
			return COLUMNS;
		}
		@Override
		int refIndex(CellReference ref) {
			return ref.getRow();
		}
		@Override
		boolean isRefInvalid(CellReference ref) {
			return ref.isRowInvalid();
		}
		@Override
		int addOffset(CellPosition pos, int offset) {
			return pos.addRow( offset);
		}
		@Override
		int decrement(CellPosition pos) {
			return pos.decRow();
		}
		@Override
		int increment(CellPosition pos) {
			return pos.incRow();
		}
		@Override
		void setIndex(CellPosition pos, int index) {
			pos.setRow( index);
		}
		@Override
		boolean isWithin(CellArea area, int first, int last) {
			return area.isWithinRows(first, last);
		}
		@Override
		int firstIndex(CellArea area) {
			return area.getRow1();
		}
		@Override
		int lastIndex(CellArea area) {
			return area.getRow2();
		}
		@Override
		int count(CellArea area) {
			return area.getNrRows();
		}
		@Override
		boolean isSingle(CellArea area) {
			return area.isSingleRow();
		}
		@Override
		boolean isWhole(CellArea area) {
			return area.isWholeRows();
		}
		@Override
		void checkRange(CellRange2 target, int first, int last)
				throws SheetException {
			target.checkRows(first, last);
		}
		@Override
		void setFirst(CellRange2 target, int first) {
			target.setRow1( first);
		}
		@Override
		void setLast(CellRange2 target, int last) {
			target.setRow2( last);
		}
		@Override
		void setRange(CellRange2 target, int first, int last) {
			target.setRows( first, last);
		}
		@Override
		void swap(CellRange2 target) {
			target.swapRows();
		}
	};

	/**
	 * Column mirror of ROWS: each method calls the col form, e.g. lastIndex returns getCol2 and
	 * swap calls swapCols.
	 */
	public static final Orientation COLUMNS = new Orientation() {

		@Override
		public boolean isRows() {
			return false;
		}
		@Override
		public Orientation other() {
			// ROWS.other() is COLUMNS and COLUMNS.other() is ROWS, so applying other twice gives
			// back the starting instance.
			return ROWS;
		}
		@Override
		int refIndex(CellReference ref) {
			return ref.getCol();
		}
		@Override
		boolean isRefInvalid(CellReference ref) {
			return ref.isColInvalid();
		}
		@Override
		int addOffset(CellPosition pos, int offset) {
			return pos.addCol( offset);
		}
		@Override
		int decrement(CellPosition pos) {
			return pos.decCol();
		}
		@Override
		int increment(CellPosition pos) {
			return pos.incCol();
		}
		@Override
		void setIndex(CellPosition pos, int index) {
			pos.setCol( index);
		}
		@Override
		boolean isWithin(CellArea area, int first, int last) {
			return area.isWithinCols(first, last);
		}
		@Override
		int firstIndex(CellArea area) {
			return area.getCol1();
		}
		@Override
		int lastIndex(CellArea area) {
			return area.getCol2();
		}
		@Override
		int count(CellArea area) {
			return area.getNrCols();
		}
		@Override
		boolean isSingle(CellArea area) {
			return area.isSingleCol();
		}
		@Override
		boolean isWhole(CellArea area) {
			return area.isWholeCols();
		}
		@Override
		void checkRange(CellRange2 target, int first, int last)
				throws SheetException {
			target.checkCols(first, last);
		}
		@Override
		void setFirst(CellRange2 target, int first) {
			target.setCol1( first);
		}
		@Override
		void setLast(CellRange2 target, int last) {
			target.setCol2( last);
		}
		@Override
		void setRange(CellRange2 target, int first, int last) {
			target.setCols( first, last);
		}
		@Override
		void swap(CellRange2 target) {
			target.swapCols();
		}
	};

	/**
	 * The private constructor keeps classes outside this one from subclassing, so comparing
	 * against ROWS or COLUMNS by identity is enough to tell the axis.
	 */
	private Orientation() {
	}

	public abstract boolean isRows(); 
	public abstract Orientation other();
 
	abstract int refIndex(CellReference ref);
	abstract boolean isRefInvalid(CellReference ref); 
	/**
	 * The position helpers return whatever the forwarded CellPosition method returns, unchanged.
	 */
	abstract int addOffset(CellPosition pos, int offset);
	abstract int decrement(CellPosition pos);
	abstract int increment(CellPosition pos);
	abstract void setIndex(CellPosition pos, int index);
	abstract boolean isWithin(CellArea area, int first, int last);
	abstract int firstIndex(CellArea area);
	abstract int lastIndex(CellArea area);
	abstract int count(CellArea area);
	abstract boolean isSingle(CellArea area);
	abstract boolean isWhole(CellArea area); 
	/**
	 * Passes on any SheetException thrown by checkRows or checkCols; this setter and those below
	 * call only the target's method for this axis.
	 */
	abstract void checkRange(CellRange2 target, int first, int last) throws SheetException;
	abstract void setFirst(CellRange2 target, int first);
	abstract void setLast(CellRange2 target, int last);
	abstract void setRange(CellRange2 target, int first, int last);
	abstract void swap(CellRange2 target); 
}
