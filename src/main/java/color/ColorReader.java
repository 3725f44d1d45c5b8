package color;

import app.sheet.StyleReader;

/**
 * Reads DrawingML colors of chart parts as 0xRRGGBB values, with the theme of the workbook.
 */
public class ColorReader extends DrawingColorReader
{
	/**
	 * All reading is done by DrawingColorReader; the director supplies the workbook theme.
	 */
	public ColorReader(StyleReader director)
	{
		super(director);
	}
}
