/*
 * Callback pair for row cursors: onRow receives each fetched row, and onEnd signals that no rows
 * remain.
 */
package com.selnotia.data;

import sheet.core.SheetException;

import java.util.EventListener;

public interface RowListener extends EventListener
{
	public void onRow(DataRow row) throws SheetException;
	public void onEnd() throws SheetException;
}
