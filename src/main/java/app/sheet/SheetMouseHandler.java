/*
 * Mouse handler tied to a sheet controller that decides whether the pointer lies inside a pane's
 * cell grid. hit maps the pointer to a pane, then compares it with that pane's column and row
 * extents.
 */
package app.sheet;

import app.printing.MouseHandler;
import app.printing.OverlayDispatcher;

public class SheetMouseHandler extends MouseHandler {

    protected SheetController sheetController;

    protected CellIterator painter;

    protected SheetMouseHandler(SheetController sheetController, short hitType, boolean
                         interactive)
    {
        // The controller also serves as the overlay dispatcher.
        this(sheetController, sheetController, hitType, interactive);
    }

    protected SheetMouseHandler(OverlayDispatcher dispatcher,
                             SheetController sheetController, short hitType,
                             boolean interactive)
    {
        super(dispatcher, hitType, interactive);
        this.sheetController = sheetController;

        // Called from the constructor, so an override runs before a subclass's own fields are set.
        initPainter();
    }

    protected void initPainter()
    {
        painter = new CellIterator(this, sheetController);
    }

    public SheetView getSSView()
    {
        return (SheetView)sheetController.getView();
    }

    @Override
    public boolean hit()
    {
        SheetView controller = getSSView();
        int x = getX();
        int y = getY();

        int pane = controller.getPane(x, y);
        boolean inside = false;

        // A negative pane means the pointer is in no pane, which is not a hit.
        if (pane >= 0)
        {
            GridPainter painter = controller.getPainter(pane, 127);
            // Inside means past lastPos and no further than maxEnd on both axes; with lastPos 10
            // and maxEnd 200, x from 11 to 200 counts.
            inside = x >= painter.m_colList.lastPos + 1 && x <= painter.m_colList.maxEnd &&
                                      y >= painter.m_rowList.lastPos + 1 && y <= painter.m_rowList.maxEnd;
        }
        return inside;
    }
}
