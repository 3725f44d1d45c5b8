/*
 * Parses a compact date or time pattern into a sequence of integer tokens and records which token
 * kinds occur. A token's low byte selects one bit in the flag mask, while bits 0x4000 and 0x8000
 * mark date and time tokens respectively. A pattern must contain one of those kinds and not both.
 * Instances order first by descending token count and then token by token, ignoring the date and
 * time bits.
 */
package sheet.core;

public class FormatPattern extends ComparableObject
{
	private static final int FLAG_DATE = 0x4000;		//	Marks tokens which belong to a date format.
	private static final int FLAG_TIME = 0x8000;		//	Marks tokens which belong to a time format.

	/**
	 * The low byte is the shift amount; for example, 0x800A gives 1 << 10 = 1024.
	 */
	public static int getBitFlags(int token) { return 1 << (token & 0xFF); }

	private final int m_flags;								//	One bit per kind of token present.
	private final int [] m_tokens;							//	The parsed tokens.
	private final int m_nLength;							//	The number of tokens.
	private final boolean m_bTimeFormatting;
	private final boolean m_bDateFormatting;
	private final short m_formatIndex;

	public FormatPattern(final String format, short formatIndex) { this(format, formatIndex, false); }

	public FormatPattern(final String format, short formatIndex, final boolean bLetterDate)
	{
		m_formatIndex = formatIndex;

		// One slot per input character is always enough, because every token consumes at least one
		// character.
		m_tokens = new int[format.length()];
		int nLength = 0;
		int token;
		int flags = 0;
		boolean bDateTime = false;
		boolean bTime = false;
		TinyParser parser = new TinyParser(format);
		// Spaces between tokens are skipped and produce no token.
		while (!parser.skipSpaces().atEnd())
		{
			token = 0;
			// Single characters are tried before the bracketed names; none of them is '[', so the
			// bracket forms are still reached. With bLetterDate set, '/' gets the same token as
			// '.', without the date flag.
			if (parser.matchChar('/'))
				token = bLetterDate ? 0x0008 : 0x4006;
			else if (parser.matchChar(':'))
				token = 0x800A;
			else if (parser.matchChar('M'))
				token = 0x0200;
			else if (parser.matchChar('D'))
				token = 0x0100;
			else if (parser.matchChar('Y'))
				token = 0x0300;
			else if (parser.matchChar('E'))
				token = 0x0500;
			else if (parser.matchChar('G'))
				token = 0x4002;
			else if (parser.matchChar('h'))
				token = 0x0600;
			else if (parser.matchChar('m'))
				token = 0x0700;
			else if (parser.matchChar('s'))
				token = 0x0800;
			else if (parser.matchChar(','))
				token = 0x0007;
			else if (parser.matchChar('.'))
				token = 0x0008;
			else if (parser.matchString("[YYYY]"))
				token = 0x0400;
			else if (parser.matchString("[Month]"))
				token = 0x4001;
			else if (parser.matchString("[M]"))
				token = 0x4003;
			else if (parser.matchString("[D]"))
				token = 0x4004;
			else if (parser.matchString("[Y]"))
				token = 0x4005;
			else if (parser.matchString("[am/pm]"))
				token = 0x8009;
			else if (parser.matchString("[h]"))
				token = 0x800B;
			else if (parser.matchString("[m]"))
				token = 0x800C;
			else if (parser.matchString("[s]"))
				token = 0x800D;
			else if (parser.matchString("[MH]"))
				token = 0x400E;
			else if (parser.matchString("[DH]"))
				token = 0x400F;
			else if (parser.matchString("[YH]"))
				token = 0x4010;

			// Any unrecognized character stops parsing with an AssertionError.
			if (token == 0)
				throw new AssertionError();

			m_tokens[nLength++] = token;
			flags |= getBitFlags(token);
			bTime |= (token & FLAG_TIME) != 0;
			bDateTime |= ((token & FLAG_DATE) != 0);
		}
		m_nLength = nLength;
		m_flags = flags;
		m_bTimeFormatting = bTime;
		m_bDateFormatting = bDateTime;
		// Exactly one of date or time must be present, so a neutral-only pattern such as "." and a
		// mixed one such as "h:m/D" both fail.
		if (!(m_bTimeFormatting ^ m_bDateFormatting))
			throw new AssertionError();
	}

	private static class TinyParser
	{
		TinyParser skipSpaces() { while ((m_nPos < m_text.length()) && (m_text.charAt(m_nPos) == ' ')) ++m_nPos; return this; }
		boolean matchString(final String text) { return m_text.startsWith(text, m_nPos) ? (m_nPos += text.length()) != 0 : false; }
		boolean matchChar(char c) { return (m_nPos < m_text.length()) && (m_text.charAt(m_nPos) == c) ? ++m_nPos != 0 : false; }
		boolean atEnd() { return m_nPos >= m_text.length(); }

		TinyParser(final String text) { m_text = text; m_nPos = 0; }
		private final String m_text;
		private int m_nPos;
	}

	@Override
	public int compare(final ValueComparable obj)
	{
		final FormatPattern nc = (FormatPattern)obj;
		// Longer patterns sort first: this with 5 tokens against one with 3 gives 3 - 5 = -2.
		int ret = nc.m_nLength - m_nLength;

		for (int i = 0; (ret == 0) && (i < m_nLength); i++)
			ret = (m_tokens[i] & 0x3FFF) - (nc.m_tokens[i] & 0x3FFF);
		return ret;
	}

	public int getBitFlags() { return m_flags; }
	public int getLength() { return m_nLength; }
	public int getToken(int pos) { return m_tokens[pos]; }
	public boolean isTimeFormat() { return m_bTimeFormatting; }
	public boolean isDateFormat() { return m_bDateFormatting; }
	public short getFormatIndex() { return m_formatIndex; }
}
