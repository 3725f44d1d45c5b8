package app.printing;

import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.TextLayoutInfo;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.Groupable;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * A view of a model, shown through an adapter and driven by a dispatcher of its input. A view
 * holds numbered overlay views (drawings, pivot ranges) painted over it and offered the input
 * first. The layout is worked out lazily: invalidateLayout marks it stale and checkLayout lays the
 * view out again when it is.
 */
public abstract class BaseView extends DstCopyable {
    private Font model;
    private ChartSetup adapter;
    protected OverlayDispatcher controller;
    /**
     * Overlay slots may be empty (null); walk the occupied ones with overlayIter. The array grows
     * on demand.
     */
    private BaseView[] overlays = new BaseView[4];
    private final Frame2 bounds = new Frame2();
    /**
     * Starts stale, so the first checkLayout lays the view out.
     */
    protected boolean layoutDirty = true;
    /**
     * This array is reused by getTextLayoutInfo; the array it returns is overwritten by the next
     * call.
     */
    private int[] textInfo;

    public BaseView(Font model, ChartSetup adapter) {
        this.model = model;
        if (adapter == null) {
            // This runs from the constructor, as do adaptState and bindAdapter, so an override
            // must not rely on fields of its own class, which are not yet set. controller is still
            // null here.
            adapter = createViewListener();
        }
        this.adapter = adapter == null ? null : adaptSetup(adapter);
        // With no adapter, the view stays without one, and the methods that call adapter directly
        // throw NullPointerException.
        bindAdapter();
    }

    /**
     * The adapter of a view made without a host (a view of a book worked on without a window);
     * the base view then has none.
     */
    protected ChartSetup createViewListener() {
        return null;
    }

    /**
     * Ties the adapter to this view unless it already serves another one (an overlay shares the
     * adapter of the view it lies over).
     */
    private void bindAdapter() {
        // An adapter already bound to another view is left to that view. An unbound adapter, or
        // one bound to this view, is bound again with the current controller.
        if (adapter != null && (adapter.getView() == null || adapter.getView() == this)) {
            adapter.init(this, controller);
        }
    }

    /**
     * The copy shares the model and the adapter but takes no controller or overlays. Its layout
     * starts stale, and the adapter is not bound to it.
     */
    protected BaseView(BaseView other, CopyContext context) {
        super(other, context);
        model = other.model;
        adapter = other.adapter;
        bounds.copy(other.bounds);
    }

    /**
     * Lets a view wrap or replace the adapter it is given; the base view keeps it.
     */
    protected ChartSetup adaptState(ChartSetup state) {
        return state;
    }

    /**
     * Sets a new adapter, passed through adaptState, and returns the one it got.
     */
    protected ChartSetup adaptSetup(ChartSetup state) {
        adapter = adaptState(state);
        bindAdapter();
        return adapter;
    }

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext ctx) {
        BaseView other = (BaseView)src;
        bounds.copy(other.bounds);
        // Only the bounds are taken over; the layout is marked stale so the copy lays itself out
        // on the next checkLayout.
        layoutDirty = true;
        super.sharedCopy(src, ctx);
    }

    public Font getModel() {
        return model;
    }

    public void setModel(Font model) {
        this.model = model;
        invalidateLayout();
    }

    public ChartSetup getAdapter() {
        return adapter;
    }

    public OverlayDispatcher getController() {
        return controller;
    }

    public void setController(OverlayDispatcher controller) {
        this.controller = controller;
        // Binding again hands the new controller to the adapter when it is unbound or already this
        // view's.
        bindAdapter();
    }

    protected BaseView getView() {
        return this;
    }

    public void getLock() {
        if (model != null) model.getLock();
    }

    public void releaseLock() {
        if (model != null) model.releaseLock();
    }

    public boolean hasLock() {
        // A view without a model counts as locked, and getLock and releaseLock then do nothing.
        return model == null || model.hasLock();
    }

    /**
     * The group of the model, whose lock guards it and which holds its locale and threads.
     */
    public SharedContext getGroup() {
        // Null when the model is null or not Groupable; text layout then falls back to the default
        // locale.
        return model instanceof Groupable ? ((Groupable)model).getGroup() : null;
    }

    /**
     * Per-char layout flags of text (word starts, breaks, right-to-left runs) for the locale of
     * the model's group.
     */
    public int[] getTextLayoutInfo(MutableText text) {
        SharedContext group = getGroup();
        TextLayoutInfo info = group != null ? TextLayoutInfo.getTextLayoutInfo(group)
            : TextLayoutInfo.getTextLayoutInfo(LocaleUtils.getDefault());
        // The previous array is passed in so it can be reused.
        textInfo = info.getTextLayoutInfo(textInfo, text);
        return textInfo;
    }

    public void showError(String message) {
        // Needs an adapter; a view without one throws NullPointerException here.
        adapter.messageBox(message, null, (short)0);
    }

    /**
     * Shows the text of an error, in the language of the user where it has one.
     */
    public void showError(Throwable e) {
        String message = e.getLocalizedMessage();
        // getLocalizedMessage may be null; toString then gives at least the exception's class
        // name.
        showError(message != null ? message : e.toString());
    }

    /**
     * Scrolls the view when a dragging tool leaves it; a view that does not scroll ignores it.
     */
    public void checkScroll(MouseHandler mouser, int x, int y) {
    }

    public void invalidateCheckScroll() {
    }

    public void onResize() {
        invalidateLayout();
    }

    public void onMove() {
    }

    public void onShow() {
        invalidateLayout();
    }

    public void onHide() {
    }

    /**
     * Paints the selection marks over the view; the base view has none.
     */
    public void paintSelections(DeviceContext dc, int x, int y, int width, int height) {
    }

    public ExcelPalette getPalette() {
        return null;
    }

    public DeviceContext getDC() {
        // a view made only to print or draw elsewhere has no adapter and so no device of its own
        return adapter != null ? adapter.getDC() : null;
    }

    /**
     * Needs an adapter, as do add, remove, isActive, isFocus, requestFocus and messageBox.
     */
    public void release(DeviceContext dc) {
        adapter.release(dc);
    }

    public void destroy() {
        // Destroys the overlays but leaves them in their slots.
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            overlays[i].destroy();
        }
    }

    /**
     * Puts a child component (a scrollbar, an edit bar) in the host of this view, at the end.
     */
    public void add(Object component, boolean addListeners) {
        // An index of -1 puts the component after the host's other children.
        adapter.add(component, addListeners, -1);
    }

    /**
     * Puts a child component (an edit field over the view) in the host of this view, at the
     * given place among its children.
     */
    public void add(Object component, boolean addListeners, int index) {
        adapter.add(component, addListeners, index);
    }

    public boolean isActive() {
        return adapter.isActive();
    }

    public boolean isFocus() {
        return adapter.isFocus();
    }

    public void requestFocus() {
        adapter.requestFocus();
    }

    public int messageBox(String text, String title, short buttons) {
        return adapter.messageBox(text, title, buttons);
    }

    public void remove(Object component, boolean removeListeners) {
        adapter.remove(component, removeListeners);
    }

    // ---- overlays

    public void addOverlay(int slot, BaseView overlay) {
        // Grows to slot + 4 entries, leaving room past the slot: slot 5 in 4 slots gives 9. A
        // negative slot throws.
        if (slot >= overlays.length) {
            BaseView[] grown = new BaseView[slot + 4];
            System.arraycopy(overlays, 0, grown, 0, overlays.length);
            overlays = grown;
        }
        // A view already in this slot is replaced without being destroyed.
        overlays[slot] = overlay;
        invalidate();
    }

    public void removeOverlay(int slot) {
        // A slot past the array, or an empty slot, changes nothing and repaints nothing. A
        // negative slot throws.
        if (slot < overlays.length && overlays[slot] != null) {
            overlays[slot] = null;
            invalidate();
        }
    }

    public final int overlayIter() {
        // Starting from -1 makes the search begin at slot 0.
        return overlayIter(-1);
    }

    /**
     * Returns the next occupied overlay slot after slot, or -1 when there is none.
     */
    public final int overlayIter(int slot) {
        while (++slot < overlays.length) {
            if (overlays[slot] != null) return slot;
        }
        return -1;
    }

    public final BaseView getOverlay(int slot) {
        // Gives null for an empty slot and throws for a slot past the array.
        return overlays[slot];
    }

    public void invalidateOverlays() {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            // The base view has nothing of its own to invalidate and only passes the call down.
            overlays[i].invalidateOverlays();
        }
    }

    /**
     * Pane pane of the view scrolled its content by dx, dy within rect (the view copied what
     * stays in sight and repaints the strips it uncovered): the overlays laid out over the pane
     * are told.
     */
    protected void paintTabRect(int pane, int dx, int dy, IntRect rect) {
        // paintTabRect and invalidateRect call each other down the overlay tree. The walk stops at
        // overlays that have none of their own, or that override invalidateRect.
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            overlays[i].invalidateRect(pane, dx, dy, rect);
        }
    }

    /**
     * The view under this overlay scrolled pane pane by dx, dy within rect; an overlay whose
     * layout follows the cells lays itself out again, the base one passes it on to its own.
     */
    protected void invalidateRect(int pane, int dx, int dy, IntRect rect) {
        // The base overlay lays nothing out itself; it only tells its own overlays.
        paintTabRect(pane, dx, dy, rect);
    }

    /**
     * Whether a border is drawn round the view; the base view has none.
     */
    public boolean isBorder() {
        return false;
    }

    /**
     * Makes what prints this view as an overlay on the pages of a printout; a view that prints
     * nothing over the pages gives null.
     */
    public PageOverlay createPrinter(PrintDriverSettings settings, boolean usingInches, Object target, PrintPageInfo pageInfo) {
        return null;
    }

    /**
     * Makes the overlays a printout of this view needs; the base view needs none beyond those
     * it holds.
     */
    public void createOverlaysForPrinter() {
    }

    // ---- layout and painting

    public void invalidateLayout() {
        layoutDirty = true;
        invalidate();
    }

    /**
     * Lays the view out again when its layout is stale or its bounds changed.
     */
    public void checkLayout() {
        if (adapter != null) {
            Frame2 now = new Frame2();
            adapter.getBounds(now);
            // Changed bounds make the layout stale even without a call to invalidateLayout.
            if (!now.equals(bounds)) {
                bounds.copy(now);
                layoutDirty = true;
            }
        }
        if (layoutDirty) {
            // The flag is cleared before layoutView, so a layoutView that invalidates the layout
            // again leaves it stale for the next check.
            layoutDirty = false;
            layoutView();
        }
    }

    public void layoutView() {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            // The base layout only marks the overlays stale; each lays itself out on its own
            // checkLayout.
            overlays[i].invalidateLayout();
        }
    }

    public void getClientRect(Frame2 rect) {
        if (adapter != null) {
            adapter.getBounds(rect);
            // Client coordinates start at the view's own origin.
            rect.setLocation(0, 0);
        } else {
            // Without an adapter, this is the last bounds copied, location included.
            rect.copy(bounds);
        }
    }

    public void invalidate() {
        // Repaints only when the adapter allows repainting; without an adapter, nothing is
        // repainted.
        if (adapter != null && adapter.isRepaint()) {
            adapter.repaint(0, 0, adapter.getWidth(), adapter.getHeight());
        }
    }

    public void invalidate(int x, int y, int width, int height) {
        if (adapter != null && adapter.isRepaint()) {
            adapter.repaint(x, y, width, height);
        }
    }

    public void invalidate(Frame2 rect) {
        invalidate(rect.x, rect.y, rect.width, rect.height);
    }

    public void invalidate(IntRect rect) {
        invalidate(rect.left, rect.top, rect.getWidth(), rect.getHeight());
    }

    /**
     * Paints the overlays over the view within the clip.
     */
    public void paint(DeviceContext dc, int x, int y, int width, int height) {
        for (int i = overlayIter(); i >= 0; i = overlayIter(i)) {
            // Overlays are painted in slot order, so higher slots paint over lower ones where they
            // overlap.
            overlays[i].paint(dc, x, y, width, height);
        }
    }

    public void updateGUI() {
        checkLayout();
    }

    public void updateGUILater() {
        // Without an adapter, nothing is updated later.
        if (adapter != null) adapter.updateGUILater();
    }
}
