/*
 * Stores a jagged grid of CellValue objects whose logical size, rowCount by colCount, can be
 * smaller than the arrays behind it. setSize grows the storage and fills each new slot with a
 * fresh CellValue, but it never shrinks the storage. After any setSize, every cell inside the
 * logical size exists, and copy and equals depend on that when they walk the cells through getRow
 * and getValue. clear drops the storage, while fastSetSize changes only the logical size.
 */
package sheet.core;

public class CellGrid {
	/**
	 * Rows may be longer than colCount, and the outer array may be longer than rowCount. Row
	 * lengths never increase with the row index, and setSize relies on this to stop widening
	 * early.
	 */
	public CellValue[][] m_rows;
	int rowCount;
	int colCount;

	public void clear() {
		m_rows = null;
		rowCount = 0;
		colCount = 0;
	}

	/**
	 * Sizes this grid to the copied one first, so every target cell exists, then copies cell by
	 * cell. Cells outside the copied size keep what they held.
	 */
	public void copy(final CellGrid copied) {
		final int rowCount = copied.rowCount, colCount = copied.colCount;
		setSize(rowCount, colCount);
		for (int i = 0, j; i < rowCount; i++) {
			CellValue[] copiedRow = copied.getRow(i);
			CellValue[] row = getRow(i);
			for (j = 0; j < colCount; j++) {
				row[j].copy(copiedRow[j]);
			}
		}
	}

	public boolean equals(final CellGrid gridToCompare) {
		if (rowCount != gridToCompare.rowCount || colCount != gridToCompare.colCount) {
			return false;
		}
		for (int i = rowCount, j; --i >= 0;) {
			for (j = colCount; --j >= 0;) {
				if (!getValue(i, j).equals(gridToCompare.getValue(i, j))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Allocates nothing, so the caller must know the rows are already allocated at least this wide
	 * before reading cells.
	 */
	public void fastSetSize(final int rows, final int columns) {
		rowCount = rows;
		colCount = columns;
	}

	/**
	 * Can exceed colCount. A row at or past rowCount reports 0.
	 */
	public int getAllocedColLength(final int row) {
		if (row < rowCount) {
			return m_rows[row].length;
		}
		return 0;
	}

	public int getColCount() {
		return colCount;
	}

	public CellValue[] getRow(final int row) {
		return m_rows[row];
	}

	public int getRowCount() {
		return rowCount;
	}

	public CellValue getValue(final int row, final int col) {
		return m_rows[row][col];
	}

	public boolean isMultipleLevels() {
		return getRowCount() > 1 && getColCount() > 1;
	}

	public void setSize(final int rows, final int columns) {
		final int oldRows = (m_rows == null) ? 0 : m_rows.length;
		int i = rows;
		if (oldRows < rows) {// alloca di piu'
			final CellValue[][] m_cells = new CellValue[rows][];
			while (i-- > oldRows) {
				final CellValue[] row = new CellValue[columns];
				m_cells[i] = row;
				for (int j = 0; j < columns; j++) {
					row[j] = new CellValue();
				}
			}
			if (m_rows != null) {
				System.arraycopy(m_rows, 0, m_cells, 0, oldRows);
				// The fill loop left i at oldRows - 1, so this brings it back to oldRows, and the
				// loop below starts at the last old row.
				i++;
				// widen the old rows from the last one down, until one is already wide enough
				while (i-- > 0) {
					final CellValue[] row = m_rows[i];
					int oldColumns = row.length;
					if (oldColumns < columns) {
						final CellValue[] newRow = new CellValue[columns];
						m_cells[i] = newRow;
						System.arraycopy(row, 0, newRow, 0, oldColumns);
						for (int j = oldColumns; j < columns; j++) {
							newRow[j] = new CellValue();
						}
					} else {
						// Earlier rows are at least as wide as this one.
						break;
					}
				}
			}
			m_rows = m_cells;
		} else {
			// Scans up from row rows - 1 to the last row already wide enough, or to row 0, then
			// widens every row from there to rows - 1. For example, rows 3, columns 5 and widths
			// 8,4,4 keep row 0 and widen rows 1 and 2 to 5.
			while (--i >= 0) {
				if (m_rows[i].length < columns && i > 0) {
					continue;
				}
				while (i < rows) {
					final CellValue[] row = m_rows[i];
					int oldColumns = row.length;
					if (oldColumns < columns) {
						final CellValue[] newRow = new CellValue[columns];
						System.arraycopy(row, 0, newRow, 0, oldColumns);
						for (int j = oldColumns; j < columns; j++) {
							newRow[j] = new CellValue();
						}
						m_rows[i] = newRow;
					}
					i++;
				}
				break;
			}
		}
		rowCount = rows;
		colCount = columns;
	}

	public String toString() {
		return super.toString();
	}
}
