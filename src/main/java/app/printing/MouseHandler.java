package app.printing;

import app.edit.EditEvent;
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
     * Context of the edit events a press, release or double click on this tool fires, telling
     * the listeners which menu it calls for; null fires none.
     */
    protected EditEvent.EContext m_eContextType;
    private short cursor;
    /**
     * Fixed at construction. It decides both the drag scrolling and the auto-scrolling of the
     * view.
     */
    private final boolean interactive;

    public MouseHandler(OverlayDispatcher controller, short cursor, boolean interactive) {
        this(controller, cursor, interactive, null);
    }

    public MouseHandler(OverlayDispatcher controller, short cursor, boolean interactive, EditEvent.EContext context) {
        this.controller = this.tool = this.owner = this.m_document = controller;
        this.cursor = cursor;
        this.interactive = interactive;
        this.m_eContextType = context;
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
    public EditEvent.EContext getContext() {
        return m_eContextType;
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
        // Only the tool that holds the mouse changes the host cursor. Any other tool shows its
        // cursor when beginFocus gives it the mouse.
        if (controller.getMouser() == this) {
            getAdapter().setCursor(cursor);
        }
    }

    public boolean hit() {
        return false;
    }

    /**
     * A press fires a button-down edit event in the tool's context; true when it was fired.
     */
    public boolean down() {
        // Button 3 counts as the right button. Every other button fires the left-button event.
        return fireAction(getButton() == 3 ? EditEvent.eActionRBtnDown : EditEvent.eActionLBtnDown);
    }

    public boolean up() {
        // Same mapping as down(): button 3 is right and any other button is left.
        return fireAction(getButton() == 3 ? EditEvent.eActionRBtnUp : EditEvent.eActionLBtnUp);
    }

    public boolean move() {
        return false;
    }

    public boolean dblClk() {
        // Always the left-button event, whichever button was double-clicked.
        return fireAction(EditEvent.eActionLBtnDblClk);
    }

    /**
     * The edit event of an action of this tool; a tool whose listeners need more of it (the
     * selection, the object hit) makes its own kind.
     */
    protected EditEvent createAction(EditEvent.EAction eType) {
        return new EditEvent(this, eType);
    }

    /**
     * Hands the listeners of the view an event of the action at the mouse, made by createAction
     * in the tool's context; nothing is fired without a context or without listeners.
     */
    protected boolean fireAction(EditEvent.EAction eType) {
        // Checked before createAction, so a subclass's event is never built when no one would
        // receive it.
        if (m_eContextType == null || !getAdapter().wantsUIEvents()) {
            return false;
        }
        EditEvent event = createAction(eType);
        // Set after createAction, so the context and mouse position here override whatever a
        // subclass's event carried.
        event.m_eContext = m_eContextType;
        event.m_x = getX();
        event.m_y = getY();
        // On a plain adapter this only converts the source, and no listener gets the event.
        getAdapter().fireUIEvent(event);
        return true;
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
        // An override that skips super, as NewTabHandler's does, leaves the host cursor as it was.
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
