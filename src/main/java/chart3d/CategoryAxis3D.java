package chart3d;

import chart.AxisDelegate;
import chart.AxisLabelLayout;

/**
 * Category or time axis of a three-dimensional plot: the axis is divided into equal parts, one per
 * category; a category lies in the middle of its part when points sit between the ticks, on the
 * boundary otherwise.
 */
class CategoryAxis3D extends Axis3D
{
  CategoryAxis3D(Plot3D plot)
  {
    super(plot);
  }

  @Override
  public boolean checkType(short type)
  {
    return type == 0 || type == 2;
  }

  @Override
  public AxisDelegate createDelegate()
  {
    return new AxisLabelLayout(this);
  }

  @Override
  int getWorldAxis()
  {
    // horizontal plots lay the categories out upwards
    return m_plot.m_bVertical ? 0 : 1;
  }

  @Override
  double getFractionOfValue(double value, boolean clip)
  {
    int count = getDivisionCount();
    // With points between ticks, category 1 of 4 lies at 1.5 / 4 = 0.375; otherwise it lies at
    // 0.25.
    double position = m_bCrossBetween ? value + 0.5 : value;
    if (clip)
      position = Math.max(0, Math.min(position, count));
    return position / count;
  }

  @Override
  double getFractionOfTick(int tickIndex, boolean major)
  {
    return (double)tickIndex / getDivisionCount();
  }

  @Override
  double getFractionOfLabel(int layoutIndex)
  {
    return getFractionOfValue(m_scale.getLabelIndexFromLayoutIndex(layoutIndex), true);
  }
}
