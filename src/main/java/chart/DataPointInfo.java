package chart;

import app.richtext.Region;
import sheet.core.SheetException;

/** the layout information about a series data point */
public class DataPointInfo implements Selectable {

	/** my data-point label */
	DataPointLabel labelInfo;

	/** my series */
	public SeriesInfo m_seriesInfo;

	/** my data-point */
	public SeriesPoint m_dataPoint;


	public DataPointInfo(SeriesInfo seriesInfo) {
		m_seriesInfo = seriesInfo;
		// The label is made through the series info, so a subclass can give its points a different
		// label type.
		labelInfo = m_seriesInfo.createDataPointLabelInfo(this);
	}

	void setDataPoint(SeriesPoint dataPoint, boolean fLayoutWithLines) {
		m_dataPoint = dataPoint;
		// A null label is skipped; otherwise it takes the point's data label, and lines are laid
		// out when fLayoutWithLines is set.
		if (labelInfo != null)
			labelInfo.setLabelAndPolyline(m_dataPoint.getDataLabel(), fLayoutWithLines);
	}

	DataPointInfo() {
		labelInfo = new DataPointLabel();
	}

	int getPointIndex() {
		// Returns -1 when this info is no longer in its series array; getSelectionRgn checks for
		// that.
		return m_seriesInfo.getPointInfoArray().find(this);
	}

	/**
	 * Name of the point for tips: its category (or X value), preceded by the series name when
	 * withSeries is set.
	 */
	String getDisplayName(boolean withSeries) {
		String category = m_dataPoint.getLegendBuffer(new sheet.core.FormatBuffer()).toString();
		if (!withSeries)
			return category;
		return m_seriesInfo.m_series.getName() + " " + category;
	}

	void setSeriesAndDataPoint(SeriesInfo seriesInfo, SeriesPoint dataPoint) {
		m_seriesInfo = seriesInfo;
		m_dataPoint = dataPoint;
		// This path expects the label already made by the no-argument constructor.
		labelInfo.setPointInfoAndLabel(this, m_dataPoint.getDataLabel());
	}


/**************** INTERFACE Selectable ****************/

	/** method appropriate for chart data point selectables */
	public SelectionDraggable createSelectionDraggable(SelectionTool ctx) {
		return m_seriesInfo.createSelectionDraggable(ctx, this);
	}

	/** delete the data point's series */
	public void delete() {
		m_seriesInfo.delete();
	}

	public void getSelectionRgn(Region selectionRegion) {
		int i = getPointIndex();
		if (i != -1)
			m_seriesInfo.getSelectionRgn4DataPoint(selectionRegion, i);
	}

	/** when a selectable is added to a selection event */
	public void getAPISelectionParams(int[] selectionValues) {
		// Fills the point index into slot 1 before the series fills slot 0.
		selectionValues[1] = m_dataPoint.getIndex();
		m_seriesInfo.getAPISelectionParams(selectionValues);
	}

	/** return the format for the selectable */
	public SeriesFormat getSelectedFormat() throws SheetException {
		return m_dataPoint.getFormat();
	}

	/** return my data point as the selected item */
	public Object getSelectedItem() {
		return m_dataPoint;
	}

	/** return the tip for the selectable */
	public String getSelectedTip() {
		return formatTip(true);
	}

	/** return the type for the selectable */
	public short getSelectedType() {
		return 11;
	}

	/** is the selection draggable? */
	public boolean isSelectionDraggable() {
		return m_seriesInfo.isDataPointSelectionDraggable();
	}

	public boolean isSelectionPaintable() {
		return true;
	}

	/** set the format for the selectable */
	public void setSelectedFormat(SeriesFormat superFormat) throws SheetException {
		m_dataPoint.setFormat(superFormat);
	}

	String formatTip(boolean showAttributes) {
		ChartView painter = m_seriesInfo.m_painter;
		// Builds on the series tip, with the point number shown 1-based, e.g. index 4 becomes "5".
		String tip = painter.formatRscString(1073741825, m_seriesInfo.getSelectedTip(), "" + (m_dataPoint.getIndex() + 1));
		if (showAttributes)
			tip = painter.formatRscString(1073741826, tip, m_dataPoint.valueToBuffer(painter.getGlobalBuffer()).toString());
		return tip;
	}

}
