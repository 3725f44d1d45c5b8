package app.sheet;

import app.richtext.ColorValue;
import app.richtext.Font;

import ooxml.opc.Package;

import java.io.StringWriter;
import java.util.HashMap;

/**
 * Help class for writing workbooks: the writing side of the package helpers, sharing the part
 * names and the drawing helper with the reader side.
 */
public abstract class StyleWriter extends StyleReader
{
    /** Relations of the drawings kept from the file, by sheet name and relation id. */
    HashMap drawsRelations = new HashMap();

    public StyleWriter(Package archive, BookEngine context)
    {
        super(archive, context);
    }

    public static String encodeXML(String text)
    {
        return XmlUtil.encodeXML(text);
    }

    /**
     * Writes a font as a run or font properties element of the given name, in the element order
     * the reader reads: b, i, strike, shadow, vertAlign, sz, color, name (rFont for runs),
     * charset, u.
     */
    public void SerializeFont(StringWriter sw, Font font, String elementName)
    {
        // The element name is written as given, without escaping.
        sw.write("<" + elementName + ">");
        if (font.m_bBold)
            sw.write("<b/>");
        if (font.m_bItalic)
            sw.write("<i/>");
        if (font.m_bStrikeout)
            sw.write("<strike/>");
        if (font.m_bShadow)
            sw.write("<shadow/>");
        if (font.m_bSubscript)
            sw.write("<vertAlign val=\"subscript\"/>");
        else if (font.m_bSuperscript)
            sw.write("<vertAlign val=\"superscript\"/>");
        // The size is always written. A height of 220 gives "11" and 210 gives "10.5".
        sw.write("<sz val=\"" + formatSize(font.m_nHeight) + "\"/>");
        ColorValue color = font.getColor();
        if (color != null)
        {
            if (color.isIndexOnly())
                sw.write("<color indexed=\"" + (color.getIndex() & 0xFF) + "\"/>");
            else
                sw.write("<color rgb=\"" + String.format("FF%06X", color.getRGB() & 0xFFFFFF) + "\"/>");
        }
        if (font.m_name != null)
        {
            // Run properties name the font rFont; other font elements use name.
            String tag = "rPr".equals(elementName) ? "rFont" : "name";
            // Only the font name is escaped; the other values are numbers or fixed text.
            sw.write("<" + tag + " val=\"" + encodeXML(font.m_name) + "\"/>");
        }
        // The charset is written even when it is zero.
        sw.write("<charset val=\"" + font.m_iCharSet + "\"/>");
        if (font.m_bUnderline)
            sw.write("<u/>");
        sw.write("</" + elementName + ">");
    }

    /**
     * A colour element of the given name: an RGB colour by its value, a palette colour by its
     * index, index 0 (the automatic colour) as auto, as the reader reads them.
     */
    static String color(String tag, ColorValue color)
    {
        // A null colour yields nothing, so callers can append the result unconditionally.
        if (color == null)
            return "";
        if (!color.isIndexOnly())
            return "<" + tag + " rgb=\"" + String.format("FF%06X", color.getRGB() & 0xFFFFFF) + "\"/>";
        int index = color.getIndex() & 0xFF;
        return "<" + tag + (index == 0 ? " auto=\"1\"" : " indexed=\"" + index + '"') + "/>";
    }

    /** A height in twentieths of a point as a point size, without a fraction when whole. */
    static String formatSize(int twips)
    {
        // The remainder test keeps whole sizes free of ".0": 240 gives "12" rather than "12.0".
        if (twips % 20 == 0)
            return String.valueOf(twips / 20);
        return String.valueOf(twips / 20.0);
    }
}
