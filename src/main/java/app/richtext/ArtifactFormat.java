/*
 * Routes each short property name to one of the parts that the subclass supplies. findProperty
 * turns the name into a property key, getPropertyHolder picks the font, fill or alignment part by
 * range, and the used and defined accessors combine the two. The typed getters and setters go
 * straight to the same parts, converting short codes to alignment enums through AbstractStyle, so
 * both paths read and write the same state. Whole-format operations such as init, setAllUsed and
 * setAllDefined reach all four parts, the number format included.
 */
package app.richtext;

import sheet.core.CellNumberFormat;
import sheet.core.CellStyleBase;
import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.SheetException;
import sheet.core.StringException;

/**
 * The format of a thing that shows text in a fill (a range of cells, a chart element): its
 * alignment, fill, font and number format, each a group of properties with used and defined
 * flags. A subclass supplies the parts and its own properties (lines, borders, markers); the
 * properties are also reached by short names, as findProperty and getPropertyHolder map them.
 */
public abstract class ArtifactFormat extends CellStyleBase implements ObjectBase
{
    /*
     * Property names of the parts held here; a subclass maps its own names before these.
     */
    public static final short kFontName = 0;
    public static final short kFontSize = 1;
    public static final short kFontBold = 2;
    public static final short kFontItalic = 3;
    public static final short kFontUnderline = 4;
    public static final short kFontStrikeout = 5;
    public static final short kFontColor = 6;
    public static final short kFontOutline = 7;
    public static final short kFontShadow = 8;
    public static final short kFontSubscript = 9;
    public static final short kFontSuperscript = 10;
    public static final short kFontCharSet = 11;
    public static final short kFillVisible = 12;
    public static final short kFillPattern = 13;
    public static final short kFillForeColor = 14;
    public static final short kFillBackColor = 15;
    /**
     * Names 16 to 18 are skipped: neither findProperty nor getPropertyHolder knows them, so here
     * they throw or read as false like any unknown name.
     */
    public static final short kHorizontalAlignment = 19;
    public static final short kVerticalAlignment = 20;
    public static final short kOrientation = 21;
    public static final short kWordWrap = 22;
    public static final short kReadingOrder = 23;

    /**
     * Only stored and returned in this class; nothing here reads it to decide anything.
     */
    private boolean undefinedAlwaysAllowed;

    protected ArtifactFormat()
    {
    }

    protected ArtifactFormat(ArtifactFormat source, CopyContext context)
    {
        super(source, context);
    }

    //
    // parts
    //

    public abstract AbstractStyle getAlignFormat();

    /**
     * Every method here asks for its part on each call and keeps no reference of its own.
     */
    protected abstract FillFormatImpl getFillFormat();

    protected abstract CellFont getFontFormat();

    @Override
    protected abstract CellNumberFormat getNumberFormat();

    //
    // properties by name
    //

    /**
     * The property of a name; a name no part knows throws StringException.
     */
    protected PropertyFlags.EProperty findProperty(short name) throws StringException
    {
        // The cases match the ranges in getPropertyHolder: 0 to 11 font, 12 to 15 fill, 19 to 23
        // alignment. If a subclass overrides one of the two methods, the other must agree, or
        // holder and this lookup disagree about a name and the accessors throw or read false.
        switch (name)
        {
        case kFontName:
            return FontProperties.eName;
        case kFontSize:
            return FontProperties.eSize;
        case kFontBold:
            return FontProperties.eBold;
        case kFontItalic:
            return FontProperties.eItalic;
        case kFontUnderline:
            return FontProperties.eUnderline;
        case kFontStrikeout:
            return FontProperties.eStrikethrough;
        case kFontColor:
            return FontProperties.eColor;
        case kFontOutline:
            return FontProperties.eOutline;
        case kFontShadow:
            return FontProperties.eShadow;
        case kFontSubscript:
            return FontProperties.eSubscript;
        case kFontSuperscript:
            return FontProperties.eSuperscript;
        case kFontCharSet:
            return FontProperties.eCharSet;
        case kFillVisible:
            return FillProperties.eVisible;
        case kFillPattern:
            return FillProperties.eFillType;
        case kFillForeColor:
            return FillProperties.eForeColor;
        case kFillBackColor:
            return FillProperties.eBackColor;
        case kHorizontalAlignment:
            return AlignmentStyle.eHorizontalAlignment;
        case kVerticalAlignment:
            return AlignmentStyle.eVerticalAlignment;
        case kOrientation:
            return AlignmentStyle.eOrientation;
        case kWordWrap:
            return AlignmentStyle.eWordWrap;
        case kReadingOrder:
            return AlignmentStyle.eReadingOrder;
        default:
            throw new StringException();
        }
    }

    /**
     * The part holding the property of a name, or null for a name no part knows.
     */
    protected PropertyStateBase getPropertyHolder(short name)
    {
        // The ranges are inclusive; for example name 13, the fill pattern, returns the fill part,
        // and 17 returns null.
        if (name >= kFontName && name <= kFontCharSet)
            return getFontFormat();
        if (name >= kFillVisible && name <= kFillBackColor)
            return getFillFormat();
        if (name >= kHorizontalAlignment && name <= kReadingOrder)
            return getAlignFormat();
        return null;
    }

    /**
     * A null holder becomes a StringException, so the accessors below fail the same way for an
     * unknown name, whether the holder lookup or the property lookup misses.
     */
    private PropertyStateBase holder(short name) throws StringException
    {
        PropertyStateBase holder = getPropertyHolder(name);
        if (holder == null)
            throw new StringException();
        return holder;
    }

    @Override
    protected boolean setUseProp(short name, boolean used) throws StringException
    {
        // Reads the flag before writing it and returns the old value; setDefineProp does the same
        // with the defined flag.
        PropertyStateBase holder = holder(name);
        boolean was = holder.isUseProp(findProperty(name));
        holder.setUseProp(findProperty(name), used);
        return was;
    }

    @Override
    public void setUsed(short name, boolean used) throws StringException
    {
        holder(name).setUsed(findProperty(name), used);
    }

    @Override
    public boolean isUseProp(short name)
    {
        // Unknown names read as false instead of throwing, here and in isDefineProp and isDefined;
        // isUsed and isUndefined pass the StringException on.
        try
        {
            return holder(name).isUseProp(findProperty(name));
        }
        catch (StringException e)
        {
            return false;
        }
    }

    @Override
    public boolean setDefineProp(short name, boolean defined) throws StringException
    {
        PropertyStateBase holder = holder(name);
        boolean was = holder.isDefineProp(findProperty(name));
        holder.setDefineProp(findProperty(name), defined);
        return was;
    }

    @Override
    public void setDefined(short name, boolean defined) throws StringException
    {
        holder(name).setDefined(findProperty(name), defined);
    }

    @Override
    public boolean isDefineProp(short name)
    {
        try
        {
            return holder(name).isDefineProp(findProperty(name));
        }
        catch (StringException e)
        {
            return false;
        }
    }

    @Override
    public boolean isDefined(short name)
    {
        try
        {
            return holder(name).isDefined(findProperty(name));
        }
        catch (StringException e)
        {
            return false;
        }
    }

    public boolean isUsed(short name) throws SheetException
    {
        return holder(name).isUsed(findProperty(name));
    }

    public boolean isUndefined(short name) throws SheetException
    {
        return holder(name).isUndefined(findProperty(name));
    }

    /**
     * Marks a property undefined (its value mixed), or defined again.
     */
    public void setUndefined(short name, boolean undefined) throws SheetException
    {
        // Undefined is the negation of defined, so setUndefined(n, true) is setDefined(n, false).
        holder(name).setDefined(findProperty(name), !undefined);
    }

    public boolean isUndefinedAlwaysAllowed()
    {
        return undefinedAlwaysAllowed;
    }

    @Override
    public void setUndefinedAlwaysAllowed(boolean allowed)
    {
        undefinedAlwaysAllowed = allowed;
    }

    //
    // all parts
    //

    public void init()
    {
        // Each of the four parts is reset through its own init, the number format included.
        getAlignFormat().init();
        getFillFormat().init();
        getFontFormat().init();
        getNumberFormat().init();
    }

    @Override
    public boolean isAnythingUsed()
    {
        // Short-circuits left to right and is true as soon as one part reports use.
        return getAlignFormat().isUsed() || getFillFormat().isUsed() || getFontFormat().isUsed()
            || getNumberFormat().isUsed();
    }

    @Override
    public boolean isAnythingDefined()
    {
        return getAlignFormat().isDefined() || getFillFormat().isDefined() || getFontFormat().isDefined()
            || getNumberFormat().isDefined();
    }

    @Override
    public void setAllDefined(boolean defined)
    {
        getAlignFormat().setAllDefined(defined);
        getFillFormat().setAllDefined(defined);
        getFontFormat().setAllDefined(defined);
        getNumberFormat().setAllDefined(defined);
    }

    @Override
    public void setAllUsed(boolean used)
    {
        getAlignFormat().setAllUsed(used);
        getFillFormat().setAllUsed(used);
        getFontFormat().setAllUsed(used);
        getNumberFormat().setAllUsed(used);
    }

    public void useAllFormats()
    {
        setAllUsed(true);
    }

    /**
     * Turns the colours of the font and fill into palette indexes.
     */
    @Override
    public void values2Indexes()
    {
        // Only the font and fill colours are converted; alignment and number format are left
        // alone.
        getFontFormat().values2Indexes();
        getFillFormat().values2Indexes();
    }

    @Override
    public boolean isFontUsed()
    {
        return getFontFormat().isUsed();
    }

    @Override
    public boolean isFontDefined()
    {
        return getFontFormat().isDefined();
    }

    @Override
    public boolean isBrushUsed()
    {
        return getFillFormat().isUsed();
    }

    @Override
    public boolean isBrushDefined()
    {
        return getFillFormat().isDefined();
    }

    @Override
    public boolean isAlignmentUsed()
    {
        return getAlignFormat().isUsed();
    }

    @Override
    public boolean isAlignmentDefined()
    {
        return getAlignFormat().isDefined();
    }

    //
    // fill
    //

    /**
     * 0 when the fill is hidden, 1 when it is solid, else the pattern code.
     */
    public short getPattern()
    {
        // Worked cases: a hidden fill gives 0 whatever its pattern; a visible solid fill, or a
        // visible one with no pattern set, gives 1. Otherwise the pattern's own code is returned,
        // and the null check keeps getValue from being called on a missing pattern.
        FillFormatImpl fill = getFillFormat();
        if (!fill.isVisible())
            return 0;
        if (fill.isSolid() || fill.getPattern() == null)
            return 1;
        return fill.getPattern().getValue();
    }

    public void setPattern(short pattern)
    {
        try
        {
            // The checked StringException from the fill becomes an unchecked
            // IllegalArgumentException naming the rejected code, so callers need no throws clause.
            getFillFormat().setPattern(pattern);
        }
        catch (StringException e)
        {
            throw new IllegalArgumentException("pattern " + pattern);
        }
    }

    public ColorValue getPatternFGIndex()
    {
        return getFillFormat().getForeColorIndex();
    }

    public void setPatternFGIndex(ColorValue color)
    {
        getFillFormat().setForeColorIndex(color);
    }

    public ColorValue getPatternFG()
    {
        return getFillFormat().getForeColor();
    }

    public void setPatternFG(ColorValue color)
    {
        getFillFormat().setForeColor(color);
    }

    public ColorValue getPatternBGIndex()
    {
        return getFillFormat().getBackColorIndex();
    }

    public void setPatternBGIndex(ColorValue color)
    {
        getFillFormat().setBackColorIndex(color);
    }

    public ColorValue getPatternBG()
    {
        return getFillFormat().getBackColor();
    }

    public void setPatternBG(ColorValue color)
    {
        getFillFormat().setBackColor(color);
    }

    public boolean isPatternAuto()
    {
        return getFillFormat().isAuto();
    }

    public void setPatternAuto(boolean auto)
    {
        getFillFormat().setAuto(auto);
    }

    //
    // alignment
    //

    public short getHorizontalAlignment()
    {
        // Returns the enum's code; setHorizontalAlignment maps a code back through getEHorizontal,
        // which rejects any code other than 1, 2, 3 and 5.
        return getAlignFormat().getHorizontalAlignment().getValue();
    }

    public void setHorizontalAlignment(short align) throws SheetException
    {
        AbstractStyle style = getAlignFormat();
        style.setHorizontalAlignment(style.getEHorizontal(align));
    }

    public short getVerticalAlignment()
    {
        return getAlignFormat().getVerticalAlignment().getValue();
    }

    public void setVerticalAlignment(short align) throws SheetException
    {
        AbstractStyle style = getAlignFormat();
        style.setVerticalAlignment(style.getEVertical(align));
    }

    /**
     * The orientation code, or the rotation in degrees for a custom orientation.
     */
    public short getOrientation()
    {
        AbstractStyle style = getAlignFormat();
        AlignmentStyle.EOrientation orientation = style.getOrientation();
        // A custom orientation reports degrees instead of a code, for example 45 for a 45-degree
        // turn; any other orientation reports the code from getValue.
        return orientation == AlignmentStyle.eOrientationCustom ? style.getRotation() : orientation.getValue();
    }

    /**
     * Takes an orientation code, or else a rotation in degrees.
     */
    public void setOrientation(short orientation) throws SheetException
    {
        AbstractStyle style = getAlignFormat();
        // Known codes other than custom set the orientation directly, and everything else is taken
        // as degrees. So 90 becomes counter-clockwise and 45, which is not a code, becomes custom
        // at 45. 93 maps to custom and so goes to setRotation, which throws because it is above
        // 90.
        AlignmentStyle.EOrientation e = style.getEOrientation(orientation);
        if (e != null && e != AlignmentStyle.eOrientationCustom)
            style.setOrientation(e);
        else
            style.setRotation(orientation);
    }

    public boolean isWordWrap()
    {
        return getAlignFormat().isWordWrap();
    }

    public void setWordWrap(boolean wrap)
    {
        getAlignFormat().setWordWrap(wrap);
    }

    public short getReadingOrder()
    {
        return getAlignFormat().getReadingOrder().getValue();
    }

    public void setReadingOrder(short order) throws SheetException
    {
        // The range is checked here because getEReadingOrder accepts any code: 0 maps to context
        // and 1 and 2 to the fixed orders. Without this check, 3 or -1 would become context with
        // no error.
        if (order < 0 || order > 2)
            throw new StringException();
        AbstractStyle style = getAlignFormat();
        style.setReadingOrder(style.getEReadingOrder(order));
    }

    /**
     * Sets the alignment properties together; the indent is kept by formats that have one.
     */
    @Override
    public void setAlignment(short horiz, short vert, short orientation, boolean wrapText, short indent)
        throws SheetException
    {
        // Indent and reading order are not touched. The steps run in order, so an invalid vertical
        // or orientation code throws after the earlier properties have already changed.
        setHorizontalAlignment(horiz);
        setVerticalAlignment(vert);
        setOrientation(orientation);
        setWordWrap(wrapText);
    }

    /**
     * Merges the alignment of one more source: the first sets each property, and a later one
     * that differs leaves it undefined.
     */
    @Override
    public void addAlignment(short horiz, short vert, short orientation, boolean wrapText, short indent)
        throws SheetException
    {
        // Values are compared through the short-code getters, so orientation compares degrees for
        // custom turns and codes otherwise. After a first call with 45, a second call with 45
        // keeps it defined, and one with 90 leaves it undefined. Reading order is not merged here,
        // and indent is ignored.
        AbstractStyle style = getAlignFormat();
        if (style.isUseProp(AlignmentStyle.eHorizontalAlignment))
            style.setDefineProp(AlignmentStyle.eHorizontalAlignment,
                style.isDefineProp(AlignmentStyle.eHorizontalAlignment) && getHorizontalAlignment() == horiz);
        else
            setHorizontalAlignment(horiz);
        if (style.isUseProp(AlignmentStyle.eVerticalAlignment))
            style.setDefineProp(AlignmentStyle.eVerticalAlignment,
                style.isDefineProp(AlignmentStyle.eVerticalAlignment) && getVerticalAlignment() == vert);
        else
            setVerticalAlignment(vert);
        if (style.isUseProp(AlignmentStyle.eOrientation))
            style.setDefineProp(AlignmentStyle.eOrientation,
                style.isDefineProp(AlignmentStyle.eOrientation) && getOrientation() == orientation);
        else
            setOrientation(orientation);
        if (style.isUseProp(AlignmentStyle.eWordWrap))
            style.setDefineProp(AlignmentStyle.eWordWrap,
                style.isDefineProp(AlignmentStyle.eWordWrap) && isWordWrap() == wrapText);
        else
            setWordWrap(wrapText);
    }

    //
    // font
    //

    public boolean isFontShadow()
    {
        return getFontFormat().isShadow();
    }

    public void setFontShadow(boolean shadow)
    {
        getFontFormat().setShadow(shadow);
    }

    public boolean isFontOutline()
    {
        return getFontFormat().isOutline();
    }

    public void setFontOutline(boolean outline)
    {
        getFontFormat().setOutline(outline);
    }

    public boolean isFontBold()
    {
        return getFontFormat().isBold();
    }

    public void setFontBold(boolean bold)
    {
        getFontFormat().setBold(bold);
    }

    public boolean isFontItalic()
    {
        return getFontFormat().isItalic();
    }

    public void setFontItalic(boolean italic)
    {
        getFontFormat().setItalic(italic);
    }

    public boolean isFontStrikeout()
    {
        return getFontFormat().isStrikethrough();
    }

    public void setFontStrikeout(boolean strikeout)
    {
        getFontFormat().setStrikethrough(strikeout);
    }

    public boolean isFontSubscript()
    {
        return getFontFormat().isSubscript();
    }

    public void setFontSubscript(boolean subscript)
    {
        getFontFormat().setSubscript(subscript);
    }

    public boolean isFontSuperscript()
    {
        return getFontFormat().isSuperscript();
    }

    public void setFontSuperscript(boolean superscript)
    {
        getFontFormat().setSuperscript(superscript);
    }

    public boolean isFontUnderline()
    {
        // Any underline style other than none reads as true; the setter writes only single or
        // none.
        return getFontFormat().getUnderline() != FontProperties.eUnderlineNone;
    }

    public void setFontUnderline(boolean underlined)
    {
        getFontFormat().setUnderline(underlined ? FontProperties.eUnderlineSingle : FontProperties.eUnderlineNone);
    }

    public String getFontName()
    {
        return getFontFormat().getName();
    }

    public void setFontName(String name)
    {
        getFontFormat().setName(name);
    }

    /**
     * The font size in twips.
     */
    public int getFontSize()
    {
        // A twip is a twentieth of a point, so 240 twips is 12 points, the same size
        // getFontSizeInPoints gives.
        return getFontFormat().getSizeTwips();
    }

    public void setFontSize(int twips) throws SheetException
    {
        getFontFormat().setSizeTwips(twips);
    }

    public double getFontSizeInPoints()
    {
        return getFontFormat().getSizePoints();
    }

    public void setFontSizeInPoints(double points) throws SheetException
    {
        getFontFormat().setSizePoints(points);
    }

    public ColorValue getFontColorIndex()
    {
        return getFontFormat().getColorIndex();
    }

    public void setFontColorIndex(ColorValue color)
    {
        getFontFormat().setColorIndex(color);
    }

    public int getFontColor()
    {
        return getFontFormat().getColor();
    }

    public void setFontColor(int rgb)
    {
        getFontFormat().setColor(rgb);
    }

    @Override
    public int getFontCharSet()
    {
        return getFontFormat().getCharSet();
    }

    @Override
    public void setFontCharSet(int charSet)
    {
        getFontFormat().setCharSet(charSet);
    }
}
