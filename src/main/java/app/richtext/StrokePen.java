/*
 * Holds a pen's line style, colour index, weight and inverted flag, and reports the null pen. The
 * four values are set together by set or copy, and read back through the getters.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Pen of a line style, a weight in twips (0 for the thinnest line the device draws) and a colour
 * index. Style 255 is the null pen, which draws nothing.
 */
public class StrokePen extends Pen
{
    public static final int kNullStyle = 255;

    /**
     * Starts at style 1, so a pen from the no-argument constructor is not the null pen; its colour
     * and weight start at 0.
     */
    protected int style = 1;
    protected int color;
    protected int weight;
    protected boolean inverted;

    public StrokePen()
    {
    }

    public StrokePen(int style, int color, int weight)
    {
        set(style, color, weight, false);
    }

    protected StrokePen(StrokePen src, CopyContext context)
    {
        super(src, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        return new StrokePen(this, context);
    }

    @Override
    public void copy(ValueComparable src, CopyContext context)
    {
        // The cast throws ClassCastException for a source that is not a StrokePen; only these four
        // fields are copied here.
        StrokePen other = (StrokePen) src;
        style = other.style;
        color = other.color;
        weight = other.weight;
        inverted = other.inverted;
    }

    public void set(int style, int color, int weight, boolean inverted)
    {
        this.style = style;
        this.color = color;
        this.weight = weight;
        this.inverted = inverted;
    }

    public int getStyle()
    {
        return style;
    }

    public int getWeight()
    {
        return weight;
    }

    @Override
    public int getColor()
    {
        return color;
    }

    public boolean isInverted()
    {
        return inverted;
    }

    @Override
    public boolean isNull()
    {
        // Only the style decides this, so StrokePen(255, 3, 20) is null despite its colour and
        // weight.
        return style == kNullStyle;
    }
}
