package pivot;

import sheet.core.SheetException;

public interface PivotTableOptions
{
    String getName();
    
    void setName(final String p0) throws PivotErrors, PivotError, SheetException;
    
    boolean wantPrintedTitles();
    
    void setWantPrintedTitles(final boolean p0);
    
    boolean wantRowGrandTotal();
    
    void setWantRowGrandTotal(final boolean p0);
    
    boolean wantColumnGrandTotal();
    
    void setWantColumnGrandTotal(final boolean p0);
    
    boolean useAcrossPageLayout();
    
    void setUseAcrossPageLayout(final boolean p0);
    
    boolean useAutoFormat();
    
    void setUseAutoFormat(final boolean p0);
    
    boolean preserveFormatting();
    
    void setPreserveFormatting(final boolean p0);
    
    boolean repeatLabelsWhenPrinting();
    
    void setRepeatLabelsWhenPrinting(final boolean p0);
    
    boolean displayNullString();
    
    boolean displayErrorString();
    
    boolean subtotalHiddenPageItems();
    
    boolean wantMergedLabels();
    
    void setWantMergedLabels(final boolean p0);
    
    void setDisplayNullString(final boolean p0);
    
    void setDisplayErrorString(final boolean p0);
    
    void setSubtotalHiddenPageItems(final boolean p0);
    
    String getNullString();
    
    void setNullString(final String p0);
    
    String getErrorString();
    
    void setErrorString(final String p0);
    
    void setDrillDownEnabled(final boolean p0);
    
    boolean isDrillDownEnabled();
    
    boolean alwaysDisplayItems();
    
    void setAlwaysDisplayItems(final boolean p0);
    
    int getPageWrapCount();
    
    void setPageWrapCount(final int p0) throws PivotTableException, SheetException;
}
