/*
 * Edits a pivot table definition held by a PivotView. Each setter fetches the current definition,
 * changes one part and hands it back through applyPivotRangeDef. The model also wraps the view's
 * active pivot range and asks the view to refresh a given range.
 */
package com.selnotia;

import app.sheet.BookEngine;

import pivot.PivotDataSource;
import pivot.PivotLocation;
import pivot.PivotRange;
import pivot.PivotTableLocation;
import pivot.PivotView;

import com.selnotia.data.SXQuery;

public class BookPivotRangeModel
{

    BookPivotRangeModel(BookEngine bookCompat, PivotView applyPivotRangeDef)
    {
        this.book = bookCompat;
        this.applyPivotRangeDef = applyPivotRangeDef;
    }

    private BookEngine book;
    private PivotView applyPivotRangeDef;

    /**
     * @param listString list string
     */
    public void setList(String listString) throws Exception
    {
        // Read, modify, apply: the edited list string takes effect only once the definition is
        // passed back to applyPivotRangeDef.
        PivotTableLocation m = applyPivotRangeDef.getPivotRangeDef();
        m.getDataSourceInfo().setList(listString);
        applyPivotRangeDef.applyPivotRangeDef(m);
    }

    public void setDataQuery(SXQuery sxQuery) throws Exception
    {
        // Assumes the definition is a PivotLocation and its data source a PivotDataSource; any
        // other type throws ClassCastException.
        PivotLocation m = (PivotLocation) applyPivotRangeDef.getPivotRangeDef();
        ((PivotDataSource) m.getDataSourceInfo()).setDataQuery(sxQuery);
        applyPivotRangeDef.applyPivotRangeDef(m);
    }

    public void setLocation(int sheetIndex, int row, int col) throws Exception
    {
        PivotTableLocation m = applyPivotRangeDef.getPivotRangeDef();
        // sheetIndex is resolved through the engine's book, so it must name an existing sheet
        // there.
        m.setLocation(book.getBook().getSheet(sheetIndex), row, col);
        applyPivotRangeDef.applyPivotRangeDef(m);
    }

    /**
     * Gets the active pivot table range.
     * 
     * @return BookPivotRange, or null if there is none
     */
    public BookPivotRange getActivePivotRange()
    {
        PivotRange tr = applyPivotRangeDef.getActivePivotRange();
        // A null active range is returned as null instead of being wrapped.
        if(tr==null)
            return null;
        return new BookPivotRange(tr);
    }

    /**
     * Refresh pivot range.
     * 
     * @param range pivot range to refresh
     */
    public void refreshRange(BookPivotRange range)
    {
        // Exceptions from the refresh are caught and not rethrown, so this method never throws
        // them.
        try
        {
            applyPivotRangeDef.refresh(range.getPivotRange());
        }
        catch (Exception e)
        {
        }
    }


}
