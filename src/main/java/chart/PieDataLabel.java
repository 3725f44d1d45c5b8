/*
 * Places a data-point label around a pie. layout4Pie finds the point on the pie's rim at the slice
 * angle, puts the label outside it, then applies automatic or manual placement and draws the
 * leader line. It stores the angle in placer, so reset, layout4PieBestFit and the offset
 * conversions must run after it. placer also does the angle-based offset maths and line routing.
 * The pie rectangle always comes from the owning PieSeries' delegate.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;
import app.richtext.Polyline;

/** a data-point label placed around a pie */
public class PieDataLabel extends DataPointLabel {

	/** the angle and datalabel management for this label */
	private LocaleCache placer = new LocaleCache(this);

	/** the point on the pie that this label refers to */
	int pointX, pointY;

	/** when set, best-fit layout is skipped and the polyline starts at the point */
	boolean adjacent = false;


	public PieDataLabel(ChartView ownr, DataPointInfo pointInfo) {
		super(ownr, pointInfo);
	}


/**************** CLASS PieDataLabel ****************/

	public double getAngle() {
		return placer.m_dAngle;
	}

	public int getOffset(DeviceContext ctx) {
		int iY = 0;
		if (isBopBarSeries()) {
			m_painter.selectFontForLayout(ctx, getLabel());
			iY = ctx.getTextHeight();
			// Only bar-of-pie style groups get an offset, the label's text height; heights below
			// m_iX144 + m_iX36 are replaced by m_iX72, and every other group gets 0.
			if (iY < (m_painter.m_iX144 + m_painter.m_iX36))
				iY = m_painter.m_iX72;
		}
		return iY;
	}

	public int getPointX() {
		return pointX;
	}

	public int getPointY() {
		return pointY;
	}

	/** apply the model2View offset to the Location */
	public void model2ViewXYOffset(Location location) {
		Frame2 rect = getPieRect();
		placer.model2ViewXYOffset(location, rect.midX(), rect.midY(), rect.width);
	}

	/** apply the view2Model offset to the Location */
	public void view2ModelXYOffset(Location location) {
		Frame2 rect = getPieRect();
		placer.view2ModelXYOffset(location, rect.midX(), rect.midY(), rect.width);
	}

	public void layout4PieBestFit(Frame2 rect, boolean fNearLine) {
		if (!adjacent) {
			// The radius is half the width plus one fifteenth of it; for a width of 300 that is
			// 150 + 20 = 170.
			int iXZ = rect.halfWidth() + rect.width / 15;
			x = (int)(rect.midX() + ShapeGeometry.getAdjacent(iXZ, placer.m_dAngle) + 0.5);
			y = (int)(rect.midY() + ShapeGeometry.getOpposite(iXZ, placer.m_dAngle) + 0.5) - halfHeight();
			// Away from the line, the label shifts left by its own width so that it ends at the
			// computed x.
			if (!fNearLine)
				x -= width;
			view2Model(false);
		}
	}

	public void reset(Frame2 rect) {
		int nSize = rect.halfWidth();
		int x = rect.midX();
		int y = rect.midY();
		ShapeGeometry.positionOutside(this, x, y, pointX, pointY, nSize, placer.m_dAngle);
		if (isAutoLocation()) {
			placer.layoutAuto(getCurrentPosition(), x, y, pointX, pointY);
			view2Model(false);
		} else
			model2View();
		layoutLine(pointX, pointY);
	}

	public void layout4Pie(DeviceContext ctx, Frame2 rect, double dAngle) {
		if (isVisible()) {
			int nSize = rect.halfWidth();
			int x = rect.midX();
			int y = rect.midY();
			// The cast truncates toward zero, so adding 0.5 rounds non-negative coordinates to the
			// nearest pixel.
			pointX = (int)(x + ShapeGeometry.getAdjacent(nSize, dAngle) + 0.5);
			pointY = (int)(y + ShapeGeometry.getOpposite(nSize, dAngle) + 0.5);
			ShapeGeometry.positionOutside(this, x, y, pointX, pointY, nSize, dAngle);
			// The default centre is recorded after the outside placement but before any automatic
			// or manual adjustment.
			m_iDefaultX = midX();
			m_iDefaultY = midY();
			if (isAutoLocation()) {
				placer.layoutAuto(getCurrentPosition(), x, y, pointX, pointY);
				view2Model(false);
			} else
				model2View();
			layoutLine(pointX, pointY);
			// Angles of 270 and above are stored less 360, so 300 is kept as -60.
			placer.m_dAngle = (dAngle < 270.0)? dAngle: dAngle - 360.0;
		}
	}

	/** always invalidate after an on-screen drag */
	public boolean doInvalidateAfterOnScreenDrag() {
		return true;
	}

	void layoutInPolygon(DeviceContext ctx, Polygon cz) {
		if (isVisible()) {
			computeSize(ctx);
			// Two vertices are taken at 75% and 25% of the vertex list; with 8 points these are
			// indices 6 and 2.
			int xNearLine = cz.xpoints[75 * cz.npoints / 100];
			int yNearLine = cz.ypoints[75 * cz.npoints / 100];
			int xFarLine =  cz.xpoints[25 * cz.npoints / 100];
			int yFarLine =  cz.ypoints[25 * cz.npoints / 100];
			// The label centre is their integer midpoint, e.g. x values 10 and 15 give 1250 / 100
			// = 12. computeSize ran first so that halfWidth and halfHeight are current.
			int x = 50 * (xNearLine + xFarLine) / 100;
			int y = 50 * (yNearLine + yFarLine) / 100;
			this.x = x - halfWidth();
			this.y = y - halfHeight();
			m_iDefaultX = midX();
			m_iDefaultY = midY();
			if (isAutoLocation())
				view2Model(false);
			else
				model2View();
			layoutLine(x, y);
		}
	}

	public void layoutLine4BestFit(boolean fNearLine) {
		placer.layoutLine4BestFit(pointX, pointY, fNearLine);
	}

	public void layoutLine4Stacked(boolean fNearLine, int iLevel, int iStack, Polyline polyline) {
		placer.layoutLine4Stacked(pointX, pointY, fNearLine, iLevel, iStack, ((PieSeries)m_dataPointInfo.m_seriesInfo).pieDelegate, polyline);
	}

	public void layoutLine(int x, int y) {
		super.layoutLine(x, y);
		// For adjacent labels, the first segment collapses onto the point when the label sits left
		// of it or is placed automatically. Other labels route the line with the pie centre and
		// width.
		if (adjacent) {
			if (isPolyline())
				if (midX() < x || isAutoLocation())
					m_polyline.setFirstSegment(x, y, x, y);
		} else {
			Frame2 rect = getPieRect();
			placer.layoutLine(x, y, rect.midX(), rect.midY(), rect.width, rect.width);
		}
	}

	/**
	 * The cast requires the series info to be a PieSeries.
	 */
	private Frame2 getPieRect() {
		return ((PieSeries)getSeriesInfo()).pieDelegate.m_rect;
	}

	private boolean isBopBarSeries() {
		return getSeriesInfo().getPlotGroup().getType() == 10
			&& getSeriesInfo().getPlotGroup().isBOPPOPTypeBar();
	}
}
