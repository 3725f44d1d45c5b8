package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Region;
import sheet.core.ObjectArray2;
import numerics.MathUtil;

class LineSeries extends SeriesOverlays
{

	/**
	 * One cached rectangle per point, sized in init and filled by layoutMarker.
	 */
	private ObjectArray2 markerRects = new ObjectArray2(Frame2.class);

	/**
	 * Constructor for LineSeries.
	 *
	 * @param dvView
	 */
	LineSeries(ChartView dvView)
	{
		super(dvView);
	}

	@Override
	public void add2PlotPaintRect(Frame2 paintBounds)
	{
		super.add2PlotPaintRect(paintBounds);

		int x18 = m_painter.m_iX18;
		int y18 = m_painter.m_iY18;
		Frame2 visibleRect = getClipBounds();

		// Rectangles are grown only for the union and shrunk back, since the cached rectangles are
		// reused for hits and drawing.
		for (int i = getSize(); i-- > 0;)
		{
			Frame2 rect = getMarkerRect(i);
			if (rect.intersects(visibleRect))
			{
				rect.grow(x18, y18);
				paintBounds.add(rect);
				rect.grow(-x18, -y18);
			}
		}
	}

	@Override
	public boolean checkType(Series s)
	{
		short type = s.getType();
		return type == 1 || type == 8;
	}

	@Override
	public void draw(DeviceContext gc)
	{
		Frame2 currentBounds = null;

		// With gaps, model points are walked and only plottable ones take a layout index, so
		// marker indices stay dense.
		if (hasMissingGaps())
		{
			int iPlottableIndex = 0;

			currentBounds = createEmptyMarkerRect(true);
			SeriesPoint dp;
			for (int i = 0, nCount = m_series.getDataPointCount(); i < nCount; i++)
			{
				dp = getDataPointFromModel(i);
				if (dp.isPlottable())
				{
					currentBounds = add2PlotPaintRect(gc, currentBounds, iPlottableIndex++);
				}
				else
				{
					// Force a moveTo on next point
					currentBounds = null;
				}
			}
		}
		else
		{
			currentBounds = createEmptyMarkerRect(false);
			for (int i = 0, nCount = getSize(); i < nCount; i++)
			{
				currentBounds = add2PlotPaintRect(gc, currentBounds, i);
			}
		}
	}

	@Override
	public void init(Series series)
	{
		super.init(series);

		// Size vector of Markerpoints cache according to the point
		// counts.
		int size = getSize();
		// The cache must hold getSize() rectangles before layout writes them by index.
		ChartView.resizeFrames(markerRects, size);
	}

	/**
	 * Lays out the marker and the label of every data point.
	 */
	@Override
	public void layout(DeviceContext gc)
	{
		AxisLayoutBase xAxis = getXAxis();
		AxisLayoutBase yAxis = getYAxis();
		DataPointList plotValues = getPlotValues();
		int i;

		for (i = 0; i < getSize(); i++)
		{
			DataPoint value = plotValues.getValue(i);
			int x = xAxis.getPointOfValue(value.getXValue(), false);
			int y = yAxis.getPointOfValue(value.getYValue(), false);
			layoutMarker(gc, i, x, y);
			DataPointLabel l = getPointLabelInfo(i);
			int extension = 0;
			l.layoutOutsideLabel(gc, x, y, extension);
		}
	}

	public void layoutMarker(DeviceContext gc, int i, int x, int y)
	{
		Frame2 markerRect = getMarkerRect(i);
		SeriesPoint dp = getDataPoint(i);
		if (dp.isInterpolatedPlotValue())
		{
			// Interpolated values get an empty marker rectangle that drawMarkers skips, yet its
			// centre still anchors the line.
			MarkerRenderer.sizeEmpty(markerRect, x, y);
		}
		else
		{
			MarkerRenderer
					.size(gc, dp.getMarker(), markerRect, dp.getAutoMarkerIndex(), x, y, -1);
		}
	}

	@Override
	void selectAt(SelectionHandler selectable)
	{
		if (hasMissingGaps())
		{
			int iPlottableIndex = 0;
			SeriesPoint dp;
			Frame2 lastRect = createEmptyMarkerRect(true);
			for (int i = 0, nCount = m_series.getDataPointCount(); i < nCount; i++)
			{
				dp = getDataPointFromModel(i);
				if (dp.isPlottable())
				{
					// A null result means a hit was handled and stops the search.
					lastRect = checkLineHit(selectable, lastRect, iPlottableIndex++);
					if (lastRect == null)
					{
						break;
					}
				}
				else
				{
					// Force a moveTo on next point
					lastRect = null;
				}
			}
		}
		else
		{
			Frame2 lastRect = createEmptyMarkerRect(false);
			for (int i = 0, nCount = getSize(); i < nCount; i++)
			{
				lastRect = checkLineHit(selectable, lastRect, i);
				if (lastRect == null)
				{
					break;
				}
			}
		}
	}

	@Override
	void checkMarkerHit(SelectionHandler selectable)
	{
		for (int i = 0, nCount = getSize(); i < nCount; i++)
		{
			if (getMarkerRect(i).contains(selectable.m_x, selectable.m_y))
			{
				compareGUISelection(selectable, getPointInfo(i));
				break;
			}
		}

	}

	@Override
	void drawMarkers(DeviceContext g)
	{
		Frame2 visibleRect = getClipBounds();
		MarkerRenderer markerRenderer = m_painter.getGlobalMarkerPainter();

		for (int i = 0, nCount = getSize(); i < nCount; i++)
		{
			Frame2 markerRect = getMarkerRect(i);
			if (markerRect.intersects(visibleRect))
			{
				SeriesPoint dp = getDataPoint(i);
				if (!dp.isInterpolatedPlotValue())
				{
					markerRenderer.draw(g, dp.getMarker(), markerRect, dp.getAutoMarkerIndex());
				}
			}
		}
	}

	/**
	 * Gets the i'th marker rectangle in device coords.
	 *
	 * @param i the zero based index
	 * @return the marker rectangle of the i'th point
	 */
	Frame2 getMarkerRect(int i)
	{
		return (Frame2) markerRects.getObject(i);
	}

	/**
	 * Returns the rectangle the line starts from before the first point.
	 *
	 * @param plottable true if a train of plottable data points starts
	 * @return null, so no line leads to the first point
	 */
	Frame2 createEmptyMarkerRect(boolean plottable)
	{
		// Returning null means the first point draws no connecting line.
		return null;
	}

	/**
	 * Return the device Y coordinate in the point at the category axis
	 * index given, or -1 if none
	 *
	 * @param categoryAxisIndex
	 * @return device Y coordinate in the point at the category axis index
	 * given, or -1 if none
	 */
	int getMidYForCategory(int categoryAxisIndex)
	{
		int ret;
		int idx = getLayoutIndexOfDataPointAtCategory(categoryAxisIndex);
		if (idx != -1)
		{
			ret = getMarkerRect(idx).midY();
		}
		else
		{
			// Passes -1 through when no point sits at that category.
			ret = idx;
		}

		return ret;
	}

	/**
	 * Gets the device Y coordinate in the i'th point, or -1 if doesn't
	 * exist
	 *
	 * @param i the zero based index
	 * @return the device Y coordinate in the i'th point, or -1 if doesn't
	 * exist
	 */
	int getMidYOfPoint(int i)
	{
		// Only the upper bound is checked; negative indices are not guarded.
		return i >= getSize() ? -1 : getMarkerRect(i).midY();
	}

	/**
	 * Gets the device X coordinate in the i'th point, or -1 if doesn't
	 * exist
	 *
	 * @param i the zero based index
	 * @return the device X coordinate in the i'th point, or -1 if doesn't
	 * exist
	 */
	int getMidXOfPoint(int i)
	{
		return i >= getSize() ? -1 : getMarkerRect(i).midX();
	}

	private Frame2 checkLineHit(SelectionHandler selectable, Frame2 lastRect, int i)
	{
		Frame2 current = getMarkerRect(i);
		if (lastRect != null)
		{
			if (MathUtil.isPointOnLine(
					lastRect.midX(), lastRect.midY(), current.midX(), current.midY(), selectable.m_x, selectable.m_y))
			{
				compareGUISelection(selectable, getPointInfo(i));
				// Null both reports the hit and stops the caller's loop.
				return null;
			}
		}

		return current;
	}

	private boolean hasMissingGaps()
	{
		// Gaps break the line only when empty values are plotted as gaps, type 0, and points are
		// actually missing.
		return getPlot().getEmptyValuesType() == 0 && isMissingDataPoints();
	}

	private Frame2 add2PlotPaintRect(DeviceContext gc, Frame2 lastBounds, int i)
	{
		Frame2 currentBounds = getMarkerRect(i);
		if (lastBounds != null)
		{
			// Apply the style of the point before drawing its line
			SeriesPoint dp = getDataPoint(i);
			setLineForPoint(gc, dp);
			// Each segment joins marker centres and takes the style of its ending point.
			gc.drawLine(lastBounds.midX(), lastBounds.midY(), currentBounds.midX(), currentBounds.midY());
		}
		return currentBounds;
	}

	/**
	 * Adds the marker rectangles of all data points to region as the
	 * selection hot region of the series.
	 *
	 * @param region the region to add to
	 */
	@Override
	public void getSelectionRgn(Region region)
	{
		SelectionHandler.addAll(region, markerRects);
	}

	@Override
	public void getSelectionRgn4DataPoint(Region region, int index)
	{
		SelectionHandler.addRectCenter(region, getMarkerRect(index));
	}

}
