/*
 * Tests text comparison through a shared context: ordering with case ignored or kept, where
 * accents count only when letters tie, plus case- and accent-folded parse weights used by text
 * comparison and parser token matching. It also tests that removing through a StringList iterator
 * drops only the element just returned. One context is built before all tests and shared by them.
 */
package sheet.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Text comparison by collation weights. */
class CollationTest {
    static SharedContext ctx;

    @BeforeAll
    static void setUp() {
        ctx = new SharedContext(1415342, 1415342);
    }

    static int cmp(String a, String b, boolean ignoreCase) {
        // Integer.signum reduces the comparator's result to -1, 0 or 1, so the assertions don't
        // rely on its magnitude.
        return Integer.signum(ctx.getStringComparator().compare(a, b, ignoreCase));
    }

    @Test
    void orderIgnoresCaseThenAccentsThenCase() {
        assertEquals(-1, cmp("apple", "Banana", true));
        assertEquals(1, cmp("banana", "Apple", true));
        assertEquals(0, cmp("ABC", "abc", true));
        // When case counts, lowercase sorts before uppercase for otherwise equal text.
        assertEquals(-1, cmp("abc", "ABC", false));
        // A shorter string that is a prefix of the other sorts first.
        assertEquals(-1, cmp("abc", "abcd", true));
        // an accent counts only when the letters are the same
        assertEquals(-1, cmp("resume", "r\u00e9sum\u00e9", true));
        assertEquals(-1, cmp("r\u00e9sum\u00e9", "resumes", true));
        // Digits sort before letters.
        assertEquals(-1, cmp("9", "A", true));
    }

    @Test
    void weightsFoldCaseForParsingAndMatching() {
        CollationWeightTable wt = ctx.getWeightTable();
        assertEquals(wt.getParseWeight('A'), wt.getParseWeight('a'));
        // Parse weights fold accents as well as case, so 'E' and 'é' share one weight.
        assertEquals(wt.getParseWeight('E'), wt.getParseWeight('\u00e9'));
        assertTrue(wt.isLetter(wt.getParseWeight('q')));
        assertTrue(wt.isDigit(wt.getParseWeight('7')));
        MutableText text = new MutableText("Total Sales");
        assertEquals(0, text.compare(ctx, new MutableText("TOTAL SALES"), true));
        StringParser p = new StringParser(ctx, "sum(1)");
        assertTrue(p.clipToken("SUM"));
        assertTrue(p.clipChar((short) '('));
    }

    @Test
    void iteratorRemovesOnlyTheCurrentOfEqualStrings() {
        StringList list = new StringList(new String[] {"a", "b", "a", "c"}, false, true, true);
        List<Object> seen = new ArrayList<>();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object s = it.next();
            // the second "a" goes
            if (s.equals("a") && seen.contains("a"))
                it.remove();
            seen.add(s);
        }
        // All four elements are still visited, including the removed one, while the list keeps the
        // first "a" and loses only the second.
        assertEquals(Arrays.asList("a", "b", "a", "c"), seen);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(list.getArray()));
    }
}
