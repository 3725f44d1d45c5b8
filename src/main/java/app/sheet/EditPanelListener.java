package app.sheet;

/**
 * Hears the edit bar's text fields: the minimize button of a field toggles the edit bar between
 * one line and all its rows.
 */
public interface EditPanelListener {

    /**
     * Minimizes the edit bar, or restores it when minimized.
     */
    void toggleMinimized();
}
