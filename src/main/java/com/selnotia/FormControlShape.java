package com.selnotia;

import app.sheet.CheckBoxModel;
import app.sheet.ComboShape;
import app.sheet.ShapeObject;

/**
 * Used for list box, combo box and checkbox.
 */
public class FormControlShape extends ShapeObj {

    /**
     * The text, range, link, check and selection methods cast the shape implementation to
     * ComboShape. On any other shape they fail with ClassCastException.
     */
    FormControlShape(ShapeObject grObject, short type) {
        super(grObject, type);
    }

    /**
     * Sets the cell range link to form control object
     */
    public void setCellRange(String range) {
        ((ComboShape) this.grObject.getShapeImpl()).setRange(range);
    }

    /**
     * Sets the link cell address of the form control.
     */
    public void setCellLink(String linkCell) {
        ((ComboShape) this.grObject.getShapeImpl()).setCellLink(linkCell);
    }

    /**
     * Gets the text attached on the form control.
     */
    public String getText() {
        return this.grObject.getShapeImpl().getText();
    }

    /**
     * Sets the text attached on the form control.
     */
    public void setText(String text) {
        this.grObject.getShapeImpl().setText(text);
        // Setting text also forces the text's vertical alignment to 1, replacing any earlier
        // alignment.
        this.grObject.getShapeImpl().m_ct.getMFText().setVerticalAlignment(1);
    }

    /**
     * Gets the check state of the check box.
     */
    public int getCheckState() {
        // Read through the linked-cell path. setCheckState narrows its argument to a byte, so 256
        // arrives as 0.
        return ((CheckBoxModel) ((ComboShape) this.grObject.getShapeImpl()).getModel()).getCheckStateWithLinkCell();
    }

    /**
     * Sets the check state of the check box.
     */
    public void setCheckState(int state) {
        ((CheckBoxModel) ((ComboShape) this.grObject.getShapeImpl()).getModel()).setCheckStateWithLinkCell((byte) state);
    }


    /**
     * Gets the current selected index of list box or combo box.
     */
    public int getCombSelIndex() {
        return ((ComboShape.Model) ((ComboShape) this.grObject.getShapeImpl()).getModel()).getSelection();
    }

    /**
     * Sets the selected index of list box or combo box.
     */
    public void setCombSelIndex(int index) {
        ((ComboShape.Model) ((ComboShape) this.grObject.getShapeImpl()).getModel()).setSelection(index, false);
    }

    /**
     * The list box
     */
    public static final short ListBox = 18;
    /**
     * The drop down combo box
     */
    public static final short CombBox = 20;
    /**
     * The check box
     */
    public static final short CheckBox = 11;
}
