/*
 * Static geometry helpers for placing chart shapes and labels, built on the angle, adjacent,
 * opposite and radius helpers inherited from GeometryUtil. They find tangent points of two
 * circles, sort angles in degrees into ranges, test whether a point lies beyond a tangent to an
 * ellipse, move a rectangle just outside a point on a curve, and fill a polygon with arc points.
 * positionOutside runs positionRect, then slideXYValues and pushXYValues. Results are written into
 * the Point3, Frame2 or Polygon passed in.
 */
package chart;

import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.Polygon;
import numerics.GeometryUtil;
import numerics.MathUtil;

public class ShapeGeometry extends GeometryUtil
{
    /**
     * Writes the end points of one outer tangent line of two circles into p1 and p2; leftLine
     * picks the side.
     */
    public static void getTangentLineBetween2Circles(int p1XCenter, int p1YCenter, int p2XCenter,
                                                     int p2YCenter, int p1Radius, int p2Radius,
                                                     boolean leftLine, Point3 p1,
                                                     Point3 p2)
    {
        int x1 = p1XCenter;
        int y1 = p1YCenter;
        int x2 = p2XCenter;
        int y2 = p2YCenter;
        int r1 = p1Radius;
        int r2 = p2Radius;

        int difference = r1 - r2;
        // leg is the truncated tangent length sqrt(distance² − (r1 − r2)²); centers (0,0) and
        // (30,40) with equal radii give 50. When one circle lies inside the other, the root is NaN
        // and the int cast makes it 0.
        int leg = (int) Math.sqrt((y2 - y1) * (y2 - y1) + (x1 - x2) * (x1 - x2) - difference
                                                                                  * difference);

        double theta1 = getAngle(x2, y2, x1, y1);
        double theta2 = getAngle(difference, leg, 0, 0);
        // Both tangent points use the same angle theta from their own centers, so the two radii to
        // the line stay parallel.
        double theta = leftLine ? (theta1 - theta2) : theta1 + theta2;

        p1.x = x1 + (int) getAdjacent(r1, theta);
        p1.y = y1 + (int) getOpposite(r1, theta);

        p2.x = x2 + (int) getAdjacent(r2, theta);
        p2.y = y2 + (int) getOpposite(r2, theta);
    }


    public static boolean inLeftOrRightQuadrant(double degree)
    {
        // Only one turn is removed: 400 becomes 40, but 800 becomes 440 and matches no range.
        if (degree > 360)
        {
            degree = degree - 360;
        }

        // 200 and 400 give true, while 90, 45 and -200 give false; every range bound is excluded
        // except 360 and -180.
        if (degree > -45 && degree < 45 || degree > 135 && degree < 225
            || degree > 315 && degree <= 360 || degree >= -180 && degree < -135)
        {
            return true;
        }
        return false;
    }


    public static boolean inTopQuadrant(double degree)
    {
        if (degree > 360)
        {
            degree = degree - 360;
        }

        // True for (180, 360), [-90, 0) and (-180, -90): 270 and -90 give true, while 0, 90, 180
        // and -180 give false.
        if (degree > 180 && degree < 360 || degree < 0 && degree >= -90
            || degree > -180 && degree < -90)
        {
            return true;
        }
        return false;
    }


    public static boolean onOutsideOfTangentLine(int x, int y, int testX, int testY, int centerX,
                                                 int centerY, int radiusX, int radiusY)
    {
        // Treats (x, y) itself as the tangent point and the center as the side reference, and runs
        // both tests.
        return onOutsideOfTangentLine(x, y, testX, testY, centerX, centerY, radiusX, radiusY, x, y,
                                      centerX, centerY, false, false);
    }


    public static boolean onOutsideOfTangentLine(int x, int y, int testX, int testY, int centerX,
                                                 int centerY, int radiusX, int radiusY,
                                                 double degree)
    {
        double tangentX = centerX + getAdjacent(radiusX, degree);
        double tangentY = centerY + getOpposite(radiusY, degree);
        int offsetX = (int) (centerX + getAdjacent(radiusX, degree - 180));
        int offsetY = (int) (centerY + getOpposite(radiusY, degree - 180));
        boolean leftOrRigthQuadrant = inLeftOrRightQuadrant(degree);

        // Angles in the left/right ranges run only the vertical test; all other angles run only
        // the horizontal one.
        return onOutsideOfTangentLine(x, y, testX, testY, centerX, centerY, radiusX, radiusY,
                                      tangentX, tangentY, offsetX, offsetY, !leftOrRigthQuadrant,
                                      leftOrRigthQuadrant);
    }


    public static boolean onOutsideOfTangentLine(int x, int y, int testX, int testY, int centerX,
                                                 int centerY, int radiusX, int radiusY,
                                                 double tangentX, double tangentY, int offsetX,
                                                 int offsetY, boolean skipVerticalTest,
                                                 boolean skipHorizontalTest)
    {
        boolean outside = true;

        // On the center's vertical or horizontal axis, outside just means further from the center
        // than (x, y) along that axis.
        if (x == centerX)
        {
            outside = y >= centerY ? (testY > y) : (testY < y);
        }
        else if (y == centerY)
        {
            outside = x >= centerX ? (testX > x) : (testX < x);
        }
        else
        {
            if (!skipVerticalTest)
            {
                // Vertical outer bound test
                int vTestYValue = (int) ((double) (radiusX * radiusX) / (radiusY * radiusY)
                                         * (tangentY * (y - testY) + centerY * testY - centerY * y) / (tangentX - centerX) + x);
                // vTestYValue holds an x coordinate: the point at row testY on the line through
                // (x, y) parallel to the ellipse tangent at (tangentX, tangentY). testX must pass
                // it on the side chosen by comparing x with offsetX.
                outside = x >= offsetX ? testX > vTestYValue : testX < vTestYValue;
            }

            if (outside && !skipHorizontalTest)
            {
                // Horizontal outer bound test
                int hTestYValue = (int) ((double) (radiusY * radiusY) / (radiusX * radiusX)
                                         * (tangentX * (x - testX) + centerX * testX - centerX * x) / (tangentY - centerY) + y);
                // hTestYValue is the matching y coordinate at column testX. This test runs only if
                // the vertical test, when made, found the point outside.
                outside = y >= offsetY ? testY > hTestYValue : testY < hTestYValue;
            }
        }

        return outside;
    }


    public static void positionOutside(Frame2 rect, int x, int y,
                                       int closestPointX, int closestPointY,
                                       double degree)
    {
        double radius = getRadius(x, y, closestPointX, closestPointY);
        positionOutside(rect, x, y, closestPointX, closestPointY, radius, degree);
    }


    public static void positionOutside(Frame2 rect, int x, int y,
                                       int closestPointX, int closestPointY, double radius,
                                       double degree)
    {
        positionOutside(rect, x, y, closestPointX, closestPointY, radius, degree, (int) radius,
                        (int) radius);
    }


    public static void positionOutside(Frame2 rect, int x, int y,
                                       int closestPointX, int closestPointY, double radius,
                                       double degree, int radiusX, int radiusY)
    {
        positionRect(rect, x, y, closestPointX, closestPointY);

        // Rounds half away from zero, so 44.6 and -44.6 both become multiples of 45 and the
        // rectangle stays where positionRect put it.
        int degVal = degree <= 0 ? (int) (degree - 0.5) : (int) (degree + 0.5);
        if (degVal % 45 != 0)
        {
            int xVal = rect.x;
            int yVal = rect.y;
            int width = rect.width;
            int height = rect.height;
            double v45 = getOpposite(radius, 45.0D);

            if (inLeftOrRightQuadrant(degree))
            {
                double v = getOpposite(radius, degree);
                int s = slideXYValues(yVal, rect.halfHeight(), v, v45);
                // Pushes x out to the ellipse, measured at row s when v is non-negative and at row
                // s + height otherwise. xVal > x marks a rectangle to the right of the center.
                xVal = pushXYValues(xVal, width, xVal > x, (v >= 0) ? s : s + height, y, x, radiusX,
                                    radiusY);
                yVal = s;
            }
            else
            {
                double v = getAdjacent(radius, degree);
                int s = slideXYValues(xVal, rect.halfWidth(), v, v45);
                yVal = pushXYValues(yVal, height, yVal > y, (v >= 0) ? s : s + width, x, y, radiusY,
                                    radiusX);
                xVal = s;
            }

            rect.setLocation(xVal, yVal);
        }
    }


    public static void positionRect(Frame2 rect, int x, int y,
                                    int closestPointX, int closestPointY)
    {
        // A smaller x puts the left edge on the point, an equal x centers the rectangle on it, and
        // a larger x puts the right edge on it. With width 20 and closestPointX 50, x values 10,
        // 50 and 80 give 50, 40 and 30.
        rect.x = x <= closestPointX ? (x != closestPointX ? closestPointX
                                                         : closestPointX
                                                           - rect.halfWidth()) : closestPointX
                                                                                 - rect.width;
        rect.y = y <= closestPointY ? (y != closestPointY ? closestPointY
                                                         : closestPointY
                                                           - rect.halfHeight()) : closestPointY
                                                                                  - rect.height;
    }


    public static int pushXYValues(int coord, int dim, boolean isBigger, int value, int compare,
                                   int sign, int radiusX, int radiusY)
    {
        // Solves the ellipse for sign ± radiusX·sqrt(1 − (value − compare)²/radiusY²), using sign
        // as the center coordinate. On the smaller side it also subtracts dim, so the rectangle's
        // opposite edge lands on the curve.
        double otherCoord = isBigger ? Math.sqrt((radiusX * radiusX) - ((double) (radiusX * radiusX)
                                                                         / (radiusY * radiusY)
                                                                         * (value - compare) * (value - compare))) + sign : -Math.sqrt((radiusX * radiusX)
                                                                                                                                       - ((double) (radiusX * radiusX)
                                                                                                                                          / (radiusY * radiusY)
                                                                                                                                          * (value - compare) * (value - compare))) + sign
                                                                                                                                                                                      - dim;
        // Only ever moves outward. With both radii 10, sign 100 and value − compare 6, otherCoord
        // is 108, so coord 105 becomes 108 while coord 110 is kept.
        return isBigger ? (otherCoord <= coord ? coord : (int) (otherCoord + 0.5))
                       : (otherCoord >= coord ? coord
                                             : (int) (otherCoord + 0.5));
    }


    public static int slideXYValues(int v, int v2, double v3, double v5)
    {
        double newValue = 0;
        // Gives v + v2·(1 + v3/v5) or v − v2·(1 − v3/v5), then rounds. With v 100 and v2 10, a v3
        // of 0 gives 110, a v3 equal to v5 gives 100, and a v3 of half of v5 gives 95.
        if (v3 <= 0)
        {
            newValue = v
                       + (v2 + v3 / v5 * v2) + 0.5;
        }
        else
        {
            newValue = v
                       - (1 - v3 / v5) * v2 + 0.5;
        }

        return (int) newValue;
    }


    public static void wedge(Polygon arc, Frame2 arcFrame,
                             double from, double to, boolean fillIn)
    {
        // Half the frame width is the radius for both axes, so the height has no effect. Size 50
        // gives a step of 7, and size 90 or more gives the minimum of 3.
        int size = arcFrame.halfWidth();
        int cx = arcFrame.midX();
        int cy = arcFrame.midY();

        arc.npoints = 0;
        if (fillIn)
        {
            arc.addPoint(cx, cy);
        }
        // Step between points shrinks for larger arcs, at least 3
        int offset = Math.max(3, MathUtil.min(12, 12 - size / 10));

        double fromRadians = from;
        int pointOffset = 0;
        while (true)
        {
            // to is an extent measured from from, and the last step is clamped onto from + to.
            // With to 20 and step 7, points sit at offsets 0, 7, 14 and 20, and a to of 0 or less
            // adds a single point.
            double toRadians = fromRadians + Math.min(pointOffset, to);
            int x = (int) (cx + size * MathUtil.cos(toRadians) + 0.5);
            int y = (int) (cy + size * MathUtil.sin(toRadians) + 0.5);
            arc.addPoint(x, y);

            if (pointOffset < to)
            {
                pointOffset += offset;
            }
            else
            {
                return;
            }
        }
    }

}
