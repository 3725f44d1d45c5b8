/*
 * Implements the chart view source, where most operations do nothing or return fixed values. The
 * one real piece of work is in getDrawingView, which builds a single DrawingView on the first
 * request and returns that same view on every later call.
 */
package chart;

import app.drawing.ClientView;
import app.drawing.DrawingGroup;
import app.drawing.DrawingModel;
import app.drawing.DrawingView;
import app.drawing.ShapeImpl;
import app.drawing.ShapeView;
import app.printing.ChartSetup;
import app.richtext.DeviceContext;
import app.richtext.IntSize;

class DrawingClient implements ChartViewSource {
    private DrawingView drawingView;

    @Override
    public void deleteTitle() {
    }

    @Override
    public void deleteAxisTitle(short axisId, int seriesIndex) {
    }

    @Override
    public void deleteChart() {
    }

    @Override
    public void deleteSeries(int seriesIndex) {
    }

    @Override
    public boolean isDrawingClient() {
        return false;
    }

    @Override
    public DrawingModel createDrawingModelImpl(ClientView drawingClient) {
        return null;
    }

    @Override
    public DrawingView getDrawingView(DrawingGroup newGroup, ClientView newClient) {
        // The view is built only once. Later calls return the cached view and ignore the newGroup
        // and newClient arguments they are given.
        if (drawingView == null) {
            drawingView = new DrawingView(newGroup, newClient);
            // The client's controller must be a ChartController, otherwise this cast throws
            // ClassCastException. That controller builds the drawing controller for the new view.
            ChartController controller = (ChartController) newClient.getClientController();
            drawingView.setController(controller.createDrawingController(drawingView));
        }
        return drawingView;
    }

    @Override
    public ShapeView createShapeView(ShapeImpl shape, ChartSetup setup) {
        return null;
    }

    @Override
    public void getPreferredSize(DeviceContext dc, ShapeImpl newImpl, IntSize rSize) {
    }

    @Override
    public boolean isAllowSelection() {
        return true;
    }
}
