package app.printing;

/**
 * Dispatcher of an overlay view (drawings, pivot ranges) laid over a main view. It belongs to
 * the main view's dispatcher and shares its list of undoable edits.
 */
public class OverlayController extends OverlayDispatcher {
    protected final OverlayDispatcher parent;

    public OverlayController(OverlayDispatcher parent, BaseView view) {
        // The parent goes to super as well. It is the same dispatcher that getParent returns.
        super(parent, view);
        this.parent = parent;
    }

    public OverlayDispatcher getParent() {
        return parent;
    }
}
