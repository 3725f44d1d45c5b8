package app.sheet;

import app.richtext.FillFormat2;

/**
 * Interface for a shape that can be a pivot range button.
 *
 */
public interface PivotRangeButtonHolder extends FillFormat2
{
    /**
     * property ID
     */
    FillFormat2.EProperty ePivotRangeButton = new FillFormat2.EProperty();

    /**
     * is this a pivot range button shape
     */
    boolean isPivotRangeButton();

    /**
     * set the flag of this shape
     * @param bIsPivotRangeButton
     */
    void setPivotRangeButton(boolean bIsPivotRangeButton);       
    
}
