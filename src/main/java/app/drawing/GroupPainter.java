/*
 * Paints a group shape with no fill or stroke of its own, painting each child shape view in list
 * order with that child's own painter.
 */
package app.drawing;

public class GroupPainter
    extends ShapePainter {

    GroupPainter(DrawingView pDrawView) {
        super(pDrawView);
    }

    @Override
    void paintFill(Renderer r, ShapeView p) {
    }

    @Override
    void paintChildren(Renderer r, ShapeView p) {

    	for (ShapeView pc = ((GroupShapeView)p).getFirstShapeView(); pc != null; pc = pc.getNext())
    		pc.getShapePainter().paintShape(r, pc);
    }

    @Override
    void paintStroke(Renderer r, ShapeView p) {
    }

}
