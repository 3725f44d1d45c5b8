package pivot;

import sheet.core.BaseEnum;

/**
 * Layout options of a pivot table: tabular or outline display form, blank
 * lines, page breaks and the placement of subtotals.
 */

public interface PivotLayoutOptions {
    final class EDisplayForm extends BaseEnum {
        public static final EDisplayForm eTabular = new EDisplayForm();
        public static final EDisplayForm eOutline = new EDisplayForm();
    }

    /**
     * Sets whether a blank line follows each group of row items.
     */

    void setWantBlankLines(boolean wantBlankLines);

    /**
     * Determines whether a blank line follows each group of row items.
     */

    boolean wantBlankLines();

    /**
     * Sets whether page breaks are inserted between groups of items.
     */

    void setWantPageBreaks(boolean wantPageBreaks);

    /**
     * Determines whether page breaks are inserted between groups of items.
     */

    boolean wantPageBreaks();

    /**
     * Determines whether subtotals appear at the top of a group of items
     * rather than at the bottom.
     */

    boolean wantTopSubtotals();

    /**
     * Sets whether subtotals appear at the top of a group of items.
     */

    void setWantTopSubtotals(boolean wantTopSubtotals);

    /**
     * Returns the display form, tabular or outline.
     */

    EDisplayForm getDisplayForm();

    /** Sets the display form, tabular or outline. */

    void setDisplayForm(
            EDisplayForm displayForm);
}
