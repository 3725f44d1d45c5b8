package app.richtext;

/**
 * Closed outline of integer points in device or twips coordinates, filled or framed by a
 * device context.
 */
public class Polygon extends java.awt.Polygon {
    public Polygon() {
    }

    public Polygon(int[] xpoints, int[] ypoints, int npoints) {
        super(xpoints, ypoints, npoints);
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
}
