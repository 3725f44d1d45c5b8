package com.selnotia;

import app.sheet.Bounds;

/**
 * The position of a shape on its sheet: the two corners of its anchor, in columns (x) and rows
 * (y), as fractional cell positions.
 */
public class HandleHolder {
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    /**
     * The corners are copied as numbers, so later changes to the bounds are not seen here.
     */
    HandleHolder(Bounds bounds) {
        x1 = bounds.getX1();
        y1 = bounds.getY1();
        x2 = bounds.getX2();
        y2 = bounds.getY2();
    }

    public double getX1() {
        return x1;
    }

    public double getY1() {
        return y1;
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }
}
