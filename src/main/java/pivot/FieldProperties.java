package pivot;

import sheet.core.EncryptionException;
import sheet.core.SheetException;

/**
 * The {@link FieldProperties} interface defines the
 * attributes and behavior of a field.
 */

public interface FieldProperties {
    /**
     * Retrieves the name of the field or calculated field.
     * @return  A String containing the name of the field.
     * @see #setName
     * @see #getSourceName
     * @see #isCalculated
     */
    public String getName();

    /**
     * Sets a new name for the field.
     * @param name 	The new name of the field.
     * @see #getName
     */
    public void setName(String name) throws PivotError2, PivotError, PivotErrors, SheetException;


    /**
     * Returns the name of the source the field comes from, as distinct from the display name
     * returned by getName.
     */
    public String getSourceName();

    
    /**
     * Retrieves the formula of the current field in its
     * non-localized form.
     * @return A string containing the formula.
     * @see #setFormula
     * @see #getFormulaLocal
     */
    public String getFormula();

    /**
     * Sets a new formula in its non-localized form.
     * @param  formula - A string object containing the formula.
     * @see #getFormula
     * @see #setFormulaLocal
     */
    public void setFormula(String formula) throws PivotException, PivotError, PivotError2, SheetException;

    /**
     * Retrieves the formula of the current field in its
     * localized form.
     * @return A string containing the localized formula.
     * @see #setFormulaLocal
     * @see #getFormula
     */
    public String getFormulaLocal();
    
    /**
     * Sets a new formula in its localized form.
     * @param  formula - A string object containing the localized formula.
     * @see #getFormulaLocal
     * @see #setFormula
     */
    public void setFormulaLocal(String formula) throws PivotException, PivotError, PivotError2, SheetException;
    

    /**
     * Returns whether the field is a calculated field.
     * @return <code>true</code> if the current field is a calculated one.
     * @see #getName
     */
    public boolean isCalculated();


    /**
     * Retrieves the position of the current field, that is,
     * the area location of the field.
     * @see #setPosition
     */
    public int getPosition();


    /**
     * Sets a new position for this field.
     * @param newPosition 	A new location.
     * @see #getPosition
     */
    public void setPosition(int newPosition) throws EncryptionException, PivotError2, PivotException, PivotException2, SheetException;


    /**
     * Retrieves whether this field is visible.
     * @return <code>true</code> if this field is visible,
     * or <code>false</code> if it is hidden.
     * @see #setVisibility
     */
     public boolean isVisible();


    /**
     * Sets the field visibility.
     * @param newVisibility Whether the field is to be visible.
     * @see #isVisible
     */
    public void setVisibility(boolean newVisibility) throws PivotError2, SheetException;


    /**
     * Returns whether the field is a summary field.
     * @see #setShowDetail
     * @see #isShowingDetail
     */
    public boolean isSummary();


    /**
     * Returns whether the details of the field are currently shown.
     * @return <code>true</code> if details of the current field are
     * shown, <code>false</code> if the field is collapsed.
     * @see #setShowDetail
     */
    public boolean isShowingDetail();


    /**
     * Turns on or off the details of the field.
     * @param showDetail 	<code>true</code> to show details of
     * the field, <code>false</code> to hide details.
     * @see #isShowingDetail
     */
    public void setShowDetail(boolean showDetail) throws PivotError2, SheetException;
}
