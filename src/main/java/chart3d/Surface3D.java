package chart3d;

import chart.BarChartGroup;
import chart.ChartView;
import chart.DataPoint;
import chart.DataPointList;
import chart.Series;

import geometry3d.Box3D;
import geometry3d.Material;
import geometry3d.RenderContext;
import geometry3d.Vertex3;

/**
 * Three-dimensional surface series: the series are the edges of a grid across the depth axis,
 * each in the middle of its depth division. A series lays the band from its own edge to the edge
 * of the next series, one sheet between each two neighbouring categories, one hundredth of the
 * value axis thick; the last series closes the surface and lays no band.
 */
class Surface3D extends Series3DSolids
{
  Surface3D(ChartView view)
  {
    super(view);
  }

  @Override
  public boolean checkType(Series series)
  {
    return series.getType() == 13;
  }

  /** the series after this one in its plot group, or null for the last */
  private Series getNextSeries()
  {
    BarChartGroup group = getPlotGroup();
    int count = group.getSeriesCount();
    // The loop stops one short of the end, so the last series finds no successor and gets null.
    for (int i = 0; i < count - 1; i++)
      if (group.getSeriesImpl(i) == m_series)
        return group.getSeriesImpl(i + 1);
    return null;
  }

  /** world depth of the middle of division index */
  private float getDepthOfSeries(Axis3D zAxis, int index)
  {
    float half = zAxis.getLengthOfDivision(index) / 2;
    float point = zAxis.getPointOfDivision(index);
    // On a reversed axis the divisions count the other way, so the middle lies half a division
    // past the point instead of before it.
    return zAxis.m_bReversed ? point + half : point - half;
  }

  @Override
  void layoutSolids(RenderContext context)
  {
    Axis3D xAxis = getXAxisInfo();
    Axis3D yAxis = getYAxisInfo();
    Axis3D zAxis = getZAxisInfo();
    DataPointList values = getPlotValues();

    Vertex3 depth = new Vertex3();
    computeBarPosition(depth);

    Series next = getNextSeries();
    int pieces = 0;
    if (next != null)
    {
      DataPointList nextValues = next.getPlotValues();
      // One sheet for each pair of neighbouring points that both series have. With 5 and 4 points
      // that is 3 sheets; with fewer than two points in either series there are none.
      pieces = Math.max(Math.min(getSize(), nextValues.getValueCount()) - 1, 0);
      float z0 = getDepthOfSeries(zAxis, getLayoutIndex());
      // The next series' edge is taken from the following depth division, one layout index on.
      float z1 = getDepthOfSeries(zAxis, getLayoutIndex() + 1);
      float thick = yAxis.getFullLength() / 100;
      Material material = getSeriesMaterial();

      for (int i = 0; i < pieces; i++)
      {
        DataPoint p0 = values.getValue(i);
        DataPoint p1 = values.getValue(i + 1);
        DataPoint q0 = nextValues.getValue(i);
        DataPoint q1 = nextValues.getValue(i + 1);
        Box3D box = getSolid(i);
        setSheet(context, box,
                 xAxis.getWorldOfValue(p0.getXValue(), false),
                 xAxis.getWorldOfValue(p1.getXValue(), false),
                 z0,
                 yAxis.getWorldOfValue(p0.getYValue(), true),
                 yAxis.getWorldOfValue(p1.getYValue(), true),
                 z1,
                 yAxis.getWorldOfValue(q0.getYValue(), true),
                 yAxis.getWorldOfValue(q1.getYValue(), true),
                 thick);
        addSolid(context, box, material);
      }
    }

    // Labels only for as many points as sheets were laid, so the last series gets none.
    layoutPointLabels(context, depth, pieces);
  }

  /**
   * Sets the sheet between the category positions a and b, from the edge at depth z0 (values va0
   * at a, vb0 at b) to the edge at depth z1 (va1, vb1); its underside lies thick below.
   */
  private void setSheet(RenderContext context, Box3D box, float a, float b,
                        float z0, float va0, float vb0,
                        float z1, float va1, float vb1, float thick)
  {
    // the nearer edge (larger depth) is the front face, as in setSegment
    if (z0 < z1)
    {
      // The values swap along with their edges, so each edge keeps its own heights.
      float t = z0; z0 = z1; z1 = t;
      t = va0; va0 = va1; va1 = t;
      t = vb0; vb0 = vb1; vb1 = t;
    }
    if (getPlot3D().m_bVertical)
    {
      // The four corners of the front edge come first, then the back edge's corners in the reverse
      // order around.
      box.set(context,
              a, va0 - thick, z0,  b, vb0 - thick, z0,  b, vb0, z0,  a, va0, z0,
              b, vb1 - thick, z1,  a, va1 - thick, z1,  a, va1, z1,  b, vb1, z1,
              1, 1, true, false, false);
    }
    else
    {
      // Horizontal plots put the values on world x and the categories on y, so each corner swaps
      // its first two coordinates.
      box.set(context,
              va0 - thick, a, z0,  vb0 - thick, b, z0,  vb0, b, z0,  va0, a, z0,
              vb1 - thick, b, z1,  va1 - thick, a, z1,  va1, a, z1,  vb1, b, z1,
              1, 1, true, false, false);
    }
  }
}
