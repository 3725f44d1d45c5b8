/*
 * A data point label that takes part in depth-ordered 3-D drawing. It stores a view distance and
 * lays itself out centered on the device projection of a world point. It paints in the primary
 * pass for unstacked plots and in the secondary pass for stacked ones. Its leader line is a
 * Polyline3D that refers back to this label.
 */
package chart3d;

import chart.ChartView;
import chart.DataPointInfo;
import chart.DataPointLabel;

import app.richtext.Polyline;

import geometry3d.Drawable3D;
import geometry3d.RenderContext;
import geometry3d.Vertex3;

public class DataPointLabel3D extends DataPointLabel implements Drawable3D
{
  /**
   * Distance used to order this label among other drawables. It is set from the render context or
   * directly by the series.
   */
  private float viewDistance;

  //******************
  // Static Creation
  //******************

  public DataPointLabel3D(ChartView writer, DataPointInfo pointInfo)
  {
    super(writer, pointInfo);
  }

  //**************
  // Overrides
  //**************

  /*
   * create concrete implementation of abstract Polyline base class
   */
  @Override
  public Polyline createPolyline()
  {
    return new Polyline3D(this);
  }

  public void calculateViewDistance(RenderContext context, float x, float y, float z)
  {
    viewDistance = context.viewDistance(x,y,z);
  }

  /**
   * draw() sends each label to exactly one of the two passes, so only one of drawPrimary and
   * drawSecondary paints it.
   */
  public void drawPrimary(RenderContext context)
  {
    if (!draw())
    {
      super.draw(context.getDC2());
    }
  }

  public void drawSecondary(RenderContext context)
  {
    if (draw())
    {
      super.draw(context.getDC2());
    }
  }

  public float getViewDistance()
  {
    return viewDistance;
  }

  public void layoutCentered(RenderContext context,float x, float y, float z)
  {
    // The world point is projected to device space, and the int casts drop the fractional part
    // before the 2-D layout.
    Vertex3 vertex = context.toDevice(x,y,z);

    super.layoutCentered(
      context.getDC2(),(int)vertex.x,(int)vertex.y
    );
  }

  void setViewDistance(float viewDistance)
  {
    this.viewDistance = viewDistance;
  }

  Polyline3D getPolyline()
  {
    return (Polyline3D)m_polyline;
  }

  Plot3DBase getPlot3D()
  {
    // The series' plot must be a Plot3DBase for this cast.
    return (Plot3DBase)getSeriesInfo().getPlotInfo();
  }

  //********
  // Helper
  //********

  /*
   * draw as a secondary object when the plot is stacked
   */
  boolean draw()
  {
    return getPlot3D().stacked;
  }
}
