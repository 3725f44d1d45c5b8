/*
 * Presents a group shape as a view that owns a singly linked list of child views, starting at
 * firstChild and walked with getNext. Painting, hit testing, invalidation and scale changes are
 * passed to each child in list order. The list is rebuilt lazily. resetChildList marks this group
 * and its nested groups, and refreshChildren rebuilds only while needsRebuild is set. A rebuild
 * matches the list to the group shape's current children and reuses the views that already exist.
 */
package app.drawing;

import app.richtext.PanePainter;
import app.richtext.Point3;

public class GroupShapeView extends ShapeView {

    /**
     * Head of the child view list. It is null before the first rebuild, when no child shape was
     * included, or when the host has no active drawing.
     */
    private ShapeView firstChild;

    /**
     * OR of isPaintOnBottom over the children included at the last rebuild; it is cleared at the
     * start of each rebuild that has an active drawing.
     */
    boolean paintOnBottom;

    /**
     * OR of isPaintOnTop over the children included at the last rebuild, cleared and accumulated
     * the same way as paintOnBottom.
     */
    boolean paintOnTop;

    // Set while the child view list has to be rebuilt before use.
    boolean needsRebuild = true;

    public ShapeView getFirstShapeView() {
        return firstChild;
    }

    @Override
    public void invalidateView() {
        for(ShapeView view = firstChild; view != null; view = view.getNext()) {
            view.invalidateView();
        }
        super.invalidateView();
    }

    @Override
    public boolean isGroupView() {
        return true;
    }

    @Override
    void paintAt(Renderer renderer, Point3 point, PanePainter painter) {
        for(ShapeView child = firstChild; child != null; child = child.getNext()) {
            child.paintAt(renderer, point, painter);
        }
    }

    @Override
    void paintScaled(Renderer renderer, short position, double scaleMatrix[], Point3 point) {
        for(ShapeView child = firstChild; child != null; child = child.getNext()) {
            child.paintScaled(renderer, position, scaleMatrix, point);
        }
    }

    @Override
    void paintRotated(Renderer renderer, double radius, PanePainter painter) {
        for(ShapeView child = firstChild; child != null; child = child.getNext()) {
            child.paintRotated(renderer, radius, painter);
        }
    }

    void refreshChildren() {
        // Cheap to call repeatedly: the list is only rebuilt before its first use or after a
        // reset, because needsRebuild starts out true.
        if(needsRebuild) {
            rebuildChildList();
        }
    }

    void resetChildList() {
        // Nested group views are marked as well as this one, so a later refresh rebuilds every
        // level; no list is rebuilt here.
        for(ShapeView child = firstChild; child != null; child = child.getNext()) {
            if(child.isGroupView()) {
                ( (GroupShapeView) child).resetChildList();
            }
        }

        needsRebuild = true;
    }

    void rebuildChildList() {
        DrawingPaneView painter = getPainter();
        DrawingView view = painter.m_view;
        view.checkLayout();
        ShapeSelection shapeselection = view.getSelection();
        // The old list is detached so that views can be moved out of it one by one; whatever
        // remains at the end belongs to shapes that are no longer shown.
        ShapeView oldList = firstChild;
        firstChild = null;
        ShapeView previous = null;
        // Without an active drawing the new list stays empty, and every old view is uninitialised
        // below.
        if(view.host.hasActiveDrawing()) {
            GroupShape group = (GroupShape) getShape();
            paintOnTop = false;
            paintOnBottom = false;
            for(int i = 0; i < group.getShapeCount(); i++) {
                ShapeImpl shape = group.getShapeImpl(i);
                boolean selected = shapeselection.isSelected(shape);
                // Selected shapes are always kept, even when includeShape would exclude them.
                if(selected || includeShape(shape)) {
                    // An existing view for the shape is unlinked from the old list and reused;
                    // otherwise a new view is obtained and initialised with this group as its
                    // parent.
                    ShapeView child = ShapeView.findInList(oldList, shape);
                    if(child == null) {
                        child = view.obtainShapeView(shape);
                        child.init(shape, selected, painter, this);
                    } else {
                        oldList = child.removeFromList(oldList);
                    }
                    // Appending after previous keeps the views in the same order as the group's
                    // shapes; for example, shapes A, B, C give views A, B, C.
                    firstChild = child.addToList(firstChild, previous);
                    previous = child;
                    child.setSelected(shapeselection.isSelected(child.getShape()));
                    child.validateView();
                    paintOnBottom |= child.isPaintOnBottom();
                    paintOnTop |= child.isPaintOnTop();
                    // A nested group is rebuilt only if its own needsRebuild flag is set.
                    if(child.isGroupView()) {
                        ( (GroupShapeView) child).refreshChildren();
                    }
                }
            }

            int selectionCount = shapeselection.getSelectionCount();
            for(ShapeView child = firstChild; child != null; child = child.getNext()) {
                // Private state survives only on a selected child while at most one shape is
                // selected; with two or more selected, every child is cleared.
                if(!child.isSelected() || selectionCount > 1) {
                    child.clearPrivateState();
                }
            }

        }
        // removeFromList on the head returns the rest of the list, so each leftover view is
        // uninitialised once as the loop walks to the end.
        for(; oldList != null; oldList = oldList.removeFromList(oldList)) {
            oldList.uninit();
        }

        needsRebuild = false;
    }

    @Override
    public boolean hit(int i, int j) {
        for(ShapeView child = firstChild; child != null; child = child.getNext()) {
            if(child.hit(i, j)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hook for subclasses to hide unselected shapes; the base class includes every shape.
     */
    protected boolean includeShape(ShapeImpl shape) {
        return true;
    }

    @Override
    public void viewScaleChanged() {
        // Bringing the list up to date first makes the notification reach the current set of
        // children.
        refreshChildren();
        for(ShapeView child = firstChild; child != null; child = child.getNext()) {
            child.viewScaleChanged();
        }
        super.viewScaleChanged();
    }

    @Override
    public Object getAPIObject(Object obj) {
        Object result = null;
        refreshChildren();
        // Returns the first non-null answer from the children in list order, or null when no child
        // answers.
        for(ShapeView child = firstChild; result == null && child != null; child = child.getNext()) {
            result = child.getAPIObject(obj);
        }

        return result;
    }
}
