/*
 * Drags a 3-D data point, showing feedback by inverting device polygons of its box. startDrag
 * takes the point's Box3D as the current polygons before the base drag begins. translateBounds
 * moves those polygons, and copyCurrent saves them into lastPolygons. isNewPosition compares the
 * top polygons of the two. Each invert also asks the plot to refresh its drag display.
 */
package chart3d;

import chart.DataPointInfo;
import chart.PieExplosionDrag;
import chart.SelectionTool;
import chart.ShapeGeometry;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;

import geometry3d.Box3D;
import geometry3d.RenderContext;

public class Plot3DDrag extends PieExplosionDrag
{
  // save current polygons
  private Box3D currentPolygons;

  // save last polygons
  private Box3D lastPolygons;

  //*******************
  // Static Creation
  //*******************

  public Plot3DDrag(SelectionTool tool, DataPointInfo dataPointInfo)
  {
    super(tool,dataPointInfo);

    // Only lastPolygons is built here. currentPolygons stays null until startDrag, so the methods
    // that use it depend on startDrag having run.
    lastPolygons = new Box3D();
  }

  //********************
  // Base Helper
  //********************

  @Override
  public void copyCurrent()
  {
    // Saves the current facet device polygons, so invertLast and isNewPosition later refer to the
    // position at this call.
    lastPolygons.copyFacetDevicePolygons(currentPolygons);
  }

  @Override
  public void invertCurrent( DeviceContext dc )
  {
    currentPolygons.invert(getRenderContext(dc));

    invert();
  }

  @Override
  public void invertLast( DeviceContext dc )
  {
    lastPolygons.invert(getRenderContext(dc));

    invert();
  }

  @Override
  public boolean isNewPosition()
  {
    // True when the top device polygon has changed since the last copyCurrent.
    return !getLastTopPolygon().equals(getPolygon());
  }

  @Override
  public void startDrag(int x, int y)
  {
    // init device polygons
    currentPolygons = getPlotInfo();

    super.startDrag(x, y);
  }

  @Override
  protected Frame2 getBoundsRect()
  {
    Frame2 rect = super.getBoundsRect();

    rect.height += getSeries3D().depth;

    return rect;
  }

  @Override
  protected Polygon getPolygon()
  {
    return currentPolygons.getTopDevicePolygon(true);
  }

  protected Polygon getLastTopPolygon()
  {
    return lastPolygons.getTopDevicePolygon(true);
  }

  @Override
  protected int getHalfWidth()
  {
    // The distance from the drag center to the end point, truncated to an int. For example, center
    // (0,0) and end (3,4) give 5.
    return (int)ShapeGeometry.getRadius(centerX,centerY,endX,endY);
  }

  @Override
  protected void translateBounds(int x, int y)
  {
    currentPolygons.translateFacetDevicePolygons(x,y);
  }

  //********
  // Helper
  //********

  private Box3D getPlotInfo()
  {
    // The box is looked up by the series index; the series must be a Series3DElement.
    return getSeries3D().getPointBox(getSeriesIndex());
  }

  private RenderContext getRenderContext(DeviceContext dc)
  {
    return getPlot3D().createRenderContext(dc);
  }

  private Series3DElement getSeries3D()
  {
    return (Series3DElement)getSeriesInfo();
  }

  private Plot3DBase getPlot3D()
  {
    return (Plot3DBase)getSeriesInfo().getPlotInfo();
  }

  private void invert()
  {
    getPlot3D().updateDragDisplay();
  }
}
