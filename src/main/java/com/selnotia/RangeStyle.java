package com.selnotia;

import app.richtext.CharFormat;
import app.richtext.ColorValue;
import app.richtext.Font;
import app.sheet.RangeFormat;
import app.sheet.Workbook;
import sheet.core.CopyContext;
import sheet.core.SheetException;

/**
 * Wraping the API of the CellFormat 
 *
 */
public class RangeStyle {

	/**
	No border  
	 */
	public static final short
	BorderNone = 0;

	/**
	Thin border  
	 */
	public static final short
	BorderThin = 1;

	/**
	Medium border  
	 */
	public static final short
	BorderMedium = 2;

	/**
	Dashed border  
	 */
	public static final short
	BorderDashed = 3;

	/**
	Dotted border  
	 */
	public static final short
	BorderDotted = 4;

	/**
	Thick border  
	 */
	public static final short
	BorderThick = 5;

	/**
	Double border  
	 */
	public static final short
	BorderDouble = 6;

	/**
	Hairline border  
	 */
	public static final short
	BorderHair = 7;

	/**
	Medium dashed border  
	 */
	public static final short
	BorderMediumDash = 8;

	/**
	Dash-dot border  
	 */
	public static final short
	BorderDashDot = 9;

	/**
	Medium dash-dot border  
	 */
	public static final short
	BorderMediumDashDot = 10;

	/**
	Dash-dot-dot border  
	 */
	public static final short
	BorderDashDotDot = 11;

	/**
	Medium dash-dot-dot border  
	 */
	public static final short
	BorderMediumDashDotDot = 12;

	/**
	Slanted dash-dot border  
	 */
	public static final short
	BorderSlantedDashDot = 13;

	/**
	Horizontal alignment for general  
	 */
	public static final short
	HorizontalAlignmentGeneral = 0;

	/**
	Horizontal alignment for left  
	 */
	public static final short
	HorizontalAlignmentLeft = 1;

	/**
	Horizontal alignment for center  
	 */
	public static final short
	HorizontalAlignmentCenter = 2;

	/**
	Horizontal alignment for right  
	 */
	public static final short
	HorizontalAlignmentRight = 3;

	/**
	Horizontal alignment for fill  
	 */
	public static final short
	HorizontalAlignmentFill = 4;

	/**
	Horizontal alignment for justify  
	 */
	public static final short
	HorizontalAlignmentJustify = 5;

	/**
	Horizontal alignment for center across cells  
	 */
	public static final short
	HorizontalAlignmentCenterAcrossCells = 6;

	/**
	Vertical alignment for top  
	 */
	public static final short
	VerticalAlignmentTop = 0;

	/**
	Vertical alignment for center  
	 */
	public static final short
	VerticalAlignmentCenter = 1;

	/**
	Vertical alignment for bottom  
	 */
	public static final short
	VerticalAlignmentBottom = 2;

	/**
	Vertical alignment for justify  
	 */
	public static final short
	VerticalAlignmentJustify = 3;

	/**
	No pattern  
	 */
	public static final short
	PatternNull = 0;

	/**
	Solid pattern  
	 */
	public static final short
	PatternSolid = 1;

	/**
	No orientation  
	 */
	public static final short

	OrientationNone = 0;

	/**
	Stacked vertically  
	 */
	public static final short
	OrientationTopToBottom = 91;

	/**
	Rotated 90 degrees counter-clockwise  
	 */
	public static final short
	OrientationCounterClockwise = 90;

	/**
	Rotated 90 degrees clockwise  
	 */
	public static final short
	OrientationClockwise = -90;

	/**
	No underline  
	 */
	public static final short
	UnderlineNone = 0;

	/**
	Single underline  
	 */
	public static final short
	UnderlineSingle = 1;

	/**
	Double underline  
	 */
	public static final short
	UnderlineDouble = 2;

	/**
	 * The wrapped format, shared rather than copied when this style is created.
	 */
	private RangeFormat format;

	RangeStyle(RangeFormat format) {
		this.format = format;
	}

	/**
	 * copy and replace this style's settings from the specified style.
	 * @param cellStyle
	 */
	public void copy(RangeStyle cellStyle) {
		// Overwrites this style's settings with those of the given style; the given style is left
		// unchanged.
		format.copy(cellStyle.getFormat(), new CopyContext());
	}

	RangeFormat getFormat() {
		return format;
	}

	/**
	 * Starts from a copy of the book's default font, lays this format's font settings over it,
	 * then registers the result with the book.
	 */
	Font createFont() {
		Workbook book = format.getBook();
		Font font = new Font(format.getGroup());
		font.copy(book.getDefaultFont());
		format.getFont(font);
		return book.newFont(font);
	}

	/**
	 * Gets the custom format been set to this CellStyle. 
	 * @return String
	 */
	public String getCustomFormat() {
		return format.number().getCustomFormat();
	}

	/**
	 * Sets a custom format specify all the template symbol codes normally used in the format box, it must be valid.
	 * @param customFormat
	 * @throws Exception if the param customFormat is invalid
	 */
	public void setCustomFormat(String customFormat) throws Exception {
		format.number().setCustomFormat(customFormat);
	}

	/**
	Is cell merged	
	 */
	public boolean getMergeCells() {
		return format.isMergeCells();
	}

	/**
	Is cell merged	
	Set to true to make merged cells.
	Merged cell is the combination of all cells into a single large cell.
	 */
	public void setMergeCells(boolean merge) {
		format.setMergeCells(merge);
	}

	/**
	Get the name of the font.
	<br> E.g., "Times New Roman".
	 * @return the font name.
	 */
	public String getFontName() {
		return format.getFontName();
	}

	/**
	Set the name of the font.
	<br> E.g., "Times New Roman"
	 * @param name
	 */
	public void setFontName(String name) {
		format.setFontName(name);
	}

	/**
	Get the character set of the font.
	 * @return the character set value
	 */
	public int getFontCharSet() {
		return format.getFontCharSet();
	}

	/**
	Sets the character set of the font.
	 * @param value the character set value
	 */
	public void setFontCharSet(int value) {
		format.setFontCharSet(value);
	}

	/**
	Get the size of the font in point.
	 * @return the font size
	 */
	public int getFontSize() {
		return (int) format.getFontSizeInPoints();
	}

	/**
	Sets the size of the font in point. 
	<br> E.g., 12
	 * @param size, Size of the font in point.
	 */
	public void setFontSize(int size) {
		try {
			format.setFontSizeInPoints(size);
		} catch (SheetException e) {
			e.printStackTrace();
		}
	}

	/**
	Is this font italic.
	 * @return true if font is italic
	 */
	public boolean getFontItalic() {
		return format.isFontItalic();
	}

	/**
	Sets the font to italic or not.
	 * @param italic set to true to make the italic font.
	 */
	public void setFontItalic(boolean italic) {
		format.setFontItalic(italic);
	}

	/**
	Get the underline of the font.
	<br> possible values are UnderlineNone(0) ,UnderlineSingle(1), and UnderlineDouble(2).
	 * @return the underline value
	 */
	public short getFontUnderline() {
		return format.getFontFormat().getUnderline().getValue();
	}

	/**
	Sets the underline of the font.
	<br> possible values are UnderlineNone(0) ,UnderlineSingle(1), and UnderlineDouble(2).
	<br>  @see RangeStyle
	 * @param value the underline value
	 */
	public void setFontUnderline(short value) {
		CharFormat.EUnderline
		eu = CharFormat.eUnderlineNone;
		if (value == UnderlineNone) {
			eu = CharFormat.eUnderlineNone;
		} else if (value == UnderlineSingle) {
			eu = CharFormat.eUnderlineSingle;
		} else if (value == UnderlineDouble) {
			eu = CharFormat.eUnderlineDouble;
		} else {
			eu = new CharFormat.EUnderline(value);
		}
		format.getFontFormat().setUnderline(eu);
	}

	/**
	Is this font bold.
	 * @return true if font is bold
	 */
	public boolean getFontBold() {
		return format.isFontBold();
	}

	/**
	Sets the font to bold or not.
	 * @param bold set to true to make the bold font.
	 */
	public void setFontBold(boolean bold) {
		format.setFontBold(bold);
	}

	/**
	Is the font formatted as subscript
	 * @return true if font is subscript
	 */
	public boolean isFontSubscript() {
		return format.isFontSubscript();
	}

	/**
	Sets the font to subscript or not.
	 * @param isSubscript set to true to make the subscript font.
	 */
	public void setFontSubscript(boolean isSubscript) {
		format.setFontSubscript(isSubscript);
	}

	/**
	Is the font formatted as superscript
	 * @return true if font is superscript
	 */
	public boolean isFontSuperscript() {
		return format.isFontSuperscript();
	}

	/**
	Sets the font to superscript or not.
	 * @param isSuperscript true to make the superscript font.
	 */
	public void setFontSuperscript(boolean isSuperscript) {
		format.setFontSuperscript(isSuperscript);
	}

	/**
	Is this font strikeout.
	 * @return true if font is strikeout
	 */
	public boolean getFontStrikeout() {
		return format.isFontStrikeout();
	}

	/**
	Sets the font to strikeout or not.
	 * @param isStrikeout set to true to make the strikeout font.
	 */
	public void setFontStrikeout(boolean isStrikeout) {
		format.setFontStrikeout(isStrikeout);
	}

	/**
	Is this font shadow.
	 * @return true if font is shadow
	 */
	public boolean getFontShadow() {
		return format.isFontShadow();
	}

	/**
	Sets the font to shadow or not.
	 * @param isShadow set to true to make the shadow font.
	 */
	public void setFontShadow(boolean isShadow) {
		format.setFontShadow(isShadow);
	}

	/**
	Is this font outline.
	 * @return true if font is outline
	 */
	public boolean getFontOutline() {
		return format.isFontOutline();
	}

	/**
	Sets the font to outline or not.
	 * @param isOutline set to true to make the outline font.
	 */
	public void setFontOutline(boolean isOutline) {
		format.setFontOutline(isOutline);
	}

	/**
	Gets the color of the font.
	 * @return int
	 */
	public int getFontColor() {
		return format.getFontColor();
	}

	/**
	Sets the color of the font by specifying its ARGB value 
	 * @param rgb
	 */
	public void setFontColor(int rgb) {
		format.setFontColor(rgb);
	}

	/**
	Indicates whether to shrink the cell text to fit
	 */
	public boolean isShrinkToFit() {
		return format.align().isShrinkToFit();
	}

	/**
	Sets to true to forces scaling of the font down (dynamically) so that the text
	content of a cell fits within its border.
	 * @param bool
	 */
	public void setShrinkToFit(boolean bool) {
		format.align().setShrinkToFit(bool);
	}

	/**
	Indicates whether the cell text is word wrapped.
	 * @return true if wordwrap
	 */
	public boolean isWordWrap() {
		return format.isWordWrap();
	}

	/**
	set the the cell should grow in both width and height to accommodate text 
	in narrow cells.
	 * @param wordWrap - if true wordwrap
	 */
	public void setWordWrap(boolean wordWrap) {
		format.setWordWrap(wordWrap);
	}

	/**
	 * Gets property Pattern
	 * @return the pattern
	 */
	public short getPattern() {
		return format.getPattern();
	}

	/**
	 * sets property Pattern
	 * @param pattern
	 */
	public void setPattern(short pattern) {
		format.setPattern(pattern);
	}

	/**
	 * gets PatternBG color after sets property Pattern
	 * @return the background color
	 */
	public int getPatternBG() {
		return format.getPatternBG().getRGB();
	}

	/**
	 * sets PatternBG color after sets property Pattern
	 * @param color
	 */
	public void setPatternBG(int color) {
		format.setPatternBG(new ColorValue(color, color));
	}

	/**
	 * gets PatternFG color after sets property Pattern
	 * @return the foreground color
	 */
	public int getPatternFG() {
		return format.getPatternFG().getRGB();
	}

	/**
	 * sets PatternFG color after sets property Pattern
	 * @param color
	 */
	public void setPatternFG(int color) {
		format.setPatternFG(new ColorValue(color, color));
	}

	/**
	 * horizontal align
	 * @return the horizontal alignment
	 */
	public short getHorizontalAlignment() {
		return format.getHorizontalAlignment();
	}

	/**
	 * horizontal align
	 * @param horizontal
	 */
	public void setHorizontalAlignment(short horizontal) {
		try {
			format.setHorizontalAlignment(horizontal);
		} catch (Exception e) {

		}
	}

	/**
	 *vertical align
	 * @return the vertical alignment
	 */
	public short getVerticalAlignment() {
		return format.getVerticalAlignment();
	}

	/**
	 * vertical align
	 * @param vertical
	 */
	public void setVerticalAlignment(short vertical) {
		try {
			format.setVerticalAlignment(vertical);
		} catch (Exception e) {

		}
	}

	/**
	 * top border
	 * @return the top border
	 */
	public short getTopBorder() {
		return format.getTopBorder();
	}

	/**
	 * top border
	 * @param top
	 */
	public void setTopBorder(short top) {
		try {
			format.setTopBorder(top);
		} catch (Exception e) {

		}
	}

	/**
	 * top border color
	 * @return the top border color
	 */
	public int getTopBorderColor() {
		return format.getTopBorderColor();
	}

	/**
	 * top border color
	 * @param color
	 */
	public void setTopBorderColor(int color) {
		try {
			format.setTopBorderColor(new ColorValue(color, color));
		} catch (SheetException e) {
		}
	}

	/**
	 * bottom border
	 * @return the bottom border
	 */
	public short getBottomBorder() {
		return format.getBottomBorder();
	}

	/**
	 * bottom border
	 * @param bottom
	 */
	public void setBottomBorder(short bottom) {
		try {
			format.setBottomBorder(bottom);
		} catch (Exception e) {

		}
	}

	/**
	 * bottom border color
	 * @return the bottom border color
	 */
	public int getBottomBorderColor() {
		return format.getBottomBorderColor();
	}

	/**
	 * bottom border color
	 * @param color
	 */
	public void setBottomBorderColor(int color) {
		try {
			format.setBottomBorderColor(new ColorValue(color, color));
		} catch (Exception e) {

		}
	}

	/**
	 * left border
	 * @return the left border
	 */
	public short getLeftBorder() {
		return format.getLeftBorder();
	}

	/**
	 * left border
	 * @param left
	 */
	public void setLeftBorder(short left) {
		try {
			format.setLeftBorder(left);
		} catch (Exception e) {
		}
	}

	/**
	 * left border color
	 * @return the left border color
	 */
	public int getLeftBorderColor() {
		return format.getLeftBorderColor();
	}

	/**
	 * left border color
	 * @param color
	 */
	public void setLeftBorderColor(int color) {
		format.setLeftBorderColor(new ColorValue(color, color));
	}

	/**
	 * right border
	 * @return the right border
	 */
	public short getRightBorder() {
		return format.getRightBorder();
	}

	/**
	 * right border
	 * @param right
	 */
	public void setRightBorder(short right) {
		try {
			format.setRightBorder(right);
		} catch (Exception e) {

		}
	}

	/**
	 * right border color
	 * @return the right border color
	 */
	public int getRightBorderColor() {
		return format.getRightBorderColor();
	}

	/**
	 * right border color
	 * @param color
	 */
	public void setRightBorderColor(int color) {
		try {
			format.setRightBorderColor(new ColorValue(color, color));
		} catch (Exception e) {

		}
	}

	/**
	 * horizontal inside border
	 * @return the horizontal inside border
	 */
	public short getHorizontalInsideBorder() {
		return format.getHorizontalInsideBorder();
	}

	/**
	 * horizontal inside border
	 * @param insideHorizontal
	 */
	public void setHorizontalInsideBorder(short insideHorizontal) {
		try {
			format.setHorizontalInsideBorder(insideHorizontal);
		} catch (Exception e) {

		}
	}

	/**
	 * horizontal inside color
	 * @return the horizontal inside border color
	 */
	public int getHorizontalInsideBorderColor() {
		return format.getHorizontalInsideBorderColor();
	}

	/**
	 * horizontal inside color
	 * @param color
	 */
	public void setHorizontalInsideBorderColor(int color) {
		format.setHorizontalInsideBorderColor(new ColorValue(color, color));
	}

	/**
	 * vertical inside border
	 * @return the vertical inside border
	 */
	public short getVerticalInsideBorder() {
		return format.getVerticalInsideBorder();
	}

	/**
	 * vertical inside border
	 * @param insideVertical
	 */
	public void setVerticalInsideBorder(short insideVertical) {
		try {
			format.setVerticalInsideBorder(insideVertical);
		} catch (Exception e) {

		}
	}

	/**
	 * vertical inside border color
	 * @return the vertical inside border color
	 */
	public int getVerticalInsideBorderColor() {
		return format.getVerticalInsideBorderColor();
	}

	/**
	 * vertical inside border color
	 * @param color
	 */
	public void setVerticalInsideBorderColor(int color) {
		try {
			format.setVerticalInsideBorderColor(new ColorValue(color, color));
		} catch (Exception e) {

		}
	}

	/**
	 * orientation
	 * it indicates the orientation of text or icons.
	 * E.g.,clockwise
	 * @param orientation
	 */
	public void setOrientation(short orientation) throws Exception {
		format.setOrientation(orientation);
	}

	/**
	 * Get the orientation for text or icons.
	 * @return the orientation
	 */
	public short getOrientation() {
		return format.getOrientation();
	}

	/**
	 * Is this cell locked.
	 * @return true if cell is locked
	 */
	public boolean isLocked() {
		return format.isLocked();
	}

	/**
	 * set true if this cell is locked
	 * @param locked
	 */
	public void setLocked(boolean locked) {
		format.setLocked(locked);
	}

	/**
	 * returns the indentation level of the cell's contents.
	 * @return Indentation level.
	 */
	public int getIndent() {
		return format.align().getIndent();
	}

	/**
	 * Sets the indentation level of the cell's contents.
	 * @param indent Indentation level.	
	 */
	public void setIndent(int indent) {
		format.align().setIndent(indent);
	}


	/**
	 * Calls useAllFormats on the wrapped format.
	 */
	public void useAllFormat() {
		format.useAllFormats();
	}

	/**
	 * Calls init on the wrapped format object itself, so other holders of the same format see the
	 * reset too.
	 */
	public void resetFormat() {
		format.init();
	}

}
