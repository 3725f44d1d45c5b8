/*
 * Empty marker type for shape anchors; it declares no members.
 */
package app.drawing;

public interface ShapeAnchor
{

}
