/*
 * Lays out a three-dimensional line series as a ribbon of boxes, one between each pair of
 * neighbouring points, in the depth slot from computeBarPosition. Labels are laid out after the
 * pieces.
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
 * Three-dimensional line series: a ribbon in the series' depth slot, one piece between each two
 * neighbouring points, one hundredth of the value axis thick.
 */
class Line3DSeries extends Series3DSolids
{
  Line3DSeries(ChartView view)
  {
    super(view);
  }

  @Override
  public boolean checkType(Series series)
  {
    return series.getType() == 1;
  }

  @Override
  void layoutSolids(RenderContext context)
  {
    Axis3D xAxis = getXAxisInfo();
    Axis3D yAxis = getYAxisInfo();
    DataPointList values = getPlotValues();

    Vertex3 depth = new Vertex3();
    computeBarPosition(depth);

    // Half the ribbon's thickness, so the ribbon is one hundredth of the value axis; for example,
    // an axis 2 world units long gives half = 0.01 and a thickness of 0.02.
    float half = yAxis.getFullLength() / 200;
    Material material = getSeriesMaterial();
    int pieces = Math.max(getSize() - 1, 0);

    for (int i = 0; i < pieces; i++)
    {
      DataPoint p0 = values.getValue(i);
      DataPoint p1 = values.getValue(i + 1);
      float a = xAxis.getWorldOfValue(p0.getXValue(), false);
      float b = xAxis.getWorldOfValue(p1.getXValue(), false);
      float va = yAxis.getWorldOfValue(p0.getYValue(), true);
      float vb = yAxis.getWorldOfValue(p1.getYValue(), true);

      Box3D box = getSolid(i);
      // Each end of the piece is centred on its point's value and reaches half above and below it.
      setSegment(context, box, a, va - half, va + half, b, vb - half, vb + half, depth.x, depth.y);
      addSolid(context, box, material);
    }

    layoutPointLabels(context, depth, pieces);
  }
}
