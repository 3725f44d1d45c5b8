package app.sheet;

import app.printing.MouseHandler;
import app.printing.OverlayDispatcher;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ObjectHitTester
        extends OverlayDispatcher {
    final transient EditBar owner;

    /**
     * mouse handlers tried in order when the base dispatcher picks none
     */
    transient MouseHandler scrollTool, dragTracker, resizeTool;

    public ObjectHitTester(EditBar owner2) {
        super(owner2);
        owner = owner2;
        // Each tool is built with this dispatcher as its owner.
        scrollTool = new ScrollDragTool(this);
        dragTracker = new DragTracker(this);
        resizeTool = new ResizeDragTool(this);
    }

    /**
     * Not supported.
     */
    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     */
    @Override
    protected void sharedCopy(ValueComparable o, CopyContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * The base dispatcher is asked first. After that the scroll, drag and resize tools are tried
     * in that fixed order; the first hit goes into mouser[0]. When nothing hits, false is returned and
     * mouser is left as it was.
     */
    @Override
    protected boolean pickMouser2(MouseHandler mouser[]) {
        boolean rval = false;
        rval = super.pickMouser2(mouser);
        if (!rval) {
            rval = true;
            if (scrollTool.hit()) {
                mouser[0] = scrollTool;
            } else if (dragTracker.hit()) {
                mouser[0] = dragTracker;
            } else if (resizeTool.hit()) {
                mouser[0] = resizeTool;
            } else {
                rval = false;
            }
        }
        return rval;
    }
}
