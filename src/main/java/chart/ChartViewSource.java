/*
 * Declares the services a chart view asks of its host: building drawing views, drawing models and
 * shape views, deleting titles, axis titles, series or the whole chart, and reporting preferred
 * size and whether selection is allowed.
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

public interface ChartViewSource {

	public DrawingView getDrawingView(DrawingGroup group, ClientView clientView);

	public DrawingModel createDrawingModelImpl(ClientView clientView);

	public void deleteAxisTitle(short type, int series);

	public void deleteChart();

	/**
	 * Takes the series' model index; deleting a selected series forwards here with that index.
	 */
	public void deleteSeries(int series);

	public void deleteTitle();

	public void getPreferredSize(DeviceContext ctx, ShapeImpl chartWindow, IntSize preferredSize);

	public boolean isAllowSelection();

	public boolean isDrawingClient();

	public ShapeView createShapeView(ShapeImpl shape, ChartSetup chartSetup);

}
