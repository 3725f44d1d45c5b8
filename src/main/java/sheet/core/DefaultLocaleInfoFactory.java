/*
 * Supplies locale data taken from the Java platform for the locale pair of a format locale and a
 * UI locale. A zero locale is first resolved: the format locale to the platform default, the UI
 * locale to the format locale. Each getter looks in the caller's context and then in a global
 * cache; otherwise it builds the object and stores it in both. Separators, names and input words
 * are keyed with the collation weight table of the UI locale, while symbols and patterns come from
 * the Java locale of the format locale. Date settings start with the basic settings and then add
 * formats, names, input patterns and input words.
 */
package sheet.core;

import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Locale data taken from the Java platform: separators, currency and names of the format locale,
 * the built-in number formats, the date and time input patterns, text comparators and code page
 * converters. Objects are cached per context, or globally when there is no context.
 */
public class DefaultLocaleInfoFactory implements LocaleUtils.LocaleInfoFactory
{
	/**
	 * Type ids that key the basic settings and comparators in the caches, taken once when the
	 * class loads.
	 */
	private static final int basicType = allocateType();
	private static final int comparatorType = allocateType();
	/**
	 * Objects made for any context are also kept here, keyed by type and locale pair; every access
	 * locks on it.
	 */
	private static final ObjectTable globalCache = new ObjectTable(8);

	private static int allocateType()
	{
		return LocaleTypeKey.allocateId();
	}

	/** The built-in number formats, indexed by their format number. */
	private static final String[] builtInFormats = new String[64];
	/**
	 * Format numbers left unset below read as "General", so every index 0..63 has a pattern.
	 */
	static
	{
		String[] f = builtInFormats;
		f[0] = "General";
		f[1] = "0";
		f[2] = "0.00";
		f[3] = "#,##0";
		f[4] = "#,##0.00";
		f[5] = "$#,##0_);($#,##0)";
		f[6] = "$#,##0_);[Red]($#,##0)";
		f[7] = "$#,##0.00_);($#,##0.00)";
		f[8] = "$#,##0.00_);[Red]($#,##0.00)";
		f[9] = "0%";
		f[10] = "0.00%";
		f[11] = "0.00E+00";
		f[12] = "# ?/?";
		f[13] = "# ??/??";
		f[14] = "m/d/yyyy";
		f[15] = "d-mmm-yy";
		f[16] = "d-mmm";
		f[17] = "mmm-yy";
		f[18] = "h:mm AM/PM";
		f[19] = "h:mm:ss AM/PM";
		f[20] = "h:mm";
		f[21] = "h:mm:ss";
		f[22] = "m/d/yyyy h:mm";
		f[37] = "#,##0 ;(#,##0)";
		f[38] = "#,##0 ;[Red](#,##0)";
		f[39] = "#,##0.00;(#,##0.00)";
		f[40] = "#,##0.00;[Red](#,##0.00)";
		f[45] = "mm:ss";
		f[46] = "[h]:mm:ss";
		f[47] = "mm:ss.0";
		f[48] = "##0.0E+0";
		f[49] = "@";
		for (int i = 0; i < f.length; i++)
			if (f[i] == null)
				f[i] = "General";
	}

	/** The Java locale of a locale id: language in bits 0-10, country in bits 11-20. */
	static Locale toJavaLocale(int lcid)
	{
		// Each letter takes five bits, with 'a' as 1: "en" is 5<<5 | 14 = 174, which gives 'e'
		// from 174>>5 and 'n' from the low five bits. The country letters come from bits 16-20 and
		// 11-15.
		int lang = lcid & 0x3FF;
		int country = lcid & 0x1FF800;
		String language = "" + letter(lang >> 5) + letter(lang);
		String region = country == 0 ? "" : "" + letter(country >> 16) + letter(country >> 11);
		// A letter value outside 1..26 becomes a space, so an id without two language letters
		// gives Locale.US, and a region without two letters is dropped.
		if (language.trim().length() < 2)
			return Locale.US;
		return new Locale(language, region.trim().length() < 2 ? "" : region);
	}

	private static char letter(int n)
	{
		n &= 0x1F;
		return n >= 1 && n <= 26 ? (char) ('a' + n - 1) : ' ';
	}

	public int getDefault()
	{
		Locale l = Locale.getDefault();
		String country = l.getCountry();
		// A platform locale whose language is not two letters, or whose country is neither empty
		// nor two letters, gets the fixed fallback id.
		if (l.getLanguage().length() != 2 || (country.length() != 0 && country.length() != 2))
			return 1415342;
		return LocaleUtils.makeLocaleID(l.getLanguage(), country, (short) 0);
	}

	public CodePage getTextConverter(short codePage)
	{
		DefaultCodePage cp = new DefaultCodePage();
		cp.setCodePage(codePage);
		return cp;
	}

	public short[] getInstalledCodePages()
	{
		return new short[] { 1200, 1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258, (short) 65001 };
	}

	private static LocaleTypeKey lookup(SharedContext parent, int type, int formatLocale, int uiLocale)
	{
		if (parent != null)
		{
			LocaleTypeKey o = parent.getLocaleObj(type, formatLocale, uiLocale);
			if (o != null)
				return o;
		}
		synchronized (globalCache)
		{
			return globalCache.get(type, formatLocale, uiLocale);
		}
	}

	private static void store(SharedContext parent, LocaleTypeKey o)
	{
		if (parent != null)
			parent.addLocaleObj(o);
		// The first object stored for a type and locale pair stays in the global cache; later ones
		// are kept only in their own context.
		synchronized (globalCache)
		{
			if (globalCache.get(o.m_nObjType, o.m_lcidFormat, o.m_lcidUI) == null)
				globalCache.add(o);
		}
	}

	private static int[] normalize(int formatLocale, int uiLocale)
	{
		if (formatLocale == 0)
			formatLocale = LocaleUtils.getDefault();
		if (uiLocale == 0)
			uiLocale = formatLocale;
		return new int[] { formatLocale, uiLocale };
	}

	public StringComparator getStringComparator(SharedContext parent, int formatLocale, int uiLocale)
	{
		int[] l = normalize(formatLocale, uiLocale);
		// without a context every caller gets its own comparator, as it may keep preparsed text
		if (parent == null)
			return new StringComparator(CollationWeightTable.getWeightTable(null, l[1]));
		// With a context, the comparator is wrapped in a holder so that the caches can key it by
		// type and locale pair like the other locale objects.
		LocaleTypeKey o = lookup(parent, comparatorType, l[0], l[1]);
		if (o != null)
			return ((ComparatorHolder) o).comparator;
		ComparatorHolder h = new ComparatorHolder(l[0], l[1],
			new StringComparator(CollationWeightTable.getWeightTable(parent, l[1])));
		store(parent, h);
		return h.comparator;
	}

	/** Keeps a comparator in the locale object caches. */
	private static final class ComparatorHolder extends LocaleTypeKey
	{
		final StringComparator comparator;

		ComparatorHolder(int formatLocale, int uiLocale, StringComparator comparator)
		{
			super(comparatorType, formatLocale, uiLocale);
			this.comparator = comparator;
		}
	}

	/** Settings objects are made once per locale pair; their class fixes their type. */
	private static final class BasicSettings extends NumberFormatSettings
	{
		BasicSettings(int formatLocale, int uiLocale)
		{
			super(basicType, formatLocale, uiLocale);
		}
	}

	public NumberFormatSettings getBasicLocaleInfo(SharedContext parent, int formatLocale, int uiLocale)
	{
		int[] l = normalize(formatLocale, uiLocale);
		LocaleTypeKey o = lookup(parent, basicType, l[0], l[1]);
		if (o != null)
			return (NumberFormatSettings) o;
		BasicSettings s = new BasicSettings(l[0], l[1]);
		fillBasic(s, CollationWeightTable.getWeightTable(parent, l[1]), toJavaLocale(l[0]));
		store(parent, s);
		return s;
	}

	public DateFormatInfo getExtendedLocaleInfo(SharedContext parent, int formatLocale, int uiLocale)
	{
		int[] l = normalize(formatLocale, uiLocale);
		LocaleTypeKey o = lookup(parent, DateFormatInfo.getObjType(), l[0], l[1]);
		if (o != null)
			return (DateFormatInfo) o;
		DateFormatInfo d = new DateFormatInfo(l[0], l[1]);
		CollationWeightTable wt = CollationWeightTable.getWeightTable(parent, l[1]);
		Locale locale = toJavaLocale(l[0]);
		fillBasic(d, wt, locale);
		fillDates(d, wt, locale);
		store(parent, d);
		return d;
	}

	private static void fillBasic(NumberFormatSettings s, CollationWeightTable wt, Locale locale)
	{
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
		char dec = dfs.getDecimalSeparator();
		char thou = dfs.getGroupingSeparator();
		// A narrow no-break space as grouping separator is stored as a plain no-break space.
		if (thou == '\u202F')
			thou = '\u00A0';
		// With a decimal comma, the list separator becomes ';' and the array column separator '\',
		// so neither of them clashes with the decimal separator.
		char list = dec == ',' ? ';' : ',';
		s.m_ctDecimalSeparator = new CollationElement(wt, dec);
		s.m_ctThousandsSeparator = new CollationElement(wt, thou);
		s.m_ctListSeparator = new CollationElement(wt, list);
		s.m_listSepAsArray[0] = list;
		s.m_ctArrayColSeparator = new CollationElement(wt, dec == ',' ? '\\' : ',');
		s.m_ctArrayRowSeparator = new CollationElement(wt, ';');
		s.m_ctAutoFillSeparator = new CollationElement(wt, ',');
		s.m_ctDateSeparator = new CollationElement(wt, dateSeparator(locale));
		s.m_ctTimeSeparator = new CollationElement(wt, ':');
		s.m_ctUserEscape = new CollationElement(wt, '\\');
		s.m_stCurrencySymbol = new CollationKey(wt, dfs.getCurrencySymbol());
		s.m_stAMPM = new CollationKey(wt, "AM/PM");
		String country = locale.getCountry();
		// Only the countries US, LR and MM count as non-metric.
		s.m_bMetric = !(country.equals("US") || country.equals("LR") || country.equals("MM"));
		s.m_eDateTimeType = 0;
	}

	private static String shortDatePattern(Locale locale)
	{
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "M/d/yy";
	}

	private static char dateSeparator(Locale locale)
	{
		// Takes the first char that is not a letter, quote or space: "M/d/yy" gives '/' and
		// "dd.MM.yy" gives '.'; a pattern with no such char gives '/'.
		String p = shortDatePattern(locale);
		for (int i = 0; i < p.length(); i++)
		{
			char c = p.charAt(i);
			if (!Character.isLetter(c) && c != '\'' && c != ' ')
				return c;
		}
		return '/';
	}

	/** The order of day, month and year in the short date pattern, as "MDY", "DMY" or "YMD". */
	private static String dateOrder(Locale locale)
	{
		// "M/d/yy" gives "MDY" and "dd.MM.yy" gives "DMY"; a pattern that names fewer than three
		// of the fields falls back to "MDY".
		String p = shortDatePattern(locale);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < p.length(); i++)
		{
			char c = Character.toUpperCase(p.charAt(i));
			if ((c == 'D' || c == 'M' || c == 'Y') && order.indexOf(String.valueOf(c)) < 0)
				order.append(c);
		}
		return order.length() == 3 ? order.toString() : "MDY";
	}

	private static void fillDates(DateFormatInfo d, CollationWeightTable wt, Locale locale)
	{
		DateFormatSymbols sym = DateFormatSymbols.getInstance(locale);
		String order = dateOrder(locale);
		String sep = String.valueOf(d.m_ctDateSeparator.m_ch);
		String[] sections = new String[3];
		for (int i = 0; i < 3; i++)
		{
			char c = order.charAt(i);
			sections[i] = c == 'M' ? "m" : c == 'D' ? "d" : "yyyy";
		}
		// Order "DMY" with separator '.' gives the sections d, m and yyyy and the short date
		// "d.m.yyyy", which replaces formats 14 and 22 in a clone, leaving the shared built-in
		// table unchanged.
		String shortDate = sections[0] + sep + sections[1] + sep + sections[2];

		d.m_valueFormats = builtInFormats.clone();
		d.m_valueFormats[14] = shortDate;
		d.m_valueFormats[22] = shortDate + " h:mm";
		d.m_valueFormatHidden = new boolean[d.m_valueFormats.length];
		d.m_valueFormatMapping = new int[d.m_valueFormats.length];
		// Each format maps to its own number; 5 to 8 are the currency formats.
		for (int i = 0; i < d.m_valueFormatMapping.length; i++)
			d.m_valueFormatMapping[i] = i;
		d.m_valueFormatIsCurrency = new boolean[d.m_valueFormats.length];
		for (int i = 5; i <= 8; i++)
			d.m_valueFormatIsCurrency[i] = true;
		d.m_valueFormatsToWrite = new byte[0];

		d.m_longMonthNames = keys(wt, sym.getMonths(), 0, 12);
		d.m_shortMonthNames = keys(wt, sym.getShortMonths(), 0, 12);
		// the weekday arrays of the platform start at index 1 with Sunday
		d.m_longDayNames = keys(wt, sym.getWeekdays(), 1, 7);
		d.m_shortDayNames = keys(wt, sym.getShortWeekdays(), 1, 7);
		d.m_altLongDayNames = d.m_longDayNames;
		d.m_altShortDayNames = d.m_shortDayNames;

		d.m_strLeftDateField = sections[0];
		d.m_strMiddleDateField = sections[1];
		d.m_strRightDateField = sections[2];
		d.m_nMonthDigits = 1;
		d.m_nDayDigits = 1;
		d.m_nYearDigits = 4;
		String timePattern = DateFormat.getTimeInstance(DateFormat.SHORT, locale) instanceof SimpleDateFormat
			? ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale)).toPattern() : "h:mm a";
		d.m_bWantAMPM = timePattern.indexOf('a') >= 0;
		// AM/PM counts as left only when 'a' comes before an 'h'; a pattern with no 'h' gives
		// false, since indexOf then returns -1.
		d.m_bLeftAMPM = d.m_bWantAMPM && timePattern.indexOf('a') < timePattern.indexOf('h');
		d.m_nHourDigits = timePattern.indexOf("hh") >= 0 || timePattern.indexOf("HH") >= 0 ? 2 : 1;

		// input patterns: numeric dates in the order of the locale, dates with month names, times
		String num = order.replace('Y', 'Y');
		// Dropping the year from the order gives the day-month pattern, so "DMY" gives "D/M".
		String dm = order.replace("Y", "");
		addInput(d, num.charAt(0) + "/" + num.charAt(1) + "/" + num.charAt(2), (short) 14);
		// A year-first order has already added "Y/M/D" just above, so the pattern is added only
		// once.
		if (!order.startsWith("Y"))
			addInput(d, "Y/M/D", (short) 14);
		addInput(d, dm.charAt(0) + "/" + dm.charAt(1), (short) 16);
		addInput(d, "D/[Month]/Y", (short) 15);
		addInput(d, "D/[Month]", (short) 16);
		addInput(d, "[Month]/Y", (short) 17);
		addInput(d, "[Month] D , Y", (short) 15);
		addInput(d, "[Month] D", (short) 16);
		addInput(d, "D [Month] Y", (short) 15);
		addInput(d, "D [Month]", (short) 16);
		addInput(d, "[Month] Y", (short) 17);
		addInput(d, "h:m:s [am/pm]", (short) 19);
		addInput(d, "h:m [am/pm]", (short) 18);
		addInput(d, "h [am/pm]", (short) 18);
		addInput(d, "h:m:s", (short) 21);
		addInput(d, "h:m", (short) 20);

		// Long and short month names become words of type 0x4001 with values 1..12. The English
		// and the locale AM/PM strings become words of type 0x8009 with values 0 and 1, and
		// addToken skips a word whose weights equal those of one already added.
		for (int m = 0; m < 12; m++)
		{
			addToken(d, wt, sym.getMonths()[m], 0x4001, m + 1);
			addToken(d, wt, sym.getShortMonths()[m], 0x4001, m + 1);
		}
		addToken(d, wt, "AM", 0x8009, 0);
		addToken(d, wt, "PM", 0x8009, 1);
		String[] ampm = sym.getAmPmStrings();
		addToken(d, wt, ampm[0], 0x8009, 0);
		addToken(d, wt, ampm[1], 0x8009, 1);
		addToken(d, wt, "A", 0x8009, 0);
		addToken(d, wt, "P", 0x8009, 1);
	}

	private static void addInput(DateFormatInfo d, String pattern, short formatIndex)
	{
		d.m_dateTimeInputFormats.add(new FormatPattern(pattern, formatIndex));
	}

	/** Adds an input word unless the same word is there; longer words are tried first. */
	private static void addToken(DateFormatInfo d, CollationWeightTable wt, String word, int type, int value)
	{
		if (word == null || word.length() == 0)
			return;
		// One trailing period is dropped, so "janv." is stored as "janv".
		word = word.endsWith(".") ? word.substring(0, word.length() - 1) : word;
		DateTimeInputToken token = new DateTimeInputToken(wt, word, type, value);
		int pos = d.m_dateTimeInputTokens.getSize();
		// The token goes before the first stored token that has fewer weights: with lengths 7 and
		// 3 stored, a token of length 5 lands at position 1, and when none is shorter it goes at
		// the end.
		for (int i = 0; i < d.m_dateTimeInputTokens.getSize(); i++)
		{
			DateTimeInputToken other = (DateTimeInputToken) d.m_dateTimeInputTokens.getObject(i);
			if (other.getStringToken().equalsWeights(token.getStringToken().m_weights))
				return;
			if (pos == d.m_dateTimeInputTokens.getSize()
					&& other.getStringToken().m_weights.length < token.getStringToken().m_weights.length)
				pos = i;
		}
		d.m_dateTimeInputTokens.insert(token, pos);
	}

	private static CollationKey[] keys(CollationWeightTable wt, String[] names, int from, int count)
	{
		CollationKey[] keys = new CollationKey[count];
		for (int i = 0; i < count; i++)
			keys[i] = new CollationKey(wt, names[from + i]);
		return keys;
	}

	public double getFontScale(int locale)
	{
		return 1.0;
	}

	public String getUIFont(int locale)
	{
		return "Dialog";
	}

	public String getDocFontSerif(int locale)
	{
		return "Serif";
	}

	public String getDocFontSansSerif(int locale)
	{
		return "SansSerif";
	}

	public String[] getUIFontList(int locale)
	{
		return fontList("Dialog");
	}

	public String[] getDocFontListSerif(int locale)
	{
		return fontList("Serif");
	}

	public String[] getDocFontListSansSerif(int locale)
	{
		return fontList("SansSerif");
	}

	/** The installed font families with the logical font first; just that one when headless. */
	private static String[] fontList(String first)
	{
		// Without a display there are no font families to ask for.
		if (GraphicsEnvironment.isHeadless())
			return new String[] { first };
		String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String[] list = new String[names.length + 1];
		list[0] = first;
		System.arraycopy(names, 0, list, 1, names.length);
		return list;
	}
}
