/*
 * Receives a filter's result: a row count and the selected row indices.
 */
package app.filter;

import sheet.core.SheetException;

public abstract interface FilterResultListener
{
  public abstract void done(int rowCount, int[] rowIndices)
    throws SheetException;
}
