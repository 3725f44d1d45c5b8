/*
 * Drop target picker that never picks a target; it always returns false.
 */
package chart;

import app.printing.MouseHandler;

class NoDropTargetPicker implements DropTargetPicker
{
    public boolean pickDropTarget(MouseHandler[] mouseEvent)
    {
        return false;
    }
}
