/*
 * Checks that CellValue.stringToNumber turns typed text into a number in m_nNumber, reporting a
 * type code through a one-element array when one is given, and that ExcelDateTime converts dates
 * to serials and back. Most tests share one context built before any test runs, while the locale
 * test builds its own so separators and date order follow that locale.
 */
package sheet.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Typed entries turned into numbers, dates and times, and date serials both ways. */
class EntryParsingTest {
    static SharedContext ctx;

    @BeforeAll
    static void setUp() {
        // The same id serves as format and UI locale; the formatting test labels it en-US, which
        // here gives month-first dates and comma grouping.
        ctx = new SharedContext(1415342, 1415342);
    }

    static CellValue parse(String text, short[] type) {
        CellValue cv = new CellValue();
        // The text doubles as the failure message; type may be null when the test ignores the
        // reported code.
        assertTrue(cv.stringToNumber(ctx, text, type), text);
        return cv;
    }

    @Test
    void numbersWithSeparatorsSignsAndSymbols() {
        short[] type = new short[1];
        assertEquals(1234.5, parse("1,234.5", type).m_nNumber);
        assertEquals(4, type[0]);
        assertEquals(0.12, parse("12%", type).m_nNumber, 1e-12);
        assertEquals(9, type[0]);
        assertEquals(1234.5, parse("$1,234.50", type).m_nNumber);
        assertEquals(8, type[0]);
        assertEquals(-5, parse("(5)", null).m_nNumber);
        assertEquals(-7.25, parse(" -7.25 ", null).m_nNumber);
        assertEquals(1500, parse("1.5E3", type).m_nNumber);
        assertEquals(11, type[0]);
        // A whole part, a space and a fraction add up: 1 + 1/2 = 1.5.
        assertEquals(1.5, parse("1 1/2", type).m_nNumber);
        assertEquals(12, type[0]);
        CellValue bad = new CellValue();
        assertFalse(bad.stringToNumber(ctx, "12abc", null));
        // A group separator followed by only two digits does not make a number, so the call
        // returns false.
        assertFalse(bad.stringToNumber(ctx, "1,23", null));
    }

    @Test
    void datesAndTimesFromText() {
        short[] type = new short[1];
        assertEquals(45306, parse("1/15/2024", type).m_nNumber);
        assertEquals(14, type[0]);
        assertEquals(45306, parse("15-Jan-2024", type).m_nNumber);
        assertEquals(45306, parse("January 15, 2024", null).m_nNumber);
        // Times are fractions of a day: 6 PM is 18/24 = 0.75, and 12:30 is 0.5 plus 30 of 1440
        // minutes.
        assertEquals(0.75, parse("6:00 PM", type).m_nNumber, 1e-9);
        assertEquals(0.5 + 30.0 / 1440, parse("12:30", null).m_nNumber, 1e-9);
        // Date and time add: serial 45306 plus 6/24 gives 45306.25.
        assertEquals(45306.25, parse("1/15/2024 6:00", null).m_nNumber, 1e-9);
        CellValue bad = new CellValue();
        assertFalse(bad.stringToNumber(ctx, "2/30/2024", null));
    }

    @Test
    void entriesFollowTheFormatLocale() {
        int de = LocaleUtils.makeLocaleID("de", "DE", (short) 0);
        SharedContext german = new SharedContext(de, de);
        CellValue cv = new CellValue();
        assertTrue(cv.stringToNumber(german, "1.234,5", null));
        assertEquals(1234.5, cv.m_nNumber);
        // day first in this locale
        assertTrue(cv.stringToNumber(german, "15.01.2024", null));
        assertEquals(45306, cv.m_nNumber);
        NumberFormatSpec spec = new NumberFormatSpec();
        assertTrue(spec.parse(german, new MutableText("#.##0,00"), null, german.getBasicLocaleInfo()));
        FormatBuffer fb = new FormatBuffer();
        cv.setValue(1234.567);
        // The German code groups with a period and marks decimals with a comma, so 1234.567
        // rounded to two places prints as 1.234,57.
        spec.format(german, cv, fb);
        assertEquals("1.234,57", fb.toString());
    }

    @Test
    void serialsBothWays() {
        ExcelDateTime dt = new ExcelDateTime();
        dt.setDate(1, 15, 2024);
        assertTrue(dt.dateToNumber());
        assertEquals(45306, dt.m_nNumber);
        dt.setDate(1, 1, 1900);
        assertTrue(dt.dateToNumber());
        assertEquals(1, dt.m_nNumber);

        ExcelDateTime back = new ExcelDateTime();
        // The fraction 0.75 becomes hour 18, which is 6 on the 12-hour clock.
        assertTrue(back.numberToDateTime(45306.75, 0));
        assertEquals(2024, back.m_nYear);
        assertEquals(1, back.m_nMonth);
        assertEquals(15, back.m_nDay);
        assertEquals(18, back.m_nHour);
        assertEquals(6, back.m_n12Hour);
        // serial 60 is the 29 February 1900 of the spreadsheet calendar, 61 is 1 March
        assertTrue(back.numberToDate(60, 0));
        assertEquals(2, back.m_nMonth);
        assertEquals(29, back.m_nDay);
        assertTrue(back.numberToDate(61, 0));
        assertEquals(3, back.m_nMonth);
        assertEquals(1, back.m_nDay);
    }

    @Test
    void negativeFractionWithZeroWholePartStaysNegative() {
        // The sign has to reach the fraction even when the whole part is zero; if it rode only on
        // -0, the result would be +0.5.
        assertEquals(-0.5, parse("-0 1/2", null).m_nNumber);
    }
}
