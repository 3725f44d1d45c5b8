/*
 * Holds one tagged spreadsheet value, where m_eType decides whether m_nNumber (a number, a logical
 * as 1 or 0, or an error code) or the reusable m_text buffer carries it. Setters switch the tag
 * and reuse an existing text buffer where one exists. Conversions go through a SharedContext:
 * cvtValueToNumber works on the context's scratch copy, and checkNumber hands text to parseNumber,
 * which tries numbers, logical words, error tokens, fractions and finally dates. compare orders
 * values first by kind and then by content. Static helpers map internal error codes to Excel codes
 * and back, and getRK packs numbers into RK form.
 */
package sheet.core;

import numerics.MathUtil;

//=============================================================================
public class CellValue extends CopyableBase
{
	/**
	 * When compare meets two different kinds it falls back to these tag numbers, so mixed kinds
	 * sort empty, number, text, logical, error; renumbering them changes sort order.
	 */
	public static final byte TYPE_EMPTY = 0;
	public static final byte TYPE_NUMBER = 1;
	public static final byte TYPE_TEXT = 2;
	public static final byte TYPE_LOGICAL = 3;
	public static final byte TYPE_ERROR = 4;
	/**
	 * Internal error codes run 1 to 8, matching the cases in getValueErrorToken, so 3 is #VALUE!
	 * and 7 is #N/A.
	 */
	public static final short ERROR_VALUE = 3;
	public static final short ERROR_NA = 7;

	/**
	 * m_nNumber is read as number, 0/1 logical or error code by tag; m_text is only meaningful for
	 * TYPE_TEXT, and non-text setters leave it in place so a later text setter can reuse the
	 * buffer.
	 */
	public byte m_eType;
	public double m_nNumber;
	public MutableText m_text;

	//=========================================================================
	//  default constructor
	//=========================================================================

	public CellValue() {}					// creates an empty value

	//=========================================================================
	//  copy constructor - called by newInstance only
	//=========================================================================

	protected CellValue
	(CellValue y, CopyContext copyCtx)
	{
		super(y, copyCtx);
	}

	//=========================================================================
	//  other public constructors
	//=========================================================================

	public CellValue(byte eType, double nNumber)
		{ setValueDirect(eType, null,  nNumber); }

	//=========================================================================
	// VALUE CELL PROPERTIES
	//=========================================================================

	public void setValueDirect(byte eType, MutableText m_text,
		double m_nNumber)
			{ this.m_eType = eType; this.m_text = m_text; this.m_nNumber = m_nNumber; }

	/**
	 * Logicals are stored as 1 or 0, which is what compare and getLogical test against.
	 */
	public void setValue(boolean b)				{ m_eType = TYPE_LOGICAL; m_nNumber = b ? 1 : 0; }
	public void setValue(char s)				{ if(m_text == null) m_text = new MutableText(s); else m_text.init(s);  m_eType = TYPE_TEXT; }
	public void setValue(MutableText s)			{ if(m_text == null) m_text = new MutableText(s); else m_text.copy(s); m_eType = TYPE_TEXT; }
	public void setValue(double d)				{ m_eType = TYPE_NUMBER; m_nNumber = d; }
	public void setValue(int n)					{ m_eType = TYPE_NUMBER; m_nNumber = n; }

	public void setValue(StringParser p)				// takes the characters the parser has not consumed yet
	{
		// Reusing the existing buffer means repeated parsing into the same value does not allocate
		// each time.
		if(m_text == null)
			m_text = new MutableText(p.m_chars, p.m_nNext, p.getNrCharsLeft());
		else
			m_text.init(p.m_chars, p.m_nNext, p.getNrCharsLeft());
		m_eType = TYPE_TEXT;
	}

	/**
	 * The caller's buffer is adopted by reference, so later edits to it change this value too.
	 */
	public void setCharBuffer(MutableText m_text)
		{ this.m_text = m_text; m_eType = TYPE_TEXT; }		// POST: result.type == TYPE_TEXT

	/**
	 * The short is cast to byte without any check; only the tag changes, the number and text stay
	 * as they were.
	 */
	public void setType(short nType)			        // PRE:  y.type is a legal type
		{ m_eType = (byte) nType; }                     // POST: result.type == parameter
	public void setText(String s)
	{
		if(m_text == null)
			m_text = new MutableText(s);
		else
			m_text.init(s);
		m_eType = TYPE_TEXT;
	}
	public void setValueWithoutException(String s)
	{
		// A new buffer is built only when none exists or the current one is shorter than s; any
		// Throwable while building it turns the value into #N/A instead of propagating.
		if(m_text == null || m_text.m_nLength < s.length()) {
			try {
				setText(s);
				m_eType = TYPE_TEXT;
			} catch (Throwable ignored) {									// any failure leaves #N/A
				setError(ERROR_NA);
			}
		} else {
			m_text.init(s);
			m_eType = TYPE_TEXT;
		}
	}
	/**
	 * Unlike setZero and setError, this drops the text buffer.
	 */
	public void setEmpty()
		{ m_eType = TYPE_EMPTY; m_nNumber = 0; m_text = null; }
	public void setZero()
		{ m_eType = TYPE_NUMBER; m_nNumber = 0; }
	public void setError(short nError)
		{ m_eType = TYPE_ERROR; m_nNumber = nError; }			// POST: result.type == TYPE_ERROR

	public void setError(int nError)
		{ m_eType = TYPE_ERROR; m_nNumber = nError; }


	@Override
	public ResettableCopyable newInstance(CopyContext copyCtx)
		{ return new CellValue(this, copyCtx); }


	//-------------------------------------------------------------------------
	@Override
	public void clear()
		{ m_text = null; m_eType = TYPE_EMPTY; m_nNumber = 0; }
	public final boolean isValue()
		{ return m_eType != TYPE_EMPTY; }								// POST: result == TRUE iff type is not EMPTY

	public final short getType()
		{ return (short) m_eType; }
	@Override
	public final boolean isEmpty()
		{ return m_eType == TYPE_EMPTY; }							// POST: result is TRUE only when type==EMPTY
	public final boolean isLogical()
	{return m_eType == TYPE_LOGICAL; }
	public final boolean isError()
		{ return m_eType == TYPE_ERROR; }							// POST: result is TRUE only when type==ERROR

	/**
	 * The stored code is cast to short before comparing with 7.
	 */
	public final boolean isNA()
		{ return m_eType == TYPE_ERROR && ((short) m_nNumber) == ERROR_NA; }// POST: result is TRUE only when type==ERROR and code==NA

	public final boolean isText()
		{ return m_eType == TYPE_TEXT; }							// POST: result is TRUE only when type is TYPE_TEXT
	public final boolean isNumber()
		{ return m_eType == TYPE_NUMBER; }							// POST: result is TRUE only when type is TYPE_NUMBER
	public boolean isLogicalShownAsNumeric() { return false; }

	/**
	 * Logicals and numbers test nonzero directly; other kinds convert first, so text "2" gives
	 * true while unparsable text, empty or an error converts to 0 and gives false.
	 */
	public boolean getLogical(SharedContext group)
		{ return m_eType == TYPE_LOGICAL || m_eType == TYPE_NUMBER ? m_nNumber != 0 : cvtValueToNumber(group) != 0; }
	/**
	 * Reads m_nNumber whatever the tag, with no conversion.
	 */
	public final boolean getLogical()
		{ return m_nNumber != 0; }
	public final double getNumber()
		{ return m_nNumber; }
	public short getError()											// PRE:  y.type is error code
		{ return (short) m_nNumber; }								// POST: result is error code
	public double getNumber(SharedContext group)
		{ return isNumber() ? m_nNumber : cvtValueToNumber(group); }
	/**
	 * For non-text values the rendering is written into the stored buffer, overwriting any stale
	 * text, or into a fresh one if none exists; the tag stays unchanged.
	 */
	public MutableText getCharBuffer(SharedContext ctx)
		{ MutableText text = m_text == null ? new MutableText() : m_text; if(!isText()) getText(text, ctx); return text; }

	public void getText(MutableText dst, SharedContext ctx)
		{ dst.clear(); appendValue(dst, ctx, ctx.getBasicLocaleInfo()); }

	/**
	 * Numbers use the locale's decimal separator, logicals use the context's words unless
	 * isLogicalShownAsNumeric returns true, errors become localized tokens, and an empty value
	 * appends nothing.
	 */
	public void appendValue(MutableText dst, SharedContext ctx, NumberFormatSettings localeInfo)
	{
		switch(m_eType) {
			case TYPE_NUMBER:
				ctx.append(m_nNumber, dst, localeInfo.m_ctDecimalSeparator);
				break;
			case TYPE_TEXT:
				dst.append(m_text);
				break;
			case TYPE_LOGICAL:
			{
				boolean b = m_nNumber != 0;
				if(!isLogicalShownAsNumeric()) {
					dst.append(b, ctx);
					break;
				}
				dst.append(b ? "1" : "0");
				break;
			}
			case TYPE_ERROR:
				dst.append(getValueErrorToken((short) m_nNumber, ctx, localeInfo.m_lcidUI));
				break;
			default:
				break;
		}
	}

	public static CollationKey getValueErrorToken(short error, SharedContext ctx)
		{ return getValueErrorToken(error, ctx, ctx.getUILocale()); }

	/**
	 * Codes 1 to 7 look up a token from Resources and code 8 gives a fixed "#REF!" key. Any other
	 * code falls back to one shared SheetResources token, and every key is built on the UI
	 * locale's weight table so it can be matched against parsed text.
	 */
	public static CollationKey getValueErrorToken(short error, SharedContext ctx, int lcidUI)
	{
		final CollationWeightTable wt = CollationWeightTable.getWeightTable(ctx, lcidUI);

		int nResourceId;
		switch (error) {
			case 1:									// #NULL!
				nResourceId = 1073741872;
				break;
			case 2:									// #DIV/0!
				nResourceId = 1073741873;
				break;
			case 3:									// #VALUE!
				nResourceId = 1073741874;
				break;
			case 4:									// #REF!
				nResourceId = 1073741875;
				break;
			case 5:									// #NAME?
				nResourceId = 1073741876;
				break;
			case 6:									// #NUM!
				nResourceId = 1073741877;
				break;
			case 7:									// #N/A
				nResourceId = 1073741878;
				break;
			case 8:
				return new CollationKey(wt, "#REF!");
			default:
				return SheetResources.getResources(ctx, lcidUI).getStringToken(wt, 1073742044);
		}
		return Resources.ResourceReader.getResources(ctx, lcidUI).getStringToken(wt, nResourceId);
	}

	public boolean getErrorToken(StringParser p)
	{
		// Codes are tried from 1 to 8 in order, and the first token the parser can clip at its
		// current position wins.
		for(short nError = 1; nError < 9; nError++) {
			if(p.clipToken(getValueErrorToken(nError, null, p.m_wt.m_lcidUI))) {
				setError(nError);
				return true;
			}
		}
		return false;
	}

	//-------------------------------------------------------------------------

	public boolean getFormattedText(FormatBuffer fb, SharedContext ctx)
	{
		// In this class getValueFormat returns null, so the plain text path is taken; only a value
		// that supplies a format goes through fmt.format.
		NumberFormatSpec fmt = getValueFormat();
		if(fmt == null)
		{
			getText(fb, ctx);
			return true;
		}
		return fmt.format(ctx, this, fb);
	}

	public NumberFormatSpec getValueFormat()
		{ return null; }

	public double cvtValueToNumber(SharedContext ctx)
	{
		// The conversion runs on the context's shared scratch value, so this value keeps its type
		// and text; anything not convertible yields 0.0.
		SharedContext group = ctx;
		CellValue tmp = group.scratch;
		tmp.copy(this);													// converts a copy, this value stays unchanged
		return tmp.checkNumber(ctx) ? tmp.m_nNumber : 0.0;										// POST: 0 if not convertible to a number
	}

	/**
	 * Each overload borrows a parser from the context and releases it after parseNumber; the three
	 * differ only in the source of the characters.
	 */
	public boolean stringToNumber(SharedContext ctx, String text, short[] groupType)
		{ StringParser p = ctx.getStringParser(text); boolean retval = parseNumber(ctx, p, groupType); ctx.release(p); return retval; }

	public boolean stringToNumber(SharedContext ctx, StringParser pin, short[] groupType)
		{ StringParser p = ctx.getStringParser(pin); boolean retval = parseNumber(ctx, p, groupType); ctx.release(p); return retval; }

	public boolean stringToNumber(SharedContext ctx, MutableText text, short[] groupType)
		{ StringParser p = ctx.getStringParser(text); boolean retval = parseNumber(ctx, p, groupType); ctx.release(p); return retval; }

	// Parses numbers (with sign, currency, percent, thousands, exponent), fractions like "1 1/2",
	// logicals, error tokens and finally date/time values. groupType[0] receives the detected format.
	private boolean parseNumber(SharedContext ctx, StringParser p, short[] groupType)
	{
		NumberFormatSettings localeInfo = ctx.getBasicLocaleInfo();
		short nDecimalWeight = localeInfo.m_ctDecimalSeparator.m_nWeight;
		short nThousandsWeight = localeInfo.m_ctThousandsSeparator.m_nWeight;
		int nFormat = 0;
		short nSign = 0;
		// nStart lets the logical, error and date attempts restart from the very beginning, and
		// nNumberStart, set after any sign, is where the fraction attempt restarts.
		int nStart = p.m_nNext;
		p.clipSpaces();
		int nNumberStart = p.m_nNext;
		short w = p.m_weights[p.m_nNext++];
		// A leading '(' marks an accounting negative that must be closed by ')' later.
		if(w == '+' || w == '-' || w == '(')
		{
			nSign = w;
			p.clipSpaces();
			nNumberStart = p.m_nNext;
			w = p.m_weights[p.m_nNext++];
		}
		// A currency prefix is only tried when the current weight is not a digit, and a sign may
		// still follow it if none came before; format 6 marks currency.
		if((w > '9' || w < '0') && p.clipString(localeInfo.m_stCurrencySymbol, -1))
		{
			nFormat = 6;
			p.clipSpaces();
			w = p.m_weights[p.m_nNext++];
			if(nSign == 0 && (w == '+' || w == '-' || w == '('))
			{
				nSign = w;
				p.clipSpaces();
				w = p.m_weights[p.m_nNext++];
			}
		}
		// Steps back over the last weight read so clipDouble starts on it.
		p.m_nNext--;
		if(p.clipDouble(nThousandsWeight, nDecimalWeight, true))
		{
			if(nSign == '-' || nSign == '(')
				p.m_nDouble = -p.m_nDouble;
			if(p.m_bFoundExponent)
				nFormat = 11;
			p.clipSpaces();
			short c;
			// A weight of 0 marks the end of the text, so no trailing symbols need checking.
			if((c = p.m_weights[p.m_nNext++]) != 0)
			{
				if(nSign == '(' && c == ')')
				{
					p.clipSpaces();
					c = p.m_weights[p.m_nNext++];
					// Clearing nSign after the ')' stops the later '(' check from demanding a
					// second one.
					nSign = 0;
				}
				// A percent sign divides by 100, so "12.5%" becomes 0.125 with format 10 and "12%"
				// gets format 9; it is refused if currency or an exponent already set a format.
				if(c == '%')
				{
					if(nFormat != 0)
						return false;
					nFormat = p.m_bFoundDecimal ? 10 : 9;
					p.clipSpaces();
					c = p.m_weights[p.m_nNext++];
					p.m_nDouble /= 100.0;
				} else if(p.clipString(localeInfo.m_stCurrencySymbol, -1))
				{
					if(nFormat != 0)
						return false;
					nFormat = 6;
					p.clipSpaces();
					c = p.m_weights[p.m_nNext++];
				}
				// With '(' still open a ')' must follow the symbol, as in "(5%)".
				if(nSign == '(')
				{
					if(c != ')')
						return false;
					c = p.m_weights[p.m_nNext++];
				}
				p.backup();
				p.clipSpaces();
			}
			// Success needs nothing but spaces after the number. Then currency with decimals
			// becomes 8, and thousands separators alone give 3 or, with decimals, 4. groupType is
			// only written when a format was found, so plain "42" leaves it as it was.
			if(c == 0 || p.m_weights[p.m_nNext++] == 0)
			{
				if(p.m_bFoundDecimal && nFormat == 6)
					nFormat = 8;
				if(p.m_bFoundThousands && nFormat == 0)
					nFormat = p.m_bFoundDecimal ? 4 : 3;
				if(nFormat != 0 && groupType != null)
					groupType[0] = (short) nFormat;
				setValue(p.m_nDouble);
				return true;
			}
		}

		p.m_nNext = nStart;
		// Logical words must match the whole text.
		if(p.equalsToken(ctx.m_stTrue))
		{
			setValue(true);
			return true;
		}
		if(p.equalsToken(ctx.m_stFalse))
		{
			setValue(false);
			return true;
		}
		// Error tokens are only tried when the text starts with '#', and code 8 is skipped here,
		// unlike in getErrorToken.
		if(p.m_weights[p.m_nNext] == '#')
		{
			for(int nError = 1; nError < 9; nError++)
			{
				if(nError != 8 && p.equalsToken(getValueErrorToken((short) nError, ctx, p.m_wt.m_lcidUI)))
				{
					setError((short) nError);
					return true;
				}
			}
		}

		// fraction: whole part, spaces, numerator "/" denominator
		p.m_nNext = nNumberStart;
		// The whole part must be followed by a space, so "1/2" alone is left to the date attempt.
		// Each digit run is then re-read with clipDouble. "-1 1/2" gives whole -1 and fraction
		// 0.5, and -1 - 0.5 = -1.5. A zero denominator fails, and a denominator of 10 or more
		// gives format 13 instead of 12.
		if(nSign != '(' && p.clipDigits())
		{
			if(StringParser.isSpace(p.getNextChar()))
			{
				p.clipSpaces();
				int nNumeratorStart = p.m_nNext;
				if(p.clipDigits())
				{
					p.clipSpaces();
					if(p.m_weights[p.m_nNext++] == '/')
					{
						p.clipSpaces();
						int nDenominatorStart = p.m_nNext;
						if(p.clipDigits())
						{
							p.clipSpaces();
							if(p.m_weights[p.m_nNext++] == 0)
							{
								p.m_nNext = nNumberStart;
								if(p.clipDouble(nDecimalWeight))
								{
									double nWhole = nSign == '-' ? -p.m_nDouble : p.m_nDouble;
									p.m_nNext = nNumeratorStart;
									if(p.clipDouble(nDecimalWeight))
									{
										double nNumerator = p.m_nDouble;
										p.m_nNext = nDenominatorStart;
										if(p.clipDouble(nDecimalWeight) && p.m_nDouble != 0.0)
										{
											double nFraction = nNumerator / p.m_nDouble;
											setValue(nSign != '-' ? nWhole + nFraction : nWhole - nFraction);
											if(groupType != null)
												groupType[0] = p.m_nDouble >= 10.0 ? (short) 13 : (short) 12;
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		p.m_nNext = nStart;
		// Dates and times are tried last, from the original start, and the parsed result is turned
		// into a plain number by dateTimeToNumber.
		if(ctx.tmpDateTime.stringToDateTime(ctx, p, groupType))
		{
			ctx.tmpDateTime.dateTimeToNumber();
			setValue(ctx.tmpDateTime.m_nNumber);
			return true;
		}
		return false;
	}


	//-------------------------------------------------------------------------

	public void getBytesFromDouble(
		byte[] out, int nFrom)
	{
		MathUtil.doubleToBytes(m_nNumber, out, nFrom);
	}

	public final boolean isZero()
		{ return m_nNumber == 0; }									// POST: TRUE if number=0

	public final boolean isNeg()
		{ return m_nNumber < 0; }									// POST: result is TRUE iff number < 0

	/**
	 * Numbers and logicals are true when nonzero; text is true only when it equals the context's
	 * true word ignoring case; empty and error values are false.
	 */
	public final boolean isTrue(SharedContext ctx, boolean b)
	{
		SharedContext group = ctx;
		return m_eType == TYPE_LOGICAL || m_eType == TYPE_NUMBER ? m_nNumber != 0 : m_eType == TYPE_TEXT && m_text.compare(ctx, group.m_stTrue, true) == 0;
	}

	/**
	 * nCapacity only matters when no buffer exists yet; an existing one is cleared and reused.
	 */
	public MutableText makeEmptyText(int nCapacity)
	{
		if(m_text == null)
			m_text = new MutableText(nCapacity);
		else
			m_text.clear();
		m_eType = TYPE_TEXT;
		return m_text;
	}

	//-------------------------------------------------------------------------


	// dependent operations
	public static final CellValue m_zero = new CellValue();
	static { m_zero.setZero(); }

	public int compare(SharedContext ctx, CellValue yin)
	{
		// Defaults: empty values are treated as zero or as empty text, and text compares ignoring
		// case.
		return compare(ctx, yin, false, true);
	}
	public int compare(CellValue yin)
	{
		return compare(null, yin, false, true);
	}

	@Override
	public int compare(ValueComparable yin)
	{
		return compare((SharedContext) null, (CellValue) yin);
	}

	@Override
	public int compare(ValueComparable yin, CollatorOptions cctx)
	{
		// With collator options, empty values sort after everything else and case follows the
		// options.
		if(cctx == null) return compare(yin);
		CellValue y = (CellValue) yin;
		return compare(cctx.m_group, y, true, cctx.m_bIgnoreCase);
	}

	public int multiPassCompare(int nPass, SharedContext ctx, CellValue y, boolean bEmptyLarge,
		boolean bIgnoreCase)
	{
		// Only text pairs are refined in later passes; every other pair is decided in pass 0 and
		// counts as equal afterwards.
		if(isText() && y.isText())
			// pass n compares texts on its first n + 1 levels
			return m_text.multiPassCompare(nPass + 1, ctx, y.m_text, bIgnoreCase);
		if(nPass == 0)
			return compare(ctx, y, bEmptyLarge, bIgnoreCase);
		return 0;
	}

	public int compare(SharedContext ctx, CellValue y, boolean bEmptyLarge,
		boolean bIgnoreCase)
	{
		// With bEmptyLarge false an empty value acts as 0 against numbers and as "" against text,
		// so empty vs "a" is -1. With it true, empty sorts after every non-empty value. Logicals
		// compare by 0/1 and errors by code, and other mixed kinds fall through to tag order, so
		// number vs text is -1.
		if(isNumber())
		{
			if(y.isNumber())
				return MathUtil.compare(m_nNumber, y.m_nNumber);
			if(y.isEmpty())
				return bEmptyLarge ? -1 : MathUtil.compare(m_nNumber, 0);
		} else if(y.isNumber())
		{
			if(isEmpty())
				return bEmptyLarge ? +1 : MathUtil.compare(0, y.m_nNumber);
		} else if(isText())
		{
			if(y.isText())
				return m_text.compare(ctx, y.m_text, bIgnoreCase);
			if(y.isEmpty())
				return bEmptyLarge
					? -1
					: m_text.m_nLength <= 0 ? 0 : +1;
		} else if(y.isText())
		{
			if(isEmpty())
				return bEmptyLarge
					? +1
					: y.m_text.m_nLength <= 0 ? 0 : -1;
		} else if((isLogical() && y.isLogical())
			|| isError() && y.isError())
		{
			if(m_nNumber < y.m_nNumber)
				return -1;
			return m_nNumber <= y.m_nNumber ? 0 : +1;
		} else
		{
			if(bEmptyLarge)
			{
				if(isEmpty())
					return y.isEmpty() ? 0 : +1;
				if(y.isEmpty())
					return -1;
			}
		}
		if(m_eType < y.m_eType)
			return -1;
		return m_eType <= y.m_eType ? 0 : 1;
	}

	//-------------------------------------------------------------------------
	public boolean equals(CellValue y)
	{
		if(m_eType != y.m_eType)
			return false;
		return isText()
			? m_text.equals(y.m_text)
			: m_nNumber == y.m_nNumber ? true : false;
	}

	//-------------------------------------------------------------------------
	public final void copy(CellValue y)
	{
		// For text the existing buffer is reused if present; for other kinds only the number is
		// copied and the old buffer stays.
		if((m_eType = y.m_eType) != TYPE_TEXT)
			m_nNumber = y.m_nNumber;
		else if(m_text != null)
			m_text.copy(y.m_text);
		else
			m_text = new MutableText(y.m_text);
	}						// POST: x is copy of y (reuses the text buffer if present)

	@Override
	public void copy(ValueComparable xin, CopyContext copyCtx)
	{
		// Unlike copy(CellValue), the text is cloned through the copy context, and non-text values
		// drop their buffer.
		CellValue x = (CellValue) xin;
		m_eType = x.m_eType;
		m_nNumber = x.m_nNumber;
		m_text = m_eType != TYPE_TEXT ? null : (MutableText) ObjectCopier.clone(x.m_text, copyCtx);
		super.copy(xin, copyCtx);
	}


	//-------------------------------------------------------------------------
	public static short cvtFromExcelError(int nError)				// PRE:	 nError is Excel error code
	{
		int nConverted;

		// Excel codes 0, 7, 15, 23, 29 and 36 map to 1 through 6; everything else, including 42,
		// becomes 7, so 15 gives 3.
		switch(nError) {
			case 0:									// #NULL!
				nConverted = 1;
				break;

			case 7:									// #DIV/0!
				nConverted = 2;
				break;

			case 15:								// #VALUE!
				nConverted = 3;
				break;

			case 23:								// #REF!
				nConverted = 4;
				break;

			case 29:								// #NAME?
				nConverted = 5;
				break;

			case 36:								// #NUM!
				nConverted = 6;
				break;

			default:								// #N/A and anything else
				nConverted = 7;
				break;
		}
		return (short) nConverted;
	}

	public static short cvtToExcelError(short nError)
	{
		int nConverted;

		// Codes 7, 8 and any unknown code map to 42, so 8 round-trips through Excel as 7.
		switch(nError) {
			case 2:										// #DIV/0!
				nConverted = 7;
				break;

			case 3:										// #VALUE!
				nConverted = 15;
				break;

			case 4:										// #REF!
				nConverted = 23;
				break;

			case 5:										// #NAME?
				nConverted = 29;
				break;

			case 6:										// #NUM!
				nConverted = 36;
				break;

			case 1:										// #NULL!
				nConverted = 0;
				break;

			default:									// #N/A and anything else
				nConverted = 42;
				break;
		}
		return (short) nConverted;
	}

	public short getExcelError()
	{
		// Uses m_nNumber whatever the tag, so it assumes the value is an error.
		return cvtToExcelError((short) m_nNumber);
	}

	public void setExcelError(int nAppErr)									// PRE:	 nAppErr is Excel error code
	{
		setError(cvtFromExcelError(nAppErr));
	}

	//-------------------------------------------------------------------------
	public boolean checkNumber(SharedContext group)
	{
		final CellValue y = this;
		// Converts in place. Logicals keep their 1 or 0 as a number, and empty keeps its stored
		// number, 0 after setEmpty or clear. Text is replaced by whatever parseNumber produced.
		// Unconvertible text becomes #VALUE!, while an existing error keeps its code.
		if(y.isNumber())
			return true;
		if(y.isLogical() || y.isEmpty())
		{
			y.m_eType = TYPE_NUMBER;
			return true;
		}
		if(y.isText())
		{
			if(y.stringToNumber(group, y.m_text, null))
				return true;
		}
		if(!y.isError())
			y.setError(ERROR_VALUE);
		return false;
	}




	//-------------------------------------------------------------------------
	// packs the number into Excel's RK form when it fits
	public boolean getRK(int[] dst)
	{
		CellValue z = this;
		// Only numbers can pack, and any other kind returns false.
		if(z.m_eType == TYPE_NUMBER) {
			long nL = Double.doubleToLongBits(z.m_nNumber);
			long nLow = nL & ((1L << 34) - 1);                        // low 34 bits
			// When the low 34 bits of the double's bits are zero, its top 32 bits are stored with
			// both low flag bits 0. For 1.5 the bits are 0x3FF8000000000000, so dst gets
			// 0x3FF80000.
			if(nLow == 0) {
				dst[0] = (int) (nL >>> 32);
				return true;
			} else {
				int nI = (int) z.m_nNumber;
				// Otherwise an integer form is tried, shifted left 2 with the sign bit kept and
				// bit 1 set as the integer flag, and it is kept only if shifting back gives the
				// exact value. 5 gives 22, and 22 >> 2 == 5.
				nI = (nI & 0x80000000) | (nI << 2) | 2;
				if((nI >> 2) == z.m_nNumber) {
					dst[0] = nI;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
//=============================================================================
