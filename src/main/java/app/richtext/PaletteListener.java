/*
 * A callback that ExcelPalette calls for each change, passing the updated entry range.
 */
package app.richtext;

public interface PaletteListener
{
    public void modified(PaletteChange change);
}
