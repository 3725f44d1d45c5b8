/*
 * Receives popup events: shown at a point, cancelled, or selection made.
 */
package app.sheet;

public interface PopupListener {
    void onShow(int x, int y);

    void onCancel();

    void onSelection();
}// interface PopupListener
