package app.richtext;

import sheet.core.CopyContext;
import sheet.core.ValueComparable;

/**
 * A line format that draws as a pen: a style, a weight and a colour index, or automatic, when
 * the line takes the default look of the thing it outlines.
 */
public abstract class LineFormatBase extends StrokePen
{
    protected boolean auto = true;

    public LineFormatBase()
    {
    }

    protected LineFormatBase(LineFormatBase other, CopyContext context)
    {
        super(other, context);
    }

    @Override
    public void copy(ValueComparable src, CopyContext context)
    {
        super.copy(src, context);
        auto = ((LineFormatBase) src).auto;
    }

    public void copy(LineFormatBase src)
    {
        copy(src, null);
    }

    public boolean isAuto()
    {
        return auto;
    }

    /**
     * An automatic line draws solid in its default look, so a line set to none is shown again.
     */
    public void setAuto(boolean auto)
    {
        this.auto = auto;
        if (auto)
            style = 1;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    public void setColor(int colorIndex)
    {
        this.color = colorIndex;
    }

    /**
     * This line, to read and write as a pen.
     */
    public Pen getRWPen()
    {
        return this;
    }

    public boolean equals(LineFormatBase other)
    {
        return other != null && auto == other.auto && style == other.style && weight == other.weight
            && color == other.color;
    }
}
