/*
 * Screen and print view of a Chart2 that joins the chart painter (ChartView), a lazily built
 * SelectionHandler and an optional drawing overlay created through a ChartViewSource. Model
 * changes arrive through the ChartListener callbacks and are handed to the painter as change
 * flags. View and selection changes go out to the model's view listeners through one shared
 * ViewChangeEvent. Deferred GUI work is queued as bit flags with requestUpdate and run in
 * updateGUI. Locking goes through the view group, and the view source must be set before any
 * drawing-overlay method is used.
 */
package chart;

import app.drawing.ClientPainter;
import app.drawing.ClientView;
import app.drawing.DrawingEditor;
import app.drawing.DrawingModel;
import app.drawing.DrawingView;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.ShapeView;
import app.drawing.TextboxEditor;
import app.drawing.UndoableItem;
import app.printing.BaseView;
import app.printing.ChartSetup;
import app.richtext.ExcelPalette;
import app.richtext.Frame2;
import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.richtext.Point3;
import sheet.core.CopyContext;
import sheet.core.EncryptionException;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

//--------------------------------------------------------------------------------------

/**
 * View of a chart that manages its drawing layer and its selection.
 */
public class ChartView2 extends BaseView implements ChartListener, ClientView {
    private Chart2 chartModel;
    private ChartView chartView;
    private SelectionHandler selection;
    private ViewChangeEvent eventArgs;
    private DrawingModel drawingModel;
    /**
     * True only when a ChartSetup was given. Only then is this view registered as a chart
     * listener, and destroy unregisters it on the same condition.
     */
    private boolean ownsView;
    private ChartViewSource viewSource;
    private DirtyFlag uiHelper;
    /**
     * Cached device context from getDC, held between ensureDeviceContext and releaseDeviceContext.
     */
    DeviceContext deviceContext;
    /**
     * Bit set of deferred updateGUI work: 1 commits the selection, 2 merges it, and 4 refreshes
     * invalidated painter areas.
     */
    private int pendingFlags;
    private boolean updatingGUI;

    public ChartView2(Chart2 chartModel, ChartSetup setup) {
        super(chartModel, setup);
        this.ownsView = setup != null;
        this.chartModel = chartModel;
        if (this.ownsView) {
            this.chartModel.addChartListener(this);
        }
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sharedCopy(ValueComparable src, CopyContext ctx) {
        throw new UnsupportedOperationException();
    }

    public void clientCopy(ValueComparable src, CopyContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void destroy() {
        // Listener removal happens under the group lock, matching the registration condition in
        // the constructor. The fields are then cleared, so a destroyed view holds no model
        // references.
        if (chartModel != null && ownsView) {
            getLock();
            chartModel.removeChartListener(this);
            releaseLock();
        }
        chartModel = null;
        chartView = null;
        selection = null;
        eventArgs = null;
        viewSource = null;
        drawingModel = null;
        uiHelper = null;
        super.destroy();
    }

    public DrawingEditor getDrawingModel() {
        // The drawing model is created on the first request, which needs viewSource to be set.
        ensureDrawingModel();
        return drawingModel.getAPI();
    }

    Chart2 getChartBase() {
        return chartModel;
    }

    ChartView getChartView() {
        // The painter is created lazily and reused for the life of the view.
        if (chartView == null) {
            chartView = new ChartView(chartModel, this);
        }
        return chartView;
    }

    @Override
    public ExcelPalette getPalette() {
        return getChartHost().getPalette();
    }

    public int getScale() {
        return getChartView().getScale();
    }

    public void setScale(int scale) {
        getLock();
        ChartView painter = getChartView();
        // Only a real change repaints, notifies view listeners and marks the host modified. The
        // lock is held across both the check and the update.
        if (painter.getScale() != scale) {
            painter.setScale(scale);
            refreshView(true);
        }
        releaseLock();
    }

    /**
     * Sets the resolution used by the layout engine.
     */
    public void setLayoutResolution(int flags, int points) {
        getChartView().setLayoutResolution(flags, points);
    }

    public boolean hasUIHelper() {
        return uiHelper != null;
    }

    /**
     * Invalidates the UI helper, if there is one.
     */
    private void invalidateUIHelper() {
        if (hasUIHelper()) {
            uiHelper.invalidate();
        }
    }

    public ChartViewSource getViewSource() {
        return viewSource;
    }

    public void setViewSource(ChartViewSource source) {
        viewSource = source;
    }

    @Override
    public void layoutView() {
        super.layoutView();
        updateDrawingModel();
        ChartView view = getChartView();
        // frameSize is the painter's shared global point. It receives the old inner size before
        // the client rectangle changes.
        Point3 frameSize = view.getGlobalPoint();
        view.getInnerSize(frameSize);
        final int oldWidth = frameSize.x;
        final int oldHeight = frameSize.y;

        // Snapshot of the current bounds, taken before getClientRect moves the painter to the new
        // client area.
        Frame2 oldFrame = view.getGlobalRectangle(view);
        getClientRect(view);

        if (!oldFrame.equals(view)) {
            view.invalidateAll();
            invalidateOverlays();

            // scale the drawing shapes along with the new chart size
            if (hasActiveDrawing() && !oldFrame.isEmpty()) {
                view.getInnerSize(frameSize);
                final int newWidth = frameSize.x;
                final int newHeight = frameSize.y;

                // Shapes are scaled by the ratio of new to old inner size. For example, a chart
                // going from 400 by 300 to 800 by 300 gives fixupX 2.0 and fixupY 1.0. Scaling is
                // skipped when there is no active drawing or the old frame was empty.
                double fixupX = (double) newWidth / oldWidth;
                double fixupY = (double) newHeight / oldHeight;

                chartModel.fixupDrawingScale(fixupX, fixupY);
            }
        }
        // Both borrowed objects are given back to the painter whether or not the frame changed.
        view.releaseGlobalPoint();
        view.releaseGlobalRectangle();
    }

    public void draw(DeviceContext dc, int width, int height) {
        ChartView painter = getChartView();
        // Draws at an explicit size with everything invalidated, independent of the window's
        // client area.
        painter.setSize(width, height);
        painter.invalidateAll();
        painter.draw(dc);
    }

    @Override
    public void paint(DeviceContext dc, int x, int y, int w, int h) {
        SelectionHandler selection = getSelectionInfo();
        // A print pass can reach paint before the painter has a size, so a 0 by 0 painter is first
        // sized to the client rectangle.
        if (dc.isPrinting()) {
            ChartView painter = getChartView();
            if (painter.width == 0 && painter.height == 0) {
                getClientRect(getChartView());
            }
        }
        // The chart is painted first, then the base view paints its overlays, and the selection is
        // inverted last so it shows over both.
        getChartView().drawChart(dc, selection);
        super.paint(dc, x, y, w, h);
        selection.invertSelection(dc);
    }

    public void print(boolean preview, Object printJobWrapper) throws SheetException {
        getLock();
        try {
            // Printing runs under the lock, which is released even when printing throws.
            // Afterwards the painter is invalidated so the next screen paint redraws everything.
            PrintableChart printableChart = new PrintableChart(chartModel, getAdapter(), this, printJobWrapper);
            printableChart.filePrint(preview, true, null);
            getChartView().invalidateAll();
        } finally {
            releaseLock();
        }
    }


    public boolean isChartSelection() {
        return getSelectionInfo().isChartSelection();
    }

    public void setChartSelection() {
        getSelectionInfo().setChartSelection();
    }

    public SelectionHandler getSelectionInfo() {
        if (selection == null) {
            selection = new SelectionHandler(this);
        }
        return selection;
    }

    /**
     * Refreshes every chart view listening to the model; views other than this
     * one are also revalidated.
     */
    void refreshOtherViews() {
        // This view passes false, so it only notifies its view listeners and marks the host
        // modified. Every other ChartView2 on the same model is also invalidated and repainted.
        int naListeners = chartModel.getChartListenerCount();
        for (int iListener = 0; iListener < naListeners; iListener++) {
            ChartListener listener = chartModel.getChartListener(iListener);
            if (listener instanceof ChartView2) {
                ChartView2 view = (ChartView2) listener;
                view.refreshView(listener != this);
            }
        }
    }

    void notifySelectionChanged() {
        // All listeners receive the same shared event object, which is built by hasViewListeners.
        if (hasViewListeners()) {
            final int naListeners = chartModel.getViewListenerCount();
            for (int iListener = 0; iListener < naListeners; iListener++) {
                chartModel.getViewListener(iListener).selectionChanged(eventArgs);
            }
        }
        // The UI helper is invalidated even when no view listener is registered.
        invalidateUIHelper();
    }

    void notifyViewChanged() {
        if (hasViewListeners()) {
            final int naListeners = chartModel.getViewListenerCount();
            for (int iListener = 0; iListener < naListeners; iListener++) {
                chartModel.getViewListener(iListener).viewChanged(eventArgs);
            }
        }
    }

    /**
     * Creates the shared event lazily, only once a view listener exists, and reports whether any
     * view listener is registered.
     */
    private boolean hasViewListeners() {
        if (chartModel.getViewListenerCount() > 0) {        // There are listeners.
            if (eventArgs == null) {
                eventArgs = new ViewChangeEvent(this);
            }
            return true;
        }
        return false;
    }

    private void updateDrawingModel() {
    }

    private ChartHost getChartHost() {
        return chartModel.getModelSource();
    }

    private void ensureDrawingModel() {
        if (drawingModel == null) {
            // The drawing model comes from the view source, and its view is added as overlay 0 of
            // the base view.
            drawingModel = viewSource.createDrawingModelImpl(this);
            addOverlay(0, drawingModel.getView());
        }
    }

    private void refreshView(boolean validate) {
        // With validate false, only the notifications run. The painter and the window keep their
        // current invalidation.
        if (validate) {
            getChartView().invalidateAll();
            invalidate();
        }
        notifyViewChanged();
        getChartHost().modified();
    }

    void releaseDeviceContext() {
        if (deviceContext != null) {
            release(deviceContext);
            deviceContext = null;
        }
    }

    boolean ensureDeviceContext() {
        if (deviceContext == null) {
            // getDC may return null. In that case nothing is cached and the method returns false.
            deviceContext = getDC();
            if (deviceContext != null) {
                // A new context takes the view's current scale.
                deviceContext.setScale(getScale());
            }
        }
        return deviceContext != null;
    }

    @Override
    public void updateGUI() {
        // The guard stops updateGUI from re-entering while pending work runs. Requests made while
        // the pending work runs stay pending for a later update.
        if (!updatingGUI) {
            updatingGUI = true;
            // The base update runs first, then the pending work in bit order: commit, then merge,
            // then painter refresh.
            super.updateGUI();
            final int flags = pendingFlags;
            pendingFlags = 0;
            if ((flags & 1) != 0) {
                getSelectionInfo().commitSelection(true);
            }
            if ((flags & 2) != 0) {
                getSelectionInfo().mergeSelection();
            }
            if ((flags & 4) != 0) {
                getChartView().refreshInvalidated();
            }
            updatingGUI = false;
        }
    }

    void requestUpdate(int flags) {
        // Flags accumulate until the next updateGUI. For example, requesting 1 and then 4 leaves 5
        // pending, so both the commit and the painter refresh run once.
        pendingFlags |= flags;
        super.updateGUILater();
    }

    SelectionHandler resetSelection(int index, int cx, SelectionHandler selection) {
        // The selection is reset, then the chart is drawn with no device context. In that pass, as
        // in PolylineSeries.hitTest, elements test against the selection instead of painting. The
        // pending selection is then promoted.
        selection.reset(index, cx, (short) 1);
        getChartView().drawChart(null, selection);
        selection.promotePending();
        return selection;
    }

    // ================
    // ClientView interface
    // ================
    public boolean canEditPasteShapes() {
        return false;
    }

    public void checkAllowSelection(ShapeImpl shapeImpl, short operator) throws EncryptionException {
    }

    public ShapeContainer getActiveDrawing() {
        return (ShapeContainer) chartModel.getDrawing();
    }

    public ShapeEventHandler getActiveDrawingClient() {
        return chartModel;
    }

    /**
     * The view has a single pane numbered 3. getPane and isVisiblePane answer in terms of the same
     * number.
     */
    public int getActivePane() {
        return 3;
    }

    public ClientPainter getClientPainter(int hint) {
        ChartView chartView = getChartView();
        // Host changes are applied each time the painter is handed out as a client painter.
        chartView.applyHostChanges(this);
        return chartView;
    }

    public TextboxEditor getClientController() {
        return (ChartController) getController();
    }

    public ShapeSelection getDrawingSelection() {
        return getSelectionInfo().getDrawingHelper();
    }

    public DrawingView getDrawingView() {
        ShapeContainer drawing = (ShapeContainer) chartModel.getDrawing();
        // Needs a drawing on the model and a set view source; the drawing's m_dgg is passed to the
        // view source.
        return viewSource.getDrawingView(drawing.m_dgg, this);
    }

    @Override
    public void getLock() {
        // All locking in this view goes through getGroup().
        getGroup().getLock();
    }

    public int getPane(int xWindow, int yWindow) {
        return getPane(xWindow, yWindow, false);
    }

    public int getPane(int xWindow, int yWindow, boolean editing) {
        return 3;
    }

    public void getPaneBounds(int paneDimension, IntRect rcPane) {
        ChartView painter = getChartView();
        rcPane.set(0, 0, painter.width, painter.height);
    }

    public UndoableItem getUndoableObject() {
        return null;
    }

    public int getViewScale() {
        return getScale();
    }

    public boolean hasActiveDrawing() {
        // True only when the view source is a drawing client and the model already has a drawing.
        // layoutView uses this to decide whether to rescale shapes.
        return viewSource.isDrawingClient() && chartModel.hasDrawing();
    }

    public boolean isHSplit() {
        return false;
    }

    public boolean isVSplit() {
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean isVisiblePane(int pane) {
        return pane == 3;
    }

    public ShapeView newShapeView(ShapeImpl shapeImpl, ChartSetup connection) {
        return viewSource.createShapeView(shapeImpl, connection);
    }

    public void release(ShapeView shapeView) {
    }

    @Override
    public void releaseLock() {
        getGroup().releaseLock();
    }

    public void setActivePane(int pane) {
    }

    // ====================
    // View state
    // ====================
    public Object saveViewState() {
        // The token from beginSelection must be passed unchanged to restoreViewState, which casts
        // it back to FormatRuleReader.
        return getChartView().beginSelection();
    }

    public void restoreViewState(Object obj) {
        getChartView().endSelection((FormatRuleReader) obj);
    }

    // ================
    // ChartListener interface
    // ================
    public void axisChanged(ChartChange info) {
        // Each change callback forwards its change to the painter as flags. modified is different:
        // it only invalidates the UI helper.
        getChartView().handleChangeFlags(info);
    }

    public void chartChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }

    public void dataChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }

    public void dataPointChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }

    public void legendChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }

    public void modified() {
        invalidateUIHelper();
    }

    public void plotChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }

    public void seriesChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }

    public void titleChanged(ChartChange info) {
        getChartView().handleChangeFlags(info);
    }
}
