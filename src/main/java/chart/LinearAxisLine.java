/*
 * Maps values on a linear axis to pixel coordinates along the axis segment. Label, tick, division
 * and intersection lookups first get a scale value for the index or value. getPointOfValue then
 * turns that value into a coordinate from the scale's percent of value and the segment length.
 */
package chart;

import numerics.MathUtil;

class LinearAxisLine extends AxisLayoutBase
{
LinearAxisLine(AxisGroup abstractAxis)
{
	super(abstractAxis);
}
@Override
public boolean checkType(short type)
{
	return type == 1;
}
@Override
public AxisDelegate createDelegate()
{
	return new FormatException(this);
}
@Override
int getLengthOfDivision(double dValue)
{
	return 0;
}
@Override
int getNumTrendLinePoints()
{
	return 20;
}
@Override
int getPointOfDivision(double dDiv)
{
	return getPointOfValueForTick((int)dDiv, true);
}
@Override
int getPointOfIntersection()
{
	return getPointOfValue(m_scale.getIntersectionForLayout(), true);
}
@Override
int getPointOfValue(double dValue, boolean bLine)
{
	int length = getLength2D();
	// The percent is scaled by the segment length and rounded to a pixel offset. For example, a
	// length of 200 and a percent of 0.25 give n = 50. Non-reversed, that is y2 - 50 on a vertical
	// axis or x1 + 50 on a horizontal one. With bLine set, the result is clamped into the segment.
	int n = (int)(length * m_scale.getPercentOfValue(dValue, bLine) + .5);
	int i = 0;
	if(m_bVertical)
	{
		i = m_bReversed ? m_segment.y1 + n : m_segment.y2 - n;
		if(bLine)
			i = MathUtil.bound(m_segment.y1, i, m_segment.y2);
	}
	else
	{
		i = m_bReversed ? m_segment.x2 - n : m_segment.x1 + n;
		if(bLine)
			i = MathUtil.bound(m_segment.x1, i, m_segment.x2);
	}
	return(i);
}
@Override
int getPointOfValueForLabel(int iPos, int iLevel)
{
	return getPointOfValueForTick(iPos, true);
}
@Override
int getPointOfValueForTick(int iPos, boolean bMajor)
{
	double dVal = bMajor ? m_scale.getValue(0, iPos).getNumber() : m_scale.getMinorValues().getValue(iPos);
	return getPointOfValue(dVal, true);
}
@Override
int getPointOfValueForAxisLine(double dVal)
{
	return getPointOfValue(dVal, true);
}
}
