/*
 * Runs the filter a FilterInfo describes and reports results to a listener.
 */
package app.filter;

import sheet.core.SheetException;

public abstract interface FilterProducer
{
  public abstract void extract(FilterResultListener listener, FilterInfo info) throws SheetException;
}
