package chart3d;

import chart.BarChartGroup;
import chart.ChartView;
import chart.DataPoint;
import chart.DataPointList;
import chart.Series;

import geometry3d.Box3D;
import geometry3d.RenderContext;
import geometry3d.Vertex3;

/**
 * Three-dimensional column or bar series: one box per point, from the point's base to its value.
 */
class Bar3DSeries extends Series3DSolids
{
  Bar3DSeries(ChartView view)
  {
    super(view);
  }

  @Override
  public boolean checkType(Series series)
  {
    return series.getType() == 0 || series.getType() == 4;
  }

  @Override
  void layoutSolids(RenderContext context)
  {
    Plot3D plot = getPlot3D();
    Axis3D xAxis = getXAxisInfo();
    Axis3D yAxis = getYAxisInfo();
    BarChartGroup group = getPlotGroup();
    DataPointList values = getPlotValues();

    Vertex3 depth = new Vertex3();
    computeBarPosition(depth);

    // Clustered bars stand side by side in their category; otherwise each series has a depth
    // slot of its own and its bar takes the whole category less the gap.
    int count = plot.clustered ? Math.max(group.getPlottableSeriesCount(), 1) : 1;
    int index = plot.clustered ? m_series.getPlottablePlotGroupIndex() : 0;
    // The gap ratio is given in percent of a bar width, so 50 becomes 0.5.
    float gap = group.getXGapRatio() / 100f;

    for (int i = 0; i < getSize(); i++)
    {
      DataPoint point = values.getValue(i);
      double category = point.getXValue();
      // Example: a division of 10, two series and a gap of 0.5 give a width of 10 / 2.5 = 4, so
      // the bars start at centre minus 4 and at the centre.
      float width = xAxis.getLengthOfDivision((int)category) / (count + gap);
      float a = xAxis.getWorldOfValue(category, false) - width * count / 2 + width * index;
      float b = a + width;
      float base = yAxis.getWorldOfValue(point.getExtraValue(), true);
      float top = yAxis.getWorldOfValue(point.getYValue(), true);

      Box3D box = getSolid(i);
      // Base and top are the same at both ends, so the solid is a box rather than a slope.
      setSegment(context, box, a, base, top, b, base, top, depth.x, depth.y);
      addSolid(context, box, getMaterial(i));
    }

    layoutPointLabels(context, depth, getSize());
  }
}
