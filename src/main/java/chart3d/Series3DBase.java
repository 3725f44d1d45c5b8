package chart3d;

import chart.BarChartGroup;
import chart.ChartView;
import chart.DataPointInfo;
import chart.DataPointLabel;
import chart.SeriesInfo;
import chart.View3DOptions;

import app.richtext.Polygon;

import geometry3d.Facet;
import geometry3d.RenderContext;
import geometry3d.Solid;
import geometry3d.Vertex3;

abstract class Series3DBase extends SeriesInfo
{
  //*******************
  // Static Creation
  //*******************

  Series3DBase(ChartView writer)
  {
    super(writer);
  }

  //*******************
  // Base Helper
  //*******************

  Plot3D getPlot3D()
  {
    return (Plot3D)getPlotInfo();
  }

  View3DOptions getViewOptions()
  {
    return getPlot3D().getView3DOptions();
  }

  /*
   * the depth slot of the series: stacked or clustered series share slot 0
   */
  int getDepthIndex()
  {
    return (getPlot3D().clustered || getPlotGroup().doStack()) ? 0 : getLayoutIndex();
  }

  /*
   * builds the solids of the series in world coordinates and hands them to the plot
   */
  abstract void layoutSolids(RenderContext context);

  /*
   * data labels of a 3-D series are drawn in depth order with the solids
   */
  @Override
  public DataPointLabel createDataPointLabelInfo(DataPointInfo pointInfo)
  {
    return new DataPointLabel3D(m_painter, pointInfo);
  }

  /*
   * the side of a solid facing the viewer, from the octant of the rotation: 1 front, 2 right,
   * 3 back, 4 left; reversed gives the side facing away
   */
  int getViewSide(boolean reversed)
  {
    int side;

    switch (getPlot3D().getOctant(true))
    {
      case 2 :
      case 3 : side = 2;
               break;
      case 4 :
      case 5 : side = 3;
               break;
      case 6 :
      case 7 : side = 4;
               break;
      default : side = 1;
    }

    return reversed ? (side + 1) % 4 + 1 : side;
  }

  /*
   * the solids of the series reach across a depth range, so a label goes on its nearer face
   */
  boolean usesDepthRange()
  {
    return true;
  }

  /*
   * the 3-D label of the data point at index
   */
  DataPointLabel3D getPointLabel(int index)
  {
    return (DataPointLabel3D)getPointLabelInfo(index);
  }

  /*
   * get the viewable bottom or top device polygon for the
   * given solid based on the depth index
   *
   * returns null if the polygon isn't visible
   */
  Polygon getBoundaryPolygon(Solid solid, int index1,int index2)
  {
    int dz = getDepthIndex();

    Polygon polygon = null;
    Facet facet;

    // A depth index below index1 shows the bottom face, and one above index2 shows the top; in
    // range, or when the face points away, the result is null.
    if (dz < index1)
    {
      facet = solid.getBottomFacet();

      if (facet.isViewable())
      {
        polygon = solid.getBottomDevicePolygon(true);
      }
    }
    else if (dz > index2)
    {
      facet = solid.getTopFacet();

      if (facet.isViewable())
      {
        polygon = solid.getTopDevicePolygon(true);
      }
    }

    return polygon;
  }

  /*
   * get the appropriate side Facet object given primary axis bias
   */
  Facet getSideFacet(Solid solid)
  {
    Facet facet;

    // View side 2 is right, 3 back and 4 left; any other value means front. This mapping must
    // match getSideDevicePolygon.
    switch (getViewSide(false))
    {
      case 2  : facet = solid.getRightFacet();
                break;
      case 3  : facet = solid.getBackFacet();
                break;
      case 4  : facet = solid.getLeftFacet();
                break;
      default : facet = solid.getFrontFacet();
    }

    return facet;
  }

  /*
   * get the appropriate side polygon
   */
  Polygon getSideDevicePolygon(Solid solid)
  {
    Polygon polygon;

    switch (getViewSide(false))
    {
      case 2  : polygon = solid.getRightDevicePolygon(true);
                break;
      case 3  : polygon = solid.getBackDevicePolygon(true);
                break;
      case 4  : polygon = solid.getLeftDevicePolygon(true);
                break;
      default : polygon = solid.getFrontDevicePolygon(true);
    }

    return polygon;
  }

  Axis3D getXAxisInfo()
  {
    return getPlot3D().getXAxisInfo(m_series);
  }

  Axis3D getYAxisInfo()
  {
    return getPlot3D().getYAxisInfoFor(m_series);
  }

  Axis3D getZAxisInfo()
  {
    return getPlot3D().getZAxisInfoFor(m_series);
  }

  /*
   * compute the z range of a bar based on the gap ratio
   *
   * the x and y of the given vertex receive the two z bounds
   */
  void computeBarPosition( Vertex3 coords )
  {
    // get window parameters
    View3DOptions option = getViewOptions();
    BarChartGroup group = getPlotGroup();
    Plot3D plot3D = getPlot3D();

    Axis3D zAxisInfo = getZAxisInfo();

    // Stacked or clustered series share depth slot 0 and span the full z length; otherwise each
    // series has its own division.
    boolean doStack = plot3D.clustered || group.doStack();
    int depth = doStack ? 0 : getLayoutIndex();
    float lengthOfDivision = doStack
                             ?
                             zAxisInfo.getFullLength()
                             :
                             zAxisInfo.getLengthOfDivision(depth)
                             ;

    float pointOfDivision  = zAxisInfo.getPointOfDivision(depth);
    // Gap is given as a percentage of width; for example, length 3 with gap 50 gives width 2 and
    // margin 0.5 on each side.
    float width = lengthOfDivision / (1 + option.getZGapRatio() / 100f);
    float delta = (lengthOfDivision - width)/2;

    float z0,z1;

    // In both branches x gets the larger z and y the smaller, and each is offset to match the axis
    // direction.
    if (zAxisInfo.m_bReversed)
    {
      z0 = pointOfDivision + delta + width;
      z1 = z0 - width;
    }
    else
    {
      z0 = pointOfDivision - delta;
      z1 = z0 - width;
    }

    coords.x = z0;
    coords.y = z1;
  }

  boolean layoutSeriesElement(RenderContext context, Vertex3 coords, float x, float y, int dataPoint)
  {
    DataPointLabel3D label = getPointLabel(dataPoint);

    boolean commited;

    if ( (commited = label.isVisible()) )
    {
      float z;

      if (
           usesDepthRange()
         )
      {
        float z0 = coords.x;
        float z1 = coords.y;

        // When there is a depth range, the label goes on the z face with the smaller view
        // distance.
        float d0 = context.viewDistance(x,y,z0);
        float d1 = context.viewDistance(x,y,z1);

        // choose z by comparing the view distances
        z = (d0 >= d1) ? z1 : z0;
      }
      else
      {
        z = coords.x;
      }

      label.layoutCentered(context,x,y,z);
    }

    return commited;
  }

  /*
   * assign the view distance of the given solid to the visible data labels
   * and add them to the plot's drawables
   */
  void updateViewDistances(Solid facet,boolean visible)
  {
    if (visible)
    {
      Plot3D plot3D = getPlot3D();

      // The tiny decrease puts labels just ahead of their solid in the depth order.
      float viewDistance = facet.getViewDistance() - 0.0000001f;

      DataPointLabel3D label;

      // for each datapoint...
      for (int i=0; i<getSize(); i++)
      {
        if ( (label = getPointLabel(i)).isVisible() )
        {
          label.setViewDistance(viewDistance);

          plot3D.addDrawable(label);
        }
      }
    }
  }
}
