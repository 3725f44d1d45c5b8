package chart3d;

import chart.ChartView;
import chart.SelectionHandler;
import chart.SeriesInfo;
import chart.View3DOptions;

import app.richtext.Frame2;

import geometry3d.BoundingBox;
import geometry3d.RenderContext;
import geometry3d.Transform3;

/**
 * The plot of a three-dimensional pie: a disc of radius 1 lying in the x-z plane of the world,
 * its height along y a share of the diameter, cut into one solid slice per data point. The
 * chart's rotation turns the disc about its axis, the elevation tilts it towards the viewer.
 */
public class Pie3D extends Plot3DBase
{
  /** thickness of the disc at a height ratio of 100, in radii */
  static final float THICKNESS = 0.2f;

  public Pie3D(ChartView view)
  {
    super(view);
  }

  //************
  // Overrides
  //************

  // only pies, and only when drawn in 3-D
  @Override
  public boolean checkType(short plotType)
  {
    return plotType == 6 && do3Dimensional();
  }

  @Override
  public SeriesInfo createSeriesInfo(short plotType)
  {
    return plotType == 6 ? new Pie3DSeries(m_painter) : null;
  }

  @Override
  public void init()
  {
    super.init();

    View3DOptions option = getView3DOptions();

    getTransform().init(
        option.getRotation(),
        option.getElevation(),
        option.doUsePerspective(),
        true,
        true
        );

    // light from above: the top keeps its colour, the sides are shaded
    getLight().setLightSource(0, 1, 0, 0.6f, 0.4f);
  }

  @Override
  public boolean isPaintable()
  {
    return !isEmpty();
  }

  /*
   * the world box of the disc, the transform onto the plot rectangle and the octant
   */
  @Override
  void layoutElements(RenderContext context)
  {
    View3DOptions option = getView3DOptions();
    // Half the thickness of the disc. A height ratio of 100 gives 0.2 * 100 / 200 = 0.1, a disc
    // 0.2 radii thick. Ratios below 5 count as 5.
    float half = THICKNESS * Math.max(option.getHeightRatio(), 5) / 200f;

    BoundingBox box = getWorldBox();
    box.setMin(-1, -half, -1);
    box.setMax(1, half, 1);

    Transform3 transform = getTransform();
    transform.clearModelStack();
    transform.calcRotationMatrix();

    // An option of 100 gives 1, and options below 1 count as 1, giving 100. The eye is moved back
    // to twice that distance.
    float distance = 100.0f / Math.max(option.getDistance(), 1);
    transform.calcDistanceMatrix(0, 0, -(2 * distance));
    transform.frustum(getWorldMin(), getWorldMax(), distance);
    transform.pushDistanceMatrix();
    transform.pushRotationMatrix();

    // The world is mapped onto the whole plot rectangle first, so the box can be projected and
    // measured. The viewport is then refitted below.
    mapToDevice(context, this);
    layoutWorld(context);

    // the disc seen from above is wider than high: fill the plot rectangle as far as it goes
    Frame2 rect = new Frame2();
    getProjectedBounds(rect);
    // A collapsed projection would divide by zero; in that case the first viewport stays.
    if (rect.width > 0 && rect.height > 0)
    {
      // For example, a plot of 400x300 with a projected size of 200x100 gives scale min(2, 3) = 2.
      // The viewport becomes 800x600, centred on the plot at x - 200, y - 150.
      float scale = Math.min((float) width / rect.width, (float) height / rect.height);
      int w = (int) (width * scale), h = (int) (height * scale);
      transform.setViewport(x + (width - w) / 2, y + (height - h) / 2, w, h);
    }
  }

  /*
   * the slices from the farthest to the nearest, then their labels; without a device the slice
   * under the handler's point is selected
   */
  @Override
  void drawElements(RenderContext context, SelectionHandler handler)
  {
    // Without a device, this pass only hit-tests, and handlers in API mode select nothing.
    if (!context.isDC2())
    {
      if (handler != null && !handler.isAPIMode())
        for (int i = 0; i < getSize(); i++)
        {
          Object info = m_seriesInfos.getObject(i);
          if (info instanceof Pie3DSeries && ((Pie3DSeries)info).isPaintable())
            ((Pie3DSeries)info).selectAt(handler);
        }
      return;
    }
    drawSeries(context, handler);
  }
}
