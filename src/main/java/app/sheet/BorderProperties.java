/*
 * Declares a border-formatting contract on top of PropertyFlags. Each border edge, inside line or
 * diagonal is an EProperty key, and each key carries a style and a color. Callers set style and
 * color together through one of two setters, read them back per key, and clear one key or all of
 * them. Style and property values are small shorts wrapped in ShortValue-based classes and exposed
 * as shared constants.
 */
package app.sheet;

import app.richtext.ColorValue;
import sheet.core.PropertyFlags;
import sheet.core.ShortValue;

public interface BorderProperties extends PropertyFlags
{

    public void clearAll();

    public void clear(EProperty eproperty);

    public EStyle getStyle(EProperty eproperty);

    public void setStyle(EProperty eproperty, EStyle eStyle);

    public ColorValue getColor(EProperty eproperty);

    public void setStyleAndColor(EProperty eproperty, EStyle eStyle,
                                 ColorValue colorValue);

    public void setStyleAndColorIndex(EProperty eproperty, EStyle eStyle,
                                      ColorValue colorValue);

    public ColorValue getColorIndex(EProperty eproperty);

    public boolean isColorIndex(EProperty eproperty);

    public static final class EStyle extends ShortValue
    {
        public EStyle(short value)
        {
            super(value);
        }
    }
    
    public static final class EProperty extends PropertyFlags.EProperty
    {
        public EProperty(short value)
        {
            super(value);
        }

        /**
         * Positions come from one static counter shared by every EProperty instance. Each call
         * returns 0, then 1, 2 and so on, in call order across the whole class, no matter which
         * instance is asked.
         */
        @Override
        public int getNextPosition()
        {
            return positionCounter++;
        }
        /**
         * Starts at 0 and is only ever incremented, so no position is handed out twice while the
         * class is loaded.
         */
        private static int positionCounter = 0;
    }

    public static final EProperty eBorderBottom = new EProperty((short) 0);
    public static final EProperty eBorderDiagDown = new EProperty((short) 1);
    public static final EProperty eBorderDiagUp = new EProperty((short) 1);
    public static final EProperty eBorderInsideHoriz = new EProperty((short) 2);
    public static final EProperty eBorderInsideVert = new EProperty((short) 3);
    public static final EProperty eBorderLeft = new EProperty((short) 4);
    public static final EProperty eBorderRight = new EProperty((short) 5);
    public static final EProperty eBorderTop = new EProperty((short) 6);
    
    /**
     * eBorderNone holds 0 and the styles below follow consecutively up to 13, one value per
     * constant.
     */
    public static final EStyle eBorderNone = new EStyle((short) 0);
    public static final EStyle eBorderThin = new EStyle((short) 1);
    public static final EStyle eBorderMedium = new EStyle((short) 2);
    public static final EStyle eBorderDashed = new EStyle((short) 3);
    public static final EStyle eBorderDotted = new EStyle((short) 4);
    public static final EStyle eBorderThick = new EStyle((short) 5);
    public static final EStyle eBorderDouble = new EStyle((short) 6);
    public static final EStyle eBorderHair = new EStyle((short) 7);
    public static final EStyle eBorderMediumDashed = new EStyle((short) 8);
    public static final EStyle eBorderDashDot = new EStyle((short) 9);
    public static final EStyle eBorderMediumDashDot = new EStyle((short) 10);
    public static final EStyle eBorderDashDotDot = new EStyle((short) 11);
    public static final EStyle eBorderMediumDashDotDot = new EStyle((short) 12);
    public static final EStyle eBorderSlantedDashDot = new EStyle((short) 13);
}
