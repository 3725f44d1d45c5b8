/*
 * Describes one palette update, holding the palette and the changed index range. ExcelPalette
 * reuses a single instance and refills it through set before each round of listener calls.
 */
package app.richtext;

public class PaletteChange
{
	private ExcelPalette palette;
	private int startIndex;
	private int endIndex;

	public int getEndIndex() { return endIndex; }
	public int getStartIndex() { return startIndex; }

	public void set(ExcelPalette palette, int startIndex, int endIndex)
	{
		this.palette = palette;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}
}
