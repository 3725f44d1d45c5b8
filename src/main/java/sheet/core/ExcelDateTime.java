/*
 * Converts between spreadsheet serial date numbers and calendar fields, and parses date/time text.
 * The serial's integer part counts days, with 1 meaning 1900-01-01 and 1900 counted as a leap
 * year; its fraction is the time of day. applyNumber splits m_nNumber into the public date, time
 * and era fields, while dateToNumber and timeToNumber rebuild m_nNumber from those fields.
 * stringToDateTime runs tokenize to fill the charTypes/doubleValues buffers, then matchFormats
 * tries the locale's input formats against those tokens through matchFormat, writing into the same
 * public fields. The static helpers reuse one shared instance, Date and Calendar.
 */
package sheet.core;

import java.util.Calendar;
import java.util.Date;

public class ExcelDateTime
{

	/**
	 * Type code of each token found by tokenize: bit 0x4000 marks date tokens, 0x8000 time tokens
	 * and 0 a plain number. It runs parallel to doubleValues, which holds each token's numeric
	 * value.
	 */
	private int[] charTypes;
	private double[] doubleValues;
	/**
	 * Number of valid entries in the two token buffers after the last tokenize.
	 */
	private int tokenCount;
	private boolean hasDateToken;
	private boolean hasTimeToken;
	/**
	 * OR of FormatPattern.getBitFlags over all tokens; matchFormats compares it with each format's
	 * own flags.
	 */
	private int tokenFlags;
	/**
	 * Indexed by month 1–12; index 0 is unused so that m_nMonth can index directly.
	 */
	private static final byte[] monthLengths =
	{ 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	/**
	 * Entry m-1 is the count of days before month m in a non-leap year, and entry 12 is 365.
	 */
	private static final short[] cumulativeDays =
	{ 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };
	/**
	 * Era start serials in descending order; applyNumber picks the first entry not above
	 * m_nNumber, and that index also selects eraBaseYears and the three name arrays. The last
	 * entry, 0, stops the search for any valid serial.
	 */
	private static final double[] eraStarts =
	{ 32516, 9856, 4595, 0 };
	private static final short[] eraBaseYears =
	{ 1989, 1926, 1912, 1868 };
	private static final String[] eraShortNames =
	{ "H", "S", "T", "M" };
	private static final String[] eraMediumNames =
	{ "\u5e73", "\u662d", "\u5927", "\u660e" };
	private static final String[] eraLongNames =
	{ "\u5e73\u6210", "\u662d\u548c", "\u5927\u6b63", "\u660e\u6cbb" };

	public short m_nMonth;
	public short m_nDay;
	/**
	 * Runs 1 through 7, with serial 1 giving 1; isWeekend treats 1 and 7 as the weekend.
	 */
	public short m_nWeekday;
	public short m_nQuarter;
	public short m_nYear;
	public short m_nEraYear;
	public short m_nBhuddistYear;
	public String m_strShortEraName;
	public String m_strMediumEraName;
	public String m_strLongEraName;
	public short m_nHour;
	/**
	 * Runs 1–12, with hour 0 shown as 12.
	 */
	public short m_n12Hour;
	public short m_nMinute;
	public short m_nSecond;
	public short m_nMilliSecond;
	/**
	 * Serial number: the integer part is days and the fractional part is the fraction of a day.
	 */
	public double m_nNumber;
	/**
	 * Scratch objects used only by getExcelTime; because they are static, concurrent calls share
	 * and overwrite them.
	 */
	private static ExcelDateTime sharedInstance = new ExcelDateTime();
	private static Date scratchDate = new Date();
	private static Calendar calendar = Calendar.getInstance();
	private CellValue cellValue = null;
	private NumberFormatSpec numberFormatSpec = null;
	private FormatBuffer formatBuffer = null;

	public ExcelDateTime()
	{
	}

	public ExcelDateTime(double number)
	{
		m_nNumber = number;
	}

	/**
	 * Returns false only when the number is out of range. wantDate fills the date, weekday,
	 * quarter and era fields; wantTime fills the time fields. precision is the count of
	 * fractional-second digits kept (1–3); 0 or any other value keeps whole seconds. E.g. 1.5 at
	 * precision 0 gives 1900-01-01, weekday 1, 12:00:00 with m_n12Hour 12.
	 */
	private boolean applyNumber(NumberFormatSettings cellBase, boolean wantDate,
			boolean wantTime, int precision)
	{
		if (wantDate && !isValidDate() || wantTime && !isValidTime())
			return false;
		// Milliseconds per kept unit of the fractional second.
		int msDivisor = 1000;
		switch (precision)
		{
			case 1:
			{
				msDivisor = 100;
				break;
			}
			case 2:
			{
				msDivisor = 10;
				break;
			}
			case 3:
			{
				msDivisor = 1;
				break;
			}
			case 0:
			default:
			{
				break;
			}
		}
		int days = (int) m_nNumber;
		// Adding 0.5 rounds the day fraction to the nearest millisecond instead of truncating it.
		int millis = (int) ((m_nNumber - days) * (double) 24 * 60 * 60 * 1000. + 0.5);
		int msPart = millis % 1000;
		millis -= msPart;
		// Rounds the milliseconds to the kept precision and carries into the seconds. E.g.
		// precision 1 with msPart 960: (960+50)/100 = 10 reaches msLimit 10, so one second is
		// carried and the tenths become 0.
		int roundedMs = (msPart + msDivisor / 2) / msDivisor;
		int msLimit = 1000 / msDivisor;
		if (roundedMs >= msLimit)
		{
			millis += 1000;
			roundedMs -= msLimit;
		}
		// The carry can reach 24:00:00, which rolls over into the next day; this must happen
		// before the date is derived.
		if (millis >= 24 * 60 * 60 * 1000)
		{
			days++;
			millis -= 24 * 60 * 60 * 1000;
		}
		if (wantDate)
		{
			// The weekday comes from the whole serial before days is reduced; serial 0 yields 0
			// and is corrected to 7.
			m_nWeekday = (short) ((days - 1) % 7 + 1);
			if (m_nWeekday <= 0)
				m_nWeekday = (short) (7 - m_nWeekday);
			// Serials up to 36525 (1999-12-31) fall in the 1900s. Later serials use 146097 days
			// per 400 years to find the century, then days becomes the 1-based day within that
			// century; e.g. 36526 gives century 20 and days 1.
			int century = days <= 36525 ? 19
					: 20 + ((days - 36525 - 1) * 4) / (146097);
			if (century > 19)
				days -= 36525 + (century - 20)
						* (146097 / 4) + (century - 17) / 4;
			// Uses 1461 days per four years, shifted by one when the century's first year is leap;
			// after whole years are subtracted, days is the 1-based day of the year.
			int yearInCentury = (days - (centuryStartsLeap(century) ? 1 : 0)) * 4
					/ 1461;
			m_nYear = (short) (century * 100 + yearInCentury);
			if (yearInCentury > 0)
				days -= 365 + (centuryStartsLeap(century) ? 1 : 0) + (yearInCentury - 1)
						* 365 + (yearInCentury - 1) / 4;
			// Walks the month ends, adding one from February on in leap years, until days fits.
			// E.g. serial 60 in 1900: January ends at 31 and February at 60, so the result is
			// month 2, day 29.
			int prevDays = 0;
			m_nMonth = 1;
			boolean leapYear = isLeapYear(m_nYear);
			for (;;)
			{
				int monthEnd = cumulativeDays[m_nMonth];
				if (m_nMonth >= 2 && leapYear)
					monthEnd++;
				if (days <= monthEnd)
				{
					break;
				}
				m_nMonth++;
				prevDays = monthEnd;
			}
			m_nDay = (short) (days - prevDays);
			m_nQuarter = (short) ((m_nMonth - 1) / 3 + 1);
			// Types 6 and 8 fill the era fields; any other type, or null settings, copies the
			// Gregorian year and clears the names.
			short dateTimeType = cellBase != null
					? cellBase.m_eDateTimeType
					: 0;
			switch (dateTimeType)
			{
				case 6:
				{
					// Era years count 1912 as year 1; earlier years count backwards, so 1911 gives
					// 1.
					if (m_nYear >= 1912)
					{
						m_nEraYear = (short) (m_nYear - 1911);
						m_strMediumEraName = "\u6c11\u570b";
						m_strShortEraName = "\u6c11\u570b";
						m_strLongEraName = "\u4e2d\u83ef\u6c11\u570b";
					}
					else
					{
						m_nEraYear = (short) (1912 - m_nYear);
						m_strMediumEraName = "\u6c11\u570b\u524d";
						m_strShortEraName = "\u6c11\u570b\u524d";
						m_strLongEraName = "\u4e2d\u83ef\u6c11\u570b\u524d";
					}
					break;
				}
				case 8:
				{
					int era = 0;
					for (; eraStarts[era] > m_nNumber; ++era)
						;
					// The era's base year counts as year 1 of that era.
					m_nEraYear = (short) (m_nYear
							- eraBaseYears[era] + 1);
					m_strShortEraName = eraShortNames[era];
					m_strMediumEraName = eraMediumNames[era];
					m_strLongEraName = eraLongNames[era];
					break;
				}
				default:
				{
					m_nEraYear = m_nYear;
					m_strLongEraName = m_strMediumEraName = m_strShortEraName = "";
				}
			}
			// Set for every date type, whatever branch ran above.
			m_nBhuddistYear = (short) (m_nYear + 543);
		}
		if (wantTime)
		{
			// Stored in units of the chosen precision, so it holds tenths at precision 1 rather
			// than milliseconds.
			m_nMilliSecond = (short) roundedMs;
			m_nHour = (short) (millis / (60 * 60 * 1000));
			m_n12Hour = (short) (m_nHour == 0 ? 12
					: m_nHour <= 12 ? m_nHour : m_nHour - 12);
			m_nMinute = (short) (millis / (60 * 1000) % 60);
			m_nSecond = (short) (millis / 1000 % 60);
		}
		return true;
	}

	public boolean numberToDate(NumberFormatSettings cellBase, int precision)
	{
		return applyNumber(cellBase, true, false, precision);
	}

	public boolean numberToDate(int precision)
	{
		return applyNumber(null, true, false, precision);
	}

	/**
	 * Rebuilds the serial from year, month and day, moving whole years to bring the month into
	 * 1–12 (month 13 of 2020 becomes January 2021). Days are not normalised and are rejected only
	 * through isValidDate; false also comes back when the year leaves 1900–9999.
	 */
	public boolean dateToNumber()
	{
		// Two-digit years 0–99 become 1900–1999 before the range check.
		m_nYear = fixYear(m_nYear);
		if (m_nYear < 1900 || m_nYear > 9999)
			return false;
		while (m_nMonth > 12)
		{
			if (++m_nYear > 9999)
				return false;
			m_nMonth -= 12;
		}
		while (m_nMonth < 1)
		{
			if (--m_nYear < 1900)
				return false;
			m_nMonth += 12;
		}
		// (y-1897)/4 counts leap days in years from 1900 up to y; the next term removes century
		// years not divisible by 400 once y is past 2001 (2101 drops 2100). E.g. 1900-03-01 gives
		// 0+0+59+1+1 = 61.
		m_nNumber = (m_nYear - 1900) * 365 + (m_nYear - 1897) / 4
				- (m_nYear <= 2001 ? 0
						: (m_nYear - 2001) / 100 - (m_nYear - 2001) / 400)
				+ cumulativeDays[m_nMonth - 1] + (isLeapYear(m_nYear) && (m_nMonth > 2) ? 1 : 0) + m_nDay;
		return isValidDate();
	}

	public boolean numberToTime(int precision)
	{
		return applyNumber(null, false, true, precision);
	}

	/**
	 * Turns the time fields into a day fraction, so 12:00:00.000 gives 0.5. With timeOnly the old
	 * m_nNumber is discarded; otherwise the fraction is added to it, so dateToNumber has to run
	 * first. m_nNumber changes only on success.
	 */
	public boolean timeToNumber(boolean timeOnly)
	{
		if (m_nHour < 0 || m_nMinute < 0 || m_nSecond < 0 || m_nMilliSecond < 0)
			return false;
		double number = (((m_nHour * (double) 60 + m_nMinute) * 60 + m_nSecond) * 1000
				+ m_nMilliSecond)
				/ ((double) 24 * 60 * 60 * 1000);
		if (!timeOnly)
			number += m_nNumber;
		if (!isValidTime(number))
			return false;
		m_nNumber = number;
		return true;
	}

	public void getDate(SharedContext sharedContext)
	{
		getDateTime(sharedContext);
	}

	public void getTime(SharedContext sharedContext)
	{
		getDateTime(sharedContext);
	}

	/**
	 * Overwrites the context's createdAt Date with the current time and reads local fields from
	 * it; m_nNumber and m_nWeekday are left untouched. getDate and getTime fill this same full set
	 * of fields.
	 */
	public void getDateTime(SharedContext sharedContext)
	{
		Date date = sharedContext.createdAt;
		long now = System.currentTimeMillis();
		date.setTime(now);
		m_nMonth = (short) (date.getMonth() + 1);
		m_nDay = (short) date.getDate();
		m_nYear = (short) (date.getYear() + 1900);
		m_nHour = (short) date.getHours();
		m_n12Hour = (short) (m_nHour == 0 ? 12
				: m_nHour <= 12 ? m_nHour : m_nHour - 12);
		m_nMinute = (short) date.getMinutes();
		m_nSecond = (short) date.getSeconds();
		m_nMilliSecond = (short) (now % 1000);
	}

	public boolean numberToDateTime(NumberFormatSettings cellBase, int precision)
	{
		return applyNumber(cellBase, true, true, precision);
	}

	public boolean numberToDateTime(int precision)
	{
		return numberToDateTime(null, precision);
	}

	public boolean dateTimeToNumber()
	{
		// When month, day and year are all zero, the value is treated as time only: the date step
		// is skipped and timeToNumber replaces m_nNumber.
		boolean timeOnly = (m_nMonth == 0) && (m_nDay == 0) && (m_nYear == 0);
		return (timeOnly || dateToNumber()) && timeToNumber(timeOnly);
	}

	public boolean stringToDateTime(SharedContext sharedContext,
			StringParser stringParser, short[] formatIndexOut)
	{
		return stringToDateTime(sharedContext, stringParser, formatIndexOut,
				sharedContext.getExtendedLocaleInfo());
	}

	/**
	 * On any failure m_nNext is put back to where parsing began. When formatIndexOut is not null,
	 * its element 0 receives the matched format index.
	 */
	public boolean stringToDateTime(SharedContext sharedContext,
			StringParser stringParser, short[] formatIndexOut, DateFormatInfo format)
	{
		int start = stringParser.m_nNext;
		boolean parsed = tokenize(stringParser, format);
		if (parsed)
			parsed = matchFormats(sharedContext, formatIndexOut, format);
		if (!parsed)
			stringParser.m_nNext = start;
		return parsed;
	}

	/**
	 * Sizes both buffers to the longest date format plus the longest time format plus one; the
	 * buffers only grow and are always replaced together.
	 */
	private void ensureBuffers(DisposableList formats)
	{
		int maxDateLength = 0;
		int maxTimeLength = 0;
		for (int i = 0; i < formats.getSize(); ++i)
		{
			FormatPattern format = (FormatPattern) formats.getObject(i);
			if (format.isDateFormat())
				maxDateLength = Math.max(maxDateLength, format.getLength());
			else
				maxTimeLength = Math.max(maxTimeLength, format.getLength());
		}
		if (charTypes == null || charTypes.length < maxDateLength + maxTimeLength + 1)
		{
			charTypes = new int[maxDateLength + maxTimeLength + 1];
			doubleValues = new double[maxDateLength + maxTimeLength + 1];
		}
		if (charTypes.length != doubleValues.length)
			throw new AssertionError();
	}

	/**
	 * Fails on any token that is not a separator, integer or known word, and when the input has
	 * more tokens than the buffers hold.
	 */
	private boolean tokenize(StringParser stringParser,
			DateFormatInfo dateFormatInfo)
	{
		ensureBuffers(dateFormatInfo.m_dateTimeInputFormats);
		hasDateToken = false;
		hasTimeToken = false;
		tokenFlags = 0;
		tokenCount = 0;
		int lastType = 255;
		for (stringParser.clipWhiteSpace(); !stringParser.atEnd();)
		{
			if (tokenCount == charTypes.length)
				return false;
			int tokenStart = stringParser.m_nNext;
			// Date separators are checked first, so a character configured as both date and time
			// separator becomes a date separator.
			if (stringParser.clipChar(dateFormatInfo.m_ctDateSeparator)
					|| stringParser.clipChar((short) 47)
					|| stringParser.clipChar((short) 45))
				charTypes[tokenCount] = 16390;
			else if (stringParser.clipChar(dateFormatInfo.m_ctTimeSeparator)
					|| stringParser.clipChar((short) 58))
				charTypes[tokenCount] = 32778;
			else if (stringParser.clipInt())
			{
				charTypes[tokenCount] = 0;
				doubleValues[tokenCount] = stringParser.m_nInt;
				// after a time token a number may carry a decimal fraction (seconds)
				if ((lastType
						& 0x8000) != 0 && stringParser.getWeightFromOffset(1) == dateFormatInfo.m_ctDecimalSeparator.m_nWeight && stringParser.m_wt.isDigit(stringParser.getWeightFromOffset(2)))
				{
					// Reparses from the token start as a double; if that fails, the parser returns
					// to where the integer ended.
					int intEnd = stringParser.m_nNext;
					stringParser.m_nNext = tokenStart;
					if (stringParser.clipDouble(
							dateFormatInfo.m_ctDecimalSeparator))
						doubleValues[tokenCount] = stringParser.m_nDouble;
					else
						stringParser.m_nNext = intEnd;
				}
			}
			else if (stringParser.clipChar((short) 44))
				charTypes[tokenCount] = 7;
			else if (stringParser.clipChar((short) 46))
				charTypes[tokenCount] = 8;
			else
			{
				boolean found = false;
				for (int i = 0; !found && i < dateFormatInfo.m_dateTimeInputTokens.getSize(); i++)
				{
					DateTimeInputToken token = (DateTimeInputToken) dateFormatInfo.m_dateTimeInputTokens
							.getObject(i);
					if (stringParser.clipString(
							token.getStringToken()))
					{
						charTypes[tokenCount] = token.getType();
						doubleValues[tokenCount] = token.getValue();
						found = true;
					}
				}
				if (!found)
					return false;
			}
			// lastType lets the next number see whether it follows a time token.
			lastType = charTypes[tokenCount++];
			hasDateToken |= (lastType & 0x4000) != 0;
			hasTimeToken |= (lastType & 0x8000) != 0;
			tokenFlags |= FormatPattern.getBitFlags(lastType);
			stringParser.clipWhiteSpace();
		}
		return true;
	}

	/**
	 * Writes only the fields of the format's kind, and the format must be purely date or purely
	 * time. Date parsing starts from day 1, month 1 and year -1, which marks that no year was
	 * given.
	 */
	private boolean matchFormat(SharedContext sharedContext, FormatPattern format,
			int offset)
	{
		if (format.getLength() > tokenCount - offset)
			throw new AssertionError();
		if (format.isDateFormat())
		{
			if (format.isTimeFormat())
				throw new AssertionError();
			m_nDay = 1;
			m_nMonth = 1;
			m_nYear = -1;
		}
		else
		{
			if (!format.isTimeFormat())
				throw new AssertionError();
			m_nHour = m_n12Hour = m_nMinute = m_nSecond = m_nMilliSecond = 0;
		}
		int amPm = -1;
		int era = -1;
		for (int i = 0; i < format.getLength(); ++i)
		{
			int inputType = charTypes[offset + i];
			int token = format.getToken(i);
			double value = doubleValues[offset + i];
			// Only the seconds field may take a fractional value.
			if ((value != (int) value) && (token != 2048))
				return false;
			if (inputType != token)
			{
				// Types may differ only where a plain number fills a numeric field, meaning a
				// format token whose low byte is 0; the range is checked per field.
				if (inputType != 0 || (token & 0xff) != 0)
					return false;
				switch (token)
				{
					case 256:
					{
						if (value < 1 || value > 31)
							return false;
						m_nDay = (short) value;
						break;
					}
					case 512:
					{
						if (value < 1 || value > 12)
							return false;
						m_nMonth = (short) value;
						break;
					}
					case 768:
					{
						// Two-digit years pivot at 30: 29 gives 2029 and 30 gives 1930; 100–1899
						// is rejected.
						if (value < 30)
							m_nYear = (short) (2000 + value);
						else if (value < 100)
							m_nYear = (short) (1900 + value);
						else if (value < 1900 || value > 9999)
							return false;
						else
							m_nYear = (short) value;
						break;
					}
					case 1024:
					{
						if (value < 1900 || value > 9999)
							return false;
						m_nYear = (short) value;
						break;
					}
					case 1280:
					{
						if (value > 32767)
							return false;
						m_nEraYear = (short) value;
						break;
					}
					case 1536:
					{
						if (value < 0 || value > 23)
							return false;
						m_nHour = (short) value;
						break;
					}
					case 1792:
					{
						if (value < 0 || value > 59)
							return false;
						m_nMinute = (short) value;
						break;
					}
					case 2048:
					{
						if (value < 0 || value >= 60)
							return false;
						m_nSecond = (short) value;
						// The fraction becomes milliseconds, so 12.5 gives second 12 and 500 ms.
						m_nMilliSecond = (short) ((value - (int) value) * 1000);
						break;
					}
					default:
					{
						return false;
					}
				}
				continue;
			}
			// Equal types come from named tokens whose value carries the month, era index or AM/PM
			// choice.
			switch (token)
			{
				case 16385:
				{
					m_nMonth = (short) value;
					break;
				}
				case 16386:
				{
					era = (int) value;
					break;
				}
				case 32777:
				{
					amPm = (int) value;
					break;
				}
				default:
				{
					break;
				}
			}
		}
		// With an AM/PM token the hour must be 1–12: 12 AM becomes 0 and 3 PM becomes 15. Without
		// one, m_n12Hour is derived from the 24-hour value.
		if (amPm >= 0)
		{
			if (m_nHour < 1 || m_nHour > 12)
				return false;
			m_n12Hour = m_nHour;
			if (amPm == 0)
			{
				if (m_nHour == 12)
					m_nHour = 0;
			}
			else
			{
				if (amPm != 1)
					throw new AssertionError();
				if (m_nHour < 12)
					m_nHour += 12;
			}
		}
		else if (m_nHour == 0)
			m_n12Hour = 12;
		else if (m_nHour > 12)
			m_n12Hour = (short) (m_nHour - 12);
		else
			m_n12Hour = m_nHour;
		if (format.isDateFormat())
		{
			// Without a year or era, the current year is read, which also overwrites
			// sharedContext.createdAt.
			if (era >= 0)
			{
				m_nYear = (short) (m_nEraYear + eraBaseYears[era] - 1);
				if (m_nYear < 1900 || m_nYear > 9999)
					return false;
			}
			else if (m_nYear < 0)
			{
				Date date = sharedContext.createdAt;
				date.setTime(System.currentTimeMillis());
				m_nYear = (short) (date.getYear() + 1900);
			}
			// Checked last so that February 29 is tested against the final year.
			if (m_nDay > getDaysInMonth())
				return false;
		}
		return true;
	}

	/**
	 * Returns on the first success, so list order decides between formats that both fit.
	 */
	private boolean matchFormats(SharedContext sharedContext, short[] formatIndexOut,
			DateFormatInfo dateFormatInfo)
	{
		if (!hasDateToken && !hasTimeToken)
			return false;
		if (hasDateToken && hasTimeToken)
		{
			// combined input: a date format followed by a time format or the reverse
			for (int i = 0; i < dateFormatInfo.m_dateTimeInputFormats
					.getSize(); ++i)
			{
				FormatPattern format = (FormatPattern) dateFormatInfo.m_dateTimeInputFormats
						.getObject(i);
				int bitFlags = format.getBitFlags();
				int length = format.getLength();
				boolean dateFormat = format.isDateFormat();
				// The first format may use only flags the input has and must leave tokens over;
				// the second must be of the other kind, add the rest of the flags and cover
				// exactly the remaining tokens.
				if ((bitFlags & tokenFlags) == bitFlags && length < tokenCount
						&& matchFormat(sharedContext, format, 0))
					for (int j = 0; j < dateFormatInfo.m_dateTimeInputFormats
							.getSize(); ++j)
						if (i != j)
						{
							FormatPattern other = (FormatPattern) dateFormatInfo.m_dateTimeInputFormats
									.getObject(j);
							if (dateFormat == other.isTimeFormat() && (bitFlags
									| other.getBitFlags()) == tokenFlags && length
											+ other.getLength() == tokenCount && matchFormat(
													sharedContext, other,
													length))
							{
								if (format.isTimeFormat() != other
										.isDateFormat())
									throw new AssertionError();
								if (format.isTimeFormat() == other
										.isTimeFormat())
									throw new AssertionError();
								// A combined match reports the fixed index 22, not either format's
								// own index.
								if (formatIndexOut != null)
									formatIndexOut[0] = 22;
								return true;
							}
						}
			}
		}
		else
		{
			// Zeroing all fields makes a time-only parse leave month, day and year at zero, which
			// dateTimeToNumber then treats as time only.
			m_nHour = m_n12Hour = m_nMinute = m_nSecond = m_nMilliSecond = 0;
			m_nDay = m_nYear = 0;
			m_nMonth = 0;
			for (int i = 0; i < dateFormatInfo.m_dateTimeInputFormats
					.getSize(); ++i)
			{
				FormatPattern format = (FormatPattern) dateFormatInfo.m_dateTimeInputFormats
						.getObject(i);
				// Needs the same kind, the exact flag set and the exact token count.
				if (hasDateToken == format.isDateFormat() && tokenFlags == format
						.getBitFlags() && tokenCount == format.getLength()
						&& matchFormat(sharedContext, format, 0))
				{
					if (hasTimeToken != format.isTimeFormat())
						throw new AssertionError();
					if (formatIndexOut != null)
						formatIndexOut[0] = format.getFormatIndex();
					return true;
				}
			}
		}
		return false;
	}

	public short getDaysInMonth()
	{
		return getDaysInMonth(m_nMonth, m_nYear);
	}

	public int getDayOfYear()
	{
		return cumulativeDays[m_nMonth - 1] + m_nDay + (m_nMonth > 2
				&& isLeapYear(m_nYear) ? 1 : 0);
	}

	public short getFirstMonthOfQuarter()
	{
		return getFirstMonthOfQuarter(m_nQuarter);
	}

	public int getTotalHours()
	{
		// m_nHour must come from a time conversion of the same number; e.g. 2.25 gives 48 + 6 =
		// 54.
		return (int) m_nNumber * 24 + m_nHour;
	}

	public int getTotalMinutes()
	{
		return getTotalHours() * 60 + m_nMinute;
	}

	public double getTotalSeconds()
	{
		return getTotalMinutes() * (double) 60 + m_nSecond;
	}

	public boolean isValidDate()
	{
		return isValidDate(m_nNumber);
	}

	public boolean isValidTime()
	{
		return isValidTime(m_nNumber);
	}

	public boolean isWeekend()
	{
		return m_nWeekday == 1 || m_nWeekday == 7;
	}

	public boolean numberToDate(NumberFormatSettings cellBase,
			double number, int precision)
	{
		m_nNumber = number;
		return numberToDate(cellBase, precision);
	}

	public boolean numberToDate(double number, int precision)
	{
		m_nNumber = number;
		return numberToDate(null, precision);
	}

	public boolean numberToTime(double number, int precision)
	{
		m_nNumber = number;
		return numberToTime(precision);
	}

	public boolean numberToDateTime(NumberFormatSettings cellBase,
			double number, int precision)
	{
		m_nNumber = number;
		return numberToDateTime(cellBase, precision);
	}

	public boolean numberToDateTime(double number, int precision)
	{
		m_nNumber = number;
		return numberToDateTime(null, precision);
	}

	public void setDate(int month, int day, int year)
	{
		m_nMonth = (short) month;
		m_nDay = (short) day;
		m_nYear = (short) year;
	}

	public void setTime(int hour, int minute, int second, int millisecond)
	{
		m_nHour = (short) hour;
		m_nMinute = (short) minute;
		m_nSecond = (short) second;
		m_nMilliSecond = (short) millisecond;
	}

	public static short fixYear(int year)
	{
		// Only 0–99 shift: 5 gives 1905, while 2005 stays.
		if (year >= 0 && year <= 99)
			year += 1900;
		return (short) year;
	}

	public static short getDaysInMonth(int month, int year)
	{
		// month must be 1–12; 0 indexes the unused entry and yields 0.
		return month == 2 && isLeapYear(year) ? (short) 29
				: (short) monthLengths[month];
	}

	public static short getFirstMonthOfQuarter(int quarter)
	{
		return (short) ((quarter - 1) * 3 + 1);
	}

	public static boolean hasDisplayableDateComponent(double number)
	{
		// Serial 0 is excluded because it has no displayable day.
		return number >= 1 && number < 2958466.0;
	}

	public static boolean hasValidTimeComponent(double number)
	{
		// True only when the fractional part is nonzero: 3.0 gives false and 3.25 gives true.
		return isValidTime(number) && Math.floor(number) < number;
	}

	// whether the first year of the given century has a leap day (1900 counts as leap)
	private static boolean centuryStartsLeap(int century)
	{
		return century % 4 == 0 || century == 19;
	}

	public static boolean isLeapYear(int year)
	{
		// 1900 counts as a leap year to match the serial scheme used by dateToNumber and
		// applyNumber.
		return (year & 3) == 0 && (year % 100 != 0 || year
				% 400 == 0 || year == 1900);
	}

	public static boolean isValidDate(double number)
	{
		// 2958466 is one past the serial that dateToNumber gives for 9999-12-31, which is 2958465.
		return number >= 0 && number < 2958466.0;
	}

	public static boolean isValidTime(double number)
	{
		return number >= 0 && number < 2958466.0;
	}

	/**
	 * Goes through the date and time fields into a default-time-zone Calendar, so only whole
	 * seconds are set.
	 */
	public static long numberToMillis(double number, NumberFormatSettings cellBase)
	{
		ExcelDateTime dateTime = new ExcelDateTime(number);
		dateTime.numberToDateTime(cellBase, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.set(dateTime.m_nYear, dateTime.m_nMonth - 1,
				dateTime.m_nDay, dateTime.m_nHour, dateTime.m_nMinute,
				dateTime.m_nSecond);
		return calendar.getTime().getTime();
	}

	public static double getCurrentExcelTime()
	{
		return getExcelTime(new Date().getTime());
	}

	/**
	 * Reads local calendar fields for the instant and rebuilds the serial through
	 * dateTimeToNumber. m_nNumber is zeroed first so that, when dateToNumber rejects the year
	 * before computing, the fallback timeToNumber returns only the time-of-day fraction.
	 */
	public static double getExcelTime(long millis)
	{
		ExcelDateTime dateTime = ExcelDateTime.sharedInstance;
		ExcelDateTime.scratchDate.setTime(millis);
		ExcelDateTime.sharedInstance.m_nNumber = 0;
		ExcelDateTime.calendar.setTime(ExcelDateTime.scratchDate);
		ExcelDateTime.sharedInstance.setDate(
				ExcelDateTime.calendar.get(Calendar.MONTH) + 1,
				ExcelDateTime.calendar.get(Calendar.DAY_OF_MONTH),
				ExcelDateTime.calendar.get(Calendar.YEAR));
		ExcelDateTime.sharedInstance.setTime(
				ExcelDateTime.calendar.get(Calendar.HOUR_OF_DAY),
				ExcelDateTime.calendar.get(Calendar.MINUTE),
				ExcelDateTime.calendar.get(Calendar.SECOND),
				ExcelDateTime.calendar.get(Calendar.MILLISECOND));
		if (!ExcelDateTime.sharedInstance.dateTimeToNumber())
			ExcelDateTime.sharedInstance.timeToNumber(
					ExcelDateTime.calendar.get(Calendar.MONTH) == 0
							&& ExcelDateTime.calendar
									.get(Calendar.DAY_OF_WEEK) == 0
							&& ExcelDateTime.calendar.get(Calendar.YEAR) == 0);
		return ExcelDateTime.sharedInstance.m_nNumber;
	}
}
