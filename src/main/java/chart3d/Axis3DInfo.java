/*
 * Works out the size and offsets of an axis title in a 3-D chart. The maximum size comes from the
 * painter's inner drawing size and the axis margin, measured along the axis. The label offset
 * comes from the Axis3D that owns this info. View and model offset conversions are done in chart
 * units.
 */
package chart3d;

import chart.AxisHost;
import chart.AxisTitleInfo;
import chart.Location;

import app.richtext.DeviceContext;
import app.richtext.IntSize;
import app.richtext.Point3;

public class Axis3DInfo extends AxisTitleInfo
{
  //******************
  // Static Creation
  //******************

  public Axis3DInfo(AxisHost axis)
  {
    super(axis);
  }

  //**************
  // Overrides
  //**************

  @Override
  public void calculateMaxSize(DeviceContext dc,IntSize size)
  {
    // get temporary points
    Point3 coords = m_painter.getGlobalPoint();
    // Both temporary points are handed back together after use, so the release count of 2 must
    // match these two requests.
    Point3 insets = m_painter.getGlobalPoint();

    // get drawing area dimensions
    m_painter.getInnerSize(coords);

    // get axis insets
    getMargin(dc,insets);

    int cx,cy;

    // With vertical tick labels, the height is the axis length less the inset at each end, but
    // never below m_iY360, and the width is 18% of the inner width. For example, an inner width of
    // 500 gives 500*18/100 = 90. Multiplying before dividing keeps integer precision, though a
    // width under 6 still yields 0.
    if (m_axisInfo.m_bVerticalForTickLabels)
    {
      cx = coords.x * 18/100;
      cy = Math.max(
             getAxisLength() - (insets.y * 2),
             m_painter.m_iY360
           );
    }
    else
    {
      cx = Math.max(
             getAxisLength() - (insets.x * 2),
             m_painter.m_iX360
           );

      cy = coords.y * 18/100;
    }

    // release temporary points
    m_painter.releaseGlobalPoints(2);

    // return result
    size.cx = cx;
    size.cy = cy;
  }

  @Override
  public boolean doFontManagerFromLayout()
  {
    return false;
  }

  @Override
  public int getOffsetFromLabels(DeviceContext dc)
  {
    return getAxis3D().getLabelOffset(dc);
  }

  @Override
  public void model2ViewXYOffset(Location offset)
  {
    model2ViewXYOffsetChartUnits(offset);
  }

  @Override
  public void view2ModelXYOffset(Location offset)
  {
    view2ModelXYOffsetChartUnits(offset);
  }

  //************
  // Helper
  //************

  private Axis3D getAxis3D()
  {
    // The cast requires the host's axis info to be an Axis3D, or it throws ClassCastException.
    return (Axis3D)m_axisInfo;
  }
}
