package app.richtext;

import sheet.core.PropertyFlags;
import sheet.core.ShortValue;
import sheet.core.SheetException;
import sheet.core.StringException;

/**
 * Each font setting has a getter and setter below and an EProperty constant. Sizes come in points
 * or twips, a twip being a twentieth of a point, so 12 points is 240 twips.
 */
public interface FontProperties extends PropertyFlags
{
    /**
     * This class keeps its own counter, separate from FillProperties.EProperty, so font positions
     * start at 0 however many fill properties exist.
     */
    final class EProperty extends PropertyFlags.EProperty
    {
        /**
         * Shared by every EProperty constant, so each one gets the next slot in the order the
         * static fields below are initialised.
         */
        private static int position;
        
        @Override
        public int getNextPosition()
        {
            // Post-increment: the first constant gets position 0, the next 1, and so on.
            // Reordering or inserting constants shifts every later position.
            return position++;
        }
    }
    
    /**
     * The declaration order here fixes each property's position; eBold is 0 and eSuperscript is
     * 11.
     */
    static EProperty eBold = new EProperty();
    static EProperty eColor = new EProperty();
    static EProperty eItalic = new EProperty();
    static EProperty eName = new EProperty();
    static EProperty eOutline = new EProperty();
    static EProperty eShadow = new EProperty();
    /**
     * Position 6, between the style flags and eSize. Adding a constant above this line moves it
     * and the five after it up by one.
     */
    static EProperty eCharSet = new EProperty();
    static EProperty eSize = new EProperty();
    static EProperty eStrikethrough = new EProperty();
    static EProperty eUnderline = new EProperty();
    /**
     * Subscript and superscript are two separate properties, at positions 10 and 11.
     */
    static EProperty eSubscript = new EProperty();
    /**
     * Last constant; a property added after it would take position 12.
     */
    static EProperty eSuperscript = new EProperty();
    /**
     * Underline values are compared by reference elsewhere, so these three instances act as the
     * only recognised values.
     */
    static EUnderline eUnderlineNone = new EUnderline((short)0);
    static EUnderline eUnderlineSingle = new EUnderline((short)1);
    /**
     * Only none, single and double are defined; a Font carries just a boolean, which maps to none
     * or single.
     */
    static EUnderline eUnderlineDouble = new EUnderline((short)2);
    
    /// <summary>Font underline values.</summary>
    static final class EUnderline extends ShortValue
    {
        /**
         * Wraps a short code such as 0 for none, 1 for single or 2 for double.
         */
        public EUnderline(short n)
        {
            super(n);
        }
    }
    
    /**
     * Get the color of the font as an RGB value.
     *
     * @return RGB value.
     */
    public int getColor();
    
    /**
     * Get the font color.
     *
     * @return font color instance
     */
    public ColorValue getColorIndex();

    /**
     * Get the font name.
     *
     * @return font name
     */
    public String getName();

    /**
     * Get the font size in points.
     *
     * @return font size
     */
    public double getSizePoints();

    /**
     * Get the font size in twips.
     *
     * @return font size, in twips
     */
    public int getSizeTwips();

    /**
     * Get the underline state of the font.
     *
     * @return underline setting.
     */
    public EUnderline getUnderline();

    /**
     * Is the font bold?
     *
     * @return true if the font is bold
     */
    public boolean isBold();

    /**
     * Is the color set to auto?
     *
     * @return true if the color is set to auto
     */
    public boolean isColorAuto();

    /**
     * Is color stored as a color palette index?
     *
     * @return true if the color is a palette color
     */
    public boolean isColorIndex();

    /**
     * Is the font italic?
     *
     * @return true if the font is italic
     */
    public boolean isItalic();

    /**
     * Is the outline style set?
     *
     * @return true if the outline style is set
     */
    public boolean isOutline();

    /**
     * Is the shadow style set?
     *
     * @return true if the shadow style is set
     */
    public boolean isShadow();

    /**
     * Is the strikethrough style set?
     *
     * @return true if the strikethrough style is set
     */
    public boolean isStrikethrough();

    /**
     * Is the subscript style set?
     *
     * @return true if the subscript style is set
     */
    public boolean isSubscript();

    /**
     * Is the superscript style set?
     *
     * @return true if the superscript style is set
     */
    public boolean isSuperscript();

    /**
     * Set the bold style for the font.
     *
     * @param bold bold style
     */
    public void setBold(boolean bold);
    
    /**
     * Set the font color.  RGB color values are set.
     *
     * @param color RGB color
     */
    public void setColor(int color);
    
    /**
     * Set the color style to auto.
     */
    public void setColorAuto();
    
    /**
     * Set the color via a target color instance.
     *
     * @param color color instance
     */
    public void setColorIndex(ColorValue color);

    /**
     * Set the italic style for the font.
     *
     * @param italic italic style
     */
    public void setItalic(boolean italic);
    
    /**
     * Set the font name.
     *
     * @param name name
     */
    public void setName(String name);

    /**
     * Set the outline style for the font.
     *
     * @param outline outline style
     */
    public void setOutline(boolean outline);

    /**
     * Set the shadow style for the font.
     *
     * @param shadow shadow style
     */
    public void setShadow(boolean shadow);
    
    /**
     * Set the font size in points.
     *
     * @param size size, in points
     * @throws SheetException
     */
    public void setSizePoints(double size) throws SheetException;

    /**
     * Set the font size in twips.
     *
     * @param size size, in twips
     * @throws StringException illegal size
     * @throws SheetException
     */
    public void setSizeTwips(int size) throws StringException, SheetException;

    /**
     * Set the strikethrough style for the font.
     *
     * @param strikethrough strikethrough style
     */
    public void setStrikethrough(boolean strikethrough);

    /**
     * Set the subscript style for the font.
     *
     * @param subscript subscript style
     */
    public void setSubscript(boolean subscript);

    /**
     * Set the superscript style for the font.
     *
     * @param superscript superscript style
     */
    public void setSuperscript(boolean superscript);

    /**
     * Set the underline style for the font.
     *
     * @param underline underline style
     */
    public void setUnderline(EUnderline underline);
}
