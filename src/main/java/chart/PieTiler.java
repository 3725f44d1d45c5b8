package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;

/**
 * A helper class for laying out pie charts.
 */
public class PieTiler
{
	private double maxSeriesTotal;
	private PlotSeries chart;
	private Frame2 originalPlotRectangle;
	private int tileRows;
	private int tileColumns;
	private short cachedLabelPosition = -1;

	/**
	 * Returns a tiler for the given chart.
	 */
	public PieTiler(PlotSeries chart)
	{
		this.chart = chart;
		originalPlotRectangle = new Frame2();
	}
	
	public void checkSquareRect(Frame2 rect)
	{
		if (chart.getChartType() == 6 ||
			 chart.getChartType() == 7) {
			if (!getPlotArea().do3Dimensional())
				ChartView.makeSquare(rect);
		}
	}
	
	public PieDelegate getPieSeriesInfoDelegate(int index)
	{
		return chart.getSeriesInfo(index).getPieDelegate();
	}

	public int getSeriesInfoCount()
	{
		return chart.getSize();
	}

	/**
	 * Set the bounds of the given pie to be the plot area of this chart.
	 */
	public void getSingleTile(PieDelegate pieInfo)
	{
		// The pie's own rectangle is overwritten; width and height are one less so the right and
		// bottom edges fall inside the plot.
		Frame2 rect = pieInfo.m_rect;
		applyBopPopLayout();
		rect.setBounds(chart.x, chart.y, chart.width - 1, chart.height - 1);
		checkSquareRect(rect);
	}

	/**
	 * Sets the bounds of the plot area for the given pie.
	 */
	public void getTile(PieDelegate pieInfo, DeviceContext gc)
	{
		ChartView painter = getPainter();
		if (isSingleTile()) {
			if (painter.m_bAutoLayout) {
				layoutSingleTile();
				if (chart.getPrimaryPlotGroup().doFixedPieWidth()) {
					int width = gc.twips2DeviceX(chart.getPrimaryPlotGroup().getFixedPieWidth());
					// A fixed pie width can only shrink the plot: growBy is applied only when
					// negative. For example, width 300 and chart width 400 give growBy -50 on each
					// side.
					int growBy = (width - chart.width) / 2;
					if (growBy < 0)
						chart.grow(growBy, growBy);
				}
				else
					shrinkForLabels(pieInfo, chart, gc);
			}
			getSingleTile(pieInfo);
		}
		else {
			// Tiled pie
			Frame2 rect = pieInfo.m_rect;
			int xMargin = painter.m_iX144;
			int yMargin = painter.m_iY144;
			// The margin is removed and then added back to the size, so that n tiles plus n
			// margins fill the area exactly. chart is restored at 361.
			chart.grow(-xMargin, -yMargin);
			int layoutIndex = pieInfo.getLayoutIndex();
			int primaryWidth = chart.width;
			int primaryHeight = chart.height;
			primaryWidth += xMargin;
			primaryHeight += yMargin;
			int width = primaryWidth / tileColumns;
			int height = primaryHeight / tileRows;
			// The names are swapped: colIndex holds the row number and rowIndex the column. For
			// example, index 5 with 3 columns gives row 1, column 2.
			int colIndex = layoutIndex / tileColumns;
			int rowIndex = layoutIndex - (tileColumns * colIndex);
			rect.x = chart.x + (width * rowIndex);
			rect.y = chart.y + (height * colIndex);
			rect.width = width - xMargin;
			rect.height = height - yMargin;
			int seriesCount = getSeriesInfoCount();
			if ((colIndex + 1 == tileRows) && (seriesCount % tileColumns != 0)) {
				// center the last row
				int numExtraCols = ((colIndex + 1) * tileColumns) - seriesCount;
				rect.x += numExtraCols * width / 2;
			}
			checkSquareRect(rect);
			chart.grow(xMargin, yMargin);
			shrinkForLabels(pieInfo, rect, gc);
			if (getPlotArea().getPrimaryPlotGroup().isPieWeighting()) {
				// If the pie chart has weighting, the outer boundary of the plot
				// area reflects the appropriate size of the total pie area. Therefore,
				// make the plot area smaller in proportion to its total value in relation
				// to the max total value.
				double relativeSize = pieInfo.m_dAbsoluteSeriesYValueTotal / maxSeriesTotal;
				double widthDiff = rect.width - (relativeSize * rect.width);
				int growSize = (int)(widthDiff / 2);
				rect.grow(-growSize, -growSize);
			}
		}
	}

	public void init()
	{
		maxSeriesTotal = getMaxSeriesTotal();
		cachedLabelPosition = -1;
	}

	public boolean isPaintable()
	{
		ChartView painter = getPainter();
		int xMargin = painter.m_iX144;
		int yMargin = painter.m_iY144;
		// Tiles need known rows and columns, or else the plot must be wider and taller than twice
		// its margins.
		return maxSeriesTotal > 0 && (tileRows > 0 && tileColumns > 0 || (chart.width > xMargin * 2 && chart.height > yMargin * 2));
	}

	/**
	 * Saves the current plot rectangle and lays out a single pie in it.
	 */
	public void preLayoutAutoLast()
	{
		originalPlotRectangle.setBounds(chart);
		layoutSingleTile();
	}
	
	/**
	 * Layout the tiled view of this pie chart.
	 */
	public void tile()
	{
		if (isSingleTile()) {
			tileColumns = 1;
			tileRows = 1;
		}
		else {
			ChartView painter = getPainter();
			int xMargin = painter.m_iX144;
			int yMargin = painter.m_iY144;
			chart.grow(-xMargin, -yMargin);
			int seriesCount = getSeriesInfoCount();
			int maxEvenSize = 0;
			tileColumns = 0;
			tileRows = 0;
			int primaryWidth = chart.width;
			int primaryHeight = chart.height;
			primaryWidth += xMargin;
			primaryHeight += yMargin;
			// Tries every row count and keeps the grid with the largest square tile. Columns use
			// ceiling division, for example 5 pies in 2 rows give 3 columns. Ties keep the smaller
			// row count.
			for (int numberOfRows = 1; numberOfRows <= seriesCount; numberOfRows++) {
				int numberOfColumns = seriesCount / numberOfRows + ((seriesCount % numberOfRows > 0) ? 1 : 0);
				int evenWidth = primaryWidth / numberOfColumns;
				evenWidth -= xMargin;
				int evenHeight = primaryHeight / numberOfRows;
				evenHeight -= yMargin;
				int evenSize = evenWidth >= evenHeight ? evenHeight : evenWidth;
				if (maxEvenSize < evenSize) {
					maxEvenSize = evenSize;
					tileRows = numberOfRows;
					tileColumns = numberOfColumns;
				}
			}
			chart.grow(xMargin, yMargin);
		}
	}

	// Private methods.

	/**
	 * Shrink the rect's area so labels won't fall outside the plot area
	 */
	private void shrinkForLabels(PieDelegate pieInfo, Frame2 rect, DeviceContext gc)
	{
		int maxTextExcess = 0;
		int slices = pieInfo.getDataPointInfoCount();

		if (isFixedLabelPosition()) {
			for (int t = 0; t < slices; t++) {
				int labelExcess = 0;
				DataPointLabel label = pieInfo.series.getPointLabelInfo(t);
				if (label.isVisible() && label.isAutoLocation())
					labelExcess = label.width;
				maxTextExcess = Math.max(maxTextExcess, labelExcess);
			}
			// Negative values mean the pie is past its allowed room. The shrink is capped at the
			// maximum shrink percent of the width, and zero or above means nothing is done.
			int maxShrink = rect.y - originalPlotRectangle.y - chart.m_painter.m_iX144;
			int textShrink = rect.x - (originalPlotRectangle.x + maxTextExcess) - chart.m_painter.m_iX360;
			int shrinkSize = Math.max(Math.min(maxShrink, textShrink), (-rect.width * chart.getPrimaryPlotGroup().getMaxPieShrinkPercent() / 100));
			if (shrinkSize >= 0)
				return;
			if (chart.do3Dimensional())
				// In 3-D only the width shrinks
				rect.grow(shrinkSize, 0);
			else
				rect.grow(shrinkSize, shrinkSize);
		}
		else {
			boolean vertical = originalPlotRectangle.height > originalPlotRectangle.width;
			for (int t = 0; t < slices; t++) {
				DataPointLabel label = pieInfo.series.getPointLabelInfo(t);
				int labelExcess = 0;
				// Labels at positions 2 and 3 add no excess; the other visible labels reserve
				// their width or height along the longer side.
				if (label.isVisible() && label.getCurrentPosition() != 2 && label.getCurrentPosition() != 3) {
					if (label.isAutoLocation()) {
						labelExcess = vertical ? label.width : label.height;
						// for BOP/POP, increase labelExcess by half the label offset
						if (isBopPop())
							labelExcess += ((PieDataLabel)label).getOffset(gc) / 2;
					}
					else {
						labelExcess = vertical ? label.width : label.height;
					}
				}
				maxTextExcess = Math.max(maxTextExcess, labelExcess);
			}
			int shrinkSize = Math.min(maxTextExcess, (rect.width * chart.getPrimaryPlotGroup().getMaxPieShrinkPercent() / 100));
			if (chart.do3Dimensional())
				// In 3-D only the width shrinks
				rect.grow(-shrinkSize, 0);
			else
				rect.grow(-shrinkSize, -shrinkSize);
		}
	}

	/*
	 * Fits the plot area to the proportions of the BOP/POP group.
	 */
	private void applyBopPopLayout()
	{
		if (isBopPop() && chart.width > 0 && chart.height > 0) {
			BarChartGroup group = chart.getSeriesInfo(0).getPlotGroup();
			int gapWidth = group.getBOPPOPGapRatio();
			int overlap = group.getBOPPOPSizePercent();
			boolean twoD = group.isBOPPOPTypeBar();
			double gapWidthDenom = twoD ? 400.0 : 200.0;
			double overlapDenom = twoD ? 200.0 : 100.0;

			// The height that fits the full width at the group's gap and overlap ratios. If it is
			// too tall, the width is reduced instead, and only one axis is fitted.
			double h = chart.width / (1.0 + gapWidth / gapWidthDenom + overlap / overlapDenom);
			if (h > chart.height) {
				double w = chart.height * (1.0 + gapWidth / gapWidthDenom + overlap / overlapDenom);
				if (overlap > 100)
					w /= (double)overlap / 100;
				chart.grow(((int)w - chart.width)/2, 0);
			}
			else {
				double w = chart.width;
				if (overlap > 100) {
					h *= (double)overlap / 100;
					if (h > chart.height) {
						h = chart.height;
						w = chart.height / ((double)overlap / 100) * (1.0 + gapWidth / gapWidthDenom + overlap / overlapDenom);
					}
				}
				chart.grow(((int)w - chart.width)/2, ((int)h - chart.height)/2);
			}
		}
	}

	/**
	 * Resets the plot area to the original plot rectangle for a single pie.
	 */
	private void layoutSingleTile()
	{
		if (isSingleTile()) {
			chart.setBounds(originalPlotRectangle);
			if (!isFixedLabelPosition()) {
				// Shrink by 6% on each side unless labels are at a fixed position.
				int xMargin = chart.width * 6 / 100;
				int yMargin = chart.height * 6 / 100;                        
				chart.grow(-xMargin, -yMargin);
			}
			checkSquareRect(chart);
		}
	}

	/**
	 * Returns the maximum absolute total of the y values across the pies.
	 * Used with pie weighting.
	 */
	private double getMaxSeriesTotal()
	{
		// With no series the result stays infinite and is turned into 0, which makes isPaintable
		// false.
		double max = Double.NEGATIVE_INFINITY;
		int seriesInfoCount = getSeriesInfoCount();
		for (int i = 0; i < seriesInfoCount; i++)
			max = Math.max(getPieSeriesInfoDelegate(i).m_dAbsoluteSeriesYValueTotal, max);
		if (Double.isInfinite(max))
			max = 0.0;
		return max;
	}

	private ChartView getPainter()
	{
		return (chart.m_painter);
	}

	private Plot getPlotArea()
	{
		return chart.getPlot();
	}

	// Whether the chart is of type BOP/POP
	private boolean isBopPop()
	{
		return (chart.getChartType() == 10);
	}

	// Whether the chart is a pie cut-away chart
	private boolean isPieCutaway()
	{
		return (chart.getChartType() == 7);
	}

	private boolean isFixedLabelPosition()
	{
		// The pie contraction rules are different within a "Pie Cut-Away" chart.
		if (!isPieCutaway()) {
			// Caches the position of the first label until init resets it. A null label is not
			// cached, so it is checked again on the next call.
			if (cachedLabelPosition == -1) {
				DataPointLabel label = getPieSeriesInfoDelegate(0).series.getPointLabelInfo(0);
				if (label == null)
					return false;
				cachedLabelPosition = label.getCurrentPosition();
			}
			return cachedLabelPosition == 11;
		}
		return false;
	}

	public Frame2 getOriginalPlotRectangle()
	{
		return originalPlotRectangle;
	}
	
	public boolean isSingleTile()
	{
		// A cut-away chart always uses one tile, whatever its series count.
		return chart.getChartType() == 7 ||
					getSeriesInfoCount() == 1;
	}
	
	public boolean isAutoLayout()
	{
		return getPainter().m_bAutoLayout; 
	}
	
	
}
