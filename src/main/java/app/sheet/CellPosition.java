/*
 * Holds a mutable row and column pair that also acts as a single-cell target: the part-indexed
 * accessors accept only index 0 and throw AssertionError for any other. Positions order row-major
 * through compare, and the CellReference and ValueComparable overloads of compare, copy and equals
 * cast their argument to CellPosition. Cloning goes through newInstance and then copy. The
 * arithmetic helpers change the coordinates in place without range checks, which are left to
 * isInvalid.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class CellPosition extends CellReference implements ResettableCopyable, RowColTarget
{
	@Override
	public int getCellCount()
	{
		return 1;
	}
	@Override
	public void setRow(int iPart, int value)
	{
		if (iPart!=0)
			throw new AssertionError();
		row=value;
	}
	@Override
	public void setCol(int iPart, int value)
	{
		if (iPart!=0)
			throw new AssertionError();
		col=value;
	}
	@Override
	public int getRow(int iPart)
	{
		if (iPart!=0)
			throw new AssertionError();
		return row;
	}
	@Override
	public int getCol(int iPart)
	{
		if (iPart!=0)
			throw new AssertionError();
		return col;
	}


	int row,col;

	/**
	 * bss may be this object, because each coordinate is read before it is written; deltas (2,-1)
	 * applied to (5,3) give (7,2).
	 */
	public void add(int iRowDelta, int iColDelta, CellPosition bss)
	{
		row=iRowDelta+bss.row;
		col=iColDelta+bss.col;
	}

	public int addCol(int iDiff)
	{
		return col+=iDiff;
	}

	public int addRow(int iDiff)
	{
		return row+=iDiff;
	}

	/**
	 * Clamps each coordinate into the area's inclusive bounds, e.g. row 12 with rows 3..10 becomes
	 * 10.
	 */
	public void bringInside(CellArea bc)
	{
		row=Math.min(Math.max(row, bc.getRow1()), bc.getRow2());
		col=Math.min(Math.max(col, bc.getCol1()), bc.getCol2());
	}

	public CellPosition cloneTCell()
	{
		return new CellPosition(row, col);
	}

	/**
	 * An argument that is not a CellPosition throws ClassCastException.
	 */
	public int compare(CellReference cr)
	{
		return compare((CellPosition)cr);
	}


	/**
	 * (2,9) sorts before (3,0); columns are compared only when the rows are equal.
	 */
	public int compare(CellPosition cp)
	{
		if (row<cp.row)
			return -1;
		if (row==cp.row)
		{
			if (col<cp.col)
				return -1;
			return (col==cp.col) ? 0 : 1;
		}
		return 1;
	}

	public void copy(ValueComparable x, CopyContext ctx)
	{
		copy((CellPosition)x);
	}
	public void copy(CellReference cr)
	{
		copy((CellPosition)cr);
	}


	public void copy(CellPosition cp)
	{
		row=cp.row;
		col=cp.col;
	}

	public int decCol()
	{
		return --col;
	}

	public int decRow()
	{
		return --row;
	}


	public boolean equals(ValueComparable x)
	{
		return equals((CellPosition)x);
	}
	public boolean equals(CellPosition cp)
	{
		return (row==cp.row) && (col==cp.col);
	}
	
	public boolean equals(int eRow, int eCol)
	{
		return (row==eRow) && (col==eCol);
	}
	public void clear()
	{
	}

	public int getCol()
	{
		return col;
	}


	public int getRow()
	{
		return row;
	}

	public int incCol()
	{
		return ++col;
	}

	public int incRow()
	{
		return ++row;
	}

	/**
	 * Valid columns are 0 to 32767 and valid rows are 0 to 1073741823, both inclusive.
	 */
	public boolean isColInvalid()
	{
		return (col<0) || (col>32767);
	}

	public boolean isInvalid()
	{
		return isColInvalid() || isRowInvalid();
	}

	public boolean isRowInvalid()
	{
		return (row<0) || (row>1073741823);
	}


	public void set(int iRow, int iCol)
	{
		row=iRow;
		col=iCol;
	}
	public void setCol(int iCol)
	{
		col=iCol;
	}


	public void setRow(int iRow)
	{
		row=iRow;
	}
	public void shrink()
	{
	}

	public void subtract(CellPosition bss, CellPosition x)
	{
		row=bss.row-x.row;
		col=bss.col-x.col;
	}
	public void subtract(CellPosition bss)
	{
		row-=bss.row;
		col-=bss.col;
	}



	public CellPosition()
	{
	}

	public CellPosition(CellReference cr)
	{
		this((CellPosition)cr);
	}


	public CellPosition(CellPosition cp)
	{
		row=cp.row;
		col=cp.col;
	}

	public CellPosition(int eRow, int eCol)
	{
		row=eRow;
		col=eCol;
	}

	public ResettableCopyable newInstance(CopyContext ctx) {
		return new CellPosition();
	}
	/**
	 * newInstance can be overridden, so a subclass that overrides it gets clones of its own type.
	 */
	public final ValueComparable clone(CopyContext ctx) {
		ResettableCopyable nb = newInstance(ctx);
		nb.copy(this,ctx);
		return (ValueComparable)nb;
	}
	/**
	 * Returns a debugging description of this position.
	 */
	public String toString()
	{
		return "Row:"+row+" Col:"+col;
	}

}
