/*
 * Holds the two corner points of a rectangle as four coordinates. Only same-package code can
 * construct it, and the final getters return the stored values as given.
 */
package app.sheet;

public class Bounds {
    private double x1;
    private double y1;
    private double x2;
    private double y2;

    Bounds(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public final double getX1() {
        return x1;
    }

    public final double getX2() {
        return x2;
    }

    public final double getY1() {
        return y1;
    }

    public final double getY2() {
        return y2;
    }
}
