/*
 * Holds a rectangular cell range as two corners, row1/col1 and row2/col2, plus the first and last
 * sheet it covers. Constructors fill these from one cell, from explicit corners or from a
 * CellArea. Only the second corner can change afterward.
 */
package app.sheet;

public class CellRange4
{
	// attributes

	protected int row1, col1, row2, col2;
	protected WorkSheet sheet1, sheet2; // sheets that this cell range is in

	public CellRange4(int row, int col)
	{
		row2 = row1 = row;
		col2 = col1 = col;
	}
	public CellRange4(int row1, int col1, int row2, int col2,
		WorkSheet sheet)
	{
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
		sheet2 = sheet1 = sheet;
	}
	public CellRange4(int row1, int col1, int row2, int col2,
		WorkSheet sheet1, WorkSheet sheet2)
	{
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
		this.sheet1 = sheet1;
		this.sheet2 = sheet2;
	}
	public CellRange4(int row, int col, WorkSheet sheet)
	{
		this(row, col);
		sheet2 = sheet1 = sheet;
	}
	/**
	 * Copies only the corners, so sheet1 and sheet2 stay null unless the two-argument form below
	 * sets them.
	 */
	public CellRange4(CellArea area)
	{
		this.row1 = area.getRow1();
		this.col1 = area.getCol1();
		this.row2 = area.getRow2();
		this.col2 = area.getCol2();
	}
	public CellRange4(CellArea area, WorkSheet sheet)
	{
		this(area);
		this.sheet2 = sheet1 = sheet;
	}

	public int getCol1()
	{
		return col1;
	}

	public int getCol2()
	{
		return col2;
	}

	public WorkSheet getSheet1()
	{
		return sheet1;
	}

	public int getRow1()
	{
		return row1;
	}

	public int getRow2()
	{
		return row2;
	}

	public void setCol2(int col2)
	{
		this.col2 = col2;
	}

	public void setRow2(int row2)
	{
		this.row2 = row2;
	}
}
