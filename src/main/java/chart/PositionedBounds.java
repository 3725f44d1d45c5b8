/*
 * A polygon that also carries a start angle, a sweep angle and a bounding rect. Copying first
 * copies the base polygon, then these three fields.
 */
package chart;

import app.richtext.Frame2;
import app.richtext.Polygon;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Polygon with a position and a bounding rect.
 */
public class PositionedBounds extends Polygon
{
    double startAngle;
    double sweepAngle;
    Frame2 rect = new Frame2();

    @Override
    public ResettableCopyable newInstance(CopyContext cc)
    {
        return new PositionedBounds();
    }
    @Override
    public void copy(ValueComparable rhs, CopyContext cc)
    {
        super.copy(rhs, cc);
        PositionedBounds other = (PositionedBounds)rhs;
        startAngle = other.startAngle;
        sweepAngle = other.sweepAngle;
        rect.copy(other.rect, cc);
    }
}
