/*
 * Maps values onto a world axis by the scale's percentage. Ticks and labels are placed at the
 * positions of their values.
 */
package chart3d;

import chart.AxisDelegate;
import chart.FormatException;

/**
 * Value axis of a three-dimensional plot: positions follow the scale's percentage of a value.
 */
class ValueAxis3D extends Axis3D
{
  ValueAxis3D(Plot3D plot)
  {
    super(plot);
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
  int getWorldAxis()
  {
    // horizontal plots lay the values out sideways
    return m_plot.m_bVertical ? 1 : 0;
  }

  @Override
  double getFractionOfValue(double value, boolean clip)
  {
    double fraction = m_scale.getPercentOfValue(value, clip);
    // Clipped fractions are clamped to 0 to 1; for example, a percentage of 1.2 lands at 1.
    // Unclipped fractions may lie outside that range.
    return clip ? Math.max(0, Math.min(fraction, 1)) : fraction;
  }

  @Override
  double getFractionOfTick(int tickIndex, boolean major)
  {
    // Major ticks take their value from the scale and minor ticks from its minor values. Either is
    // clipped, so a tick stays within the axis.
    double value = major
                   ? m_scale.getValue(0, tickIndex).getNumber()
                   : m_scale.getMinorValues().getValue(tickIndex);
    return getFractionOfValue(value, true);
  }

  @Override
  double getFractionOfLabel(int layoutIndex)
  {
    // A label sits at the major tick with the same index.
    return getFractionOfTick(layoutIndex, true);
  }
}
