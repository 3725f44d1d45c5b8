/*
 * Declares the formatting contract for a sheet cell. It covers the fill pattern and its foreground
 * and background colors, each held both as an index and as a value, plus a pattern URL and an auto
 * flag. It also covers the border line's style, weight, color and auto flag, text alignment,
 * orientation, wrapping and reading order, the value format in plain and local forms, and font
 * attributes. Setters for coded or sized values declare SheetException, while the flag, name and
 * color setters do not. getGroup returns the SharedContext tied to the format.
 */
package sheet.core;

import app.richtext.ColorValue;

//=============================================================================
public interface CellFormat
{
	void init();

	short getPattern();

	void setPattern(short pattern);

	ColorValue getPatternFGIndex();

	void setPatternFGIndex(ColorValue pattern);

	ColorValue getPatternFG();

	void setPatternFG(ColorValue pattern);

	ColorValue getPatternBGIndex();

	void setPatternBGIndex(ColorValue pattern);

	ColorValue getPatternBG();

	void setPatternBG(ColorValue pattern);

	String getPatternURL();

	void setPatternURL(String pattern);

	boolean isPatternAuto();

	void setPatternAuto(boolean auto);

	short getLineStyle();

	void setLineStyle(short lineStyle) throws SheetException;

	int getLineWeight();

	void setLineWeight(int weight) throws SheetException;

	int getLineColorIndex();

	void setLineColorIndex(int color);

	int getLineColor();

	void setLineColor(int color);

	boolean isLineAuto();

	void setLineAuto(boolean auto);

	short getHorizontalAlignment();

	void setHorizontalAlignment(short align) throws SheetException;

	short getVerticalAlignment();

	void setVerticalAlignment(short align) throws SheetException;

	short getOrientation();

	void setOrientation(short orientation) throws SheetException;

	boolean isWordWrap();

	void setWordWrap(boolean wrap);

	short getReadingOrder();

	void setReadingOrder(short readingOrder) throws SheetException;

	boolean isUndefinedAlwaysAllowed();

	/**
	 * Properties are addressed by short codes here; the used and undefined queries and
	 * setUndefined all declare SheetException, so callers must handle it for each property code
	 * they pass.
	 */
	boolean isUsed(short property) throws SheetException;

	boolean isUndefined(short property) throws SheetException;

	void setUndefined(short property, boolean isUndefined) throws SheetException;

	String getValueFormat();

	void setValueFormat(String nc) throws SheetException;

	String getValueFormatLocal();

	void setValueFormatLocal(String nc) throws SheetException;

	short getValueFormatType();

	CellValue getValueFormatSampleValue();

	boolean isFontShadow();

	void setFontShadow(boolean shadow);

	boolean isFontOutline();

	void setFontOutline(boolean outline);

	boolean isFontBold();

	void setFontBold(boolean bold);

	boolean isFontItalic();

	void setFontItalic(boolean italic);

	boolean isFontStrikeout();

	void setFontStrikeout(boolean strikeout);

	boolean isFontSubscript();

	void setFontSubscript(boolean subScript);

	boolean isFontSuperscript();

	void setFontSuperscript(boolean superScript);

	boolean isFontUnderline();

	void setFontUnderline(boolean underlined);

	String getFontName();

	void setFontName(String fontName);

	/**
	 * Font size has two forms, an int and a double in points, and both setters declare
	 * SheetException.
	 */
	int getFontSize();

	void setFontSize(int size) throws SheetException;

	double getFontSizeInPoints();

	void setFontSizeInPoints(double sizeInPoints) throws SheetException;

	ColorValue getFontColorIndex();

	void setFontColorIndex(ColorValue colorIndex);

	int getFontColor();

	void setFontColor(int color);

	SharedContext getGroup();

	void useAllFormats();


}
//=============================================================================
