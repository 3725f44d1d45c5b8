package chart3d;

import chart.ChartView;

import geometry3d.Box3D;

/**
 * A three-dimensional series drawn as one box per point, like the slices of a 3-D pie: the boxes
 * stand on a base and reach depth device units down to their side faces.
 */
abstract class Series3DElement extends Series3DBase
{
  /** height of the side faces below the top of the boxes, in device units */
  int depth;

  Series3DElement(ChartView view)
  {
    super(view);
  }

  /** the box drawn for the point at index */
  abstract Box3D getPointBox(int index);
}
