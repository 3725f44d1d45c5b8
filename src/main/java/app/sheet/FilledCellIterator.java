package app.sheet;

/**
 * Walks the existing cells of a row and column range in row-major order, skipping empty rows and
 * empty cells.
 */
public class FilledCellIterator {
	public SheetCell m_cell;			// returned: the cell or null

	public int m_nCol, m_nCol1, m_nCol2;// returned: col, col1, col2 for current row
	public int m_nRow, m_nRow1, m_nRow2;// returned: row, row1, row2 of the scan
	/**
	 * The range asked for. init sets it, and each getFirst narrows the rows to the sheet's own
	 * rows.
	 */
	public int m_nOrgCol1, m_nOrgCol2;
	public int m_nOrgRow1, m_nOrgRow2;

	public Sheet m_sheet;
	public CellArray m_row;

	public FilledCellIterator(Sheet sheet, int nRow1, int nCol1, int nRow2, int nCol2) {
		init(sheet, nRow1, nCol1, nRow2, nCol2);
	}

	public FilledCellIterator(Sheet sheet, CellRange2 range) {
		init(sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	}

	public FilledCellIterator(Sheet sheet) {
		// Rows and columns start at 0 and run to the whole-sheet limits the no-argument
		// constructor sets.
		this();
		m_sheet = sheet;
	}

	/**
	 * Without an explicit range the limits cover the whole sheet.
	 */
	public FilledCellIterator() {
		m_nOrgRow2 = 1073741823;
		m_nOrgCol2 = 32767;
	}

	// initialize data members on each usage

	public boolean getFirst() {
		// get min and max rows from the sheet
		// start one row before m_nRow1 so getNextRow can pre-increment

		m_nRow1 = m_sheet.getRow1();
		m_nRow2 = m_sheet.getRow2();

		if (m_nOrgRow1 > m_nRow1) {
			m_nRow1 = m_nOrgRow1;
		}

		if (m_nOrgRow2 < m_nRow2) {
			m_nRow2 = m_nOrgRow2;
		}

		// When the clipped range is empty (m_nRow1 > m_nRow2), getNextRow returns false at once.
		m_nRow = m_nRow1 - 1;
		return getNextRow();
	}

	// next cell up to m_nCol2, then the next row

	public boolean getNext() {
		for (;;) {
			// m_nCol2 is already cut to the row's last cell, so this never reads past it.
			if (m_nCol < m_nCol2) {
				// Empty cells are skipped until m_nCol2.
				if ((m_cell = m_row.m_cells[++m_nCol]) == null) {
					continue;
				}

				return true;
			}
			break;
		}

		return getNextRow();
	}

	// loop until the next row with a filled cell or the end of the max range

	public boolean getNextRow() {
		sub:
		for (;;) {
			// get the next row with a filled cell

			for (;;) {
				if (m_nRow >= m_nRow2) {						// oh no, we're done
					break sub;
				}

				if ((m_row = m_sheet.getUncheckedRow(++m_nRow)) != null) {
					break;
				}
			}

			// found the next existing row
			// limit the column range to the row's last cell
			// we'll then handle the first cell found (if any)

			int nCol1, nCol2, nCol;

			nCol1 = m_nOrgCol1;
			nCol2 = m_nOrgCol2;

			// Columns past the row's last cell are never read; a row whose cells all lie before
			// the range is skipped.
			if (m_row.getCell2() < nCol2) {
				nCol2 = m_row.getCell2();

				if (nCol1 > nCol2) {
					continue;
				}
			}

			// Finds the first filled cell; a row with none in range moves to the next row.
			while ((m_cell = m_row.m_cells[nCol = nCol1]) == null) {
				if (nCol1 == nCol2) {
					continue sub;
				}

				nCol1++;
			}

			// m_nCol1 is the row's first filled column, not the column asked for.
			m_nCol1 = nCol1;
			m_nCol = nCol;
			m_nCol2 = nCol2;

			return true;
		}

		return false;
	}

	/**
	 * Only stores the range. getFirst must run before getNext.
	 */
	public void init(Sheet sheet, int nRow1, int nCol1, int nRow2, int nCol2) {
		m_sheet = sheet;
		m_nOrgRow1 = nRow1;
		m_nOrgCol1 = nCol1;
		m_nOrgRow2 = nRow2;
		m_nOrgCol2 = nCol2;
	}
}
