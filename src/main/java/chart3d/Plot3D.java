package chart3d;

import chart.Axis;
import chart.ChartView;
import chart.BarChartGroup;
import chart.Series;
import chart.Plot;
import chart.SelectionHandler;
import chart.SeriesInfo;
import chart.View3DOptions;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;

import geometry3d.BoundingBox;
import geometry3d.RenderContext;
import geometry3d.Transform3;
import geometry3d.Vertex3;

import sheet.core.ObjectArray2;

/**
 * Three-dimensional chart plot that owns the floor, side wall and back wall planes and one Axis3D
 * per axis; init must run before layout or drawing, since it creates the x axis.
 */
public class Plot3D extends Plot3DBase
{
  boolean clustered;

  private Axis3D xAxisInfo;
  private Axis3D yAxisInfo;
  private Axis3D zAxisInfo;
  private WallPlane floorPlane;
  private WallPlane sideWall;
  private WallPlane backWall;
  private Frame2 frame;
  private ModelStack modelStack;

  public Plot3D(ChartView view)
  {
    super(view);

    // the value and series axes keep their kind; the x axis starts as a category axis and
    // follows its scale type in init
    xAxisInfo = new CategoryAxis3D(this);
    yAxisInfo = new ValueAxis3D(this);
    zAxisInfo = new SeriesAxis3D(this);
    floorPlane = new WallPlane(this);
    sideWall = new WallPlane(this);
    backWall = new WallPlane(this);
    frame = new Frame2();
  }

  //************
  // Overrides
  //************

  @Override
  public void add2PlotPaintRect(Frame2 paintRect)
  {
    // The base rectangle is added first, then each axis adds its own paint area to the same frame.
    super.add2PlotPaintRect(paintRect);

    xAxisInfo.add2PlotPaintRect(paintRect);
    yAxisInfo.add2PlotPaintRect(paintRect);
    zAxisInfo.add2PlotPaintRect(paintRect);
  }

  // return true if this plot can handle the given plot type
  @Override
  public boolean checkType(short plotType)
  {
    // Only these six plot types are accepted, and only when do3Dimensional() also holds.
    return (    (plotType == 2)
             || (plotType == 4)
             || (plotType == 0)
             || (plotType == 1)
             || (plotType == 3)
             || (plotType == 13) ) && do3Dimensional()
    ;
  }

  // create root series element of the given plot type
  @Override
  public SeriesInfo createSeriesInfo(short plotType)
  {
    // Types 0 and 4 share one series implementation; any other type gets null, so callers must
    // check for it.
    switch (plotType)
    {
      case 0 :
      case 4 :
      {
        return new Bar3DSeries(m_painter);
      }
      case 1 :
      {
        return new Line3DSeries(m_painter);
      }
      case 2 :
      {
        return new Area3DSeries(m_painter);
      }
      case 3 :
      {
        return new Step3DSeries(m_painter);
      }
      case 13 :
      {
        return new Surface3D(m_painter);
      }
    }

    return null;
  }

  /*
   * initialize plot chart
   */
  @Override
  public void init()
  {
    super.init();

    // Clustering, rotation and perspective come from the view options, so init must run again
    // after they change.
    View3DOptions option = getView3DOptions();

    // save user flags
    clustered = option.doClustered();

    // compute affine transforms
    getTransform().init(
        option.getRotation(),
        option.getElevation(),
        option.doUsePerspective(),
        m_bVertical,
        true
        );

    // init instance parameters based on plot type
    switch (getChartType())
    {
      // Type 1 gets a light from above and keeps a model stack; types 2 and 3 read stacking from
      // the primary group; every other type releases the stack.
      case 1 :
        stacked = false;

        // init light source to centered from above
        getLight().setLightSource(0,0,1,0.35f,1.0f);
        clearModelStack();
        break;
      case 2 :
      case 3 :
        stacked = getPrimaryPlotGroup().doStack();

        // init light source to centered
        getLight().setLightSource(0,0,0,1.0f,1.0f);
        clearModelStack();
        break;
      default :
        stacked = false;

        // init light source to centered
        getLight().setLightSource(0,0,0,1.0f,1.0f);
        releaseModelStack();
        break;
    }

    Plot plot = getPlot();

    Axis xAxis = plot.getXAxis(0);

    // The x axis is rebuilt only when it is missing or can't handle the axis scale type, so an
    // existing axis survives repeated init calls with the same type.
    if (
         xAxisInfo == null ||
         !xAxisInfo.checkType(xAxis.getScaleType())
       )
    {
      xAxisInfo = createXAxisInfo(xAxis.getScaleType());
    }

    // preInit runs on all three axes before the planes get their formats, and init runs last,
    // after the formats are set.
    xAxisInfo.preInit(xAxis);
    yAxisInfo.preInit(plot.getYAxis(0));
    zAxisInfo.preInit(plot.getZAxis(0));

    floorPlane.setFormat(plot.getFloor());

    // Side and back walls take the same wall format.
    sideWall.setFormat(plot.getWalls());
    backWall.setFormat(plot.getWalls());

    xAxisInfo.init();
    yAxisInfo.init();
    zAxisInfo.init();
  }

  // return true if this plot3D can paint
  @Override
  public boolean isPaintable()
  {
    return !isEmpty();
  }

  /*
   * draw walls, grids, series, axes and labels
   */
  @Override
  void drawElements(RenderContext context, SelectionHandler handler)
  {
    // draw wall planes filled
    drawPlanes(context,handler, true);

    // draw grids
    drawGrids(context, handler);

    // draw axis lines with intersection detection
    drawAxisLines(context, handler,true);
    // Axis lines are drawn twice, with behind true then false, so lines behind the series fill are
    // painted before the plane outlines and series.
    drawAxisLines(context, handler,false);

    // draw wall plane outlines
    drawPlanes(context, handler, false);

    // draw plot content
    drawSeries(context, handler);

    // draw axes
    drawAxes(context, handler);

    // draw labels with intersection handling
    drawLabels(context, handler);
  }

  /*
   * model stack
   */
  ModelStack getModelStack()
  {
    return modelStack;
  }

  /**
   * The series argument is ignored; every series shares the plot's single x, y and z axes.
   */
  Axis3D getXAxisInfo(Series series)
  {
    return xAxisInfo;
  }

  Axis3D getYAxisInfo()
  {
    return yAxisInfo;
  }

  Axis3D getYAxisInfoFor(Series series)
  {
    return yAxisInfo;
  }

  Axis3D getZAxisInfoFor(Series series)
  {
    return zAxisInfo;
  }

  WallPlane getFacetFor(Axis3D axisInfo)
  {
    // The y axis maps to the side wall; any other axis maps to the floor.
    return isYAxisInfo(axisInfo) ? sideWall : floorPlane;
  }

  WallPlane getWallFacetFor(Axis3D axisInfo)
  {
    // The z axis maps to the side wall; any other axis maps to the back wall.
    return isZAxisInfo(axisInfo) ? sideWall : backWall;
  }

  boolean isFloorViewable()
  {
    // Vertical plots test the floor's top facet and horizontal plots its right facet, because the
    // floor plane lies on a different side.
    return (m_bVertical
            ? floorPlane.getTopFacet()
            : floorPlane.getRightFacet()
            ).isViewable();
  }

  boolean isLabelVisible(Axis3D axisInfo)
  {
    return needsOuterLabel(axisInfo);
  }

  /*
   * return true for axes that display labels on the outside of their grids.
   */
  boolean needsOuterLabel( Axis3D axisInfo )
  {
    boolean needsOuterLabel;

    if (isXAxisInfo(axisInfo))
    {
      // disallow x axis labels on the outside of grids
      needsOuterLabel = false;
    }
    else if (isYAxisInfo(axisInfo))
    {
      // Only a vertical y axis seen from an even octant (2, 4, 6 or 8) puts labels outside its
      // grid; every other case returns false.
      if (axisInfo.m_bVertical)
      {
        // get viewing octant
        switch (getOctant( true ))
        {
          case 2 :

          case 4 :
          case 6 :
          case 8 : needsOuterLabel = true;
                   break;
          default : needsOuterLabel = false;
                    break;
        }
      }
      else
      {
        // disallow y axis labels on the outside of grids if not vertical
        needsOuterLabel = false;
      }
    }
    else
    {
      // disallow z axis labels on the outside of grids
      needsOuterLabel = false;
    }

    return needsOuterLabel;
  }

  /**
   * These checks compare identity, so they are true only for the axis stored in this plot.
   */
  boolean isXAxisInfo(Axis3D axisInfo)
  {
    return axisInfo == xAxisInfo;
  }

  boolean isYAxisInfo(Axis3D axisInfo)
  {
    return axisInfo == yAxisInfo;
  }

  boolean isZAxisInfo(Axis3D axisInfo)
  {
    return axisInfo == zAxisInfo;
  }

  /*
   * compute layout elements prior to drawing
   */
  @Override
  void layoutElements(RenderContext context)
  {
    // do series clustering and interseries gapping
    doClustered(context);

    // init world size and axis scales
    do3Dimensional(context);

    // compute viewing octant
    computeOctant( context );

    // layout axes and labels
    DeviceContext dc = context.getDC2();

    // Axes are laid out only after clustering, scaling and the octant are computed, because layout
    // depends on them.
    xAxisInfo.layout(dc);
    yAxisInfo.layout(dc);
    zAxisInfo.layout(dc);

    if (m_painter.isAdjustTextIntersect())
    {
      // Two global arrays are borrowed here and returned together by releaseGlobalArrays(2); an
      // early return between the two calls would leak them.
      ObjectArray2 obstacles = m_painter.getGlobalArray();
      ObjectArray2 intruders = m_painter.getGlobalArray();

      // Only a visible x title acts as an obstacle, and only visible y and z titles are moved to
      // avoid it.
      if (xAxisInfo.m_titleInfo.isVisible())
      {
        obstacles.add(xAxisInfo.m_titleInfo);
      }

      if (yAxisInfo.m_titleInfo.isVisible())
      {
        intruders.add(yAxisInfo.m_titleInfo);
      }

      if (zAxisInfo.m_titleInfo.isVisible())
      {
        intruders.add(zAxisInfo.m_titleInfo);
      }

      m_painter.checkAxisTitleIntersection(dc, obstacles, intruders);
      m_painter.releaseGlobalArrays(2);
    }
  }

  /*
   * create the floor, side wall and back wall planes of the world box
   */
  @Override
  void layoutWorld( RenderContext context )
  {
    super.layoutWorld( context );

    Vertex3 anchor = getWorldMin();
    Vertex3 wall = getWorldMax();

    WallPlane plane0,plane1;

    // Vertical plots put the side wall at min y and the floor upright; horizontal plots swap the
    // two.
    if (m_bVertical)
    {
      plane0 = sideWall;
      plane1 = floorPlane;
    }
    else
    {
      plane0 = floorPlane;
      plane1 = sideWall;
    }

    // plane at the minimum y value
    plane1.set(
      context,anchor.x,wall.x,anchor.y,anchor.y,anchor.z,wall.z
    );

    // the viewing octant determines which x side holds the plane
    short octant0 = getOctant(true);
    // Octants 1 to 4 put the upright plane at min x and the others at max x.
    float value = octant0 <= 4 ? anchor.x : wall.x;

    plane0.set(
      context,value,value,anchor.y,wall.y,anchor.z,wall.z
    );

    // the viewing octant determines which z side holds the back wall
    if (
         (octant0 >= 3) &&
         (octant0 <= 6)
       )
    {
      value = wall.z;
    }
    else
    {
      value = anchor.z;
    }

    // define the back wall of the plane
    backWall.set(
      context,anchor.x,wall.x,anchor.y,wall.y,value,value
    );
  }

  /*
   * compute device coordinates of the wall planes
   */
  @Override
  void mapToDevice( RenderContext context, Frame2 rect )
  {
    // Walls are mapped after the base mapping so they use the current device transform.
    super.mapToDevice( context, rect );

    floorPlane.toDevice(context);
    sideWall.toDevice(context);
    backWall.toDevice(context);
  }

  //********
  // Helper
  //********

  private void releaseModelStack()
  {
    // Safe to call when no stack exists.
    if (modelStack != null)
    {
      modelStack.clear();

      modelStack = null;
    }
  }

  private Axis3D createXAxisInfo(short scaleType)
  {
    switch (scaleType)
    {
      case 0 :
      // Scale types 0 and 2 share one axis class; unknown types return null, which init then
      // dereferences.
      case 2 :  return new CategoryAxis3D(this);
      case 1 :  return new ValueAxis3D(this);
      case 3 :  return new SeriesAxis3D(this);
    }

    return null;
  }

  /*
   * draw the three cartesian axes
   */
  private void drawAxes(RenderContext context, SelectionHandler selected)
  {
    // draw x,y, and z axes
    DeviceContext dc = context.getDC2();
    xAxisInfo.drawAxis(dc, selected);
    yAxisInfo.drawAxis(dc, selected);
    zAxisInfo.drawAxis(dc, selected);
  }

  /*
   * draw the grids of the three cartesian axes
   */
  private void drawGrids(RenderContext context, SelectionHandler selected )
  {
    // draw x,y, and z grids
    DeviceContext dc = context.getDC2();
    xAxisInfo.drawGrid(dc, selected);
    yAxisInfo.drawGrid(dc, selected);
    zAxisInfo.drawGrid(dc, selected);
  }

  private void drawLabels(RenderContext context, SelectionHandler selected)
  {
    DeviceContext dc = context.getDC2();
    xAxisInfo.drawLabels(dc, selected);
    yAxisInfo.drawLabels(dc, selected);
    zAxisInfo.drawLabels(dc, selected);
  }

  private void drawAxisLines(RenderContext context, SelectionHandler selected,boolean behind)
  {
    DeviceContext dc = context.getDC2();
    xAxisInfo.drawAxisLines(dc, selected,behind);
    yAxisInfo.drawAxisLines(dc, selected,behind);
    zAxisInfo.drawAxisLines(dc, selected,behind);
  }

  /*
   * draw the floor and wall planes filled or as outlines
   */
  private void drawPlanes(RenderContext context, SelectionHandler selected, boolean convex)
  {
   // temporarily reset light source
    context.setLight(null);

    // The floor is skipped when its facet faces away; the walls are always drawn.
    if (isFloorViewable())
    {
	    if (convex)
      {
        floorPlane.drawFill(context, selected);
      }
      else
      {
        floorPlane.drawPen(context);
      }
    }

    if (convex)
    {
      sideWall.drawFill(context, selected);
      backWall.drawFill(context, selected);
    }
    else
    {
      sideWall.drawPen(context);
      backWall.drawPen(context);
    }

    // Restore light source
    context.setLight(getLight());
  }

  /*
   * collect axis title insets
   */
  private void clearTitleInsets(DeviceContext dc, IntRect insets)
  {
    // All three title insets are gathered into the same rectangle.
    xAxisInfo.m_titleInfo.getInsets(dc,insets);
    yAxisInfo.m_titleInfo.getInsets(dc,insets);
    zAxisInfo.m_titleInfo.getInsets(dc,insets);
  }

  /*
   * allocate model transformation stack if none already allocated
   */
  private void clearModelStack()
  {
    if (modelStack == null)
    {
      modelStack = new ModelStack();
    }
  }

  /*
   * compute axis scales and insets and initialize world
   */
  private void do3Dimensional( RenderContext context )
  {
    DeviceContext dc = context.getDC2();
    // Scaling runs in stages: first with no insets, then with y and z insets, then with x insets;
    // each stage changes the device rectangle the next scale depends on.
    IntRect insets = m_painter.getGlobalRect();

    // init view device with no insets
    doAutoScaling(context,null);

    // init y axis
    yAxisInfo.initScale(dc);

    yAxisInfo.getInsets(dc, insets);

    // init z axis
    zAxisInfo.initScale(dc);

    zAxisInfo.getInsets(dc, insets);

    // init view device with y and z insets
    doAutoScaling(context,insets);

    // init x axis -- record x insets in vertical case
    xAxisInfo.initScale(dc);

    int csh;

    if (m_bVertical)
    {
      // The overflow measures only how much the x insets exceed the current ones on the left and
      // right; for example, left 12 against 10 and right 5 against 8 gives 2 + 0 = 2.
      IntRect insets1 = m_painter.getGlobalRect();

      xAxisInfo.getInsets(dc, insets1);

      csh = Math.max(
        0, insets1.left - insets.left ) +
        Math.max(0, insets1.right - insets.right);

      m_painter.releaseGlobalRect();

      // The x scale is redone only when the x labels need more horizontal room.
      if (csh > 0)
      {
        // update insets
        xAxisInfo.getInsets(dc, insets);

        // autoscale with updated insets
        doAutoScaling(context,insets);

        xAxisInfo.initScale(dc);
      }
    }

    // compute height and width based on insets of any participating axis
    xAxisInfo.getInsets(dc, insets);

    doAutoScaling(context,insets);

    // The second call gets the same insets, so it returns true only if the rectangle changed after
    // the first call.
    boolean scrolling = doAutoScaling(context,insets);

    // pre-layout axis titles if the layout changed
    if (scrolling)
    {
      doStack( dc );
    }

    // This releases the rectangle borrowed at the start of this method.
    m_painter.releaseGlobalRect();

    xAxisInfo.checkIntersection(context);
    yAxisInfo.checkIntersection(context);
    zAxisInfo.checkIntersection(context);
  }

  /*
   * use given insets to compute the plot's device rectangle; returns true
   * if the rectangle was recomputed
   */
  private boolean doAutoScaling( RenderContext context, IntRect insets )
  {
    // save previous rectangle
    Frame2 rect = m_painter.getGlobalRectangle(frame);

    // initialize rect with our bounds
    frame.setBounds(this);

    // shrink rect by insets if available
    boolean bNullInsets = insets == null;

    if (!bNullInsets)
    {
      // get a temporary insets rectangle
      IntRect itemp = m_painter.getGlobalRect();

      // collect title insets
      clearTitleInsets(context.getDC2(),itemp);

      // shrink rect by title insets
      frame.inset(itemp);

      m_painter.releaseGlobalRect();

      // shrink rect by additional insets
      frame.inset(insets);
    }

    // recompute if there are no insets or the rect has changed
    boolean bAutoScale = bNullInsets || !rect.equals(frame);

    if (bAutoScale)
    {
      mapToDevice(context, frame);

      // check auto scaling of total width
      if (getView3DOptions().doWorldFillPlot())
      {
        // limit the number of iterations
        final int loop = 3;
        // Fill mode rescales the world to fit the projected bounds at most three times; for
        // example, a frame 200 wide with projection 100 doubles the x extent. A zero projected
        // width or height would give an infinite scale.
        for (int i=0; i<loop && !isEmpty(); i++)
        {
          // get the projected bounds of the 3D plot
          getProjectedBounds(rect);

          // scale the data accordingly
          float scaleX = (float)frame.width/rect.width;
          float scaleY = (float)frame.height/rect.height;

          Vertex3 u = getWorldMax();

          // init transformation matrices to view scaled value range
          doWorldFillPlot(
            context,
            u.x*scaleX,
            u.y*scaleY,
            u.z);

          mapToDevice(context,frame);
        }
      }

      xAxisInfo.updateLayout(context, bNullInsets);
      yAxisInfo.updateLayout(context, bNullInsets);
      zAxisInfo.updateLayout(context, bNullInsets);
    }

    m_painter.releaseGlobalRectangle();

    return bAutoScale;
  }

  private void doClustered( RenderContext context )
  {
    View3DOptions option = getView3DOptions();
    BarChartGroup plotGroup = getPrimaryPlotGroup();
    // Clustered charts are treated as stacked for depth, so all series share one z slot.
    boolean doStack = clustered || plotGroup.doStack();
    int nCategorySize = getSize();
    int nxSize,nySize,nzSize,maxCount;
    if (getChart().isXValueScale())
    {
      // use total number of distinct X series values
      nxSize = getChart().getMaxDataPointCount();
      nySize = nxSize;
      nzSize = nCategorySize;


      // Stacked charts use depth 1, so all series sit in one slot; otherwise the y extent is the
      // average of x and z, for example (10 + 4) / 2 = 7.
      if (doStack)
      {
        // shrink Z axis length to contiguous width
        nzSize = 1;
      }
      else
      {
        // shrink Z axis length to contiguous depth
        nySize = (nxSize + nzSize) / 2;
      }
    }
    else
    {
      // use total number of axis divisions
      nxSize = xAxisInfo.m_scale.getMajorDivisionsForLayout();
      nySize = nxSize;
      nzSize = nCategorySize;

      boolean bCrossBetween = xAxisInfo.m_bCrossBetween;

      if (bCrossBetween)
      {
        if (doStack)
        {
          // shrink Z axis length to contiguous width
          nzSize = 1;
        }
        else
        {
          // shrink Z axis length to contiguous depth
          nySize = (nxSize + nzSize) / 2;
        }
      }
      else
      {
        if (doStack)
        {
          // shrink Z axis length to contiguous width
          nzSize = 1;

          // shrink Y axis length to contiguous depth
          nySize = Math.max(nxSize - 1, 1);
        }
        else
        {
          nySize = Math.max((nxSize + nzSize - 1) / 2, 1);
        }
      }
    }

    if (getChartType() == 13)
    {
      // Type 13 drops one depth slot, so a single category gives nzSize 0.
      nzSize -= 1;
    }

    // Extents are normalised to the larger count, with half-size 0.5; for example, x 10 and z 4
    // give xs 0.5 and zs 0.2. maxCount 0 divides by zero.
    maxCount = Math.max(nxSize,nzSize);

    final float _2POINT = 0.5f;
    float xs = _2POINT * nxSize/maxCount;
    float ys = _2POINT * nySize/maxCount;
    float zs = _2POINT * nzSize/maxCount;

    if (!option.doWorldFillPlot())
    {
      if (clustered)
      {
        // get current overlap for clustered charts
        float xGapRatio = plotGroup.getXGapRatio() / 100.0f;

        float threeDGapRatio = option.getZGapRatio() / 100.0f;

        // compute squeeze or expansion factor based on new depth and
        // new overlap deltas
        float scaleZ = (nzSize + threeDGapRatio) /
                           ((float)nCategorySize + xGapRatio);

        zs *= scaleZ;
      }

      // User-specified height
      if (option.doAutoScaling())
      {
        // Auto scaling sets height from the plot's aspect ratio; otherwise the height percentage
        // is used.
        ys *= m_bVertical
              ? (float) height / width
              : (float) width / height;
      }
      else
      {
        ys *= option.getHeightRatio() / 100.0f;
      }

      // User-specified depth
      zs *= option.getDepthRatio() / 100.0f;
    }

    // Horizontal plots swap x and y, so the category axis runs vertically.
    if (!m_bVertical)
    {
      // swap x and y extents for horizontal plots
      float t = xs;
      xs = ys;
      ys = t;
    }

    doWorldFillPlot(context,xs,ys,zs);
  }

  /*
   * pre-layout the axis titles
   */
  private void doStack( DeviceContext dc )
  {
    xAxisInfo.m_titleInfo.preLayout(dc);

    yAxisInfo.m_titleInfo.preLayout(dc);
    zAxisInfo.m_titleInfo.preLayout(dc);
  }

  /*
   * tells the scene how to transform coordinates
   */
  private void doUsePerspective()
  {
    View3DOptions option = getView3DOptions();
    Transform3 transform = getTransform();

    // clear rotation stack
    transform.clearModelStack();

    // rotate plot based on user settings
    transform.calcRotationMatrix();

    Vertex3 t = getWorldMin();
    Vertex3 u = getWorldMax();

    // adjust distance based on max radius
    float radius =  u.x + u.z;

    float distance = (100.0f / Math.max(option.getDistance(),1));

    float dz = -(radius * distance);

    transform.calcDistanceMatrix(0,0,dz);

    transform.frustum(t,u,distance);

    // The distance matrix is pushed before the rotation matrix, and this order sets the order of
    // the transform stack.
    transform.pushDistanceMatrix();

    // push rotation matrix
    transform.pushRotationMatrix();
  }

  /*
   * create the world box with the given width, height and depth
   */
  private void doWorldFillPlot(
    RenderContext context,
    float width,
    float height,
    float depth
    )
  {
    BoundingBox box = getWorldBox();

    // The box is symmetric about the origin, so each argument is a half-extent.
    box.setMin(-width,-height,-depth);
    box.setMax(width,height,depth);

    // lay out the world with the new extents
    layoutWorld(context);

    // configure transformation stack for projection
    doUsePerspective();
  }
}
