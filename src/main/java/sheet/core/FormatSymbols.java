/*
 * Holds the characters and words that have special meaning in number and date format strings for
 * one pair of format and UI locale ids, built either from locale resources or from built-in
 * defaults. getFormatSymbols is the entry point: it looks first in the context's locale-object
 * cache, then in a static table shared by all contexts, and constructs a new instance only when
 * both miss. The constructor fills every token before calling initSpecialChars, which joins those
 * tokens into two lookup strings, one for number formats and a larger one that also covers date
 * and time.
 */
package sheet.core;

/** Locale dependent symbols used in number and date format strings. One instance is cached per
    format and UI locale. */
public class FormatSymbols
    extends LocaleTypeKey {
  /**
   * Single-character tokens, each loaded from resources or set to a default character; the era,
   * far-east and Thai ones may hold U+FFFD, which initSpecialChars treats as not defined for the
   * locale.
   */
  public CollationElement m_ctDigit, m_ctDigitIfNeeded, m_ctDigitOrSpace, m_ctScientific, m_ctPercent,
      m_ctFraction, m_ctString, m_ctText, m_ctFill, m_ctSkip, m_ctLBracket, m_ctRBracket, m_ctYear, m_ctMonth, m_ctDay,
      m_ctHour, m_ctMinute, m_ctSecond, m_ctEraName, m_ctEraYear, m_ctFarEastDay, m_ctThaiMonth, m_ctThaiDay, m_ctThaiYear,
      m_ctThaiHour, m_ctThaiMinute, m_ctThaiSecond, m_ctBhuddistYear, m_ctThaiDigits;

  /**
   * Word token; only its first character goes into the special-character strings.
   */
  public CollationKey m_stGeneral;

  // Comparison operators.
  public CollationKey[] m_formatOps = new CollationKey[6];
  public CollationElement m_ctSeparator;
  /**
   * Fixed English spellings built in the constructor whatever the locale; only the first character
   * of m_stEnglishAMPM is marked special.
   */
  public CollationKey m_stEnglishAMPM, m_stEnglishAP;

  /** Characters with a special meaning in format strings. */
  public MutableText m_cbSpecialChars, m_cbSpecialCharsDateTime;

  /** Place to specify the colors. */
  public CollationKey[] m_colors = new CollationKey[9];

  /**
   * Must run after every token field is set, because it reads each one; m_stGeneral is
   * dereferenced here, so it must not be null.
   */
  protected void initSpecialChars(NumberFormatSettings settings) {
    m_cbSpecialChars = new MutableText();
    m_cbSpecialChars.append(m_ctLBracket);
    m_cbSpecialChars.append(m_ctString);
    m_cbSpecialChars.append(m_ctFill);
    m_cbSpecialChars.append(m_ctSkip);
    m_cbSpecialChars.append(settings.m_ctUserEscape);
    m_cbSpecialChars.append(m_stGeneral.m_chars[0]);
    m_cbSpecialChars.append(m_ctSeparator);

    // Created from the common characters appended so far, before the number-only characters are
    // added to m_cbSpecialChars below.
    m_cbSpecialCharsDateTime = new MutableText(m_cbSpecialChars);
    m_cbSpecialCharsDateTime.append(settings.m_ctDateSeparator);
    m_cbSpecialCharsDateTime.append(settings.m_ctTimeSeparator);
    m_cbSpecialCharsDateTime.append(settings.m_stAMPM.m_chars[0]);
    m_cbSpecialCharsDateTime.append(m_stEnglishAMPM.m_chars[0]);
    m_cbSpecialCharsDateTime.append(m_ctHour);
    m_cbSpecialCharsDateTime.append(m_ctMinute);
    m_cbSpecialCharsDateTime.append(m_ctSecond);
    m_cbSpecialCharsDateTime.append(m_ctYear);
    m_cbSpecialCharsDateTime.append(m_ctMonth);
    m_cbSpecialCharsDateTime.append(m_ctDay);
    // Could be undefined.
    if (m_ctEraName.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctEraName);
    }
    if (m_ctEraYear.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctEraYear);
    }
    if (m_ctFarEastDay.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctFarEastDay);
    }
    if (m_ctThaiMonth.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiMonth);
    }
    if (m_ctThaiDay.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiDay);
    }
    if (m_ctThaiYear.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiYear);
    }
    if (m_ctThaiHour.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiHour);
    }
    if (m_ctThaiMinute.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiMinute);
    }
    if (m_ctThaiSecond.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiSecond);
    }
    if (m_ctBhuddistYear.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctBhuddistYear);
    }

    // Number-only characters, including the locale's decimal and thousands separators and the
    // first character of the currency symbol.
    m_cbSpecialChars.append(m_ctDigit);
    m_cbSpecialChars.append(m_ctDigitIfNeeded);
    m_cbSpecialChars.append(m_ctDigitOrSpace);
    m_cbSpecialChars.append(m_ctPercent);
    m_cbSpecialChars.append(m_ctScientific);
    m_cbSpecialChars.append(m_ctFraction);
    m_cbSpecialChars.append(m_ctText);
    m_cbSpecialChars.append(settings.m_ctDecimalSeparator);
    m_cbSpecialChars.append(settings.m_ctThousandsSeparator);
    m_cbSpecialChars.append(settings.m_stCurrencySymbol.m_chars[0]);
    if (m_ctThaiDigits.m_ch != '\uFFFD') {
      m_cbSpecialCharsDateTime.append(m_ctThaiDigits);
    }
  }

  /**
   * Passes localeFlags and both locale ids to LocaleTypeKey, the same triple getFormatSymbols uses
   * for the context lookup.
   */
  protected FormatSymbols(SharedContext ic, NumberFormatSettings settings) {
    super(FormatSymbols.localeFlags, settings.m_lcidFormat, settings.m_lcidUI);
    // The two-character operators are stored before "<", "=" and ">", their leading characters, so
    // a scan in array order meets the longer form first.
    m_formatOps[0] = new CollationKey(ic, "<=");
    m_formatOps[1] = new CollationKey(ic, ">=");
    m_formatOps[2] = new CollationKey(ic, "<>");
    m_formatOps[3] = new CollationKey(ic, "<");
    m_formatOps[4] = new CollationKey(ic, "=");
    m_formatOps[5] = new CollationKey(ic, ">");
    m_stEnglishAMPM = new CollationKey(ic, "AM/PM");
    m_stEnglishAP = new CollationKey(ic, "A/P");

    // Locale resources are tried only for a known regional UI locale; any other locale goes
    // straight to the defaults.
    if (LocaleUtils.isKnownRegionalLocale(settings.m_lcidUI)) {
      try {
        Resources.ResourceReader resources = Resources.ResourceReader.getResources(ic, settings.m_lcidUI);
        // Each token is read by its resource id; if any read throws, the fields filled so far are
        // overwritten by the default block below.
        m_ctDigit = resources.getCharToken(ic, 1073741827);
        m_ctDigitIfNeeded = resources.getCharToken(ic, 1073741828);
        m_ctDigitOrSpace = resources.getCharToken(ic, 1073741829);
        m_ctScientific = resources.getCharToken(ic, 1073741830);
        m_ctPercent = resources.getCharToken(ic, 1073741831);
        m_ctFraction = resources.getCharToken(ic, 1073741832);
        m_ctString = resources.getCharToken(ic, 1073741834);
        m_ctText = resources.getCharToken(ic, 1073741835);
        m_ctFill = resources.getCharToken(ic, 1073741836);
        m_ctSkip = resources.getCharToken(ic, 1073741837);
        m_ctLBracket = resources.getCharToken(ic, 1073741838);
        m_ctRBracket = resources.getCharToken(ic, 1073741839);
        m_ctYear = resources.getCharToken(ic, 1073741840);
        m_ctMonth = resources.getCharToken(ic, 1073741841);
        m_ctDay = resources.getCharToken(ic, 1073741842);
        m_ctHour = resources.getCharToken(ic, 1073741843);
        m_ctMinute = resources.getCharToken(ic, 1073741844);
        m_ctSecond = resources.getCharToken(ic, 1073741845);
        m_ctEraName = resources.getCharToken(ic, 1073741846);
        m_ctEraYear = resources.getCharToken(ic, 1073741847);
        m_ctFarEastDay = resources.getCharToken(ic, 1073741848);
        m_ctThaiMonth = resources.getCharToken(ic, 1073741851);
        m_ctThaiDay = resources.getCharToken(ic, 1073741852);
        m_ctThaiYear = resources.getCharToken(ic, 1073741853);
        m_ctThaiHour = resources.getCharToken(ic, 1073741854);
        m_ctThaiMinute = resources.getCharToken(ic, 1073741855);
        m_ctThaiSecond = resources.getCharToken(ic, 1073741856);
        m_ctBhuddistYear = resources.getCharToken(ic, 1073741850);
        m_ctThaiDigits = resources.getCharToken(ic, 1073741849);
        m_stGeneral = resources.getStringToken(ic, 1073741859);
        m_colors[0] = resources.getStringToken(ic, 1073741860);
        m_colors[1] = resources.getStringToken(ic, 1073741861);
        m_colors[2] = resources.getStringToken(ic, 1073741862);
        m_colors[3] = resources.getStringToken(ic, 1073741863);
        m_colors[4] = resources.getStringToken(ic, 1073741864);
        m_colors[5] = resources.getStringToken(ic, 1073741865);
        m_colors[6] = resources.getStringToken(ic, 1073741866);
        m_colors[7] = resources.getStringToken(ic, 1073741867);
        m_colors[8] = resources.getStringToken(ic, 1073741868);
        m_ctSeparator = resources.getCharToken(ic, 1073741869);
        // Called here too because the early return skips the call at the end of the constructor.
        initSpecialChars(settings);
        // Normal case returns.
        return;
      } catch (Throwable y) {
        // Fall back to the defaults below.
      }
    }

    // Assign all of the defaults.
    m_ctDigit = new CollationElement(ic, '0');
    m_ctDigitIfNeeded = new CollationElement(ic, '#');
    m_ctDigitOrSpace = new CollationElement(ic, '?');
    m_ctScientific = new CollationElement(ic, 'E');
    m_ctPercent = new CollationElement(ic, '%');
    m_ctFraction = new CollationElement(ic, '/');
    m_ctString = new CollationElement(ic, '\"');
    m_ctText = new CollationElement(ic, '@');
    m_ctFill = new CollationElement(ic, '*');
    m_ctSkip = new CollationElement(ic, '_');
    m_ctLBracket = new CollationElement(ic, '[');
    m_ctRBracket = new CollationElement(ic, ']');
    m_ctYear = new CollationElement(ic, 'y');
    m_ctMonth = new CollationElement(ic, 'm');
    m_ctDay = new CollationElement(ic, 'd');
    m_ctHour = new CollationElement(ic, 'h');
    // Minute and month share the default 'm'.
    m_ctMinute = new CollationElement(ic, 'm');
    m_ctSecond = new CollationElement(ic, 's');
    m_ctEraName = new CollationElement(ic, 'g');
    m_ctEraYear = new CollationElement(ic, 'e');
    m_ctFarEastDay = new CollationElement(ic, 'a');
    m_ctThaiMonth = new CollationElement(ic, 'ด');
    m_ctThaiDay = new CollationElement(ic, 'ว');
    m_ctThaiYear = new CollationElement(ic, 'ป');
    m_ctThaiHour = new CollationElement(ic, 'ช');
    m_ctThaiMinute = new CollationElement(ic, 'น');
    m_ctThaiSecond = new CollationElement(ic, 'ท');
    m_ctBhuddistYear = new CollationElement(ic, 'b');
    m_ctThaiDigits = new CollationElement(ic, 't');
    m_stGeneral = new CollationKey(ic, "General");
    m_colors[0] = new CollationKey(ic, "Black");
    m_colors[1] = new CollationKey(ic, "Blue");
    m_colors[2] = new CollationKey(ic, "Cyan");
    m_colors[3] = new CollationKey(ic, "Green");
    m_colors[4] = new CollationKey(ic, "Magenta");
    m_colors[5] = new CollationKey(ic, "Red");
    m_colors[6] = new CollationKey(ic, "White");
    m_colors[7] = new CollationKey(ic, "Yellow");
    m_colors[8] = new CollationKey(ic, "Color");
    m_ctSeparator = new CollationElement(ic, ';');

    // Reached only on the fallback path, after every default is set.
    initSpecialChars(settings);
  }

  /**
   * Returns the instance for the settings' format and UI locale ids, creating it at most once per
   * pair in the static table; with a null context that table is the only cache used.
   */
  public static FormatSymbols getFormatSymbols(SharedContext ic, NumberFormatSettings settings) {
    FormatSymbols created, symbols = null;
    // First lookup, without locking, in the per-context cache keyed by localeFlags and both ids.
    LocaleTypeKey cached = ic != null ? ic.getLocaleObj(FormatSymbols.localeFlags, settings.m_lcidFormat, settings.m_lcidUI) : null;

    if (cached == null) {
      // Holding the table's lock makes the get-then-add one step, so concurrent callers for the
      // same pair receive one instance.
      synchronized (FormatSymbols.g_sharedSymbols) {
        if ((symbols = (FormatSymbols) FormatSymbols.g_sharedSymbols.get(settings.m_lcidFormat, settings.m_lcidUI)) == null) {
          symbols = created = new FormatSymbols(ic, settings);
          FormatSymbols.g_sharedSymbols.add(created);
        }
      }
      // Records the found or new instance in the context so the next call for this pair is
      // answered by the first lookup.
      if (ic != null) {
        ic.addLocaleObj(symbols);
      }
    } else {
      symbols = (FormatSymbols) cached;
    }
    return symbols;
  }

  // Cache of the symbols shared by all contexts.
  private static int localeFlags = allocateId();
  /**
   * Looked up by format and UI locale ids; every access in getFormatSymbols holds its lock.
   */
  private static ObjectTable g_sharedSymbols = new ObjectTable(4);
}
