package chart3d;

import chart.ChartFormat;
import chart.SelectionHandler;

import geometry3d.Box;
import geometry3d.Material;
import geometry3d.RenderContext;

/**
 * A wall or the floor of a three-dimensional plot: a flat box drawn with the format of the plot's
 * walls or floor. Hit on the device, it selects its plot.
 */
class WallPlane extends Box
{
  private final Plot3D plot;

  WallPlane(Plot3D plot)
  {
    this.plot = plot;
  }

  /** the plane takes the fill and the outline of the format */
  void setFormat(ChartFormat format)
  {
    setMaterial(new Material(format.getFill().getBrush(), format.getLineStyle().getRWPen(), false));
  }

  /**
   * Fills the plane; without a device the hit point of the handler is tested against it.
   */
  void drawFill(RenderContext context, SelectionHandler handler)
  {
    // With a device the plane is drawn. Without one the call is only a hit test, which is how a
    // click on a wall selects its plot.
    if (context.isDC2())
    {
      drawFill(context);
    }
    else if (handler != null && contains(handler.m_x, handler.m_y))
    {
      handler.setNewSelectable(plot);
    }
  }
}
