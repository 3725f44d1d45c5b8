package chart;

/**
 * Layout of a category or time axis: the axis is divided into equal parts, one per category when
 * points sit between the ticks, one less when they sit on the ticks. Category values are
 * zero-based positions.
 */
class NonLinearAxisLine extends AxisLayoutBase
{
NonLinearAxisLine(AxisGroup abstractAxis)
{
	super(abstractAxis);
}
@Override
public boolean checkType(short type)
{
	// Every axis type other than the value type 1 is laid out by this class.
	return type != 1;
}
@Override
public AxisDelegate createDelegate()
{
	return new AxisLabelLayout(this);
}
/** number of equal parts the axis is divided into; at least one */
private int getDivisionCount()
{
	// The scale may report no divisions; at least one keeps the divisions below from dividing by
	// zero.
	return Math.max(m_scale.getMajorDivisionsForLayout(), 1);
}
@Override
int getLengthOfDivision(double dValue)
{
	// The remainder is dropped, so a length of 100 over 3 divisions gives 33. dValue is not used
	// because every division has the same length.
	return getLength2D() / getDivisionCount();
}
@Override
int getNumTrendLinePoints()
{
	// At least two points, so a trend line always has two ends.
	return Math.max(m_scale.getValueCount(), 2);
}
/** device position of the boundary after dDiv divisions */
@Override
int getPointOfDivision(double dDiv)
{
	// Each boundary is computed from the whole length and rounded, so rounding errors do not add
	// up: a length of 100, 3 divisions and dDiv 2 give 67.
	int n = (int)(getLength2D() * dDiv / getDivisionCount() + .5);
	// A vertical axis grows upward from y2, and a reversed one grows downward from y1. A reversed
	// horizontal axis runs from x2 leftward.
	if(m_bVertical)
		return m_bReversed ? m_segment.y1 + n : m_segment.y2 - n;
	return m_bReversed ? m_segment.x2 - n : m_segment.x1 + n;
}
@Override
int getPointOfIntersection()
{
	// The other axis crosses at a division boundary, also when points sit between the ticks.
	return getPointOfDivision(m_scale.getIntersectionForLayout());
}
/**
 * Between ticks a category is drawn in the middle of its division, on ticks at the boundary:
 * category 1 of 4 between ticks lies at 1.5 of 4 divisions.
 */
@Override
int getPointOfValue(double dValue, boolean bLine)
{
	double position = m_bCrossBetween ? dValue + 0.5 : dValue;
	// Lines are clamped to the axis, so a value beyond either end is drawn at that end.
	if(bLine)
		position = Math.max(0, Math.min(position, getDivisionCount()));
	return getPointOfDivision(position);
}
@Override
int getPointOfValueForLabel(int iPos, int iLevel)
{
	return getPointOfValue(m_scale.getLabelIndexFromLayoutIndex(iPos), true);
}
@Override
int getPointOfValueForTick(int iPos, boolean bMajor)
{
	return getPointOfDivision(m_scale.getTickIndexFromLayoutIndex(iPos, bMajor));
}
@Override
int getPointOfValueForAxisLine(double dVal)
{
	return getPointOfValue(dVal, true);
}
}
