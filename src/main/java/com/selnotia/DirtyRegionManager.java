/*
 * A Swing repaint manager that keeps each component's dirty area as a Region of several rectangles
 * instead of one bounding box, and paints it later on the event dispatch thread. addDirtyRegion
 * clips each request to every ancestor's bounds as it walks up. It adds the request to an
 * ancestor's region if one already exists, and otherwise stores it under the component, or under
 * the nearest JToolBar. It then posts one run() through invokeLater. paintDirtyRegions validates,
 * swaps the two tables under the lock, folds each region into its outermost dirty JComponent
 * ancestor, and calls paintImmediately per rectangle.
 */
package com.selnotia;

import app.richtext.IntRect;
import app.richtext.Region;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 *	RepaintManager that collects the dirty regions of each component and
 *	merges their rectangles before painting them.
 */

public class DirtyRegionManager extends RepaintManager implements Runnable{

    /**
     * Maps each component to a Region in that component's own coordinates; filled by
     * addDirtyRegion under the lock.
     */
    Hashtable dirtyRegions = new Hashtable();
    /**
     * Table being painted; paintDirtyRegions swaps it with dirtyRegions, so the two tables are
     * reused in turn rather than reallocated.
     */
    Hashtable pendingRegions = new Hashtable();

    /**
     * Both must be false for addDirtyRegion to post a new run(); repaintQueued is cleared inside
     * the swap in paintDirtyRegions, so at most one run is waiting at a time.
     */
    boolean repaintQueued, repaintQueuedExtra;

    /**
     * Set before the install attempt, so a failed install is not retried later.
     */
    private static boolean installed;

    /**
     *	Sets this class as RepaintManager.
     */

    public static void setRepaintManager(){
        if (!installed){
            installed = true;
            try {
                // Any Throwable is caught, so a failure leaves the previous manager in place.
                RepaintManager.setCurrentManager(new DirtyRegionManager());
            } catch(Throwable ex){
                if (isDebug())
                    debugLog("Got exception " + ex + " trying to set repaint manager");
            }
        }
    }

    static boolean isDebug(){
        return false;
    }

    static void debugLog(String msg){
    }

    DirtyRegionManager(){
    }

    /**
     * Runs on the event dispatch thread, posted by invokeLater from addDirtyRegion.
     */
    public void run(){
        paintDirtyRegions();
    }

    @Override
    public synchronized void addDirtyRegion(JComponent c, int x, int y, int w, int h){
        // Null components are ignored.
        if (c == null)
            return;
        int offX, offY;

        // offX and offY add up the parent positions added to x,y during the walk, so that they can
        // be subtracted again at the end.
        offX = offY = 0; /* total offset on X,Y axis */
        Container p = c;
        Container next;
        for (;; ) {
            // The request is dropped if any ancestor is not displayable or is hidden; a Window
            // counts even when it is not visible.
            if (!p.isDisplayable() || !(p.isVisible() || p instanceof Window))
                return;

            boolean isJComp = p instanceof JComponent;
            int xx, yy, ww, hh;
            // Filling the shared tmpBounds avoids an allocation; this is only safe because the
            // method is synchronized.
            if (isJComp) {
                ((JComponent) p).getBounds(tmpBounds);
                xx = tmpBounds.x;
                yy = tmpBounds.y;
                ww = tmpBounds.width;
                hh = tmpBounds.height;
            } else {
                Rectangle pr = p.getBounds();
                xx = pr.x;
                yy = pr.y;
                ww = pr.width;
                hh = pr.height;
            }

	    /* must have pos values: */
            if (x < 0){ w += x; x = 0;}
            if (x + w > ww) w = ww - x;
            if (y < 0){ h += y; y = 0;}
            if (y + h > hh) h = hh - y;

            // Nothing is left inside this ancestor, so nothing is recorded.
            if (w <= 0 || h <= 0) return;

            if (isJComp) {
                // x,y are now in p's coordinates, so the rectangle can be added directly to p's
                // existing region and no entry is made for c.
                Region existing = (Region) dirtyRegions.get(p);
                if (existing != null) {
                    if (isDebug()){
                        for (int i = 0; i < existing.getNrRects(); ++i){
                            if (existing.getRect(i).contains(x, y, x+w, y+h)){
                                return; // Repaint of a subcomponent
                            }
                        }
                        debugLog("cumulative addDirtyRegion(" + c.getClass() + "," + x + "," + y + "," + w + "," + h +
                                 ") dispatch=" + SwingUtilities.isEventDispatchThread());
                    }
                    // Tells paintDirtyRegions to run validation again before painting.
                    dirty = true;
                    existing.add(x, y, x + w, y + h);
                    if (!repaintQueued && !repaintQueuedExtra){
                        SwingUtilities.invokeLater(this);
                        repaintQueued = true;
                    }
                    return;
                }
            } else if (p instanceof Window || p instanceof Applet)
                break;

            // A toolbar takes over as the target, and the offsets restart so that the final x,y
            // end up in toolbar coordinates.
            if (p instanceof JToolBar) /* special handling - flattens painting */{
                c = (JComponent)p;
                offX = offY = 0;
            }

            next = p.getParent();
            // The top of the hierarchy has been reached without a Window or Applet.
            if (next == null) break;
            p = next;
            // Moves the rectangle into the parent's coordinates for the next round of clipping.
            x += xx;
            offX += xx;
            y += yy;
            offY += yy;
        }

        // Removes the parents' positions again, so x,y are relative to c (or to the toolbar).
        x -= offX;
        y -= offY;

        dirty = true;
        if (isDebug()){
            debugLog("new addDirtyRegion(" + c.getClass() + "," + x + "," + y +","+w+","+h+") dispatch=" + SwingUtilities.isEventDispatchThread());
        }
        Region region = (Region)dirtyRegions.get(c);
        if (region == null){
            region = new Region();
            region.add(x, y, x+w, y+h);

            dirtyRegions.put(c, region);
        } else
            region.add(x, y, x+w, y+h);

        // Posts one paint pass; later requests just add to the region until that pass swaps the
        // tables.
        if (!repaintQueued && !repaintQueuedExtra){
            SwingUtilities.invokeLater(this);
            repaintQueued = true;
        }
    }

    /**
     * Scratch box that is reused by getDirtyRegion and paintDirtyRegions.
     */
    private IntRect tmpBox = new IntRect();
    Rectangle tmpBounds = new Rectangle();
    /** 
     * Return the current dirty region for a component.
     *  Returns a zero-sized Rectangle if the component is
     * not dirty. 
     */
    @Override
    public synchronized Rectangle getDirtyRegion(JComponent aComponent){
        if (isDebug()){
            debugLog("getDirtyRegion(" + aComponent.getClass() + ")");
        }
        // Gives the bounding box of all the region's rectangles, or 0,0,0,0 when there is none.
        Rectangle r = new Rectangle(0, 0, 0, 0);
        Region region = (Region)dirtyRegions.get(aComponent);
        if (region != null){
            region.getRgnBox(tmpBox);
            r.x = tmpBox.left;
            r.y = tmpBox.top;
            r.width = tmpBox.getWidth();
            r.height = tmpBox.getHeight();
        }
        return r;
    }

    /** 
     * Mark a component completely clean. This means that it
     * does not need to be painted. A component that was completely
     * clean will not be repainted until addDirtyRegion() is called. 
     */
    @Override
    public synchronized void markCompletelyClean(JComponent aComponent){
        if (isDebug()){
            debugLog("markCompletelyDirty(" + aComponent.getClass() + ")");
        }
        // Drops the component's whole region; rectangles already added to an ancestor's region
        // stay there.
        dirtyRegions.remove(aComponent);
    }

    /** Return true if a component is completely dirty. */
    @Override
    public boolean isCompletelyDirty(JComponent aComponent){
        return super.isCompletelyDirty(aComponent);
    }

    /**
     * Set by addDirtyRegion; validation can trigger new repaints, hence the loop.
     */
    private boolean dirty;

    @Override
    public void paintDirtyRegions(){
        while (dirty){
            dirty = false;
            validateInvalidComponents();
        }

        Hashtable tmp;

        // The swap is done under the lock so that requests made while painting go into the emptied
        // table and queue a new pass.
        synchronized (this){
            tmp = pendingRegions;
            pendingRegions = dirtyRegions;
            dirtyRegions = tmp;
            dirtyRegions.clear();
            repaintQueued = false;
        }

        int pendingCount = pendingRegions.size();
        if (isDebug()){
            debugLog("paintDirtyRegions() count=" + pendingCount);
        }
        if (pendingCount == 0){
            return;
        }

        // Collects only the outermost components, each once, after add() has merged inner regions
        // into them.
        Vector dirtyComponents = new Vector(pendingCount);
        {
            Enumeration keys = pendingRegions.keys();
            while (keys.hasMoreElements()){
                JComponent dc = (JComponent)keys.nextElement();
                add(pendingRegions, dc, dirtyComponents);
            }
        }

        pendingCount = dirtyComponents.size();
        if (isDebug()){
            debugLog("paintDirtyRegions() count after collecting=" + pendingCount);
        }
        for (int i = 0; i < pendingCount; i++){
            JComponent dc = (JComponent)dirtyComponents.elementAt(i);

            Region region = (Region)pendingRegions.get(dc);
            // Clips to the component's current size, which may have shrunk since the request.
            region.intersect(0, 0, dc.getWidth(), dc.getHeight());
            int nrRects = region.getNrRects();
            // Example: two 10x10 rectangles side by side give a 200 box with area 200, so they
            // merge into one paint; two 10x10 rectangles at opposite corners of a 100x100 box (200
            // < 5000) are painted separately.
            if (nrRects > 1){
                // merge rects if they cover at least half of the bounding box
                region.getRgnBox(tmpBox);
                int merged_area = tmpBox.getWidth() * tmpBox.getHeight();

                int real_area = 0;
                for (int k = 0; k < nrRects; ++k){
                    IntRect r = region.getRect(k);
                    real_area += r.getWidth() * r.getHeight();
                }
                if (real_area >= (merged_area / 2)){
                    region.setRectRgn(tmpBox);
                    nrRects = 1;
                }
            }

            for (int j = 0; j < nrRects; j++){
                IntRect r = region.getRect(j);
                if (isDebug()){
                    System.out.println("[" + dc.getClass() + "]" + ".paintImmediately(" +
                                       r.left + "," + r.top + "," + r.getWidth() + "," + r.getHeight() + ")");
                }

                // Coordinates are relative to dc, because regions are stored in the owning
                // component's coordinates.
                dc.paintImmediately(r.left, r.top, r.getWidth(), r.getHeight());
            }
        }
        // Leaves the table empty for the next swap.
        pendingRegions.clear();
    }

    /**
     * Changes the outermost ancestor's stored region in place, but clips a copy of dc's own
     * region.
     */
    private void add(Hashtable regions, JComponent dc, Vector components){

    /* walk up the JComponent parent chain, clipping the region of "dc"
               to each parent, and merge it into the region of the
               outermost parent that has a region of its own. That
               component is then collected for painting. 
               */
        int xOffset = 0;
        int yOffset = 0;
        int outerXOffset = 0;
        int outerYOffset = 0;

        JComponent outermost = dc;
        // Holds the bounds of the current level; its x,y give the offset into the next parent.
        Rectangle dcBounds = dc.getBounds();

        Region curRegion = new Region();
        // Works on a copy so that clipping and offsetting do not change the stored region.
        curRegion.copy((Region)regions.get(dc));
        curRegion.intersect(0, 0, dcBounds.width, dcBounds.height);
        // A region entirely outside its own component is neither painted nor merged.
        if (curRegion.isEmpty()){
            return;
        }

        boolean foundOneOpaque = dc.isOpaque();

        // Stops at the first ancestor that is not a JComponent.
        for (Container parent = dc.getParent();
                parent != null && parent instanceof JComponent;
                parent = parent.getParent()){

            JComponent p = (JComponent)parent;
            if (p.isOpaque())
                foundOneOpaque = true;

            xOffset += dcBounds.x;
            yOffset += dcBounds.y;

            // Moves the region into p's coordinates; xOffset,yOffset track the total shift from dc
            // to p.
            curRegion.offset(dcBounds.x, dcBounds.y);
            dcBounds = p.getBounds();
            curRegion.intersect(0, 0, dcBounds.width, dcBounds.height);
            if (curRegion.isEmpty()){
                return;
            }

            // keep track of the outermost parent which had a region
            if (regions.get(p) != null){
                outermost = p;
                outerXOffset = xOffset;
                outerYOffset = yOffset;
            }
        }

        // merge into the region of the outermost parent
        if (dc != outermost){
            // Shifts back from the topmost coordinates to the outermost's: dc at 5 in A, A at 10
            // in B, with A outermost, gives xOffset 15 and outerXOffset 5, so the shift is -10.
            curRegion.offset(outerXOffset - xOffset, outerYOffset - yOffset);
            ((Region)regions.get(outermost)).add(curRegion);
        }

        // Prevents the same ancestor from being painted twice when several descendants merge into
        // it.
        if (!components.contains(outermost)){
            components.addElement(outermost);
        }
    }
}
