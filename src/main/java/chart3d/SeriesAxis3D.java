package chart3d;

/**
 * Series (depth) axis of a three-dimensional plot: one division per series, running from the
 * near side of the world box to the far side.
 */
class SeriesAxis3D extends CategoryAxis3D
{
  SeriesAxis3D(Plot3D plot)
  {
    super(plot);
  }

  @Override
  public boolean checkType(short type)
  {
    return type == 3;
  }

  @Override
  int getWorldAxis()
  {
    return 2;
  }

  /** one division per series of the plot */
  @Override
  int getDivisionCount()
  {
    // At least one division, so a plot with no series still has one depth slot.
    return Math.max(m_plot.getSize(), 1);
  }
}
