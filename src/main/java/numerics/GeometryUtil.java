package numerics;

import app.richtext.Point3;

import sheet.core.CopyableBase;

/**
 * Utilities for solving various geometric questions
 */
public class GeometryUtil extends CopyableBase
{
    public static double getAdjacent(double hyp, double angle)
    //Get adjacent when given hypotenuse and angle.
    {
        return hyp * MathUtil.cos(angle);
    }

    public static double getAngle(int x0, int y0, int x1, int y1)
    //Get angle in degrees of slope running from (x1,y1) to (x0,y0).
    {
        double num = y0 - y1;
        double den = x0 - x1;

        double angle = Math.atan2(num, den);

        // atan2 gives radians in (-pi, pi], so the result lies in (-180, 180]; e.g. num 1, den -1
        // gives 135.
        return angle * 180.0 / Math.PI;
    }

    public static double getHypotenuse(int dx, int dy)
    //Get length of hypotenuse given rectilinearly offsets.
    {
        // The squares are int arithmetic, so offsets beyond about 46340 overflow before the square
        // root.
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double getOpposite(double hyp, double angle)
    //Get opposite when given hypotenuse and angle.
    {
        return hyp * MathUtil.sin(angle);
    }

    public static void getPerpendicularLine(int x, int y, double length, double angle, Point3 leftPt, Point3 rightPt)
    //Computes the two points of a line at (x,y) that is perpendicular to an
    //angle at a certain length.
    {
        // Half the length goes to each side of (x,y), so the two points end up length apart.
        length /= 2;

        double x_len = length * MathUtil.sin(angle);
        double y_len = length * MathUtil.cos(angle);

        // Coordinates are truncated toward zero by the int casts, not rounded.
        leftPt.set((int)(x - x_len), (int)(y + y_len));
        rightPt.set((int)(x + x_len), (int)(y - y_len));
    }

    public static double getRadius(int x0, int y0, int x1, int y1)
    //Get length of radius from point (x0,y0) to (x1,y1).
    {
        return getHypotenuse(x0 - x1, y0 - y1);
    }
}
