/*
 * Mouse handler that resizes the edit bar by dragging in its row header. down records the starting
 * pointer y and bar height, and each move sets the rows from that height plus the vertical offset.
 */
package app.sheet;

import app.printing.MouseHandler;

//-----------------------------------------------------------------------------

class DragTracker extends MouseHandler implements TypedReference
{
    //-------------------------------------------------------------------------

    @Override
    public boolean down()
    {
        // Both values are kept for the whole drag, so every move measures from the press point:
        // starting at height 40 and y 100, y 130 gives 70, and y 50 gives 0 after clamping.
        startY = getY();
        startHeight = ((EditBar) getView()).getHeightWithSplit();
        return true;
    }

    //-------------------------------------------------------------------------

    @Override
    public boolean hit()
    {
        ObjectHitTester owner = (ObjectHitTester) this.owner;
        return ((EditBar) getView()).rowHeaderRect.contains(getX(), getY());
    }

    //-------------------------------------------------------------------------

    @Override
    public boolean move()
    {
        ((EditBar) getView()).setRowsFromHeight(Math.max(startHeight + getY() - startY, 0));
        return true;
    }

    //-------------------------------------------------------------------------

    DragTracker(ObjectHitTester hitTester)
    {
        super(hitTester, (short) 5, true);
    }

    //-------------------------------------------------------------------------

    private int startY;
    private int startHeight;
}
