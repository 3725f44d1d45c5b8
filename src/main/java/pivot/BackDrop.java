package pivot;

import app.sheet.CellRegion;

import sheet.core.SheetException;

/**
 * Provides a backdrop for pivot tables.
 * The backdrop can be thought of as the background for a pivot table - it contains the guts of the pivot table
 * (fields), but not the skin (formatting) or skeleton (where to place the parts).
 */
public interface BackDrop {

    /**
     * Add a field to the backdrop
     */
    public abstract void addField(PivotFieldApi field)
            throws SheetException;

    /**
     * Get the field from the backdrop
     *
     * @param index backdrop field index
     */
    public abstract PivotFieldApi getField(int index)
            throws SheetException;

    /**
     * Return the current total number of fields contained in the backdrop
     *
     * @return the total number of fields contained in the backdrop
     */
    public abstract int getFieldCount();

    /**
     * Return the 'field labels'.
     */
    public abstract CellRegion getFieldLabels();


}
