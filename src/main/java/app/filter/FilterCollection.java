/*
 * Gives indexed access to a sheet's auto-filter columns, the range they cover, their count, and a
 * stop() call.
 */
package app.filter;

import app.sheet.CellRange4;

import sheet.core.GenericNumberType;
import sheet.core.SheetException;

public abstract interface FilterCollection
{
  public abstract AutoFilterColumn getFilter(int index)
    throws GenericNumberType, SheetException;

  public abstract CellRange4 getRange();

  public abstract int getNumFilters();

  public abstract void stop()
    throws SheetException;
}
