/*
 * Drags the split bars of an AbstractTabStrip. hit claims the pointer when active splitters are on
 * and the pointer lies on a bar, and sets the matching cursor. down records the start point, the
 * allowed bounds and which bars are grabbed. move snaps and clamps the pointer and redraws
 * inverted feedback, and up erases that feedback and commits the new split through the tab model.
 * A double click instead passes both bars' hit states to autoSplit.
 */
package app.printing;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import sheet.core.SheetException;

class SplitterDragTool extends MouseHandler {
    Point3 dragPoint = new Point3();
    Point3 splitPoint = new Point3();
    Frame2 splitBounds;
    int startX;
    int startY;
    boolean onVSplitter;
    boolean onHSplitter;

    @Override
    public boolean dblClk() {
        AbstractTabStrip tabStrip = (AbstractTabStrip)getView();
        int x = this.getX(), y = this.getY();
        try {
            // Double click on both bars passes true for both; a SheetException from the split is
            // dropped so the click is still consumed.
            tabStrip.autoSplit(tabStrip.hSplitterRect.contains(x, y), tabStrip.vSplitterRect.contains(x, y));
        } catch (SheetException ignore) {
        }
        return true;
    }

    protected void snapSplitter(boolean init) {
        // Snapping comes before clamping, so the clamp has the last word and the point stays
        // inside splitBounds.
        dragPoint.set(this.getX(), this.getY());
        AbstractTabStrip tabStrip = (AbstractTabStrip)getView();
        tabStrip.snapToGrid(dragPoint);
        if (dragPoint.x < splitBounds.x) dragPoint.x = splitBounds.x;
        else if (dragPoint.x > splitBounds.right()) dragPoint.x = splitBounds.right();
        if (dragPoint.y < splitBounds.y) dragPoint.y = splitBounds.y;
        else if (dragPoint.y > splitBounds.bottom()) dragPoint.y = splitBounds.bottom();
        // Feedback is redrawn only when a grabbed axis changed, or on the first call, so moving
        // along an axis that is not being dragged leaves the line where it is.
        if (
                (onVSplitter && dragPoint.x != splitPoint.x) || 
                (onHSplitter && dragPoint.y != splitPoint.y) || 
                init
            ) {
            // The inverted line is erased at the old point before being drawn at the new one; on
            // init there is nothing yet to erase.
            if (!init) invert();
            splitPoint.copy(dragPoint);
            invert();
        }
    }

    @Override
    public boolean down() {
        AbstractTabStrip tabStrip = (AbstractTabStrip)getView();
        splitBounds = tabStrip.getSplittableRect();
        startX = getX(); startY = getY();
        onVSplitter = tabStrip.vSplitterRect.contains(startX, startY);
        onHSplitter = tabStrip.hSplitterRect.contains(startX, startY);
        snapSplitter(true);
        return true;
    }

    @Override
    public boolean hit() {
        AbstractTabStrip tabStrip = (AbstractTabStrip)getView();
        if (tabStrip.getTabModel().isActiveSplitters()) {
            int x = getX(), y = getY();
            if (tabStrip.hSplitterRect.contains(x, y)) {
                if (tabStrip.vSplitterRect.contains(x, y)) {
                    // Example: a point inside both bars gets code 14, a point on the horizontal
                    // bar only gets 30, and one on the vertical bar only gets 31; move picks the
                    // same codes from the grabbed flags.
                    setCursor((short) 14);
                } else {
                    setCursor((short) 30);
                }
                return true;
            }
            if (tabStrip.vSplitterRect.contains(x, y)) {
                setCursor((short) 31);
                return true;
            }
        }

        return false;
    }

    public void invert() {
        if (getView().getAdapter().isInvertOnDrag()) {
            DeviceContext dc = getView().getDC();
            if (onVSplitter) {
                // Inverting twice restores the pixels, which is why the same call both draws and
                // erases the 7-unit-wide line.
                dc.patInvert(splitPoint.x, 0, 7, 32000);
            }
            if (onHSplitter) {
                dc.patInvert(0, splitPoint.y, 32000, 7);
            }
            getView().release(dc);
        }
    }

    @Override
    public boolean move() {
        // While isClick is true the splitter stays still; move acts only when the pointer differs
        // from the last split point.
        if (!isClick() && (getX() != splitPoint.x || getY() != splitPoint.y)) {
            snapSplitter(false);
            setCursor(onVSplitter ? (onHSplitter ? (short) 14 :
                    (short) 31) : (short) 30);
            // Without inverted feedback, the split is committed on every move, giving a live drag;
            // up's invert then draws nothing, since it checks the same setting.
            if (!getView().getAdapter().isInvertOnDrag()) {
                up();
            }
        }
        return true;
    }

    @Override
    public boolean up() {
        AbstractTabStrip tabStrip = (AbstractTabStrip)getView();
        invert();
        tabStrip.invalidateScrollbars();
        int x = getX(), y = getY();
        // Example: a drag started at (100, 50) commits nothing when released at (101, 51), but
        // commits when released at (102, 50). The committed values come from splitPoint, the
        // snapped and clamped point, not from the release position.
        if (
                x < startX - 1 || x > startX + 1 || 
                y < startY - 1 || y > startY + 1
            ) {
            tabStrip.getTabModel().setClientSplit(
                    onVSplitter ? splitPoint.x : tabStrip.clientSplit.x, 
                    onHSplitter ? splitPoint.y : tabStrip.clientSplit.y
                );
        }
        return true;
    }

    SplitterDragTool(ToolSet controller) {
        // Starts with cursor code 14, the code hit uses where both bars overlap.
        super(controller, (short) 14, false);
    }
}
