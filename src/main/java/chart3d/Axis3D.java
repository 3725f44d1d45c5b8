package chart3d;

import chart.AxisHost;
import chart.AxisTitleInfo;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.LineShape;
import app.richtext.Point3;

import geometry3d.RenderContext;
import geometry3d.Vertex3;

/**
 * One axis of a three-dimensional plot. The axis runs along one edge of the world box; its
 * segment, ticks, grids and labels are the device projections of points on that edge and on the
 * wall planes. Positions along the axis are fractions from 0 (the axis start) to 1 (its end).
 */
abstract class Axis3D extends AxisHost
{
  final Plot3D m_plot;

  /** context of the last layout; positions are projected through its transform */
  RenderContext m_context;

  Axis3D(Plot3D plot)
  {
    super(plot.m_painter);
    m_plot = plot;
  }

  //*****************
  // Kind of axis
  //*****************

  /** world coordinate the axis runs along: 0 x, 1 y, 2 z */
  abstract int getWorldAxis();

  /** fraction of the axis length at which the value lies */
  abstract double getFractionOfValue(double value, boolean clip);

  /** fraction of the axis length at which the tick lies */
  abstract double getFractionOfTick(int tickIndex, boolean major);

  /** fraction of the axis length at which the label lies */
  abstract double getFractionOfLabel(int layoutIndex);

  /** number of equal divisions of the axis; at least one */
  int getDivisionCount()
  {
    // The count is kept at least one, because lengths and fractions are divided by it.
    return Math.max(m_scale.getMajorDivisionsForLayout(), 1);
  }

  //*****************
  // World positions
  //*****************

  float getFullLength()
  {
    int c = getWorldAxis();
    return get(m_plot.getWorldMax(), c) - get(m_plot.getWorldMin(), c);
  }

  float getLengthOfDivision(int index)
  {
    // The index is not used, since all divisions are equal. For example, a length of 10 with 4
    // divisions gives 2.5.
    return getFullLength() / getDivisionCount();
  }

  /**
   * World coordinate at which division index begins, counted in the direction of the axis.
   */
  float getPointOfDivision(int index)
  {
    // For example, index 1 of 4 divisions gives fraction 0.25.
    return getWorldOfFraction((double)index / getDivisionCount());
  }

  /** world coordinate of the value along the axis; clipped, it stays within the axis */
  float getWorldOfValue(double value, boolean clip)
  {
    return getWorldOfFraction(getFractionOfValue(value, clip));
  }

  /**
   * The depth axis runs from the near end of the box to the far end, the others from the minimum
   * to the maximum; a reversed axis runs the other way.
   */
  float getWorldOfFraction(double fraction)
  {
    int c = getWorldAxis();
    float lo = get(m_plot.getWorldMin(), c);
    float hi = get(m_plot.getWorldMax(), c);
    // A reversed depth axis runs forward. With lo 0 and hi 10, fraction 0.2 gives 2 forward and 8
    // backward.
    boolean backward = (c == 2) != m_bReversed;
    return backward ? hi - (float)fraction * (hi - lo) : lo + (float)fraction * (hi - lo);
  }

  /**
   * World coordinate, across the axis, of the corner where the walls meet (which = 0), of the
   * open side of the box (which = 1), or of the axis line itself (which = 2).
   */
  float getCross(int coord, int which)
  {
    Vertex3 min = m_plot.getWorldMin();
    Vertex3 max = m_plot.getWorldMax();
    short octant = m_plot.getOctant(true);
    // In octants 1 to 4 the side wall is at minimum x; in octants 3 to 6 the back wall is at
    // maximum z.
    boolean sideAtMin = octant <= 4;
    boolean backAtMax = octant >= 3 && octant <= 6;
    switch (coord)
    {
      case 0 :
      {
        float side = sideAtMin ? min.x : max.x;
        float open = sideAtMin ? max.x : min.x;
        // The value axis stands on the edge of the side wall; the others run along the open side.
        return which == 0 || (which == 2 && getWorldAxis() == 1) ? side : open;
      }
      case 1 :
        // The floor is at minimum y, both for the wall corner and for the axis line.
        return which == 1 ? max.y : min.y;
      default :
        float back = backAtMax ? max.z : min.z;
        float front = backAtMax ? min.z : max.z;
        // The axis line lies on the front, the same as the open side.
        return which == 0 ? back : front;
    }
  }

  /**
   * Device point of the world point at the fraction along the axis, the two other coordinates
   * taken from a and b (see getCross).
   */
  void toDevice(double fraction, int whichA, int whichB, Point3 pt)
  {
    int c = getWorldAxis();
    // The two other coordinates follow by rotation. For the y axis, a is z and b is x.
    float[] p = new float[3];
    p[c] = getWorldOfFraction(fraction);
    p[(c + 1) % 3] = getCross((c + 1) % 3, whichA);
    p[(c + 2) % 3] = getCross((c + 2) % 3, whichB);
    Vertex3 d = m_context.toDevice(p[0], p[1], p[2]);
    // The projected point is rounded to the nearest device pixel.
    pt.set(Math.round(d.x), Math.round(d.y));
  }

  private static float get(Vertex3 v, int coord)
  {
    return coord == 0 ? v.x : coord == 1 ? v.y : v.z;
  }

  //*****************
  // Layout
  //*****************

  /**
   * Projects the axis onto the device after the world or the viewport changed; the projection
   * is the same whether or not the pass (first) is made before any insets are known.
   */
  void updateLayout(RenderContext context, boolean first)
  {
    // The context must be stored before toDevice runs, because toDevice projects through it.
    m_context = context;

    Point3 p0 = new Point3();
    Point3 p1 = new Point3();
    // Both ends of the axis line lie at fractions 0 and 1.
    toDevice(0, 2, 2, p0);
    toDevice(1, 2, 2, p1);

    // The segment runs top to bottom for vertical labels and left to right otherwise, so its
    // 2-D length is never negative.
    boolean swap = m_bVerticalForTickLabels ? p0.y > p1.y : p0.x > p1.x;
    if (swap)
      m_segment.set(p1, p0);
    else
      m_segment.set(p0, p1);
  }

  /**
   * An axis seen end-on collapses to a point; its labels then have no room and are not painted.
   */
  void checkIntersection(RenderContext context)
  {
    m_context = context;
    // The extents are summed, so the length is zero only when both ends project onto the same
    // point.
    m_bLabelsPaintable = isLabelsPaintableForInit()
      && (m_segment.maxX() - m_segment.minX()) + (m_segment.maxY() - m_segment.minY()) > 0;
  }

  //*****************
  // AxisHost
  //*****************

  /** before the plot's init binds it to its axis there is nothing to add */
  @Override
  public void add2PlotPaintRect(Frame2 paintRects)
  {
    if (m_axis != null)
      super.add2PlotPaintRect(paintRects);
  }

  @Override
  public LineShape createSegment()
  {
    return new LineShape();
  }

  @Override
  public AxisTitleInfo createTitleInfo()
  {
    return new Axis3DInfo(this);
  }

  @Override
  public int getNumSegmentsPerGridLine()
  {
    // a grid line runs across both walls that meet the axis
    return 2;
  }

  @Override
  public void getAxisLineCoordinates(Point3 ptUpper, Point3 ptLower, double value, boolean upper)
  {
    getWallLine(ptUpper, ptLower, getFractionOfValue(value, true), upper);
  }

  @Override
  public void getGridCoordinates(Point3 a, Point3 b, int tickIndex, boolean first, boolean majorTickLines)
  {
    getWallLine(a, b, getFractionOfTick(tickIndex, majorTickLines), first);
  }

  /**
   * The line from the corner of the walls across the first wall (first) or the second one.
   */
  private void getWallLine(Point3 a, Point3 b, double fraction, boolean first)
  {
    // Both grid lines start at the wall corner. The far end moves to the open side in one of the
    // two cross coordinates.
    toDevice(fraction, 0, 0, a);
    if (first)
      toDevice(fraction, 1, 0, b);
    else
      toDevice(fraction, 0, 1, b);
  }

  @Override
  public void getLabelCoordinates(Point3 pt, int numLevelC, int levelIndex)
  {
    toDevice(getFractionOfLabel(numLevelC), 2, 2, pt);
  }

  @Override
  public void getTickCoordinates(Point3 ptUpper, Point3 ptLower, int tickIndex, int length, short style, boolean majorTick)
  {
    toDevice(getFractionOfTick(tickIndex, majorTick), 2, 2, ptUpper);
    // The tick starts on the axis line, and the Cartesian helper sets its other end.
    getTickCoordinatesCartesian(ptUpper, ptLower, tickIndex, length, style);
  }

  @Override
  public void getTitleCoordinates(DeviceContext dc, Point3 dest)
  {
    // The title sits beyond the labels: left of a vertical segment, below a horizontal one.
    int offset = m_titleInfo.getOffsetFromLabels(dc) + getLabelOffset(dc);
    dest.x = (m_segment.x1 + m_segment.x2) / 2;
    dest.y = (m_segment.y1 + m_segment.y2) / 2;
    if (m_bVerticalForTickLabels)
      dest.x = m_segment.minX() - offset;
    else
      dest.y = m_segment.maxY() + offset;
  }

  @Override
  public boolean isTitleViewable()
  {
    return true;
  }

  @Override
  public boolean isCrossBetweenForInit()
  {
    return m_scale.doCrossBetween();
  }

  @Override
  public boolean isLabelsSwitchedForInit()
  {
    return false;
  }

  @Override
  public boolean isReverseOrderForInit()
  {
    return m_scale.isReverseOrder();
  }

  @Override
  public boolean isTickSwitchedForInit()
  {
    return false;
  }

  @Override
  public boolean isVerticalForInit()
  {
    return getWorldAxis() == 1;
  }

  @Override
  public boolean isVerticalForTickLabelsForInit()
  {
    return getWorldAxis() == 1;
  }

  @Override
  public boolean isVisibleForInit()
  {
    return m_axis.isVisible();
  }
}
