package com.selnotia.data;

import sheet.core.SheetException;

import java.sql.SQLException;

/**
 * A forward-only cursor over rows; the cursor itself is the current row.
 */
public interface RowCursor extends DataRow
{
	/**
	 * Moves the cursor, which is itself the row, on to the following row.
	 */
	boolean next() throws SheetException, SQLException;

	void close() throws SheetException, SQLException;
}
