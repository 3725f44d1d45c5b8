/*
 * Holds one cell's formatting as value fields, each paired with a "defined" flag, so a caller can
 * say which properties a style actually sets. getCellFormat turns the set properties into a
 * RangeFormat while holding the workbook lock; properties whose flags are clear are never applied.
 * newInstance and copy build a duplicate through the ResettableCopyable protocol, with
 * setCustomFormat doing most of the field copying. equals compares only the font, border and
 * pattern groups.
 */
package app.sheet;

import app.richtext.BorderStyle;
import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.CellFont;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Font, alignment, border and protection each have a group flag that getCellFormat checks before
 * the per-property flags, so both must be set. Fill pattern and its colors are checked on their
 * own flags alone; patternDefined is not consulted there.
 */
public class CellStyle extends CopyableBase {

	// ---------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------

	private final transient Sheet sheet;
	/**
	 * Final, so the object is never replaced: setCustomFormat fills it in place, and getBorder
	 * returns this same instance, so callers can change it.
	 */
	private final BorderStyle border = new BorderStyle();

	// Orientation and rotation
	private boolean pivotRangeButton;
	private boolean alignDefined;
	private boolean hAlignDefined;
	private boolean vAlignDefined;
	private boolean wrapDefined;
	private boolean rotateDefined;
	private boolean readingOrderDefined;
	private boolean justifyDefined;
	private boolean indentDefined;
	private boolean shrinkToFitDefined;
	/**
	 * Raw codes that getCellFormat casts to short and maps through CellAlignment.getEHorizontal
	 * and getEVertical.
	 */
	private int hAlignment;
	private int vAlignment;
	private boolean wrap;
	/**
	 * Passed to CellAlignment.setRotation after a cast to short, so it must fit in a short.
	 */
	private int rotation;
	private int readingOrder; // Text reading order
	private int indent; // indentation
	private boolean shrinkToFit; // shrink to fit

	// Number format (may be custom or predefined)

	private boolean valueFormatDefined;
	private boolean customValueFormat;
	private NumberFormatSpec valueFormat;

	// Font properties
	private boolean fontDefined;
	private boolean fontStyleDefined;
	private boolean fontItalicDefined;
	private boolean fontItalic;
	private boolean fontBoldDefined;
	private boolean fontBold;
	private boolean fontStrikeoutDefined;
	private boolean fontStrikeout;
	private boolean fontUnderlineDefined;
	private boolean fontSizeDefined;
	/**
	 * Size in twips, twenty per point; setFontSizePoints converts and rounds.
	 */
	private int fontSizeTwips;
	/**
	 * getCellFormat only tests this against zero, so any non-zero code turns underline on.
	 */
	private short fontUnderline;
	private boolean fontColorDefined;
	/**
	 * equals calls fontColor.equals directly, so this must not be set to null; the same holds for
	 * fgColor and bgColor.
	 */
	private ColorValue fontColor = new ColorValue(0);

	// Border
	private boolean borderDefined;
	private boolean topBorderDefined;
	private boolean leftBorderDefined;
	private boolean bottomBorderDefined;
	private boolean rightBorderDefined;

	// Pattern
	private boolean patternDefined;
	private boolean fillPatternDefined;
	private boolean patternFGDefined;
	private boolean patternBGDefined;
	/**
	 * Applied by getCellFormat after widening to short.
	 */
	private byte fillPattern;
	/**
	 * getCellFormat applies each of these colors twice, as the pattern color and as the plain
	 * foreground or background.
	 */
	private ColorValue fgColor = new ColorValue(0);
	private ColorValue bgColor = new ColorValue(0);

	// Protection
	private boolean protectDefined;
	private boolean locked;
	private boolean hidden;
	private boolean lockedDefined;
	private boolean hiddenDefined;

	// ---------------------------------------------------------------------
	// Construction
	// ---------------------------------------------------------------------

	public CellStyle(Sheet sheet) {
		// The sheet is also the route to the workbook; getBook and getCellFormat dereference it,
		// so it must not be null for those calls.
		this.sheet = sheet;
	}

	// ---------------------------------------------------------------------
	// ResettableCopyable interface.
	// ---------------------------------------------------------------------

    @Override
    public ResettableCopyable newInstance(CopyContext ctx)
    {
	    // ctx must be a CopyOptions, or the cast throws ClassCastException.
	    CopyOptions c = (CopyOptions)ctx;
	    Sheet se = sheet;
	    // When copying between sheets the new style is bound to the destination sheet; otherwise
	    // it stays on this style's sheet. Only the sheet is set here; copy fills in the state
	    // afterwards.
	    if(c.isCopyBetweenSheets())
	        se = c.getDstSheet();
        return new CellStyle(se);
    }

    @Override
    public void copy(ValueComparable source, CopyContext ctx)
    {
		// source must be a CellStyle, or the cast throws.
		CellStyle style = (CellStyle)source;
		// setCustomFormat handles most groups; the lines after it add the parts it skips.
		setCustomFormat(style);
		fontSizeDefined = style.fontSizeDefined;
		fontSizeTwips = style.fontSizeTwips;
		protectDefined = style.protectDefined;
		locked = style.locked;
		hidden = style.hidden;
		lockedDefined = style.lockedDefined;
		hiddenDefined = style.hiddenDefined;
		pivotRangeButton = style.pivotRangeButton;
    }

	/**
	 * Copies font, border, pattern, alignment and number-format state. Indent, justify,
	 * shrink-to-fit, font size, protection and the pivot button flag are not copied here; copy
	 * takes font size, protection and the pivot button flag as well.
	 */
	public void setCustomFormat(CellStyle style) {
		fontDefined = style.fontDefined;
		fontStyleDefined = style.fontStyleDefined;
		fontItalicDefined = style.fontItalicDefined;
		fontItalic = style.fontItalic;
		fontBoldDefined = style.fontBoldDefined;
		fontBold = style.fontBold;
		fontStrikeoutDefined = style.fontStrikeoutDefined;
		fontStrikeout = style.fontStrikeout;
		fontUnderlineDefined = style.fontUnderlineDefined;
		fontUnderline = style.fontUnderline;
		fontColorDefined = style.fontColorDefined;
		// Assigns the reference, so both styles hold the same ColorValue object from here on;
		// fgColor, bgColor and valueFormat below work the same way.
		fontColor = style.fontColor; 
		
		borderDefined = style.borderDefined;
		topBorderDefined = style.topBorderDefined;
		leftBorderDefined = style.leftBorderDefined;
		bottomBorderDefined = style.bottomBorderDefined;
		rightBorderDefined = style.rightBorderDefined;
		
		// The border is filled through this style's own BorderStyle.copy instead of sharing the
		// source's object.
		border.copy(style.border);
		
		patternDefined = style.patternDefined;
		fillPatternDefined = style.fillPatternDefined;
		patternFGDefined = style.patternFGDefined;
		patternBGDefined = style.patternBGDefined;
		fillPattern = style.fillPattern;
		fgColor = style.fgColor; 
		bgColor = style.bgColor;
		
		rotateDefined = style.rotateDefined;
		rotation = style.rotation;
		readingOrderDefined = style.readingOrderDefined;
		readingOrder = style.readingOrder;
		wrapDefined = style.wrapDefined;
		wrap = style.wrap;
		alignDefined = style.alignDefined;
		hAlignDefined = style.hAlignDefined;
		hAlignment = style.hAlignment;
		vAlignDefined = style.vAlignDefined;
		vAlignment = style.vAlignment;
		valueFormatDefined = style.valueFormatDefined;
		customValueFormat = style.customValueFormat;
		valueFormat = style.valueFormat;

	}

    @Override
    public boolean equals(ValueComparable other)
    {
        // Also handles null, since instanceof is false for it.
        if (!(other instanceof CellStyle)) return false;
        CellStyle a = this;
        CellStyle b = (CellStyle)other;
        // Alignment, number format, font size, protection and the pivot flag are not part of the
        // test. Two styles that differ only in rotation, for example, compare equal.
        return
            // Checks most significant parts of object
            a.fontDefined == b.fontDefined && 
            a.fontStyleDefined == b.fontStyleDefined && 
            a.fontItalicDefined == b.fontItalicDefined && 
            a.fontItalic == b.fontItalic && 
            a.fontBoldDefined == b.fontBoldDefined && 
            a.fontBold == b.fontBold && 
            a.fontStrikeoutDefined == b.fontStrikeoutDefined && 
            a.fontStrikeout == b.fontStrikeout && 
            a.fontUnderlineDefined == b.fontUnderlineDefined && 
            a.fontUnderline == b.fontUnderline && 
            a.fontColorDefined == b.fontColorDefined && 
            a.fontColor.equals(b.fontColor) && 
            
            a.borderDefined == b.borderDefined && 
            a.topBorderDefined == b.topBorderDefined && 
            a.leftBorderDefined == b.leftBorderDefined &&
            a.bottomBorderDefined == b.bottomBorderDefined &&
            a.rightBorderDefined == b.rightBorderDefined &&
            a.border.equals(b.border) &&
            
            a.patternDefined == b.patternDefined && 
            a.fillPatternDefined == b.fillPatternDefined && 
            a.patternFGDefined == b.patternFGDefined && 
            a.patternBGDefined == b.patternBGDefined && 
            a.fillPattern == b.fillPattern && 
            a.fgColor.equals(b.fgColor) && 
            a.bgColor.equals(b.bgColor);
    }

    /**
     * Returns the live border object; changes made through it change this style.
     */
    public BorderStyle getBorder() {
        return border;
    }

	/**
	 * Return sheet to which style belongs.
	 */
	public Sheet getSheet() {
		return sheet;
	}

	/**
	 * Return book to which style belongs.
	 */
	public Workbook getBook()
	{
		// Reads the workbook straight from the sheet's field.
		return getSheet().m_book;
	}

    public boolean isPivotRangeButton() {
        return pivotRangeButton;
    }

    public void setIsPivotRangeButton(boolean pivotRangeButton) {
        this.pivotRangeButton = pivotRangeButton;
    }

    public void setIsAlignDefined(boolean alignDefined) {
        this.alignDefined = alignDefined;
    }

    public boolean isAlignDefined() {
        return alignDefined;
    }

    public void setIsHAlignDefined(boolean hAlignDefined) {
        this.hAlignDefined = hAlignDefined;
    }

    public boolean isHAlignDefined() {
        return hAlignDefined;
    }

    public void setIsVAlignDefined(boolean vAlignDefined) {
        this.vAlignDefined = vAlignDefined;
    }

    public boolean isVAlignDefined() {
        return vAlignDefined;
    }

    public void setIsWrapDefined(boolean wrapDefined) {
        this.wrapDefined = wrapDefined;
    }

    public boolean isWrapDefined() {
        return wrapDefined;
    }

    public void setIsRotateDefined(boolean rotateDefined) {
        this.rotateDefined = rotateDefined;
    }

    public boolean isRotateDefined() {
        return rotateDefined;
    }

    public void setIsReadingOrderDefined(boolean readingOrderDefined) {
        this.readingOrderDefined = readingOrderDefined;
    }

    public boolean isReadingOrderDefined() {
        return readingOrderDefined;
    }

    public void setIsJustifyDefined(boolean justifyDefined) {
        this.justifyDefined = justifyDefined;
    }

    public boolean isJustifyDefined() {
        return justifyDefined;
    }

    public void setIsIndentDefined(boolean indentDefined) {
        this.indentDefined = indentDefined;
    }

    public boolean isIndentDefined() {
        return indentDefined;
    }

    public void setIsShrinkToFitDefined(boolean shrinkToFitDefined) {
        this.shrinkToFitDefined = shrinkToFitDefined;
    }

    public boolean isShrinkToFitDefined() {
        return shrinkToFitDefined;
    }

    public void setHAlignment(int hAlignment) {
        this.hAlignment = hAlignment;
    }

    public int getHAlignment() {
        return hAlignment;
    }

    public void setVAlignment(int vAlignment) {
        this.vAlignment = vAlignment;
    }

    public int getVAlignment() {
        return vAlignment;
    }

    public void setIsWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void setReadingOrder(int readingOrder) {
        this.readingOrder = readingOrder;
    }

    public int getReadingOrder() {
        return readingOrder;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getIndent() {
        return indent;
    }

    public void setIsShrinkToFit(boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
    }

    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public void setIsValueFormatDefined(boolean valueFormatDefined) {
        this.valueFormatDefined = valueFormatDefined;
    }

    public boolean isValueFormatDefined() {
        return valueFormatDefined;
    }

    public void setIsCustomValueFormat(boolean customValueFormat) {
        this.customValueFormat = customValueFormat;
    }

    public boolean isCustomValueFormat() {
        return customValueFormat;
    }

    public void setValueFormat(NumberFormatSpec valueFormat) {
        this.valueFormat = valueFormat;
    }

    public NumberFormatSpec getValueFormat() {
        return valueFormat;
    }

    public void setIsFontDefined(boolean fontDefined) {
        this.fontDefined = fontDefined;
    }

    public boolean isFontDefined() {
        return fontDefined;
    }

    public void setIsFontStyleDefined(boolean fontStyleDefined) {
        this.fontStyleDefined = fontStyleDefined;
    }

    public boolean isFontStyleDefined() {
        return fontStyleDefined;
    }

    public void setIsFontItalicDefined(boolean fontItalicDefined) {
        this.fontItalicDefined = fontItalicDefined;
    }

    public boolean isFontItalicDefined() {
        return fontItalicDefined;
    }

    /**
     * Also marks italic as defined; getCellFormat still applies it only when fontDefined and
     * fontStyleDefined are set too.
     */
    public void setIsFontItalic(boolean fontItalic) {
        this.fontItalic = fontItalic;
        setIsFontItalicDefined(true);
    }

    public boolean isFontItalic() {
        return fontItalic;
    }

    public void setIsFontBoldDefined(boolean fontBoldDefined) {
        this.fontBoldDefined = fontBoldDefined;
    }

    public boolean isFontBoldDefined() {
        return fontBoldDefined;
    }

    /**
     * Also marks bold as defined; it has the same fontDefined and fontStyleDefined requirement as
     * italic.
     */
    public void setIsFontBold(boolean fontBold) {
        this.fontBold = fontBold;
        setIsFontBoldDefined(true);
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public void setIsFontStrikeoutDefined(boolean fontStrikeoutDefined) {
        this.fontStrikeoutDefined = fontStrikeoutDefined;
    }

    public boolean isFontStrikeoutDefined() {
        return fontStrikeoutDefined;
    }

    /**
     * Unlike the italic and bold setters, this leaves fontStrikeoutDefined unchanged; call
     * setIsFontStrikeoutDefined as well for getCellFormat to apply it.
     */
    public void setIsFontStrikeout(boolean fontStrikeout) {
        this.fontStrikeout = fontStrikeout;
    }

    public boolean isFontStrikeout() {
        return fontStrikeout;
    }

    public void setIsFontUnderlineDefined(boolean fontUnderlineDefined) {
        this.fontUnderlineDefined = fontUnderlineDefined;
    }

    public boolean isFontUnderlineDefined() {
        return fontUnderlineDefined;
    }

    public void setIsFontSizeDefined(boolean fontSizeDefined) {
        this.fontSizeDefined = fontSizeDefined;
    }

    public boolean isFontSizeDefined() {
        return fontSizeDefined;
    }

    /**
     * Does not set fontSizeDefined; getCellFormat ignores the size until that flag and fontDefined
     * are set.
     */
    public void setFontSizeTwips(int fontSizeTwips) {
        this.fontSizeTwips = fontSizeTwips;
    }

    public int getFontSizeTwips() {
        return fontSizeTwips;
    }

    /**
     * Rounds to the nearest twip by adding 0.5 before the int cast. For example, 10.5 pt gives
     * 210.5 + 0.5 = 211.0, which is 211. 11.03 pt gives 220.6 + 0.5 = 221.1, which is 221.
     */
    public void setFontSizePoints(double fontSizePoints) {
        int fontSizeTwips = (int)(fontSizePoints * 20 + 0.5);
        setFontSizeTwips(fontSizeTwips);
    }

    public void setFontUnderline(short fontUnderline) {
        this.fontUnderline = fontUnderline;
    }

    public short getFontUnderline() {
        return fontUnderline;
    }

    public void setIsFontColorDefined(boolean fontColorDefined) {
        this.fontColorDefined = fontColorDefined;
    }

    public boolean isFontColorDefined() {
        return fontColorDefined;
    }

    public void setFontColor(ColorValue fontColor) {
        this.fontColor = fontColor;
    }

    public ColorValue getFontColor() {
        return fontColor;
    }

    public void setIsBorderDefined(boolean borderDefined) {
        this.borderDefined = borderDefined;
    }

    public boolean isBorderDefined() {
        return borderDefined;
    }

    public void setIsTopBorderDefined(boolean topBorderDefined) {
        this.topBorderDefined = topBorderDefined;
    }

    public boolean isTopBorderDefined() {
        return topBorderDefined;
    }

    public void setIsLeftBorderDefined(boolean leftBorderDefined) {
        this.leftBorderDefined = leftBorderDefined;
    }

    public boolean isLeftBorderDefined() {
        return leftBorderDefined;
    }

    public void setIsBottomBorderDefined(boolean bottomBorderDefined) {
        this.bottomBorderDefined = bottomBorderDefined;
    }

    public boolean isBottomBorderDefined() {
        return bottomBorderDefined;
    }

    public void setIsRightBorderDefined(boolean rightBorderDefined) {
        this.rightBorderDefined = rightBorderDefined;
    }

    public boolean isRightBorderDefined() {
        return rightBorderDefined;
    }

    public void setIsPatternDefined(boolean patternDefined) {
        this.patternDefined = patternDefined;
    }

    public boolean isPatternDefined() {
        return patternDefined;
    }

    public void setIsFillPatternDefined(boolean fillPatternDefined) {
        this.fillPatternDefined = fillPatternDefined;
    }

    public boolean isFillPatternDefined() {
        return fillPatternDefined;
    }

    public void setIsPatternFGDefined(boolean patternFGDefined) {
        this.patternFGDefined = patternFGDefined;
    }

    public boolean isPatternFGDefined() {
        return patternFGDefined;
    }

    public void setIsPatternBGDefined(boolean patternBGDefined) {
        this.patternBGDefined = patternBGDefined;
    }

    public boolean isPatternBGDefined() {
        return patternBGDefined;
    }

    public void setFillPattern(byte fillPattern) {
        this.fillPattern = fillPattern;
    }

    public byte getFillPattern() {
        return fillPattern;
    }

    public void setFGColor(ColorValue fgColor) {
        this.fgColor = fgColor;
    }

    public ColorValue getFGColor() {
        return fgColor;
    }

    public void setBGColor(ColorValue bgColor) {
        this.bgColor = bgColor;
    }

    public ColorValue getBGColor() {
        return bgColor;
    }

    public void setIsProtectDefined(boolean protectDefined) {
        this.protectDefined = protectDefined;
    }

    public boolean isProtectDefined() {
        return protectDefined;
    }

    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setIsHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setIsLockedDefined(boolean lockedDefined) {
        this.lockedDefined = lockedDefined;
    }

    public boolean isLockedDefined() {
        return lockedDefined;
    }

    public void setIsHiddenDefined(boolean hiddenDefined) {
        this.hiddenDefined = hiddenDefined;
    }

    public boolean isHiddenDefined() {
        return hiddenDefined;
    }

	/**
	 * Return RangeFormat object for this style
	 */
	public RangeFormat getCellFormat() {

		// The workbook lock is taken before the format is built and released after the try block.
		Workbook book = getBook();

		book.getLock();

		// Starts from a fresh RangeFormat on the same workbook; each block below writes only
		// properties whose flags are set.
		RangeFormat format = new RangeFormat(book);

		try {
			format.setUndefinedAlwaysAllowed(true);

			// The palette is used only to turn the font ColorValue into RGB.
			ExcelPalette palette = book.getPalette();

			if (isValueFormatDefined()) {
				format.setValueFormat(getValueFormat());
			}

			// Font sub-properties are skipped entirely unless fontDefined is set. For example, a
			// style with fontSizeDefined set but fontDefined clear produces no size.
			if (isFontDefined()) {
                CellFont font = format.getFontFormat();

				if (isFontSizeDefined()) {
					font.setSizeTwips(getFontSizeTwips());
				}
				// Italic and bold each need fontStyleDefined and their own flag.
				if (isFontStyleDefined()) {
					if (isFontItalicDefined())
                        font.setItalic(isFontItalic());
					if (isFontBoldDefined())
                        font.setBold(isFontBold());
				}
				if (isFontStrikeoutDefined()) {
					// Strikeout and underline go through the format itself rather than the
					// CellFont object.
					format.setFontStrikeout(isFontStrikeout());
				}
				if (isFontUnderlineDefined()) {
					// A stored underline code of 1 or 2 both become true; 0 becomes false.
					format.setFontUnderline(getFontUnderline() != 0);
				}
				if (isFontColorDefined()) {
                    font.setColor(palette.getRGB(getFontColor()));
				}
			}

			if (isAlignDefined()) {
                CellAlignment align = format.align();
				if (isHAlignDefined()) {
					// The int code is narrowed to short, then mapped to the alignment's enum
					// before being set.
					align.setHorizontalAlignment(align.getEHorizontal((short) getHAlignment()));
				}
				if (isVAlignDefined()) {
					align.setVerticalAlignment(align.getEVertical((short) getVAlignment()));
				}
				if (isWrapDefined()) {
					align.setWordWrap(isWrap());
				}
				if (isRotateDefined()) {
					align.setRotation((short) getRotation());
				}
			}

			// For each side whose flag is set, the style code (cast to short) and the color are
			// both taken from the BorderStyle fields; a side whose flag is clear keeps the
			// format's default.
			if (isBorderDefined()) {
				BorderStyle borderStyle = getBorder();
				if (isTopBorderDefined()) {
                    format.getBorderFormat().setStyle(
							BorderProperties.eBorderTop,
							(short) borderStyle.m_nTopStyle);
                    format.getBorderFormat().setColor(
							BorderProperties.eBorderTop,
							borderStyle.m_nTopColor);
				}
				if (isLeftBorderDefined()) {
                    format.getBorderFormat().setStyle(
							BorderProperties.eBorderLeft,
							(short) borderStyle.m_nLeftStyle);
                    format.getBorderFormat().setColor(
							BorderProperties.eBorderLeft,
							borderStyle.m_nLeftColor);
				}
				if (isBottomBorderDefined()) {
                    format.getBorderFormat().setStyle(
							BorderProperties.eBorderBottom,
							(short) borderStyle.m_nBottomStyle);
                    format.getBorderFormat().setColor(
							BorderProperties.eBorderBottom,
							borderStyle.m_nBottomColor);
				}
				if (isRightBorderDefined()) {
                    format.getBorderFormat().setStyle(
							BorderProperties.eBorderRight,
							(short) borderStyle.m_nRightStyle);
                    format.getBorderFormat().setColor(
							BorderProperties.eBorderRight,
							borderStyle.m_nRightColor);
				}
			}

			// Checked without patternDefined, so setting fillPatternDefined alone is enough.
			if (isFillPatternDefined()) {
				format.setPattern((short) getFillPattern());
			}
			if (isPatternFGDefined()) {
				format.setPatternFG(getFGColor());
				format.setFG(getFGColor());
			}
			if (isPatternBGDefined()) {
				format.setPatternBG(getBGColor());
				format.setBG(getBGColor());
			}

			if (isProtectDefined()) {
                CellProtection protect = format.protection();
				if (isLockedDefined())
					protect.setLocked(isLocked());
				if (isHiddenDefined())
					protect.setHidden(isHidden());
			}
			// Only a true value is pushed; when the flag is false the format keeps its own
			// default.
			if (isPivotRangeButton()) {
				format.setPivotRangeButton(true);
			}

		} catch (Throwable e) {
			// Errors are ignored; the partially filled format is returned
		}

		// Since the catch above takes every Throwable, this release is reached after any failure
		// inside the try, and the format comes back with whatever was set before the failure.
		book.releaseLock();

		return format;
	}
	
	   /**
	    * Marks alignment and rotation as defined and stores the eOrientationNone value, so
	    * getCellFormat writes that rotation explicitly instead of leaving it unset.
	    */
	   public void clearOrientation()
	    {
	        setIsAlignDefined(true);
	        setIsRotateDefined(true);
	        setRotation(CellAlignmentProps.eOrientationNone.getValue());
	    }

	@Override
	public String toString()
	{
		// Only delegates to the superclass; none of the style fields appear in the result.
		return super.toString();
	}
}
