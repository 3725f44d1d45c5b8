/*
 * Keeps an editable table of 86 RGB values, filled from a built-in default table, and maps colours
 * and index values to each other. Values 0 to 85 are read as palette indices, and any other int is
 * read as a colour. Colours are matched by searching entries 8 to 63 for the smallest squared
 * channel distance. Every write copies values into the table and then tells each registered
 * listener through one shared PaletteChange, whose range is clamped to 8..63.
 */
package app.richtext;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

import java.util.Vector;

public class ExcelPalette extends CopyableBase implements PaletteMarker
{
    /**
     * Created together with the listener vector on the first addPaletteListener call. The same
     * object is refilled for every notification, so its fields change on the next update.
     */
    private transient PaletteChange change = null;
    private transient Vector listeners = null;
 
    /**
     * Indexed 0..85, the same range isPaletteColor accepts, so it holds exactly the values getRGB
     * can return for an index.
     */
    private int[] RGB = new int[86];
    
    private static final int[] defaultColors = new int[]
    {
        0x000000, 0xffffff, 0x808080, 0xC0C0C0, 0x000000, 0xffffff, 0xff0000, 0x00ff00,
        0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xc0c0c0, 0x808080,
        0x9999FF, 0x993366, 0xffffcc, 0xccffff, 0x660066, 0xFF8080, 0x0066cc, 0xccccff,
        0x000080, 0xff00ff, 0xffff00, 0x00ffff, 0x800080, 0x800000, 0x008080, 0x0000ff,
        0x00ccff, 0xccffff, 0xccffcc, 0xffff99, 0x99ccff, 0xff99cc, 0xcc99ff, 0xffcc99,
        0x3366ff, 0x33cccc, 0x99cc00, 0xffcc00, 0xff9900, 0xff6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333,
        0x0000FF, 0x808080, 0xc0c0c0, 0x404040, 0xffff00, 0x00ffff, 0xff00ff, 0x404040,
        0x404040, 0x808080, 0x316AC5, 0x0000c0, 0xB6CAE9, 0xFFC36B, 0xffffff, 0xD2D2D2,
        0x316AC5, 0xFFEFC6, 0xFF8239, 0x000000, 0xDAE6FE, 0xE3E8EB, 
    };

    /**
     * No listener can be registered yet, so the notification sent by the default fill reaches
     * nobody.
     */
    public ExcelPalette()
    {
        setDefaultRGBs();
    }

    public static int Abs(int value)
    {
        return (value >= 0) ? value : -value;
    }

   
    /**
     * Vector accepts the same listener twice, and that listener is then notified twice for each
     * change.
     */
    public void addPaletteListener(PaletteListener listener)
    {
        if (listeners == null)
        {
            listeners = new Vector(1);
            change = new PaletteChange();
        }
        listeners.addElement(listener);
    }

    public void clear()
    {
        setDefaultRGBs();
    }

    public ResettableCopyable newInstance(CopyContext context)
    {
        return new ExcelPalette();
    }

    public void copy(ValueComparable v, CopyContext context)
    {
        copy((ExcelPalette) v);
    }

    /**
     * Copies all 86 entries and reports the full range, which notifyListeners narrows to 8..63.
     */
    public void copy(ExcelPalette p)
    {
        System.arraycopy(p.RGB, 0, RGB, 0, RGB.length);
        notifyListeners(0, RGB.length - 1);
    }

    /**
     * Squared Euclidean distance over the three channels, ignoring alpha. For example, 0xFF0000
     * against 0x000000 gives 255*255 = 65025. The maximum, 3*65025 = 195075, fits in an int.
     */
    public static int crDif(int c1, int c2)
    {
        int diff;
        int rDiff, gDiff, bDiff;
        rDiff = Abs(getRValue(c1) - getRValue(c2));
        gDiff = Abs(getGValue(c1) - getGValue(c2));
        bDiff = Abs(getBValue(c1) - getBValue(c2));
        diff = rDiff * rDiff + gDiff * gDiff + bDiff * bDiff;
        return (diff);
    }

    public static int stripAValue(int RGB)
    {
        return ((RGB & 0xFFFFFF));
    }
    
    public static int getAValue(int RGB)
    {
        // The unsigned shift keeps the result in 0..255 even when the top bit is set.
        return ((RGB >>> 24) & 0xFF);
    }

    
    public static int getBValue(int RGB)
    {
        return (RGB & 0xFF);
    }

    public int getBlue(int i)
    {
        return (getBValue(getRGB(i)));
    }

    public static int getGValue(int RGB)
    {
        return ((RGB >> 8) & 0xFF);
    }

    public int getGreen(int i)
    {
        return (getGValue(getRGB(i)));
    }

    /**
     * Indices 8..63 pass through unchanged. Any other value, whether a palette index outside that
     * band or a plain colour, is resolved to a colour and mapped to the nearest entry in 8..63.
     */
    public int getFixedPaletteIndex(int index)
    {
        if (index >= 8 && index <= 63)
        {
        	return(index);
        }
        else
        {
            return getNearestPaletteIndex(getRGB(index), 8);
        }
    }

    public int getRelativeIntensityFromIndex(int index)
    {
        return getRelativeIntensityFromRGB(getRGB(index));
    }

    /**
     * Gives 0 for black and 1000*255 = 255000 for white. For pure red, 0xFF0000, it gives 299*255
     * = 76245.
     */
    public static int getRelativeIntensityFromRGB(int color)
    {
        // Luminance weights scaled by 1000 as integers
        return (299 * ((color >> 16) & 0xFF) + 587 * ((color >> 8) & 0xFF) + 114 * (color & 0xFF));
        
    }
    
    /**
     * Equal channels strictly between 15 and 240. For example, 0x808080 qualifies, while 0x000000
     * and 0xF0F0F0 do not.
     */
    private boolean isMidGray(int color)
    {
        int rgb = getRValue(color);
        return (rgb == getGValue(color) && rgb == getBValue(color) &&
            rgb < 240 && rgb > 15);
    }

    /**
     * The palette index of a colour: an index stands, an RGB value gives the nearest entry.
     */
    public int indexOf(int color)
    {
        return asPaletteIndex(color);
    }

    public int asPaletteIndex(int intColor)
    {
        return asPaletteIndex(intColor, -1);
    }
    
    /**
     * Values 0..85 are already indices and are returned as they are. Anything else is matched,
     * with index passed on as the preferred exact-match candidate.
     */
    public int asPaletteIndex(int intColor, int index)
    {
        if (isPaletteColor(intColor))
        {
            return intColor;
        }
        else
        {
            return getNearestPaletteIndex(intColor, index);
        }
    }

    /**
     * Only a defaultIndex in 0..7 or above 63 is tested first, because the main scan covers 8..63
     * anyway.
     */
    public int getNearestPaletteIndex(int compareColor, int defaultIndex)
    {
        int nearestColor, nearestColorIndex;
        int diff1, diff2;

        // if defaultIndex supplied check it for an exact match.
        if ((defaultIndex >=0 && defaultIndex < 8) || defaultIndex > 63)
        {
            int defaultColor = getRGB(defaultIndex);
            diff1 = crDif(compareColor, defaultColor);
            if (diff1 == 0)
            {
                return defaultIndex;
            }
        }
        // The scan starts from entry 8 as the current best, and that entry is not subject to the
        // grey filter below.
        nearestColorIndex = 8;
        nearestColor = getRGB(8);
        diff1 = crDif(compareColor, nearestColor);
        boolean isMidGray = isMidGray(compareColor);
        
        // The loop stops at once if entry 8 is already an exact match. Because the comparison
        // below is strict, ties keep the lower index.
        for (int loop = 9; loop <= 63 && diff1 != 0; loop++)
        {
            int color = getRGB(loop);
            // A mid-grey input is compared only against mid-grey entries, so a slightly tinted
            // colour can never win for it.
            if (isMidGray && !isMidGray(color)) continue;

            diff2 = crDif(compareColor, getRGB(loop));
            if (diff2 == 0)
            {
                nearestColorIndex = loop;
                break;
            }
            if (diff2 < diff1)
            {
                nearestColorIndex = loop;
                diff1 = diff2;
            }
        }
        return (nearestColorIndex);
    }

    public static int getNumColors()
    {
        return (86);
    }

    /**
     * An encoded value whose alpha byte is 1, with red and green at 0 and blue below 86, is passed
     * to getActualRGB(0, 0, 0, b). That call raises alpha 0 to 1 and so rebuilds the same encoded
     * value. Any other value outside 0..85 is returned unchanged as a colour.
     */
    public int getRGB(int index)
    {
        if (isPaletteColor(index))
        {
            return (RGB[index]);
        }
        else if (getAValue(index) == 1 && getRValue(index) == 0 && getGValue(index) == 0
            && getBValue(index) >= 0 && getBValue(index) < 86)
        {
            return (getActualRGB(0, getRValue(index), getGValue(index), getBValue(index)));
        }
        else
        {
            return (index);
        }
    }

    /**
     * If the value's indexOnly flag is set, the colour is looked up through this palette.
     * Otherwise the value's own RGB is used.
     */
    public int getRGB(ColorValue colorValue)
    {
        if (colorValue.indexOnly)
        {
            return getRGB(colorValue.getIndex());
        }
        else
        {
            return (colorValue.getRGB());
        }
    }

    public static int getRValue(int RGB)
    {
        return ((RGB >> 16) & 0xFF);
    }

    public int getRed(int i)
    {
        return (getRValue(getRGB(i)));
    }

    /**
     * Only entries 8..63 are compared, so changes to the other entries do not count.
     */
    public boolean isStandardPalette()
    {
        for (int loop = 8; loop <= 63; loop++)
        {
            if (defaultColors[loop] != RGB[loop])
                return false;
        }
        return true;
    }

    /**
     * Needs an earlier addPaletteListener call, because that call creates the vector.
     */
    public void removePaletteListener(PaletteListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Channels are not masked, so each must be in 0..255. For example, RGB(255, 128, 0) gives
     * 0xFF8000.
     */
    public static int RGB(int r, int g, int b)
    {
        return (r << 16) | (g << 8) | b;
    }

    public static int getActualRGB(int r, int g, int b)
    {
        return getActualRGB(255, r, g, b);
    }

    /**
     * An alpha of 0 with red and green at 0 and blue below 86 would look like palette index b to
     * isPaletteColor. Raising alpha to 1 turns it into the encoded form that getRGB recognises.
     * For example, (0, 0, 0, 5) gives 0x01000005.
     */
    public static int getActualRGB(int a, int r, int g, int b)
    {
        if (a == 0 && r == 0 && g == 0 && b >= 0 && b < 86)
        {
            a = 1;
        }
        return (a << 24 | r << 16 | g << 8 | b);
    }

    
    public static boolean isPaletteColor(int loop)
    {
        return (loop >= 0 && loop < 86);
    }

    public static boolean isExcelSystemColor(int loop)
    {
        return (loop >= 0 && loop <= 1);
    }

    public static boolean isExcelPaletteColor(int loop)
    {
        return (loop >= 8 && loop <= 63);
    }


    public void setDefaultRGBs()
    {
        setPaletteEntries(defaultColors);
    }

    /**
     * Copies p.length values starting at entry 0, so p may hold at most 86 values.
     */
    public void setPaletteEntries(int[] p)
    {
        setPaletteEntries(0, p.length, p);
    }

    /**
     * excelPaletteSize is the number of values copied. The range start to start + excelPaletteSize
     * - 1 must lie within 0..85, or System.arraycopy throws.
     */
    public void setPaletteEntries(int start, int excelPaletteSize, int[] p)
    {
        System.arraycopy(p, 0, RGB, start, excelPaletteSize);
        notifyListeners(start, start + excelPaletteSize - 1);
    }

    public void setRGB(int index, int color)
    {
        RGB[index] = color;
        notifyListeners(index, index);
    }

    public void setRGB(int index, int r, int g, int b)
    {
        RGB[index] = RGB(r, g, b);
        notifyListeners(index, index);
    }

    /**
     * The range is clamped to 8..63. A change to entries below 8 therefore reports start 8 with an
     * end below it: setRGB(0, c) reports 8..0. Null entries in the vector are skipped.
     */
    private void notifyListeners(int startIndex, int endIndex)
    {
        if (listeners != null && listeners.size() > 0)
        {
            if (startIndex < 8) startIndex = 8;
            if (endIndex > 63) endIndex = 63;

            change.set(this, startIndex, endIndex);
            for (int loop = 0; loop < listeners.size(); loop++)
            {
                PaletteListener target = (PaletteListener)listeners.elementAt(loop);
                if (target != null)
                {
                    target.modified(change);
                }
            }
        }
    }

    /**
     * Every value from 0 to Short.MAX_VALUE is returned unchanged, not only 0..85. Other values
     * are resolved by getRGB and then matched with no preferred index.
     */
    public int f1ToExcel(int color)
    {
        if (color >= 0 && color <= Short.MAX_VALUE)
        {
            return (color);
        }
        else
        {
            return getNearestPaletteIndex(getRGB(color), -1);
        }
    }
}
