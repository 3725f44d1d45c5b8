/*
 * Lays out and draws one ring of a doughnut chart as a variant of a pie series. Layout works out a
 * ring thickness that all series share. Each slice becomes a polygon with an outer arc and an
 * inner arc, and drawing and selection walk those polygons. Only series of type 7 are accepted,
 * and only the series at the last layout index allows its data points to be dragged.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;
import app.richtext.Region;
import numerics.MathUtil;

class DoughnutSeries extends PieSeries
{

	private int sliceWidth;

	DoughnutSeries(ChartView chartDraw)
	{
		super(chartDraw);
	}

	@Override
	public boolean checkType(Series series)
	{
		return series.getType() == 7;
	}

	@Override
	public void draw(DeviceContext dc)
	{
		for(int j = 0; j < getSize(); j++)
		{
			SeriesPoint seriesPoint = getDataPoint(j);
			seriesPoint.getBackDrop();
			dc.setPen(seriesPoint.getBackDrop().getLineStyle());
			setFillForPoint(dc, seriesPoint);
			ChartView.drawPolygon(dc, getSlice(j));
		}

	}

	@Override
	public void layout(DeviceContext dc)
	{
		Plot plot = getPlot();
		BarChartGroup dataGroup = getPlotGroup();
		PieTiler pieTiler = getPieTile();
		pieTiler.getSingleTile(pieDelegate);
		Frame2 rect = pieDelegate.m_rect;
		int explosion = plot.getExplosionForLayout();
		// This removes the explosion's share of the half width. For example, half width 200 and
		// explosion 25 give 200 - 25*200/125 = 160.
		int halfHeightToUse = rect.halfWidth() - (explosion * rect.halfWidth()) / (explosion + 100);
		// This takes away the hole. With a doughnut percent of 50, 160 becomes 80.
		int singleTileDrawWidth = halfHeightToUse - (halfHeightToUse * dataGroup.getDoughnutPercent()) / 100;
		int seriesTileCount = pieTiler.getSeriesInfoCount();
		// All rings split the band equally, so 80 spread over 4 series gives 20 per ring.
		sliceWidth = singleTileDrawWidth / seriesTileCount;
		layoutPie(dc, true);
	}

	@Override
	void layoutLabel(DeviceContext dc, PieDataLabel label, PositionedBounds slice, double angle)
	{
		label.layoutInPolygon(dc, slice);
	}

	@Override
	void wedgeSliceDefault(PositionedBounds slice, int plotExplosion, int pointExplosion, int maxExplosion)
	{
		int seriesCount = getPieTile().getSeriesInfoCount();
		// The inset from the outer edge drops by one ring per layout index. With 4 series and
		// width 20, index 0 gets 80 - 20 = 60 and index 3 gets 0.
		wedgeSlice(slice, plotExplosion, pointExplosion, seriesCount * sliceWidth - (getLayoutIndex() + 1) * sliceWidth, 0, isLastLayoutIndex(), false);
		Frame2 rect = slice.rect;
		int radius = rect.halfWidth();
		int midX = rect.midX();
		int midY = rect.midY();
		// The angle step gets smaller as the radius grows and is clamped to 3..12. A radius of 50
		// gives 7, and a radius of 100 or more gives 3.
		int step = MathUtil.max(3, MathUtil.min(12, 12 - radius / 10));
		// The inner radius lies one ring width inside the slice's outer half width.
		radius = rect.halfWidth() - sliceWidth;
		double startAngle = slice.startAngle;
		double sweepAngle = slice.sweepAngle;
		int offset = 0;
		double finishAngle;
		// Trace the inner edge of the ring back from the end of the slice to its start.
		do
		{
			finishAngle = (startAngle + sweepAngle) - offset;
			// The clamp makes the last point land exactly on startAngle. For example, start 0,
			// sweep 20 and step 7 give 20, 13, 6 and 0, then the loop stops.
			finishAngle = Math.max(finishAngle, startAngle);
			int x = (int)((double)midX + (double)radius * MathUtil.cos(finishAngle) + 0.5D);
			int y = (int)((double)midY + (double)radius * MathUtil.sin(finishAngle) + 0.5D);
			slice.addPoint(x, y);
			offset += step;
		} while(finishAngle > startAngle);
	}

	@Override
	public void getSelectionRgn(Region regionFloat)
	{
		int i = getSize();
		while(i-- > 0)
			SelectionHandler.addPolygonAnchor(regionFloat, getSlice(i));
	}

	@Override
	public void getSelectionRgn4DataPoint(Region regionFloat, int pointIndex)
	{
		Polygon polygon = getSlice(pointIndex);
		// The handles are the polygon's first and last points plus the two points around its
		// middle. With 10 points these are indices 0, 9, 5 and 4.
		SelectionHandler.addPoint(regionFloat, polygon.xpoints[0], polygon.ypoints[0]);
		SelectionHandler.addPoint(regionFloat, polygon.xpoints[polygon.npoints - 1], polygon.ypoints[polygon.npoints - 1]);
		SelectionHandler.addPoint(regionFloat, polygon.xpoints[polygon.npoints / 2], polygon.ypoints[polygon.npoints / 2]);
		SelectionHandler.addPoint(regionFloat, polygon.xpoints[polygon.npoints / 2 - 1], polygon.ypoints[polygon.npoints / 2 - 1]);
		SelectionHandler.addPolygonAnchor(regionFloat, polygon);
	}

	@Override
	public boolean isDataPointSelectionDraggable()
	{
		return isLastLayoutIndex();
	}

}
