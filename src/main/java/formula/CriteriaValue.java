/*
 * Holds a criteria value and compares a cell value against it, choosing the method by type and by
 * the flags of the matcher. Numbers compare numerically. Text uses either the cell's formatted
 * text or its raw text, then matches by wildcard or by the engine's comparator. Logical and error
 * values compare by their numeric field, and any other type counts as equal.
 */
package formula;

import numerics.MathUtil;
import sheet.core.CellValue;
import sheet.core.CollationWeightTable;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.SharedContext;

class CriteriaValue extends CellValue {
    private FilterCriteriaMatcher criteria;

    CriteriaValue(FilterCriteriaMatcher matcher) {
        this.criteria = matcher;
    }

    public int compare(CellValue av, SharedContext ic) {
        if (isNumber()) {
            return MathUtil.compare(this.m_nNumber, av.m_nNumber);
        }
        if (isText()) {
            MutableText ms = null;
            // When the matcher evaluates, the cell's formatted text is compared instead of its
            // stored text.
            if (this.criteria.isEvaluate()) {
                FormatBuffer fb = new FormatBuffer();
                av.getFormattedText(fb, ic);
                ms = fb;
            } else {
                ms = av.m_text;
            }
            // Wildcard matching returns 0 on a match. The copied flag lets extra trailing text
            // still match.
            if (this.criteria.isCompared() || this.criteria.isCopied()) {
                return wildMatch(this.m_text, ms, 0, 0, ic, this.criteria.isCopied());
            }
            return this.criteria.getEngine().getComparator(this.criteria.getCalcEngineIndex()).compareToPreparsed(ms.m_chars, ms.getLength(), true) * -1;
        } else if (!isLogical() && !isError()) {
            return 0;
        } else {
            // Logical and error values are ordered by m_nNumber as -1, 0 or 1.
            if (this.m_nNumber < av.m_nNumber) {
                return -1;
            }
            return this.m_nNumber <= av.m_nNumber ? 0 : 1;
        }
    }

    // Matches a pattern with '?' and '*' wildcards and '~' escapes against the text by collation weight.
    private int wildMatch(MutableText pattern, MutableText vstr, int i, int j, SharedContext ic, boolean b) {
        boolean first = true;
        CollationWeightTable wt = ic.getWeightTable();
        int patternlen = pattern.m_nLength;
        int len = vstr.m_nLength;
        // An empty pattern matches only empty text and returns -1 otherwise. A non-empty pattern
        // against empty text returns 1.
        if (patternlen == 0) {
            return len != 0 ? -1 : 0;
        } else if (len == 0) {
            return 1;
        } else {
            int mask = CollationWeightTable.getCompareMask(true, false);
            while (true) {
                int pi = wt.getCompareWeight(pattern.m_chars[i]) & mask;
                int vj = wt.getCompareWeight(vstr.m_chars[j]) & mask;
                char pch = (char) pi;
                // For "~?" or "~*" the tilde is skipped and first is cleared, so the following '?'
                // or '*' is compared as a literal character.
                if (pch == '~' && i < patternlen - 1 && (pattern.m_chars[i + 1] == '?' || pattern.m_chars[i + 1] == '*')) {
                    i++;
                    first = false;
                } else if (pch == '~' && i < patternlen - 1 && (pattern.m_chars[i + 1] != '?' && pattern.m_chars[i + 1] != '*' && pattern.m_chars[i + 1] != '~')) {
                    i++;
                } else if (pch == '?' && first) {
                    i++;
                    j++;
                } else if (pch == '*' && first) {
                    // Each '?' directly after '*' consumes one text character, so "*??x" needs at
                    // least two characters before the x is searched for.
                    while (i < patternlen - 1 && pattern.m_chars[i + 1] == '?') {
                        i++;
                        j++;
                    }
                    if (j > len) {
                        return 1;
                    }
                    // A trailing '*' matches all remaining text.
                    if (i == patternlen - 1) {
                        return 0;
                    }
                    int pi2 = wt.getCompareWeight(pattern.m_chars[i + 1]) & mask;
                    // Each later text position whose weight equals the next pattern character, or
                    // any position when that character is '~', is tried recursively. For "*b"
                    // against "abc", the try at 'b' leaves "c" unmatched and returns -1 unless b
                    // is set, so the result is 1.
                    while (j < len) {
                        if ((pi2 == (wt.getCompareWeight(vstr.m_chars[j]) & mask) || pattern.m_chars[i + 1] == '~') && wildMatch(pattern, vstr, i + 1, j, ic, b) == 0) {
                            return 0;
                        }
                        j++;
                    }
                    return 1;
                } else {
                    // A literal mismatch is ordered by masked collation weight.
                    if (pi != vj) {
                        return pi <= vj ? -1 : 1;
                    }
                    // "~~" is compared as a single tilde.
                    if (pch == '~' && i < patternlen - 1 && pattern.m_chars[i + 1] == '~') {
                        i++;
                    }
                    i++;
                    j++;
                    first = true;
                }
                // When the pattern is used up, it is a match if the text is also used up or if b
                // allows leftover text; otherwise the result is -1.
                if (i != patternlen) {
                    if (j == len) {
                        break;
                    }
                } else {
                    return j != len && !b ? -1 : 0;
                }
            }
            // When the text runs out first, it is a match only if exactly one unescaped '*' is
            // left in the pattern.
            if (i == patternlen - 1 && ((char) (wt.getCompareWeight(pattern.m_chars[i]) & mask)) == '*' && first) {
                return 0;
            }
            return 1;
        }
    }

}
