package com.selnotia;

import app.sheet.CellRange;

import pivot.PivotFieldApi;
import pivot.PivotRangeImpl;
import pivot.PivotRange;

import sheet.core.MutableText;
import sheet.core.SheetException;

import com.selnotia.enums.PivotBuiltInStyles;

/**
 * Pivot Table. This object allows to change pivot table settings and mantains reference
 * to this the pivot table range on runtime.
 */
public class BookPivotRange
{
    /**
     * Passed to PivotRange.EArea by getArea to pick the area.
     */
    public static final short row = 1;
    public static final short column = 2;
    public static final short page = 3;
    public static final short data = 4;

    BookPivotRange(PivotRange tableRange)
    {
        this.pivotRange = tableRange;
    }

    PivotRange getPivotRange()
    {
        return pivotRange;
    }
    private PivotRange pivotRange;
   
   
    public BookPivotArea getArea(short areaIndex)
    {
        // Builds a new wrapper on every call.
        return new BookPivotArea(pivotRange.getArea(new PivotRange.EArea(
                areaIndex)));
    }

    /**
     * Get the pivot field by name
     * 
     * @param fieldName
     *            the logic name of the field
     * @return BookPivotField
     * @exclude
     */
    public BookPivotField getField(String fieldName)
    {
        return new BookPivotField(pivotRange.getField(fieldName));
    }

    /**
     * Add the named pivot field to an area
     * 
     * @param name
     *            the name of the field
     * @param toArea
     *            the area which the field be added to
     * @return BookPivotField, or null if it could not be added
     */
    public BookPivotField addField(String name, BookPivotArea toArea)
    {
        // Any exception from the lookup or the add yields null, and the cause is discarded.
        try
        {
            PivotFieldApi field = pivotRange.getField(name);
            toArea.getPivotArea().addField(field);
            return new BookPivotField(field);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Get the pivot field by position
     * 
     * @param index
     *            the position of the field
     * @return BookPivotField
     */
    public BookPivotField getField(int index)
    {
        return new BookPivotField(pivotRange.getField(index));
    }

    /**
     * Get the number of fields existed in the pivot range.
     * 
     * @return the number of fields
     */
    public int getFieldCount()
    {
        return pivotRange.getFieldCount();
    }
    /**
     * Add formula field.
     * @param name name of the formula field
     * @param calcExp calculation expression
     * @return BookPivotField the pivot field added
     */

 	public BookPivotField addFormulaField(String name,String calcExp){
    	try{
    		// Only SheetException is mapped to null. Other exceptions propagate.
    		PivotFieldApi field = pivotRange.addCalculatedField(name,calcExp);
    		return new BookPivotField(field);
    	}
    	catch(SheetException e){
    		return null;
    	}
    }

    /**
     * Return the range area inside the pivot range including the header.
     * 
     * @return RangeArea
     */
    public RangeArea getRangeArea()
    {
        CellRange cr = pivotRange.getBounds();
        // Row and column bounds come from getBounds in row1, col1, row2, col2 order.
        RangeArea area = new RangeArea( -1, cr.getRow1(), cr.getCol1(), cr
                .getRow2(), cr.getCol2());
        return area;
    }

    

    /**
     * Set if this pivot range data is on rows or not.
     * @param onRow boolean
     */
 	public void setDataOnRow(boolean onRow){
  		((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setIsDataOnRows(onRow);
   	}

    public void refresh() throws Exception
    {
        // Exceptions from the refresh propagate to the caller.
        pivotRange.refresh();
    }

    /**
     * Check whether the row grand total should be showed.
     * @return boolean
     */
    public boolean isShowRowGrandTotal()
    {
        // The setting accessors here cast to PivotRangeImpl.API and throw ClassCastException for
        // any other PivotRange implementation.
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .hasRowGrandTotal();
    }

    /**
     * Set whether row grand total should be showed.
     * @param show boolean
     */
    public void setShowRowGrandTotal(boolean show)
    {
 	((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setHasRowGrandTotal(show);   
   }

    /**
     * Check whether the column grand total should be showed.
     * @return boolean
     */
    public boolean isShowColGrandTotal()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .hasColumnGrandTotal();
    }

    /**
     * Set whether column grand total should be showed.
     * @param show boolean
     */
    public void setShowColGrandTotal(boolean show)
    {
  	 	((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setHasColumnGrandTotal(show);    }

    /**
     * Check whether the pivot range in grid zone or not.
     * @return boolean
     */
    public boolean isInGridZone()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .wantInGridDropZones();
    }

    /**
     * Set the pivot range in grid zone or not.
     * @param show boolean
     */
    public void setInGridZone(boolean show)
    {
 		((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setWantInGridDropZones(show);  }

    /**
     * Check is pivot table drill setting enabled.
     * @return boolean
     */
    public boolean isShowDrill()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .showDrill();
    }

    /**
     * Set pivot table drill
     * @param show boolean
     */
    public void setShowDrill(boolean show)
    {
    	((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setShowDrill( show );   }

    /**
     * Check if show ColumnField and RowField headers.
     * @return boolean
     */
    public boolean isShowHeader()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .showHeaders();
    }

    /**
     * Set if show ColumnField and RowField headers.
     * @param show boolean
     */
    public void setShowHeader(boolean show)
    {
 	((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setShowHeaders(show);    }

    /**
     * Get DataCaption string
     * @return String
     */
    public String getDataCaption()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .getDataCaption();
    }

    /**
     * Set DataCaption string.
     * @param s  new caption
     */
    public void setDataCaption(String s)
    {
        ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setDataCaption(s);
    }

    /**
     * Return the error caption string.
     * @return String
     */
    public String getErrorCaption()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .getErrorCaption();
    }

    /**
     * Set the error caption string.
     * @param useErrorCaption  whether to use caption for error values
     * @param errorCaption  new caption
     */
    public void setErrorCaption(boolean useErrorCaption, String errorCaption)
    {
        PivotRangeImpl pr = ((PivotRangeImpl.API) pivotRange)
                .getPivotRangeImpl();
        // Flag and caption are set independently, so the caption is stored even when the flag is
        // false.
        pr.setUseErrorCaption(useErrorCaption);
        pr.setErrorCaption(errorCaption);
    }

    /**
     * Get caption string for missing values
     * @return String
     */
    public String getMissingCaption()
    {
        return ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl()
                .getMissingCaption();
    }

    /**
     * Set caption string for missing values
     * @param useMissingCaption  whether to use caption for missing values
     * @param missingCaption  caption
     */
    public void setMissingCaption(boolean useMissingCaption,
            String missingCaption)
    {
        PivotRangeImpl pr = ((PivotRangeImpl.API) pivotRange)
                .getPivotRangeImpl();
        // Flag and caption are set independently, so the caption is stored even when the flag is
        // false.
        pr.setUseMissingCaption(useMissingCaption);
        pr.setMissingCaption(missingCaption);
    }

    /**
     * Set the built in table style for PivotTable.
     * @param tableStyle  built in style
     */
    public void setTableStyle(PivotBuiltInStyles tableStyle)
    {
        ((PivotRangeImpl.API) pivotRange).getPivotRangeImpl().setTableStyle(
                new MutableText(tableStyle.toString()));
    }
}
