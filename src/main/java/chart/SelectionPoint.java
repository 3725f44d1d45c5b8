/*
 * Draws the selection indicator for one TrendLine point as a chain of segments. The pen and the
 * API parameters come from the point, and the tip text combines the owner series' tip with the
 * point's 1-based index. setPoint must be called before any of these are used.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.LineShape;
import app.richtext.Region;

/**
 * Defines visual selection indicator for a point of a {@link TrendLine}.
 */
class SelectionPoint extends SegmentSelection {
	TrendLine point;
	private SeriesInfo owner;
	private short selectionStep;


	/**
	 * @param series the series selection this point belongs to
	 */
	SelectionPoint(SeriesInfo series) {
		super(series.m_painter);
		this.owner = series;
		enableAPISelection(true);
	}


	@Override
	public void selectPen(DeviceContext gr) {
        m_painter.selectAutoPen(gr, point.getLineStyle(), point.getAutoPaletteIndex(), point.getAutoLineWidth());
    }


	@Override
	LineFormat getLineFormat() {return point;}
	
	
	/**
	 * The step must be positive. With 7 segments and step 3, handles go at the starts of segments
	 * 0, 3 and 6, plus the end of segment 6.
	 */
	void setSelectionStep(int i, int iStart) {
		super.setSegmentCount(i);
    	this.selectionStep = (short)iStart;
	}


    void setPoint(TrendLine af) {this.point = af;}


	@Override
	public void getAPISelectionParams(int[] phan) {
		// The array must hold at least two slots: the series index, then the point index.
		phan[0] = point.getSeriesIndex();
		phan[1] = point.getIndex();
	}


	@Override
	public void getSelectionRgn(Region rgn) {
		int count = getSegmentCount();
		if (count > 0) {
			for (int i = 0; i < count; i += this.selectionStep) {
				LineShape ls = getSegment(i);
				SelectionHandler.addPoint(rgn, ls.x1, ls.y1);
			}
			LineShape ls = getSegment(count - 1);
			SelectionHandler.addPoint(rgn, ls.x2, ls.y2);
		}
	}


	@Override
	public String getSelectedTip() {
		return m_painter.formatRscString(1073741831, owner.getSelectedTip(),  String.valueOf(point.getIndex() + 1));
	}


	@Override
	public short getSelectedType() {
		return 19;
	}
}
