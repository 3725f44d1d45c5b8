package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/**
 * <p>
 * Contains the information of multiple fonts for rich text
 * associated with a data range.
 * 
 * 
 */
public class FontRuns extends CopyableBase {
	/** default font for application */
	static public Font s_fntDefault =
		new Font((SharedContext) null, "SansSerif", 200, false, false);

	/** array of font runs defining different fonts and the start position of each */
	private FontRun runs[];

	public FontRuns() { }

	/**
	 * FontRuns
	 *
	 * copy constructor
	 *
	 * @param   font        FontRuns to copy
	 * @param   context     maintains context of copied objects.
	 */
	protected FontRuns(FontRuns font, CopyContext context) {
		super(font, context);
	}

	/**
	 * FontRuns
	 *
	 * construct with given array of runs
	 *
	 * @param   initRuns    font runs for this text
	 */
	public FontRuns(FontRun[] initRuns) {
		runs = initRuns;
	}

	/**
	 * newInstance
	 *
	 * Create a new instance of the object for cloning
	 */
	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new FontRuns(this, context);
	}

	/**
	 * copy
	 *
	 * copy the font runs into this from the FontRuns passed in
	 *
	 */
	public void copy(FontRuns val) {
		copy(val, null);
	}

	/**
	 * copy
	 *
	 * copy the font runs into this from the FontRuns passed in
	 *
	 * @param   val         FontRuns to retrieve the runs from
	 * @param   context     maintains context of copied objects.
	 */
	@Override
	public void copy(ValueComparable val, CopyContext context) {
		FontRuns fontVal = (FontRuns) val;

		runs = (FontRun[]) ObjectCopier.clone(fontVal.runs, context);
	}

	/**
	 * find the index of the font run covering the given position
	 * 
	 * @param pos
	 *          character offset to search for
	 * @return index of font associated with position
	 */
	public int findFontForPos(int pos) {
		int i;

		// Runs are kept sorted by start position; returns the last run starting at or before pos.
		// With runs {0, 5, 9}: pos 6 gives 1, pos 12 gives 2, and a pos before the first start
		// gives -1. Throws if runs is null.
		for (i = 0; i < runs.length; i++)
			if (runs[i].m_iPos > pos)
				return i - 1;
		return runs.length - 1;
	}

	/**
	 * remove the run in specified index.
	 * 
	 * @param index
	 *          index of run to remove.
	 */
	private void removeRun(int index) {
		FontRun tempRuns[];

		// drop the references of the removed run
		runs[index].m_font = null;
		// The array shrinks by one. Removing index 1 from runs of length 4 copies 0 before the gap
		// and 2..3 into 1..2.
		runs[index] = null;

		// make a smaller array
		tempRuns = new FontRun[runs.length - 1];

		// copy before the hole
		if (index > 0)
			System.arraycopy(runs, 0, tempRuns, 0, index);
		// copy after the hole
		index++;
		if (index < runs.length)
			System.arraycopy(runs, index, tempRuns, index - 1, runs.length - index);

		runs = tempRuns;
	}

	/**
	 * insert a new run
	 * 
	 * @param index
	 *          index of run to insert.
	 */
	private void insertRun(int index, Font newFont, int newPos) {
		FontRun tempRuns[];

		// make a larger array
		tempRuns = new FontRun[runs.length + 1];

		// copy before the hole
		if (index > 0)
			System.arraycopy(runs, 0, tempRuns, 0, index);
		// make the run to be inserted
		tempRuns[index] = new FontRun();
		tempRuns[index].m_font = newFont;
		tempRuns[index].m_iPos = newPos;
		// copy after the hole
		index++;
		// Runs from index-1 onward shift one slot up. Inserting at 1 into length 3 copies old 1..2
		// into new 2..3.
		if (index < tempRuns.length)
			System.arraycopy(runs, index - 1, tempRuns, index, tempRuns.length - index);

		runs = tempRuns;
	}

	/**
	 * match the font run given index with given Font. If not already a reference
	 * match, replace the Font with the new Font if still equal
	 * 
	 * @param index
	 *          index of run to check.
	 * @param newFont
	 *          Font to match
	 * @return true if equal
	 */
	private boolean matchFont(int index, Font newFont) {
		// quick identity check
		if (runs[index].m_font == newFont) {
			return true;
		}
		// compare contents
		boolean bEqual = newFont.equals(runs[index].m_font);

		// An equal font replaces the stored one so runs share one instance, which makes later
		// identity checks succeed.
		if (bEqual) { // share the same instance
			runs[index].m_font = newFont;
		}
		return bEqual;
	}

	/**
	 * set a single Font for the whole string
	 * 
	 * @param newFont
	 *          the Font to use
	 */
	public boolean setFont(Font newFont) {
		// A null font means the shared default font.
		if (newFont == null) {
			newFont = s_fntDefault;
		}

		// There is no change when a single run at 0 already holds an equal font.
		if (runs != null && runs.length == 1 && runs[0].m_iPos == 0
				&& matchFont(0, newFont))
			return false;

		if (runs != null && runs.length != 0) {
			// get rid of all but 1st run
			for (int i = runs.length - 1; i > 0; i--)
				removeRun(i);
		}
		else {
			runs = new FontRun[1];
			runs[0] = new FontRun();
		}
		runs[0].m_font = newFont;
		runs[0].m_iPos = 0;
		return true;
	}

	/**
	 * add a new Font ON THE END
	 * 
	 * @param newFont
	 *          the Font to use
	 */
	public void addFont(Font newFont, int newPos) {
		insertRun(runs.length, newFont, newPos);
	}

	/**
	 * set the given Font at one position. The previous Font continues after that
	 * position.
	 * 
	 * @param newFont
	 *          new Font.
	 * @param newPos
	 *          position to set
	 * @param nLength
	 *          length of the character buffer
	 * @param bShift
	 *          whether to shift positions beyond range by 1
	 * @return boolean if there was a change
	 */
	private boolean clear(Font newFont, int newPos, int nLength, boolean bShift) {
		int i;
		Font fntOldFont;

		if (newFont == null) {
			newFont = s_fntDefault;
		}

		if (runs != null && runs.length != 0) {

			// search for the run covering this position
			i = findFontForPos(newPos);
			// keep the old font for the text after this position
			fntOldFont = getFont(i);

			// if we have a match with that run, there is nothing to do
			if (matchFont(i, newFont)) {
				// shift the stuff past this run
				if (bShift)
					for (i++; i < runs.length; i++)
						runs[i].m_iPos++;
				return false;
			}

			// determine if we need to make a new run here for this font
			if (runs[i].m_iPos != newPos) {
				i++;
				insertRun(i, newFont, newPos);
			}
			else
				// same position, so just replace the font
				runs[i].m_font = newFont;

			// shift the runs after this position
			if (bShift)
				for (int j = findFontForPos(newPos) + 1; j < runs.length; j++)
					runs[j].m_iPos++;
			newPos++;

			// make a new run for the old font past this position
			i++;
			// Reinserts the previous font after the changed character unless a run already starts
			// there.
			if (i >= runs.length || runs[i].m_iPos != newPos) {
				insertRun(i, fntOldFont, newPos);
			}

			// drop runs that repeat the previous font or start at or after the end of text
			for (i = runs.length - 1; i > 0; i--)
				if ((runs[i].m_font.equals(runs[i - 1].m_font))
						|| runs[i].m_iPos >= nLength)
					removeRun(i);
		}
		else {
			runs = new FontRun[1];
			runs[0] = new FontRun();
			runs[0].m_font = newFont;
			runs[0].m_iPos = 0;
		}

		return true;
	}

	/**
	 * set a new Font for the given extent while preserving previous Font
	 * after that extent.
	 * 
	 * @param newFont
	 *          new Font.
	 * @param newPos
	 *          start position in text
	 * @param nLen
	 *          range of the text to set
	 * @param nLength
	 *          length of RichText character buffer
	 * @param bShift
	 *          shift positions after each set position by one
	 * @return true if there was a change
	 */
	public boolean setFont(Font newFont, int newPos, int nLen, int nLength,
			boolean bShift) {
		int iPos = newPos;
		boolean bChanged = false;
		// Applies one character at a time, from newPos to newPos+nLen-1; a zero or negative nLen
		// changes nothing.
		while (iPos < newPos + nLen) {
			if (clear(newFont, iPos, nLength, bShift))
				bChanged = true;
			if (iPos >= newPos)
				iPos++;
		}
		return bChanged;
	}

	/**
	 * set a new Font for the given extent while preserving previous Font
	 * after that extent.
	 * 
	 * @param newFont
	 *          new Font.
	 * @param newPos
	 *          start position in text
	 * @param nLen
	 *          range of the text to set
	 * @param nLength
	 *          length of RichText character buffer
	 */
	public boolean setFont(Font newFont, int newPos, int nLen, int nLength) {
		return setFont(newFont, newPos, nLen, nLength, false);
	}

	/**
	 * set the complete Fonts associated with the character buffer.
	 * 
	 * @param newFonts
	 *          Font array to use.
	 * @param pos
	 *          integer array of positions associated with each Font. Must be
	 *          equal to font array length in size.
	 */
	public boolean setFonts(Font[] newFonts, int[] pos) {
		int i;

		// When the run count matches, runs are updated in place and the result reports whether any
		// font or position differed. Both arrays must be at least that long.
		if (runs != null && newFonts.length == runs.length) {
			boolean bChanged = false;
			for (i = 0; i < newFonts.length; i++) {
				Font fNewFont = newFonts[i];

				// compare each position and font checking for change
				if (!matchFont(i, fNewFont) || runs[i].m_iPos != pos[i]) {
					runs[i].m_font = fNewFont;
					runs[i].m_iPos = pos[i];
					bChanged = true;
				}
			}
			// the Fonts and positions are untouched if no change
			return bChanged;
		}
		else { // different sizes: replace with new runs

			// With a different count, all old runs are discarded and rebuilt; pos must be at least
			// as long as newFonts.
			clear();

			runs = new FontRun[newFonts.length];

			for (i = 0; i < runs.length; i++) {
				runs[i] = new FontRun();
				runs[i].m_font = newFonts[i];
				runs[i].m_iPos = pos[i];
			}
		}
		return true;
	}

	/**
	 * compare passed value
	 *
	 * @param val     value to compare with this.
	 *
	 * @return true if no difference.
	 */
	public boolean equals(FontRuns val) {
		if (val == null)
			return false;
		// Two null run arrays are equal, but a null array and an empty one are not.
		if (runs == null)
			return (val.runs == null);
		else if (val.runs == null)
			return false;
		if (runs.length != val.runs.length)
			return false;
		for (int i = 0; i < runs.length; i++)
			if (!runs[i].equals(val.runs[i]))
				return false;
		return true;
	}

	/**
	 * compare passed value
	 * 
	 * @param val
	 *          value to compare with this
	 * 
	 * @return true if no difference between value and this FontRuns
	 */
	@Override
	public boolean equals(ValueComparable val) {
		return equals((FontRuns) val);
	}

	/**
	 * equals
	 * 
	 * compare object to current
	 * 
	 * @param object
	 *          the object to compare
	 * @param context
	 *          the link context
	 *
	 * @return true if the objects are equal
	 */
	@Override
	public boolean equals(ValueComparable object, CopyContext context) {
		return equals((FontRuns) object);
	}

	/**
	 * release memory and clean this up
	 */
	@Override
	public void clear() {
		if (runs != null) {
			for (int i = 0; i < runs.length; i++) {
				runs[i].m_font = null;
				runs[i] = null;
			}
			runs = null;
		}
	}

	/**
	 * is object empty
	 * 
	 * @return true if no fonts have been specified
	 */
	@Override
	public boolean isEmpty() {
		return (runs == null || runs.length < 1);
	}

	/**
	 * get the number of Fonts associated with this string
	 * 
	 * @return number of Fonts associated with this string
	 */
	public int getNumFonts() {
		return (runs != null ? runs.length : 0);
	}

	/**
	 * get the Fonts
	 * 
	 * @param index
	 *          the font index
	 * @return font in specified position
	 */
	public Font getFont(int index) {
		return runs[index].m_font;
	}

	/**
	 * set the Fonts
	 * 
	 * @param index
	 *          the font index
	 * @param newFont
	 *          new Font for position
	 */
	public void setFont(int index, Font newFont) {
		runs[index].m_font = newFont;
	}

	/**
	 * get the Font position
	 * 
	 * @param index
	 *          the font index
	 * @return position of the font given the index
	 */
	public int getFontPos(int index) {
		return runs[index].m_iPos;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * remove the runs that are same as the previous one
	 */
	public void cleanup() {
		// Throws if runs is null; fonts must not be null.
		for (int i = runs.length - 1; i > 0; i--)
			if (runs[i].m_font.equals(runs[i - 1].m_font))
				removeRun(i);
	}

}
