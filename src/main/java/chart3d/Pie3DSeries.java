package chart3d;

import java.util.ArrayList;
import java.util.Comparator;

import chart.ChartFormat;
import chart.ChartView;
import chart.SeriesPoint;
import chart.DataPointInfo;
import chart.DataPointList;
import chart.PieDelegate;
import chart.SelectionDraggable;
import chart.SelectionHandler;
import chart.SelectionTool;
import chart.Series;

import app.richtext.Brush;
import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Pen;
import app.richtext.Polygon;

import geometry3d.Box3D;
import geometry3d.Drawable3D;
import geometry3d.Facet;
import geometry3d.LightSet;
import geometry3d.RenderContext;
import geometry3d.Vertex3;

/**
 * The series of a three-dimensional pie: one solid slice per data point. The slices take their
 * angles as the flat pie does, clockwise from the start angle, each its share of 360 degrees of
 * the absolute total; an exploded slice moves out along its middle angle and the disc shrinks
 * so that it still fits.
 */
class Pie3DSeries extends Series3DElement
{
  private final ArrayList<Slice> slices = new ArrayList<Slice>();
  private final ArrayList<Box3D> boxes = new ArrayList<Box3D>();
  private final Delegate pieDelegate = new Delegate();
  /**
   * Every sweep is a share of this absolute total, which is read once per init.
   */
  private double total;

  Pie3DSeries(ChartView view)
  {
    super(view);
  }

  //************
  // Overrides
  //************

  @Override
  public boolean checkType(Series series)
  {
    return series.getType() == 6;
  }

  @Override
  public void init(Series model, boolean bPaint)
  {
    super.init(model, bPaint);
    total = model.getAbsoluteYValueTotal(true);
  }

  // a 3-D pie shows its first series only
  @Override
  public boolean isPaintable()
  {
    // Requiring total > 0 also keeps the sweep division in layoutSolids from dividing by zero.
    return isFirstLayoutIndex() && total > 0;
  }

  @Override
  public SelectionDraggable createSelectionDraggable(SelectionTool tool, DataPointInfo pointInfo)
  {
    return new Plot3DDrag(tool, pointInfo);
  }

  // a slice is dragged out of the pie or back in
  @Override
  public boolean isDataPointSelectionDraggable()
  {
    return true;
  }

  /* centre and axes of the top of the disc on the device, for dragging a slice */
  @Override
  public PieDelegate getPieDelegate()
  {
    return pieDelegate;
  }

  /* selects the slice under the point of the handler */
  void selectAt(SelectionHandler handler)
  {
    // This is bounded by slices as well, so a hit test before the first layout finds nothing. The
    // lowest index whose faces contain the point wins, not the nearest slice.
    for (int i = 0; i < getSize() && i < slices.size(); i++)
    {
      if (slices.get(i).contains(handler.m_x, handler.m_y))
      {
        compareGUISelection(handler, getPointInfo(i));
        break;
      }
    }
  }

  /*
   * the outline of the slice at index: its centre and the rim at the start, middle and end
   * angles, at the top and the bottom of the disc
   */
  @Override
  Box3D getPointBox(int index)
  {
    // Boxes exist only after layoutSolids; a higher index throws IndexOutOfBoundsException.
    return boxes.get(index);
  }

  @Override
  void layoutSolids(RenderContext context)
  {
    Plot3DBase plot = (Plot3DBase)getPlotInfo();
    float top = plot.getWorldMax().y;
    float bottom = plot.getWorldMin().y;
    int plotExplosion = getPlot().getExplosionForLayout();
    int count = getSize();

    // This starts at the plot's explosion, so negative point values never lower it.
    int maxExplosion = plotExplosion;
    for (int i = 0; i < count; i++)
      maxExplosion = Math.max(maxExplosion, getDataPoint(i).getExplosionForLayout());
    // The disc shrinks so the most exploded slice still ends at 1. For example, an explosion of 25
    // gives radius 0.8 and a shift of 0.2, reaching 0.8 + 0.2 = 1.
    float radius = 100f / (100 + maxExplosion);

    DataPointList values = getPlotValues();
    double angle = getStartAngleForLayout();
    // This runs before the loop so midAngles holds at least count entries.
    pieDelegate.layout(context, radius, top, plot.getView3DOptions().getRotation(), count);

    // Slices and boxes are kept between layouts and only grow. Entries past count stay, but they
    // are not added to the plot.
    while (slices.size() < count)
    {
      slices.add(new Slice(plot.getLight()));
      boxes.add(new Box3D());
    }

    for (int i = 0; i < count; i++)
    {
      // For example, values 1 and 3 give sweeps of 90 and 270 degrees.
      double sweep = 360.0 * values.getValue(i).getYValue() / total;
      int explosion = getDataPoint(i).getExplosionForLayout();
      // A negative point explosion means the point takes the plot's explosion.
      if (explosion < 0)
        explosion = plotExplosion;
      double mid = Math.toRadians(angle + sweep / 2);
      float shift = radius * explosion / 100f;
      float cx = (float)(shift * Math.cos(mid));
      float cz = (float)(shift * Math.sin(mid));

      // This is stored in degrees, while mid is in radians.
      pieDelegate.midAngles[i] = angle + sweep / 2;
      Slice slice = slices.get(i);
      slice.set(context, cx, cz, radius, angle, sweep, bottom, top);
      setMaterial(slice, getDataPoint(i));
      plot.addDrawable(slice);

      // This must follow slice.set, because it reads the vertices just set.
      setPointBox(context, boxes.get(i), slice);
      layoutPointLabel(context, plot, slice, i, cx, cz, radius, mid, top);

      angle += sweep;
    }

    // the side faces reach this far below the top on the device (toDevice reuses its point)
    float y0 = context.toDevice(0, top, radius).y;
    // Adding 0.5 rounds the height. For example, a top at 120.3 and a bottom at 140.0 give
    // (int)20.2 = 20.
    depth = (int)(context.toDevice(0, bottom, radius).y - y0 + 0.5f);
  }

  //********
  // Helper
  //********

  /* the fill and outline of the point, as the flat pie draws it */
  private void setMaterial(Slice slice, SeriesPoint point)
  {
    ChartFormat format = point.getBackDrop();
    slice.fill = format.getFill().getBrush(point.getAutoPaletteIndex());
    slice.pen = format.getLineStyle().getRWPen();
  }

  private void setPointBox(RenderContext context, Box3D box, Slice slice)
  {
    Facet top = slice.getTop();
    Facet bottom = slice.getBottom();
    // A cap has 48 vertices: vertex 0 is the centre, vertex 1 the rim at the start angle, vertex
    // 47 the rim at the end. Vertex 24 lies at 23/46 of the sweep, exactly the middle.
    int n = top.getVertexCount();
    Vertex3 t0 = top.getVertex(0), t1 = top.getVertex(1), t2 = top.getVertex(n / 2), t3 = top.getVertex(n - 1);
    Vertex3 b0 = bottom.getVertex(0), b1 = bottom.getVertex(1), b2 = bottom.getVertex(n / 2), b3 = bottom.getVertex(n - 1);
    // the top facet of the box is (3, 2, 7, 6), the bottom (5, 4, 1, 0)
    box.set(context,
            b0.x, b0.y, b0.z,  b1.x, b1.y, b1.z,  t1.x, t1.y, t1.z,  t0.x, t0.y, t0.z,
            b2.x, b2.y, b2.z,  b3.x, b3.y, b3.z,  t3.x, t3.y, t3.z,  t2.x, t2.y, t2.z,
            1, 1, true, false, false);
  }

  /* a visible label stands on the top of its slice, two thirds out from the centre */
  private void layoutPointLabel(RenderContext context, Plot3DBase plot, Slice slice, int index,
                                float cx, float cz, float radius, double mid, float top)
  {
    DataPointLabel3D label = getPointLabel(index);
    if (label == null || !label.isVisible())
      return;
    // The label sits at two thirds of the radius, measured from the slice's shifted centre, so it
    // follows the explosion.
    float r = radius * 2 / 3;
    label.layoutCentered(context, cx + (float)(r * Math.cos(mid)), top, cz + (float)(r * Math.sin(mid)));
    // A smaller distance sorts the label after its slice. The label is also added after the slice,
    // so on equal distances the stable sort still keeps it behind.
    label.setViewDistance(slice.getViewDistance() - 0.0000001f);
    plot.addDrawable(label);
  }

  /**
   * The top of the disc on the device: an ellipse about the projected centre, its axes along the
   * device's x and y. The middle angles of the slices are taken from the direction the rotation
   * turns to the right.
   */
  static class Delegate extends PieDelegate
  {
    double[] midAngles = new double[0];
    private int rotation;

    void layout(RenderContext context, float radius, float top, int rotation, int count)
    {
      this.rotation = rotation;
      // This only grows, so it may be longer than count.
      if (midAngles.length < count)
        midAngles = new double[count];
      Vertex3 p = context.toDevice(0, top, 0);
      m_centerX = Math.round(p.x);
      m_centerY = Math.round(p.y);
      double a = Math.toRadians(rotation);
      // The major axis is the device x distance from the centre to the rim point at the rotation
      // angle.
      p = context.toDevice((float)(radius * Math.cos(a)), top, (float)(radius * Math.sin(a)));
      m_majorAxis = Math.round(Math.abs(p.x - m_centerX));
      // The minor axis is the device y distance to the rim point a quarter turn further on.
      p = context.toDevice((float)(-radius * Math.sin(a)), top, (float)(radius * Math.cos(a)));
      m_minorAxis = Math.round(Math.abs(p.y - m_centerY));
      m_rect.setBounds(m_centerX - m_majorAxis, m_centerY - m_minorAxis, 2 * m_majorAxis, 2 * m_minorAxis);
    }

    @Override
    protected double getDataPointMidAngle(int index)
    {
      // The angle is taken relative to the rotation, the direction the major axis was measured
      // along.
      return midAngles[index] - rotation;
    }
  }

  /**
   * One slice of the disc: a top and a bottom facet through the centre and the rim, and a ring
   * of four-vertex sides, the first and the last of them the cut faces from the centre to the
   * rim. The rim sides are shaded by the plot's light; the caps keep the slice's colour.
   */
  static class Slice implements Drawable3D
  {
    /** vertices of a cap: the centre and the rim points */
    static final int CAP_VERTICES = 48;

    private final Facet top = new Facet(CAP_VERTICES);
    private final Facet bottom = new Facet(CAP_VERTICES);
    private final Facet[] sides = new Facet[CAP_VERTICES];
    private final Vertex3 center = new Vertex3();
    private final LightSet light;
    private float viewDistance;
    private boolean full;
    Brush fill;
    Pen pen;

    Slice(LightSet light)
    {
      this.light = light;
      for (int i = 0; i < CAP_VERTICES; i++)
      {
        // the sides share the vertex objects of the caps
        Facet side = sides[i] = new Facet(4);
        // The modulo wraps the last side back to the centre, so side 47 is the cut face at the
        // end.
        int j = (i + 1) % CAP_VERTICES;
        side.setVertex(0, bottom.getVertex(i));
        side.setVertex(1, bottom.getVertex(j));
        side.setVertex(2, top.getVertex(j));
        side.setVertex(3, top.getVertex(i));
      }
    }

    Facet getTop()
    {
      return top;
    }

    Facet getBottom()
    {
      return bottom;
    }

    /**
     * Sets the slice about the centre (cx, cz) with the given radius, from the start angle over
     * the sweep (degrees, clockwise seen from above), between the heights bottom and top, and
     * projects it.
     */
    void set(RenderContext context, float cx, float cz, float radius, double start, double sweep,
             float bottom, float top)
    {
      for (int k = 0; k < CAP_VERTICES; k++)
      {
        float x = cx, z = cz;
        if (k > 0)
        {
          // Rim vertices 1 to 47 span the sweep in 46 equal steps. For example, a sweep of 92
          // gives 2 degrees per step.
          double a = Math.toRadians(start + sweep * (k - 1) / (CAP_VERTICES - 2));
          x += (float)(radius * Math.cos(a));
          z += (float)(radius * Math.sin(a));
        }
        this.top.setVertex(k, x, top, z);
        this.bottom.setVertex(k, x, bottom, z);
      }
      // The tolerance lets a single slice of the whole total count as full despite rounding.
      full = Math.abs(sweep) >= 359.99;

      // inside point: half way out along the middle angle, half way up
      double mid = Math.toRadians(start + sweep / 2);
      // A full disc's centre is the inside point itself. That point is handed to toDevice and
      // gives the slice's view distance.
      float r = full ? 0 : radius / 2;
      center.set(cx + (float)(r * Math.cos(mid)), (top + bottom) / 2, cz + (float)(r * Math.sin(mid)));

      this.top.toDevice(context, center);
      this.bottom.toDevice(context, center);
      for (int i = 0; i < CAP_VERTICES; i++)
        sides[i].toDevice(context, center);
      // a whole disc has no cut faces
      if (full)
      {
        // In a whole disc, the two cut faces lie inside the solid and must not be drawn.
        sides[0].setViewable(false);
        sides[CAP_VERTICES - 1].setViewable(false);
      }
      viewDistance = context.viewDistance(center);
    }

    public float getViewDistance()
    {
      return viewDistance;
    }

    /* a face of the slice turned to the viewer covers the device point */
    boolean contains(int x, int y)
    {
      if (top.isViewable() && top.getPolygon().contains(x, y))
        return true;
      if (bottom.isViewable() && bottom.getPolygon().contains(x, y))
        return true;
      for (Facet side : sides)
        if (side.isViewable() && side.getPolygon().contains(x, y))
          return true;
      return false;
    }

    /**
     * The sides facing the viewer from the farthest to the nearest, the rim sides without
     * outline but for their edge at the rim, then the cap facing the viewer.
     */
    public void drawPrimary(RenderContext context)
    {
      DeviceContext dc = context.getDC2();
      ArrayList<Facet> visible = new ArrayList<Facet>();
      for (Facet side : sides)
        if (side.isViewable())
          visible.add(side);
      // Within a slice, the sides sort from farthest to nearest, just as the plot sorts its
      // slices.
      visible.sort(new Comparator<Facet>()
      {
        public int compare(Facet a, Facet b)
        {
          return Float.compare(b.getViewDistance(), a.getViewDistance());
        }
      });

      for (Facet side : visible)
      {
        // Cut faces get a full outline. Rim sides get no outline except one rim edge.
        boolean cut = side == sides[0] || side == sides[CAP_VERTICES - 1];
        fill(dc, context, side, true, cut);
        if (!cut && hasPen())
        {
          Polygon p = side.getPolygon();
          dc.setPen(pen);
          boolean upper = top.isViewable();
          // Vertices 0 and 1 lie on the bottom rim, 3 and 2 on the top. The visible cap's outline
          // draws its own rim, so here only the opposite rim edge is drawn.
          int a = upper ? 0 : 3, b = upper ? 1 : 2;
          dc.drawLine(p.xpoints[a], p.ypoints[a], p.xpoints[b], p.ypoints[b]);
        }
      }

      // The cap is drawn last, over the sides, outlined and unshaded.
      if (top.isViewable())
        fill(dc, context, top, false, true);
      else if (bottom.isViewable())
        fill(dc, context, bottom, false, true);
    }

    public void drawSecondary(RenderContext context)
    {
    }

    private boolean hasPen()
    {
      return pen != null && !pen.isNull();
    }

    private void fill(DeviceContext dc, RenderContext context, Facet facet, boolean shade, boolean outline)
    {
      // The outline needs both the request and a pen that draws. Otherwise a null pen leaves the
      // polygon without an edge.
      if (outline && hasPen())
        dc.setPen(pen);
      else
        dc.setNullPen();
      if (fill == null)
        dc.setNullFill();
      else
      {
        dc.setFill(fill);
        // The colours are scaled on the context's current brush, after setFill has set it.
        if (shade && light.isSources())
        {
          float intensity = intensity(facet.getNormal(context, true));
          Brush brush = dc.getCurrentBrush();
          ExcelPalette palette = dc.getPalette();
          brush.setFillColor(shade(palette, brush.getFillColor(), intensity));
          brush.setPatternColor(shade(palette, brush.getPatternColor(), intensity));
        }
      }
      dc.polygon(facet.getPolygon());
    }

    /* ambient light plus every source the face turns to, at most 1 */
    private float intensity(Vertex3 normal)
    {
      float intensity = light.getAmbientIntensity();
      for (int i = 0; i < light.getSourceCount(); i++)
      {
        float dot = light.getSource(i).getDirection().dot(normal);
        if (dot > 0)
          intensity += dot * light.getSource(i).getIntensity();
      }
      // For example, an ambient of 0.3 plus a source of 0.8 met head-on gives 1.1, which is
      // clamped to 1.
      return Math.min(1f, Math.max(0f, intensity));
    }

    private static int shade(ExcelPalette palette, int color, float intensity)
    {
      int rgb = palette.getRGB(color);
      // Each channel is truncated. For example, red 200 at 0.75 gives 150.
      return ExcelPalette.getActualRGB(
        (int)(ExcelPalette.getRValue(rgb) * intensity),
        (int)(ExcelPalette.getGValue(rgb) * intensity),
        (int)(ExcelPalette.getBValue(rgb) * intensity));
    }
  }
}
