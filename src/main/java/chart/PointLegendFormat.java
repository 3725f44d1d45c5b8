/*
 * Supplies the legend key for one data point, reading its automatic line width, marker, palette
 * index, fill, line style, legend and text from that point. The point comes from the constructor
 * or, for a copy, from copy(). Line display in the point's plot decides whether the key is drawn
 * as a line.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PointLegendFormat extends LegendEntry {

	private SeriesPoint dataPoint;

	PointLegendFormat(SeriesPoint dataPoint) {
		super();
		this.dataPoint = dataPoint;
	}

	public PointLegendFormat(PointLegendFormat other, CopyContext agent) {
		super(other, agent);
	}

/**************** INTERFACE ResettableCopyable ****************/

	/** return a new copy of me made with agent */
	public ResettableCopyable newInstance(CopyContext agent) {
		return new PointLegendFormat(this, agent);
	}

	/** copy from pos using agent */
	public void copy(ValueComparable pos, CopyContext agent) {
		PointLegendFormat other = (PointLegendFormat)pos;
		super.copy(pos, agent);
		// The point is the one ChartValidator.getDstCopy returns for the other entry's point under
		// agent.
		this.dataPoint = (SeriesPoint)ChartValidator.getDstCopy(other.dataPoint, agent);
	}

/**************** CLASS PointLegendFormat ****************/

	public int getAutoLineWidth() {
		return dataPoint.getAutoLineWidth();
	}

	public int getAutoMarkerIndex() {
		return dataPoint.getAutoMarkerIndex();
	}

	public int getAutoPaletteIndex() {
		return dataPoint.getAutoPaletteIndex();
	}

	public int getIndexForFile() {
		return dataPoint.getIndex();
	}

	public FillFormat getFill() {
		return dataPoint.getBackDropImpl().m_fill;
	}

	public Legend getLegend() {
		return dataPoint.getLegendImpl();
	}

	public Marker getMarker() {
		return dataPoint.getMarker();
	}

	public LineStyle getLineStyle() {
		return dataPoint.getBackDropImpl().m_line;
	}

	public short getType() {
		return 1;
	}

	public boolean usesMarkers() {
		return true;
	}

	public boolean isKeyLine() {
		return dataPoint.plot.usesLineDisplay();
	}

	public boolean isKeyWide() {
		// A key is wide only when it shows as a line and that line has a stroke.
		return isKeyLine() && !getLineStyle().isNull();
	}

	public FormatBuffer valueToBuffer(FormatBuffer nz) {
		return dataPoint.getLegendBuffer(nz);
	}

}
