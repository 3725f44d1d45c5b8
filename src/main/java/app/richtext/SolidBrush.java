package app.richtext;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;

/**
 * The brush a device context keeps and sets anew for each fill by pattern and colour indexes.
 */
public class SolidBrush extends PatternBrush
{
    public SolidBrush()
    {
        // Pattern 1 with colour indexes 0 for the fill and the pattern.
        super(1, 0, 0);
    }

    public SolidBrush(int pattern, int fillColor, int patternColor)
    {
        super(pattern, fillColor, patternColor);
    }

    protected SolidBrush(SolidBrush src, CopyContext context)
    {
        super(src, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        return new SolidBrush(this, context);
    }

    public void copy(SolidBrush src)
    {
        // Copies with no copy context.
        copy(src, null);
    }
}
