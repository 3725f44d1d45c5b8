package app.sheet;

import app.richtext.FillProperties;

/**
 * Interface for a shape that can be a pivot range button.
 *
 */
public interface PivotRangeButtonHolder extends FillProperties
{
    /**
     * property ID
     */
    FillProperties.EProperty ePivotRangeButton = new FillProperties.EProperty();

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
