/*
 * Adds a fixed set of tab-strip handlers to overlay dispatch. pickMouser2 lets overlays claim the
 * pointer first; otherwise the pointer goes to the first built-in handler whose hit test succeeds.
 * Subclasses supply the tab actions through the abstract callbacks.
 */
package app.printing;

import app.edit.EditEvent;

public abstract class ToolSet extends OverlayDispatcher {
    /**
     * pickMouser2 tests these handlers in this same order, so an earlier handler wins where hit
     * areas overlap.
     */
    final MouseHandler edgeTool0 = new TabRatioHandler(this);
    final MouseHandler edgeTool1 = new TabDragHandler(this);
    final MouseHandler edgeTool2 = new SplitterDragTool(this);
    final MouseHandler edgeTool3 = new NewTabHandler(this);
    final MouseHandler cellHighlight = new TabScrollHandler(this, 0);
    final MouseHandler tabBtn0 = new TabScrollHandler(this, 1);
    final MouseHandler tabBtn1 = new TabScrollHandler(this, 2);
    final MouseHandler tabBtn2 = new TabScrollHandler(this, 3);
    
    public ToolSet(AbstractTabStrip buttonListener) {
        super(buttonListener);
    }

    @Override
    protected boolean pickMouser2(MouseHandler[] client) {
        boolean result = super.pickMouser2(client);
        if (!result) {
            // A hit test can have side effects, since the splitter tool sets the cursor while
            // testing, and each handler is probed only when every earlier one missed. When none
            // hit, result stays false and client[0] keeps whatever the caller seeded, which is the
            // default handler in OverlayDispatcher.
            if (edgeTool0.hit()) {
                client[0] = edgeTool0;
                result = true;
            } else if (edgeTool1.hit()) {
                client[0] = edgeTool1;
                result = true;
            } else if (edgeTool2.hit()) {
                client[0] = edgeTool2;
                result = true;
            } else if (edgeTool3.hit()) {
                client[0] = edgeTool3;
                result = true;
            } else if (cellHighlight.hit()) {
                client[0] = cellHighlight;
                result = true;
            } else if (tabBtn0.hit()) {
                client[0] = tabBtn0;
                result = true;
            } else if (tabBtn1.hit()) {
                client[0] = tabBtn1;
                result = true;
            } else if (tabBtn2.hit()) {
                client[0] = tabBtn2;
                result = true;
            }
        }
        return result;
    }
    
    protected abstract void onDblClickTab(int i);
    protected abstract void onMoveTabs(int waitForRecalc);
    protected abstract void onCopyTabs(int widthRef2);
    protected abstract void onNewTab();
    
    protected String getTitle() { return null; }
    protected EditEvent.EContext getContext() { return null; }
}
