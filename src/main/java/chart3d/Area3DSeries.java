/*
 * Lays out a three-dimensional area series as solids. Each pair of neighbouring points is
 * projected through the category and value axes into one box, which runs from each point's extra
 * value up to its value, in the depth slot from computeBarPosition. The labels are placed after
 * the boxes.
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
 * Three-dimensional area series: between each two neighbouring points a solid reaching from the
 * points' bases up to their values, in the series' depth slot.
 */
class Area3DSeries extends Series3DSolids
{
  Area3DSeries(ChartView view)
  {
    super(view);
  }

  @Override
  public boolean checkType(Series series)
  {
    return series.getType() == 2;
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
    // One solid joins each pair of neighbours, so 5 points give 4 pieces; with one point or none
    // there are no pieces and no solid is made.
    int pieces = Math.max(getSize() - 1, 0);

    for (int i = 0; i < pieces; i++)
    {
      DataPoint p0 = values.getValue(i);
      DataPoint p1 = values.getValue(i + 1);

      Box3D box = getSolid(i);
      // Value-axis coordinates are clipped to the axis but category positions are not, so only
      // heights are held inside the world box.
      setSegment(context, box,
                 xAxis.getWorldOfValue(p0.getXValue(), false),
                 yAxis.getWorldOfValue(p0.getExtraValue(), true),
                 yAxis.getWorldOfValue(p0.getYValue(), true),
                 xAxis.getWorldOfValue(p1.getXValue(), false),
                 yAxis.getWorldOfValue(p1.getExtraValue(), true),
                 yAxis.getWorldOfValue(p1.getYValue(), true),
                 depth.x, depth.y);
      addSolid(context, box, material);
    }

    layoutPointLabels(context, depth, pieces);
  }
}
