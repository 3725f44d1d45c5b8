package app.printing;

import app.richtext.DeviceContext;

/**
 * What a dragging tool moves: it shows itself at its new place by inverting an outline, drawn
 * once to show and once more to erase.
 */
public interface DragTarget {
    public void invertCurrent(DeviceContext dc);

    /**
     * Inverts the outline at the previous place, which erases what the last draw left there.
     */
    public void invertLast(DeviceContext dc);
}
