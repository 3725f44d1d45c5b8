/*
 * Lays out and hit-tests the trend lines and error bars drawn over one series. init sizes the
 * selection arrays to match the series and binds each entry. The layout methods then convert
 * plotted values to device points through the series' main (category) and sub (value) axes. The
 * paint methods clip and hit-test the stored segments, so layout must run before paint. When there
 * are no overlays the arrays are null and every count returns 0.
 */
package chart;

import app.richtext.DeviceContext;
import numerics.MathUtil;
import sheet.core.ObjectArray2;

abstract class SeriesOverlays extends SeriesInfo {
	private ObjectArray2 trendLines;
	private ObjectArray2 errorBars;

	SeriesOverlays(ChartView chartView) {
		super(chartView);
	}

	/**
	 * Scans downward from index min(size, category+1)-1. It returns the first index whose X value
	 * equals the category and gives up (-1) once an X value below the category is found. Example:
	 * category 3 with 10 points starts at index 3.
	 */
	public int getLayoutIndexOfDataPointAtCategory(int category) {
		int i = MathUtil.min(getSize(), category+1);
		while (i-- > 0) {
			double value = getPointInfo(i).m_dataPoint.getPlotValue().getXValue();
			if (value == category)
				return i;
			else if (value < category)
				return -1;
		}
		return -1;
	}

	@Override public void init(Series series) {
		super.init(series);
		// Existing slots are reused, new SelectionPoints are created only for added slots, and
		// then every slot is rebound to the current trend line.
		int newSize = m_series.getTrendLineCount();		
		if (newSize > 0) {
			if (trendLines == null)
				trendLines = new ObjectArray2(SelectionPoint.class);
			int nLast = getTrendLineCount();
			if (nLast != newSize) {
				trendLines.setSize(newSize, true);
				for (int i = nLast; i < newSize; ++i) 
					trendLines.setObject(i, new SelectionPoint(this));
			}
			for (int i = 0; i < newSize; ++i) 
				getTrendLinePoint(i).setPoint(m_series.getTrendLine(i));
		} else if (trendLines != null) { 
			trendLines.clear();
			trendLines = null;
		}
		// Error bars follow the same resize-and-rebind scheme, using the series' plottable error
		// bars.
		ObjectArray2 barArray = m_series.getPlottableErrorBars();
		newSize = barArray.getSize();
		if (newSize > 0) {
			if (errorBars == null)
				errorBars = new ObjectArray2(SeriesSelection.class);
			int bound = getErrorBarCount();
			if (bound != newSize) {
				errorBars.setSize(newSize, true);
				for (int i = bound; i < newSize; ++i) 
					errorBars.setObject(i, new SeriesSelection(this));
			}
			for (int i = 0; i < newSize; ++i) 
				getErrorBar(i).setSeries((ErrorBar)barArray.getObject(i));
		} else if (errorBars != null) {
			errorBars.clear();
			errorBars = null;
		}
	}

	void paintErrorBars(DeviceContext dc, SelectionHandler selection) {
		if (isPaintable()) {
			int bound = getErrorBarCount();
			if (bound > 0) {
				saveAndClip(dc);
				for (int i = 0; i < bound; ++i)
					getErrorBar(i).hitTest(dc, selection);
				restoreClip(dc);
			}
		}
	}

	void paintTrendLines(DeviceContext dc, SelectionHandler selection) {
		if (isPaintable()) {
			int nExtra = getTrendLineCount();
			if (nExtra > 0) {
				saveAndClip(dc);
				for (int i = 0; i < nExtra; ++i)
					getTrendLinePoint(i).hitTest(dc, selection);
				restoreClip(dc);
			}
		}
	}

	MultiAxisSeriesGroup getSeriesPlotInfo() {		
		return (MultiAxisSeriesGroup)getPlotInfo();
	}

	SeriesSelection getErrorBar(int index) { return (SeriesSelection)errorBars.getObject(index); } 

	int getErrorBarCount() { return errorBars == null ? 0 : errorBars.getSize(); }

	/**
	 * Maps the point's X value on the category axis; the index argument is not used here.
	 */
	int getValuePoint(AxisLayoutBase categoryAxis, DataPoint dataPoint, int index) {
		return categoryAxis.getPointOfValue(dataPoint.getXValue(), false);
	}

	AxisLayoutBase getXAxis() {
		return getSeriesPlotInfo().getMainScaleFor(m_series);
	}

	AxisLayoutBase getYAxis() {
		return getSeriesPlotInfo().getSubScaleFor(m_series);
	}

	SelectionPoint getTrendLinePoint(int index) { return (SelectionPoint)trendLines.getObject(index); }

	int getTrendLineCount() { return trendLines == null ? 0 : trendLines.getSize(); }

	void layoutErrorBars(DeviceContext dc) {
		if (isPaintable()) {
			int valuePoint;
			int bound = getErrorBarCount();
			if (bound > 0) {
				MultiAxisSeriesGroup info = getSeriesPlotInfo();
				AxisLayoutBase categoryAxis = info.getMainScaleFor(m_series);
				AxisLayoutBase valueAxis = info.getSubScaleFor(m_series);
				boolean bVertical = info.m_bVertical;
				for (int i = 0; i < bound; ++i) {
					SeriesSelection item = getErrorBar(i);
					ErrorBar series = item.series;
					boolean bTee = series.isTeeTop();
					// Half the tee width, converted from twips to device pixels; 0 when the bar
					// has no tee.
					int size = !bTee ? 0 : (dc.twips2DeviceX(series.getTeeTopSize()/2));
					boolean bXDirection = series.isXDirection();
					DataPointList dataPoints = series.getPlotValues();
					int nCount = dataPoints.getValueCount();
					// Each error bar has one segment per data point, in the same order as the
					// points.
					item.setSegmentCount(nCount);
					for (int k = 0; k < nCount; ++k) {
						DataPoint dataPoint = dataPoints.getValue(k);
						valuePoint = getValuePoint(categoryAxis, dataPoint, k);
						int y1 = valueAxis.getPointOfValue(dataPoint.getYValue(), false);
						if (bXDirection) {
							// Horiz line
							int x1 = categoryAxis.getPointOfValue(dataPoint.getExtraValue(), false);
							// With a vertical layout, category positions run along x. Otherwise
							// the coordinates are swapped so the value axis runs along x.
							if (bVertical) {				
								item.setSegment(k, valuePoint, y1, x1, y1);
								// Tee feature
								if (bTee)
									item.setInnerSegment(k, x1, y1-size, x1, y1+size);
							} else {
								item.setSegment(k, y1, valuePoint, y1, x1);
								if (bTee)
									item.setInnerSegment(k, y1-size, x1, y1+size, x1);
							}
						} else {
							// Vert line
							int y2 = valueAxis.getPointOfValue(dataPoint.getExtraValue(), false);
							if (bVertical) {				
								item.setSegment(k, valuePoint, y1, valuePoint, y2);
								if (bTee)
									item.setInnerSegment(k, valuePoint-size, y2, valuePoint+size, y2);
							} else {
								item.setSegment(k, y1, valuePoint, y2, valuePoint);
								if (bTee)
									item.setInnerSegment(k, y2, valuePoint-size, y2, valuePoint+size);
							}
						}				
					}
				}
			}
		}
	}

	void layoutTrendLines(DeviceContext dc) {
		if (isPaintable()) {
			int nExtra = getTrendLineCount();
			if (nExtra > 0) {
				MultiAxisSeriesGroup info = getSeriesPlotInfo();
				AxisLayoutBase categoryAxis = info.getMainScaleFor(m_series);
				AxisLayoutBase valueAxis = info.getSubScaleFor(m_series);
				boolean bVertical = info.m_bVertical;
				// Clamp the point count to 2..20
				int bound = MathUtil.bound(2, categoryAxis.getNumTrendLinePoints(), 20);  
				for (int i = 0; i < nExtra; ++i) {
					SelectionPoint selPoint = getTrendLinePoint(i);
					TrendLine trendLine = selPoint.point;
					// Trend lines that need many X values are sampled at the clamped count; the
					// others are passed a step of 1.
					int step = trendLine.usesMultipleXValues() ? bound : 1;
					DataPointList dataPoints = trendLine.getPlotValues(step);
					if (dataPoints != null) {
						int nCount = dataPoints.getValueCount();
						// n points give n-1 segments, each joining a point to the one before it,
						// so 3 points make segments 0 and 1.
						selPoint.setSelectionStep(nCount-1, step); 				
						int x0 = 0, y0 = 0;
						for (int k = 0; k < nCount; ++k) {
							DataPoint dataPoint = dataPoints.getValue(k);
							int x1 = categoryAxis.getPointOfValue(dataPoint.getXValue(), false);
							int y1 = valueAxis.getPointOfValue(dataPoint.getYValue(), false);
							int t;
							// Swap so the value axis runs along x when the chart is not vertical.
							if (!bVertical) {
								// Y values horz, category vert
								t = x1;
								x1 = y1;
								y1 = t;
							}
							if (k > 0) 
								selPoint.setSegment(k-1, x0, y0, x1, y1);
							x0 = x1;
							y0 = y1;
						}
					} else
						selPoint.setSelectionStep(0, 0);
				}
			}			
		}
	}
}
