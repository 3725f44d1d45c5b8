package chart3d;

import chart.ChartView;
import chart.PlotSeries;
import chart.SelectionHandler;
import chart.View3DOptions;

import app.richtext.DeviceContext;
import app.richtext.Frame2;

import geometry3d.BoundingBox;
import geometry3d.Drawable3D;
import geometry3d.LightSet;
import geometry3d.RenderContext;
import geometry3d.Transform3;
import geometry3d.Vertex3;

/**
 * Base of the three-dimensional plots: the world box the data is scaled into, the transform from
 * world to device coordinates, the light, and the viewing octant. Series add the solids they
 * build while laying out; drawing paints them from the farthest to the nearest.
 */
public abstract class Plot3DBase extends PlotSeries
{
  /** the series of the plot are stacked on each other */
  boolean stacked;

  /**
   * One context is reused, and each createRenderContext call rebinds it to the new dc.
   */
  private final RenderContext renderContext = new RenderContext();
  private final LightSet light = new LightSet();
  private final BoundingBox worldBox = new BoundingBox();
  /**
   * These are used when the plot type keeps no model stack of its own.
   */
  private final ModelStack drawables = new ModelStack();

  /** octant of the horizontal viewing direction, 1 to 8, counted in 45 degree steps */
  private short octant = 1;
  /** 1 when the plot is seen from above, 2 from below */
  private short verticalOctant = 1;

  protected Plot3DBase(ChartView painter)
  {
    super(painter);
  }

  //*****************
  // Subclass layout
  //*****************

  /** draws walls, grids, series, axes and labels */
  abstract void drawElements(RenderContext context, SelectionHandler handler);

  /** lays out axes, world and series before drawing */
  abstract void layoutElements(RenderContext context);

  /** model stack of the plot, when the plot type keeps one */
  ModelStack getModelStack()
  {
    // The default is null, so solids go to the plot's own list.
    return null;
  }

  @Override
  public void drawElements(DeviceContext dc, SelectionHandler handler)
  {
    drawElements(createRenderContext(dc), handler);
  }

  @Override
  public void layout(DeviceContext dc)
  {
    // Both lists are cleared, so solids from the previous layout are not painted again.
    drawables.clear();
    ModelStack stack = getModelStack();
    if (stack != null)
      stack.clear();
    RenderContext context = createRenderContext(dc);
    // The axes and world must be laid out before any series builds its solids.
    layoutElements(context);

    // the series build their solids once the axes and the world are laid out
    for (int i = 0; i < getSize(); i++)
    {
      Object info = m_seriesInfos.getObject(i);
      if (info instanceof Series3DBase && ((Series3DBase)info).isPaintable())
        ((Series3DBase)info).layoutSolids(context);
    }
  }

  /**
   * The plot's render context, drawing on dc with the plot's light.
   */
  RenderContext createRenderContext(DeviceContext dc)
  {
    renderContext.setDC2(dc);
    renderContext.setLight(light);
    return renderContext;
  }

  /** a drag moved a part of the plot: the chart is laid out and painted again */
  void updateDragDisplay()
  {
    m_painter.invalidateAll();
  }

  //*****************
  // World
  //*****************

  View3DOptions getView3DOptions()
  {
    return getPlot().getThreed();
  }

  LightSet getLight()
  {
    return light;
  }

  Transform3 getTransform()
  {
    return renderContext.getTransform();
  }

  BoundingBox getWorldBox()
  {
    return worldBox;
  }

  Vertex3 getWorldMin()
  {
    return worldBox.getMin();
  }

  Vertex3 getWorldMax()
  {
    return worldBox.getMax();
  }

  /**
   * The base lays out no solids of its own; it only fixes the viewing octant the walls and
   * series depend on.
   */
  void layoutWorld(RenderContext context)
  {
    computeOctant(context);
  }

  /** maps the world onto the device rectangle rect */
  void mapToDevice(RenderContext context, Frame2 rect)
  {
    getTransform().setViewport(rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * The octant of the viewing direction: the rotation in 45 degree steps (1 for 0 to 44 degrees,
   * up to 8), and whether the elevation looks from above or below.
   */
  void computeOctant(RenderContext context)
  {
    View3DOptions option = getView3DOptions();
    // The double modulo maps negative rotations into 0 to 359. For example, -30 gives 330, which
    // is octant 8, and 45 gives octant 2.
    int rotation = ((option.getRotation() % 360) + 360) % 360;
    octant = (short)(rotation / 45 + 1);
    // An elevation of 0 counts as seen from above.
    verticalOctant = (short)(option.getElevation() >= 0 ? 1 : 2);
  }

  /**
   * @param horizontal true for the octant of the rotation, false for above (1) or below (2)
   */
  short getOctant(boolean horizontal)
  {
    return horizontal ? octant : verticalOctant;
  }

  /**
   * The device rectangle covering the eight corners of the world box.
   */
  void getProjectedBounds(Frame2 rect)
  {
    Vertex3 min = getWorldMin();
    Vertex3 max = getWorldMax();
    // The bounds start at the extremes, so the first corner sets all four.
    float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
    float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
    for (int i = 0; i < 8; i++)
    {
      // Bits 0, 1 and 2 of i pick min or max for x, y and z. For example, i = 5 gives max.x,
      // min.y, max.z.
      Vertex3 p = renderContext.toDevice(
        (i & 1) == 0 ? min.x : max.x,
        (i & 2) == 0 ? min.y : max.y,
        (i & 4) == 0 ? min.z : max.z);
      left = Math.min(left, p.x);
      right = Math.max(right, p.x);
      top = Math.min(top, p.y);
      bottom = Math.max(bottom, p.y);
    }
    // Left and top are truncated, while the sizes are rounded. For example, a left of 10.7 and a
    // right of 50.2 give x 10 and width 40.
    rect.setBounds((int)left, (int)top, (int)(right - left + 0.5f), (int)(bottom - top + 0.5f));
  }

  //*****************
  // Series solids
  //*****************

  /** a solid a series built while laying out */
  void addDrawable(Drawable3D drawable)
  {
    // drawSeries must make the same choice of list, or the solids added here would never be
    // painted.
    ModelStack stack = getModelStack();
    (stack != null ? stack : drawables).add(drawable);
  }

  /**
   * Paints the series' solids from the farthest to the nearest, then their labels. Without a
   * device there is nothing to paint.
   */
  void drawSeries(RenderContext context, SelectionHandler handler)
  {
    if (!context.isDC2())
      return;
    ModelStack stack = getModelStack();
    ModelStack all = stack != null ? stack : drawables;
    // The solids are sorted at draw time, because layout adds them in series order.
    all.sortFarToNear();
    all.drawPrimary(context);
    all.drawSecondary(context);
  }
}
