package app.printing;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.PanePainter;
import app.richtext.TextMeasurer;
import app.edit.EditEvent;
import app.widgets.ScrollBar;
import ui.ViewContainer;
import ui.TextArea;
import app.scroll.ScrollModelBase;

import sheet.core.NumberFormatSettings;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.BoundedRangeModel;

/**
 * Ties a view to the component that shows it: mouse and key state, device contexts, cursors,
 * repaint and focus. A concrete adapter is written for each kind of host (a Swing component, a
 * shape inside another view, or none).
 */
public abstract class ChartSetup {
    /**
     * The view shown through this adapter, and the dispatcher of its input.
     */
    protected BaseView vmlHelper;
    protected OverlayDispatcher handler;
    /**
     * Size of the host component when the layout was last worked out.
     */
    protected int cachedWidth;
    protected int cachedHeight;
    /**
     * Set by destroy() and never cleared here, so a destroyed adapter stays destroyed.
     */
    protected boolean disposed;
    /**
     * Size an adapter that sizes itself (a shape's) reports as preferred.
     */
    protected int preferredWidth;
    protected int preferredHeight;
    /**
     * False for an adapter that works through the client of another one.
     */
    protected boolean standalone = true;
    /**
     * Starts true and is only stored and read back here. Nothing in this class acts on it.
     */
    private boolean repaint = true;

    /**
     * Until this runs, getGroup returns null, and getLock, releaseLock and rewindLock throw
     * NullPointerException, because they call the view without a check.
     */
    public void init(BaseView view, OverlayDispatcher controller) {
        this.vmlHelper = view;
        this.handler = controller;
    }

    public BaseView getView() {
        return vmlHelper;
    }

    public OverlayDispatcher getController() {
        return handler;
    }

    /**
     * The group of the model shown, whose lock guards it; null before a view is attached.
     */
    public SharedContext getGroup() {
        return vmlHelper == null ? null : vmlHelper.getGroup();
    }

    /**
     * Passes straight to the view, so init must have attached one. Each call is paired with a
     * releaseLock.
     */
    public void getLock() {
        vmlHelper.getLock();
    }

    public void releaseLock() {
        vmlHelper.releaseLock();
    }

    /**
     * Takes the group lock again as many times as unwindLock released it.
     */
    public void rewindLock(int count) {
        // Goes through getGroup, which is null before init, so this throws NullPointerException on
        // an unattached adapter.
        getGroup().rewindLock(count);
    }

    public void invalidateLayout() {
        // Does nothing when no view is attached, unlike the lock methods.
        if (vmlHelper != null) vmlHelper.invalidateLayout();
    }

    public boolean isDestroyed() {
        return disposed;
    }

    /**
     * A plain adapter works through no other. An adapter that answers true here returns that other
     * adapter from getClient.
     */
    public boolean hasClient() {
        return false;
    }

    public ChartSetup getClient() {
        return null;
    }

    public boolean isRepaint() {
        return repaint;
    }

    public void setRepaint(boolean repaint) {
        this.repaint = repaint;
    }

    /**
     * A plain adapter has no printing system, so it makes no print or preview job. Callers must
     * expect null.
     */
    public PrintJobBase createPrintJob(PrintConfig config, Object data) {
        return null;
    }

    public PrintJobBase createPreviewJob(PrintConfig config) {
        return null;
    }

    public TextMeasurer createTextLayout() {
        return null;
    }

    public ClipboardAccess getClipboardAdapter() {
        return null;
    }

    /**
     * A plain adapter shows no box and answers 0, whatever buttons were asked for.
     */
    public int messageBox(String text, String title, short buttons) {
        return 0;
    }

    /**
     * Whether anyone listens to the edit events of the view; nobody does on a plain adapter.
     */
    public boolean wantsUIEvents() {
        return false;
    }

    /**
     * Hands an edit event of the view to its listeners, its source first made the object they
     * know; a plain adapter has none, so the event ends here.
     */
    public void fireUIEvent(EditEvent event) {
        convertUIEventSource(event);
    }

    /**
     * Puts in place of the event's source the object the listeners of the host see; a plain
     * adapter shows the view's own objects and leaves the source.
     */
    public void convertUIEventSource(EditEvent event) {
    }

    public ScrollBar createScrollbar(boolean vertical) {
        // The scroll bar comes from UiHelper, not from the host. An adapter on a windowing system
        // may make its own.
        return UiHelper.createScrollbar(vertical);
    }

    /**
     * The panel that shows another view inside the host; a plain adapter has no windowing
     * system to make one in.
     */
    public ViewContainer createPanel(BaseView graphicsView, OverlayDispatcher overlayDispatcher) {
        return null;
    }

    /**
     * The multi-font text area that edits a text box over the view; a plain adapter has no
     * windowing system to make one in.
     */
    public TextArea createMultiFontTextArea(RightClickListener popupListener, int maxLength, boolean useDefaultFont) {
        return null;
    }

    /**
     * The Swing range model of a scroll model, which is one already.
     */
    public BoundedRangeModel createBoundedRangeAdapter(ScrollModelBase model) {
        return model;
    }

    /**
     * Asks the user for a text in a dialog; null when the user cancels or, on a plain adapter,
     * when there is nobody to ask.
     */
    public String editText(String initialText, String title, int defaultWidth, int defaultHeight, int maxWidth,
            int maxHeight) {
        return null;
    }

    public boolean userClick() {
        return false;
    }

    public void userMove() {
    }

    public void setAllowChangeSelection(boolean allow) {
    }

    public void updateView() {
    }

    public void destroy() {
        // Set before the view is torn down, so isDestroyed already reads true for anything the
        // view's destroy calls back into.
        disposed = true;
        if (vmlHelper != null) vmlHelper.destroy();
    }

    /**
     * Everything from here on depends on the host. Each concrete adapter answers these from its
     * own component or, with no component, from its own state.
     */
    public abstract void getBounds(Frame2 bounds);
    public abstract Dimension getPreferredSize();
    public abstract Object getMouseComponent();
    public abstract int getMouseButton();
    public abstract int getMouseX();
    public abstract int getMouseY();
    public abstract int getScreenMouseX();
    public abstract int getScreenMouseY();
    public abstract boolean isMouseClick();
    public abstract boolean isAltDown();
    public abstract boolean isControlDown();
    public abstract boolean isScrollLock();
    public abstract boolean isShiftDown();
    public abstract boolean isMouseDown();
    public abstract boolean isFocus();
    public abstract boolean isActive();
    public abstract boolean isDisplayable();
    public abstract DeviceContext getDC();
    public abstract PanePainter createTransform();
    public abstract boolean isShowing();
    public abstract void release(DeviceContext dc);
    public abstract void repaint(int x, int y, int width, int height);
    public abstract void requestFocus();
    public abstract void setBounds(int x, int y, int width, int height);
    public abstract void doModal(Dialog dialog);
    /**
     * The listeners flag chooses whether addListeners is applied as the component goes in. remove
     * does the same with removeListeners.
     */
    public abstract void add(Object component, boolean addListeners, int index);
    public abstract void remove(Object component, boolean removeListeners);
    public abstract void addListeners(Object component);
    public abstract void removeListeners(Object component);
    public abstract void childIsActive();
    public abstract Object getPanel();
    public abstract short setCursor(short cursor);
    public abstract short createCursor(ResourceLoader loader, int id);
    public abstract void deleteCursor(short cursor);
    public abstract IconProvider createImageIcon(ResourceLoader loader, int id, int greyId);
    public abstract boolean isInvertOnDrag();
    public abstract void updateGUILater();
    public abstract void setVisible(boolean visible);
    public abstract int getUILocale();
    public abstract NumberFormatSettings getBasicLocaleInfo();
    public abstract boolean isPopupTrigger();
    public abstract void beginDrag(MouseHandler handler);
    public abstract int getTextHeight(Font font);
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract void checkController();
}
