package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;

/**
 * How a device context fills areas: a pattern drawn in a fill colour over a pattern (background)
 * colour, both palette indexes. A hollow brush fills nothing.
 */
public abstract class Brush extends CopyableBase
{
    public Brush()
    {
    }

    protected Brush(Brush src, CopyContext context)
    {
        super(src, context);
    }

    /**
     * A hollow brush paints nothing.
     */
    public abstract boolean isHollow();

    /**
     * Whether the brush fills in one colour; a brush of another kind says so itself.
     */
    public boolean isSolid()
    {
        return false;
    }

    /**
     * Whether the brush draws a two-colour pattern.
     */
    public boolean isPattern()
    {
        return false;
    }

    public boolean isGradient()
    {
        return false;
    }

    public boolean isTexture()
    {
        return false;
    }

    public abstract int getFillColor();

    public abstract void setFillColor(int colorIndex);

    public abstract int getPatternColor();

    public abstract void setPatternColor(int colorIndex);

    /**
     * Swaps the fill and pattern colours, so the pattern shows in reverse.
     */
    public void invert()
    {
        // The fill colour is read first because setFillColor overwrites it.
        int fill = getFillColor();
        setFillColor(getPatternColor());
        setPatternColor(fill);
    }
}
