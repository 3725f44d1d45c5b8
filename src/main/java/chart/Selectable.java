package chart;

import app.richtext.Region;
import sheet.core.SheetException;

/** 
 * implement this if you want to be an on-screen selectable.
 */
public interface Selectable {
    SelectionDraggable createSelectionDraggable(SelectionTool cc);
    /**
     * item this selectable is/represents
     */
    Object getSelectedItem();
    short getSelectedType();
    String getSelectedTip();
    public boolean isSelectionDraggable();
    
    public void delete();
    public void getAPISelectionParams(int[] aParam);
    
    public SeriesFormat getSelectedFormat() throws SheetException;
    public void setSelectedFormat(SeriesFormat object)throws SheetException;

/**
 * Adds the shape shown as selection handles to the passed region.
 */
public void getSelectionRgn(Region rgn);

boolean isSelectionPaintable();
}
