/*
 * Lays out and draws one pie series, with one PositionedBounds slice per data point, resized to
 * the point count by init. layout sizes the labels through the PieDelegate and asks the plot's
 * PieTiler for the tile rectangle. layoutPie then turns each value into a start and sweep angle,
 * builds the wedge and places its label. The same slices serve drawing, hit tests, selection
 * regions and the plot paint rectangle. The device context is stored in a field only while
 * layoutPie runs, and relayoutLabels reads that field.
 */
package chart;

import sheet.core.ObjectArray2;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;
import app.richtext.Region;
import numerics.MathUtil;

class PieSeries extends SeriesInfo {
	PieDelegate pieDelegate;
	/**
	 * Holds slice geometry, not labels; index k is the slice for data point k.
	 */
	private ObjectArray2 labelList;
	private DeviceContext deviceContext;

	PieSeries(ChartView view, boolean bPaint) {
		super(view);
		labelList = new ObjectArray2(PositionedBounds.class);
		pieDelegate = new PieDelegate(this, bPaint);
	}

	PieSeries(ChartView view) {
		this(view, true);
	}

	public void add2PlotPaintRect(Frame2 rect) {
		super.add2PlotPaintRect(rect);
		// Each slice's bounds grow by m_iX18 on every side only while added to rect, then shrink
		// back by the same amount.
		for (int i = getSize(); i-- > 0;) {
			PositionedBounds slice = getSlice(i);
			Frame2 bounds = slice.getBounds();
			bounds.grow(m_painter.m_iX18, m_painter.m_iX18);
			rect.add(bounds);
			bounds.grow(-m_painter.m_iX18, -m_painter.m_iX18);
		}

	}

	/**
	 * Only series of type 6 are handled here.
	 */
	public boolean checkType(Series chartseries) {
		return chartseries.getType() == 6;
	}

	public DataPointLabel createDataPointLabelInfo(DataPointInfo pointInfo) {
		return new PieDataLabel(m_painter, pointInfo);
	}

	public void draw(DeviceContext dc) {
		for (int i = 0; i < getSize(); i++) {
			SeriesPoint point = getDataPoint(i);
			ChartFormat backdrop = point.getBackDrop();
			dc.setPen(backdrop.getLineStyle());
			setFillForPoint(dc, point);
			// Bar-style plot groups draw each slice as a plain polygon; others use the pie-slice
			// drawing.
			if (isBarType())
				ChartView.drawPolygon(dc, (Polygon) getSlice(i));
			else
				ChartView.drawPieSlice(dc, getSlice(i));
		}

	}

	public Polygon getDataPointPolygon(int i) {
		return getSlice(i);
	}

	public PieDelegate getPieDelegate() {
		return pieDelegate;
	}

	public void init(Series model) {
		init(model, true);
	}

	public void init(Series model, boolean bPaint) {
		super.init(model, bPaint);
		pieDelegate.init(bPaint);
		// Runs after super.init so getSize reflects the new model; added slots get fresh
		// PositionedBounds.
		resizeSlices(labelList, getSize());
	}

	public boolean isPaintable() {
		return pieDelegate.isPaintable();
	}

	public void layout(DeviceContext dc) {
		pieDelegate.sizeLabels(dc);
		PieTiler tiler = getPieTile();
		tiler.getTile(pieDelegate, dc);
		layoutPie(dc, true);
	}

	/**
	 * Uses the device context stored by layoutPie; outside that method the field is null.
	 */
	public void relayoutLabels() {
		for (int i = 0; i < getSize(); i++) {
			PieDataLabel label = getLabelInfo(i);
			PositionedBounds slice = getSlice(i);
			double angle = label.getAngle();
			layoutLabel(deviceContext, label, slice, angle);
		}

	}

	protected boolean isBarType() {
		return getPlotGroup().isBOPPOPTypeBar();
	}

	/**
	 * Only the first slice containing the point is compared with the selection.
	 */
	void selectAt(SelectionHandler handler) {
		for (int i = 0; i < getSize(); i++) {
			PositionedBounds slice = getSlice(i);
			if (slice.contains(handler.m_x, handler.m_y)) {
				DataPointInfo pointInfo = getPointInfo(i);
				compareGUISelection(handler, pointInfo);
				break;
			}
		}
	}

	PieTiler getPieTile() {
		return ((CompositePlot) getPlotInfo()).layoutManager;
	}

	PieDataLabel getLabelInfo(int i) {
		return (PieDataLabel) getPointLabelInfo(i);
	}

	PositionedBounds getSlice(int i) {
		return (PositionedBounds) labelList.getObject(i);
	}

	void resizeSlices(ObjectArray2 slices, int size) {
		int oldSize = slices.getSize();
		if (oldSize != size) {
			slices.setSize(size, true);
			for (int k = oldSize; k < size; k++)
				slices.setObject(k, new PositionedBounds());
		}
	}

	@Override
	void saveAndClip(DeviceContext dc) {
	}

	void layoutLabel(DeviceContext dc, PieDataLabel label, PositionedBounds slice,
			double angle) {
		label.layout4Pie(dc, slice.rect, angle);
	}

	void layoutPie(DeviceContext dc, boolean useLogs) {
		Plot plot = getPlot();
		double angle = getStartAngleForLayout();
		int plotExplosion = plot.getExplosionForLayout();
		DataPointList plotvalues = getPlotValues(useLogs);
		Frame2 rectangle = pieDelegate.m_rect;
		// The centre comes from the delegate rectangle, and both axes are set to its half-width.
		pieDelegate.m_centerX = rectangle.midX();
		pieDelegate.m_centerY = rectangle.midY();
		pieDelegate.m_majorAxis = pieDelegate.m_minorAxis = rectangle
				.halfWidth();
		double total = pieDelegate.m_dAbsoluteSeriesYValueTotal;
		boolean stacked = false;
		// The pie counts as stacked when the first label's current position is 11; an empty series
		// is never stacked.
		if (getSize() > 0) {
			PieDataLabel firstLabel = getLabelInfo(0);
			stacked = firstLabel.getCurrentPosition() == 11;
		}
		int maxExplosion = 0;
		// The largest point explosion is gathered only when labels are stacked, the plot has
		// several tiles, or text may not overlap; otherwise it stays 0.
		if (stacked || !getPieTile().isSingleTile()
				|| !getChart().getExtendedFeatures().isAllowTextIntersect()) {
			for (int j = 0; j < getSize(); j++)
				maxExplosion = MathUtil.max(maxExplosion, getDataPoint(j)
						.getExplosionForLayout());
		}
		deviceContext = dc;
		for (int k = 0; k < getSize(); k++) {
			// Sweep is the point's share of 360 degrees: values 1 and 3 with total 4 give 90 and
			// 270, each slice starting where the last ended. A non-positive total gives every
			// slice a full 360.
			double sweep;
			if (total > 0.0D)
				sweep = 360D * (plotvalues.getValue(k).getYValue() / total);
			else
				sweep = 360D;
			PositionedBounds slice = getSlice(k);
			int pointExplosion = getDataPoint(k).getExplosionForLayout();
			slice.startAngle = angle;
			slice.sweepAngle = sweep;
			slice.rect.copy(rectangle);
			wedgeSliceDefault(slice, plotExplosion, pointExplosion, maxExplosion);
			PieDataLabel label = getLabelInfo(k);
			// The label goes at the slice's middle angle, e.g. start 90 and sweep 270 give 225.
			layoutLabel(dc, label, slice, angle + sweep / 2D);
			if (stacked)
				pieDelegate.checkPrevAndNextLabels(label, k, false, false);
			else {
				boolean moveAway;
				// Labels not at position 9, or on an exploded slice or plot, are checked against
				// their neighbours with moveAway set.
				if (label.getCurrentPosition() != 9
						|| pointExplosion > 0 || plotExplosion > 0) {
					moveAway = true;
				} else {
					moveAway = false;
				}
				pieDelegate.checkPrevAndNextLabels(label, k, moveAway);
			}
			angle += sweep;
		}

		// Once all slices are placed, labels are adjusted together: stacked ones against the
		// tiler's original plot rectangle, others by best fit.
		if (stacked)
			pieDelegate.adjustLabels4Stacked(getPieTile()
					.getOriginalPlotRectangle(), dc);
		else
			pieDelegate.adjustLabels4BestFit();
		deviceContext = null;
	}

	@Override
	void restoreClip(DeviceContext dc) {
	}

	/**
	 * plotExplosion is the plot explosion, pointExplosion the point explosion, inset an extra
	 * inset and maxExplosion the largest explosion, all in percent of the half-width.
	 */
	void wedgeSlice(PositionedBounds slice, int plotExplosion, int pointExplosion, int inset,
			int maxExplosion, boolean moveOut, boolean fillIn) {
		int oldMidX = 0;
		int oldMidY = 0;
		boolean ownExplosion = false;
		Frame2 rectangle = slice.rect;
		double startAngle = slice.startAngle;
		double sweepAngle = slice.sweepAngle;
		if (plotExplosion > 0 || pointExplosion > 0 || maxExplosion > 0) {
			oldMidX = rectangle.midX();
			oldMidY = rectangle.midY();
			// A point has its own explosion when it sets one (not -1) differing from the plot's;
			// with a plot explosion of 1000 it counts only when smaller.
			ownExplosion = pointExplosion > -1 && pointExplosion != plotExplosion;
			int halfWidth = rectangle.halfWidth();
			if (plotExplosion == 1000 && pointExplosion > -1)
				ownExplosion = pointExplosion < plotExplosion;
			// Shrinks the pie so the exploded slice still fits; e.g. plotExplosion = 25 with half-width
			// 100 gives 25*100/125 = 20 pixels per side.
			int shift = (plotExplosion * halfWidth) / (plotExplosion + 100);
			if (!ownExplosion || plotExplosion != 0)
				rectangle.grow(-shift, -shift);
			// When only points explode, the pie shrinks by the largest point explosion instead,
			// and only slices with their own explosion still move out.
			if (maxExplosion != 0 && plotExplosion == 0) {
				shift = (maxExplosion * halfWidth) / (maxExplosion + 100);
				rectangle.grow(-shift, -shift);
				moveOut = moveOut && (ownExplosion || plotExplosion > 0);
			}
			// Own explosion: halfWidth * point / 100 when the maximum is 0 (100 and 20 give 20),
			// else point * halfWidth / (point + 100) (100 and 25 give 20). Other slices move by
			// the last shrink shift.
			if (moveOut) {
				if (ownExplosion)
					if (maxExplosion == 0)
						shift = (halfWidth * pointExplosion) / 100;
					else
						shift = (pointExplosion * halfWidth) / (pointExplosion + 100);
				// move the slice outwards along its middle angle
				double midAngle = startAngle + sweepAngle / 2D;
				// Adding 0.5 before the int cast rounds positive offsets to the nearest pixel;
				// negative ones move toward zero, e.g. -2.7 becomes -2.
				int dx = (int) ((shift * MathUtil.cos(midAngle)) + 0.5D);
				int dy = (int) ((shift * MathUtil.sin(midAngle)) + 0.5D);
				rectangle.translate(dx, dy);
			}
		}
		rectangle.grow(-inset, -inset);
		ShapeGeometry.wedge(slice, rectangle, startAngle, sweepAngle, fillIn);
		// For an exploded slice, the slope of the centre's move goes to checkWedgeBounds; when it
		// returns true the wedge is rebuilt from the possibly changed rectangle.
		if (ownExplosion) {
			double slope = ((double) (oldMidY - rectangle.midY()) / (double) (oldMidX - rectangle
					.midX()));
			if (m_painter.checkWedgeBounds(slope, slice.getBounds(), rectangle))
				ShapeGeometry.wedge(slice, rectangle, startAngle, sweepAngle, fillIn);
		}
	}

	/**
	 * No extra inset, slices moved out and filled in.
	 */
	void wedgeSliceDefault(PositionedBounds slice, int plotExplosion, int pointExplosion, int maxExplosion) {
		wedgeSlice(slice, plotExplosion, pointExplosion, 0, maxExplosion, true, true);
	}

	public SelectionDraggable createSelectionDraggable(SelectionTool tool,
			DataPointInfo pointInfo) {
		return new PieExplosionDrag(tool, pointInfo);
	}

	public void getSelectionRgn(Region region) {
		for (int i = getSize(); i-- > 0;)
			SelectionHandler.getSelRgn4MidPieSlice(region,
					getDataPointPolygon(i));
	}

	public void getSelectionRgn4DataPoint(Region region, int i) {
		SelectionHandler.getSelRgn4PieSlice(region, getDataPointPolygon(i));
	}

	/**
	 * Dragging a point's explosion is allowed on a single-tile pie, otherwise only when the plot
	 * itself has no explosion.
	 */
	public boolean isDataPointSelectionDraggable() {
		if (getPieTile().isSingleTile())
			return true;
		return getPlot().getExplosionForLayout() == 0;
	}

}
