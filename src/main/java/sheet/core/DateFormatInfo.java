/*
 * Holds a locale's date and time formatting settings: a table of value format strings with
 * per-entry flags, month and day name keys, date field separators for several calendar layouts,
 * digit counts and AM/PM preferences. It also holds lists of input formats and tokens.
 * getAutomaticFormat picks a pattern by property type and the inherited m_eDateTimeType, either
 * returning a table entry or building one from the year digits and AM/PM settings.
 * getPreferredTimeFormatIndex names the table slots that method uses by default for times.
 */
package sheet.core;

public class DateFormatInfo extends NumberFormatSettings {
    public String[] m_valueFormats;
    public boolean[] m_valueFormatHidden;
    public int[] m_valueFormatMapping;
    public boolean[] m_valueFormatIsCurrency;
    public byte[] m_valueFormatsToWrite;
    public CollationKey[] m_longMonthNames;
    public CollationKey[] m_shortMonthNames;
    public CollationKey[] m_longDayNames;
    public CollationKey[] m_shortDayNames;
    public CollationKey[] m_altLongDayNames;
    public CollationKey[] m_altShortDayNames;
    public String m_strLeftDateField;
    public String m_strMiddleDateField;
    public String m_strRightDateField;
    public String m_strLeftShortEraDateField;
    public String m_strMiddleShortEraDateField;
    public String m_strRightShortEraDateField;
    public String m_strLeftLongEraDateField;
    public String m_strMiddleLongEraDateField;
    public String m_strRightLongEraDateField;
    public String m_strLeftFeLongDateField;
    public String m_strMiddleFeLongDateField;
    public String m_strRightFeLongDateField;
    public String m_strLeftThaiDateField;
    public String m_strMiddleThaiDateField;
    public String m_strRightThaiDateField;
    public String m_strLeftBhuddistDateField;
    public String m_strMiddleBhuddistDateField;
    public String m_strRightBhuddistDateField;
    public int m_nMonthDigits;
    public int m_nDayDigits;
    public int m_nYearDigits;
    public String m_strLeftDateFieldDesc;
    public String m_strMiddleDateFieldDesc;
    public String m_strRightDateFieldDesc;
    public String m_strLeftDateFieldDescHan;
    public String m_strMiddleDateFieldDescHan;
    public String m_strRightDateFieldDescHan;
    public int m_nHourDigits;
    public boolean m_bWantAMPM;
    public boolean m_bLeftAMPM;
    public final DisposableList m_dateTimeInputFormats;
    public final DisposableList m_dateTimeInputTokens;
    /**
     * Allocated once when the class loads and shared by every instance as the type id passed to
     * the superclass.
     */
    private static int objType = allocateId();

    public DateFormatInfo(int numSizeBytes, int expectedVersion) {
        super(objType, numSizeBytes, expectedVersion);
        m_dateTimeInputFormats = new DisposableList(FormatPattern.class);
        m_dateTimeInputTokens = new DisposableList(DateTimeInputToken.class);
    }

    /**
     * Month and day accessors take one-based numbers, so 1 reads array slot 0; 0 or a number past
     * the array throws.
     */
    public final CollationKey getLongMonthName(int eMonth) {
        return m_longMonthNames[eMonth - 1];
    }

    public final CollationKey getShortMonthName(int eMonth) {
        return m_shortMonthNames[eMonth - 1];
    }

    public final CollationKey getLongDayName(int eDay) {
        return m_longDayNames[eDay - 1];
    }

    public final CollationKey getShortDayName(int eDay) {
        return m_shortDayNames[eDay - 1];
    }

    public final CollationKey getAltLongDayName(int eDay) {
        return m_altLongDayNames[eDay - 1];
    }

    public final CollationKey getAltShortDayName(int eDay) {
        return m_altShortDayNames[eDay - 1];
    }

    public final short getPreferredTimeFormatIndex(boolean noSeconds) {
        // Gives 19 or 21 without seconds and 18 or 20 with them, chosen by m_bWantAMPM; these are
        // the slots that cases 5 and 4 of getAutomaticFormat return for the default date-time
        // type.
        return noSeconds
                      ? m_bWantAMPM ? (short)19 : (short)21
                      : (short)(byte)(m_bWantAMPM ? 18 : 20);
    }

    public final String getAutomaticFormat(short propType) {
        switch (propType) {
        case 0:
            // Year-only pattern with four y's only when m_nYearDigits is exactly 4, else two.
            // Types 5, 6 and 8 share one quoted suffix, and type 9 has its own.
            switch (m_eDateTimeType) {
            case 5:
            case 6:
            case 8:
                return m_nYearDigits != 4 ? "yy\"\u5e74\"" : "yyyy\"\u5e74\"";

            case 9:
                return m_nYearDigits != 4 ? "yy\"?\"" : "yyyy\"?\"";

            default:
                return m_nYearDigits != 4 ? "yy" : "yyyy";
            }

        case 1:
            // Type 6 builds its year-month pattern inline from the year digits, while the other
            // types read table slots.
            switch (m_eDateTimeType) {
            case 5:
                return m_valueFormats[57];

            case 6:
                return m_nYearDigits != 4 ? "yy\"\u5e74\"m\"\u6708\"" : "yyyy\"\u5e74\"m\"\u6708\"";

            case 8:
                return m_valueFormats[55];

            case 9:
                return m_valueFormats[17];

            default:
                return m_valueFormats[17];
            }

        case 2:
            // Types 5, 6, 8 and 9 use slot 31 and the rest use slot 14; cases 16 and 17 prefix
            // these same entries with < and >.
            switch (m_eDateTimeType) {
            case 5:
            case 6:
            case 8:
            case 9:
                return m_valueFormats[31];

            default:
                return m_valueFormats[14];
            }

        case 3:
        case 12:
            // Hour pattern. The inner break only leaves this switch, so type 3 without AM/PM and
            // any unlisted type reach the shared return below.
            switch (m_eDateTimeType) {
            case 3:
                if (m_bWantAMPM)
                    return "h\\."+m_stAMPM.toString();
                break;

            case 6:
                // Without AM/PM, type 6 falls through to the quoted-suffix form of types 5 and 8.
                if (m_bWantAMPM)
                    return m_stAMPM.toString()+"h\"\u6642\"";
                // else fall through

            case 5:
            case 8:
                return "h\"\u6642\"";

            case 9:
                return "h\"?\"";

            default:
                break;
            }
            // With AM/PM, the marker text goes before or after h by m_bLeftAMPM, joined by an
            // escaped space; for a marker X that gives X\ h or h\ X.
            return m_bWantAMPM
                ? m_bLeftAMPM
                      ? m_stAMPM.toString()+"\\ h"
                      : "h\\ "+m_stAMPM
                : "h";

        case 16:
            switch (m_eDateTimeType) {
            case 5:
            case 6:
            case 8:
            case 9:
                return "<"+m_valueFormats[31];

            default:
                return "<"+m_valueFormats[14];
            }

        case 17:
            switch (m_eDateTimeType) {
            case 5:
            case 6:
            case 8:
            case 9:
                return ">"+m_valueFormats[31];

            default:
                return ">"+m_valueFormats[14];
            }

        case 5:
            // Types 5, 8 and 9 ignore AM/PM, while type 6 and the default choose between two slots
            // by m_bWantAMPM.
            switch (m_eDateTimeType) {
            case 5:
            case 8:
            case 9:
                return m_valueFormats[33];

            case 6:
                return m_bWantAMPM
                    ? m_valueFormats[56]
                    : m_valueFormats[33];

            default:
                return m_bWantAMPM
                    ? m_valueFormats[19]
                    : m_valueFormats[21];
            }

        case 4:
            // Same layout as case 5, one slot lower each time: 32, then 55 or 32, then 18 or 20.
            switch (m_eDateTimeType) {
            case 5:
            case 8:
            case 9:
                return m_valueFormats[32];

            case 6:
                return m_bWantAMPM
                    ? m_valueFormats[55]
                    : m_valueFormats[32];

            default:
                return m_bWantAMPM
                    ? m_valueFormats[18]
                    : m_valueFormats[20];
            }

        case 14:
            // Month-only pattern; the default type uses mmm.
            switch (m_eDateTimeType) {
            case 5:
            case 6:
            case 8:
                return "m\"\u6708\"";

            case 9:
                return "m\"?\"";

            default:
                return "mmm";
            }

        case 13:
            switch (m_eDateTimeType) {
            case 5:
            case 6:
                return "m\"\u6708\"d\"\u65e5\"";

            case 8:
                return m_valueFormats[56];

            case 9:
                return "m\"?\"d\"?\"";

            default:
                return m_valueFormats[16];
            }

        default:
            // Any other property type falls back to table slot 0.
            return m_valueFormats[0];
        }
    }

    public static int getObjType() { return objType; }
}
