package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.Region;
import sheet.core.ObjectArray;

/**
 * Pie chart of type 10 with a second pie, the extra series, drawn beside it and two series lines
 * from this pie's last slice to the second pie. Selection, drawing and labels cover both pies,
 * with own points before extra points.
 */
class PieOfPieSeries extends PieSeries
{
	/**
	 * Second pie drawn beside this one; its points follow this series' points in the combined
	 * index used by getPointCount and getPointInfoCombined.
	 */
	private SegmentedSeriesInfo extraSeries;
	/**
	 * Null whenever the plot group's series lines are hidden; hasSeriesLines tests exactly this.
	 */
	private SegmentSelection seriesLinesPainter;

	PieOfPieSeries(ChartView dvView)
	{
		super(dvView);
		// The extra series is created once with the view and is never replaced afterwards.
		extraSeries = new SegmentedSeriesInfo(dvView, this);
	}

	@Override
	public void add2PlotPaintRect(Frame2 paintBounds)
	{
		super.add2PlotPaintRect(paintBounds);
		extraSeries.add2PlotPaintRect(paintBounds);
	}

	/**
	 * @param s a ChartSeries
	 * @return true if s is of type 10
	 */
	@Override
	public boolean checkType(Series s)
	{
		// Only series of type 10 are laid out by this class.
		return s.getType() == 10;
	}

	/**
	 * Sets selectable to dl if selectable is in copy mode or its selected
	 * item is the data label of either series or a data point label in
	 * either series. Otherwise the plot info handles the selection.
	 *
	 * @param selectable the selection handler
	 * @param dl         a DataPointLabel
	 */
	@Override
	public void compareDataLabelGUISelection(SelectionHandler selectable, DataPointLabel dl)
	{
		int iIndex;
		boolean bSelected = false;
		Object selection = selectable.getSelectedItem();

		// Copy mode, or a series-level label of either pie, keeps the label as the selection;
		// otherwise the point labels of both pies are searched by identity.
		if (selectable.isCopyMode() ||
				selection == m_series.getDataLabel() || selection == extraSeries.m_series.getDataLabel())
		{
			bSelected = true;
		}
		else
		{
			// Points are matched by identity, not by equality.
			for (iIndex = 0; iIndex < getSize(); iIndex++)
			{
				if (selection == this.getDataPoint(iIndex).getDataLabel())
				{
					bSelected = true;
					break;
				}
			}

			if (!bSelected)
			{
				for (iIndex = 0; iIndex < extraSeries.getSize(); iIndex++)
				{
					if (selection == extraSeries.getDataPoint(iIndex).getDataLabel())
					{
						bSelected = true;
						break;
					}
				}
			}
		}

		if (bSelected)
		{
			selectable.setNewSelectable(dl);
		}
		else
		{
			// When nothing in either pie matches, the plot info chooses the selection.
			getPlotInfo().setSelectionFor(selectable, this);
		}
	}

	@Override
	public void compareGUISelection(SelectionHandler selectable, DataPointInfo pointInfo)
	{
		int iIndex;
		boolean bSelected = false;

		if (pointInfo != null)
		{
			Object selection = selectable.getSelectedItem();

			// With pointInfo null nothing is compared and the series itself becomes the selection.
			if (selectable.isCopyMode() ||
					selection == m_series || selection == extraSeries.m_series)
			{
				bSelected = true;
			}
			else
			{
				for (iIndex = 0; iIndex < getSize(); iIndex++)
				{
					if (selection == this.getDataPoint(iIndex))
					{
						bSelected = true;
						break;
					}
				}

				if (!bSelected)
				{
					for (iIndex = 0; iIndex < extraSeries.getSize(); iIndex++)
					{
						if (selection == extraSeries.getDataPoint(iIndex))
						{
							bSelected = true;
							break;
						}
					}
				}
			}
		}

		if (bSelected)
		{
			selectable.setNewSelectable(pointInfo);
		}
		else
		{
			selectable.setNewSelectable(this);
		}
	}

	public SegmentedSeriesInfo getExtraSeriesInfo()
	{
		return extraSeries;
	}

	@Override
	public void draw(DeviceContext gc)
	{
		super.draw(gc);
		extraSeries.draw(gc);
	}

	@Override
	public int getPointCount()
	{
		// Own points come first in the combined index, then the extra series' points.
		return getSize() + extraSeries.getSize();
	}

	/**
	 * Indices from getSize() upward map into the extra series, e.g. with 4 own points index 5 is
	 * extra point 1.
	 */
	public DataPointInfo getPointInfoCombined(int index)
	{
		return index < getSize() ? getPointInfo(index) : extraSeries.getPointInfo(index - getSize());
	}

	@Override
	public DataPointLabel getPointLabelInfo(int index)
	{
		DataPointInfo p = getPointInfoCombined(index);
		// A missing point yields a null label, but the loops in this class call isVisible on the
		// result without checking.
		return p != null ? p.labelInfo : null;
	}

	/**
	 * Adds the selection hot region of this series to region and, if
	 * plusExtraSeries is set, the one of the extra series too.
	 *
	 * @param region          the region to add to
	 * @param plusExtraSeries whether to include the extra series
	 */
	public void getSelectionRgn(Region region, boolean plusExtraSeries)
	{
		super.getSelectionRgn(region);
		if (plusExtraSeries)
		{
			extraSeries.getSelectionRgn(region, false);
		}
	}

	@Override
	public int getStartAngleForLayout()
	{
		SeriesPoint lastDataPoint = getLastDataPoint();
		double sweep = 0;

		// The start angle is half the last point's sweep, e.g. a value of 30 out of a total of 120
		// gives 90 degrees and a start angle of 45; a zero or negative total counts as a full
		// circle, and a secondary last point gives 0.
		if (!lastDataPoint.isSecondaryValue())
		{
			double total = pieDelegate.m_dAbsoluteSeriesYValueTotal;

			if (total > 0.0)
			{
				sweep = 360 * (lastDataPoint.getYValueAbsolute() / total);
			}
			else
			{
				sweep = 360;
			}
		}

		// The cast binds before the division, so the sweep is truncated to whole degrees before
		// halving.
		return (int) sweep / 2;
	}

	@Override
	int countVisibleLabels()
	{
		int iIndex;

		int nCount = 0;

		// Both loops must count exactly the labels fillLabelArray copies, since that count sizes
		// its array.
		for (iIndex = getSize(); iIndex-- > 0;)
		{
			// The index stays below getSize(), so this loop reaches only this series' own labels.
			if (getPointLabelInfo(iIndex).isVisible())
			{
				nCount++;
			}
		}

		for (iIndex = extraSeries.getSize(); iIndex-- > 0;)
		{
			if ((extraSeries.getPointLabelInfo(iIndex)).isVisible())
			{
				nCount++;
			}
		}
		return nCount;
	}

	/**
	 * Initializes both series and creates or drops the series lines
	 * painter depending on the visibility of the series lines.
	 *
	 * @param series the chart series
	 */
	@Override
	public void init(Series series)
	{
		super.init(series);
		extraSeries.init(series, false);
		// The painter is created once and reused across init calls; hiding the lines clears and
		// drops it so bottom() skips them.
		LineFormat lf = getPlotGroup().getSeriesLines();
		if (lf.isVisible())
		{
			if (!hasSeriesLines())
			{
				// Two segments, one per line joining the last slice to the extra series.
				seriesLinesPainter = new SegmentSelection(m_painter, 1073741840, (short) 15, true, false);
			}
			// The line format is set again on every init, so a reused painter picks up changes to
			// the format.
			seriesLinesPainter.setLineFormat(lf);
			seriesLinesPainter.setSegmentCount(2);
		}
		else
		{
			if (hasSeriesLines())
			{
				seriesLinesPainter.clear();
				seriesLinesPainter = null;
			}
		}
	}

	/**
	 * Lays out both pies and the series lines between them, if the plot
	 * area is not empty.
	 */
	@Override
	public void layout(DeviceContext gc)
	{
		PlotSeries plotInfo = getPlotInfo();
		// An empty or inverted plot area skips layout altogether, so the series lines keep their
		// earlier segments.
		if (plotInfo.width <= 0 || plotInfo.height <= 0)
		{
			return;
		}

		// This pie must be laid out before bottom(), which reads its last slice and both pie
		// rectangles.
		add2PlotPaintRect(gc);

		// The extra pie is laid out after this pie and before bottom(), which reads its rectangle
		// and total.
		extraSeries.layout(gc);

		bottom();

	}

	@Override
	void selectAt(SelectionHandler selectable)
	{
		super.selectAt(selectable);
		extraSeries.selectAt(selectable);
	}

	@Override
	void collectSelection(SelectionHandler selectable)
	{
		super.collectSelection(selectable);
		extraSeries.collectSelection(selectable);
	}

	@Override
	void drawSeriesLines(DeviceContext gc, SelectionHandler selectable)
	{
		if (isPaintable())
		{
			if (hasSeriesLines())
			{
				// The clip is saved and restored around the series lines only.
				saveAndClip(gc);
				seriesLinesPainter.hitTest(gc, selectable);
				restoreClip(gc);
			}
		}
	}

	@Override
	void fillLabelArray(DataLabelSelection labelSelection)
	{
		int iIndex;
		int nCopyIndex;
		ObjectArray labels = labelSelection.getLabelList();

		// The array is sized first from countVisiblePoints, and own labels are copied before extra
		// labels to match the combined index order.
		labels.setSize(countVisibleLabels(), true);

		DataPointLabel dl;
		nCopyIndex = iIndex = 0;

		while (iIndex < getSize())
		{
			dl = getPointLabelInfo(iIndex++);
			if (dl.isVisible())
			{
				// nCopyIndex advances only on visible labels, so it ends at the count that sized
				// the array.
				labels.setObject(nCopyIndex++, dl);
			}
		}

		for (iIndex = 0; iIndex < extraSeries.getSize(); iIndex += 1)
		{
			dl = extraSeries.getPointLabelInfo(iIndex);
			if (dl.isVisible())
			{
				labels.setObject(nCopyIndex++, dl);
			}
		}
	}

	private PieDelegate getExtraPlotInfo()
	{
		return extraSeries.pieDelegate;
	}

	private SeriesPoint getLastDataPoint()
	{
		// Assumes at least one data point; an empty series gives index -1.
		return m_series.getDataPoint(m_series.getDataPointCount() - 1);
	}

	private boolean hasSeriesLines()
	{
		return seriesLinesPainter != null;
	}

	/**
	 * Sizes the labels, fits the pie as a square into the plot rectangle
	 * and lays out its slices.
	 *
	 * @param g the device context
	 */
	private void add2PlotPaintRect(DeviceContext g)
	{
		pieDelegate.sizeLabels(g);
		getPieTile().getTile(pieDelegate, g);

		Frame2 rect = pieDelegate.m_rect;
		int size;
		int iInset = getPlotGroup().getBOPPOPSizePercent();
		// The smaller side becomes the square's edge, and the square is recentred along the other
		// side.
		boolean bUseHeight = rect.height < rect.width;

		// When the height is smaller, the height becomes the edge of the square; otherwise the
		// width does.
		size = bUseHeight ? rect.height : rect.width;

		// scale size down if BOPPOP size is set bigger than 100
		if (iInset > 100)
		{
			// A percentage above 100 shrinks the pie, e.g. size 200 at 150 percent gives 133.
			size = size * 100 / iInset;
		}

		// center on the other axis within the rectangle
		if (bUseHeight)
		{
			// When size is below the height, the square moves down by half the difference: a
			// height of 200 and a size of 100 start it 50 lower.
			rect.setBounds(rect.x, rect.y - ((size - rect.height) / 2), size, size);
		}
		else
		{
			rect.setBounds(rect.x - ((size - rect.width) / 2), rect.y, size, size);
		}

		// lay out the slices of the pie
		layoutPie(g, true);

		// lay out the label of the last point when the extra series has values
		if (this.getExtraPlotInfo().m_dAbsoluteSeriesYValueTotal > 0)
		{
			// Only the last slice's label, where the series lines start, is placed here, and only
			// when the second pie has a positive total.
			PieDataLabel m = getLabelInfo(getSize() - 1);
			PositionedBounds pointRect = getSlice(getSize() - 1);
			layoutLabel(g, m, pointRect, 0);
		}
	}

	private void bottom()
	{
		// Determine the two series line segments between the last slice
		// and the extra series.
		if (hasSeriesLines())
		{
			Frame2 rect = pieDelegate.m_rect;

			PositionedBounds lastSliceBounds = getSlice(getSize() - 1);
			PieDelegate extraSeriesInfoLayouter = getExtraPlotInfo();
			// Lines are only computed when the extra series has values and the last slice sticks
			// out past the extra pie horizontally; otherwise both segments collapse to this pie's
			// centre.
			if (this.getExtraPlotInfo().m_dAbsoluteSeriesYValueTotal > 0
					&& (lastSliceBounds.getBounds().x < extraSeriesInfoLayouter.m_rect.x || lastSliceBounds
					.getBounds().right() > extraSeriesInfoLayouter.m_rect.right()))
			{
				// Four points are borrowed from the painter and handed back by
				// releaseGlobalPoints(4) after the segments are set.
				Point3 points[] =
						{
								m_painter.getGlobalPoint(), m_painter.getGlobalPoint(), m_painter.getGlobalPoint(),
								m_painter.getGlobalPoint()
						};

				Point3 p1_1 = points[0];
				Point3 p1_2 = points[1];
				Point3 p2_1 = points[2];
				Point3 p2_2 = points[3];

				// Index 0 of a slice outline is its origin; index 1 and the last index are the
				// outer corners used as default line ends.
				int x1_1 = lastSliceBounds.xpoints[1];
				// The other default line end is the slice outline's last corner.
				int x2_1 = lastSliceBounds.xpoints[lastSliceBounds.npoints - 1];
				int y1_1 = lastSliceBounds.ypoints[1];
				int y2_1 = lastSliceBounds.ypoints[lastSliceBounds.npoints - 1];

				// The lines run left to right when the last slice starts left of the second pie.
				boolean leftToRight = lastSliceBounds.getBounds().x < extraSeriesInfoLayouter.m_rect.x;

				p1_1.x = x1_1;
				p2_1.x = x2_1;
				p1_1.y = y1_1;
				p2_1.y = y2_1;

				// In bar type the lines end on the bar's near edge, at its top and bottom.
				// Otherwise both start from the second pie's centre column, the first at mid
				// height and the second at the bottom, and tangents replace them below.
				p1_2.x = p2_2.x = isBarType() ? leftToRight ? extraSeriesInfoLayouter.m_rect.x
						: extraSeriesInfoLayouter.m_rect.right() : extraSeriesInfoLayouter.m_rect.midX();
				p1_2.y = isBarType() ? extraSeriesInfoLayouter.m_rect.y : extraSeriesInfoLayouter.m_rect.midY();
				p2_2.y = extraSeriesInfoLayouter.m_rect.bottom();

				SegmentedSeriesInfo series2 = getExtraSeriesInfo();
				int expl2 = series2.getPlot().getExplosionForLayout(); // explode%
				int s2Origin_x;
				int s2Origin_y;
				// The origin of the last slice is the centre of the circle for the tangents.
				s2Origin_x = lastSliceBounds.xpoints[0];
				s2Origin_y = lastSliceBounds.ypoints[0];

				// Explosion shrinks the radius by expl/(expl+100), e.g. 50 percent on a half width
				// of 90 gives 90 - 4500/150 = 60.
				int s2_inner_radius = expl2 <= 0 ? rect.halfWidth() : rect.halfWidth() - ((expl2 * rect.halfWidth()) / (expl2 + 100));

				if (isBarType())
				{
					if (lastSliceBounds.xpoints[0] < extraSeriesInfoLayouter.m_rect.x
							|| lastSliceBounds.xpoints[0] > extraSeriesInfoLayouter.m_rect.right())
					{
						// A radius of 0 on the second circle makes this a tangent from the slice's
						// circle to a single point on the bar.
						ShapeGeometry.getTangentLineBetween2Circles(s2Origin_x, s2Origin_y, p1_2.x, p1_2.y,
								s2_inner_radius, 0, leftToRight, p1_1, p1_2);
						ShapeGeometry.getTangentLineBetween2Circles(s2Origin_x, s2Origin_y, p2_2.x, p2_2.y,
								s2_inner_radius, 0, !leftToRight, p2_1, p2_2);

						// fall back to the slice corners when the tangent
						// points lie outside the slice
						if (!lastSliceBounds.getBounds().contains(p1_1.x, p1_1.y)
								|| !lastSliceBounds.getBounds().contains(p2_1.x, p2_1.y))
						{
							p1_1.x = x1_1;
							p2_1.x = x2_1;
							p1_1.y = y1_1;
							p2_1.y = y2_1;
						}
					}
					else
					{
						// When the slice origin lies within the extra pie's horizontal span no
						// tangent is possible, so both lines collapse to this pie's centre.
						p2_2.x = p1_2.x = p1_1.x = p2_1.x = rect.midX();
						p2_2.y = p1_2.y = p1_1.y = p2_1.y = rect.midY();
					}

				}
				else
				{
					// Centre of the second pie, used as the circle for the tangents.
					int x1_2 = extraSeriesInfoLayouter.m_rect.midX();
					int y1_2 = extraSeriesInfoLayouter.m_rect.midY();

					// Same explosion shrink as for this pie, applied to the second pie's half
					// width.
					int s1_outer_radius = expl2 <= 0 ? extraSeriesInfoLayouter.m_rect.halfWidth()
							: extraSeriesInfoLayouter.m_rect.halfWidth() - ((expl2 * extraSeriesInfoLayouter.m_rect.halfWidth()) / (expl2 + 100));

					if (lastSliceBounds.getBounds().right() > extraSeriesInfoLayouter.m_rect.right())
					{
						// When the slice sticks out to the right, the tangents start at the slice
						// corners themselves, with radius 0.
						ShapeGeometry.getTangentLineBetween2Circles(p1_1.x, p1_1.y, x1_2, y1_2,
								0, s1_outer_radius, leftToRight, p1_1, p1_2);
						ShapeGeometry.getTangentLineBetween2Circles(p2_1.x, p2_1.y, x1_2, y1_2,
								0, s1_outer_radius, !leftToRight, p2_1, p2_2);
					}
					else
					{
						ShapeGeometry.getTangentLineBetween2Circles(s2Origin_x, s2Origin_y, x1_2, y1_2,
								s2_inner_radius, s1_outer_radius, leftToRight, p1_1, p1_2);
						ShapeGeometry.getTangentLineBetween2Circles(s2Origin_x, s2Origin_y, x1_2, y1_2,
								s2_inner_radius, s1_outer_radius, !leftToRight, p2_1, p2_2);

						// fall back to the slice corners when the tangent
						// points lie outside the slice
						if (!lastSliceBounds.getBounds().contains(p1_1.x, p1_1.y)
								|| !lastSliceBounds.getBounds().contains(p2_1.x, p2_1.y))
						{
							p1_1.x = x1_1;
							p2_1.x = x2_1;
							p1_1.y = y1_1;
							p2_1.y = y2_1;

							// recalculate the tangents from the slice corners
							ShapeGeometry.getTangentLineBetween2Circles(p1_1.x, p1_1.y, x1_2, y1_2, 0,
									s1_outer_radius, leftToRight, p1_1, p1_2);
							ShapeGeometry.getTangentLineBetween2Circles(p2_1.x, p2_1.y, x1_2, y1_2, 0,
									s1_outer_radius, !leftToRight, p2_1, p2_2);
						}
					}

					// Explosion moves slices of the second pie away from its centre, so the line
					// ends may have to attach to a moved slice.
					if (getPlot().isAnyExploded())
					{
						// Adding 360 lets the first angle match slice ranges whose start has been
						// shifted below zero.
						double lineFirstPoint = ShapeGeometry.getAngle(p1_2.x, p1_2.y, x1_2, y1_2) + 360;
						double lineSecondPoint = ShapeGeometry.getAngle(p2_2.x, p2_2.y, x1_2, y1_2);

						// Start angle of the current slice of the extra series
						double firstEmptySlice_angle_start = series2.getStartAngleForLayout();
						DataPointList series2Values = series2.getPlotValues(false);
						double emptySliceTo;
						double emptySliceFrom;
						double emptySliceAngleSpan;

						// Each slice spans its share of 360 degrees: a value of 30 of a total of
						// 120 spans 90. Each next slice starts where the previous one ends.
						for (int i = 0; i < series2.getSize(); i++)
						{
							// Layout series angle
							emptySliceAngleSpan = 360 * (series2Values.getValue(i).getYValue() / extraSeriesInfoLayouter.m_dAbsoluteSeriesYValueTotal);

							// Arcbounds angle
							emptySliceFrom = firstEmptySlice_angle_start;
							emptySliceTo = firstEmptySlice_angle_start + emptySliceAngleSpan;

							// Sweeps are folded into 0..360; one crossing 0 degrees gets a
							// negative start so the range test still holds.
							if (emptySliceFrom >= 360.0)
							{
								// A range starting at 380 and ending at 410 becomes 20 to 50.
								emptySliceFrom %= 360.0;
								emptySliceTo %= 360.0;
							}

							// make the start angle negative when the slice crosses 0 degrees
							if (emptySliceTo >= 360.0)
							{
								// A range from 340 to 370 becomes -20 to 10.
								emptySliceFrom -= 360.0;
								emptySliceTo %= 360.0;
							}

							// Only exploded slices move, so only their tangents are recomputed
							// against the slice's own origin.
							if (expl2 > 0 || series2.getDataPoint(i).getExplosionForLayout() > 0)
							{
								boolean tangentLine1Fixed = false;
								// Records whether the first line attached to a slice, so the
								// second line's fallback corner can differ from the first.
								if (lineFirstPoint >= emptySliceFrom && lineFirstPoint <= emptySliceTo)
								{
									PositionedBounds arcBounds = series2.getSlice(i);

									// Get Tangent Points on arcbounds
									ShapeGeometry.getTangentLineBetween2Circles(p1_1.x, p1_1.y, arcBounds.xpoints[0],
											arcBounds.ypoints[0], 0, s1_outer_radius, leftToRight, p1_1, p1_2);

									tangentLine1Fixed = true;

									// fall back to a slice corner when the
									// tangent point lies outside the slice
									if (!arcBounds.getBounds().contains(p1_2.x, p1_2.y))
									{
										p1_2.x = leftToRight ? arcBounds.xpoints[1]
												: arcBounds.xpoints[arcBounds.npoints - 1];
										p1_2.y = leftToRight ? arcBounds.ypoints[1]
												: arcBounds.ypoints[arcBounds.npoints - 1];
									}
								}

								if (lineSecondPoint >= emptySliceFrom && lineSecondPoint <= emptySliceTo)
								{
									PositionedBounds arcBounds = series2.getSlice(i);

									// Get Tangent Point on arcbounds
									ShapeGeometry.getTangentLineBetween2Circles(p2_1.x, p2_1.y, arcBounds.xpoints[0],
											arcBounds.ypoints[0], 0, s1_outer_radius, !leftToRight, p2_1, p2_2);

									// fall back to a slice corner when the
									// tangent point lies outside the slice
									if (!arcBounds.getBounds().contains(p2_2.x, p2_2.y))
									{
										// The corner chosen depends on whether the first line
										// already attached to a slice, so the two lines use
										// opposite corners.
										p2_2.x = leftToRight && !tangentLine1Fixed ? arcBounds.xpoints[arcBounds.npoints - 1]
												: arcBounds.xpoints[1];
										p2_2.y = leftToRight && !tangentLine1Fixed ? arcBounds.ypoints[arcBounds.npoints - 1]
												: arcBounds.ypoints[1];
									}
								}
							}

							// For next iteration of series2
							firstEmptySlice_angle_start += emptySliceAngleSpan;
						}
					}
				}

				seriesLinesPainter.setSegment(0, p1_1.x, p1_1.y, p1_2.x, p1_2.y);
				seriesLinesPainter.setSegment(1, p2_1.x, p2_1.y, p2_2.x, p2_2.y);
				// The four points were borrowed only in this branch, so they are handed back only
				// here.
				m_painter.releaseGlobalPoints(4);
			}
			else
			{
				// With no second-pie values, or with the last slice inside the second pie's span,
				// both segments collapse to this pie's centre.
				int x = rect.midX();
				int y = rect.midY();
				seriesLinesPainter.setSegment(0, x, y, x, y);
				seriesLinesPainter.setSegment(1, x, y, x, y);
			}
		}
	}

	/**
	 * Returns a new SelectionDraggable for the given data point.
	 *
	 * @param p  the parent
	 * @param dp the data point info
	 * @return a new SelectionDraggable
	 */
	@Override
	public SelectionDraggable createSelectionDraggable(SelectionTool p, DataPointInfo dp)
	{
		return super.createSelectionDraggable(p, dp);
	}

	/**
	 * Adds the selection hot regions of this series and the extra series
	 * to region.
	 *
	 * @param region the region to add to
	 */
	@Override
	public void getSelectionRgn(Region region)
	{
		// A plain request covers both pies.
		getSelectionRgn(region, true);
	}

	@Override
	public void getSelectionRgn4DataPoint(Region region, int index)
	{
		super.getSelectionRgn4DataPoint(region, index);
	}

	@Override
	public boolean isDataPointSelectionDraggable()
	{
		return super.isDataPointSelectionDraggable();
	}

}
