/*
 * Paints a series of type 2 as a closed band polygon. init sizes the point arrays to twice the
 * point count. layout fills the first half in order with the y values and the second half in
 * reverse with the extra values, so the outline returns along the extra-value edge. Hit testing
 * and the selection region use the same polygon.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Polygon;
import app.richtext.Region;

class PolygonPainter extends SeriesOverlays {
	Polygon polygon;

	PolygonPainter(ChartView chart) {
		super(chart);
		polygon = new Polygon();
	}

	@Override
	public boolean isPaintable() {
		return polygon.npoints > 2;
	}

	@Override
	public boolean checkType(Series series) {
		return series.getType() == 2;
	}

	@Override
	public void draw(DeviceContext dc) {
		dc.setPen(m_series.getBackDrop().getLineStyle());
		setFillForSeries(dc, m_series);
		ChartView.drawPolygon(dc, polygon);
	}

	@Override
	public void init(Series series) {
		super.init(series);
		// getSeriesType gives 2, so there are two polygon points per data point; the arrays are
		// reallocated only when that count changes.
		int size = getSize() * getSeriesType();
		if (polygon.npoints != size) {
			polygon.xpoints = new int[size];
			polygon.ypoints = new int[size];
			polygon.npoints = size;
		}
	}

	@Override
	public void layout(DeviceContext dc) {
		AxisLayoutBase xa = getXAxis();
		AxisLayoutBase ya = getYAxis();
		DataPointList data = getPlotValues();
		// With size 3, points 0,1,2 fill slots 0,1,2 and 5,4,3, so point 0 is paired with slot 5.
		int size = getSize(), id = size * 2 - 1;
		for (int i = 0; i < size; i++) {
			DataPoint node = data.getValue(i);
			int x = xa.getPointOfValue(node.getXValue(), false);
			int y = ya.getPointOfValue(node.getYValue(), false);
			int t = ya.getPointOfValue(node.getExtraValue(), false);
			// The label anchor is the midpoint of y and t; for example, y=40 and t=100 give 70.
			int y2 = (y + t) * 50 / 100;
			polygon.xpoints[i] = x;
			polygon.xpoints[id] = x;
			polygon.ypoints[i] = y;
			polygon.ypoints[id] = t;
			getPointLabelInfo(i).layoutCentered(dc, x, y2);
			id--;
		}
	}

	@Override
	void checkSelection(SelectionHandler handler) {
		if (polygon.contains(handler.m_x, handler.m_y))
			handler.setNewSelectable(this);
	}

	short getSeriesType() {
		return 2;
	}

	@Override
	public void getSelectionRgn(Region rgn) {
		SelectionHandler.getSelRgn4Polygon(rgn, polygon);
	}

	@Override
	public void getSelectionRgn4DataPoint(Region reg, int id) {
	}
}
