package app.richtext;

import sheet.core.SheetException;
import sheet.core.StringException;

/**
 * Checks the line style codes a format takes: 1 to 9 for the solid, dotted and dashed patterns,
 * and 255 for no line.
 */
public final class LineStyleValidator
{
    public static final short kNoLine = 255;

    private LineStyleValidator()
    {
    }

    public static boolean isValidStyle(short style)
    {
        return (style >= 1 && style <= 9) || style == kNoLine;
    }

    public static void checkStyle(short style) throws SheetException
    {
        // Rejects 0, negatives and 10 to 254; 255 is the only code above 9 allowed.
        if (!isValidStyle(style))
            throw new StringException();
    }
}
