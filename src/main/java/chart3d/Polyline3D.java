/*
 * A leader line for a 3-D data label that joins depth-ordered drawing. It paints only in the
 * primary pass, using the plot's data label line pen. Both copy methods throw
 * UnsupportedOperationException.
 */
package chart3d;

import app.richtext.DeviceContext;
import app.richtext.Polyline;

import geometry3d.Drawable3D;
import geometry3d.RenderContext;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Polyline3D extends Polyline implements Drawable3D
{
  private DataPointLabel3D label;

  // ************
  // Creation
  // ************

  Polyline3D(DataPointLabel3D label)
  {
    this.label = label;
  }

  //****************
  // Overrides
  //****************

  @Override
  public final ResettableCopyable newInstance(CopyContext context)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void copy(ValueComparable original, CopyContext context)
  {
    throw new UnsupportedOperationException();
  }

  public void drawPrimary(RenderContext context)
  {
    DeviceContext dc = context.getDC2();

    // The pen comes from the plot that owns the label's series.
    label.getSeriesInfo().
      getPlotInfo().
    m_dataLabelLinesInfo.selectPen(dc);

    dc.polyLine(xpoints,ypoints,npoints);
  }

  public void drawSecondary(RenderContext context)
  {
  }

  public float getViewDistance()
  {
    // This is the negative of Float.MAX_VALUE, so any finite view distance compares greater than
    // it.
    return -3.402823E38F;
  }
}
