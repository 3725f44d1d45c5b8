/*
 * Describes one column of a table: its name, id, a 1-based offset into the table's location, an
 * optional calculated formula and a total-row label. Setting a total calculation also writes a
 * SUBTOTAL formula into the column's cell on the table's last row.
 */
package app.sheet;

import sheet.core.SheetException;

public class TableColumn
{
	private String name;

	private String calculatedFormula;

	private int offset;

	private int id;

	private Table table;

	private String totalcalculation;

	private String totalRowLabel;

	private static String totalCellTemplate = "=SUBTOTAL({0}{1}[{2}])";

	/**
	 * @return the calculatedFormula
	 */
	public String getCalculatedFormula()
	{
		return calculatedFormula;
	}

	/**
	 * @param calculatedFormula
	 *            the calculatedFormula to set
	 */
	public void setCalculatedFormula(String calculatedFormula)
	{
		this.calculatedFormula = calculatedFormula;
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public TableColumn(String name, int offset, Table table, int id)
	{
		this.name = name;
		this.offset = offset;
		this.table = table;
		this.id = id;
	}

	public CellRange4 getTotalCell()
	{
		CellRange4 range = table.getLocation();
		// The total cell is on the last row of the table, and the offset is 1-based. For example,
		// with col1 = 3 and offset = 2 the cell is in column 4.
		return new CellRange4(range.getRow2(), range.getCol1() + offset - 1, range.getSheet1());
	}

	/**
	 * @return the totalcalculation
	 */
	public String getTotalscalculation()
	{
		return totalcalculation;
	}

	/**
	 * @param calculation the totalcalculation to set
	 */
	public void setTotalcalculation(String calculation)
	{
		// The calculation is stored before the formula is written, so it stays set even if writing
		// the formula fails.
		totalcalculation = calculation;
		CellRange4 range = getTotalCell();
		Sheet sheet = (Sheet) range.getSheet1();


		// "None" leaves the total cell as it is. Any other value, for example "109" on column
		// "Sales", writes =SUBTOTAL(109,[Sales]).
		if (!"None".equals(calculation))
		{
			String functex = "=SUBTOTAL(" + calculation + ",[" + name + "])";
			try
			{
				sheet.setFormula(range.getRow1(), range.getCol1(), functex);
			}
			catch (SheetException e)
			{
				// A SheetException is only printed and not passed to the caller.
				e.printStackTrace();
			}
		}
	}

	public String getTotalRowLabel()
	{
		return totalRowLabel;
	}

	public void setTotalRowLabel(String label)
	{
		this.totalRowLabel = label;
	}

}
