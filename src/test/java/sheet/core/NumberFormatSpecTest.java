/*
 * Checks that NumberFormatSpec parses format codes, renders numbers and text through a
 * FormatBuffer, and rebuilds a code with unparse. The helpers parse a code while asserting it is
 * accepted, wrap the value in a CellValue and return the buffer's text, so each assertion pairs a
 * code and a value with the expected output.
 */
package sheet.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NumberFormatSpecTest {
    static SharedContext ctx;

    @BeforeAll
    static void setUp() {
        // en-US for both the format and the UI locale
        ctx = new SharedContext(1415342, 1415342);
    }

    static NumberFormatSpec parse(String code) {
        NumberFormatSpec spec = new NumberFormatSpec();
        assertTrue(spec.parse(ctx, new MutableText(code), null, ctx.getBasicLocaleInfo()), code);
        return spec;
    }

    static String format(String code, double v) {
        FormatBuffer fb = new FormatBuffer();
        CellValue cv = new CellValue();
        cv.setValue(v);
        parse(code).format(ctx, cv, fb);
        return fb.toString();
    }

    /**
     * A text value lets the code's @ section place the text.
     */
    static String formatText(String code, String text) {
        FormatBuffer fb = new FormatBuffer();
        CellValue cv = new CellValue();
        cv.setValue(new MutableText(text));
        parse(code).format(ctx, cv, fb);
        return fb.toString();
    }

    @Test
    void decimalsThousandsAndPercent() {
        assertEquals("1,234.57", format("#,##0.00", 1234.567));
        assertEquals("-1,234,568", format("#,##0", -1234567.8));
        assertEquals("0.50", format("0.00", 0.5));
        // With # placeholders neither the leading zero nor trailing zeros show, leaving .5.
        assertEquals(".5", format("#.##", 0.5));
        assertEquals("26%", format("0%", 0.256));
        assertEquals("12.5%", format("0.0%", 0.125));
        // The comma before the quoted K divides by 1000: 1234567 becomes 1234.567, shown as
        // 1,235K.
        assertEquals("1,235K", format("#,##0,\"K\"", 1234567));
        assertEquals("007", format("000", 7));
    }

    @Test
    void scientificAndFractions() {
        assertEquals("1.23E+04", format("0.00E+00", 12345));
        assertEquals("1.50E-03", format("0.00E+00", 0.0015));
        assertEquals("1 1/2", format("# ?/?", 1.5));
        // 2.375 splits into 2 and 0.375, which is 3/8 with the fixed denominator.
        assertEquals("2 3/8", format("# ?/8", 2.375));
    }

    @Test
    void sectionsConditionsAndText() {
        NumberFormatSpec spec = parse("0.0;(0.0);\"zero\";\"T:\"@");
        // A negative value uses the second section without its minus sign, and 1.25 rounds to 1.3
        // inside the parentheses; zero takes the third section and text the fourth.
        assertEquals("(1.3)", format("0.0;(0.0);\"zero\";\"T:\"@", -1.25));
        assertEquals("zero", format("0.0;(0.0);\"zero\";\"T:\"@", 0));
        assertEquals("T:abc", formatText("0.0;(0.0);\"zero\";\"T:\"@", "abc"));
        assertTrue(spec.isParens());
        assertEquals("big", format("[>100]\"big\";\"small\"", 150));
        assertEquals("small", format("[>100]\"big\";\"small\"", 50));
        assertTrue(parse("[Red]0;[Blue]-0").isColor());
        // A fifth section makes the code fail to parse.
        assertFalse(new NumberFormatSpec().parse(ctx, new MutableText("0;0;0;0;0"), null, ctx.getBasicLocaleInfo()));
    }

    @Test
    void datesAndTimes() {
        // serial 45000 is 15 March 2023
        assertEquals("2023-03-15", format("yyyy-mm-dd", 45000));
        assertEquals("15-Mar-23", format("d-mmm-yy", 45000));
        assertEquals("Wednesday, March 15, 2023", format("dddd, mmmm d, yyyy", 45000));
        assertEquals("6:00 PM", format("h:mm AM/PM", 0.75));
        // 0.7710069444444444 of a day is 66615 seconds, that is 18:30:15.
        assertEquals("18:30:15", format("hh:mm:ss", 0.7710069444444444));
        // [h] counts elapsed hours without wrapping at 24: 1.5 days is 36 hours.
        assertEquals("36:00", format("[h]:mm", 1.5));
        assertTrue(parse("m/d/yyyy").isDate());
        assertTrue(parse("h:mm").isTime());
    }

    @Test
    void unparseGivesTheCodeBack() {
        for (String code : new String[] { "#,##0.00", "0%", "0.00E+00", "yyyy-mm-dd", "[Red]0;(0)" }) {
            MutableText out = new MutableText();
            parse(code).unparse(ctx, ctx.getBasicLocaleInfo(), out);
            assertEquals(code, out.toString());
        }
    }

    @Test
    void decimalOnlyFormatKeepsTheWholePart() {
        // Without an integer placeholder the whole part 12 is still written before .50.
        assertEquals("12.50", format(".00", 12.5));
    }

    @Test
    void scientificRoundsTheDecimalValueHalfUp() {
        // In binary 9.95 is stored slightly below 9.95; rounding the decimal value half up gives
        // 10.0, which normalises to 1.0E+01.
        assertEquals("1.0E+01", format("0.0E+00", 9.95));
    }
}
