/*
 * Describes a patterned fill by a pattern code, a fill colour index, a pattern colour index and an
 * inverted flag. Code 0 is hollow, 1 is solid and any higher code is a pattern. isValidPattern
 * accepts codes from 0 to kLastPattern, while set and setPattern store whatever value they are
 * given. Copying takes all four fields, and equality compares all four.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Brush of one of the fill patterns: 0 is none (hollow), 1 solid, 2 to 18 the hatches and dots of
 * cell fills, 19 and 20 the 5% and 40% shades of shapes. The inverted flag swaps the colours when
 * the pattern is drawn.
 */
public class PatternBrush extends Brush
{
    /**
     * Highest pattern code a brush draws.
     */
    public static final int kLastPattern = 20;

    protected int pattern;
    protected int fillColor;
    protected int patternColor;
    protected boolean inverted;

    public PatternBrush()
    {
    }

    /**
     * A brush built here is not inverted; only set with the flag can make it so.
     */
    public PatternBrush(int pattern, int fillColor, int patternColor)
    {
        set(pattern, fillColor, patternColor, false);
    }

    protected PatternBrush(PatternBrush src, CopyContext context)
    {
        super(src, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        return new PatternBrush(this, context);
    }

    @Override
    public void copy(ValueComparable src, CopyContext context)
    {
        PatternBrush other = (PatternBrush) src;
        pattern = other.pattern;
        fillColor = other.fillColor;
        patternColor = other.patternColor;
        inverted = other.inverted;
    }

    public static boolean isValidPattern(int pattern)
    {
        return pattern >= 0 && pattern <= kLastPattern;
    }

    public void set(int pattern, int fillColor, int patternColor, boolean inverted)
    {
        this.pattern = pattern;
        this.fillColor = fillColor;
        this.patternColor = patternColor;
        this.inverted = inverted;
    }

    public int getPattern()
    {
        return pattern;
    }

    public void setPattern(int pattern)
    {
        this.pattern = pattern;
    }

    public boolean isInverted()
    {
        return inverted;
    }

    @Override
    public boolean isHollow()
    {
        return pattern == 0;
    }

    @Override
    public boolean isSolid()
    {
        return pattern == 1;
    }

    @Override
    public boolean isPattern()
    {
        // Any code above 1 counts, including codes above kLastPattern that isValidPattern rejects.
        return pattern > 1;
    }

    @Override
    public int getFillColor()
    {
        return fillColor;
    }

    /**
     * Brush.invert swaps the two colour indexes through these setters and leaves the inverted flag
     * as it is.
     */
    @Override
    public void setFillColor(int colorIndex)
    {
        fillColor = colorIndex;
    }

    @Override
    public int getPatternColor()
    {
        return patternColor;
    }

    @Override
    public void setPatternColor(int colorIndex)
    {
        patternColor = colorIndex;
    }

    public boolean equals(PatternBrush other)
    {
        return other != null && pattern == other.pattern && fillColor == other.fillColor
            && patternColor == other.patternColor && inverted == other.inverted;
    }
}
