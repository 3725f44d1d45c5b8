package chart;

import app.printing.MouseHandler;

/**
 * Interface for hosts populated by drop targets.
 */
public interface DropTargetPicker {

    /**
     * @param ahand mouse handlers of the drop target
     * @return true: a drop target was picked
     */
    boolean pickDropTarget(MouseHandler[] ahand);
}
