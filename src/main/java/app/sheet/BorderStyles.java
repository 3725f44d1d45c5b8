/*
 * Holds one border style and one color per border side in two parallel seven-entry arrays indexed
 * by EProperty.getValue(), on top of the palette-aware state of PaletteStateBase. Each setter
 * writes one slot and then marks that property both defined and changed through setDefineProp and
 * setChangeProp. Colors are kept either as opaque RGB values or as palette indexes, and getColor,
 * getColorIndex and values2Indexes convert stored colors in place with toPaletteIndex. The
 * constructor that takes a RangeFormat leaves the style slots unset until init() fills them, so
 * init must run before styles are read or compared.
 */
package app.sheet;

import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.PaletteStateBase;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

import java.util.Arrays;

public
class	BorderStyles
extends PaletteStateBase
implements	BorderProperties
{
    /**
     * Indexed by EProperty.getValue(); after the RangeFormat constructor every slot is null until
     * init() runs.
     */
    private final EStyle[] styles;

    private final ColorValue[] colors;

    protected
    BorderStyles(BorderStyles styles, CopyContext si_ )
    {
        super(styles, si_);
        // Styles are enum constants, so a shallow clone of the array is enough; the mutable
        // ColorValue array goes through CopyUtil.clone instead.
        this.styles = (EStyle[]) CopyUtil.shallowClone(styles.styles, si_);
        this.colors = CopyUtil.clone(styles.colors);
    }

    public
    BorderStyles(RangeFormat format)
    {
        super(format);
        styles = new EStyle[7];
        colors = new ColorValue[7];
        // Every color slot starts as a ColorValue of 0, while the style slots stay null here.
        for (int i = 0; i < styles.length; i++)
        {
            colors[i] = new ColorValue(0);
        }
    }

    @Override
    public
    void init()
    {
        super.init();
        // Resets every side to eBorderNone and leaves the colors from the constructor as they are.
        Arrays.fill(styles, eBorderNone);
    }

    @Override
    public
    ResettableCopyable newInstance(CopyContext si_)
    {
        return new BorderStyles(this, si_);
    }

public
    void clearAll()
    {
        // Each side is reset through setStyleAndColorIndex, so it ends up marked defined and
        // changed, not undefined.
        setStyleAndColorIndex(eBorderBottom, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderDiagDown, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderDiagUp, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderInsideHoriz, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderInsideVert, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderLeft, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderRight, eBorderNone, new ColorValue(0));
        setStyleAndColorIndex(eBorderTop, eBorderNone, new ColorValue(0));
    }

    public
    void clear(BorderProperties.EProperty property) {
        setStyleAndColorIndex(property, eBorderNone, new ColorValue(0));
    }

    public ColorValue getColor(BorderProperties.EProperty property)
    {
        // Converts the stored color to a palette index in place before returning it; the returned
        // object is the stored one, so changing it changes this border.
        toPaletteIndex(colors[property.getValue()]);
        return colors[property.getValue()];
    }

    /**
     * Same body as getColor, with the same in-place conversion.
     */
    public ColorValue getColorIndex(BorderProperties.EProperty property)
    {
        toPaletteIndex(colors[property.getValue()]);
        return colors[property.getValue()];
    }

    public EStyle getStyle(BorderProperties.EProperty property) {
        return styles[property.getValue()];
    }

public
    boolean isColorIndex(BorderProperties.EProperty property)
    {
        // Tests the stored RGB value as it is, without the palette conversion that the getters
        // apply first.
        return ExcelPalette.isPaletteColor(colors[property.getValue()].getRGB());
    }

public
    void setStyleAndColor(BorderProperties.EProperty property,
                                     EStyle style,
                                     ColorValue color) {
        setStyle(property, style);
        // A new ColorValue built from color is what setColor stores and mutates, not the caller's
        // instance.
        setColor(property, new ColorValue(color));
    }

public
    void setStyleAndColorIndex(BorderProperties.EProperty property,
                                     EStyle style,
                                     ColorValue color) {
        setStyle(property, style);
        // Like setStyleAndColor, but the stored color keeps its bits, with no alpha forced.
        setColorIndex(property, new ColorValue(color));
    }

    public boolean isSameStyle(BorderProperties.EProperty property, short bStyle)
    {
        try {
            // An unknown code makes styleOf throw; that is caught and reported as false, so bStyle
            // 14 never matches.
            return getStyle(property) == styleOf(bStyle);
        } catch (StringException pc) {
        }

        return false;
    }

public
    void setColor(BorderProperties.EProperty property, ColorValue colorValue)
    {
        // Forces full alpha, so 0x00123456 is stored as 0xFF123456; the passed object itself is
        // changed and then kept.
        colorValue.setRGB(colorValue.getRGB() | 0xff000000);
        colors[property.getValue()] = colorValue;

        setDefineProp(property, true);
        setChangeProp(property, true);
    }

public
    void setColorIndex(BorderProperties.EProperty property, ColorValue colorValue)
    {
        // Unlike setColor, the value is stored unchanged, with no alpha bits added.
        colors[property.getValue()] = colorValue;

        setDefineProp(property, true);
        setChangeProp(property, true);
    }

public
    void setStyle(BorderProperties.EProperty property, short bStyle) throws StringException {
        // Throws StringException for any code outside 0 to 13.
        setStyle(property, styleOf(bStyle));
    }

public
    void setStyle(BorderProperties.EProperty property, EStyle bStyle)
    {
        styles[property.getValue()] = bStyle;

        setDefineProp(property, true);
        setChangeProp(property, true);
    }

public
    void setStyleAndColorIndex(BorderProperties.EProperty property,
                                     short bStyle,
                                     ColorValue color) throws StringException {
        setStyleAndColorIndex(property, styleOf(bStyle), color);
    }

    @Override
    public
    String toString()
    {
        return super.toString();
    }

    @Override
    public
    void validateProperty(PropertyFlags.EProperty property)
        throws StringException
    {
        // Only border properties belong to this state; any other PropertyFlags property is
        // rejected.
        if (!(property instanceof BorderProperties.EProperty))
        {
            throw new StringException();
        }
    }

public
    void values2Indexes()
    {
        for (int i = 0; i < colors.length; i++)
        {
            toPaletteIndex(colors[i]);
        }
    }

    /**
     * Convert Excel compatible border type indices to the internal
     * representation.
     */
    protected
    EStyle styleOf(short shStyle) throws StringException {
        // Codes 0 through 13 map in order to the fourteen styles below; any other value throws.
        switch(shStyle)
        {
        case 0  :return eBorderNone;
        case 1  :return eBorderThin;
        case 2  :return eBorderMedium;
        case 3  :return eBorderDashed;
        case 4  :return eBorderDotted;
        case 5  :return eBorderThick;
        case 6  :return eBorderDouble;
        case 7  :return eBorderHair;
        case 8  :return eBorderMediumDashed;
        case 9  :return eBorderDashDot;
        case 10 :return eBorderMediumDashDot;
        case 11 :return eBorderDashDotDot;
        case 12 :return eBorderMediumDashDotDot;
        case 13 :return eBorderSlantedDashDot;
        default : throw new StringException();
        } // switch
    }

    @Override
    public
    void copy(ValueComparable other, CopyContext context)
    {
        super.copy(other, context);
        final BorderStyles that = (BorderStyles) other;
        // Copies into the existing arrays, so the source must be a BorderStyles whose arrays are
        // at least as long.
        System.arraycopy(that.styles, 0, styles, 0, styles.length);
        for (int i = 0; i < colors.length; i++)
        {
            // Each color gets its own ColorValue, so a later setRGB on one border does not reach
            // the other.
            colors[i] = new ColorValue(that.colors[i]);
        }
    }

    @Override
    public
    int compare(ValueComparable other, CopyContext context)
    {
        // Returns 0 for equal and 1 for any difference, so it reports inequality, not an ordering.
        int iReturn = super.compare(other, context);
        if (iReturn == 0)
        {
            final BorderStyles that = (BorderStyles) other;
            for (int i = 0; i < styles.length; i++)
            {
                if (styles[i] != that.styles[i])
                {
                    return 1;
                }
            }
            for (int i = 0; i < colors.length; i++)
            {
                // Colors of sides without a border are skipped, so two sides that are both
                // eBorderNone with colors 0 and 5 still compare equal.
                if (styles[i] == eBorderNone)
                {
                    continue;
                }
                if (!colors[i].Equal(that.colors[i]))
                {
                    return 1;
                }
            }
            iReturn = 0;
        }
        return iReturn;
    }

}
