package app.sheet;

import java.util.IdentityHashMap;

/**
 * Changes the formats of the cells of a range. A subclass says in changeFormat how a format
 * changes, and in dontChangeFormat what a format taken over unchanged must still mark as used.
 * Each resulting format is registered with the book, so equal formats stay shared.
 */
public abstract class RangeFormatter {
	/** The sheet being formatted. */
	protected final Sheet sheetData;

	/** The sheet's book, which owns the shared formats. */
	protected final Workbook m_book;

	/** The range to format. */
	protected final CellRange2 range;

	/** The cell whose format is being changed. */
	protected int curRow, curCol;

	/** True while the cells of the range are walked. */
	protected boolean processing;

	/**
	 * When set, changeFormat is called for every cell, since its result may depend on the cell's
	 * position; otherwise each distinct format is changed once and the result reused.
	 */
	protected boolean m_bCheckEveryFormat;

	/**
	 * When set, the empty cells of the range get the new format too; otherwise only cells that
	 * exist are changed.
	 */
	protected boolean m_bFill = true;

	/**
	 * Cache of each original format, keyed by identity, to its changed and registered result. It
	 * is read and filled only while m_bCheckEveryFormat is off.
	 */
	private final IdentityHashMap<CellFormat, CellFormat> changed = new IdentityHashMap<CellFormat, CellFormat>();
	/**
	 * Cache of each original format, keyed by identity, to its unchanged registered copy. Unlike
	 * changed, it is always used.
	 */
	private final IdentityHashMap<CellFormat, CellFormat> copied = new IdentityHashMap<CellFormat, CellFormat>();

	protected RangeFormatter(Sheet sheet, CellRange2 range) {
		this.sheetData = sheet;
		this.m_book = sheet.m_book;
		// Keeps its own CellRange2 built from the given range, so the walk uses the bounds passed
		// in here.
		this.range = new CellRange2(range);
	}

	/**
	 * Changes the given format, a private copy, in place.
	 */
	public abstract void changeFormat(CellFormat format);

	/**
	 * Marks in the given format, a private copy, what it keeps unchanged.
	 */
	public abstract void dontChangeFormat(CellFormat format);

	/**
	 * The shared format that results from changing the given one.
	 */
	public CellFormat mapFormat(CellFormat format) {
		// With m_bCheckEveryFormat set, every cell runs changeFormat again, because the result may
		// depend on curRow and curCol.
		if (!m_bCheckEveryFormat) {
			CellFormat done = changed.get(format);
			if (done != null)
				return done;
		}
		// The change is made on a clone, because the original format may be shared by cells
		// outside the range.
		CellFormat copy = (CellFormat) format.clone(m_book.getNullCopyInfo());
		changeFormat(copy);
		// Registering with the book makes equal results share one format object.
		CellFormat result = m_book.newFormat(copy);
		if (!m_bCheckEveryFormat)
			changed.put(format, result);
		return result;
	}

	/**
	 * The shared format that results from taking the given one over unchanged.
	 */
	public CellFormat copyFormat(CellFormat format) {
		CellFormat done = copied.get(format);
		if (done != null)
			return done;
		CellFormat copy = (CellFormat) format.clone(m_book.getNullCopyInfo());
		dontChangeFormat(copy);
		CellFormat result = m_book.newFormat(copy);
		copied.put(format, result);
		return result;
	}

	/**
	 * Formats the range and, when asked, redraws its rows.
	 */
	public void apply(boolean update) {
		// The cells are formatted before the redraw, so the redraw shows the new formats.
		processRange(update);
		if (update)
			sheetData.updateRows(range.getRow1(), Math.min(range.getRow2(), sheetData.getLastRow()), false, true);
	}

	/**
	 * Walks the range. Whole columns and whole rows change the column and row formats first;
	 * then every cell of the range gets its new format.
	 */
	public void processRange(boolean update) {
		processing = true;
		try {
			if (range.isWholeCols())
				sheetData.m_colInfo.applyFormats(range.getCol1(), range.getCol2(), this);
			else if (range.isWholeRows())
				sheetData.m_rowInfo.applyFormats(range.getRow1(), range.getRow2(), this);

			// The empty cells of whole rows or columns take the row or column format, so only
			// cells that exist are changed there.
			boolean fill = m_bFill && !range.isWholeCols() && !range.isWholeRows();
			// Without fill, the walk stops at the sheet's last row. With fill, it runs to the
			// range's end and creates cells there.
			int lastRow = fill ? range.getRow2() : Math.min(range.getRow2(), sheetData.getLastRow());
			for (int row = range.getRow1(); row <= lastRow; row++) {
				Row cells = sheetData.getRow(row);
				if (cells == null && !fill)
					continue;
				int lastCol = fill ? range.getCol2() : Math.min(range.getCol2(), cells.getCell2());
				for (int col = range.getCol1(); col <= lastCol; col++) {
					SheetCell cell = cells != null ? cells.getCell(col) : null;
					if (cell == null && !fill)
						continue;
					// The position is set before mapFormat, so changeFormat can read which cell it
					// is changing.
					curRow = row;
					curCol = col;
					// An empty cell starts from the format its position would show, not from a
					// blank format.
					CellFormat old = cell != null ? cell.m_format : sheetData.getTmpFormat(row, col, 0);
					CellFormat result = mapFormat(old);
					if (cell == null) {
						cell = sheetData.newCell(row, col, false, false, update);
						// The row is fetched again, because newCell may have created it. Later
						// columns of this row then find the new Row.
						cells = sheetData.getRow(row);
					}
					cell.setFormat(result);
				}
			}
		} finally {
			// Cleared in finally, so an exception from a subclass does not leave processing set.
			processing = false;
		}
	}
}
