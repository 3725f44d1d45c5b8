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
}
