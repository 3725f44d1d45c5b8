/*
 * Lays out a step series by building one box per data point, handing each box to the plot to be
 * painted in depth order, and then placing the point labels.
 */
package chart3d;

import chart.ChartView;
import chart.DataPoint;
import chart.DataPointList;
import chart.Series;

import geometry3d.Box3D;
import geometry3d.Material;
import geometry3d.RenderContext;
import geometry3d.Vertex3;

/**
 * Three-dimensional step series: each point a flat step across its whole category, from its base
 * to its value, in the series' depth slot.
 */
class Step3DSeries extends Series3DSolids
{
  Step3DSeries(ChartView view)
  {
    super(view);
  }

  @Override
  public boolean checkType(Series series)
  {
    return series.getType() == 3;
  }

  @Override
  void layoutSolids(RenderContext context)
  {
    Axis3D xAxis = getXAxisInfo();
    Axis3D yAxis = getYAxisInfo();
    DataPointList values = getPlotValues();

    Vertex3 depth = new Vertex3();
    computeBarPosition(depth);

    Material material = getSeriesMaterial();
    int count = xAxis.getDivisionCount();

    for (int i = 0; i < getSize(); i++)
    {
      DataPoint point = values.getValue(i);
      // The x value is cut down to a whole category index. For example, with four divisions,
      // category 1 spans fractions 0.25 to 0.5 of the axis.
      int category = (int)point.getXValue();
      float a = xAxis.getWorldOfFraction((double)category / count);
      float b = xAxis.getWorldOfFraction((double)(category + 1) / count);
      // The extra value gives the foot of the step and the y value gives its height. Both ends of
      // the segment share these, so the step stays level.
      float base = yAxis.getWorldOfValue(point.getExtraValue(), true);
      float top = yAxis.getWorldOfValue(point.getYValue(), true);

      Box3D box = getSolid(i);
      setSegment(context, box, a, base, top, b, base, top, depth.x, depth.y);
      addSolid(context, box, material);
    }

    // Each point built a solid, so all getSize() solids are checked for the nearest label depth.
    layoutPointLabels(context, depth, getSize());
  }
}
