package app.sheet;

import app.richtext.FillProperties;

/**
 * Fill properties that also carry the flag marking a pivot range button.
 *
 */
public interface PivotRangeButtonHolder extends FillProperties
{
    /**
     * property ID
     */
    FillProperties.EProperty ePivotRangeButton = new FillProperties.EProperty();

    /**
     * is this the fill of a pivot range button
     */
    boolean isPivotRangeButton();

    /**
     * set the pivot range button flag
     * @param bIsPivotRangeButton
     */
    void setPivotRangeButton(boolean bIsPivotRangeButton);       
    
}
