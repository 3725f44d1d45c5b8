/*
 * Computes and paints the stock-chart extras for the line series drawn against one axis layout:
 * drop lines, high-low lines, and up and down open-close bars. updateVisibility must run first. It
 * collects those series into points, reads the line and bar formats from the first series' chart
 * group, and sets the three flags. paintStockLines then fills one segment or rectangle per
 * division. paint clips to the plot bounds and draws or selects each shown set through the
 * selection objects.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import sheet.core.ObjectArray;

class StockPainter {
	private AxisLayoutBase plot;
	private SegmentSelection dropLines;
	private SegmentSelection highLowLines;
	private RectangleSelection upBars;
	private RectangleSelection downBars;
	private boolean hasDropLines;
	private boolean hasHighLow;
	private boolean hasOpenClose;
	private ObjectArray points;

	StockPainter(AxisLayoutBase plot) {
		this.plot = plot;
		this.points = new ObjectArray(LineSeries.class);
		this.dropLines = new SegmentSelection(plot.m_painter,
				1073741839, (short) 16, true, false);
		this.highLowLines = new SegmentSelection(plot.m_painter,
				1073741841, (short) 14, true, false);
		this.upBars = new RectangleSelection(this, (short) 17);
		this.downBars = new RectangleSelection(this, (short) 18);
	}
	
	void paint(DeviceContext dc, SelectionHandler sel) {
		if (hasBars()) {
			applyClip(dc);
			if(hasDropLines)
				this.dropLines.hitTest(dc, sel);
			if(hasHighLow)
				this.highLowLines.hitTest(dc, sel);
			if(hasOpenClose) {
				this.upBars.drawOrSelect(dc, sel);
				this.downBars.drawOrSelect(dc, sel);
			}
			restoreClipState(dc);
		}
	}	
	
	ChartView getPainter() {
		return this.plot.m_painter;
	}

	BarChartGroup getChartGroup() {
		return getFirstPointGroup().getPlotGroup();
	}
	
	void updateVisibility() {
		// All flags are cleared first, so a set whose format turned invisible since the last call
		// is dropped.
		this.hasOpenClose = this.hasHighLow = this.hasDropLines = false;
		if(this.plot.m_axis.doStockOptions()) {
			collectPoints();
			int iNumGroup = getGroupCount();
			if(iNumGroup > 0) {
				BarChartGroup axisGroup = getChartGroup();
				LineFormat dropLines = axisGroup.getStockDropLines();
				LineFormat highLowLines = axisGroup.getStockHighLowLines();
				ChartFormat upBar = axisGroup.getStockUpBars();
				ChartFormat downBar = axisGroup.getStockDownBars();
				this.dropLines.setLineFormat(dropLines);
				this.highLowLines.setLineFormat(highLowLines);
				this.upBars.setParent(upBar);
				this.downBars.setParent(downBar);
				int divCount = getDivisionCount();
				if(dropLines.isVisible()) {
					this.dropLines.setSegmentCount(divCount);
					this.hasDropLines = true;
				}
				// High-low lines and open-close bars need at least two series, while drop lines
				// need only one.
				if(iNumGroup > 1) {
					if(highLowLines.isVisible()) {
						this.highLowLines.setSegmentCount(divCount);
						this.hasHighLow = true;
					} 
					this.hasOpenClose = axisGroup.isStockOpenCloseBarsVisible();
				}
			}
		}
		if(!this.hasDropLines)
			this.dropLines.clear();
		if(!this.hasHighLow)
			this.highLowLines.clear();
		if(!this.hasOpenClose) {
			this.upBars.clear();
			this.downBars.clear();
		}
		// With nothing to draw, the collected series are released as well.
		if(!hasBars())
			this.points.clear();
	}
	
	void paintStockLines(DeviceContext dc) {
		if (hasBars()) {
			if (this.hasOpenClose) {
				this.upBars.reset();
				this.downBars.reset();
			}
			
			int divCount = getDivisionCount();
			int originPos = this.plot.getPointOfIntersection();				
			for (int iDiv = 0; iDiv < divCount; ++iDiv) {
				int lowSize;
				int highSize;
				int openSize = -1;
				int closeSize = -1;
				boolean initSize = true;
				// If no series defines a value in this division, low and high stay at the origin
				// and open and close stay -1, so no bar is added.
				lowSize = highSize = originPos;
				int iGroupCount = getGroupCount();
				// The first defined value is the open, the last defined one is the close, and the
				// extremes give low and high. For example, values 50, -1, 30, 70 give open 50,
				// close 70, low 30 and high 70.
				for (int iGroup = 0; iGroup < iGroupCount; ++iGroup) {
					int size = getPointSize(iGroup, iDiv);
					if (size != -1) {
						closeSize = size;
						if(initSize) {
							initSize = false;
							openSize = closeSize;
							lowSize = highSize = closeSize;
						} else {
							lowSize = Math.min(lowSize, closeSize);
							highSize = Math.max(highSize, closeSize);
						}
					}
					// Not defined values are omitted from the calculation
				}

				int vPos = getValuePosition(iDiv);
				if(this.hasDropLines) {
					int lowValue = Math.min(lowSize, highSize);
					int highValue = Math.max(lowSize, highSize);
					// Drop lines always reach the axis intersection; for example, low 30, high 70
					// and origin 100 give a segment from 30 to 100.
					lowValue = Math.min(lowValue, originPos);
					highValue = Math.max(highValue, originPos);
					this.dropLines.setSegment(iDiv, vPos, lowValue, vPos, highValue);
				}
				if(this.hasHighLow) {
					this.highLowLines.setSegment(iDiv, vPos, lowSize, vPos, highSize);
				}
				if(this.hasOpenClose && openSize != -1 && closeSize != -1) {
					double width = getBarWidth(dc, iDiv);
					// The bar is centred on the division; for example, vPos 100 with width 20
					// gives x = 90.
					int x = (int)(vPos -  width/2.0d);
					int height = Math.abs(closeSize - openSize);
					// The height is taken before the swap, and the swap only reverses which bar
					// set the comparison below chooses.
					if(this.plot.m_bReversed) {
						int temp = openSize;
						openSize = closeSize;
						closeSize = temp;
					}
					Frame2 bounds;
					// When openSize exceeds closeSize the rectangle goes to upBars starting at
					// closeSize; otherwise it goes to downBars starting at openSize.
					if(openSize > closeSize) {
						bounds = this.upBars.addRect(x, closeSize, (int)width, height);
					} else {
						bounds = this.downBars.addRect(x, openSize, (int)width, height);
					}
					Frame2 plotRect = getPlotBounds();
					// Any part of the bar left of the plot is removed with moveX, and any overhang
					// past the plot's right edge is cut from the width.
					int delta = plotRect.x - bounds.x;
					if(delta > 0) {
						bounds.moveX(delta);
					}
					delta = (bounds.right() - plotRect.right()) + 1;
					if(delta > 0) {
						bounds.width -= delta;
					}
				}
			}
		}
	}
	
	private void collectPoints() {
		// Series are re-collected on every update, so changes to the series list or axis
		// assignments take effect.
		this.points.setSize(0, false);
		MultiAxisSeriesGroup seriesGroup = getSeriesGroup();
		int iNum = seriesGroup.getSize();
		for (int i = 0; i < iNum; i++) {
			SeriesOverlays seriesInfo = seriesGroup.getSeriesInfo2(i);
			Series series = seriesInfo.m_series;
			// type 1: line series
			if (series.getType() == 1) {
				// Only series scaled against this axis layout are included, so each axis gets its
				// own stock lines.
				if(seriesGroup.getSubScaleFor(series) == this.plot)
					this.points.add(seriesInfo);
			}
		}
	}
	
	private AxisGroup getAxisGroup() {
		return this.plot.owner2;
	}
	
	private Frame2 getPlotBounds() {
		return getAxisGroup().bounds;
	}
	
	private MultiAxisSeriesGroup getSeriesGroup() {
		return this.plot.getAxisGroup();
	}

	private AxisLayoutBase getPrimaryAxis() {
		return getAxisGroup().primaryAxis;
	}

	private LineSeries getFirstPointGroup() {
		return getPointGroup(0);
	}
	
	private int getDivisionCount() {
		// On a value axis, divisions are the first series' points; otherwise they are the primary
		// axis's category count.
		return (isValueAxis()) ? getFirstPointGroup().getSize() : getPrimaryAxis().m_scale.getValueCount();
	}
	
	private double getBarWidth(DeviceContext dc, int divIndex) {
		// On a category axis the gap ratio is a percentage of the bar width; for example, division
		// length 60 with gap 50 gives 60/1.5 = 40.
		return (isValueAxis()) ? getPainter().m_iX144 : getPrimaryAxis().getLengthOfDivision(divIndex) / (1.0d + (getChartGroup().getXGapRatio() / 100.0d));
	}
	
	private int getGroupCount() {
		return this.points.getSize();
	}
	
	private LineSeries getPointGroup(int groupIndex) {
		return (LineSeries)this.points.getObject(groupIndex);
	}
	
	private int getValuePosition(int divIndex) {
		return (isValueAxis()) ? getFirstPointGroup().getMidXOfPoint(divIndex) : getPrimaryAxis().getPointOfValue(divIndex, false);
	}
	
	private int getPointSize(int groupIndex, int divIndex) {
		return (isValueAxis()) ? getPointGroup(groupIndex).getMidYOfPoint(divIndex) : getPointGroup(groupIndex).getMidYForCategory(divIndex);
	}
	
	private boolean hasBars() {
		return this.hasDropLines || this.hasHighLow || this.hasOpenClose;
	}
	
	private boolean isValueAxis() {
		return getPrimaryAxis().m_axis.isValueScale();
	}
    
    private void restoreClipState(DeviceContext dc) {
		// A null device context skips clipping, matching applyClip.
		if(dc != null)
			dc.restoreClip();
	}

	private void applyClip(DeviceContext dc) {
		if(dc != null) {
			dc.saveClip();
			dc.clip(getPlotBounds());
		}
	}
}
