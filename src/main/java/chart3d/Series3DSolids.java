package chart3d;

import java.util.ArrayList;

import chart.ChartFormat;
import chart.ChartView;
import chart.DataPoint;
import chart.SeriesPoint;
import chart.DataPointList;

import geometry3d.Box3D;
import geometry3d.Material;
import geometry3d.RenderContext;
import geometry3d.Vertex3;

/**
 * A three-dimensional series built of six-sided solids, one per point or per segment between two
 * points, kept from one layout to the next.
 */
abstract class Series3DSolids extends Series3DBase
{
  /**
   * Solids are kept between layouts and never removed.
   */
  private final ArrayList<Box3D> solids = new ArrayList<Box3D>();

  Series3DSolids(ChartView view)
  {
    super(view);
  }

  /** the solid at index, made on first use */
  Box3D getSolid(int index)
  {
    // The list grows to index + 1, filling any gap with new boxes.
    while (solids.size() <= index)
      solids.add(new Box3D());
    return solids.get(index);
  }

  /** fill and outline of the point at index, shaded by the plot's light */
  Material getMaterial(int index)
  {
    SeriesPoint point = getDataPoint(index);
    ChartFormat format = point.getBackDrop();
    return new Material(
      format.getFill().getBrush(point.getAutoPaletteIndex()),
      format.getLineStyle().getRWPen(),
      true);
  }

  /** fill and outline of the whole series, shaded by the plot's light */
  Material getSeriesMaterial()
  {
    ChartFormat format = m_series.getBackDrop();
    return new Material(
      format.getFill().getBrush(m_series.getAutoPaletteIndex()),
      format.getLineStyle().getRWPen(),
      true);
  }

  /**
   * Sets the solid between the category positions a and b: at a it reaches from ya0 to ya1 along
   * the value axis, at b from yb0 to yb1, and in depth from z0 to z1. Horizontal plots run the
   * categories along y and the values along x.
   */
  void setSegment(RenderContext context, Box3D box,
                  float a, float ya0, float ya1,
                  float b, float yb0, float yb1,
                  float z0, float z1)
  {
    // The first four corners always lie at hi and the last four at lo, whichever of z0 and z1 is
    // larger.
    float lo = Math.min(z0, z1);
    float hi = Math.max(z0, z1);

    if (getPlot3D().m_bVertical)
    {
      box.set(context,
              a, ya0, hi,  b, yb0, hi,  b, yb1, hi,  a, ya1, hi,
              b, yb0, lo,  a, ya0, lo,  a, ya1, lo,  b, yb1, lo,
              1, 1, true, false, false);
    }
    else
    {
      // This is the same box with the roles of x and y swapped.
      box.set(context,
              ya0, a, hi,  yb0, b, hi,  yb1, b, hi,  ya1, a, hi,
              yb0, b, lo,  ya0, a, lo,  ya1, a, lo,  yb1, b, lo,
              1, 1, true, false, false);
    }
  }

  /** projects the solid and hands it to the plot, to be painted in depth order */
  void addSolid(RenderContext context, Box3D box, Material material)
  {
    box.setMaterial(material);
    // The box must be projected before its view distance is computed.
    box.toDevice(context);
    box.calculateViewDistance(context, (short)0);
    getPlot3D().addDrawable(box);
  }

  /**
   * Places the label of each point at its category and value, on the nearer face of the depth
   * range (depth.x to depth.y), just in front of the nearest of the first count solids.
   */
  void layoutPointLabels(RenderContext context, Vertex3 depth, int count)
  {
    Axis3D xAxis = getXAxisInfo();
    Axis3D yAxis = getYAxisInfo();
    DataPointList values = getPlotValues();
    boolean vertical = getPlot3D().m_bVertical;
    boolean visible = false;

    for (int i = 0; i < getSize(); i++)
    {
      DataPoint point = values.getValue(i);
      float a = xAxis.getWorldOfValue(point.getXValue(), false);
      float v = yAxis.getWorldOfValue(point.getYValue(), true);
      // Horizontal plots swap the arguments, so labels follow the axes of the solids.
      if (vertical ? layoutSeriesElement(context, depth, a, v, i)
                   : layoutSeriesElement(context, depth, v, a, i))
        visible = true;
    }

    Box3D nearest = null;
    // The nearest solid has the smallest distance. With a count of 0, no distances are updated.
    for (int i = 0; i < count; i++)
    {
      Box3D box = getSolid(i);
      if (nearest == null || box.getViewDistance() < nearest.getViewDistance())
        nearest = box;
    }

    if (nearest != null)
      updateViewDistances(nearest, visible);
  }
}
