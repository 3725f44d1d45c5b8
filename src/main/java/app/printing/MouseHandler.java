package app.printing;

import app.richtext.DeviceContext;

/**
 * A mouse tool of a view. The dispatcher picks the tool whose hit() answers true and passes it the
 * presses, moves and releases; positions, buttons and keys are read from the view's adapter. The
 * base tool takes nothing: each step returns false.
 */
public class MouseHandler {
    protected final OverlayDispatcher controller;
    /**
     * The same dispatcher under the names the tools of each view read it by.
     */
    protected final OverlayDispatcher tool;
    protected final OverlayDispatcher owner;
    protected final OverlayDispatcher m_document;
    /**
     * Context of the menu a popup click on this tool opens, or null for none.
     */
    protected Object eContext;
    private short cursor;
    private final boolean interactive;

    public MouseHandler(OverlayDispatcher controller, short cursor, boolean interactive) {
        this(controller, cursor, interactive, null);
    }

    public MouseHandler(OverlayDispatcher controller, short cursor, boolean interactive, Object context) {
        this.controller = this.tool = this.owner = this.m_document = controller;
        this.cursor = cursor;
        this.interactive = interactive;
        this.eContext = context;
    }

    public OverlayDispatcher getController() {
        return controller;
    }

    public BaseView getView() {
        return controller.getView();
    }

    public ChartSetup getAdapter() {
        return controller.getAdapter();
    }

    /**
     * The context the tool's actions are made in, or null.
     */
    public Object getContext() {
        return eContext;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public int getX() {
        return getAdapter().getMouseX();
    }

    public int getY() {
        return getAdapter().getMouseY();
    }

    public int getButton() {
        return getAdapter().getMouseButton();
    }

    public boolean isClick() {
        return getAdapter().isMouseClick();
    }

    public boolean isPopupTrigger() {
        return getAdapter().isPopupTrigger();
    }

    /**
     * Whether the view may scroll sideways or up and down while this tool drags outside it.
     */
    public boolean isScrollX() {
        return interactive;
    }

    public boolean isScrollY() {
        return interactive;
    }

    public boolean isMouseDown() {
        return getAdapter().isMouseDown();
    }

    public boolean isAltDown() {
        return controller.isAltDown();
    }

    public boolean isControlDown() {
        return controller.isControlDown();
    }

    public boolean isShiftDown() {
        return controller.isShiftDown();
    }

    public short getCursor() {
        return cursor;
    }

    /**
     * Sets the cursor shown while this tool has the mouse, and shows it at once when it does.
     */
    public void setCursor(short cursor) {
        this.cursor = cursor;
        if (controller.getMouser() == this) {
            getAdapter().setCursor(cursor);
        }
    }

    public boolean hit() {
        return false;
    }

    public boolean down() {
        return false;
    }

    public boolean up() {
        return false;
    }

    public boolean move() {
        return false;
    }

    public boolean dblClk() {
        return false;
    }

    public boolean wantDblClk() {
        return true;
    }

    public boolean wantMovesWithMouseUp() {
        return false;
    }

    public boolean wantViewAutoScrolling() {
        return interactive;
    }

    public String getToolTipText() {
        return null;
    }

    /**
     * Called when this tool takes the mouse from prev; shows the tool's cursor.
     */
    public void beginFocus(MouseHandler prev) {
        getAdapter().setCursor(getCursor());
    }

    public void endFocus(MouseHandler next) {
    }

    /**
     * Draws or erases the tool's drag feedback; the base tool has none.
     */
    public void invert() {
    }

    public void invert(DeviceContext dc) {
    }

    /**
     * The view scrolled by dx, dy: feedback drawn in view coordinates moves with it.
     */
    public void offsetInvert(int dx, int dy) {
    }
}
