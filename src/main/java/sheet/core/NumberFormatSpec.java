/*
 * Parses, stores, applies and writes back a number format of up to four sections, each held in one
 * FormatSpec. Parsing reads sections split by the separator from FormatSymbols, fills in default
 * conditions for sections that have none, and on success clears the bad-format text. Formatting
 * and rounding choose the section whose condition matches the value. While the bad-format text is
 * set, format prints an error marker and unparse returns that text unchanged. compare covers the
 * hidden flag, the bad-format text and the sections, while sharedCopy also carries the index code
 * and currency flag.
 */
package sheet.core;

public class NumberFormatSpec extends IndexedCopy
{
	public boolean	m_bHidden,
					m_bAssumeCurrencyType;
	/**
	 * Always four entries, created by the no-argument constructor; every loop here assumes that
	 * length.
	 */
	public FormatSpec[] m_formats;
	/**
	 * When set, format prints "#FMT!", getType gives 0 and isDate, isTime and isDateOrTime give
	 * false.
	 */
	public MutableText m_cbBadFormat;
	public int m_nIndexCode;

	public void clear ()
	{	for (int index = 0; index < 4; ++index)
			m_formats[index].clear();
		m_cbBadFormat = null;
	}

	public ResettableCopyable sharedNewInstance (CopyContext copyContext)
	{	return new NumberFormatSpec();
	}

	/**
	 * Tests equality only: 0 when the specs match and 1 otherwise, never a negative value; the
	 * index code and currency flag are not compared.
	 */
	public int compare (ValueComparable comparable, CopyContext copyContext)
	{	NumberFormatSpec other = (NumberFormatSpec)comparable;

		if (other.m_bHidden ^ m_bHidden)
			return 1;
		if (m_cbBadFormat != null)
			return other.m_cbBadFormat != null ? m_cbBadFormat.compare(other.m_cbBadFormat) : 1;
		else if (other.m_cbBadFormat != null)
			return 1;
		for (int index = 0; index < 4; ++index)
			if (!m_formats[index].sameAs(other.m_formats[index]))
				return 1;
		return 0;
	}

	public void sharedCopy (ValueComparable comparable, CopyContext copyContext)
	{	super.sharedCopy(comparable, copyContext);

		NumberFormatSpec other = (NumberFormatSpec)comparable;

		m_bHidden = other.m_bHidden;
		m_nIndexCode = other.m_nIndexCode;
		m_bAssumeCurrencyType = other.m_bAssumeCurrencyType;
		m_cbBadFormat = (other.m_cbBadFormat != null ? new MutableText(other.m_cbBadFormat) : null);
		for (int index = 0; index < 4; ++index)
			m_formats[index].copyFrom(other.m_formats[index]);
	}

	public boolean format (SharedContext context, CellValue data, FormatBuffer format)
	{	if (m_cbBadFormat != null)
		{	format.init("#FMT!");
			return(true);
		}

		format.resetFormat();

		// Non-numeric values go to the first text section or to the last numeric one.
		if (!data.isNumber() || m_formats[0].state == 8)
		{	for (int index = 0; index < 4; ++index)
				if (m_formats[index].state == 8 ||
				(index == 3 || m_formats[index + 1].state == 9)
					&& m_formats[index].state == 0)
				{	return m_formats[index].formatNumber (context, data, this, format);
				}
		}
		else
		{	for (int index = 0; index < 4; ++index)
			{	if (m_formats[index].state == 8)
					break;
				if (m_formats[index].matchesCondition(data))
				{	return m_formats[index].formatNumber (context, data, this, format);
				}
			}
		}
		// When no section was chosen, the value's own text is written.
		data.getText(format, context);
		return true;
	}

	/**
	 * 0 for a bad format, 2 when the currency flag is set, otherwise the first section's state.
	 */
	public short getType ()
	{	return(m_cbBadFormat == null ?
			(m_bAssumeCurrencyType ? (short)2 : m_formats[0].state) : (short)0);
	}

	public boolean isDate ()
	{	return(m_cbBadFormat == null && m_formats[0].hasDate);
	}

	public boolean isDateOrTime ()
	{	return(m_cbBadFormat == null && (m_formats[0].hasDate || m_formats[0].hasTime));
	}

	public boolean isHidden ()
	{	return(m_bHidden);
	}

	public boolean isTime ()
	{	return(m_cbBadFormat == null && m_formats[0].hasTime);
	}

	public boolean parse (SharedContext context, MutableText format, int[] nPos, NumberFormatSettings settings)
	{	StringParser parser = context.getStringParser(format);
		boolean b = parse(context, parser, nPos, settings);

		context.release(parser);
		return b;
	}

	/**
	 * True when the second section has a color that differs from the first: a different color
	 * index, or both at index 8 with different color numbers.
	 */
	public boolean isColor ()
	{	return(m_formats[1].hasColor ?
			(m_formats[0].colorIndex == m_formats[1].colorIndex ?
				(m_formats[0].colorIndex == 8 ?
					m_formats[0].colorNumber != m_formats[1].colorNumber :
					false) :
				true) :
			false);
	}

	public boolean isParens ()
	{	return(m_formats[1].hasOpenParen);
	}

	public boolean parse (SharedContext context, StringParser parser, int[] nPos, NumberFormatSettings settings)
	{	FormatSymbols formatSymbols = FormatSymbols.getFormatSymbols(context, settings);

		// Clearing first means a failed parse leaves the sections reached so far filled and the
		// rest cleared.
		clear();
		for (int index = 0; ; )
		{	if (index > 1)
				m_formats[index].operator = 6;
			if (!m_formats[index].parseFormat (context, parser, settings))
			{	if (nPos != null)
					nPos[0] = parser.m_nNext - 1;
				return false;
			}
			if (parser.atEnd())
			{	boolean bGeneral = false;

				// Fill in the default conditions of the sections that have none.
				switch (index)
				{case 0:
					if (m_formats[0].operator == 7)
						m_formats[0].operator = 6;
					else
						bGeneral = true;
					break;
				case 3:
					if (m_formats[3].state == 9)
						m_formats[3].state = 8;
					else if (m_formats[3].state != 8 && m_formats[3].state != 0)
						return false;
				case 2:
					if (m_formats[2].state != 8)
					{	if (m_formats[0].operator == 7)
							m_formats[0].operator = 5;
						if (m_formats[1].operator == 7)
							m_formats[1].operator = 3;
						break;
					}
				case 1:
					if (m_formats[0].operator == 7)
						if (m_formats[1].operator == 7)
						{	m_formats[0].operator = 1;
							m_formats[1].operator = 3;
							break;
						}
						else
							m_formats[0].operator = 5;
					if (m_formats[1].operator == 7)
						if (m_formats[0].operator == 1 && m_formats[0].operand == 0)
							m_formats[1].operator = 3;
						else
							m_formats[1].operator = 6;
					else if (m_formats[index].operator != 6)
						bGeneral = true;
					break;
				}
				// Parses the general format from FormatSymbols into the section after the last
				// parsed one, with operator 6.
				if (bGeneral)
				{	parser.init(formatSymbols.m_stGeneral);
					m_formats[index + 1].operator = 6;
					m_formats[index + 1].parseFormat(context, parser, settings);
				}
				// Any parsed section still in state 9 becomes state 1.
				for (; index >= 0; --index)
					if (m_formats[index].state == 9)
						m_formats[index].state = 1;
				m_cbBadFormat = null;
				return true;
			}
			// A section with state 8 must be the last one, and a fifth section fails.
			if (m_formats[index].state == 8)
				return false;
			if (++index == 4)
				return false;
			// Drops the separator before the next section.
			parser.clipChar(formatSymbols.m_ctSeparator);
		}
	}

	/**
	 * Picks the section as format does for a number and rounds the value with it; a bad format, a
	 * state-8 section reached first or no match leaves the value alone.
	 */
	public void setPrecisionAsDisplayed (SharedContext context, CellValue cellValue)
	{	if (m_cbBadFormat != null)
			return;
		for (int index = 0; index < 4; ++index)
		{	if (m_formats[index].state == 8)
				return;
			if (m_formats[index].matchesCondition(cellValue))
			{	m_formats[index].roundValue(context, cellValue);
				return;
			}
		}
	}

	public void unparse (SharedContext context, NumberFormatSettings settings, MutableText format)
	{	if (m_cbBadFormat != null)
			format.init(m_cbBadFormat);
		else
		{	FormatSymbols formatSymbols = FormatSymbols.getFormatSymbols(context, settings);

			format.clear();
			// The first section is always written; writing stops after the fourth or before one in
			// state 9, with a separator between each pair.
			for (int index = 0; ; )
			{	m_formats[index].appendFormat(context, format, settings);
				if (++index == 4 || m_formats[index].state == 9)
					break;
				format.append(formatSymbols.m_ctSeparator);
			}
		}
	}

	/**
	 * Starts from the four new sections made by the no-argument constructor.
	 */
	public NumberFormatSpec (int nIndexCode, boolean bHidden)
	{	this();
		m_nIndexCode = nIndexCode;
		m_bHidden = bHidden;
	}

	public NumberFormatSpec ()
	{	m_formats = new FormatSpec[4];
		for (int index = 0; index < 4; ++index)
			m_formats[index] = new FormatSpec();
	}
};
