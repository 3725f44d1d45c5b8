package app.sheet;

import java.awt.Dimension;

import app.events.MouseEventAware;

/**
 * A text field of the edit bar that the sheet controller can drive: it takes the focus, reports
 * whether it accepts input and has its text set. The edit bar lays it out and hears its minimize
 * button.
 */
public interface EditableWindow extends MouseEventAware {

    /**
     * Registers the controller to hear the field's events.
     */
    void addListener(SheetController controller);

    /**
     * Registers the edit bar to hear the field's minimize button.
     */
    void addListener(EditPanelListener listener);

    /**
     * @return true when the field accepts input.
     */
    boolean isEditable();

    /**
     * Moves the keyboard focus to the field.
     */
    void requestFocus();

    /**
     * @return true while the field holds the keyboard focus.
     */
    boolean isFocus();

    /**
     * Replaces the field's text.
     */
    void setCheckedText(String text);

    /**
     * Places the field in the edit bar, in pixels.
     */
    void setBounds(int x, int y, int width, int height);

    /**
     * Shows the field on one line (minimized) or on all its rows.
     */
    void setMinimized(boolean minimized);

    /**
     * Shows or hides the button that minimizes the edit bar.
     */
    void setShowMinimizeButton(boolean show);

    /**
     * @return the size the field wants for its rows.
     */
    Dimension getPreferredSize();

    /**
     * @return the number of text rows the preferred size holds.
     */
    int getNumRows();
}
