/*
 * Holds a formatted value's text together with side positions that must stay in step with it: the
 * fill insertion point, the General-number span and the recorded padding spaces. Every insertion
 * or replacement has to be followed by adjustIndexes so that these positions keep pointing at the
 * same characters; insertFillChar and shrinkGeneralFormattedString do this themselves.
 * addSpaceChar only records a position, and getBufferWithSpaces returns a copy with the spaces
 * inserted.
 */
package sheet.core;

//	Text buffer for a formatted value. Besides the text it tracks the fill character position, the positions of padding
//	space characters and the span of a number rendered in the General format.

public class FormatBuffer extends MutableText
{
	public int m_nGeneralStart;
	public int m_nGeneralEnd;
	public int m_iColor;
	public boolean m_bIsColorIndex;
	public int m_nGeneralPrecision;
	public boolean m_bIsGeneral;
	public double m_nGeneralValue;
	public char m_cFillChar;
	public int m_nFillPos;
	public DoubleFormatter m_doubleToDigits;
	public MutableText m_buf;
	public boolean m_bAllYearsYYYY;
	public int m_nSpaceChars;
	public CharPosition [] m_spaceChars;

	@Override
	public void copy(final ValueComparable source, final CopyContext context)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ResettableCopyable newInstance(final CopyContext context)
	{
		throw new UnsupportedOperationException();
	}

	public void addSpaceChar(char cChar,int nPos)
	{
		// Capacity grows 0, 1, 3, 7 and so on, and new slots are pre-filled with CharPosition
		// objects so entries can be overwritten in place after resetFormat zeroes the count.
		int nCap = (m_spaceChars != null) ? m_spaceChars.length : 0;
		if (m_nSpaceChars == nCap)
		{
			int nNewCap = nCap * 2 + 1;
			CharPosition [] newSpaceChars = new CharPosition[nNewCap];
			if (nCap > 0)
				System.arraycopy(m_spaceChars,0,newSpaceChars,0,nCap);
			for (int i = nCap; i < nNewCap; i++)
				newSpaceChars[i] = new CharPosition();
			m_spaceChars = newSpaceChars;
		}
		m_spaceChars[m_nSpaceChars].m_nPos = nPos;
		m_spaceChars[m_nSpaceChars++].m_cChar = cChar;
	}

	public void addSpaceChar(final CollationElement element,int nPos)
	{
		int nCap = (m_spaceChars != null) ? m_spaceChars.length : 0;
		if (m_nSpaceChars == nCap)
		{
			int nNewCap = nCap * 2 + 1;
			CharPosition [] newSpaceChars = new CharPosition[nNewCap];
			if (nCap > 0)
				System.arraycopy(m_spaceChars,0,newSpaceChars,0,nCap);
			for (int i = nCap; i < nNewCap; i++)
				newSpaceChars[i] = new CharPosition();
			m_spaceChars = newSpaceChars;
		}
		m_spaceChars[m_nSpaceChars].m_nPos = nPos;
		m_spaceChars[m_nSpaceChars++].m_cChar = element.m_ch;
	}

	/**
	 * A position equal to nPos moves too, so text inserted at nPos ends up in front of whatever
	 * was tracked there.
	 */
	public void adjustIndexes(int nPos, int nDelta)
	{
		for (int i = 0; i < m_nSpaceChars; i++)
			if (m_spaceChars[i].m_nPos >= nPos)
				m_spaceChars[i].m_nPos += nDelta;
		if (m_nGeneralStart >= nPos)
			m_nGeneralStart += nDelta;
		if (m_nGeneralEnd >= nPos)
			m_nGeneralEnd += nDelta;
		if (m_nFillPos >= nPos)
			m_nFillPos += nDelta;
	}

	public void insertFillChar(int nLength)
	{
		insert(m_cFillChar,m_nFillPos,nLength);
		// The fill position itself equals nPos, so it ends up just after the inserted run.
		adjustIndexes(m_nFillPos,nLength);
	}

	public void resetFormat()
	{
		m_cFillChar = '\0';
		m_bIsGeneral = false;
		m_bIsColorIndex = false;
		// Only the count is reset; the CharPosition array stays allocated for reuse.
		m_nSpaceChars = 0;
		this.clear();
	}

	public void setAllYearsYYYY() { m_bAllYearsYYYY = true; }

	//	Re-renders the General-formatted number with less precision until it becomes shorter; returns false if it can't.
	public boolean shrinkGeneralFormattedString()
	{
		int nLength = this.m_nLength;
		while (m_nGeneralPrecision > 0)
		{
			// Each pass tries one digit of precision fewer, down to 0; if no pass gives shorter
			// text, the method returns false.
			m_nGeneralPrecision--;
			if (m_doubleToDigits == null)
			{
				m_buf = new MutableText();
				m_doubleToDigits = new DoubleFormatter();
			}
			this.m_buf.clear();
			this.m_doubleToDigits.doubleToDigits(m_nGeneralValue,m_nGeneralPrecision,-1,14,true,0);
			this.m_doubleToDigits.append(this.m_buf, LocaleUtils.getBasicLocaleInfo(null, LocaleUtils.getDefault()).m_ctDecimalSeparator);
			// i is the number of characters the new rendering saves; for example, a 12-character
			// span re-rendered as 10 characters gives i = 2.
			int i = m_nGeneralEnd - m_nGeneralStart - this.m_buf.m_nLength;
			if (i > 0)
			{
				this.replace(this.m_buf.m_chars,0,this.m_buf.m_nLength,m_nGeneralStart,m_nGeneralEnd - m_nGeneralStart);
				// Tracked positions from the old span end onward move left by i.
				this.adjustIndexes(m_nGeneralEnd,-i);
				return true;
			}
		}
		return false;
	}

	public MutableText getBufferWithSpaces()
	{
		MutableText buf = new MutableText(this);
		if (m_spaceChars != null)
			for (int i = m_nSpaceChars; i-- > 0; /* */ )
				if (m_spaceChars[i].m_cChar != '\0')
					buf.insert(' ',m_spaceChars[i].m_nPos);
		return buf;
	}
}
