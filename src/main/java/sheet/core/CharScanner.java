package sheet.core;

import java.text.Normalizer;

/**
 * Reads a text char by char converted between the single-byte (half-width) and double-byte
 * (full-width) forms of ASCII and katakana: mode 1 gives half-width forms, mode 2 full-width
 * forms. A voiced katakana becomes two half-width chars, and a half-width katakana followed by a
 * voicing mark becomes one full-width char. After the end getNextChar returns (char) 0.
 */
public class CharScanner
{
	public static final short TO_HALF_WIDTH = 1;
	public static final short TO_FULL_WIDTH = 2;

	/** Half-width katakana and punctuation U+FF61..U+FF9F and their full-width forms. */
	private static final String FULL_FORMS =
		"\u3002\u300C\u300D\u3001\u30FB\u30F2\u30A1\u30A3\u30A5\u30A7\u30A9\u30E3\u30E5\u30E7\u30C3"
		+ "\u30FC\u30A2\u30A4\u30A6\u30A8\u30AA\u30AB\u30AD\u30AF\u30B1\u30B3\u30B5\u30B7\u30B9\u30BB"
		+ "\u30BD\u30BF\u30C1\u30C4\u30C6\u30C8\u30CA\u30CB\u30CC\u30CD\u30CE\u30CF\u30D2\u30D5\u30D8"
		+ "\u30DB\u30DE\u30DF\u30E0\u30E1\u30E2\u30E4\u30E6\u30E8\u30E9\u30EA\u30EB\u30EC\u30ED\u30EF"
		+ "\u30F3\u309B\u309C";
	private static final char HALF_FIRST = '\uFF61';

	private String converted;
	private int position;

	public CharScanner(MutableText text, short mode)
	{
		// A null text scans as empty, and the first getNextChar returns (char) 0.
		this(text == null ? "" : text.toString(), mode);
	}

	public CharScanner(String text, short mode)
	{
		// The whole text is converted up front. Any mode other than TO_FULL_WIDTH gives half-width
		// forms.
		converted = mode == TO_FULL_WIDTH ? toFullWidth(text) : toHalfWidth(text);
		position = 0;
	}

	public char getNextChar()
	{
		return position < converted.length() ? converted.charAt(position++) : '\0';
	}

	public void clear()
	{
		converted = "";
		position = 0;
	}

	private static String toHalfWidth(String s)
	{
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Full-width ASCII sits 0xFEE0 above ASCII: U+FF21 becomes 'A' (U+0041).
			if (c >= '\uFF01' && c <= '\uFF5E')
				out.append((char) (c - 0xFEE0));
			else if (c == '\u3000')
				out.append(' ');
			else
			{
				// A full form at index k maps back to HALF_FIRST + k, so index 0 gives U+FF61.
				int k = FULL_FORMS.indexOf(c);
				if (k >= 0)
					out.append((char) (HALF_FIRST + k));
				else if (c >= '\u30A1' && c <= '\u30F4')
				{
					// a voiced katakana: its base form followed by the half-width voicing mark
					String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
					// NFD splits a voiced katakana into base and combining mark. Only a two-char
					// result whose base has a half-width form is split.
					int base = d.length() == 2 ? FULL_FORMS.indexOf(d.charAt(0)) : -1;
					// Combining U+3099 becomes the half-width mark U+FF9E, and U+309A becomes
					// U+FF9F.
					if (base >= 0 && (d.charAt(1) == '\u3099' || d.charAt(1) == '\u309A'))
					{
						out.append((char) (HALF_FIRST + base));
						out.append(d.charAt(1) == '\u3099' ? '\uFF9E' : '\uFF9F');
					}
					else
						out.append(c);
				}
				else
					out.append(c);
			}
		}
		return out.toString();
	}

	private static String toFullWidth(String s)
	{
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Printable ASCII except space moves up by 0xFEE0; space becomes U+3000.
			if (c >= '!' && c <= '~')
				out.append((char) (c + 0xFEE0));
			else if (c == ' ')
				out.append('\u3000');
			else if (c >= HALF_FIRST && c <= '\uFF9F')
			{
				// FULL_FORMS has one entry for each of the 63 chars U+FF61 to U+FF9F, so this
				// index stays in range.
				char full = FULL_FORMS.charAt(c - HALF_FIRST);
				char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
				// A voicing mark is never combined with a mark that follows it.
				if ((next == '\uFF9E' || next == '\uFF9F') && c != '\uFF9E' && c != '\uFF9F')
				{
					// combine with the voicing mark when such a character exists
					String combined = Normalizer.normalize(
						"" + full + (next == '\uFF9E' ? '\u3099' : '\u309A'), Normalizer.Form.NFC);
					// NFC gives one char only where a precomposed voiced form exists. Otherwise
					// the base is written alone and the mark is converted on its own turn.
					if (combined.length() == 1)
					{
						out.append(combined);
						// Skips the voicing mark just combined.
						i++;
						continue;
					}
				}
				out.append(full);
			}
			else
				out.append(c);
		}
		return out.toString();
	}
}
