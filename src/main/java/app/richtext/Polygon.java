/*
 * Stores a closed outline as parallel x and y arrays, of which the first npoints entries are in
 * use; the arrays may be longer than the count. Points are added one at a time, and the arrays
 * double when full. reset only drops the count, so the storage is reused. Copying clones the
 * arrays through ObjectCopier, while set(Polygon) refills this polygon point by point. Bounds,
 * equality, translation and hit tests read only the first npoints entries.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Closed outline of integer points in device or twips coordinates, filled or framed by a
 * device context.
 */
public class Polygon extends CopyableBase {
    public int npoints;
    public int[] xpoints;
    public int[] ypoints;

    public Polygon() {
        xpoints = new int[4];
        ypoints = new int[4];
    }

    public Polygon(int[] xpoints, int[] ypoints, int npoints) {
        this.npoints = npoints;
        // Keeps at least four slots so that addPoint has room. copyOf makes new arrays padded with
        // zeros, so the caller's arrays are not shared.
        this.xpoints = java.util.Arrays.copyOf(xpoints, Math.max(npoints, 4));
        this.ypoints = java.util.Arrays.copyOf(ypoints, Math.max(npoints, 4));
    }

    protected Polygon(Polygon source, CopyContext context) {
        super(source, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        return new Polygon(this, context);
    }

    @Override
    public void copy(ValueComparable value, CopyContext context) {
        Polygon src = (Polygon) value;
        npoints = src.npoints;
        xpoints = ObjectCopier.clone(src.xpoints);
        ypoints = ObjectCopier.clone(src.ypoints);
    }

    @Override
    public void clear() {
        reset();
    }

    public void reset() {
        npoints = 0;
    }

    public void addPoint(int x, int y) {
        // Null arrays start at four slots and full arrays double: four points in use grow to
        // eight, and a count of zero still gets four.
        if (xpoints == null || npoints == xpoints.length) {
            int size = xpoints == null ? 4 : Math.max(4, npoints * 2);
            xpoints = xpoints == null ? new int[size] : java.util.Arrays.copyOf(xpoints, size);
            ypoints = ypoints == null ? new int[size] : java.util.Arrays.copyOf(ypoints, size);
        }
        xpoints[npoints] = x;
        ypoints[npoints] = y;
        npoints++;
    }

    public void translate(int dx, int dy) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] += dx;
            ypoints[i] += dy;
        }
    }

    /**
     * Takes the points of another polygon.
     */
    public void set(Polygon other) {
        reset();
        for (int i = 0; i < other.npoints; i++) {
            addPoint(other.xpoints[i], other.ypoints[i]);
        }
    }

    /**
     * Whether the other polygon has the same points in the same order.
     */
    public boolean equals(Polygon other) {
        if (other == null || other.npoints != npoints) return false;
        for (int i = 0; i < npoints; i++) {
            if (xpoints[i] != other.xpoints[i] || ypoints[i] != other.ypoints[i]) return false;
        }
        return true;
    }

    /**
     * The smallest rectangle holding every point, from the least to the greatest coordinate.
     */
    public Frame2 getBounds() {
        // An empty polygon gives the no-argument Frame2.
        if (npoints == 0) return new Frame2();
        int minX = xpoints[0], maxX = minX, minY = ypoints[0], maxY = minY;
        for (int i = 1; i < npoints; i++) {
            minX = Math.min(minX, xpoints[i]);
            maxX = Math.max(maxX, xpoints[i]);
            minY = Math.min(minY, ypoints[i]);
            maxY = Math.max(maxY, ypoints[i]);
        }
        // The spans leave out the far edge: points (2,3) and (7,9) pass (2,3,5,6).
        return new Frame2(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Whether the point lies inside the outline, by the even-odd rule.
     */
    public boolean contains(int x, int y) {
        // Fewer than three points enclose no area, so they are rejected before a java.awt.Polygon
        // is built.
        return npoints > 2 && new java.awt.Polygon(xpoints, ypoints, npoints).contains(x, y);
    }
}
