package app.ui;

import app.events.MouseEventAware;

/**
 * Hears the text of an edit field change.
 */
public interface ValueObserver {
    /**
     * Receives the field whose text changed.
     */
    void textValueChanged(MouseEventAware field);
}
