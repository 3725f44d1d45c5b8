/*
 * Dispatches input for a BaseView to the controllers of its overlay views and tracks which
 * MouseHandler currently holds mouse focus. Each event method walks the view's overlays with
 * overlayIter until the index goes negative, and stops at the first overlay controller that
 * reports the event handled. checkMouser picks a handler, either the forced one or an overlay's
 * claim through pickMouser2 over the default, and swaps focus with endFocus and beginFocus. Undo
 * calls go to an UndoableEditList, and lock calls pass through to the view.
 */
package app.printing;

import app.events.InputEvent;
import app.events.MouseEventAware;
import sheet.core.DstCopyable;

public class OverlayDispatcher extends DstCopyable implements ViewElement {
    /**
     * Shared with any dispatcher made by the copy constructor, so edits from either one reach the
     * same listeners.
     */
    private UndoableEditList undoAdapter;
    /**
     * Built in each constructor; it seeds the picking slot, which pickMouser2 may overwrite when
     * no handler is forced.
     */
    protected MouseHandler defaultController;
    /**
     * Current focus handler; it starts as defaultController.
     */
    private MouseHandler mouser;
    // When null, the mouser is picked anew on each check.
    private MouseHandler forcedMouser;
    private Object dragSource;
    BaseView view;
    ChartSetup adapter;
    /**
     * One-slot out-parameter reused by applyMouser to collect the picked handler without
     * allocating on each check.
     */
    private MouseHandler[] pickedMouser = new MouseHandler[1];

    public OverlayDispatcher(BaseView view) {
        this.view = view;
        adapter = view.getAdapter();
        undoAdapter = new UndoableEditList();
        mouser = defaultController = new MouseHandler(this, (short) 0, false);
    }

    protected OverlayDispatcher(OverlayDispatcher other, BaseView view) {
        this.view = view;
        adapter = view.getAdapter();
        // The list object is shared rather than duplicated, while the default handler is new and
        // bound to this dispatcher.
        undoAdapter = other.undoAdapter;
        mouser = defaultController = new MouseHandler(this, (short) 0, false);
    }

    public void clearUndoableEdits() {
        undoAdapter.clearUndoableEdits();
    }

    public void fireUndoableEdit(UndoableEdit summary) {
        undoAdapter.fireUndoableEdit(summary);
    }

    public boolean focusGained(InputEvent e) {
        // Overlay controllers are tried in the view's iteration order; the first returning true
        // consumes the event, and later ones never see it.
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).focusGained(e)) return true;
        }
        return false;
    }

    public boolean focusLost(InputEvent e) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).focusLost(e)) return true;
        }
        return false;
    }

    public ChartSetup getAdapter() {
        return adapter;
    }

    public void getLock() {
        view.getLock();
    }

    public MouseHandler getMouser() {
        return mouser;
    }

    public Object getDragSource() {
        // With a client attached, the drag source comes from the client's controller and the local
        // field is ignored.
        return adapter.hasClient() ? adapter.getClient().getController().getDragSource() : dragSource;
    }

    public UndoableEditList getUndoAdapter() {
        return undoAdapter;
    }

    public BaseView getView() {
        return view;
    }

    public final boolean isAltDown() {
        return adapter.isAltDown();
    }

    public final boolean isControlDown() {
        return adapter.isControlDown();
    }

    public final boolean isScrollLock() {
        return adapter.isScrollLock();
    }

    public final boolean isShiftDown() {
        return adapter.isShiftDown();
    }

    public boolean keyPressed(InputEvent e, int keyCode) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).keyPressed(e, keyCode)) return true;
        }
        return false;
    }

    public boolean keyReleased(InputEvent e, int keyCode) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).keyReleased(e, keyCode)) return true;
        }
        return false;
    }

    public boolean keyTyped(InputEvent e, char c) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).keyTyped(e, c)) return true;
        }
        return false;
    }

    public boolean mouseDblClk(InputEvent e, int x, int y) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).mouseDblClk(e, x, y)) return true;
        }
        return false;
    }

    public boolean mouseDown(InputEvent e, int x, int y) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).mouseDown(e, x, y)) return true;
        }
        return false;
    }

    public boolean mouseMove(InputEvent e, int x, int y) {
        boolean used = false;
        // The loop body is empty; the update both calls the current overlay and advances, and the
        // guard ends the walk once an overlay uses the move. Example: with overlays a then b, a
        // returns false and b returns true, so the result is true and nothing after b is asked.
        int i = overlayIter();
        for (
                ; 
                !used && i >= 0; 
                used = getOverlay(i).mouseMove(e, x, y), i = overlayIter(i)
            ) {
        }
        return used;
    }

    public boolean mouseUp(InputEvent e, int x, int y) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).mouseUp(e, x, y)) return true;
        }
        return false;
    }

    public boolean mouseEntered(InputEvent e, int x, int y) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).mouseEntered(e, x, y)) return true;
        }
        return false;
    }

    public boolean mouseExited(InputEvent e, int x, int y) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            if (getOverlay(i).mouseExited(e, x, y)) return true;
        }
        return false;
    }

    /**
     * Unlike applyMouser, this swap skips endFocus and beginFocus, and the next checkMouser may
     * replace it again.
     */
    public void overrideMouser(MouseHandler controller) {
        mouser = controller;
    }

    public void setDragSource(Object source) {
        dragSource = source;
        // The adapter is told right after the field changes, so it sees the new source.
        adapter.checkController();
    }

    private void applyMouser(MouserPicker picker) {
        MouseHandler picked = this.forcedMouser;
        // A forced handler wins outright; otherwise the slot is seeded with the default and the
        // picker may overwrite it.
        if (picked == null) {
            pickedMouser[0] = picker.getDefault();
            picker.pickMouser(pickedMouser);
            picked = pickedMouser[0];
        }
        // Focus changes only when the handler differs. The old handler hears endFocus naming its
        // successor before the new one gets beginFocus naming its predecessor, and mouser is
        // already updated by then.
        if (mouser != picked) {
            MouseHandler previous = mouser;
            if (previous != null) {
                previous.endFocus(picked);
            }
            mouser = picked;
            picked.beginFocus(previous);
        }
    }

    protected final boolean pickWith(DelegateMouserPicker picker, OverlayDispatcher view, MouseHandler[] handlers) {
        return picker.getImpl().pickMouser(view, handlers);
    }

    protected boolean pickMouser2(MouseHandler[] handlers) {
        // Clearing first means that after a pick the drag source is null unless a claiming overlay
        // sets it.
        dragSource = null;
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            // Each overlay controller runs its own pickMouser2 in turn; the first claim ends the
            // walk, leaving handlers[0] as that overlay set it.
            if (getOverlay(i).pickMouser2(handlers)) {
                return true;
            }
        }
        return false;
    }


    public final void checkMouser() {
        applyMouser(mouserPicker);
    }

    public final void checkMouser(boolean dirty) {
        // A dirty call skips the check entirely; only false triggers a repick.
        if (!dirty) applyMouser(mouserPicker);
    }

    public void releaseLock() {
        view.releaseLock();
    }

    public void setUndoAdapter(UndoableEditList undoAdapter) {
        this.undoAdapter = undoAdapter;
    }

    public void textValueChanged(MouseEventAware event) {}

    public boolean wantsUndoableEdit() {
        return undoAdapter.wantsUndoableEdit();
    }
    
    /**
     * Field initializers run before the constructor body, so this picker exists before any
     * checkMouser call, and getDefault reads defaultController at call time.
     */
    private MouserPicker mouserPicker = 
        new MouserPicker() {
            public MouseHandler getDefault() {
                return defaultController;
            }
            public void pickMouser(MouseHandler[] handlers) {
                // The boolean result is dropped; applyMouser reads only the slot.
                pickMouser2(handlers);
            }
    };
    
    /**
     * Runs pickMouser2 on the dispatcher passed in, which may differ from this one; pickWith
     * reaches it through getImpl.
     */
    protected DelegateMouserPicker pickerDelegate = new DelegateMouserPickerImpl() {
        @Override
        boolean pickMouser(OverlayDispatcher dispatcher, MouseHandler[] handlers) {
            return dispatcher.pickMouser2(handlers);
        }
    };
    
    private interface MouserPicker {
        MouseHandler getDefault();
        void pickMouser(MouseHandler[] handlers);
    }
    
    protected interface DelegateMouserPicker {
        DelegateMouserPickerImpl getImpl();
    }
    
    private abstract class DelegateMouserPickerImpl implements DelegateMouserPicker {
        public DelegateMouserPickerImpl getImpl() { return this; }
        abstract boolean pickMouser(OverlayDispatcher dispatcher, MouseHandler[] handlers);
    }
    
    /**
     * A negative result means no overlay is left, which is what ends every dispatch loop here.
     */
    public final int overlayIter() { return view.overlayIter(); }
    
    public final int overlayIter(int iter) { return view.overlayIter(iter); }
    
    /**
     * Every overlay view is driven by a dispatcher of its own.
     */
    public final OverlayDispatcher getOverlay(int iter) { return view.getOverlay(iter).getController(); }
}
