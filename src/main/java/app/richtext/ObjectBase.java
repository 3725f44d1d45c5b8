package app.richtext;

import sheet.core.GroupedElement;

/**
 * The owner of a format (a cell style, a font, a chart element's format): a member of a group
 * whose palette turns the format's colour indexes into colours.
 */
public interface ObjectBase extends GroupedElement
{
    /**
     * PaletteStateBase calls this on every lookup rather than keeping the result.
     */
    public ExcelPalette getPalette();
}
