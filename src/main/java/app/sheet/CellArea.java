/*
 * Declares, with no state or behaviour of its own, what a cell area bounded by first and last rows
 * and columns must offer: equality, containment, intersection, bounds and counts, shape tests,
 * moving a position and subtraction. Most queries are overloaded to take another area, a
 * CellRange2, a CellPosition or raw row and column bounds.
 */
package app.sheet;

import sheet.core.ComparableObject;
import sheet.core.CopyContext;

public abstract class CellArea extends ComparableObject {

	protected CellArea() {
		// nop
	}

	/**
	 * Takes nothing from that or ctx, because this base class declares no fields to copy.
	 */
	protected CellArea(CellArea that, CopyContext ctx) {
		// nop
	}

 
	/**
	 * These are overloads, not overrides of Object.equals(Object), so hash-based collections and
	 * other code calling equals(Object) never reach them.
	 */
	public abstract boolean equals( CellArea area);

 
	public abstract boolean equals( CellRange2 range);

 
	public abstract boolean equals( int row1, int col1, int row2, int col2);
 
	public abstract boolean contains( AreaSource ho);
 
	public abstract boolean contains( CellArea area);
 
	public abstract boolean contains( CellRange2 range);
 
	public abstract boolean contains( CellPosition pos);
 
	public abstract boolean contains( int row, int col);
 
	public abstract boolean isContainedBy(int row1, int col1, int row2, int col2);
 
	public abstract boolean isContainedBy( CellArea range);
 
	public abstract boolean isContainedBy( CellRange2 range);
 
	public abstract boolean isWithinRows( int row1, int row2);
 
	public abstract boolean isWithinCols( int col1, int col2);
 
	public abstract boolean equals( CellPosition pos);
 
	public abstract int getCol1();
 
	public abstract int getCol2();
 
	public abstract int getNrCols();
 
	public abstract int getNrRows();
 
	public abstract int getRow1();
 
	public abstract int getRow2();
 
	public abstract boolean intersects( int row1, int col1, int row2, int col2);
 
	public abstract boolean intersects( CellArea area);
 
	public abstract boolean intersects( CellRange2 range);
 
	public abstract boolean isInvalid();
	 
	public abstract boolean isMultipleLevels();
 
	public abstract boolean isSingleCell();
 
	public abstract boolean isSingleCol();
 
	public abstract boolean isSingleRow();

 
	public abstract boolean isWholeCols();

 
	public abstract boolean isWholeRows();

 
	public abstract boolean isWholeSheet();

 
	/**
	 * Returns void, so any result has to come back through changes to the CellPosition passed in.
	 */
	public abstract void putCellInRange(CellPosition cellPos);

 
	/**
	 * Redeclaring toString abstract forces every concrete subclass to write its own instead of
	 * inheriting Object's.
	 */
	@Override
	public abstract String toString();

 
	public abstract void nearestInRange(CellPosition cellPos);

 
	public abstract CellRange2[] subtract(CellArea cellArea);

 
	public abstract CellRange2[] subtract(CellRange2 cellRange);

 
	/**
	 * Unlike the two forms above, which return a new array, these take a caller-supplied array and
	 * return an int.
	 */
	public abstract int subtract(CellArea area, CellArea[] array1);

 
	public abstract int subtract(CellRange2 range, CellRange2[] array1);

 
	public abstract void subtract(CellPosition cellPos);

}
