/*
 * Declares the settings of a pivot table that can be read and changed: its name, printed titles
 * and repeated labels, row and column grand totals, page layout, auto format and kept formatting,
 * merged labels, the strings shown for empty and error cells, drill-down, always-displayed items
 * and the page wrap count.
 */
package pivot;

import sheet.core.SheetException;

public interface PivotTableOptions
{
    String getName();
    
    /**
     * Renaming and setPageWrapCount are the only setters here that declare checked exceptions, so
     * callers of these two must be ready for a value to be refused.
     */
    void setName(final String name) throws PivotErrors, PivotError, SheetException;
    
    boolean wantPrintedTitles();
    
    void setWantPrintedTitles(final boolean value);
    
    boolean wantRowGrandTotal();
    
    void setWantRowGrandTotal(final boolean value);
    
    boolean wantColumnGrandTotal();
    
    void setWantColumnGrandTotal(final boolean value);
    
    boolean useAcrossPageLayout();
    
    void setUseAcrossPageLayout(final boolean value);
    
    boolean useAutoFormat();
    
    void setUseAutoFormat(final boolean value);
    
    boolean preserveFormatting();
    
    void setPreserveFormatting(final boolean value);
    
    boolean repeatLabelsWhenPrinting();
    
    void setRepeatLabelsWhenPrinting(final boolean value);
    
    boolean displayNullString();
    
    boolean displayErrorString();
    
    boolean subtotalHiddenPageItems();
    
    boolean wantMergedLabels();
    
    void setWantMergedLabels(final boolean value);
    
    void setDisplayNullString(final boolean value);
    
    void setDisplayErrorString(final boolean value);
    
    void setSubtotalHiddenPageItems(final boolean value);
    
    String getNullString();
    
    void setNullString(final String value);
    
    String getErrorString();
    
    void setErrorString(final String value);
    
    void setDrillDownEnabled(final boolean value);
    
    boolean isDrillDownEnabled();
    
    boolean alwaysDisplayItems();
    
    void setAlwaysDisplayItems(final boolean value);
    
    int getPageWrapCount();
    
    /**
     * The page wrap count is the only numeric option and can raise a pivot table or sheet
     * exception when set.
     */
    void setPageWrapCount(final int value) throws PivotTableException, SheetException;
}
