package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * <p>
 * Contains the font runs and the alignment options of rich text.
 * 
 * 
 */

public class TextFormat extends CopyableBase {
	/** the font runs of the text */
	private FontRuns runs;

	/**
	 * packed flags: bit 0 word wrap, bit 1 character wrap, bit 3 auto horizontal
	 * alignment, bit 4 auto vertical alignment, bit 5 auto orientation, bit 6 top
	 * line adjustment, bit 7 text width kludge, bits 8-11 horizontal alignment,
	 * bits 12-15 vertical alignment, bits 16-23 orientation value biased by 90,
	 * bits 24-25 reading order, bit 26 ellipses
	 */

	private int flags;

	//the interline spacing.
	private int interLineSpacing = 0;
	
	public TextFormat() {
		// Starts with horizontal alignment 1 and everything else 0. Orientation 0 is stored as 90
		// because of the bias.
		setHorizontalAlignment(1);
		setVerticalAlignment(0);
		setOrientationType(0);
		setReadingOrder(0);
	}

	/**
	 * TextFormat
	 * 
	 * copy constructor
	 * 
	 * @param copy
	 *          TextFormat to copy
	 * @param context
	 *          maintains context of copied objects.
	 */
	protected TextFormat(TextFormat copy, CopyContext context) {
		super(copy, context);
	}

	/**
	 * set the Font runs
	 * 
	 * @param newRuns
	 *          new FontRuns
	 */
	public void setRuns(FontRuns newRuns) {
		runs = newRuns;
	}

	/**
	 * get the Font runs
	 * 
	 * @return the Font runs
	 */
	public FontRuns getRuns() {
		if (runs == null)
			runs = new FontRuns();
		return runs;
	}

	/**
	 * newInstance
	 * 
	 * Create a new instance of the object for cloning
	 */
	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new TextFormat(this, context);
	}

	/**
	 * copy object
	 * 
	 * @param object
	 *          the object to copy
	 * @param context
	 *          Restores links from this object to others that have been
	 *          previously copied.
	 */
	@Override
	public void copy(ValueComparable object, CopyContext context) {
		TextFormat style = ((TextFormat) object);

		runs = (FontRuns) ObjectCopier.clone(style.runs, context);
		flags = style.flags;
		interLineSpacing = style.interLineSpacing; 
	}

	/**
	 * return the state of the auto horizontal alignment flag.
	 * 
	 * @return true if the auto horizontal alignment flag is set.
	 */
	public boolean isHorizontalAlignmentAuto() {
		return ((flags & 8) != 0); // test if bit 3
	}

	/**
	 * get the horizontal alignment
	 * 
	 * @return the horizontal alignment value
	 */
	public int getHorizontalAlignment() {
		return (flags & 0xf00) >>> 8;
	}

	/**
	 * set horz alignment
	 * 
	 * @param nAlign
	 *          the horizontal alignment value
	 */
	public boolean setHorizontalAlignment(int nAlign) {
		if (getHorizontalAlignment() != nAlign) {
			flags &= ~0xf00;
			// The value is not masked, so anything outside 0..15 spills into neighbouring bits.
			flags |= nAlign << 8;
			return true;
		}
		return false;
	}

	/**
	 * get the reading order.
	 * 
	 * @return the reading order value
	 */
	public int getReadingOrder() {
		return (flags & 0x3000000) >>> 24;
	}

	/**
	 * Set the reading order, which decides whether the text is drawn from left or
	 * right.
	 * 
	 * @param order
	 *          the reading order value
	 */
	public boolean setReadingOrder(int order) {
		if (getReadingOrder() != order) {
			// 0xfcffffff clears bits 24-25; order must be 0..3 or it overwrites the ellipses bit
			// and above.
			flags &= 0xfcffffff;
			flags |= order << 24;
			return true;
		}
		return false;
	}

	/**
	 * get the top line adjustment
	 * 
	 * @return true adjust to top line.
	 */
	public boolean isTopLineAdjustment() {
		return (flags & 0x40) != 0;
	}

	/**
	 * set the top line adjustment
	 * 
	 * @param bVal
	 *          true adjust to top line.
	 */
	public boolean setTopLineAdjustment(boolean bVal) {
		if (bVal == isTopLineAdjustment())
			return false; // no change

		if (bVal)
			flags |= 0x40;
		else
			flags &= ~0x40;
		return true;
	}

	/**
	 * get the ellipses option
	 * 
	 * @return if show ellipses when truncate
	 */
	public boolean isEllipses() {
		return (flags & 0x4000000) != 0;
	}

	/**
	 * set the ellipses option
	 * 
	 * @param bVal
	 *          if show ellipses when truncate
	 */
	public boolean setEllipses(boolean bVal) {
		if (bVal == isEllipses())
			return false; // no change

		if (bVal)
			flags |= 0x4000000;
		else
			flags &= 0xfbffffff;
		return true;
	}

	/**
	 * get the interline spacing
	 * 
	 * @return interline spacing
	 */
	public int getInterLineSpacing() {
		return interLineSpacing;
	}
	
	/**
	 * set the interline spacing
	 * 
	 * @param spacing the interline spacing
	 */
	public void setInterLineSpacing(int spacing ) {
		interLineSpacing = spacing;
	}
	
	/**
	 * get text width kludge option
	 * 
	 * @return text width kludge option
	 */
	public boolean isTextWidthKludge() {
		return (flags & 0x80) != 0;
	}

	/**
	 * set text width kludge option
	 * 
	 * @param kWidth
	 *          text width kludge option
	 */
	public boolean setTextWidthKludge(boolean kWidth) {
		if (kWidth == isTextWidthKludge())
			return false;

		if (kWidth)
			flags |= 0x80;
		else
			flags &= ~0x80;
		return true;
	}

	/**
	 * return the state of the auto vertical alignment flag.
	 * 
	 * @return true if the auto vertical alignment flag is set.
	 */
	public boolean isVerticalAlignmentAuto() {
		return (flags & 0x10) != 0; // test if bit 4
	}

	/**
	 * get the vertical alignment
	 * 
	 * @return the vertical alignment value
	 */
	public int getVerticalAlignment() {
		return (flags & 0xf000) >>> 12;
	}

	/**
	 * set vert alignment
	 * 
	 * @param nAlign
	 *          the vertical alignment value
	 */
	public boolean setVerticalAlignment(int nAlign) {
		if (getVerticalAlignment() != nAlign) {
			flags &= ~0xf000;
			flags |= nAlign << 12;
			return true;
		}
		return false;
	}

	/**
	 * check if the orientation is one of the right angle types.
	 * 
	 * @return true if horizontal, vertical, rotated +90 or rotated -90
	 */
	public boolean isOrientationRightAngle() {
		int type = getOrientationType();
		return (type == 0 || type == 2
				|| type == 3 || type == 1);
	}

	/**
	 * return the state of the auto orientation flag.
	 * 
	 * @return true if the auto orientation flag is set.
	 */
	public boolean isOrientationAuto() {
		return (flags & 0x20) != 0; // test if bit 5
	}

	/**
	 * set the state of the auto orientation flag.
	 * 
	 * @param val
	 *          the state of the auto orientation flag.
	 */
	public boolean setOrientationAuto(boolean val) {
		if (val == isOrientationAuto())
			return false;

		if (val)
			flags |= 0x20;
		else
			flags &= ~0x20;
		return true;
	}

	/**
	 * get the text rotation
	 * 
	 * @return the text rotation in degrees
	 */
	public int getOrientationValue() {
		// The stored byte 0..255 maps to -90..165 degrees. For example, -90 is stored as 0 and 91
		// as 181.
		return ((flags & 0xff0000) >>> 16)
				- 90; // stored biased by 90
	}

	/**
	 * set the text rotation
	 * 
	 * @param orientationDegrees
	 *          the text rotation in degrees
	 */
	public boolean setOrientationValue(int orientationDegrees) {
		if (orientationDegrees != getOrientationValue()) {
			// Degrees must be in -90..165 to fit the 8-bit field; other values overwrite other
			// flags.
			orientationDegrees += 90; // stored biased by 90
			flags &= ~0xff0000;
			flags |= orientationDegrees << 16;
			return true;
		}
		return false;
	}

	/**
	 * get the orientation type
	 * 
	 * @return 0 horizontal, 1 vertical, 2 rotated +90, 3 rotated -90, 4 other
	 */
	public int getOrientationType() {
		switch (getOrientationValue()) {
		case 0:
			return 0;
		case -90:
			return 3;
		case 90:
			return 2;
		// 91 is not a real angle; it marks vertical (stacked) text, type 1.
		case 91:
			return 1;
		default:
			return 4;
		}
	}

	/**
	 * set the orientation to be one of the valid types
	 * 
	 * @param orientationType
	 *          0 horizontal, 1 vertical, 2 rotated +90, 3 rotated -90
	 */
	public boolean setOrientationType(int orientationType) {
		switch (orientationType) {
		case 0:
			return setOrientationValue(0);
		case 1:
			return setOrientationValue(91);
		case 2:
			return setOrientationValue(90);
		case 3:
			return setOrientationValue(-90);
		// An unknown type leaves the orientation unchanged and returns false.
		default:
			// unknown type
		}
		return false;
	}

	/**
	 * set the word wrap option.
	 * 
	 * @param value
	 *          true for word wrap
	 */
	public boolean setWordWrap(boolean value) {
		if (isWordWrap() == value)
			return false;

		if (value)
			flags |= 1;
		else
			flags &= ~1;
		return true;
	}

	public boolean isWordWrap() {
		return (flags & 1) != 0;
	}

	/**
	 * set the character wrap option.
	 * 
	 * @param value
	 *          true for character wrap
	 */
	public boolean setCharacterWrap(boolean value) {
		if (isCharacterWrap() == value)
			return false;

		if (value)
			flags |= 2;
		else
			flags &= ~2;
		return true;
	}

	public boolean isCharacterWrap() {
		return (flags & 2) != 0;
	}

	/**
	 * find the index of the font run covering the given position
	 * 
	 * @param pos
	 *          character offset to search for
	 * @return index of font associated with position
	 */
	int findFontIndex(int pos) {
		return getRuns().findFontForPos(pos);
	}

	/**
	 * set a single font for the whole string
	 * 
	 * @param font
	 *          the Font to use
	 */
	public boolean setFont(Font font) {
		return getRuns().setFont(font);
	}

	/**
	 * set a Font run for the given range
	 * 
	 * @param newFont
	 *          new Font.
	 * @param startPos
	 *          start position in text
	 * @param len
	 *          range of the text to set
	 * @param nSerieLen
	 *          length of the text
	 */
	public boolean setFont(Font newFont, int startPos, int len, int nSerieLen) {
		return getRuns().setFont(newFont, startPos, len, nSerieLen);
	}

	/**
	 * set the complete Fonts associated with the character buffer.
	 * 
	 * @param newFonts
	 *          Font array to use.
	 * @param pos
	 *          integer array of positions associated with each Font. Must be
	 *          equal to Font array length in size.
	 */
	public boolean setFonts(Font[] newFonts, int[] pos) {
		return getRuns().setFonts(newFonts, pos);

	}

	/**
	 * compare this structure to this structure. Checks only value comparison!
	 * 
	 * @param value
	 *          structure to compare this to
	 */
	public boolean equals(TextFormat value) {
		// Flags are compared first; interline spacing is not compared.
		if (flags != value.flags)
			return false;
		if (runs == value.runs)
			return true;
		if (runs == null || value.runs == null)
			return false; // one has runs and other one doesn't
		return runs.equals(value.runs);
	}

	/**
	 * compare value with that of this object.
	 * 
	 * @param value
	 *          another object to compare with this.
	 * @return true if all the values of the this object are same as that of this
	 *         object.
	 */
	@Override
	public boolean equals(ValueComparable value) {
		return equals((TextFormat) value);
	}

	/**
	 * compare value with that of this object.
	 * 
	 * @param object
	 *          another object to compare with this.
	 * @param context
	 *          Restores links from this object to others that have been
	 *          previously copied
	 * @return true if object equal.
	 */
	@Override
	public boolean equals(ValueComparable object, CopyContext context) {
		return equals((TextFormat) object);
	}

	/**
	 * release memory and clean this up
	 */
	@Override
	public void clear() {
		if (runs != null) {
			runs.clear();
			runs = null;
		}
	}

	/**
	 * is object empty
	 * 
	 * @return true if no Fonts have been specified
	 */
	@Override
	public boolean isEmpty() {
		return (runs == null || runs.isEmpty());
	}

	/**
	 * get the number of Fonts associated with this string
	 * 
	 * @return number of Fonts associated with this string
	 */
	public int getNumFonts() {
		return (runs != null ? runs.getNumFonts() : 0);
	}

	/**
	 * get the Fonts
	 * 
	 * @param index
	 *          the font index
	 * @return font in specified position
	 */
	public Font getFont(int index) {
		return getRuns().getFont(index);
	}

	/**
	 * get the Font position
	 * 
	 * @param index
	 *          the font index
	 * @return position of the font given the index
	 */
	public int getFontPos(int index) {
		return getRuns().getFontPos(index);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * map a stored horizontal alignment code to an alignment value
	 * 
	 * @param nAlignment
	 *          the stored alignment code
	 * @return the alignment value
	 */
	public static int fixHorzAlignment(int nAlignment) {
		switch (nAlignment) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			// Stored code 4 maps to value 5; unknown codes give 1.
			return 5;
		default:
			return 1;
		}
	}

	/**
	 * map an alignment value back to a stored horizontal alignment code
	 * 
	 * @param nAlignment
	 *          the alignment value
	 * @return the stored alignment code
	 */
	public static int unfixHorzAlignment(int nAlignment) {
		switch (nAlignment) {
		case 0:
		case 1:
		// Several values collapse to one code, so fix(unfix(x)) need not return x. For example, 0
		// and 4 both become code 1, which fixes back to 1.
		case 4:
			return 1;
		case 2:
		case 6:
			return 2;
		case 3:
			return 3;
		case 5:
			return 4;
		default:
			return 1;
		}
	}

	/**
	 * map a stored vertical alignment code to an alignment value
	 */
	public static int fixVertAlignment(int nAlignment) {
		// Stored codes 1..4 map to values 0..3; anything else gives 0.
		switch (nAlignment) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * map an alignment value back to a stored vertical alignment code
	 */	
	public static int unfixVertAlignment(int nAlignment) {
		switch (nAlignment) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		default:
			return 1;
		}
	}
}
