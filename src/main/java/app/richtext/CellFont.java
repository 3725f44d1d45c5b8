/*
 * Holds one set of font attributes for a cell format, each paired with a defined flag that the
 * setters raise through setDefineProp. set copies every attribute from a Font, add merges another
 * Font so that in-use attributes stay defined only while their values agree, and get writes the
 * defined attributes back into a Font. Colour is kept in one int that ExcelPalette.isPaletteColor
 * classifies as a palette colour or not, and it is resolved through the palette of the ObjectBase
 * given at construction. copy and compare let the copy framework duplicate instances and test them
 * for equality.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * A font instance created for use with cell formats.
 */
public class CellFont extends PaletteStateBase implements FontProperties
{
    /**
     * @serial name of font
     */
    private String name;
    
    /**
     * @serial base font size, in twips
     */
    private int sizeTwips;
    
    /**
     * @serial rgb color of font
     */
    private int paletteColor;
    
    /**
     * @serial font color is automatically set
     */
    private boolean colorAuto;
    
    /**
     * @serial font value is bold
     */
    private boolean bold;
    
    /**
     * @serial font value is italic
     */
    private boolean italic;
    
    /**
     * @serial font value is striked out
     */
    private boolean strikethrough;
    
    /**
     * @serial font value for underline
     */
    private EUnderline underline;
    
    /**
     * @serial font value outline character
     */
    private boolean outline;
    
    /**
     * @serial font value shadow character
     */
    private boolean shadow;
    
    /**
     * @serial font value character set
     */
    private int charSet;
    
    /**
     * @serial font value subscript character
     */
    private boolean subscript;
    
    /**
     * @serial font value superscript character
     */
    private boolean superscript;
    
    /**
     * Initialize a new instance.
     * 
     * @param base parent base
     */
    public CellFont(ObjectBase base)
    {
        // The ObjectBase is kept by PaletteStateBase, and every colour this font reads or converts
        // goes through that object's palette.
        super(base);
    }
    
    /**
     * Used by newInstance; PaletteStateBase maps the base to its copy through the CopyContext,
     * while this constructor itself copies no attribute field.
     */
    protected CellFont(CellFont src, CopyContext context)
    {
        super(src, context);
    }
    
    @Override
    public void init()
    {
        super.init();
        // Run after the base init so that a font with no underline set reports eUnderlineNone
        // instead of null; get treats anything but eUnderlineNone as underlined.
        underline = eUnderlineNone;
    }
    
    //
    // FontProperties
    //
    
    @Override
    public int getColor()
    {
        // Passes the stored value through the palette's getRGB, the same lookup sameColor uses to
        // compare colours as RGB.
        return getRGB(paletteColor);
    }
    
    @Override
    public ColorValue getColorIndex()
    {
        // A palette colour is returned with its resolved RGB and the stored value as its index;
        // any other value is treated as RGB and paired with the index asPaletteIndex gives for it.
        return ExcelPalette.isPaletteColor(paletteColor) ? new ColorValue(getColor(), paletteColor) :
            new ColorValue(paletteColor, getPalette().asPaletteIndex(paletteColor));
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public double getSizePoints()
    {
        // Casts before dividing so fractions survive: 230 twips give 11.5 points, where integer
        // division would give 11.
        return ((double)sizeTwips)/20;
    }
    
    @Override
    public int getSizeTwips()
    {
        return sizeTwips;
    }
    
    @Override
    public EUnderline getUnderline()
    {
        return underline;
    }
    
    @Override
    public boolean isBold()
    {
        return bold;
    }
    
    @Override
    public boolean isColorAuto()
    {
        return colorAuto;
    }
    
    @Override
    public boolean isColorIndex()
    {
        // True when ExcelPalette.isPaletteColor accepts the stored value itself, not its resolved
        // RGB.
        getPalette();
        return ExcelPalette.isPaletteColor(paletteColor);
    }
    
    @Override
    public boolean isItalic()
    {
        return italic;
    }
    
    @Override
    public boolean isOutline()
    {
        return outline;
    }
    
    @Override
    public boolean isShadow()
    {
        return shadow;
    }
    
    @Override
    public boolean isStrikethrough()
    {
        return strikethrough;
    }
    
    @Override
    public boolean isSubscript()
    {
        return subscript;
    }
    
    @Override
    public boolean isSuperscript()
    {
        return superscript;
    }
    
    @Override
    public void setBold(boolean bold)
    {
        this.bold = bold;
        // Each setter follows this pattern: store the value, then call setDefineProp so the
        // property counts as defined.
        setDefineProp(eBold, true);
    }
    
    @Override
    public void setColor(int color)
    {
        // The top eight bits are forced on, so 0x336699 is stored as 0xFF336699; clearing
        // colorAuto makes this the value sameColor compares.
        paletteColor = color | 0xFF000000;
        colorAuto = false;
        setDefineProp(eColor, true);
    }
    
    @Override
    public void setColorAuto()
    {
        // Only the flag changes; the previous colour value stays stored, but sameColor ignores it
        // while colorAuto is set.
        colorAuto = true;
        setDefineProp(eColor, true);
    }
    
    @Override
    public void setColorIndex(ColorValue src)
    {
        // Keeps only the RGB of the instance and drops its index; getColorIndex derives an index
        // again when asked.
        paletteColor = src.getRGB();
        colorAuto = false;
        setDefineProp(eColor, true);
    }
    
    @Override
    public void setItalic(boolean italic)
    {
        this.italic = italic;
        setDefineProp(eItalic, true);
    }
    
    @Override
    public void setName(String name)
    {
        this.name = name;
        // A null name is stored but leaves eName marked undefined.
        setDefineProp(eName, name != null);
    }
    
    @Override
    public void setOutline(boolean outline)
    {
        this.outline = outline;
        setDefineProp(eOutline, true);
    }
    
    @Override
    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
        setDefineProp(eShadow, true);
    }
    
    @Override
    public void setSizePoints(double size) throws StringException
    {
        // Rounds half up to whole twips: 10.53 points is 210.6 + 0.5 = 211.1, stored as 211. The
        // cast truncates toward zero, so a size just below zero such as -0.01 becomes 0 and passes
        // the check in setSizeTwips.
        setSizeTwips((int)(size*20+0.5));
    }
    
    @Override
    public void setSizeTwips(int size) throws StringException
    {
        // Zero is accepted; a negative size is refused before anything is stored, so the old size
        // and flag stay as they were.
        if (size < 0) throw new StringException();
        sizeTwips = size;
        setDefineProp(eSize, true);
    }
    
    @Override
    public void setStrikethrough(boolean strikethrough)
    {
        this.strikethrough = strikethrough;
        setDefineProp(eStrikethrough, true);
    }
    
    @Override
    public void setSubscript(boolean subscript)
    {
        this.subscript = subscript;
        setDefineProp(eSubscript, true);
    }
    
    @Override
    public void setSuperscript(boolean superscript)
    {
        this.superscript = superscript;
        setDefineProp(eSuperscript, true);
    }
    
    @Override
    public void setUnderline(EUnderline underline)
    {
        this.underline = underline;
        setDefineProp(eUnderline, true);
    }
    
    /**
     * Merges another font into this one property by property: where isUseProp reports the
     * property, it stays defined only if it already was and the font's value matches, and the
     * stored value is kept; otherwise the font's value is copied in through the setter. For
     * example, bold true merged with a font whose m_bBold is false keeps bold true but marks eBold
     * undefined.
     */
    public void add(Font font)
    {
        // A throw from any step, such as setSizeTwips refusing a negative m_nHeight, ends the
        // merge at that step, and the properties after it are not touched.
        try
        {
            if (isUseProp(eName))
            {
                // isDefineProp is tested first, and a null m_name always counts as a mismatch.
                setDefineProp(eName, isDefineProp(eName) && font.m_name != null &&
                    name.equals(font.m_name));
            }
            else
            {
                setName(font.m_name);
            }
            
            if (isUseProp(eSize))
            {
                setDefineProp(eSize, isDefineProp(eSize) &&
                    (sizeTwips == font.m_nHeight));
            }
            else
            {
                setSizeTwips(font.m_nHeight);
            }
            
            if (isUseProp(eColor))
            {
                // Compares the stored value with the Font's colour, both resolved to RGB.
                setDefineProp(eColor, isDefineProp(eColor) &&
                    (getRGB(paletteColor) == getRGB(font.getColor().getRGB())));
            }
            else
            {
                setColorIndex(font.getColor());
            }
            
            if (isUseProp(eBold))
            {
                setDefineProp(eBold, isDefineProp(eBold) &&
                    (bold == font.m_bBold));
            }
            else
            {
                setBold(font.m_bBold);
            }
            
            if (isUseProp(eItalic))
            {
                setDefineProp(eItalic, isDefineProp(eItalic) &&
                    (italic == font.m_bItalic));
            }
            else
            {
                setItalic(font.m_bItalic);
            }
            
            if (isUseProp(eUnderline))
            {
                // Font has only an on/off underline, so true matches only eUnderlineSingle and
                // false only eUnderlineNone; a stored double underline never matches.
                setDefineProp(eUnderline, isDefineProp(eUnderline) &&
                    (font.m_bUnderline ? underline == eUnderlineSingle : underline == eUnderlineNone));
            }
            else
            {
                setUnderline(font.m_bUnderline ? eUnderlineSingle : eUnderlineNone);
            }
            
            if (isUseProp(eStrikethrough))
            {
                setDefineProp(eStrikethrough, isDefineProp(eStrikethrough) &&
                    (strikethrough == font.m_bStrikeout));
            }
            else
            {
                setStrikethrough(font.m_bStrikeout);
            }
            
            if (isUseProp(eOutline))
            {
                setDefineProp(eOutline, isDefineProp(eOutline) &&
                    (outline == font.m_bOutline));
            }
            else
            {
                setOutline(font.m_bOutline);
            }
            
            if (isUseProp(eShadow))
            {
                setDefineProp(eShadow, isDefineProp(eShadow) &&
                    (shadow == font.m_bShadow));
            }
            else
            {
                setShadow(font.m_bShadow);
            }
            
            if (isUseProp(eCharSet))
            {
                setDefineProp(eCharSet, isDefineProp(eCharSet) &&
                    (charSet == font.m_iCharSet));
            }
            else
            {
                setCharSet(font.m_iCharSet);
            }
            
            if (isUseProp(eSubscript))
            {
                setDefineProp(eSubscript, isDefineProp(eSubscript) &&
                    (subscript == font.m_bSubscript));
            }
            else
            {
                setSubscript(font.m_bSubscript);
            }
                
            if (isUseProp(eSuperscript))
            {
                setDefineProp(eSuperscript, isDefineProp(eSuperscript) &&
                    (superscript == font.m_bSuperscript));
            }
            else
            {
                setSuperscript(font.m_bSuperscript);
            }
        }
        catch (java.lang.Throwable e)
        {
        }
    }
    
    public void add(Font font, FontRuns runs)
    {
        // A null or empty run list means the single font applies, if given; otherwise every run's
        // font is merged and the font argument is ignored.
        if (runs == null || runs.getNumFonts() < 1)
        {
            if (font != null)
            {
                add(font);
            }
        }
        else
        {
            for (int i=0;i<runs.getNumFonts();++i)
            {
                add(runs.getFont(i));
            }
        }
    }
    
    public int getCharSet()
    {
        return charSet;
    }
    
    public void set(Font font)
    {
        try
        {
            setName(font.m_name);
            setSizeTwips(font.m_nHeight);
            setColorIndex(font.getColor());
            setBold(font.m_bBold);
            setItalic(font.m_bItalic);
            setUnderline(font.m_bUnderline ? eUnderlineSingle : eUnderlineNone);
            setStrikethrough(font.m_bStrikeout);
            setOutline(font.m_bOutline);
            setShadow(font.m_bShadow);
            setCharSet(font.m_iCharSet);
            setSubscript(font.m_bSubscript);
            setSuperscript(font.m_bSuperscript);
        }
        catch (java.lang.Throwable e)
        {
        }
    }
    
    /**
     * Chooses its source the same way as add with runs, but starts with set, so earlier attributes
     * are overwritten rather than merged; the remaining runs then go through add.
     */
    public void set(Font font, FontRuns runs)
    {
        if (runs == null || runs.getNumFonts() < 1)
        {
            if (font != null)
            {
                set(font);
            }
        }
        else
        {
            set(runs.getFont(0));
            for (int i=1;i<runs.getNumFonts();++i)
            {
                add(runs.getFont(i));
            }
        }
    }
    
    /**
     * Limits the merge to the runs covering positions start to end inclusive, found through
     * findFontForPos. With start 3 and end 5, the run at 3 is set and the runs at 4 and 5 are
     * merged; a run covering several positions is merged once per position, which just compares
     * equal values. If end is below start, only the run at start is used, and a lone run is used
     * whatever the range.
     */
    public void set(Font font, FontRuns runs, int start, int end)
    {
        if (runs == null || runs.getNumFonts() < 1)
        {
            if (font != null)
            {
                set(font);
            }
        }
        else if (runs.getNumFonts() == 1)
        {
            set(runs.getFont(0));
        }
        else
        {
            set(runs.getFont(runs.findFontForPos(start)));
            for (int pos=start+1;pos <= end;++pos)
            {
                add(runs.getFont(runs.findFontForPos(pos)));
            }
        }
    }
    
    public void setCharSet(int ci)
    {
        charSet = ci;
        setDefineProp(eCharSet, true);
    }
    
    @Override
    public String toString()
    {
        return super.toString();
    }
    
    @Override
    public void validateProperty(PropertyFlags.EProperty property)
        throws StringException
    {
        // Accepts only properties declared in FontProperties.EProperty.
        if (!(property instanceof FontProperties.EProperty)) throw new StringException();
    }
    
    //
    // CellFont
    //
    
    public void values2Indexes()
    {
        // Replaces the stored colour with what asPaletteIndex returns for it, so later reads such
        // as isColorIndex and getColorIndex see the converted value.
        paletteColor = getPalette().asPaletteIndex(paletteColor, 0);
    }
    
    /**
     * Writes only the attributes marked defined into the given Font and leaves its other fields as
     * they were; nothing is written unless isUsed holds.
     */
    public void get(Font font)
    {
        if (isUsed())
        {
            if (isDefined(eName))
            {
                font.m_name = name;
            }
            
            if (isDefined(eSize))
            {
                font.m_nHeight = sizeTwips;
            }
            
            if (isDefined(eColor))
            {
                // The Font receives a palette index built from the stored value, not the raw RGB.
                font.setColor(new ColorValue(getPalette().asPaletteIndex(paletteColor)));
            }
            
            if (isDefined(eBold))
            {
                font.m_bBold = bold;
            }
            
            if (isDefined(eItalic))
            {
                font.m_bItalic = italic;
            }
            
            if (isDefined(eUnderline))
            {
                // Any underline other than none, double included, becomes true.
                font.m_bUnderline = (underline != eUnderlineNone);
            }
            
            if (isDefined(eStrikethrough))
            {
                font.m_bStrikeout = strikethrough;
            }
            
            if (isDefined(eOutline))
            {
                font.m_bOutline = outline;
            }
            
            if (isDefined(eShadow))
            {
                font.m_bShadow = shadow;
            }
            
            if (isDefined(eCharSet))
            {
                font.m_iCharSet = charSet;
            }
            
            if (isDefined(eSubscript))
            {
                font.m_bSubscript = subscript;
            }
            
            if (isDefined(eSuperscript))
            {
                font.m_bSuperscript = superscript;
            }
        }
    }
    
    //
    // ResettableCopyable
    //
    
    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        // Builds through the copy constructor, which remaps the base but copies no attribute
        // values.
        return new CellFont(this, context);
    }
    
    @Override
    public void copy(ValueComparable value, CopyContext context)
    {
        // The cast fails with ClassCastException when value is not a CellFont; each of the
        // thirteen fields is copied before the base state.
        CellFont src = (CellFont)value;
        name = src.name;
        sizeTwips = src.sizeTwips;
        paletteColor = src.paletteColor;
        colorAuto = src.colorAuto;
        bold = src.bold;
        italic = src.italic;
        strikethrough = src.strikethrough;
        underline = src.underline;
        outline = src.outline;
        shadow = src.shadow;
        charSet = src.charSet;
        subscript = src.subscript;
        superscript = src.superscript;
        super.copy(value, context);
    }
    
    //
    // ValueComparable
    //
    
    private boolean sameColor(CellFont src)
    {
        // Two auto colours match whatever values are stored; otherwise neither may be auto and
        // both must resolve to the same RGB, each through its own font's palette, so different
        // stored values can still match.
        return colorAuto == src.colorAuto && (colorAuto ||
            getRGB(paletteColor)==src.
            getRGB(src.paletteColor));
    }
    
    @Override
    public int compare(ValueComparable value, CopyContext context)
    {
        // Base state is compared first, and its nonzero result is returned as is.
        int nAttrs = super.compare(value, context);
        if (nAttrs != 0)
        {
            return nAttrs;
        }
        
        CellFont src = (CellFont)value;
        // Returns 1 on any difference and 0 on none, so the result tells equality only, not order;
        // names match when both are null or equal by equals.
        return (!(name==src.name || name != null && name.equals(src.name)) ||
            sizeTwips != src.sizeTwips || !sameColor(src) ||
            bold != src.bold || italic != src.italic ||
            strikethrough != src.strikethrough || underline != src.
            underline ||
            outline != src.outline || shadow != src.shadow ||
            charSet != src.charSet ||
            subscript != src.subscript ||
            superscript != src.superscript) ? 1 : 0;
    }
};
