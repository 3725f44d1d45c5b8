/*
 * Parses one section of a number format into a list of typed tokens, writes that list back as
 * format text, and shows a cell value through it. parseFormat reads characters through a
 * StringParser, comparing their weights with FormatSymbols and the locale settings, and fills the
 * tokens together with the public condition and color fields. resolveMinutes then turns some m
 * runs into minutes, and finishParse sets state, hasDate, hasTime and the comma scaling.
 * formatNumber picks a path (text, General, date and time, scientific, fraction or plain decimal)
 * from state and the token kinds; the number paths share emitNumber and appendCommon. parseFormat
 * resets only the token list, so percentCount and the color and condition fields keep earlier
 * values unless clear runs first.
 */
package sheet.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * One section of a number format: its condition, color and the tokens that show a value.
 *
 * state tells the kind of the section: 0 General, 1 number, 2 currency, 3 date, 4 time, 5 percent,
 * 6 fraction, 7 scientific, 8 text, 9 not given. operator indexes the comparison operators of
 * FormatSymbols (0 "<=", 1 ">=", 2 "<>", 3 "<", 4 "=", 5 ">"), 6 means always and 7 not given.
 */
public class FormatSpec
{
	public short state;
	public short operator;
	/**
	 * Value that matchesCondition compares the cell number with; parseBracket sets it from a
	 * bracketed condition, and clear sets it to 0.
	 */
	public double operand;
	public boolean hasDate;
	public boolean hasTime;
	/**
	 * colorIndex 0 to 7 indexes a named color in FormatSymbols.m_colors; 8 means a numbered color,
	 * whose number 1 to 56 is held in colorNumber.
	 */
	public boolean hasColor;
	public int colorIndex;
	public int colorNumber;
	/**
	 * Set when a '(' is read as a literal, whether escaped or bare.
	 */
	public boolean hasOpenParen;

	// token kinds
	private static final int LITERAL = 0;
	private static final int DIGIT = 1;			// ch is '0', '#' or '?'
	private static final int DECIMAL = 2;
	private static final int PERCENT = 3;
	private static final int EXPONENT = 4;		// ch is '+' or '-'
	private static final int SLASH = 5;
	private static final int TEXT = 6;
	private static final int FILL = 7;
	private static final int SKIP = 8;
	private static final int GENERAL = 9;
	private static final int YEAR = 10;
	private static final int MONTH = 11;
	private static final int DAY = 12;
	private static final int HOUR = 13;
	private static final int MINUTE = 14;
	private static final int SECOND = 15;
	private static final int AMPM = 16;			// ch is 'A' (AM/PM) or 'P' (A/P); count 1 when lower case
	private static final int ELAPSED_HOUR = 17;
	private static final int ELAPSED_MINUTE = 18;
	private static final int ELAPSED_SECOND = 19;
	private static final int SUBSECOND = 20;
	private static final int THOUSANDS = 21;
	private static final int CURRENCY = 22;		// text in [$...]

	/**
	 * One parsed element of the section: kind is one of the constants above, ch holds a
	 * placeholder, sign, fill or skip char, count holds a run length, and text holds literal or
	 * currency text.
	 */
	private static final class Token
	{
		final int kind;
		/**
		 * ch and count are not final because the parser raises a SUBSECOND count in place while it
		 * reads the zeros after "s.".
		 */
		char ch;
		int count;
		String text;

		Token(int kind, char ch, int count, String text)
		{
			this.kind = kind;
			this.ch = ch;
			this.count = count;
			this.text = text;
		}

		/**
		 * copyFrom uses this so that two specs never share a token whose count could later change.
		 */
		Token copy()
		{
			return new Token(kind, ch, count, text);
		}

		/**
		 * Compares every field, and treats two null texts as equal.
		 */
		boolean same(Token t)
		{
			return kind == t.kind && ch == t.ch && count == t.count
				&& (text == null ? t.text == null : text.equals(t.text));
		}
	}

	private ArrayList<Token> tokens = new ArrayList<Token>();
	/**
	 * Number of '%' tokens; scaled multiplies the value by 100 once for each.
	 */
	private int percentCount;
	/**
	 * Thousands separators after the last digit placeholder; scaled divides by 1000 once for each.
	 */
	private int scaleCommas;
	/**
	 * True when some thousands separator sits among the digits, which makes emitNumber insert
	 * group separators.
	 */
	private boolean grouping;
	/**
	 * Set only by a bracketed condition, so appendFormat writes a condition back only when one was
	 * read from the text.
	 */
	private boolean explicitCondition;

	/**
	 * Starts with state 9 and operator 7, the not-given codes.
	 */
	public FormatSpec()
	{
		clear();
	}

	public void clear()
	{
		state = 9;
		operator = 7;
		operand = 0;
		hasDate = hasTime = hasColor = hasOpenParen = false;
		colorIndex = colorNumber = 0;
		tokens.clear();
		percentCount = scaleCommas = 0;
		grouping = false;
		explicitCondition = false;
	}

	/**
	 * Compares only the condition, the color and the tokens; the other flags and counters are not
	 * looked at.
	 */
	public boolean sameAs(FormatSpec other)
	{
		if (state != other.state || operator != other.operator || operand != other.operand
				|| hasColor != other.hasColor || colorIndex != other.colorIndex
				|| colorNumber != other.colorNumber || tokens.size() != other.tokens.size())
			return false;
		for (int i = 0; i < tokens.size(); i++)
			if (!tokens.get(i).same(other.tokens.get(i)))
				return false;
		return true;
	}

	/**
	 * Gives this spec its own new token list with copied tokens, so later edits to either spec do
	 * not reach the other.
	 */
	public void copyFrom(FormatSpec other)
	{
		state = other.state;
		operator = other.operator;
		operand = other.operand;
		hasDate = other.hasDate;
		hasTime = other.hasTime;
		hasColor = other.hasColor;
		colorIndex = other.colorIndex;
		colorNumber = other.colorNumber;
		hasOpenParen = other.hasOpenParen;
		tokens = new ArrayList<Token>();
		for (Token t : other.tokens)
			tokens.add(t.copy());
		percentCount = other.percentCount;
		scaleCommas = other.scaleCommas;
		grouping = other.grouping;
		explicitCondition = other.explicitCondition;
	}

	/**
	 * Operator codes 6 (always) and 7 (not given) fall to the default and match any value. For
	 * example, operator 3 with operand 0 matches -2 but not 0. The number field is read whether or
	 * not the cell holds a number.
	 */
	public boolean matchesCondition(CellValue data)
	{
		double v = data.m_nNumber;
		switch (operator)
		{
		case 0: return v <= operand;
		case 1: return v >= operand;
		case 2: return v != operand;
		case 3: return v < operand;
		case 4: return v == operand;
		case 5: return v > operand;
		default: return true;
		}
	}

	//	parsing

	private void addLiteral(StringBuilder pending, String s)
	{
		// Literal characters collect in pending, so a run of them becomes a single LITERAL token.
		pending.append(s);
	}

	private void flushLiteral(StringBuilder pending)
	{
		// Does nothing when pending is empty, so no empty LITERAL token is ever added.
		if (pending.length() > 0)
		{
			tokens.add(new Token(LITERAL, '\0', 0, pending.toString()));
			pending.setLength(0);
		}
	}

	private void add(StringBuilder pending, int kind, char ch, int count, String text)
	{
		// Flushing first keeps the pending literal ahead of the new token in the list.
		flushLiteral(pending);
		tokens.add(new Token(kind, ch, count, text));
	}

	/**
	 * Consumes the run of characters that share the current weight and returns its length; for
	 * example "yyyy" gives 4.
	 */
	private static int countRepeat(StringParser p, short weight)
	{
		int n = 0;
		while (p.getWeightFromOffset(0) == weight)
		{
			p.advance();
			n++;
		}
		return n;
	}

	/**
	 * Matches the word ignoring case and consumes it only on a full match. A failed "AM/PM" try
	 * therefore leaves the parser on the 'A', ready for the "A/P" try.
	 */
	private static boolean clipWord(StringParser p, String word)
	{
		if (p.getNrCharsLeft() < word.length())
			return false;
		for (int i = 0; i < word.length(); i++)
			if (Character.toUpperCase(p.getCharFromOffset(i)) != Character.toUpperCase(word.charAt(i)))
				return false;
		p.skip(word.length());
		return true;
	}

	/**
	 * Reads one section up to the section separator or the end; the separator is left for the
	 * caller. Returns false for text that is not a valid format.
	 */
	public boolean parseFormat(SharedContext context, StringParser parser, NumberFormatSettings settings)
	{
		FormatSymbols fs = FormatSymbols.getFormatSymbols(context, settings);
		// The loop stops at this weight without consuming it, which leaves the separator for the
		// caller.
		short separator = fs.m_ctSeparator.m_nWeight;
		StringBuilder pending = new StringBuilder();
		// These flags steer how later characters are read: afterDecimal changes the meaning of a
		// second separator and of '0' in times, sawDigit gates thousands, exponent and slash, and
		// sawDateTime turns '.', '0', '/' and 'E' into time or date meanings.
		boolean inFraction = false;
		boolean afterDecimal = false;
		boolean sawDigit = false;
		boolean sawDateTime = false;
		tokens.clear();
		while (!parser.atEnd() && parser.getWeightFromOffset(0) != separator)
		{
			short w = parser.getWeightFromOffset(0);
			char ch = parser.getCharFromOffset(0);
			// A quoted run becomes literal text up to the closing quote; a string with no closing
			// quote makes the section invalid.
			if (w == fs.m_ctString.m_nWeight)
			{
				parser.advance();
				StringBuilder s = new StringBuilder();
				while (!parser.atEnd() && parser.getWeightFromOffset(0) != fs.m_ctString.m_nWeight)
					s.append(parser.getNextChar());
				if (parser.atEnd())
					return false;
				parser.advance();
				addLiteral(pending, s.toString());
			}
			else if (w == settings.m_ctUserEscape.m_nWeight || ch == '\\')
			{
				parser.advance();
				if (parser.atEnd())
					return false;
				char c = parser.getNextChar();
				if (c == '(')
					hasOpenParen = true;
				addLiteral(pending, String.valueOf(c));
			}
			else if (w == fs.m_ctSkip.m_nWeight)
			{
				parser.advance();
				if (parser.atEnd())
					return false;
				add(pending, SKIP, parser.getNextChar(), 0, null);
			}
			else if (w == fs.m_ctFill.m_nWeight)
			{
				parser.advance();
				if (parser.atEnd())
					return false;
				add(pending, FILL, parser.getNextChar(), 0, null);
			}
			else if (w == fs.m_ctLBracket.m_nWeight)
			{
				parser.advance();
				StringBuilder s = new StringBuilder();
				while (!parser.atEnd() && parser.getWeightFromOffset(0) != fs.m_ctRBracket.m_nWeight)
					s.append(parser.getNextChar());
				if (parser.atEnd())
					return false;
				parser.advance();
				if (!parseBracket(s.toString(), fs, pending))
					return false;
				if (!tokens.isEmpty())
				{
					int k = tokens.get(tokens.size()-1).kind;
					if (k == ELAPSED_HOUR || k == ELAPSED_MINUTE || k == ELAPSED_SECOND)
						sawDateTime = true;
				}
			}
			else if (parser.clipString(fs.m_stGeneral))
			{
				add(pending, GENERAL, '\0', 0, null);
			}
			else if (w == fs.m_ctText.m_nWeight)
			{
				parser.advance();
				add(pending, TEXT, '\0', 0, null);
			}
			else if (w == fs.m_ctDigit.m_nWeight || w == fs.m_ctDigitIfNeeded.m_nWeight || w == fs.m_ctDigitOrSpace.m_nWeight)
			{
				parser.advance();
				// Placeholders are stored as '0', '#' or '?' whatever their locale symbol, so the
				// formatting code only ever tests these three chars.
				char c = w == fs.m_ctDigit.m_nWeight ? '0' : w == fs.m_ctDigitIfNeeded.m_nWeight ? '#' : '?';
				if (sawDateTime && afterDecimal && c == '0')
				{
					// fractional seconds after "s."
					Token last = tokens.get(tokens.size()-1);
					// In "ss.000" the '.' opens a SUBSECOND with count 0, and each of the three
					// zeros raises it, ending at count 3.
					if (last.kind == SUBSECOND)
						last.count++;
					else
						add(pending, SUBSECOND, '\0', 1, null);
				}
				else
				{
					add(pending, DIGIT, c, 0, null);
					sawDigit = true;
				}
			}
			else if (w == settings.m_ctDecimalSeparator.m_nWeight)
			{
				parser.advance();
				// In a time section before any digit placeholder, the separator opens fractional
				// seconds. A second separator, or one after a fraction slash, becomes literal
				// text.
				if (sawDateTime && !sawDigit)
				{
					flushLiteral(pending);
					afterDecimal = true;
					add(pending, SUBSECOND, '\0', 0, null);
				}
				else if (afterDecimal || inFraction)
					addLiteral(pending, String.valueOf(ch));
				else
				{
					afterDecimal = true;
					add(pending, DECIMAL, '\0', 0, null);
				}
			}
			else if (w == settings.m_ctThousandsSeparator.m_nWeight && sawDigit)
			{
				parser.advance();
				add(pending, THOUSANDS, '\0', 0, null);
			}
			else if (w == fs.m_ctPercent.m_nWeight)
			{
				parser.advance();
				percentCount++;
				add(pending, PERCENT, '%', 0, null);
			}
			else if (w == fs.m_ctScientific.m_nWeight && sawDigit
					&& (parser.getWeightFromOffset(1) == '+' || parser.getWeightFromOffset(1) == '-'))
			{
				parser.advance();
				char sign = parser.getNextChar();
				add(pending, EXPONENT, sign, 0, null);
			}
			else if (w == fs.m_ctFraction.m_nWeight && sawDigit && !sawDateTime)
			{
				parser.advance();
				inFraction = true;
				add(pending, SLASH, '/', 0, null);
			}
			else if (w == fs.m_ctYear.m_nWeight || w == 'E' && sawDateTime)
			{
				add(pending, YEAR, '\0', countRepeat(parser, w), null);
				sawDateTime = true;
			}
			else if (w == fs.m_ctDay.m_nWeight)
			{
				add(pending, DAY, '\0', countRepeat(parser, w), null);
				sawDateTime = true;
			}
			else if (w == fs.m_ctHour.m_nWeight)
			{
				add(pending, HOUR, '\0', countRepeat(parser, w), null);
				sawDateTime = true;
			}
			else if (w == fs.m_ctMonth.m_nWeight)
			{
				add(pending, MONTH, '\0', countRepeat(parser, w), null);
				sawDateTime = true;
			}
			else if (w == fs.m_ctSecond.m_nWeight)
			{
				add(pending, SECOND, '\0', countRepeat(parser, w), null);
				sawDateTime = true;
			}
			else if ((ch == 'A' || ch == 'a') && clipWord(parser, "AM/PM"))
			{
				// ch 'A' marks the AM/PM form and 'P' the A/P form; count 1 records that the first
				// letter was lower case.
				add(pending, AMPM, 'A', ch == 'a' ? 1 : 0, null);
				sawDateTime = true;
			}
			else if ((ch == 'A' || ch == 'a') && clipWord(parser, "A/P"))
			{
				add(pending, AMPM, 'P', ch == 'a' ? 1 : 0, null);
				sawDateTime = true;
			}
			else
			{
				// Any other character becomes literal text.
				parser.advance();
				if (ch == '(')
					hasOpenParen = true;
				addLiteral(pending, String.valueOf(ch));
			}
		}
		flushLiteral(pending);
		// Minutes can only be resolved once the whole list exists, because the choice also depends
		// on the tokens after the m.
		resolveMinutes();
		return finishParse(settings);
	}

	/**
	 * Tries named colors, then a numbered color, then a condition, then a currency, then an
	 * elapsed-time unit. It returns false for empty or unknown bracket text.
	 */
	private boolean parseBracket(String s, FormatSymbols fs, StringBuilder pending)
	{
		if (s.length() == 0)
			return false;
		String upper = s.toUpperCase();
		for (int i = 0; i < 8; i++)
		{
			if (upper.equals(new String(fs.m_colors[i].m_chars).toUpperCase()))
			{
				hasColor = true;
				colorIndex = i;
				return true;
			}
		}
		// A numbered color is the m_colors[8] word followed by an integer; a number outside 1 to
		// 56, or text that is not a number, makes the section invalid.
		String colorWord = new String(fs.m_colors[8].m_chars).toUpperCase();
		if (upper.startsWith(colorWord) && upper.length() > colorWord.length())
		{
			try
			{
				int n = Integer.parseInt(upper.substring(colorWord.length()).trim());
				if (n < 1 || n > 56)
					return false;
				hasColor = true;
				colorIndex = 8;
				colorNumber = n;
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		char c0 = s.charAt(0);
		if (c0 == '<' || c0 == '>' || c0 == '=')
		{
			// The two-character operators come first, so "<=5" is not read as "<" with operand
			// "=5". The array index is the operator code, so "<=100" gives operator 0 and operand
			// 100.
			String[] ops = { "<=", ">=", "<>", "<", "=", ">" };
			for (int i = 0; i < ops.length; i++)
			{
				if (s.startsWith(ops[i]))
				{
					try
					{
						operand = Double.parseDouble(s.substring(ops[i].length()).trim());
					}
					catch (NumberFormatException e)
					{
						return false;
					}
					operator = (short) i;
					explicitCondition = true;
					return true;
				}
			}
			return false;
		}
		if (c0 == '$')
		{
			int dash = s.indexOf('-');
			// The symbol is the text after '$' up to the first '-', so "$abc-def" gives "abc". An
			// empty symbol adds no token but still counts as valid.
			String symbol = dash >= 0 ? s.substring(1, dash) : s.substring(1);
			if (symbol.length() > 0)
				add(pending, CURRENCY, '\0', 0, symbol);
			return true;
		}
		// Only a run of one repeated letter is an elapsed unit, and its length becomes the count;
		// "[hh]" gives ELAPSED_HOUR with count 2, while mixed letters are invalid.
		boolean allH = true, allM = true, allS = true;
		for (int i = 0; i < upper.length(); i++)
		{
			allH &= upper.charAt(i) == 'H';
			allM &= upper.charAt(i) == 'M';
			allS &= upper.charAt(i) == 'S';
		}
		if (allH)
			add(pending, ELAPSED_HOUR, '\0', s.length(), null);
		else if (allM)
			add(pending, ELAPSED_MINUTE, '\0', s.length(), null);
		else if (allS)
			add(pending, ELAPSED_SECOND, '\0', s.length(), null);
		else
			return false;
		return true;
	}

	/** An m right after an hour or right before a second means minutes. */
	private void resolveMinutes()
	{
		for (int i = 0; i < tokens.size(); i++)
		{
			Token t = tokens.get(i);
			if (t.kind != MONTH || t.count > 2)
				continue;
			boolean minute = false;
			for (int j = i - 1; j >= 0; j--)
			{
				int k = tokens.get(j).kind;
				if (k == LITERAL || k == SKIP)
					continue;
				minute = k == HOUR || k == ELAPSED_HOUR;
				break;
			}
			if (!minute)
			{
				for (int j = i + 1; j < tokens.size(); j++)
				{
					int k = tokens.get(j).kind;
					if (k == LITERAL || k == SKIP)
						continue;
					minute = k == SECOND || k == ELAPSED_SECOND;
					break;
				}
			}
			if (minute)
				tokens.set(i, new Token(MINUTE, '\0', t.count, null));
		}
	}

	private boolean finishParse(NumberFormatSettings settings)
	{
		// The first pass notes which kinds appear, and lastDigit records the index of the last
		// digit placeholder.
		boolean digits = false, date = false, time = false, text = false, general = false;
		boolean exponent = false, slash = false, currency = false;
		// A literal that holds the locale currency symbol, or '$', also marks the section as
		// currency; "$" is used when the settings give no symbol.
		String currencySymbol = settings.m_stCurrencySymbol != null
			? new String(settings.m_stCurrencySymbol.m_chars) : "$";
		int lastDigit = -1;
		for (int i = 0; i < tokens.size(); i++)
		{
			Token t = tokens.get(i);
			switch (t.kind)
			{
			case DIGIT: digits = true; lastDigit = i; break;
			case YEAR: case MONTH: case DAY: date = true; break;
			case HOUR: case MINUTE: case SECOND: case AMPM: case ELAPSED_HOUR:
			case ELAPSED_MINUTE: case ELAPSED_SECOND: case SUBSECOND: time = true; break;
			case TEXT: text = true; break;
			case GENERAL: general = true; break;
			case EXPONENT: exponent = true; break;
			case SLASH: slash = true; break;
			case CURRENCY: currency = true; break;
			case LITERAL:
				if (t.text.contains(currencySymbol) || t.text.contains("$"))
					currency = true;
				break;
			default: break;
			}
		}
		// commas right after the last digit placeholder scale by 1000 each; others group
		scaleCommas = 0;
		grouping = false;
		// In "#,##0,," the first comma has digits after it and groups, while the last two follow
		// the last digit and give scaleCommas 2, dividing by 1,000,000.
		for (int i = 0; i < tokens.size(); i++)
		{
			Token t = tokens.get(i);
			if (t.kind != THOUSANDS)
				continue;
			boolean trailing = true;
			for (int j = i + 1; j < tokens.size(); j++)
			{
				int k = tokens.get(j).kind;
				if (k == DIGIT || k == DECIMAL)
				{
					trailing = false;
					break;
				}
			}
			if (trailing && i > lastDigit)
				scaleCommas++;
			else
				grouping = true;
		}
		// The placeholders become literals that keep their '0', '#' or '?' char; a scientific
		// section keeps them.
		if ((date || time) && (digits && !exponent))
		{
			// digit placeholders mean nothing in a date: keep them as text
			for (int i = 0; i < tokens.size(); i++)
				if (tokens.get(i).kind == DIGIT)
					tokens.set(i, new Token(LITERAL, '\0', 0, String.valueOf(tokens.get(i).ch)));
		}
		hasDate = date;
		hasTime = time;
		// General wins over date, date over time, and time over digits. Among digit sections the
		// order is scientific, fraction, percent, currency, then plain number. A section of
		// literals only is treated as a number, and an empty token list leaves state as it was.
		// Errors return false earlier, so this point always returns true.
		if (general)
			state = 0;
		else if (date)
			state = 3;
		else if (time)
			state = 4;
		else if (digits)
			state = exponent ? (short) 7 : slash ? (short) 6 : percentCount > 0 ? (short) 5 : currency ? (short) 2 : (short) 1;
		else if (text)
			state = 8;
		else if (!tokens.isEmpty())
			state = 1;
		return true;
	}

	//	unparsing

	public void appendFormat(SharedContext context, MutableText format, NumberFormatSettings settings)
	{
		// Writes the color, then the condition, then the tokens in order, using the locale's
		// separators and the FormatSymbols words.
		FormatSymbols fs = FormatSymbols.getFormatSymbols(context, settings);
		if (hasColor)
		{
			format.append('[');
			if (colorIndex == 8)
			{
				format.append(fs.m_colors[8]);
				format.append(colorNumber);
			}
			else
				format.append(fs.m_colors[colorIndex]);
			format.append(']');
		}
		// fs.m_formatOps is indexed by the same operator codes that parseBracket assigned.
		if (explicitCondition && operator < 6)
		{
			format.append('[');
			format.append(fs.m_formatOps[operator]);
			format.append(numberText(operand));
			format.append(']');
		}
		for (Token t : tokens)
		{
			switch (t.kind)
			{
			case LITERAL:
				appendQuoted(format, t.text);
				break;
			case DIGIT:
				format.append(t.ch);
				break;
			case DECIMAL:
				format.append(settings.m_ctDecimalSeparator);
				break;
			case THOUSANDS:
				format.append(settings.m_ctThousandsSeparator);
				break;
			case PERCENT:
				format.append('%');
				break;
			case EXPONENT:
				format.append('E');
				format.append(t.ch);
				break;
			case SLASH:
				format.append('/');
				break;
			case TEXT:
				format.append('@');
				break;
			case FILL:
				format.append('*');
				format.append(t.ch);
				break;
			case SKIP:
				format.append('_');
				format.append(t.ch);
				break;
			case GENERAL:
				format.append(fs.m_stGeneral);
				break;
			case YEAR:
				format.repeatChar('y', t.count);
				break;
			case MONTH:
			// MONTH and MINUTE are both written as 'm'.
			case MINUTE:
				format.repeatChar('m', t.count);
				break;
			case DAY:
				format.repeatChar('d', t.count);
				break;
			case HOUR:
				format.repeatChar('h', t.count);
				break;
			case SECOND:
				format.repeatChar('s', t.count);
				break;
			case AMPM:
				// ch picks the AM/PM or A/P form, and count 1 picks lower case.
				format.append(t.ch == 'A' ? (t.count == 1 ? "am/pm" : "AM/PM") : (t.count == 1 ? "a/p" : "A/P"));
				break;
			case ELAPSED_HOUR:
				format.append('[');
				format.repeatChar('h', t.count);
				format.append(']');
				break;
			case ELAPSED_MINUTE:
				format.append('[');
				format.repeatChar('m', t.count);
				format.append(']');
				break;
			case ELAPSED_SECOND:
				format.append('[');
				format.repeatChar('s', t.count);
				format.append(']');
				break;
			case SUBSECOND:
				format.append(settings.m_ctDecimalSeparator);
				// A count of 3 writes the separator followed by "000".
				format.repeatChar('0', t.count);
				break;
			case CURRENCY:
				format.append("[$");
				format.append(t.text);
				format.append(']');
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Text made only of the listed characters is written bare. Any other single character gets a
	 * backslash, and longer text is quoted: "-" stays "-", "x" becomes \x, and "kg" becomes "kg"
	 * in quotes.
	 */
	private static void appendQuoted(MutableText format, String text)
	{
		boolean plain = true;
		for (int i = 0; i < text.length(); i++)
			plain &= "$-+/():!^&'~{}<>= ".indexOf(text.charAt(i)) >= 0;
		if (plain)
			format.append(text);
		else if (text.length() == 1)
		{
			format.append('\\');
			format.append(text);
		}
		else
		{
			format.append('"');
			format.append(text);
			format.append('"');
		}
	}

	private static String numberText(double d)
	{
		// Whole values under 1e15 in size print with no ".0", so 100.0 becomes "100" while 2.5
		// stays "2.5".
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	//	formatting

	private int indexIn(NumberFormatSpec spec)
	{
		// Finds this section by identity in the spec's section array, and gives 0 when it is not
		// there.
		for (int i = 0; i < spec.m_formats.length; i++)
			if (spec.m_formats[i] == this)
				return i;
		return 0;
	}

	private int countDecimals()
	{
		// Counts the digit placeholders after the first DECIMAL, stopping at an exponent or slash;
		// "0.00E+00" gives 2.
		int n = 0;
		boolean after = false;
		for (Token t : tokens)
		{
			if (t.kind == DECIMAL)
				after = true;
			else if (t.kind == EXPONENT || t.kind == SLASH)
				break;
			else if (after && t.kind == DIGIT)
				n++;
		}
		return n;
	}

	private int countSubseconds()
	{
		// Uses the first SUBSECOND token, capped at 3 digits.
		for (Token t : tokens)
			if (t.kind == SUBSECOND)
				return Math.min(3, t.count);
		return 0;
	}

	private double scaled(double v)
	{
		// With "0.0%" a value of 0.125 becomes 12.5; with "0," 12345 becomes 12.345.
		for (int i = 0; i < percentCount; i++)
			v *= 100;
		for (int i = 0; i < scaleCommas; i++)
			v /= 1000;
		return v;
	}

	/** Rounds the value to what the section shows (precision as displayed). */
	public void roundValue(SharedContext context, CellValue cellValue)
	{
		// Non-numbers and General, text, scientific and fraction sections are left as they are.
		if (!cellValue.isNumber() || state == 0 || state == 8 || state == 7 || state == 6)
			return;
		double v = cellValue.m_nNumber;
		if (hasDate || hasTime)
		{
			// Rounds to whole seconds, or to 10^-p of a second, using 86400·10^p units per day.
			// With p 0, 0.5000069 days is 43200.6 seconds, which rints to 43201.
			int p = countSubseconds();
			double unit = 86400 * Math.pow(10, p);
			cellValue.setValue(Math.rint(v * unit) / unit);
			return;
		}
		// The scale counts decimals, plus 2 for each percent, minus 3 for each scaling comma.
		// "0.0%" gives 3, so 0.12345 becomes 0.123. "0," gives -3, so 12345 becomes 12000 under
		// HALF_UP.
		int decimals = countDecimals();
		int shift = decimals + 2 * percentCount - 3 * scaleCommas;
		BigDecimal bd = BigDecimal.valueOf(v).setScale(shift, RoundingMode.HALF_UP);
		cellValue.setValue(bd.doubleValue());
	}

	public boolean formatNumber(SharedContext context, CellValue data, NumberFormatSpec spec, FormatBuffer format)
	{
		// A numbered color sets m_bIsColorIndex and passes colorNumber; a named one passes its
		// index.
		if (hasColor)
		{
			format.m_bIsColorIndex = colorIndex == 8;
			format.m_iColor = colorIndex == 8 ? colorNumber : colorIndex;
		}
		// A text section, or a non-number, goes through formatText when the section has an @
		// token; otherwise the value's own text is written.
		if (!data.isNumber() || state == 8)
		{
			if (state == 8 || hasToken(TEXT))
				return formatText(context, data, format);
			data.getText(format, context);
			return true;
		}
		double v = data.m_nNumber;
		int index = indexIn(spec);
		// a section chosen for negative values shows them without the sign
		boolean dropSign = index > 0 && (operator == 3 || operator == 0) && operand <= 0;
		// Date and time sections ignore dropSign and handle negatives themselves.
		if (hasDate || hasTime)
			return formatDateTime(context, v, format);
		if (state == 0 && !hasToken(DIGIT))
		{
			formatWithGeneral(context, dropSign ? Math.abs(v) : v, format);
			return true;
		}
		// A section with no tokens shows nothing and still succeeds.
		if (tokens.isEmpty())
			return true;
		// An exponent takes precedence over a slash, and any other digit section is shown as a
		// decimal.
		if (hasToken(EXPONENT))
			formatScientific(context, dropSign ? Math.abs(v) : v, format);
		else if (hasToken(SLASH))
			formatFraction(context, dropSign ? Math.abs(v) : v, format);
		else
			formatDecimal(context, dropSign ? Math.abs(v) : v, format);
		return true;
	}

	private boolean hasToken(int kind)
	{
		for (Token t : tokens)
			if (t.kind == kind)
				return true;
		return false;
	}

	private boolean formatText(SharedContext context, CellValue data, FormatBuffer format)
	{
		MutableText text = new MutableText();
		data.getText(text, context);
		for (Token t : tokens)
		{
			// Each @ token becomes the cell's text; tokens that appendCommon does not handle are
			// dropped.
			if (t.kind == TEXT)
				format.append(text);
			else if (!appendCommon(t, format))
				continue;
		}
		return true;
	}

	/** Literals, fills and skips; returns false for other tokens. */
	private boolean appendCommon(Token t, FormatBuffer format)
	{
		switch (t.kind)
		{
		case LITERAL:
			format.append(t.text);
			return true;
		case CURRENCY:
			format.append(t.text);
			return true;
		case FILL:
			// A fill writes nothing; it records its char and the buffer position where the fill
			// goes.
			format.m_cFillChar = t.ch;
			format.m_nFillPos = format.m_nLength;
			return true;
		case SKIP:
			// A skip records its char at the current length and writes a single space.
			format.addSpaceChar(t.ch, format.m_nLength);
			format.append(' ');
			return true;
		case PERCENT:
			format.append('%');
			return true;
		default:
			return false;
		}
	}

	/**
	 * Records the General value, a precision of 10, and the start and end of the span that
	 * context.append writes, so that span is marked in the buffer.
	 */
	private void formatWithGeneral(SharedContext context, double v, FormatBuffer format)
	{
		NumberFormatSettings settings = context.getBasicLocaleInfo();
		for (Token t : tokens)
		{
			if (t.kind == GENERAL)
			{
				format.m_bIsGeneral = true;
				format.m_nGeneralValue = v;
				format.m_nGeneralPrecision = 10;
				format.m_nGeneralStart = format.m_nLength;
				context.append(v, format, settings.m_ctDecimalSeparator);
				format.m_nGeneralEnd = format.m_nLength;
			}
			else
				appendCommon(t, format);
		}
	}

	/** Digits of the integer part without leading zeros ("" for zero). */
	private static String integerDigits(BigDecimal abs)
	{
		String s = abs.setScale(0, RoundingMode.DOWN).toPlainString();
		// 0.75 gives "", so a '#' before the point shows nothing, while 12.3 gives "12".
		return s.equals("0") ? "" : s;
	}

	private void formatDecimal(SharedContext context, double v, FormatBuffer format)
	{
		int decimals = countDecimals();
		// The value is scaled, then rounded HALF_UP to the shown decimals. The sign is written
		// only if the rounded value is non-zero, so -0.004 under "0.00" shows "0.00".
		BigDecimal abs = BigDecimal.valueOf(Math.abs(scaled(v))).setScale(decimals, RoundingMode.HALF_UP);
		boolean negative = v < 0 && abs.signum() != 0;
		String intDigits = integerDigits(abs);
		// The fraction is the last `decimals` characters of the plain string, so 3.14 gives "14".
		String fraction = decimals > 0 ? abs.toPlainString().substring(abs.toPlainString().length() - decimals) : "";
		if (negative)
			format.append('-');
		emitNumber(context, tokens, 0, tokens.size(), intDigits, fraction, format);
	}

	/**
	 * Emits tokens [from, to): integer placeholders take intDigits from the right (the first one
	 * takes any overflow), decimal placeholders take fraction digits.
	 */
	private void emitNumber(SharedContext context, ArrayList<Token> toks, int from, int to,
			String intDigits, String fraction, FormatBuffer format)
	{
		// With "#,##0" and 1234567, the three right placeholders take 7, 6 and 5 and the first
		// takes "1234". totalShown is 7, so separators go where 6 and 3 digits remain, giving
		// "1,234,567".
		NumberFormatSettings settings = context.getBasicLocaleInfo();
		int decimalAt = to;
		for (int i = from; i < to; i++)
			if (toks.get(i).kind == DECIMAL)
			{
				decimalAt = i;
				break;
			}
		int intPlaces = 0;
		for (int i = from; i < decimalAt; i++)
			if (toks.get(i).kind == DIGIT)
				intPlaces++;
		// what each integer placeholder shows
		String[] shown = new String[intPlaces];
		int digitsLeft = intDigits.length();
		for (int k = intPlaces - 1; k >= 0; k--)
		{
			Token t = null;
			int seen = -1;
			for (int i = from; i < decimalAt; i++)
				if (toks.get(i).kind == DIGIT && ++seen == k)
				{
					t = toks.get(i);
					break;
				}
			if (digitsLeft > 0)
			{
				if (k == 0)
				{
					shown[k] = intDigits.substring(0, digitsLeft);
					digitsLeft = 0;
				}
				else
				{
					shown[k] = intDigits.substring(digitsLeft - 1, digitsLeft);
					digitsLeft--;
				}
			}
			else
				shown[k] = t.ch == '0' ? "0" : t.ch == '?' ? " " : "";
		}
		// count of digit chars shown to the right of each placeholder, for grouping
		int totalShown = 0;
		for (String s : shown)
			totalShown += s.trim().length() == 0 ? 0 : s.length();
		// fraction placeholders: trailing zeros drop for '#' and become spaces for '?'
		ArrayList<Token> fracTokens = new ArrayList<Token>();
		for (int i = decimalAt + 1; i < to; i++)
			if (toks.get(i).kind == DIGIT)
				fracTokens.add(toks.get(i));
		String[] fracShown = new String[fracTokens.size()];
		boolean trailing = true;
		// Working from the right, zeros under '#' or '?' are dropped or turned into spaces until a
		// non-zero digit or a '0' placeholder appears. "0.0#" with fraction "50" shows ".5".
		for (int k = fracTokens.size() - 1; k >= 0; k--)
		{
			char d = k < fraction.length() ? fraction.charAt(k) : '0';
			char ph = fracTokens.get(k).ch;
			if (trailing && d == '0' && ph != '0')
				fracShown[k] = ph == '?' ? " " : "";
			else
			{
				trailing = false;
				fracShown[k] = String.valueOf(d);
			}
		}
		int intIndex = 0, fracIndex = 0, emitted = 0;
		for (int i = from; i < to; i++)
		{
			Token t = toks.get(i);
			if (t.kind == DIGIT && i < decimalAt)
			{
				String s = shown[intIndex++];
				for (int c = 0; c < s.length(); c++)
				{
					format.append(s.charAt(c));
					if (Character.isDigit(s.charAt(c)))
					{
						emitted++;
						int right = totalShown - emitted;
						if (grouping && right > 0 && right % 3 == 0)
							format.append(settings.m_ctThousandsSeparator);
					}
				}
			}
			else if (t.kind == DIGIT)
				format.append(fracShown[fracIndex++]);
			else if (t.kind == DECIMAL)
			{
				// With no integer placeholders the integer digits are written before the
				// separator, so ".00" shows 12.5 as "12.50" and 0.5 as ".50".
				if (intPlaces == 0)
					format.append(intDigits);
				format.append(settings.m_ctDecimalSeparator);
			}
			else if (t.kind == THOUSANDS)
				continue;
			else
				appendCommon(t, format);
		}
	}

	private void formatScientific(SharedContext context, double v, FormatBuffer format)
	{
		// exp is the index of the E token; the placeholders before it give the mantissa's integer
		// places, at least 1, and its decimals.
		int exp = 0;
		for (int i = 0; i < tokens.size(); i++)
			if (tokens.get(i).kind == EXPONENT)
			{
				exp = i;
				break;
			}
		int intPlaces = 0;
		for (int i = 0; i < exp; i++)
		{
			if (tokens.get(i).kind == DECIMAL)
				break;
			if (tokens.get(i).kind == DIGIT)
				intPlaces++;
		}
		intPlaces = Math.max(1, intPlaces);
		int decimals = 0;
		boolean after = false;
		for (int i = 0; i < exp; i++)
		{
			if (tokens.get(i).kind == DECIMAL)
				after = true;
			else if (after && tokens.get(i).kind == DIGIT)
				decimals++;
		}
		double a = Math.abs(scaled(v));
		int e = 0;
		BigDecimal mant = BigDecimal.ZERO.setScale(decimals);
		if (a != 0)
		{
			// With "##0.0E+0" (3 integer places), 12345 has floor(log10) 4, which floorDiv turns
			// into 3. The mantissa is 12.345, shown as "12.3E+3". With one place, 0.00123 gives e
			// -3 and 1.23.
			e = (int) Math.floor(Math.log10(a));
			// with several integer placeholders the exponent is a multiple of their count
			if (intPlaces > 1)
				e = Math.floorDiv(e, intPlaces) * intPlaces;
			else
				e = e - (intPlaces - 1);
			mant = BigDecimal.valueOf(a).movePointLeft(e).setScale(decimals, RoundingMode.HALF_UP);
			// Rounding can reach 10^intPlaces. Under "0.0E+0", 9.96 rounds to 10.0, so e becomes 1
			// and the mantissa 1.0, shown as "1.0E+1".
			if (mant.compareTo(BigDecimal.TEN.pow(intPlaces)) >= 0)
			{
				e += intPlaces > 1 ? intPlaces : 1;
				mant = BigDecimal.valueOf(a).movePointLeft(e).setScale(decimals, RoundingMode.HALF_UP);
			}
		}
		if (v < 0 && mant.signum() != 0)
			format.append('-');
		String ps = mant.toPlainString();
		String fraction = decimals > 0 ? ps.substring(ps.length() - decimals) : "";
		emitNumber(context, tokens, 0, exp, integerDigits(mant), fraction, format);
		Token et = tokens.get(exp);
		format.append('E');
		// A negative exponent always shows '-'; a '+' is shown only when the format had E+.
		if (e < 0)
			format.append('-');
		else if (et.ch == '+')
			format.append('+');
		int expPlaces = 0;
		for (int i = exp + 1; i < tokens.size(); i++)
			if (tokens.get(i).kind == DIGIT)
				expPlaces++;
		String es = Integer.toString(Math.abs(e));
		// The absolute exponent fills the placeholders after E, with zero passed as "" so that
		// "E+00" shows "00". Without placeholders the digits are appended directly, because
		// emitNumber writes integer digits only through placeholders or a separator.
		ArrayList<Token> rest = new ArrayList<Token>(tokens.subList(exp + 1, tokens.size()));
		emitNumber(context, rest, 0, rest.size(), es.equals("0") ? "" : es, "", format);
		if (expPlaces == 0)
			format.append(es);
	}

	private void formatFraction(SharedContext context, double v, FormatBuffer format)
	{
		int slash = 0;
		for (int i = 0; i < tokens.size(); i++)
			if (tokens.get(i).kind == SLASH)
			{
				slash = i;
				break;
			}
		// the numerator is the run of placeholders just before the slash; placeholders before
		// it, separated by a literal, take the whole part
		int numStart = slash;
		// In "# ??/??" the numerator is the "??" run, and the '#' before the space literal marks a
		// whole part.
		while (numStart > 0 && tokens.get(numStart - 1).kind == DIGIT)
			numStart--;
		boolean hasWhole = false;
		for (int i = 0; i < numStart; i++)
			if (tokens.get(i).kind == DIGIT)
				hasWhole = true;
		int denomDigits = 0;
		StringBuilder fixed = new StringBuilder();
		int denomEnd = slash + 1;
		// A run of literal digits right after the slash is a fixed denominator. Digit placeholders
		// set the denominator width instead.
		while (denomEnd < tokens.size() && (tokens.get(denomEnd).kind == DIGIT
				|| tokens.get(denomEnd).kind == LITERAL && tokens.get(denomEnd).text.matches("[0-9]+") && denomDigits == 0))
		{
			Token t = tokens.get(denomEnd);
			if (t.kind == LITERAL)
				fixed.append(t.text);
			else
				denomDigits++;
			denomEnd++;
		}
		double a = Math.abs(scaled(v));
		long whole = hasWhole ? (long) Math.floor(a) : 0;
		double rest = a - whole;
		long num, den;
		// With "# ?/8", 1.75 gives whole 1 and rest 0.75, so num = round(6) = 6, shown as "1 6/8".
		if (fixed.length() > 0)
		{
			den = Long.parseLong(fixed.toString());
			num = Math.round(rest * den);
		}
		else
		{
			// One '?' allows denominators up to 9, two allow up to 99, and none still allows 9.
			long maxDen = (long) Math.pow(10, Math.max(1, denomDigits)) - 1;
			long[] best = bestFraction(rest, maxDen);
			num = best[0];
			den = best[1];
		}
		// A fraction that rounds to 1 carries into the whole part; 1.999 under "# ?/9" gives 1/1,
		// so the whole part becomes 2 with numerator 0.
		if (hasWhole && den > 0 && num == den)
		{
			whole++;
			num = 0;
		}
		if (v < 0 && (whole != 0 || num != 0))
			format.append('-');
		// The whole-part tokens go through emitNumber, where a whole part of 0 passes "" so that
		// '#' shows nothing. Without a whole placeholder, only literals and similar tokens are
		// written.
		ArrayList<Token> head = new ArrayList<Token>(tokens.subList(0, numStart));
		if (hasWhole)
			emitNumber(context, head, 0, head.size(), whole == 0 ? "" : Long.toString(whole), "", format);
		else
			for (Token t : head)
				appendCommon(t, format);
		if (hasWhole && num == 0)
		{
			// an exact whole number shows no fraction, only spaces where it would be
			int width = (slash - numStart) + 1 + Math.max(denomDigits, fixed.length());
			for (int i = 0; i < width; i++)
				format.append(' ');
		}
		else
		{
			ArrayList<Token> numToks = new ArrayList<Token>(tokens.subList(numStart, slash));
			emitNumber(context, numToks, 0, numToks.size(), Long.toString(num), "", format);
			format.append('/');
			if (fixed.length() > 0)
				format.append(fixed.toString());
			else
			{
				String ds = Long.toString(den);
				format.append(ds);
				// Denominator places left unused under '?' become spaces, so 3 under "??" shows "3
				// ".
				for (int i = ds.length(); i < denomDigits; i++)
					if (tokens.get(slash + 1 + i).ch == '?')
						format.append(' ');
			}
		}
		// Tokens after the denominator, such as trailing literals, are written by appendCommon.
		for (int i = denomEnd; i < tokens.size(); i++)
			appendCommon(tokens.get(i), format);
	}

	/** The fraction nearest to x with a denominator up to maxDen, by continued fractions. */
	private static long[] bestFraction(double x, long maxDen)
	{
		// A value of zero or below gives 0/1. Otherwise every denominator from 2 to maxDen is
		// tried, starting from the nearest whole number over 1. A candidate must be better by more
		// than 1e-12 to replace the best, so ties keep the smaller denominator; 0.333 with maxDen
		// 99 gives 1/3.
		if (x <= 0)
			return new long[] { 0, 1 };
		long bestNum = Math.round(x), bestDen = 1;
		double bestErr = Math.abs(x - bestNum);
		for (long den = 2; den <= maxDen; den++)
		{
			long num = Math.round(x * den);
			double err = Math.abs(x - (double) num / den);
			if (err < bestErr - 1e-12)
			{
				bestErr = err;
				bestNum = num;
				bestDen = den;
			}
		}
		return new long[] { bestNum, bestDen };
	}

	private boolean formatDateTime(SharedContext context, double v, FormatBuffer format)
	{
		// Negative values, and serials that numberToDateTime rejects, show eight '#' characters.
		if (v < 0)
		{
			// negative dates and times cannot be shown
			format.repeatChar('#', 8);
			return true;
		}
		int precision = countSubseconds();
		ExcelDateTime dt = new ExcelDateTime();
		if (!dt.numberToDateTime(context.getBasicLocaleInfo(), v, precision))
		{
			format.repeatChar('#', 8);
			return true;
		}
		DateFormatInfo names = context.getExtendedLocaleInfo();
		// Any AM/PM token switches hours to the 12-hour value.
		boolean twelveHour = hasToken(AMPM);
		double unitFactor = Math.pow(10, precision);
		for (Token t : tokens)
		{
			switch (t.kind)
			{
			case YEAR:
				// One or two y's give the year mod 100, padded to two digits; more give four
				// digits.
				if (t.count <= 2)
					format.appendZeroFill(dt.m_nYear % 100, 2);
				else
					format.appendZeroFill(dt.m_nYear, 4);
				break;
			case MONTH:
				// Counts 1 and 2 give the number, 3 the short name, 5 the first letter of the long
				// name, and any other count the long name.
				if (t.count == 1)
					format.append(dt.m_nMonth);
				else if (t.count == 2)
					format.appendZeroFill(dt.m_nMonth, 2);
				else if (t.count == 3)
					format.append(names.getShortMonthName(dt.m_nMonth).m_chars);
				else if (t.count == 5)
					format.append(names.getLongMonthName(dt.m_nMonth).m_chars[0]);
				else
					format.append(names.getLongMonthName(dt.m_nMonth).m_chars);
				break;
			case DAY:
				if (t.count == 1)
					format.append(dt.m_nDay);
				else if (t.count == 2)
					format.appendZeroFill(dt.m_nDay, 2);
				else if (t.count == 3)
					format.append(names.getShortDayName(weekday(v)).m_chars);
				else
					format.append(names.getLongDayName(weekday(v)).m_chars);
				break;
			case HOUR:
			{
				int h = twelveHour ? dt.m_n12Hour : dt.m_nHour;
				if (t.count >= 2)
					format.appendZeroFill(h, 2);
				else
					format.append(h);
				break;
			}
			case MINUTE:
				if (t.count >= 2)
					format.appendZeroFill(dt.m_nMinute, 2);
				else
					format.append(dt.m_nMinute);
				break;
			case SECOND:
				if (t.count >= 2)
					format.appendZeroFill(dt.m_nSecond, 2);
				else
					format.append(dt.m_nSecond);
				break;
			case SUBSECOND:
				if (t.count > 0)
				{
					format.append(context.getBasicLocaleInfo().m_ctDecimalSeparator);
					int ms = dt.m_nMilliSecond;
					format.appendZeroFill(ms, t.count);
				}
				break;
			case AMPM:
			{
				// AM or PM follows the 24-hour hour, whatever the hour token shows.
				boolean pm = dt.m_nHour >= 12;
				String s = t.ch == 'A' ? (pm ? "PM" : "AM") : (pm ? "P" : "A");
				format.append(t.count == 1 ? s.toLowerCase() : s);
				break;
			}
			case ELAPSED_HOUR:
			case ELAPSED_MINUTE:
			case ELAPSED_SECOND:
			{
				// Elapsed units count from serial 0. The seconds are rounded to the subsecond
				// precision, then converted, so 1.5 days under [h] gives 36. The 1e-9 keeps the
				// floor from dropping a unit that was lost to rounding, and count zero-fills, so 5
				// under [hh] shows "05".
				double units = t.kind == ELAPSED_HOUR ? 24 : t.kind == ELAPSED_MINUTE ? 1440 : 86400;
				double seconds = Math.rint(v * 86400 * unitFactor) / unitFactor;
				long n = (long) Math.floor(seconds * units / 86400 + 1e-9);
				format.appendZeroFill((int) Math.min(n, Integer.MAX_VALUE), t.count);
				break;
			}
			default:
				appendCommon(t, format);
				break;
			}
		}
		return true;
	}

	/** Day of the week of a serial, 1 for Sunday; serial 1 (1900-01-01) was a Sunday here. */
	private static int weekday(double v)
	{
		// Serial 1 gives 1, serial 7 gives 7, and serial 8 wraps back to 1.
		long days = (long) Math.floor(v);
		return (int) ((days + 6) % 7) + 1;
	}
}
