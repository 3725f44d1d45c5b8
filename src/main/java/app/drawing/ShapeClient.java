/*
 * Gives a shape its fill, size, line, textbox and picture formats plus its shared context and
 * palette.
 */
package app.drawing;

import sheet.core.SharedContext;

import app.richtext.ExcelPalette;

public interface ShapeClient
{
	FillFormat fill();
	SizeProperties placement();
	LineFormat line();
	TextboxFormat textbox();	
	CropProperties picture();	
	
	SharedContext getGroup();
	ExcelPalette getPalette();
}
