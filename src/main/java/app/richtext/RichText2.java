package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

import java.util.Vector;

/**
 * <p>
 * Represents text with multiple fonts and alignment
 * 
 *
 */
public class RichText2 extends CopyableBase {
	/**
	 * the character buffer
	 */
	private MutableText charBuffer;

	/**
	 * the style
	 */
	private TextFormat style;

	/**
	 * the views created for this text
	 */
	private Vector views;

	/**
	 * Constructor
	 *
	 */
	public RichText2() {
	}

	/**
	 * Constructor by copy
	 *
	 * @param copied
	 *          RichText to copy
	 * @param context
	 *          CopyContext
	 */
	protected RichText2(RichText2 copied, CopyContext context) {
		super(copied, context);
	}

	/**
	 * return the style (the font runs and alignments)
	 * 
	 * @return the style (the font runs and alignments)
	 */
	public TextFormat getStyle() {
		// Created on first use, so a getter never returns null, but reading a property of an empty
		// text allocates a format that isEmpty still treats as empty while it has no runs.
		if (style == null)
			style = new TextFormat();
		return style;
	}

	/**
	 * set the font runs of the style
	 * 
	 * @param runs
	 *          the font runs
	 */
	public void setRuns(FontRuns runs) {
		getStyle().setRuns(runs);
	}

	/**
	 * return the font runs of the style
	 * 
	 * @return the font runs of the style
	 */
	public FontRuns getRuns() {
		return getStyle().getRuns();
	}

	/**
	 * set the character buffer
	 * 
	 * @param text
	 *          the new character buffer
	 */
	public void setCharBuffer(MutableText text) {
		charBuffer = text;
		// Bit 1 tells every view that the characters changed; the other setters use 2, 4, 8, 16,
		// 32, 64, 128 and 256 so views can tell which property moved.
		setDirty(1);
	}

	/**
	 * return the MutableText
	 * 
	 * @return MutableText
	 */
	public MutableText getCharBuffer() {
		if (charBuffer == null)
			charBuffer = new MutableText();
		return charBuffer;
	}

	/**
	 * get the text
	 * 
	 * @return the text
	 */
	public String getText() {
		return getCharBuffer().toString();
	}

	/**
	 * init the character buffer with the text given
	 * 
	 * @param text
	 *          text to copy from
	 * @return true if there is a change in the character buffer
	 */
	private boolean replaceText(String text) {
		// treat null as empty text
		if (text == null)
			text = "";

		// Skips the init and the dirty notice when the content is unchanged, so the return value
		// reports a real change only.
		if (!getCharBuffer().equals(text)) {
			getCharBuffer().init(text);
			setDirty(1);
			return true;
		}
		return false;
	}

	/**
	 * init the character buffer with the text given
	 * 
	 * @param text
	 *          text to copy from
	 * @return true if there is a change in the character buffer
	 */
	private boolean replaceTextBuffer(MutableText text) {
		boolean ret = false;
		MutableText mine = getCharBuffer();

		if (text == null) {
			// A null source clears the buffer only if it holds characters, so an already empty
			// buffer is reported as unchanged.
			if (mine.m_nLength != 0) {
				mine.init("");
				ret = true;
			}
		}
		else {
			if (!mine.equals(text)) {
				mine.init(text);
				ret = true;
			}
		}

		if (ret)
			setDirty(1);

		return ret;
	}

	/**
	 * init the character buffer with the text given. clear the style
	 * 
	 * @param newText
	 *          new Character Buffer
	 * @return true if there is a change in the character buffer
	 */
	public boolean setText(String newText) {
		// A null string counts as length 0 when compared with the current buffer length.
		int nLength = (newText != null) ? newText.length() : 0;

		// The first font is kept when there is only one run, or when the new text has the same
		// length as the old; otherwise the style falls back to the default font. An empty object
		// always falls back.
		if (!isEmpty() && (getNumFonts() == 1
				|| (getCharBuffer() != null && nLength == getCharBuffer().m_nLength))) {
			return setText(newText, getFont(0));
		}
		else
			return setText(newText, (Font) null);
	}

	/**
	 * init the character buffer with the text given. clear the style
	 * 
	 * @param text
	 *          new Character Buffer
	 * @return true if there is a change in the character buffer
	 */
	public boolean setText(MutableText text) {
		// Same rule as the String overload, with a null buffer counting as length 0.
		int nLength = (text != null) ? text.m_nLength : 0;

		if (!isEmpty() && (getNumFonts() == 1
				|| (getCharBuffer() != null && nLength == getCharBuffer().m_nLength))) {
			return setText(text, getFont(0));
		}
		else
			return setText(text, (Font) null);
	}

	/**
	 * init the character buffer with the text given. init the style with the Font
	 * given
	 * 
	 * @param newText
	 *          new Character Buffer
	 * @param font
	 *          the font
	 * @return true if there is a change in the character buffer
	 */
	public boolean setText(String newText, Font font) {
		// Text is replaced before the font so both changes notify views, and the result is true if
		// either one changed.
		boolean bChanged = replaceText(newText);
		if (setFont(font))
			bChanged = true;
		return bChanged;
	}

	/**
	 * init the character buffer with the text given. init the style with the Font
	 * given
	 * 
	 * @param text
	 *          new Character Buffer
	 * @param font
	 *          the font
	 * @return true if there is a change in the character buffer
	 */
	public boolean setText(MutableText text, Font font) {
		boolean bChanged = replaceTextBuffer(text);
		if (setFont(font))
			bChanged = true;
		return bChanged;
	}

	/**
	 * init the character buffer with the text given. init the style with the
	 * Fonts given
	 * 
	 * @param text
	 *          new Character Buffer
	 * @param fonts
	 *          the fonts
	 * @param pos
	 *          the start position of each font
	 * @return true if there is a change in the character buffer
	 */
	public boolean setText(String text, Font[] fonts, int[] pos) {
		// The fonts and positions are applied as given; positions are not checked against the new
		// text length here.
		boolean bChanged = replaceText(text);
		if (setFonts(fonts, pos))
			bChanged = true;
		return bChanged;
	}

	/**
	 * get the horizontal alignment
	 * 
	 * @return the horizontal alignment value
	 */
	public int getHorizontalAlignment() {
		return getStyle().getHorizontalAlignment();
	}

	/**
	 * set horz alignment
	 * 
	 * @param nAlign
	 *          the horizontal alignment value
	 */
	public void setHorizontalAlignment(int nAlign) {
		if (getStyle().setHorizontalAlignment(nAlign))
			setDirty(2);
	}

	/**
	 * get the vertical alignment
	 * 
	 * @return the vertical alignment value
	 */
	public int getVerticalAlignment() {
		return getStyle().getVerticalAlignment();
	}

	/**
	 * set vert alignment
	 * 
	 * @param nAlign
	 *          the vertical alignment value
	 */
	public void setVerticalAlignment(int nAlign) {
		if (getStyle().setVerticalAlignment(nAlign))
			setDirty(4);
	}

	/**
	 * get the text rotation
	 * 
	 * @return the text rotation in degrees
	 */
	public int getOrientationValue() {
		return getStyle().getOrientationValue();
	}

	/**
	 * set the text rotation
	 * 
	 * @param orientationDegrees
	 *          the text rotation in degrees
	 */
	public void setOrientationValue(int orientationDegrees) {
		if (getStyle().setOrientationValue(orientationDegrees))
			setDirty(8);
	}

	/**
	 * get the orientation type
	 * 
	 * @return 0 horizontal, 1 vertical, 2 rotated +90, 3 rotated -90, 4 other
	 */
	public int getOrientationType() {
		return getStyle().getOrientationType();
	}

	/**
	 * true adjust to top line. (versus middle)
	 */
	public boolean isTopLineAdjustment() {
		return getStyle().isTopLineAdjustment();
	}

	/**
	 * true adjust to top line. (versus middle)
	 */
	public void setTopLineAdjustment(boolean bVal) {
		if (getStyle().setTopLineAdjustment(bVal))
			setDirty(64);
	}

	/**
	 * if show ellipses when truncate
	 */
	public boolean isEllipses() {
		return getStyle().isEllipses();
	}

	/**
	 * if show ellipses when truncate
	 */
	public void setEllipses(boolean bEllipses) {
		if (getStyle().setEllipses(bEllipses))
			setDirty(256);
	}

	/**
	 * set the orientation to be one of the valid types
	 * 
	 * @param orientationType
	 *          0 horizontal, 1 vertical, 2 rotated +90, 3 rotated -90
	 */
	public void setOrientationType(int orientationType) {
		if (getStyle().setOrientationType(orientationType))
			setDirty(8);
	}

	/**
	 * set the word wrap option.
	 * 
	 * @param value
	 *          true for word wrap
	 */
	public void setWordWrap(boolean value) {
		if (getStyle().setWordWrap(value))
			setDirty(16);
	}

	/**
	 * get the word wrap option.
	 * 
	 * @return the word wrap option.
	 */
	public boolean isWordWrap() {
		return getStyle().isWordWrap();
	}

	/**
	 * set the character wrap option.
	 * 
	 * @param value
	 *          true for character wrap
	 */
	public void setCharacterWrap(boolean value) {
		if (getStyle().setCharacterWrap(value))
			setDirty(16);
	}

	/**
	 * get the character wrap option.
	 * 
	 * @return the character wrap option.
	 */
	public boolean isCharacterWrap() {
		return getStyle().isCharacterWrap();
	}

	/**
	 * find the index of the font run covering the given position
	 * 
	 * @param pos
	 *          character offset to search for
	 * @return index of font associated with position
	 */
	int findFontIndex(int pos) {
		return getStyle().findFontIndex(pos);
	}

	/**
	 * set a single font for the whole string
	 * 
	 * @param font
	 *          the font to use
	 */
	public boolean setFont(Font font) {
		if (getStyle().setFont(font)) {
			setDirty(32);
			return true;
		}
		return false;
	}

	/**
	 * Set a Font run in or over the current Font setting.
	 * 
	 * @param newFont
	 *          new font.
	 * @param startPos
	 *          start position in text
	 * @param len
	 *          range of the text to set
	 */
	public boolean setFont(Font newFont, int startPos, int len) {
		// The current text length bounds the range, so runs starting at or past the end are
		// dropped.
		if (getStyle().setFont(newFont, startPos, len, getText().length())) {
			setDirty(32);
			return true;
		}
		return false;
	}

	/**
	 * Set all the Font runs of the text.
	 * 
	 * @param newFonts
	 *          new Fonts.
	 * @param pos
	 *          start position of each font in text
	 */
	public boolean setFonts(Font[] newFonts, int[] pos) {
		if (getStyle().setFonts(newFonts, pos)) {
			setDirty(32);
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
		return getStyle().getReadingOrder();
	}

	/**
	 * Set the reading order, which decides whether the text is drawn from left or
	 * right.
	 * 
	 * @param order
	 *          the reading order value
	 */
	public boolean setReadingOrder(int order) {
		if (getStyle().setReadingOrder(order)) {
			setDirty(128);
			return true;
		}
		return false;
	}

	/**
	 * Compare the character buffer with the given text
	 * 
	 * @param value
	 *          another object to compare with this
	 * @return true if the character buffer is the same as value.
	 */
	public boolean equals(MutableText value) {
		// Reference equality also covers both buffers being null; a null and an empty buffer are
		// not equal here.
		return (charBuffer == value || (charBuffer != null && value != null && charBuffer
				.equals(value)));
	}

	/**
	 * Compare the style with the given style
	 * 
	 * @param value
	 *          another object to compare with this
	 * @return true if the style is the same as value.
	 */
	public boolean equals(TextFormat value) {
		TextFormat mine = (style != null) ? style : new TextFormat();
		TextFormat other = (value != null) ? value : new TextFormat();
		return (mine == other || mine.equals(other));
	}

	/**
	 * Compare value with that of this object. The charBuffer and style should
	 * both be tested
	 * 
	 * @param value
	 *          another object to compare with this
	 * @return true if all the values of the this object are same as
	 *         RichText.value.
	 */
	public boolean equals(RichText2 value) {
		// Compares fields directly rather than through the lazy getters, so a null buffer and a
		// freshly created empty one differ.
		return (equals(value.charBuffer) && equals(value.style));
	}

	/**
	 * Compare value with that of this object.
	 * 
	 * @param value
	 *          another object to compare with this.
	 * @return true if all the values of the this object are same as RichText
	 */
	@Override
	public boolean equals(ValueComparable value) {
		// Throws ClassCastException if the value is not a RichText2.
		return equals((RichText2) value);
	}

	/**
	 * Compare value with that of this object.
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
		return equals((RichText2) object);
	}

	/**
	 * Compare value with that of this object. The charBuffer should be tested
	 * 
	 * @param value
	 *          another object to compare with this
	 * @return <0 if this < obj; =0 if this == obj; >0 if this > obj
	 */
	public int compare(MutableText value) {
		return getCharBuffer().compare(value);
	}

	/**
	 * Compare value with that of this object. The charBuffer should be tested
	 * 
	 * @param value
	 *          another object to compare with this
	 * @return <0 if this < obj; =0 if this == obj; >0 if this > obj
	 */
	public int compare(RichText2 value) {
		// Ordering uses only the characters; styles are ignored, so compare can return 0 while
		// equals returns false.
		return compare(value.getCharBuffer());
	}

	/**
	 * Compare this object with the passed object
	 * 
	 * @param object
	 *          the object for comparison
	 * @return <0 if this < obj; =0 if this == obj; >0 if this > obj
	 */
	@Override
	public int compare(ValueComparable object) {
		return compare((RichText2) object);
	}

	/**
	 * compare this object to the passed object
	 * 
	 * @param object
	 *          the object for comparison.
	 * @param context
	 *          Restores links from this object to others that have been
	 *          previously copied.
	 * @return <0 if this < obj; =0 if this == obj; >0 if this > obj
	 */
	@Override
	public int compare(ValueComparable object, CopyContext context) {
		return compare((RichText2) object);
	}

	/**
	 * release memory and clean this up
	 */
	@Override
	public void clear() {
		// Fields are set to null after clearing, so later getters create new empty instances.
		if (charBuffer != null) {
			charBuffer.clear();
			charBuffer = null;
		}
		if (style != null) {
			style.clear();
			style = null;
		}
	}

	/**
	 * Create a new instance of the object for cloning
	 */
	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new RichText2(this, context);
	}

	/**
	 * Copy object.
	 * 
	 * @param object
	 *          the object whose value is to be copied to this one.
	 * @param context
	 *          Restores links from this object to others that have been
	 *          previously copied.
	 */
	@Override
	public void copy(ValueComparable object, CopyContext context) {
		RichText2 value = ((RichText2) object);

		// The views list is not copied; a copy starts with no views attached.
		charBuffer = (MutableText) ObjectCopier.clone(value.charBuffer, context);
		style = (TextFormat) ObjectCopier.clone(value.style, context);

		super.copy(object, context);
	}

	/**
	 * is object empty
	 * 
	 * @return true if null string and no fonts have been specified
	 */
	@Override
	public boolean isEmpty() {
		// Empty only when both the text has no characters and no font runs exist; alignment flags
		// are not considered.
		return (charBuffer == null || charBuffer.m_nLength < 1)
				&& (style == null || style.isEmpty());
	}

	/**
	 * Create a view and add it to the views list.
	 * 
	 * @return new TextLayout
	 */
	public TextLayout createView() {
		// The new engine is registered so later setDirty calls reach it.
		TextLayout newWorkSpace = new TextLayout(this, null, null);

		if (views == null)
			views = new Vector();
		views.addElement(newWorkSpace);

		return newWorkSpace;
	}

	/**
	 * Get view from list
	 * 
	 * @param index
	 *          get the view at this index
	 * @return view, or null if the index is out of range
	 */
	private TextLayout getView(int index) {
		return (views != null && index >= 0 && index < views.size()) ? (TextLayout) views
				.elementAt(index)
				: null;
	}

	/**
	 * Add a view to text
	 * 
	 * @param workspace
	 *          the view to add; a new one is created if null
	 * @return index of the view in the list
	 */
	public int addView(TextLayout workspace) {
		// When no view is given a new one is created and appended, so the last index is its index.
		if (workspace == null)
			createView();
		else {
			// An already registered view returns its existing index, so a view is never listed
			// twice.
			if (views == null)
				views = new Vector();
			else
				for (int i = 0; i < views.size(); i++)
					if (getView(i) == workspace)
						return i;
			views.addElement(workspace);
		}
		return views.size() - 1;
	}

	/**
	 * set the dirty flag in all the views attached to this text.
	 * 
	 * @param dirtyFlag
	 *          the dirty bits to set
	 */
	public void setDirty(int dirtyFlag) {
		// Dirty bits go to every registered view; with no views this does nothing.
		if (views != null)
			for (int i = 0; i < views.size(); i++)
				getView(i).setDirty(dirtyFlag);
	}

	/**
	 * get the number of Fonts associated with this string
	 * 
	 * @return number of Fonts associated with this string
	 */
	public int getNumFonts() {
		return getStyle().getNumFonts();
	}

	/**
	 * get the Fonts
	 * 
	 * @param index
	 *          the font index
	 * @return font in specified position
	 */
	public Font getFont(int index) {
		return getStyle().getFont(index);
	}

	/**
	 * get the Font position
	 * 
	 * @param index
	 *          the font index
	 * @return position of the font given the index
	 */
	public int getFontPos(int index) {
		return getStyle().getFontPos(index);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
