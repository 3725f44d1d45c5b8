package sheet.core;

/**
 * Locale-specific symbols used when numbers, dates and formulas are entered or shown: separators,
 * the currency symbol, the AM/PM designator and the date order. One instance is kept per format and
 * UI locale.
 */
public class NumberFormatSettings extends LocaleTypeKey {
    /**
     * Separators are collation elements, so parsers match them by weight, not by char.
     */
    public CollationElement m_ctDecimalSeparator;
    public CollationElement m_ctThousandsSeparator;
    /**
     * Whoever changes the list separator must also update m_listSepAsArray, which holds its own
     * char.
     */
    public CollationElement m_ctListSeparator;
    public CollationElement m_ctArrayColSeparator;
    public CollationElement m_ctArrayRowSeparator;
    public CollationElement m_ctAutoFillSeparator;
    public CollationElement m_ctDateSeparator;
    public CollationElement m_ctTimeSeparator;
    public CollationElement m_ctUserEscape;
    /**
     * The currency symbol and AM/PM are collation keys, since they may span several chars.
     */
    public CollationKey m_stCurrencySymbol;
    public CollationKey m_stAMPM;
    /** The list separator as a one-char array, for unparsers that append char arrays. */
    public char[] m_listSepAsArray = new char[1];
    public boolean m_bMetric;
    /** Date order and calendar style of the locale; DateFormatInfo picks patterns by it. */
    public short m_eDateTimeType;

    /**
     * Keyed by object type, format locale and UI locale through LocaleTypeKey.
     */
    protected NumberFormatSettings(int objType, int formatLocale, int uiLocale) {
        super(objType, formatLocale, uiLocale);
    }
}
