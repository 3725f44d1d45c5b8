/*
 * Connects an embedded chart shape on a sheet to its chart view and controller. createView builds
 * a ChartView2 at the painter's view scale and binds the chart model to it; createController reads
 * m_view through chartView(), so it relies on createView having set m_view first. init and uninit
 * attach and detach the client adapter's chart view listener on the chart. The delete operations
 * capture a properties edit before changing the chart and its data source, then fire that edit
 * through the controller. A nested DrawingView is built on first request and kept for reuse.
 */
package app.sheet;

import chart.Chart2;
import chart.ChartController;
import chart.ChartDataSource;
import chart.ChartView2;
import chart.ChartViewListener;
import chart.ChartViewSource;
import chart.ChartWrapper;
import chart.SelectionHandler;

import app.drawing.ClientView;
import app.drawing.DrawingGroup;
import app.drawing.DrawingModel;
import app.drawing.DrawingView;
import app.drawing.DrawingPaneView;
import app.drawing.GroupShapeView;
import app.drawing.PropertiesEdit;
import app.drawing.ShapeImpl;
import app.drawing.ShapeSelection;
import app.drawing.ShapeView;

import app.printing.BaseView;
import app.printing.ChartSetup;
import app.printing.OverlayDispatcher;
import app.printing.UndoableEdit;

import app.richtext.DeviceContext;
import app.richtext.IntSize;

public class ChartShapeView extends SheetTool implements ChartViewSource {
    /**
     * Created on the first getDrawingView call; viewScaleChanged forwards scale changes to it only
     * once it exists.
     */
    DrawingView drawingView;

    public ChartShapeView(SheetView ssView, ChartSetup adapter) {
        super(ssView, adapter);
    }

    @Override
    public void clearPrivateState() {
        // Any failure while clearing chart or drawing selections is swallowed, so this method
        // never throws to its caller.
        try {
            SelectionHandler info = selectionInfo();
            info.clearSelections(true);
            info.clearDrawingSelections();
        } catch (Throwable th) {
        }
    }

    @Override
    public boolean isPrivateState() {
        // A chart sheet always counts as private state; an embedded chart counts only while its
        // view holds a selection. isPaintOnTop reuses this result.
        return getFcChartImpl().isChartSheet() || selectionInfo().isSelection();
    }

    public Chart2 getChart() {
        return getFcChartImpl().chart;
    }

    public ChartWrapper getChartModel() {
        // Re-binds the model to the current view on every call; before any view exists the model
        // keeps whatever view it already had.
        ChartWrapper model = getFcChartImpl().getChartModel();
        ChartView2 view = chartView();
        if (view != null) {
            model.setChartView(view);
        }
        return model;
    }

    public ChartObject2 getFcChartImpl() {
        return (ChartObject2) getShape();
    }

    @Override
    public short hitSizers(int x, int y) {
        // Chart sheets report no sizer hit. With a chart selection, coordinates become relative to
        // the shape rectangle, e.g. x=150 with left=100 is tested as 50.
        if (getFcChartImpl().isChartSheet()) {
            return (short) 0;
        }
        if (chartView().isChartSelection()) {
            return selectionInfo().hitSizers(x - getRC().left, y - getRC().top, true);
        }
        return super.hitSizers(x, y);
    }

    @Override
    public boolean isPaintOnTop() {
        return isPrivateState();
    }

    @Override
    public void init(ShapeImpl shape, boolean selected, DrawingPaneView view, GroupShapeView groupShape) {
        super.init(shape, selected, view, groupShape);
        // Only a non-null listener is registered; uninit removes the same listener before the base
        // teardown, keeping registrations balanced.
        ChartViewListener listener = getClientAdapter().getChartViewListener();
        if (listener != null) {
            getChart().addViewListener(listener);
        }
    }

    @Override
    public void uninit() {
        ChartViewListener listener = getClientAdapter().getChartViewListener();
        if (listener != null) {
            getChart().removeViewListener(listener);
        }
        super.uninit();
    }

    @Override
    public void viewScaleChanged() {
        // The painter's view scale goes to the chart view and, if one exists, the nested drawing
        // view.
        int scale = getPainter().m_view.getViewScale();
        chartView().setScale(scale);
        if (drawingView != null) {
            drawingView.viewScaleChanged();
        }
    }

    @Override
    OverlayDispatcher createController(SheetObject shape) {
        // Controller and view are linked both ways: the controller wraps the view and the view is
        // told its controller.
        ChartController controller = new ChartController(chartView());
        chartView().setController(controller);
        return controller;
    }

    @Override
    BaseView createView(SheetObject shape) {
        Chart2 chart = (Chart2) shape.getModel();
        ChartView2 view = new ChartView2(chart, this.m_adapter);
        view.setViewSource(this);
        view.setScale(getPainter().m_view.getViewScale());
        // Chart selection is turned on only when this shape is the single selected shape.
        if (checkAllowSelection()) {
            view.setChartSelection();
        }
        getChartModel().setChartView(view);
        return view;
    }

    private SelectionHandler selectionInfo() {
        return chartView().getSelectionInfo();
    }

    private ChartView2 chartView() {
        return (ChartView2) this.m_view;
    }

    @Override
    public Object getAPIObject(Object con) {
        // Only this view's own controller receives the chart model; any other requester gets null.
        if (con != this.m_controller) {
            return null;
        }
        return getChartModel();
    }

    private UndoableEdit createPropertiesEdit(int mode) {
        // Returns null when the controller does not want undoable edits.
        if (this.m_controller.wantsUndoableEdit()) {
            return PropertiesEdit.getPropertiesEdit(getPainter().m_view, mode);
        }
        return null;
    }

    private void addViewListener(UndoableEdit edit) {
        this.m_controller.fireUndoableEdit(edit);
    }

    private boolean checkAllowSelection() {
        ShapeSelection sel = getPainter().m_view.getSelection();
        boolean allowed = false;
        // Allowed only when exactly one shape is selected and that shape is this chart.
        if (sel.getSelectionCount() == 1 && sel.getSelection(0) == getShape()) {
            allowed = true;
        }
        return allowed;
    }

    public void deleteAxisTitle(short axis, int seriesIndex) {
        try {
            // The edit is captured before deleting so it records the prior state; the title is
            // removed from the chart and from the data source, and any failure is swallowed.
            UndoableEdit edit = createPropertiesEdit(1073741828);
            getChart().getAxisAPI(axis, seriesIndex).getTitle().delete();
            getFcChartImpl().getDataSource().deleteAxisTitle(axis, seriesIndex);
            addViewListener(edit);
        } catch (Throwable th) {
        }
    }

    public void deleteTitle() {
        // Unlike deleteAxisTitle, exceptions here reach the caller.
        UndoableEdit edit = createPropertiesEdit(1073741828);
        getChart().getTitle().delete();
        getFcChartImpl().getDataSource().deleteTitle();
        addViewListener(edit);
    }

    public void deleteChart() {
        try {
            // Chart sheets are never deleted here; for an embedded chart the painter view deletes
            // its current selection.
            if (!getFcChartImpl().isChartSheet()) {
                getPainter().m_view.deleteSelection();
            }
        } catch (Throwable th) {
        }
    }

    public void deleteSeries(int series) {
        ChartObject2 fc = getFcChartImpl();
        ChartDataSource source = fc.getDataSource();
        // The last remaining series is kept and pivot charts never lose a series; such calls are
        // silently ignored.
        if (source.getSeriesCount() > 1 && !fc.isPivotGraph()) {
            UndoableEdit edit = createPropertiesEdit(1073741828);
            source.deleteSeries(series);
            addViewListener(edit);
        }
    }

    public DrawingModel createDrawingModelImpl(ClientView clientView) {
        return new DrawingModel(clientView);
    }

    public ShapeView createShapeView(ShapeImpl shape, ChartSetup adapter) {
        ShapeView view;
        // Control shapes and every other embedded shape get a SheetTool, whose view and
        // controller follow the shape's control type.
        switch (((SheetObject) shape).m_eControl) {
            case 32767:
                view = new SheetTool(this.m_ssView, adapter);
                break;
            default:
                view = new SheetTool(this.m_ssView, adapter);
                break;
        }
        return view;
    }

    public DrawingView getDrawingView(DrawingGroup group, ClientView clientView) {
        // Later calls return the cached view and ignore their arguments. The client controller
        // must be a ChartController or the cast throws.
        if (this.drawingView == null) {
            this.drawingView = new DrawingView(group, clientView);
            this.drawingView.setController(((ChartController) clientView.getClientController()).createDrawingController(this.drawingView));
        }
        return this.drawingView;
    }

    /**
     * The shape must be a FieldButton; the size is written into sz.
     */
    public void getPreferredSize(DeviceContext dc, ShapeImpl shape, IntSize sz) {
        ((FieldButton) shape).getPreferredSize(dc, sz);
    }

    public boolean isAllowSelection() {
        try {
            // Selection is allowed exactly when the client view's check completes without
            // throwing.
            this.m_ssView.getClientView().checkAllowSelection(getFcChartImpl(), (short) 0);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    public boolean isDrawingClient() {
        return true;
    }
}
