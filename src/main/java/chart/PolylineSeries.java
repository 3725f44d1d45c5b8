/*
 * Selectable segment group whose segments are Polyline objects. rebuildPolylines gathers the
 * visible leader polylines of every point label in a PlotSeries. hitTest either paints these
 * polylines or tests a selection point against them, and getSelectionRgn adds them to a selection
 * region.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Polyline;
import app.richtext.Region;

public class PolylineSeries extends SegmentSelection {

	public PolylineSeries(ChartView view, int initialSize, short target,
			boolean selectable, boolean fill) {
		super(view, Polyline.class, initialSize, target, selectable, fill);
	}

	public Polyline getPolyline(int index) {
		return (Polyline)segments.getObject(index);
	}

	@Override
	void hitTest(DeviceContext dc, SelectionHandler sel) {
		// A null device context means a selection pass. In API mode the selection is checked by
		// its parameters. Otherwise the first polyline containing the point becomes the selection
		// and the search stops.
		if (dc == null) {
			if (sel.isAPIMode()) {
				checkAPISelection(sel);
			} else {
				if (!isSegmentVisible())
					return;
				for (int i = 0, size = getSegmentCount(); i < size; i++) {
					Polyline shape = getPolyline(i);
					if (shape.contains(sel.m_x, sel.m_y)) {
						sel.setNewSelectable(getDelegate());
						return;
					}
				}
			}
		} else
		if (isSegmentVisible()) {
			// With a device context, each polyline is drawn with the segment pen.
			selectPen(dc);
			for (int i = 0, size = getSegmentCount(); i < size; i++) {
				Polyline p = getPolyline(i);
				dc.polyLine(p.xpoints, p.ypoints, p.npoints);
			}
		}
	}

	@Override
	void setSegmentCount(int size) {
		int msize = getSegmentCount();
		// Growing fills the new slots with empty polylines, while shrinking only truncates.
		if (msize != size) {
			segments.setSize(size, true);
			for (int i = msize; i < size; i++) {
				segments.setObject(i, new Polyline());
			}
		}
	}

	void rebuildPolylines(PlotSeries plotSeries){
		int numOfDataPointwithPolyline = plotSeries.getPointCount();
		// The array is sized for every point, only visible polylines are written, packed at the
		// front, and the array is cut after the last one.
		segments.setSize(numOfDataPointwithPolyline,true);
		if(numOfDataPointwithPolyline > 0) {
			int numberOfSeries = plotSeries.getSize();
			int i = 0;
			for(int series = 0;series < numberOfSeries;series++) {
				SeriesInfo seriesInfo = plotSeries.getSeriesInfo(series);
				for (int pointIndex = 0, endPoint = seriesInfo.getPointCount();pointIndex < endPoint;pointIndex++) {
					// if label is visible.
					Polyline poly = seriesInfo.getPointLabelInfo(pointIndex).getVisiblePolyline();
					// The label's own polyline object is stored, not a copy, so later layout of
					// that label moves this segment too.
					if (poly != null)
						segments.setObject(i++, poly);
				}
			}
			// For example, two series with three points each give six slots; if four labels are
			// visible, the array is cut to four.
			segments.setSize(i, true);
		}
	}

	@Override
	public void getSelectionRgn(Region rgn) {
		// Walks from the last polyline to the first.
		for (int i = getSegmentCount(); i-- > 0;)
			SelectionHandler.addPolyline(rgn, getPolyline(i), startFlag, endFlag);
	}
}
