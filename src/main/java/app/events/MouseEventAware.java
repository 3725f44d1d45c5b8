package app.events;

import app.printing.OverlayDispatcher;

/**
 * A component of a view that takes input itself, such as an edit field: it says whether the
 * view's mouse handling should hear its mouse events, and holds the text the controller edits.
 */
public interface MouseEventAware extends InputEvent {
    /**
     * Returning false keeps the view's mouse handling from hearing this component's mouse events.
     */
    public boolean wantsMouseEvents();

    public String getText();

    /**
     * Replaces the text.
     */
    public void setCheckedText(String text);

    public char charAt(int index);

    public void select(int start, int end);

    public void replaceSelection(String text);

    public boolean isEditable();

    public boolean isShowing();

    public void requestFocus();

    public boolean isFocus();

    public int indexOf(char c);

    public int getSelectionStart();

    public int getSelectionEnd();

    public void setCaretPosition(int position);

    /**
     * Registers a dispatcher to hear the keys, focus changes and text changes of the component.
     */
    public void addListener(OverlayDispatcher listener);

    /**
     * Pass the same dispatcher that was given to addListener.
     */
    public void removeListener(OverlayDispatcher listener);
}
