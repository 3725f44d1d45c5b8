/*
 * A mutable pair of int coordinates that can be copied and compared through the sheet.core copy
 * framework; newInstance gives a point at the origin, and copy overwrites both coordinates.
 */
package app.richtext;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Point3 extends CopyableBase implements Cloneable
{
    public int x;
    public int y;

    public Point3()
    {
    }

    public Point3(int nX, int nY)
    {
        set(nX, nY);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        return new Point3();
    }

    @Override
    public int compare(ValueComparable value)
    {
        Point3 pt = (Point3)value;
        // The OR of the two differences is zero only when both are, so this reports equality; the
        // sign is not an ordering, as differences 1 and -2 give -1.
        return pt.x-x | pt.y-y;
    }

    @Override
    public void copy(ValueComparable value, CopyContext context)
    {
        copy((Point3)value);
    }

    public void copy(Point3 src)
    {
        this.x = src.x;
        this.y = src.y;
    }

    public boolean equals(int x, int y)
    {
        return x==this.x && y==this.y;
    }

    @Override
    public boolean isEmpty()
    {
        return x == 0 && y == 0;
    }

    public void offset(int xOff, int yOff)
    {
        x += xOff;
        y += yOff;
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
