package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;
import app.richtext.Region;
import sheet.core.ObjectArray;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

/** The layout information about a series */
public class SeriesInfo implements Selectable {

	/** my painter - I am painted by this painter using info from me */
	public ChartView m_painter;

	/** the chart series */
	public Series m_series;

	/** the layout information for each plotted data point */
	private ObjectArray m_pointInfos;


	SeriesInfo() {
		this(null);
	}

	public SeriesInfo(ChartView owner) {
		m_painter = owner;
		m_pointInfos = new ObjectArray(DataPointInfo.class);
	}

/**************** SUBCLASS API ****************/

	void setSeries(Series csq) {
		m_series = csq;
	}

	/** passes rect on to each data-point label, last to first */
	public void add2PlotPaintRect(Frame2 rect) {
		// Walks from the last point down to index 0, so each label adds its bounds to rect in
		// reverse point order.
		for (int i = getSize(); i-- > 0;)
			getPointLabelInfo(i).add2PlotPaintRect(rect);
	}

	public boolean checkType(Series csq) {
		return true;
	}

	public Chart2 getChart() {
		return m_painter.getModel();
	}

	public int getLayoutIndex() {
		return getPlotInfo().indexOfSeries(this);
	}

	public int getPointCount() {
		return getSize();
	}

	public PlotSeries getPlotInfo() {
		return m_painter.getPlotView();
	}

	public Plot getPlot() {
		return m_painter.getPlot();
	}

	public BarChartGroup getPlotGroup() {
		return m_series.getPlotGroup();
	}

	public int getSize() {
		return m_pointInfos.getSize();
	}

	public boolean isFirstLayoutIndex() {
		return getLayoutIndex() == 0;
	}

	public boolean isLastLayoutIndex() {
		return getLayoutIndex() == getPlotInfo().getSize() - 1;
	}

	public DataPointInfo createDataPointInfo() {
		return new DataPointInfo(this);
	}

	public DataPointLabel createDataPointLabelInfo(DataPointInfo pointInfo) {
		return new DataPointLabel(m_painter, pointInfo);
	}

	public SeriesPoint getDataPointFromModel(int i) {
		return m_series.getDataPoint(i);
	}

	public SeriesPoint getDataPoint(int i) {
		return getPointInfo(i).m_dataPoint;
	}

	public ObjectArray getPointInfoArray() {
		return m_pointInfos;
	}

	public DataPointInfo getPointInfo(int i) {
		return (DataPointInfo)m_pointInfos.getObject(i);
	}

	public DataPointLabel getPointLabelInfo(int i) {
		DataPointInfo pointInfo = getPointInfo(i);
		return pointInfo != null ? pointInfo.labelInfo : null;
	}

	public PieDelegate getPieDelegate() {
		return null;
	}

	public int getStartAngleForLayout() {
		return getPlotGroup().getStartAngle() - 90;
	}

	public DataPointList getPlotValues() {
		return m_series.getPlotValues();
	}

	public DataPointList getPlotValues(boolean useLogs) {
		return m_series.getPlotValues(useLogs);
	}

	public void init(Series csq) {
		init(csq, true);
	}

	/** make sure my data-point infos match the plottable data-points of csq */
	public void init(Series csq, boolean fShowMissing) {
		m_series = csq;
		ObjectArray2 oa = m_series.getPlottableDataPoints(fShowMissing);
		// Point infos are reused across calls. Only the slots past the old size get new infos, so
		// existing label state survives a relayout of the same series.
		int initSize = getSize(), newSize = oa.getSize();
		if (initSize != newSize) {
			// When newSize is smaller than initSize, the array is only shrunk and the loop below
			// adds nothing.
			m_pointInfos.setSize(newSize, true);
			for (int i = initSize; i < newSize; i++)
				m_pointInfos.setObject(i, createDataPointInfo());
		}
		boolean doLabelLines = getPlot().doDataLabelLines();
		// Every info, old or new, is rebound to the current plottable point, because the plottable
		// set can change while the count stays the same.
		for (int i = 0; i < newSize; i++)
			getPointInfo(i).setDataPoint((SeriesPoint)oa.getObject(i), doLabelLines);
	}

	public boolean isPaintable() {
		return true;
	}

	public void draw(DeviceContext ctx) {
	}

	public void layout(DeviceContext ctx) {
	}

	public void relayoutLabels() {
	}

	public boolean isMissingDataPoints() {
		// True when fewer points are plotted than the series holds, for example when init left out
		// missing points.
		return getSize() != m_series.getDataPointCount();
	}

	void applySelection(SelectionHandler selection) {
	}

	/** hit-tests the points of this series; series that draw points override it */
	void selectAt(SelectionHandler selection) {
	}

	/** hit-tests the series itself; series with a shape of their own override it */
	void collectSelection(SelectionHandler selection) {
	}

	/** hit-tests the shape of the series; by default the series itself */
	void selectDataPoint(SelectionHandler selection) {
		collectSelection(selection);
	}

	/** hit-tests the data labels of the series */
	void checkSelection(SelectionHandler selection) {
		compareSelection(selection);
	}

	/** hit-tests the markers of the series; series without markers have none */
	void checkMarkerHit(SelectionHandler selection) {
	}

	/** draws the markers of the series; series without markers have none */
	void drawMarkers(DeviceContext ctx) {
	}

	/** draws or hit-tests the lines that join the points of a series; none here */
	void drawSeriesLines(DeviceContext ctx, SelectionHandler selection) {
	}

	void drawOverlay(DeviceContext ctx) {
	}

	public void compareDataLabelGUISelection(SelectionHandler selection, DataPointLabel dataPointLabel) {
		boolean hasSelection = false;
		Object oldSelectable = selection.getSelectedItem();
		// A direct hit, or an earlier selection of the series-wide data label, moves the selection
		// to this one label.
		if (selection.isCopyMode() || oldSelectable == m_series.getDataLabel())
			hasSelection = true;
		else {
			// Also moves to this label when any single point label of this series was selected
			// before.
			for (int i = 0; i < getSize(); i++) {
				Object dataPointLabelObject = getDataPoint(i).getDataLabel();
				if (oldSelectable == dataPointLabelObject) {
					hasSelection = true;
					break;
				}
			}
		}
		if (hasSelection)
			selection.setNewSelectable(dataPointLabel);
		else
			getPlotInfo().setSelectionFor(selection, this);
	}

	public void compareGUISelection(SelectionHandler selection, DataPointInfo pointInfo) {
		boolean hasSelection = false;
		// A null pointInfo always selects the whole series.
		if (pointInfo != null) {
			Object oldSelectable = selection.getSelectedItem();
			// A second click on a series that is already selected, or on one of its points,
			// narrows the selection to the point.
			if (selection.isCopyMode() || oldSelectable == m_series)
				hasSelection = true;
			else
				for (int i = 0; i < getSize(); i++)
					if (oldSelectable == getDataPoint(i)) {
						hasSelection = true;
						break;
					}
		}
		if (hasSelection)
			selection.setNewSelectable(pointInfo);
		else
			selection.setNewSelectable(this);
	}

	void resetSelection(SelectionHandler selection) {
	}

	/** compares the selection point with each visible data-point label */
	void compareSelection(SelectionHandler selection) {
		for (int i = 0; i < getSize(); i++) {
			DataPointLabel dataPointLabel = getPointLabelInfo(i);
			// Only visible labels are hit-tested. Like add2PlotPaintRect and countVisibleLabels,
			// this assumes every point info has a label.
			if (dataPointLabel.isVisible()) {
				if (dataPointLabel.contains(selection.m_x, selection.m_y))
					compareDataLabelGUISelection(selection, dataPointLabel);
			}
		}
	}

	/** returns the bounds to clip to while painting my series */
	Frame2 getClipBounds() {
		return getPlotInfo().getPaintBoundsFor(m_series);
	}

	/** returns the number of data-point labels that are visible */
	int countVisibleLabels() {
		int visibleCount = 0;
		for (int i = getSize(); i-- > 0;)
			if (getPointLabelInfo(i).isVisible())
				visibleCount++;
		return visibleCount;
	}

	/** resizes oa to newSize, filling any new slots with empty polygons */
	void ensurePolygons(ObjectArray2 oa, int newSize) {
		int initSize = oa.getSize();
		if (initSize != newSize) {
			oa.setSize(newSize, true);
			for (int i = initSize; i < newSize; i++)
				oa.setObject(i, new Polygon());
		}
	}

	/** saves the current clip and clips to my bounds */
	void saveAndClip(DeviceContext ctx) {
		// A null context skips clipping, so layout passes without a device can share drawing code.
		// restoreClip checks for null the same way, which keeps the calls paired.
		if (ctx != null) {
			ctx.saveClip();
			ctx.clip(getClipBounds());
		}
	}

	/** restores the current clip bounds */
	void restoreClip(DeviceContext ctx) {
		if (ctx != null)
			ctx.restoreClip();
	}

	/** set ctx to the fill for pd */
	void setFillForPoint(DeviceContext ctx, SeriesPoint pd) {
		ctx.setFill(pd.getBackDrop().getFill().getBrush(pd.getAutoPaletteIndex()));
		// For a negative value with invert set, the brush chosen from the palette index is
		// inverted in place after setFill.
		if (pd.doInvertNegative())
			ctx.getCurrentBrush().invert();
	}

	void setFillForSeries(DeviceContext ctx, Series csq) {
		ctx.setFill(csq.getBackDrop().getFill().getBrush(csq.getAutoPaletteIndex()));
	}

	void setLineForPoint(DeviceContext ctx, SeriesPoint pd) {
		m_painter.selectAutoPen(ctx, pd.getBackDrop().getLineStyle(), pd.getAutoPaletteIndex(), pd.getAutoLineWidth());
	}

	void fillLabelArray(DataLabelSelection labelSelection) {
		int nVisibleLabels = 0;
		ObjectArray labels = labelSelection.getLabelList();
		// The array is sized to the visible count first, so the loop below fills slots 0 to
		// count-1 in point order with no gaps.
		labels.setSize(countVisibleLabels(), true);
		for (int i = 0; i < getSize(); i++) {
			DataPointLabel dataPointLabel = getPointLabelInfo(i);
			if (dataPointLabel.isVisible())
				labels.setObject(nVisibleLabels++, dataPointLabel);
		}
	}

	public boolean isDataPointSelectionDraggable() {
		return false;
	}

	public SelectionDraggable createSelectionDraggable(SelectionTool ctx) {
		return null;
	}

	public SelectionDraggable createSelectionDraggable(SelectionTool ctx, DataPointInfo pointInfo) {
		return null;
	}

/**************** INTERFACE Selectable ****************/

	/** delete the series */
	public void delete() {
		m_painter.getHost().getViewSource().deleteSeries(m_series.getIndex());
	}

	public void getSelectionRgn(Region selectionRegion) {
	}

	public void getSelectionRgn4DataPoint(Region selectionRegion, int i) {
	}

	/** when a selectable is added to a selection event */
	public void getAPISelectionParams(int[] selectionValues) {
		// Slot 0 holds the series index. DataPointInfo fills slot 1 with the point index.
		selectionValues[0] = m_series.getIndex();
	}

	/** return the format for the selectable */
	public SeriesFormat getSelectedFormat() throws SheetException {
		return m_series.getFormat();
	}

	/** return my series as the selected item */
	public Object getSelectedItem() {
		return m_series;
	}

	/** return the tip for the selectable */
	public String getSelectedTip() {
		// Tips are 1-based, so series index 0 is shown as "1".
		return m_painter.formatRscString(1073741824, " " + (m_series.getIndex() + 1));
	}

	/** return the type for the selectable */
	public short getSelectedType() {
		return 9;
	}

	/** is the selection draggable */
	public boolean isSelectionDraggable() {
		return false;
	}

	public boolean isSelectionPaintable() {
		return true;
	}

	/** set the format for the selectable */
	public void setSelectedFormat(SeriesFormat superFormat) throws SheetException {
		m_series.setFormat(superFormat);
	}
	
}
