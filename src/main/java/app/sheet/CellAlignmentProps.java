package app.sheet;

import app.richtext.AlignmentStyle;

public interface CellAlignmentProps extends AlignmentStyle {

    /** Shared Style property */
    EProperty eMergeCells = new EProperty();
    /** Shared Style property */
    EProperty eIndent = new EProperty();
    /** Shared Style property */
    EProperty eShrinkToFit = new EProperty();

    /** * Enumeration for values for Horizontal property */
    EHorizontal eHorizontalGeneral = new EHorizontal(
            (short) 0);
    /** * Enumeration for values for Horizontal property */
    EHorizontal eHorizontalFill = new EHorizontal(
            (short) 4);
    /** * Enumeration for values for Horizontal property */
    EHorizontal eHorizontalCenterAcrossCells = new EHorizontal(
            (short) 6);

    boolean isMergeCells();
    boolean isShrinkToFit();
    void setMergeCells(boolean merge);

    /**
     * Sets the Shrink-To-Fit property.
     *
     * @param shrinkToFit <tt>true</tt> : Shrink to fit is on.
     * <tt>false</tt> : Shrink to fit is off.
     */
    void setShrinkToFit(boolean shrinkToFit);

    /** * Gets the Indent property.
     *
     * @return The indent value.
     */
    int getIndent();

    /**
     * Sets the Indent property.
     *
     * @param indent the indent value.
     */
    void setIndent(int indent);
}
