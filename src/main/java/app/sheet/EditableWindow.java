package app.sheet;

/**
 * A text field of the edit bar that the sheet controller can drive: it takes the focus, reports
 * whether it accepts input and has its text set.
 */
public interface EditableWindow {

    /**
     * Registers the controller to hear the field's events.
     */
    void addListener(SheetController controller);

    /**
     * @return true when the field accepts input.
     */
    boolean isEditable();

    /**
     * Moves the keyboard focus to the field.
     */
    void requestFocus();

    /**
     * Replaces the field's text.
     */
    void setCheckedText(String text);
}
