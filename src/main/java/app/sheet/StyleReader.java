/*
 * Shared base for workbook readers. It picks a concrete reader by mode, turns SpreadsheetML font
 * and colour elements into Font and ColorValue objects against the book's palette, and converts
 * style attribute strings to integer codes. Colour resolution goes through readColor, which calls
 * ConvertColorByTint for tinted colours; that step uses the HLS pair ConvertRGBtoHLS and
 * ConvertHLSToRGB, with HueToRGB. Subclasses supply Construct and may override the null-returning
 * hooks such as getTheme and getDxf. Static helpers resolve part paths inside the package and
 * write colour elements back out as XML text, where unfixClr maps index 0 to 64.
 */
package app.sheet;

import app.richtext.ColorValue;
import app.richtext.Font;

import color.ColorUtils;

import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;

import sheet.core.IndexedCopy;
import sheet.core.NumberFormatSpec;
import sheet.core.ValueComparable;

import java.awt.Color;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Help class for reading workbooks.
 */
public abstract class StyleReader
{
    /**
     * Package the reader pulls its parts from; kept for subclasses.
     */
    Package archive;

    static String OPENXML_PREFIX = "application/vnd.openxmlformats-";

    static String CONTENT_TYPES_PATH = "/[Content_Types].xml";
    /**
     * Engine whose book palette every colour lookup in this class goes through.
     */
    BookEngine context;

    static String RELATIONSHIPS_CONTENT_TYPE = "application/vnd.openxmlformats-package.relationships+xml";

    // OOX Relationship namespace
    static String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    static String OPENXML_NS = "http://schemas.openxmlformats.org";

    static String SHARED_STRINGS_PATH = "/xl/sharedStrings.xml";

    // Workbook Relationships
    static String WORKSHEET_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";
    static String sharedStringsContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";
    static String STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";

    static String STYLES_PATH = "/xl/styles.xml";

    static String WORKBOOK_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
    static String WORKBOOK_PATH = "/xl/workbook.xml";
    static String WORKBOOK_RELS_PATH = "/xl/_rels/workbook.xml.rels";
    static String WORKSHEET_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";
    static String XML_CONTENT_TYPE = "application/xml";
    static String CONTENT_TYPES_NS = "http://schemas.openxmlformats.org/package/2006/content-types";
    static String SPREADSHEET_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    /**
     * Writer helper built in the constructor with a reference to this reader, before any subclass
     * constructor body has run.
     */
    SheetPartWriter helper;

    public StyleReader(Package archive, BookEngine context)
    {
        this.archive = archive;
        this.context = context;

        // The helper gets this before subclass fields are assigned, so it must not read subclass
        // state while it is being constructed.
        helper = new SheetPartWriter(this);

    }

    /**
     * Reading step that each concrete reader returned by getReadDirector implements.
     */
    abstract public void Construct() throws IOException;

    /**
     * Returns null here; readColor asks it for a theme colour by index whenever a colour element
     * carries a theme attribute.
     */
    public ThemeModel getTheme()
    {
        return null;
    }

    /**
     * Copies the child elements of one font element onto font; a property whose child element is
     * absent keeps its current value, except the size, which is then set to 200.
     */
    protected void readFont(Element xFont, Font font)
    {
        if (xFont == null)
            return;

        Element xBold = DomUtil.getChildNodeByTagName(xFont, "b");
        // A toggle element counts as on when present, and a val attribute, if any, decides
        // instead; so b alone means bold.
        if (xBold != null)
        {
            boolean bBold = true;
            if (DomUtil.hasAttribute(xBold, "val"))
                bBold = DomUtil.getAttributeAsBoolean(xBold, "val");
            font.m_bBold = bBold;
        }

        Element xItalic = DomUtil.getChildNodeByTagName(xFont, "i");
        if (xItalic != null)
        {
            boolean bItalic = true;
            if (DomUtil.hasAttribute(xItalic, "val"))
                bItalic = DomUtil.getAttributeAsBoolean(xItalic, "val");
            font.m_bItalic = bItalic;
        }

        Element xUnderline = DomUtil.getChildNodeByTagName(xFont, "u");
        if (xUnderline != null)
        {
            boolean bUnderline = true;
            // For underline, any val other than "none" (case-insensitive) turns it on; the
            // underline style itself is not kept here.
            if (DomUtil.hasAttribute(xUnderline, "val"))
            {
                String strVal = DomUtil.getAttribute(xUnderline, "val");
                if ((strVal == null) || !strVal.equalsIgnoreCase("none"))
                    bUnderline = true;
                else
                    bUnderline = false;
            }
            font.m_bUnderline = bUnderline;
        }

        Element xStrike = DomUtil.getChildNodeByTagName(xFont, "strike");
        if (xStrike != null)
        {
            boolean bStrikeout = true;

            if (DomUtil.hasAttribute(xStrike, "val"))
                bStrikeout = DomUtil.getAttributeAsBoolean(xStrike, "val");
            font.m_bStrikeout = bStrikeout;
        }

        Element xVertAlign = DomUtil.getChildNodeByTagName(xFont, "vertAlign");
        if (xVertAlign != null)
        {
            String strVal = null;

            if (DomUtil.hasAttribute(xVertAlign, "val"))
                strVal = DomUtil.getAttribute(xVertAlign, "val");

            // Both flags are recomputed whenever vertAlign is present, so a vertAlign without a
            // recognised val clears both sub- and superscript.
            font.m_bSubscript = (strVal != null) && strVal.equalsIgnoreCase("subscript");
            font.m_bSuperscript = (strVal != null) && strVal.equalsIgnoreCase("superscript");

        }

        Element xShadow = DomUtil.getChildNodeByTagName(xFont, "shadow");
        if (xShadow != null)
            font.m_bShadow = true;


        Element xSize = DomUtil.getChildNodeByTagName(xFont, "sz");
        if (xSize != null)
        {
            String strVal = DomUtil.getAttribute(xSize, "val");
            try
            {
                double val = Double.parseDouble(strVal);
                // Size is stored times 20 and truncated: sz val 11 gives 220, and 10.5 gives 210.
                // An unparseable value leaves the height unchanged.
                font.m_nHeight = (int) (val * 20.0);
            }
            catch (NumberFormatException e)
            {
            }
        }
        else
        {
            // With no sz element the height becomes 200, the same value a size of 10 would give.
            font.m_nHeight = 200;
        }

        Element xName = DomUtil.getChildNodeByTagName(xFont, "name");
        if (xName != null)
            font.m_name = DomUtil.getAttribute(xName, "val");

        // rFont is read after name, so when both are present rFont's value wins.
        Element xrFont = DomUtil.getChildNodeByTagName(xFont, "rFont");
        if (xrFont != null)
            font.m_name = DomUtil.getAttribute(xrFont, "val");

        Element xCharset = DomUtil.getChildNodeByTagName(xFont, "charset");
        if (xCharset != null)
        {
            String strVal = DomUtil.getAttribute(xCharset, "val");
            try
            {
                // A charset that does not parse as an integer is ignored and the old value stays.
                font.m_iCharSet = Integer.parseInt(strVal);
            }
            catch (NumberFormatException e)
            {
            }
        }

        Element xColor = DomUtil.getChildNodeByTagName(xFont, "color");
        if (xColor != null)
        {
            try
            {
                ColorValue clr = readColor(xColor);
                font.setColor(clr);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Resolves a colour element to a ColorValue in priority order: auto, then indexed, then rgb
     * overridden by theme, then an optional tint applied to the result. Parse errors print a trace
     * and fall back to an index-only value with whatever index was reached.
     */
    ColorValue readColor(Element xColor)
    {
        String strAutoColor = DomUtil.getAttribute(xColor, "auto");
        String strIndexedColor = DomUtil.getAttribute(xColor, "indexed");
        String strRGBColor = DomUtil.getAttribute(xColor, "rgb");
        String strThemeColor = DomUtil.getAttribute(xColor, "theme");
        String strTintColor = DomUtil.getAttribute(xColor, "tint");

        int clrIndex = 0;
        try
        {
            // auto wins over every other attribute and yields index 0.
            if (strAutoColor != null)
            {
                return new ColorValue(clrIndex);
            }
            if (strIndexedColor != null)
            {
                // Indexed values pass through fixClr: 0 to 63 stay, 64 becomes 0, 65 becomes 1,
                // and anything higher becomes 0.
                clrIndex = fixClr(Integer.parseInt(strIndexedColor), 0);
                return new ColorValue(clrIndex);
            }

            // All bits set marks "no RGB yet"; the tint step below tests for it to choose between
            // this value and the palette entry.
            int iRGB = 0xFFFFFFFF;
            if (strRGBColor != null)
            {
                // Parsed as a long so that an eight-digit hex value with the high bit set, such as
                // FF00FF00, still parses; the cast keeps the low 32 bits, giving a negative int.
                iRGB = (int) Long.parseLong(strRGBColor, 16);

                clrIndex = context.getBook().getPalette().getNearestPaletteIndex(iRGB, 8);
            }

            // A theme attribute is applied after rgb, so when both are present the theme colour
            // replaces the rgb value and its palette index.
            if (strThemeColor != null)
            {
                int iTheme = Integer.parseInt(strThemeColor);
                Color cl = getTheme().getThemeColor(iTheme);
                iRGB = cl.getRGB();
                clrIndex = context.getBook().getPalette().getNearestPaletteIndex(iRGB, 8);
            }

            if (strTintColor != null)
            {
                double dTint = Double.parseDouble(strTintColor);
                double d2 = 1 - dTint;
                int r = context.getBook().getPalette().getRed(clrIndex);
                int g = context.getBook().getPalette().getGreen(clrIndex);
                int b = context.getBook().getPalette().getBlue(clrIndex);
                // The tint base is the explicit RGB when one was read, otherwise the RGB of the
                // palette entry found so far.
                int iTmp = context.getBook().getPalette().getRGB(clrIndex);
                if (iRGB != 0xFFFFFFFF)
                    iTmp = iRGB;

                Color c = new Color(iTmp);

                Color l = ConvertColorByTint(c, dTint);

                iRGB = l.getRGB();
                clrIndex = context.getBook().getPalette().getNearestPaletteIndex(iRGB, 8);

                // A tinted colour is returned with both its new RGB and the nearest palette index
                // to it.
                return new ColorValue(iRGB, clrIndex);
            }

            return new ColorValue(iRGB, clrIndex);

        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        // Reached only after a parse failure; earlier attributes may already have moved clrIndex.
        return new ColorValue(clrIndex);

    }

    /**
     * Returns null here.
     */
    String resolveString(String value)
    {
        return null;
    }

    /**
     * Returns null here.
     */
    public CellStyle getDxf(int dxfId)
    {
        return null;
    }

    /**
     * A dxf as a conditional rule takes it: its palette fill colours as values, from the palette
     * read by then (the styles part holds it after the dxfs).
     */
    CellStyle paletteFill(CellStyle style)
    {
        // Only colours that hold just a palette index, and only for a pattern colour the style
        // defines, get the palette's RGB filled in; the same style object is changed and returned.
        ColorValue fg = style.getFGColor(), bg = style.getBGColor();
        if (style.isPatternFGDefined() && fg.isIndexOnly())
            style.setFGColor(new ColorValue(context.getBook().getPalette().getRGB(fg.getIndex()), fg.getIndex()));
        if (style.isPatternBGDefined() && bg.isIndexOnly())
            style.setBGColor(new ColorValue(context.getBook().getPalette().getRGB(bg.getIndex()), bg.getIndex()));
        return style;
    }

    /**
     * Returns null here.
     */
    public NumberFormatSpec getDxfValueFormat(int _styleIndex)
    {
        return null;
    }

    /**
     * Mode 0, or a runtime without the StAX factory class, gives WorkbookReader; 1 gives
     * XlsbWorkbookReader; 2 gives StyleSheetReader; any other mode returns null.
     */
    public static StyleReader getReadDirector(Package pkg, BookEngine ctx, int mode)
    {
        StyleReader reader = null;
        boolean hasSax = hasStaxSupport();
        if(mode == 0 || !hasSax){

            reader = new WorkbookReader(pkg, ctx);

        }
        else if(mode == 1)
        {
            reader = new XlsbWorkbookReader(pkg,ctx);
        
        }
        else if(mode == 2)
        {
            reader = new StyleSheetReader(pkg,ctx);
        
        }

        return reader;
    }
    
    /**
     * Reports whether javax.xml.stream.XMLInputFactory can be loaded by name; any exception from
     * the lookup counts as no support.
     */
    private static boolean hasStaxSupport(){
        try
        {
            Class.forName("javax.xml.stream.XMLInputFactory");
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }



    /**
     * Negative values and 0 to 63 come back unchanged, 64 maps to 0, 65 maps to 1, and anything
     * above 65 returns def.
     */
    public static int fixClr(int color, int def)
    {
        if (color <= 63)
        {
            return color;
        }
        else if (color <= 65)
            return color - 64;
        else
            return def;
    }

    /**
     * Unknown names get null from the map, and Integer.parseInt(null) throws
     * NumberFormatException; the keys must be spelled exactly as written here.
     */
    public static int StringToExcelGradientStyle(String strState)
    {
        HashMap pStringMapEnum = new HashMap();
        pStringMapEnum.put("Horizontal", "0");
        pStringMapEnum.put("Vertical", "1");
        pStringMapEnum.put("Diagonl_Up", "2");
        pStringMapEnum.put("Diagonl_Down", "3");
        pStringMapEnum.put("From_Corner", "4");
        pStringMapEnum.put("From_Center", "5");
        return Integer.parseInt((String) pStringMapEnum.get(strState));

    }

    /**
     * Only 0 changes: it becomes def, so SerializeColor writes index 0 as 64.
     */
    public static int unfixClr(int color, int def)
    {

        if(color == 0)
           return def;
        else
            return color;
    }

    /**
     * Writes one empty element named by string, for example <fgColor indexed="64" /> for
     * index-only colour 0, or an rgb attribute with ColorUtils' eight-digit hex form otherwise.
     */
    public static void SerializeColor(StringWriter writer, String string, ColorValue clClr)
    {
        if(clClr.isIndexOnly()){
            clClr = new ColorValue(unfixClr(clClr.getIndex(), 64));
        }
            
        writer.write("<" + string + " ");
        if (clClr.isIndexOnly())
            writer.write("indexed=\"" + clClr.getIndex());
        else
        {
            int rgb = clClr.getRGB();
            String strVal = ColorUtils.toHexString8(rgb);
            writer.write("rgb=\"" + strVal);
        }
        writer.write("\" />");

    }

    /**
     * Always writes an rgb attribute, even for colours that also have a palette index.
     */
    public static void SerializeRgbColor(StringWriter writer, String string, int clr)
    {
        writer.write("<" + string + " rgb=\"" + ColorUtils.toHexString8(clr) + "\" />");

    }

    /**
     * Plain holder pairing an archive entry name with its bytes.
     */
    class ZipArchiveItem
    {
        String entryName;
        byte[] entryData;
        
        ZipArchiveItem(String name, byte[] data)
        {
            entryName = name;
            entryData = data;
        }
    }
    
    /**
     * Fill record used to compare fills; pattern 0 makes two fills equal regardless of colours and
     * gradient fields.
     */
    class FillPatternData extends IndexedCopy 
    {
        int pattern;
        ColorValue foreground = new ColorValue(0);
        ColorValue background = new ColorValue(0);
        public int GradientVariant;
        public int GradientStyle;

        @Override
        public int compare(ValueComparable other) 
        {
            FillPatternData fill = (FillPatternData) other;
            
            // background и foreground не используются, если pattern = none
            if(fill.pattern == 0 && pattern == 0)
                return 0;
            
            
            if(pattern != fill.pattern)
                return 1;
            
            if(!foreground.Equal(fill.foreground))
                return 1;
            
            if(!background.Equal(fill.background))
                return 1;
            
            if(GradientVariant != fill.GradientVariant)
                return 1;
            
            if(GradientStyle != fill.GradientStyle)
                return 1;
            
            return 0;
        }
        
        FillPatternData()
        {
            
        }

        FillPatternData(int pattern, ColorValue fore, ColorValue back) 
        {
            this.pattern = pattern;
            this.foreground = fore;
            this.background = back;
        }
    }
    
    /**
     * Border record with five style and colour slots; compare checks every slot by index, so both
     * sides must use the same slot order.
     */
    class BordersData extends IndexedCopy
    {
        public int[] BorderStyle = new int[5];
        public ColorValue[] BorderColorIndex = new ColorValue[5];
        
        public boolean m_bDiagonalUp;
        public boolean m_bDiagonalDown;

        @Override
        public int compare(ValueComparable other) 
        {
            // Like FillPatternData, this returns only 0 or 1, so it signals equality, not order.
            BordersData hash = (BordersData)other;
            if(BorderStyle[0] != hash.BorderStyle[0] || !BorderColorIndex[0].Equal(hash.BorderColorIndex[0]) ||
                    BorderStyle[1] != hash.BorderStyle[1] || !BorderColorIndex[1].Equal(hash.BorderColorIndex[1]) || 
                    BorderStyle[2] != hash.BorderStyle[2] || !BorderColorIndex[2].Equal(hash.BorderColorIndex[2]) ||
                    BorderStyle[3] != hash.BorderStyle[3] || !BorderColorIndex[3].Equal(hash.BorderColorIndex[3]) ||
                    BorderStyle[4] != hash.BorderStyle[4] || !BorderColorIndex[4].Equal(hash.BorderColorIndex[4]) ||
                    m_bDiagonalUp != hash.m_bDiagonalUp || m_bDiagonalDown != hash.m_bDiagonalDown )
                return 1;
            
            return 0;
        }
       
        
        /**
         * Every colour slot starts as index 0, so compare never meets a null slot unless a caller
         * stores one.
         */
        BordersData()
        {
            BorderColorIndex[0] = new ColorValue(0);
            BorderColorIndex[1] = new ColorValue(0);
            BorderColorIndex[2] = new ColorValue(0);
            BorderColorIndex[3] = new ColorValue(0);
            BorderColorIndex[4] = new ColorValue(0);
        }
    }
    
    /**
     * Field-only holder for a control's type, texts and relation target; nothing in this class
     * reads it.
     */
    class Control
    {
       int controlType;

      String name;
      String caption;
      String tag;

      Relation target;
    }
    

    /**
     * Adjusts luminance on a 0..255 scale and keeps hue and saturation. Tint -0.25 on luminance
     * 200 gives 150; tint 0.4 on luminance 100 gives 100*0.6 + 255*0.4 = 162. A tint of 0 changes
     * nothing, though the round trip through HLS can still shift the RGB slightly.
     */
    public Color ConvertColorByTint(Color clrStart, double dTint)
    {
        HslColor col = new HslColor();
        ConvertRGBtoHLS(clrStart, col);

       if (dTint < 0)
            col.dLuminance *= (1 + dTint);

        if (dTint > 0)
        {
            col.dLuminance = (col.dLuminance * (1.0 - dTint) + (255.0 - (255.0 * (1.0 - dTint))));
        }

        return ConvertHLSToRGB(col.dHue, col.dLuminance, col.dSaturation);

    }

    // Hue, luminance and saturation are all scaled to 0..255
    public static void ConvertRGBtoHLS(Color c, HslColor col)
    {
        col.dHue = 0;
        col.dLuminance = 0;
        col.dSaturation = 0;

        int r = c.getRed();

        int g = c.getGreen();

        int b = c.getBlue();

        int cMin = Math.min(r, Math.min(g, b));

        int cMax = Math.max(r, Math.max(g, b));

        double cDif = (double) cMax - cMin;

        // Midpoint of max and min with half added for rounding: pure red (255,0,0) gives
        // (255*255+255)/510 = 128.
        col.dLuminance = ((((double) cMax + cMin) * 255.0) + 255.0) / 510.0;

        double dR, dG, dB;

        // Greys have no hue; 170 is stored so the hue is still defined.
        if (cMax == cMin)
        {
            col.dSaturation = 0;

            col.dHue = 170.0;

        }
        else
        {
            if (col.dLuminance <= 127.0)
                col.dSaturation = ((255.0 * cDif) + ((double) cMax + cMin) / 2.0) / ((double) cMax + cMin);
            else
                col.dSaturation = ((255.0 * cDif) + ((2.0 * 255.0 - (double) cMax - cMin) / 2.0))
                        / ((2.0 * 255.0) - (double) cMax - cMin);

            // Each channel's distance from the maximum is scaled so that a sixth of the hue circle
            // spans 42; for pure red dG and dB are both 42.5, so the hue is 0.
            dR = (((cMax - r) * 42) + (cDif / 2.0)) / cDif;
            dG = (((cMax - g) * 42) + (cDif / 2.0)) / cDif;
            dB = (((cMax - b) * 42) + (cDif / 2.0)) / cDif;

            // Hue sectors start at 0, 85 and 170, a third of 255 apart, for red, green and blue as
            // the largest channel.
            if (r == cMax)
                col.dHue = dB - dG;
            else if (g == cMax)
                col.dHue = 85.0 + dR - dB;
            else
                col.dHue = 170.0 + dG - dR;

            // One wrap in each direction keeps the hue inside 0..255.
            if (col.dHue < 0)
                col.dHue += 255.0;

            if (col.dHue > 255.0)
                col.dHue -= 255.0;

        }

        if (col.dSaturation < 0)
            col.dSaturation = 0;
        if (col.dSaturation > 255.0)
            col.dSaturation = 255.0;
        if (col.dLuminance < 0)
            col.dLuminance = 0;
        if (col.dLuminance > 255.0)
            col.dLuminance = 255.0;
    }

    /**
     * Inverse of ConvertRGBtoHLS on the same 0..255 scales; channels are truncated to int and
     * clamped to 0..255.
     */
    public static Color ConvertHLSToRGB(double dHue, double dLuminance, double dSaturation)
    {
        int r = 0, g = 0, b = 0;
        double magic1, magic2;

        if (dSaturation == 0)
        {
            // Zero saturation means grey: every channel gets the luminance, truncated.
            r = (int) ((dLuminance * 255.0) / 255.0);
            g = r;
            b = r;
        }
        else
        {
            if (dLuminance <= 127.0)
                magic2 = (dLuminance * (255.0 + dSaturation) +
                        127.0) / 255.0;
            else
                magic2 = dLuminance + dSaturation -
                        ((dLuminance * dSaturation) +
                                127.0) / 255.0;
            // magic1 and magic2 are the low and high channel levels; green takes the hue itself
            // and red and blue take it shifted 85 either way.
            magic1 = 2.0 * dLuminance - magic2;

            r = (int) (((HueToRGB(magic1, magic2, dHue + 85.0) * 255.0) +
                    127.0) / 255.0);
            g = (int) (((HueToRGB(magic1, magic2, dHue) * 255.0) +
                    127.0) / 255.0);
            b = (int) (((HueToRGB(magic1, magic2, dHue - 85.0) * 255.0) +
                    127.0) / 255.0);

        }
        if (r < 0)
        {
            r = 0;
        }
        if (g < 0)
        {
            g = 0;
        }
        if (b < 0)
        {
            b = 0;
        }

        if (r > 255)
        {
            r = 255;
        }
        if (g > 255)
        {
            g = 255;
        }
        if (b > 255)
        {
            b = 255;
        }    

        return new Color(r, g, b);
    }

    /**
     * Wraps the hue once into 0..255, then returns rm1 or rm2, or a linear ramp between them over
     * a span of 42: rising below 42, rm2 up to 127, falling from 127 to 170, and rm1 beyond that.
     */
    public static double HueToRGB(double rm1, double rm2, double rh)
{
   if (rh<0)
        rh += 255.0;
  if (rh > 255.0)
        rh -= 255.0;


   if (rh<42.0)
      return rm1 + ((rm2 - rm1) * rh + 21.0) / 42.0;
   else if (rh < 127.0)
      return rm2;
   else if (rh < 170.0)
      return rm1 + ((rm2 - rm1) * (170.0 - rh) + 21.0) / 42.0;
   else
      return rm1;
}

    /**
     * Maps a patternType name to its code; null gives 0, and an unknown name throws
     * NumberFormatException from Integer.parseInt(null).
     */
    public int StringToFillPattern(String strPatternType)
    {
        if (strPatternType == null)
            return 0;

        HashMap pStringMapEnum = new HashMap();
        pStringMapEnum.put("none", "0");
        pStringMapEnum.put("solid", "1");
        pStringMapEnum.put("mediumGray", "2");
        pStringMapEnum.put("darkGray", "3");
        pStringMapEnum.put("lightGray", "4");
        pStringMapEnum.put("darkHorizontal", "5");
        pStringMapEnum.put("darkVertical", "6");
        pStringMapEnum.put("darkDown", "7");
        pStringMapEnum.put("darkUp", "8");
        pStringMapEnum.put("darkGrid", "9");
        pStringMapEnum.put("darkTrellis", "10");
        pStringMapEnum.put("lightHorizontal", "11");
        pStringMapEnum.put("lightVertical", "12");
        pStringMapEnum.put("lightDown", "13");
        pStringMapEnum.put("lightUp", "14");
        pStringMapEnum.put("lightGrid", "15");
        pStringMapEnum.put("lightTrellis", "16");
        pStringMapEnum.put("gray125", "17");
        pStringMapEnum.put("gray0625", "18");
        return Integer.parseInt((String) pStringMapEnum.get(strPatternType));

    }

    /**
     * Null gives 0 and an unknown name throws NumberFormatException; the accounting styles map to
     * negative codes.
     */
    public int StringToUnderLine(String underline)
    {
        if (underline == null)
            return 0;

        HashMap pStringMapEnum = new HashMap();
        pStringMapEnum.put("none", "0");
        pStringMapEnum.put("single", "1");
        pStringMapEnum.put("double", "2");
        pStringMapEnum.put("singleAccounting", "-1");
        pStringMapEnum.put("doubleAccounting", "-2");

        return Integer.parseInt((String) pStringMapEnum.get(underline));

    }

    /**
     * Null gives 0 and an unknown name throws NumberFormatException.
     */
    public int getScheme(String scheme)
    {
        if (scheme == null)
            return 0;

        HashMap pStringMapEnum = new HashMap();
        pStringMapEnum.put("none", "0");
        pStringMapEnum.put("major", "1");
        pStringMapEnum.put("minor", "2");

        return Integer.parseInt((String) pStringMapEnum.get(scheme));
    }

    /**
     * Resolves a relative target against a folder path. basePath must be non-empty, since its last
     * character is read. Each leading ../ drops one folder: "/xl/worksheets/" with
     * "../media/a.png" gives "/xl/media/a.png"; a target starting with / is returned without that
     * slash, so "/xl/styles.xml" gives "xl/styles.xml".
     */
    static public String CombinePath(String basePath, String relativePath)
    {
        if (basePath.charAt(basePath.length() - 1) == '/')
            basePath = basePath.substring(0, basePath.length() - 1);

        while (relativePath.startsWith("../"))
        {
            int basePos = basePath.lastIndexOf('/');
            // A base with no slash left stops the climb, and the remaining ../ stay in the result.
            if (basePos < 0)
                break;

            relativePath = relativePath.substring(3);
            basePath = basePath.substring(0, basePos);

        }

        if (!relativePath.startsWith("/"))
            basePath += '/' + relativePath;
        else
            basePath = relativePath.substring(1, relativePath.length());

        return basePath;
    }

    /**
     * Same climbing rule as CombinePath, but from a fixed "/xl/" base that keeps its trailing
     * slash, so the first ../ removes only that slash: "../media/a.png" gives "/xl/media/a.png".
     * Targets starting with / are returned as they are.
     */
    static public String getAbsolutePath(String relativePath)
    {
        // определим диррикторию, где лежит файл workbook.xml
        String basePath = "/xl/";

        String absolutePath = "";

        while (relativePath.startsWith("../"))
        {
            int basePos = basePath.lastIndexOf('/');
            if (basePos < 0)
                break;

            relativePath = relativePath.substring(3);
            basePath = basePath.substring(0, basePos);
        }

        if (!relativePath.startsWith("/"))
            absolutePath = basePath + '/' + relativePath;
        else
            absolutePath = relativePath;

        return absolutePath;
    }

    /**
     * Builds the relationships part name for a part: "/xl/workbook.xml" gives
     * "/xl/_rels/workbook.xml.rels", and a name without a slash, "a.xml", gives
     * "_rels/a.xml.rels".
     */
    public static String GetCorrespondingRelations(String partName)
    {
        String folder = "";
        String fileName = "";

        int pos = partName.lastIndexOf('/');
        if (pos >= 0)
            folder = partName.substring(0, pos + 1);

        fileName = partName.substring(pos + 1);

        return folder + "_rels" + '/' + fileName + ".rels";
    }

    /**
     * Only the eight angles 0, 45, 90 and so on up to 315 are handled, by exact double comparison;
     * 0 to 135 use variant 1 and 180 to 315 variant 2, and any other angle leaves both fields
     * unchanged.
     */
    public void SetGradientStyleVariant(FillPatternData pattern, double dAngle)
    {
        if (dAngle == 90)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Horizontal");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_1");
        }
        else if (dAngle == 135)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_1");
        }
        else if (dAngle == 0)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Vertical");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_1");
        }
        else if (dAngle == 45)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_1");
        }
        else if (dAngle == 180)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Vertical");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_2");
        }
        else if (dAngle == 225)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_2");
        }
        else if (dAngle == 270)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Horizontal");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_2");
        }
        else if (dAngle == 315)
        {
            pattern.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
            pattern.GradientVariant = StringToExcelGradientVariants("ShadingVariants_2");
        }

    }

    /**
     * An unknown variant name throws NumberFormatException from Integer.parseInt(null).
     */
    public static int StringToExcelGradientVariants(String strVar)
    {
        HashMap pStringMapEnum = new HashMap();
        pStringMapEnum.put("ShadingVariants_1", "1");
        pStringMapEnum.put("ShadingVariants_2", "2");
        pStringMapEnum.put("ShadingVariants_3", "3");
        pStringMapEnum.put("ShadingVariants_4", "4");
        return Integer.parseInt((String) pStringMapEnum.get(strVar));
    }

    /**
     * Case-insensitive match of a conditional-format operator name to its code; unknown names give
     * 0, and a null attrValue throws NullPointerException.
     */
    public short getCFOperator(String attrValue)
    {
        if (attrValue.equalsIgnoreCase("between"))
            return 1;
        if (attrValue.equalsIgnoreCase("equal"))
            return 3;
        if (attrValue.equalsIgnoreCase("greaterThan"))
            return 5;
        if (attrValue.equalsIgnoreCase("greaterThanOrEqual"))
            return 7;
        if (attrValue.equalsIgnoreCase("lessThan"))
            return 6;
        if (attrValue.equalsIgnoreCase("lessThanOrEqual"))
            return 8;
        if (attrValue.equalsIgnoreCase("notBetween"))
            return 2;
        if (attrValue.equalsIgnoreCase("notEqual"))
            return 4;
        if (attrValue.equalsIgnoreCase("notContains"))
            return 12;
        if (attrValue.equalsIgnoreCase("beginsWith"))
            return 9;
        if (attrValue.equalsIgnoreCase("containsText"))
            return 10;
        if (attrValue.equalsIgnoreCase("endsWith"))
            return 11;

        return 0;

    }

    /**
     * Case-insensitive match of a conditional-format rule type to its code; unknown names give 0,
     * and null throws NullPointerException. Some names, such as beginsWith and containsText, also
     * appear in getCFOperator with different codes.
     */
    public short getCFType(String attrValue)
    {

        if (attrValue.equalsIgnoreCase("cellIs"))
            return 1;
        if (attrValue.equalsIgnoreCase("beginsWith"))
            return 19;
        if (attrValue.equalsIgnoreCase("expression"))
            return 2;
        if (attrValue.equalsIgnoreCase("aboveAverage"))
            return 7;
        if (attrValue.equalsIgnoreCase("colorScale"))
            return 3;
        if (attrValue.equalsIgnoreCase("containsBlanks"))
            return 8;
        if (attrValue.equalsIgnoreCase("containsErrors"))
            return 9;
        if (attrValue.equalsIgnoreCase("containsText"))
            return 10;
        if (attrValue.equalsIgnoreCase("dataBar"))
            return 4;
        if (attrValue.equalsIgnoreCase("duplicateValues"))
            return 11;
        if (attrValue.equalsIgnoreCase("endsWith"))
            return 12;
        if (attrValue.equalsIgnoreCase("iconSet"))
            return 6;
        if (attrValue.equalsIgnoreCase("notContainsBlanks"))
            return 13;
        if (attrValue.equalsIgnoreCase("notContainsErrors"))
            return 14;
        if (attrValue.equalsIgnoreCase("notContainsText"))
            return 15;
        if (attrValue.equalsIgnoreCase("timePeriod"))
            return 16;
        if (attrValue.equalsIgnoreCase("top10"))
            return 17;
        if (attrValue.equalsIgnoreCase("uniqueValues"))
            return 18;

        return 0;

    }

 
}
