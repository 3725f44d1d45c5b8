package chart3d;

import geometry3d.Vertex3;

/**
 * A local minimum of a three-dimensional polygon: the vertex, and the indexes of the edges that
 * run up from it on either side.
 */
class LocalMinimum
{
  /**
   * The field is final, so the vertex object stays the same for the life of the minimum.
   */
  final Vertex3 point = new Vertex3();
  int firstIndex;
  int secondIndex;
}
