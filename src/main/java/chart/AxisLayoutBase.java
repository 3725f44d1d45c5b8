/*
 * Lays out one axis of an axis group. It turns value, tick and label positions from abstract
 * subclass methods into pixel coordinates for the axis line, gridlines, ticks, labels and title.
 * The coordinates across the axis come from the opposite axis's m_segment, so that segment must be
 * laid out before these getters are called. The *ForInit predicates ask the group whether a
 * secondary axis is visible, painted or switched to the other side, comparing it with the bottom
 * axis and the opposite axis.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.LineShape;
import app.richtext.Point3;

/**
 * add-on for AbstractAxis that does layout
 */
abstract class AxisLayoutBase extends AxisHost
{
	/**
	 * The group holding this axis and its opposite; it supplies the bounds, the primary or
	 * secondary role and the reversal flags used below.
	 */
	AxisGroup owner2;
	
	AxisLayoutBase(AxisGroup group)
	{
		super(group.owner);
		owner2 = group;
	}
	
	@Override
	public LineShape createSegment() { return new LineShape();}
	@Override
	public AxisTitleInfo createTitleInfo() { return new AxisTitleInfo(this);}

	@Override
	public int adjustInsetsForIntersection(int size)
	{
		// Only label position type 3 on a non-primary axis changes the size; the inset is then
		// measured from where the opposite axis crosses this one. Example: vertical, not
		// tick-switched, opposite x1=100, size=20, intersection=150 gives 100+20-150 = -30.
		switch (getLabelPositionType()) {
			case 3:
					if (!owner2.isPrimary(this)) {
						AxisLayoutBase opposite = getOppositeAxis();
						int intersection = opposite.getPointOfIntersection();
						if (m_bVertical) {
							if (m_bTickSwitched)
								size = intersection - (opposite.m_segment.x2 - size);
							else
								size = opposite.m_segment.x1 + size - intersection;
						}
						else {
							if (m_bTickSwitched)
								size = opposite.m_segment.y1 + size - intersection;
							else
								size = intersection - (opposite.m_segment.y2 - size);
						}
					}
					break;
			}
		return size;
	}

	@Override
	public void getAxisLineCoordinates(Point3 start, Point3 end, double yValue, boolean convertCoordinates)
	{
		int position = getPointOfValueForAxisLine(yValue);
		fillAxisCoordinates(start, end, position);
	}

	@Override
	public void getGridCoordinates(Point3 start, Point3 end, int tickIndex, boolean convertCoordinates, boolean useLeftBoundary)
	{
		int position = getPointOfValueForTick(tickIndex, useLeftBoundary);
		fillAxisCoordinates(start, end, position);
	}

	/**
	 * Spans the line across the whole opposite segment at the given position: a vertical axis gets
	 * a horizontal line at y=position from x1 to x2, a horizontal axis gets a vertical one.
	 */
	private void fillAxisCoordinates(Point3 start, Point3 end, int position)
	{
		LineShape segment = getSegment();
		if (m_bVertical) {
			start.x = segment.x1;
			end.x = segment.x2;
			end.y = start.y = position;
		}
		else {
			end.x = start.x = position;
			start.y = segment.y1;
			end.y = segment.y2;
		}
	}

	@Override
	public void getLabelCoordinates(Point3 point, int tickMarkIndex, int labelIndex)
	{
		int position = getPointOfValueForLabel(tickMarkIndex, labelIndex);
		if (m_bVertical)
			point.y = position;
		else
			point.x = position;
		// Types 1 and 2 place labels at the outer edge of the group bounds and type 3 places them
		// on this axis's own segment; any other type leaves the cross coordinate as the caller
		// passed it.
		switch (getLabelPositionType()) {
			case 1:
			case 2:
					getLabelPositionOuter(point);
					break;
			case 3:
					if (m_bVertical)
						point.x = m_segment.x1;
					else
						point.y = m_segment.y1;
					break;
		}
	}

	@Override
	public void getLabelPositionOuter(Point3 point)
	{
		Frame2 groupBounds = owner2.bounds;
		// Switched labels go to the right edge for a vertical axis and to the top edge for a
		// horizontal one; otherwise they go to the left or bottom edge.
		if (m_bVertical)
			point.x = m_bLabelsSwitched ? groupBounds.right() : groupBounds.x;
		else
			point.y = m_bLabelsSwitched ? groupBounds.y : groupBounds.bottom();
	}

	@Override
	public void getTickCoordinates(Point3 start, Point3 end, int tickMarkIndex, int labelIndex, short chartType, boolean useLeftBoundary)
	{
		int position = getPointOfValueForTick(tickMarkIndex, useLeftBoundary);
		if (m_bVertical) {
			start.x = m_segment.x1;
			start.y = position;
		}
		else {
			start.x = position;
			start.y = m_segment.y1;
		}
		// The start point lies on this axis's own segment; the inherited cartesian method
		// completes the tick from it.
		getTickCoordinatesCartesian(start, end, tickMarkIndex, labelIndex, chartType);
	}
	
	@Override
	public void getTitleCoordinates(DeviceContext dc, Point3 point)
	{
		// The title sits titleOffset beyond the group on the tick side and is centred along the
		// axis; for example, y1=40 and length 200 give y=140.
		int titleOffset = m_titleInfo.getOffsetFromLabels(dc);
		if (m_bVertical) {
			point.x = m_bTickSwitched ? owner2.right() + titleOffset : owner2.x - titleOffset;
			point.y = m_segment.y1 + getLength2D() / 2;
		}
		else {
			point.x = m_segment.x1 + getLength2D() / 2;
			point.y = m_bTickSwitched ? owner2.y - titleOffset : owner2.bottom() + titleOffset;
		}
	}

	@Override
	public boolean isCrossBetweenForInit()
	{
		return m_scale.doCrossBetween();
	}

	@Override
	public boolean isLabelsPaintableForInit()
	{
		// When both value axes of the group would switch labels the same way, the secondary axis
		// does not paint them, so they are not drawn twice.
		if (owner2.isSecondary(this))
			return isLabelsSwitchedForInit() != owner2.bottomAxis.isLabelsSwitchedForInit();
		return true;
	}

	@Override
	public boolean isLabelsSwitchedForInit()
	{
		return owner2.isLabelReversed(this);
	}

	@Override
	public boolean isPaintableForInit()
	{
		// The secondary axis is painted only when its tick side differs from the bottom axis's
		// tick side.
		if (owner2.isSecondary(this))
			return isTickSwitchedForInit() != owner2.bottomAxis.isTickSwitchedForInit();
		return true;
	}

	@Override
	public boolean isReverseOrderForInit()
	{
		return m_scale.isReverseOrder();
	}

	@Override
	public boolean isTickSwitchedForInit()
	{
		return owner2.isDefaultReversed(this);
	}

	@Override
	public boolean isTitleViewable()
	{
		// With several axis groups, a secondary title shows only on the first group when
		// tick-switched and on the last group when not, never on a middle one; with 3 groups,
		// index 1 returns false.
		if (owner2.isSecondary(this)) {
			int groupCount = getAxisGroup().axisGroupCount();
			if (groupCount > 1) {
				int axisIndex = owner2.getIndex();
				if (axisIndex == 0)
					return m_bTickSwitched;
				if (axisIndex == groupCount-1)
					return !m_bTickSwitched;
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isVerticalForInit()
	{
		return m_axis.isVertical();
	}

	@Override
	public boolean isVerticalForTickLabelsForInit()
	{
		return m_axis.isVertical();
	}

	@Override
	public boolean isVisibleForInit()
	{
		boolean visible = m_axis.isVisible();
		// A visible secondary axis also needs its opposite axis to allow showing an adjacent axis.
		if (visible && owner2.isSecondary(this))
			visible = getOppositeAxis().m_axis.isShowAdjacentForLayout();
		return visible;
	}


	/**
	 * Subclasses map values, ticks and labels to pixel positions along the axis; all coordinate
	 * getters above rely on these.
	 */
	abstract int getLengthOfDivision(double pointNum);
	
	abstract int getNumTrendLinePoints();
	
	abstract int getPointOfDivision(double numOfTicks);

	abstract int getPointOfIntersection();

	abstract int getPointOfValue(double value, boolean clip);

	abstract int getPointOfValueForLabel(int tickMarkIndex, int labelIndex);

	abstract int getPointOfValueForTick(int tickMarkIndex, boolean useLeftBoundary);

	abstract int getPointOfValueForAxisLine(double yValue);


	MultiAxisSeriesGroup getAxisGroup()
	{
		return owner2.getSeriesGroup();
	}

	/**
	 * Returns the axis of the group that is opposite to this one.
	 */
	private AxisLayoutBase getOppositeAxis()
	{
		return owner2.getOtherAxis(this);
	}

	/**
	 * Returns the opposite axis's segment, not this axis's, so lines span across the plot.
	 */
	private LineShape getSegment()
	{
		return getOppositeAxis().m_segment;
	}

}
