package sheet.core;

/**
 * Scanner over a run of chars with their parse weights from a collation weight table. Positions
 * (m_nNext, m_nLength) index m_chars directly, so a parser may work on a part of a shared array.
 * The weight array holds zeros past the end, so reading one weight past the end yields 0.
 * The clip methods step past what they match and leave the position unchanged when they fail.
 */
public class StringParser
{
	public char[] m_chars;
	public short[] m_weights;
	/** Position of the next char to read. */
	public int m_nNext;
	/** Position just past the last char. */
	public int m_nLength;
	public final CollationWeightTable m_wt;
	public int m_nInt;
	public double m_nDouble;
	public boolean m_bFoundDecimal;
	public boolean m_bFoundThousands;
	public boolean m_bFoundExponent;
	/** Link in the free lists of SharedContext. */
	public StringParser m_next;
	/** True when m_chars is owned by this parser, so it may be kept for reuse. */
	public boolean m_bOwnsChars;
	private int m_nStart;

	public StringParser(SharedContext ctx)
	{
		// Prefers the context's table; otherwise the table is looked up for ctx, which may be
		// null.
		m_wt = ctx != null && ctx.getWeightTable() != null ? ctx.getWeightTable() : CollationWeightTable.getWeightTable(ctx);
		init("");
	}

	public StringParser(SharedContext ctx, MutableText text)
	{
		this(ctx);
		init(text);
	}

	public StringParser(SharedContext ctx, String text)
	{
		this(ctx);
		init(text);
	}

	public void init(String s)
	{
		// null is taken as empty text.
		char[] chars = s == null ? new char[0] : s.toCharArray();
		setRange(chars, 0, chars.length);
		m_bOwnsChars = true;
	}

	public void init(char[] chars, int nBegin, int nCount)
	{
		setRange(chars, nBegin, nCount);
		// The chars belong to the caller, so they must not be kept for reuse.
		m_bOwnsChars = false;
	}

	public void init(MutableText text)
	{
		if (text == null)
			init("");
		else
			init(text.m_chars, 0, text.m_nLength);
	}

	public void init(CollationKey key)
	{
		// Shares the key's chars, which this parser does not own.
		init(key.m_chars, 0, key.m_chars.length);
	}

	private void setRange(char[] chars, int nBegin, int nCount)
	{
		m_chars = chars;
		m_nStart = nBegin;
		m_nNext = nBegin;
		// Clipped to the array, so an nCount beyond its end is harmless.
		m_nLength = Math.min(nBegin + nCount, chars.length);
		// Reused when big enough; sized two slots beyond the end, and those slots hold 0.
		if (m_weights == null || m_weights.length < m_nLength + 2)
			m_weights = new short[m_nLength + 2];
		// Weights are indexed by absolute position; slots before nBegin stay unused.
		for (int i = nBegin; i < m_nLength; i++)
			m_weights[i] = m_wt.getParseWeight(chars[i]);
		// Clears stale weights left by an earlier, longer text.
		for (int i = m_nLength; i < m_weights.length; i++)
			m_weights[i] = 0;
	}

	public void copy(StringParser other)
	{
		m_chars = other.m_chars;
		// Weights are cloned but chars are shared, so the copy must not own them.
		m_weights = other.m_weights.clone();
		m_nStart = other.m_nStart;
		m_nNext = other.m_nNext;
		m_nLength = other.m_nLength;
		m_nInt = other.m_nInt;
		m_nDouble = other.m_nDouble;
		m_bFoundDecimal = other.m_bFoundDecimal;
		m_bFoundThousands = other.m_bFoundThousands;
		m_bFoundExponent = other.m_bFoundExponent;
		m_bOwnsChars = false;
	}

	public void clear()
	{
		init("");
	}

	public void restart()
	{
		// Goes back to the start of the range, not to position 0.
		m_nNext = m_nStart;
	}

	public final boolean atEnd()
	{
		return m_nNext >= m_nLength;
	}

	public final int getNrCharsLeft()
	{
		// Gives 0 rather than a negative count once the position has run past the end.
		return m_nNext < m_nLength ? m_nLength - m_nNext : 0;
	}

	public final void advance()
	{
		// Not bounded; reading past the end yields 0 and atEnd stays true.
		m_nNext++;
	}

	public final void backup()
	{
		m_nNext--;
	}

	public final void skip(int n)
	{
		m_nNext += n;
	}

	private boolean inRange(int n)
	{
		// Positions below m_nStart count as out of range, so negative offsets cannot read before
		// the range.
		return n >= m_nStart && n < m_nLength;
	}

	public final short getNextWeight()
	{
		int n = m_nNext++;
		// Advances even past the end, so a backup after a 0 weight returns to the last position.
		return inRange(n) ? m_weights[n] : 0;
	}

	public final short getNextWeightWithoutAdvance()
	{
		return inRange(m_nNext) ? m_weights[m_nNext] : 0;
	}

	public final short getWeightFromOffset(int nOffset)
	{
		int n = m_nNext + nOffset;
		return inRange(n) ? m_weights[n] : 0;
	}

	public final char getNextChar()
	{
		int n = m_nNext++;
		return inRange(n) ? m_chars[n] : 0;
	}

	public final char getNextCharWithoutAdvance()
	{
		return inRange(m_nNext) ? m_chars[m_nNext] : 0;
	}

	public final char getCharFromOffset(int nOffset)
	{
		int n = m_nNext + nOffset;
		return inRange(n) ? m_chars[n] : 0;
	}

	public static boolean isSpace(char ch)
	{
		// Ordinary space, no-break space and ideographic space.
		return ch == ' ' || ch == '\u00A0' || ch == '\u3000';
	}

	/** A char that starts a cell entry when typed: anything printable. */
	public static boolean isCellChar(char ch)
	{
		// Excludes the C0 controls, DEL and the C1 range U+0080 to U+009F.
		return ch >= ' ' && ch != '\u007F' && !Character.isISOControl(ch);
	}

	public final boolean isWhiteSpaceAtOffset(int nOffset)
	{
		int n = m_nNext + nOffset;
		// Character.isWhitespace rejects the no-break space U+00A0, so isSpace is tried as well.
		return inRange(n) && Character.isWhitespace(m_chars[n]) || inRange(n) && isSpace(m_chars[n]);
	}

	public final void clipSpaces()
	{
		while (inRange(m_nNext) && isSpace(m_chars[m_nNext]))
			m_nNext++;
	}

	public final void clipWhiteSpace()
	{
		while (isWhiteSpaceAtOffset(0))
			m_nNext++;
	}

	public final boolean clipChar(short nWeight)
	{
		if (inRange(m_nNext) && m_weights[m_nNext] == nWeight)
		{
			m_nNext++;
			return true;
		}
		return false;
	}

	public final boolean clipChar(CollationElement ce)
	{
		return clipChar(ce.m_nWeight);
	}

	private boolean matchWeights(short[] weights, int nCount)
	{
		// Fails without moving when fewer chars are left than the pattern has.
		if (weights == null || nCount > m_nLength - m_nNext)
			return false;
		for (int i = 0; i < nCount; i++)
			if (m_weights[m_nNext + i] != weights[i])
				return false;
		m_nNext += nCount;
		return true;
	}

	/**
	 * Matches the key starting nOffset chars from the current position (-1 includes the char just
	 * read) and steps past it.
	 */
	public final boolean clipString(CollationKey key, int nOffset)
	{
		if (key == null || key.m_weights == null || key.m_weights.length == 0)
			return false;
		int nSave = m_nNext;
		m_nNext += nOffset;
		// An offset that lands before m_nStart fails, and the position is restored.
		if (m_nNext >= m_nStart && matchWeights(key.m_weights, key.m_weights.length))
			return true;
		m_nNext = nSave;
		return false;
	}

	public final boolean clipString(CollationKey key)
	{
		return clipString(key, 0);
	}

	public final boolean clipToken(CollationKey key)
	{
		return clipString(key, 0);
	}

	public final boolean clipToken(short[] weights)
	{
		// Null or empty weights never match, so no empty token is consumed.
		return weights != null && weights.length > 0 && matchWeights(weights, weights.length);
	}

	public final boolean clipToken(String s)
	{
		// The token is converted to parse weights on every call.
		return s != null && s.length() > 0 && clipToken(m_wt.getParseWeights(s.toCharArray()));
	}

	/** True when the rest of the text, spaces aside, is the token; otherwise nothing is consumed. */
	public final boolean equalsToken(CollationKey key)
	{
		int nSave = m_nNext;
		// Leading spaces are consumed only when the whole match succeeds.
		clipSpaces();
		if (clipString(key, 0))
		{
			clipSpaces();
			if (atEnd())
				return true;
		}
		m_nNext = nSave;
		return false;
	}

	public final boolean clipDigits()
	{
		int nSave = m_nNext;
		while (inRange(m_nNext) && m_wt.isDigit(m_weights[m_nNext]))
			m_nNext++;
		return m_nNext > nSave;
	}

	private boolean clipIntDigits(int nMin, int nMax, boolean bSign)
	{
		int nSave = m_nNext;
		boolean bNegative = false;
		if (bSign)
		{
			// Signs are matched by a weight equal to the char code of '-' or '+'.
			if (clipChar((short) '-'))
				bNegative = true;
			else
				clipChar((short) '+');
		}
		int nDigitStart = m_nNext;
		long n = 0;
		while (inRange(m_nNext) && m_wt.isDigit(m_weights[m_nNext]))
		{
			// The digit value is the weight minus '0', so digit weights are taken to be their
			// ASCII codes.
			n = n * 10 + (m_weights[m_nNext] - '0');
			// Allows one above Integer.MAX_VALUE so that "-2147483648" parses; "2147483648" then
			// fails the range check.
			if (n > (long) Integer.MAX_VALUE + 1)
			{
				m_nNext = nSave;
				return false;
			}
			m_nNext++;
		}
		// A sign without digits fails and gives the sign back.
		if (m_nNext == nDigitStart)
		{
			m_nNext = nSave;
			return false;
		}
		if (bNegative)
			n = -n;
		// Out of range restores the position: clipInt(1, 12) on "13" consumes nothing.
		if (n < nMin || n > nMax)
		{
			m_nNext = nSave;
			return false;
		}
		m_nInt = (int) n;
		return true;
	}

	public final boolean clipInt()
	{
		return clipIntDigits(Integer.MIN_VALUE, Integer.MAX_VALUE, true);
	}

	public final boolean clipInt(int nMin, int nMax)
	{
		return clipIntDigits(nMin, nMax, true);
	}

	public final boolean clipIntWithoutSign(int nMin, int nMax)
	{
		return clipIntDigits(nMin, nMax, false);
	}

	public final boolean clipDouble(short nDecimalWeight)
	{
		// A thousands weight of -1 turns grouping off.
		return clipDouble((short) -1, nDecimalWeight, false);
	}

	public final boolean clipDouble(CollationElement decimalSeparator)
	{
		return clipDouble((short) -1, decimalSeparator.m_nWeight, false);
	}

	public final boolean clipDouble(CollationElement thousandsSeparator, CollationElement decimalSeparator)
	{
		return clipDouble(thousandsSeparator.m_nWeight, decimalSeparator.m_nWeight, false);
	}

	/**
	 * Reads an unsigned number: digits with optional thousands separators, an optional decimal part
	 * and an optional exponent. With bStrictThousands each separator must be followed by exactly
	 * three digits. Sets m_nDouble and the m_bFound flags.
	 */
	public final boolean clipDouble(short nThousandsWeight, short nDecimalWeight, boolean bStrictThousands)
	{
		int nSave = m_nNext;
		m_bFoundDecimal = false;
		m_bFoundThousands = false;
		m_bFoundExponent = false;
		StringBuilder sb = new StringBuilder();
		int nDigits = 0;
		// Stays -1 until the first separator, then counts the digits of the current group.
		int nGroup = -1;
		while (inRange(m_nNext))
		{
			// A thousands separator counts only between digits: "1,,2" stops at the first comma.
			short w = m_weights[m_nNext];
			if (m_wt.isDigit(w))
			{
				// The weight is appended as a char, so Double.parseDouble sees it as an ASCII
				// digit.
				sb.append((char) w);
				nDigits++;
				if (nGroup >= 0)
					nGroup++;
				m_nNext++;
			}
			else if (nThousandsWeight >= 0 && w == nThousandsWeight && nDigits > 0
					&& inRange(m_nNext + 1) && m_wt.isDigit(m_weights[m_nNext + 1]))
			{
				// With strict grouping, "1,234,567" passes and "1,23,456" fails at the second
				// separator.
				if (bStrictThousands && nGroup >= 0 && nGroup != 3)
				{
					m_nNext = nSave;
					return false;
				}
				m_bFoundThousands = true;
				nGroup = 0;
				m_nNext++;
			}
			else
				break;
		}
		// Checks the last group too: "12,34" fails and "12,345" passes.
		if (bStrictThousands && nGroup >= 0 && nGroup != 3)
		{
			m_nNext = nSave;
			return false;
		}
		if (inRange(m_nNext) && m_weights[m_nNext] == nDecimalWeight)
		{
			int nDecimalPos = m_nNext++;
			int nFraction = 0;
			sb.append('.');
			while (inRange(m_nNext) && m_wt.isDigit(m_weights[m_nNext]))
			{
				sb.append((char) m_weights[m_nNext++]);
				nFraction++;
			}
			// A lone decimal separator with no digits on either side is not consumed.
			if (nDigits == 0 && nFraction == 0)
				m_nNext = nDecimalPos;
			else
				m_bFoundDecimal = true;
			nDigits += nFraction;
		}
		if (nDigits == 0)
		{
			m_nNext = nSave;
			return false;
		}
		// Only a capital 'E' weight starts an exponent.
		if (inRange(m_nNext) && m_weights[m_nNext] == 'E')
		{
			int nExpPos = m_nNext++;
			StringBuilder exp = new StringBuilder("E");
			if (inRange(m_nNext) && (m_weights[m_nNext] == '+' || m_weights[m_nNext] == '-'))
				exp.append((char) m_weights[m_nNext++]);
			int nExpDigits = 0;
			while (inRange(m_nNext) && m_wt.isDigit(m_weights[m_nNext]))
			{
				exp.append((char) m_weights[m_nNext++]);
				nExpDigits++;
			}
			// In "2E+" the mantissa stands and "E+" is left unread.
			if (nExpDigits == 0)
				m_nNext = nExpPos;
			else
			{
				m_bFoundExponent = true;
				sb.append(exp);
			}
		}
		try
		{
			m_nDouble = Double.parseDouble(sb.toString());
		}
		catch (NumberFormatException e)
		{
			m_nNext = nSave;
			return false;
		}
		// An overflow such as "1E999" parses to infinity and is rejected.
		if (Double.isInfinite(m_nDouble))
		{
			m_nNext = nSave;
			return false;
		}
		return true;
	}

	/** Reads the 13 chars and the closing '=' written by MutableText.appendBase32Encoded. */
	public final boolean clipBase32EncodedDouble()
	{
		// Reads raw chars, not weights; at least 14 chars must be left.
		if (m_nLength - m_nNext < 14 || m_chars[m_nNext + 13] != '=')
			return false;
		long l = 0;
		for (int i = 0; i < 13; i++)
		{
			char ch = m_chars[m_nNext + i];
			int n;
			// Letters A to Z give 0 to 25 and digits 2 to 7 give 26 to 31, five bits each.
			if (ch >= 'A' && ch <= 'Z')
				n = ch - 'A';
			else if (ch >= '2' && ch <= '7')
				n = ch - '2' + 26;
			else
				return false;
			// 13 chars make 65 bits, so the top bit of the first char is shifted out of the long.
			l = (l << 5) | n;
		}
		m_nDouble = Double.longBitsToDouble(l);
		// Steps past the 13 chars and the '='.
		m_nNext += 14;
		return true;
	}

	/** Position of the first char of this weight at or after the current one, or -1. */
	public final int findChar(short nWeight)
	{
		// Returns an absolute index into m_chars, not an offset from m_nNext.
		for (int i = m_nNext; i < m_nLength; i++)
			if (m_weights[i] == nWeight)
				return i;
		return -1;
	}

	/** The char at an absolute position. */
	public final char getChar(int nIndex)
	{
		// Not range-checked; nIndex must be a valid index of m_chars.
		return m_chars[nIndex];
	}

	/** True when the rest of both texts has the same chars, case aside; false for null. */
	public final boolean equalsSafeIgnoreCase(StringParser other)
	{
		if (other == null || other.m_chars == null || m_chars == null)
			return false;
		int n = getNrCharsLeft();
		if (n != other.getNrCharsLeft())
			return false;
		for (int i = 0; i < n; i++)
		{
			char a = m_chars[m_nNext + i], b = other.m_chars[other.m_nNext + i];
			// Both case mappings are tried, since some chars map to the same letter only one way.
			if (a != b && Character.toUpperCase(a) != Character.toUpperCase(b)
					&& Character.toLowerCase(a) != Character.toLowerCase(b))
				return false;
		}
		return true;
	}

	public final String getString()
	{
		// Always the whole range, whatever the current position.
		return new String(m_chars, m_nStart, m_nLength - m_nStart);
	}

	public final String getString(int nStart, int nCount)
	{
		return new String(m_chars, nStart, nCount);
	}

	public String toString()
	{
		return getString();
	}
}
