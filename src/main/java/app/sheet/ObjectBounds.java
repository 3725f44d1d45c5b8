package app.sheet;

/**
 * The place of an object on a sheet in cell units: the column of its left and right edges and
 * the row of its top and bottom edges, each with the fraction of the cell it reaches into.
 */
public class ObjectBounds {
    public double left;
    public double top;
    public double right;
    public double bottom;

    /**
     * Sets all four edges at once; left is not checked against right, nor top against bottom.
     */
    public void set(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
