/*
 * Classifies each char of a text into an int of bit flags and uses those flags to pick a reading
 * order, rewrite digit and separator classes, substitute digits and rebuild line text with a
 * leading direction char. Class tables of 256 entries, one per value of a char's high byte, are
 * built lazily by buildClassTable, which ORs masks over char ranges and lists and then reuses an
 * identical table from another block when one exists. getTextLayoutInfo(int[], MutableText) fills
 * one int per char and ORs summary bits into entry 0. resolveContextReadingOrder,
 * resolveBidirectionalText and substituteDigits read and rewrite that array, and transformText
 * calls the last two in that order. Instances are cached per locale id in a global table and in a
 * SharedContext, and each instance creates its own line BreakIterator the first time it is needed.
 */
package app.richtext;

import sheet.core.CharArrayIterator;
import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.ObjectTable;
import sheet.core.SharedContext;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Locale;

/**
 * Registered in the locale object caches under the type from getObjType with the lcid as both key
 * parts; m_lcid later picks the BreakIterator's language and country.
 */
public class TextLayoutInfo extends LocaleTypeKey
{
    /**
     * Shared by all instances and filled lazily: entry n covers chars n<<8 to (n<<8)+0xff, and
     * each table has 257 ints, the last being the sum of the other 256, used to find duplicates
     * quickly. Several entries may point to one array.
     */
    static private int[][] classTables = new int[256][];

    public int m_lcid;
    /**
     * Created on first need and reused through setText on later calls, so one instance keeps one
     * breaker for its locale.
     */
    public BreakIterator m_bi; // line breaker

    protected TextLayoutInfo(int lcid)
    {
        super(getObjType(), lcid, lcid);
        m_lcid = lcid;
    }

    /**
     * Every read and add on this table happens inside a block synchronized on the table itself.
     */
    private static ObjectTable localeCache = new ObjectTable(4);
    private static int objType = allocateId();

    /**
     * Uses the context's UI locale; iSC must not be null here because it is dereferenced before
     * the lookup.
     */
    public static TextLayoutInfo getTextLayoutInfo(SharedContext iSC)
    {
        return getTextLayoutInfo(iSC, iSC.getUILocale());
    }

    /**
     * Passing a null context skips the per-context cache and goes straight to the global table.
     */
    public static TextLayoutInfo getTextLayoutInfo(int lcid)
    {
        return getTextLayoutInfo(null, lcid);
    }

    /**
     * Resolves lcid 0 to the context's UI locale, or to the default when there is no context, and
     * replaces any non-regional id with a fixed fallback id before looking up the caches.
     */
    public static TextLayoutInfo getTextLayoutInfo(SharedContext iSC, int lcid)
    {
        if (lcid == 0)
            lcid = iSC != null ? iSC.getUILocale() : LocaleUtils.getDefault();
        if (!LocaleUtils.isKindOfRegionalLocale(lcid))
            lcid = 1415342;
        TextLayoutInfo info = null;
        // The per-context cache is checked first without locking; only on a miss does the code
        // take the global lock.
        LocaleTypeKey cached = iSC != null ? iSC.getLocaleObj(getObjType(), lcid, lcid) : null;
        if (cached == null)
        {
            synchronized (localeCache)
            {
                // Looked up again under the lock, so two threads missing together still share one
                // instance for the lcid.
                cached = localeCache.get(lcid, lcid);
                if (cached == null)
                {
                    info = new TextLayoutInfo(lcid);
                    localeCache.add(info);
                }
                else
                    info = (TextLayoutInfo) cached;

                // The instance found or created is added to the context, so the next call with
                // this context returns it from the first lookup.
                if (iSC != null)
                {
                    iSC.addLocaleObj(info);
                }
            }
        }
        else
            info = (TextLayoutInfo) cached;
        return info;
    }

    /**
     * Builds the table for one block by ORing masks over every range that overlaps it. Later calls
     * OR into earlier results, so one char usually carries several bits, for example 'A' gets
     * 0x20000 and 0x20, giving 0x20020.
     */
    protected void buildClassTable(int nBlock)
    {
        int[] table = null;
        int firstChar = (nBlock << 8);
        int lastChar = (nBlock << 8) + 0xff;

        // The table is stored before it is filled; the block's slot may be replaced at the end by
        // an equal table found in another block.
        classTables[nBlock] = table = new int[257];
        if (firstChar <= 127)
        {
            // Worked values for block 0: space gets 0x1c0000 and 0x8000, tab gets 0x1c0000 and
            // 0x4000, '0' gets 0x20000 and 0x80, and '-' gets 0x40000 and 0x800.
            setRangeFlags(nBlock, table, 0, 32, 0x1c0000);
            setRangeFlags(nBlock, table, 33, 44, 0x20000);
            setRangeFlags(nBlock, table, 45, 45, 0x40000);
            setRangeFlags(nBlock, table, 46, 127, 0x20000);
            setRangePairFlags(nBlock, table, "&&@@AZaz", 0x20);
            setRangeFlags(nBlock, table, 0x30, 0x39, 0x80);
            setCharListFlags(nBlock, table, "/", 0x400);
            setCharListFlags(nBlock, table, "#$%+-", 0x800);
            setCharListFlags(nBlock, table, ",.:", 0x1000);
            setRangeFlags(nBlock, table, 9, 9, 0x4000);
            setRangeFlags(nBlock, table, 32, 32, 0x8000);
        }
        // Each following test checks that the block overlaps the named range; for block 2 (0x200
        // to 0x2ff) this test passes, and setRangeFlags clips 0x80 to 0x2ff down to the block.
        if (firstChar <= 0x2ff && lastChar >= 128)
        {
            // The pair and list calls below run after this range call, so their bits are ORed on
            // top of 0x20000.
            setRangeFlags(nBlock, table, 0x80, 0x2ff, 0x20000);
            // Latin-1 supplement and Latin extended
            setRangePairFlags(nBlock, table, "\u00c0\u00d6\u00d8\u00f6\u00f8\u00ff\u0101?", 0x20);
            setCharListFlags(nBlock, table, "\u00b2\u00b3\u00b9", 0x80);
            setRangeFlags(nBlock, table, 0xa0, 0xa0, 0x8000);
            setRangePairFlags(nBlock, table, "\u00a2\u00a5\u00b0\u00b1", 0x800);
        }
        if (firstChar <= 0x36f && lastChar >= 0x300)
        {
            // Combining diacritical marks
            setRangeFlags(nBlock, table, 0x300, 0x36f, 0x260020);
            setRangeFlags(nBlock, table, 0x360, 0x361, 0x400000);
        }
        if (firstChar <= 0x3ff && lastChar >= 0x370)
        {
            // Greek
            setRangeFlags(nBlock, table, 0x370, 0x3ff, 0x20020);
        }
        if (firstChar <= 0x4ff && lastChar >= 0x400)
        {
            // Cyrillic
            setRangeFlags(nBlock, table, 0x400, 0x4ff, 0x20020);
            setRangeFlags(nBlock, table, 0x484, 0x486, 0x240000);   // combining marks
        }
        if (firstChar <= 0x58f && lastChar >= 0x500)
        {
            // Armenian
            setRangeFlags(nBlock, table, 0x500, 0x58f, 0x20020);
        }
        if (firstChar <= 0x5ff && lastChar >= 0x590)
        {
            // Hebrew
            setRangeFlags(nBlock, table,
                          0x590, 0x5ff, 0x20040);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0x6ff && lastChar >= 0x600)
        {
            // Arabic
            setRangeFlags(nBlock, table,
                          0x600, 0x6ff, 0x30000);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
            setRangePairFlags(nBlock, table, "??????", 0x40);
            setRangeFlags(nBlock, table, 0x6f0, 0x6f9, 0x80);
            setRangeFlags(nBlock, table, 0x66a, 0x66a, 0x800);
            setRangePairFlags(nBlock, table, "????", 0x100);
            setRangeFlags(nBlock, table, 0x60c, 0x60c, 0x200);  // comma
        }
        if (firstChar <= 0x97f && lastChar >= 0x900)
        {
            // Devanagari
            setRangeFlags(nBlock, table, 0x900, 0x97f, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0x9ff && lastChar >= 0x980)
        {
            // Bengali
            setRangeFlags(nBlock, table, 0x980, 0x9ff, 0x20020);
            setRangePairFlags(nBlock, table, "??????????????", 0x240000);
        }
        if (firstChar <= 0xa7f && lastChar >= 0xa00)
        {
            // Gurmukhi
            setRangeFlags(nBlock, table, 0xa00, 0xa7f, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0xaff && lastChar >= 0xa80)
        {
            // Gujarati
            setRangeFlags(nBlock, table, 0xa80, 0xaff, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0xb7f && lastChar >= 0xb00)
        {
            // Oriya
            setRangeFlags(nBlock, table, 0xb00, 0xb7f, 0x20020);
            setRangePairFlags(nBlock, table, "????????????", 0x240000);
        }
        if (firstChar <= 0xbff && lastChar >= 0xb80)
        {
            // Tamil
            setRangeFlags(nBlock, table, 0xb80, 0xbff, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0xc7f && lastChar >= 0xc00)
        {
            // Telugu
            setRangeFlags(nBlock, table, 0xc00, 0xc7f, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0xcff && lastChar >= 0xc80)
        {
            // Kannada
            setRangeFlags(nBlock, table, 0xc80, 0xcff, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0xd7f && lastChar >= 0xd00)
        {
            // Malayalam
            setRangeFlags(nBlock, table, 0xd00, 0xd7f, 0x20020);
            setRangePairFlags(nBlock, table, "??????????", 0x240000);
        }
        if (firstChar <= 0xdff && lastChar >= 0xd80)
        {
            // Sinhala
            setRangeFlags(nBlock, table, 0xd80, 0xdff, 0x20020);
        }
        if (firstChar <= 0xe7f && lastChar >= 0xe00)
        {
            // Thai
            setRangeFlags(nBlock, table, 0xe00, 0xe7f, 0x4020000);
            setRangePairFlags(nBlock, table, "??????", 0x240000);
            setRangePairFlags(nBlock, table, "????", 0x20);
        }
        if (firstChar <= 0xeff && lastChar >= 0xe80)
        {
            // Lao
            setRangeFlags(nBlock, table, 0xe80, 0xeff, 0x4020000);
            setRangePairFlags(nBlock, table, "????????", 0x240020);
        }
        if (firstChar <= 0xfbf && lastChar >= 0xf00)
        {
            // Tibetan
            setRangePairFlags(nBlock, table, "??????????????????????", 0x240020);
        }
        if (firstChar <= 0x10ff && lastChar >= 0xfc0)
        {
            setRangeFlags(nBlock, table, 0xfc0, 0x10ff, 0x20020);
        }
        if (firstChar <= 0x11ff && lastChar >= 0x1100)
        {
            // Hangul Jamo
            setRangeFlags(nBlock, table, 0x1100, 0x11ff, 0x1020020);
        }
        if (firstChar <= 0x209f && lastChar >= 0x1e00)
        {
            // Latin extended additional, Greek extended, general punctuation
            setRangeFlags(nBlock, table, 0x1e00, 0x209f, 0x20000);
            setRangeFlags(nBlock, table, 0x1e00, 0x1fff, 0x20);
            setCharListFlags(nBlock, table, "???", 0x20);
            setCharListFlags(nBlock, table, "???", 0x40);
            setRangePairFlags(nBlock, table, "??????", 0x80);
            setRangeFlags(nBlock, table, 0x2007, 0x2007, 0x400);
            setCharListFlags(nBlock, table, "????", 0x800);
            setRangeFlags(nBlock, table, 0x2028, 0x2029, 0x2000);
            setRangePairFlags(nBlock, table, "????", 0x8000);
        }
        if (firstChar <= 0x20cf && lastChar >= 0x20a0)
        {
            // Currency
            setRangeFlags(nBlock, table, 0x20a0, 0x20cf, 0x20800);
            setRangeFlags(nBlock, table, 0x20a9, 0x20a9, 0x40000);
        }
        if (firstChar <= 0x20ff && lastChar >= 0x20d0)
        {
            // Combining marks for symbols
            setRangeFlags(nBlock, table, 0x20d0, 0x20ff, 0x260020);
        }
        if (firstChar <= 0x2fff && lastChar >= 0x2100)
        {
            // Symbols
            setRangeFlags(nBlock, table, 0x2100, 0x2fff, 0x20000);
            setRangeFlags(nBlock, table, 0x2160, 0x2182, 0x20);
            setRangeFlags(nBlock, table, 0x2212, 0x2213, 0x800);
        }
        if (firstChar <= 0x303f && lastChar >= 0x3000)
        {
            // CJK symbols and punctuation
            setCharListFlags(nBlock, table, "\u3008\u300a\u300c\u300e\u3010\u3014\u3016??\u301d", 0x20000);
            setCharListFlags(nBlock, table,
                             "\u3000\u3001\u3002\u3003\u3005\u3009\u300b\u300d\u300f\u3011\u3015\u3017??\u301e?", 0x40000);
            setCharListFlags(nBlock, table, "\u3000\u3001\u3002?", 0x80000);
            setCharListFlags(nBlock, table, "\u3000?", 0x100000);
            setRangeFlags(nBlock, table, 0x302a, 0x302f, 0x240000);
            setRangePairFlags(nBlock, table, "\u3000\u3007\u3012\u3012????", 0x1000000);
            setRangePairFlags(nBlock, table, "\u3008\u3011\u3013?", 0x800000);
            setRangeFlags(nBlock, table, 0x3000, 0x3000, 0x8000); // ideographic space
        }
        if (firstChar <= 0x309f && lastChar >= 0x3040)
        {
            // Hiragana
            setCharListFlags(nBlock, table, "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u309d\u309e", 0x40000);
            setRangeFlags(nBlock, table, 0x3099, 0x309c, 0x240000);
            setRangeFlags(nBlock, table, 0x3040, 0x309f, 0x1000020);
        }
        if (firstChar <= 0x30ff && lastChar >= 0x30a0)
        {
            // Katakana
            setRangeFlags(nBlock, table, 0x30a0, 0x30ff, 0x20);
            setCharListFlags(nBlock, table, "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30f5\u30f6?\u30fc\u30fd\u30fe",
                             0x40000);
            setRangePairFlags(nBlock, table, "??\u30fd\u30fe", 0x1000000);
            setRangeFlags(nBlock, table, 0x30fc, 0x30fc, 0x800000);
        }
        if (firstChar <= 0x312f && lastChar >= 0x3100)
        {
            // Bopomofo
            setRangeFlags(nBlock, table, 0x3100, 0x312f, 0x1000020);
        }
        if (firstChar <= 0x318f && lastChar >= 0x3130)
        {
            // Hangul compatibility Jamo
            setRangeFlags(nBlock, table, 0x3130, 0x318f, 0x1020020);
        }
        if (firstChar <= 0xabff && lastChar >= 0x3190)
        {
            // CJK ideographs and Yi
            setRangeFlags(nBlock, table, 0x3190, 0xabff, 0x1000020);
        }
        if (firstChar <= 0xd7af && lastChar >= 0xac00)
        {
            // Korean syllables
            setRangeFlags(nBlock, table, 0xac00, 0xd7af, 0x1020020);
        }
        if (firstChar <= 0xd7ff && lastChar >= 0xd7b0)
        {
            setRangeFlags(nBlock, table, 0xd7b0, 0xd7ff, 0x1000000);
        }
        if (firstChar <= 0xdbff && lastChar >= 0xd800)
        {
            // Surrogates (high)
            setRangeFlags(nBlock, table, 0xd800, 0xdbff, 0x20000);
        }
        if (firstChar <= 0xdfff && lastChar >= 0xdc00)
        {
            // Surrogates (low)
            setRangeFlags(nBlock, table, 0xdc00, 0xdfff, 0x260000);
        }
        if (firstChar <= 0xf8ff && lastChar >= 0xe000)
        {
            // Private Use
            setRangeFlags(nBlock, table, 0xe000, 0xf8ff, 0x20000);
        }
        if (firstChar <= 0xfaff && lastChar >= 0xf900)
        {
            // CJK Compability ideographs
            setRangeFlags(nBlock, table, 0xf900, 0xfaff, 0x1000020);
        }
        if (firstChar <= 0xfb4f && lastChar >= 0xfb00)
        {
            // Alphabetic presentation forms
            setRangeFlags(nBlock, table, 0xfb00, 0xfb4f, 0x20000);
            setRangeFlags(nBlock, table, 0xfb1e, 0xfb1e, 0x240000);
            setRangeFlags(nBlock, table, 0xfb00, 0xfb17, 0x20);
        }
        if (firstChar <= 0xfdff && lastChar >= 0xfb50)
        {
            // Arabic presentation forms A
            setRangeFlags(nBlock, table, 0xfb50, 0xfdff, 0x30040);
        }
        if (firstChar <= 0xfe1f && lastChar >= 0xfe00)
        {
            // Variation selectors and vertical forms
            setRangeFlags(nBlock, table, 0xfe00, 0xfe1f, 0x20000);
        }
        if (firstChar <= 0xfe2f && lastChar >= 0xfe20)
        {
            // Combining half marks
            setRangeFlags(nBlock, table, 0xfe20, 0xfe2f, 0x260020);
        }
        if (firstChar <= 0xfe4f && lastChar >= 0xfe30)
        {
            // Vertical CJK forms
            setCharListFlags(nBlock, table, "\ufe35\ufe37\ufe39\ufe3b\ufe3d\ufe3f\ufe41\ufe43", 0x20000);
            setCharListFlags(nBlock, table, "\ufe30\ufe31\ufe33\ufe34\ufe36\ufe38\ufe3a\ufe3c\ufe3e\ufe40\ufe42\ufe44\ufe4f",
                             0x40000);
        }
        if (firstChar <= 0xfe6f && lastChar >= 0xfe50)
        {
            // Small form variants
            setCharListFlags(nBlock, table, "??\ufe59\ufe5b\ufe5d", 0x20000);
            setRangeFlags(nBlock, table, 0xfe5f, 0xfe6f, 0x20000);
            setRangePairFlags(nBlock, table, "\ufe50\ufe52\ufe54\ufe57", 0x40000);
            setRangePairFlags(nBlock, table, "\ufe5a\ufe5c\ufe5e", 0x40000);
        }
        if (firstChar <= 0xfe70 && lastChar >= 0xfeff)
        {
            // Arabic presentation forms B
            setRangeFlags(nBlock, table, 0xfe70, 0xfeff, 0x30040);
            setRangeFlags(nBlock, table, 0xfeff, 0xfeff, 0x8000); // 0 width no-break space
        }
        if (firstChar <= 0xffef && lastChar >= 0xff00)
        {
            // Halfwidth and fullwidth forms
            setCharListFlags(nBlock, table, "\uff06\uff08\uff3b\uff5b?\uffe1\uffe5", 0x20000);
            setRangeFlags(nBlock, table, 0xffa0, 0xffdc, 0x20000);
            setCharListFlags(nBlock, table, "\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5d\uff5e????\uffe0?",
                             0x40000);
            setRangeFlags(nBlock, table, 0xff67, 0xff70, 0x40000);
            setRangeFlags(nBlock, table, 0xff9e, 0xff9f, 0x240000);
            setCharListFlags(nBlock, table, "\uff08\uff09\uff3b\uff3d\uff3f\uff5b\uff5d\uff5e??\uffe3", 0x800000);
            setRangePairFlags(nBlock, table, "???\uffe2\uffe4?", 0x1000000);
            setRangePairFlags(nBlock, table, "\uff21\uff3a\uff41\uff5a??", 0x20);
            setRangeFlags(nBlock, table, 0xff10, 0xff19, 0x80);
            setCharListFlags(nBlock, table, "\uff0e\uff0f", 0x400);
            setCharListFlags(nBlock, table, "\uff03\uff04\uff05\uff0b\uff0d\uffe0\uffe1\uffe5?", 0x800);
            setCharListFlags(nBlock, table, "\uff0c\uff1a", 0x1000);

            // Depends on the default locale when the block is first built; the result then stays
            // in the shared table for every instance and locale.
            if ((LocaleUtils.getDefault() & 0x7ff) == 840)
                setRangeFlags(nBlock, table, 0xff10, 0xff19, 0x20000);
        }
        if (lastChar >= 0xfff0)
        {
            // Specials
            setRangeFlags(nBlock, table, 0xfff0, 0xfffd, 0x20000);
        }

        // compute the total
        int total = 0;
        // Sums entries 0 to 255 and stores the result in slot 256; equal sums only mark
        // candidates, and the loop below compares the entries one by one before reusing a table.
        for (int ii = 0; ii < 256; ++ii)
        {
            total += table[ii];
        }
        table[256] = total;

        // look for a matching table
        for (int jj = 0; jj < 256; ++jj)
        {
            // Skips its own block and any block not built yet.
            if (jj != nBlock && classTables[jj] != null && classTables[jj][256] == total)
            {
                int kk = 0;

                // compare the entries
                while (kk < 256)
                {
                    if (classTables[jj][kk] != table[kk])
                        break;
                    ++kk;
                }

                // if all entries matched
                if (kk >= 256)
                {
                    // use the old one
                    classTables[nBlock] = table = classTables[jj];

                    // done
                    return;
                }
            }
        }
    }

    /**
     * Clips [a, b] to the block and ORs iMask into each covered slot; for block 6, a range 0x5f0
     * to 0x610 becomes 0x600 to 0x610, which sets slots 0 to 0x10. Ranges entirely outside the
     * block change nothing.
     */
    protected void setRangeFlags(int blockIndex, int[] flags, int a, int b, int iMask)
    {
        // check for blockOverlap
        int cBlockStart = (blockIndex << 8);
        int cBlockEnd = (blockIndex << 8) + 0xff;

        // check for common
        if (a > cBlockEnd || b < cBlockStart)
            return;

        if (a < cBlockStart)
            a = cBlockStart;
        if (b > cBlockEnd)
            b = cBlockEnd;

        for (int ii = a; ii <= b; ii++)
        {
            // The low byte gives the slot because the clipped range lies inside the block.
            flags[ii & 0xff] |= iMask;
        }
    }

    /**
     * Reads str as start and end pairs and passes each pair to setRangeFlags. The string must have
     * even length, or charAt(ii + 1) throws, and the early return assumes its first char is the
     * lowest and its last the highest.
     */
    protected void setRangePairFlags(int blockIndex, int[] flags, String str, int iMask)
    {
        // check for blockOverlap
        if (str.charAt(0) > (blockIndex << 8) + 0xff || str.charAt(str.length() - 1) < (blockIndex << 8))
            return;

        for (int ii = 0; ii < str.length(); ii += 2)
        {
            setRangeFlags(blockIndex, flags, str.charAt(ii), str.charAt(ii + 1), iMask);
        }
    }

    /**
     * ORs iMask into the slot of every listed char that falls inside the block; the early return
     * assumes the list is in ascending order.
     */
    protected void setCharListFlags(int blockIndex, int[] flags, String str, int iMask)
    {
        // check for blockOverlap
        int cBlockStart = (blockIndex << 8);
        int cBlockEnd = (blockIndex << 8) + 0xff;

        // check for common
        if (str.charAt(0) > cBlockEnd || str.charAt(str.length() - 1) < cBlockStart)
            return;

        for (int ii = 0; ii < str.length(); ++ii)
        {
            char ch = str.charAt(ii);
            // Chars of other blocks in the same list are skipped here and set when their own block
            // is built.
            if (ch >= cBlockStart && ch <= cBlockEnd)
            {
                flags[ch & 0xff] |= iMask;
            }
        }
    }

    /**
     * Returns one class int per char of iText, taken from the block tables, and ORs into entry 0
     * summary bits derived from the whole text. Also moves a mark bit onto the char before each
     * line-break position when a char in the text has 0x4000000.
     */
    public int[] getTextLayoutInfo(int[] infoArray, MutableText iText)
    {
        // The array is reused if it is long enough; otherwise 64 spare slots are added to cut
        // reallocation as text grows. Entries past the text length are cleared.
        if (infoArray == null || infoArray.length < iText.getLength())
            infoArray = new int[iText.getLength() + 64];

        int flags = 0;
        int iLen = iText.getLength();
        // Clears the slots past the text so the reading order scan, which walks the whole array,
        // finds no class there.
        Arrays.fill(infoArray, iLen, infoArray.length, 0);
        for (int jj = 0; jj < iLen; jj++)
        {
            int ch = iText.m_chars[jj];
            int classInfo = 0;
            // High byte picks the table and low byte the entry; U+0641 uses table 6, entry 0x41.
            int blockIndex = ch >> 8;
            int charIndex = ch & 0xff;

            if (classTables[blockIndex] == null)
            {
                buildClassTable(blockIndex);
            }
            classInfo = classTables[blockIndex][charIndex];
            // Collects bits from every char into one set; only the bits in 0x58001e0 are kept for
            // the summary written to entry 0.
            flags |= (classInfo & 0x58001e0);
            if (ch >= '0' && ch <= '9')
                flags |= 0x20000000;

            // Chars whose entry has 0x400000 (set for 0x360 to 0x361) mark an earlier char with
            // 0x240000. The walk goes back over chars that carry 0x200000 and marks the first one
            // that lacks it.
            if ((classInfo & 0x400000) != 0)
            {
                boolean bFound = false;

                // move backwards
                for (int ii = jj; ii > 0; )
                {
                    int info = infoArray[--ii];

                    if ((info & 0x200000) == 0)
                    {
                        infoArray[ii] |= 0x240000;
                        break;
                    }

                    // A second 0x400000 char, met after a 0x200000 char without 0x400000, stops
                    // the walk without marking anything.
                    if ((info & 0x400000) != 0)
                    {
                        if (bFound)
                            break;
                    }
                    else
                        bFound = true;
                }
            }
            // Written after the backward walk, which therefore sees only chars before jj.
            infoArray[jj] = classInfo;
        }

        // Entry 0 gets 0x10000000 when any char had 0x40 or 0x100, and also 0x40000000 when the
        // text had 0x40 but none of 0x20, 0x80 or 0x100. For a text of class 0x40 chars and spaces
        // both bits are set.
        if ((flags & 0x140) != 0)
        {
            infoArray[0] |= 0x10000000;
            if ((flags & 0x1a0) == 0)
                infoArray[0] |= 0x40000000;
        }
        // Set when any char carries 0x1000000 or 0x800000.
        if ((flags & 0x1800000) != 0)
        {
            infoArray[0] |= 0x80000000;
        }
        // Copies the digit bit set above for chars '0' to '9' into entry 0, which the digit passes
        // test later.
        infoArray[0] |= (flags & 0x20000000);

        // text that needs the line break iterator
        if ((flags & 0x4000000) != 0)
        {
            // The breaker's locale comes from m_lcid, and it is built only once per instance.
            if (m_bi == null)
            {
                String language = LocaleUtils.getISOLanguage(m_lcid);
                String country = LocaleUtils.getCountry(m_lcid);
                m_bi = BreakIterator.getLineInstance(new Locale(language, country));
            }
            m_bi.setText(new CharArrayIterator(iText));
            // For each boundary the breaker reports, the char just before it loses 0x20000 and
            // gains 0x40000; the first boundary at 0 has no char before it and is skipped.
            for (int start = m_bi.first(); start != BreakIterator.DONE; start = m_bi.next())
            {
                if (start > 0)
                {
                    infoArray[start - 1] &= ~0x20000;
                    infoArray[start - 1] |= 0x40000;
                }
            }
        }
        return infoArray;
    }

    /**
     * Picks a reading order from the class array: 2 when entry 0 holds 0x40000000, else the first
     * entry whose masked class is exactly 0x20 gives 1 and exactly 0x40 gives 2. Otherwise any
     * exact 0x100 class gives 2 and no match gives 1.
     */
    public short resolveContextReadingOrder(int[] infoArray)
    {
        boolean rtl = false;

        if ((infoArray[0] & 0x40000000) != 0)
            return 2;

        // The whole array is scanned, including spare slots beyond the text, which hold no class
        // because getTextLayoutInfo clears them.
        for (int jj = 0, iLen = infoArray.length; jj < iLen; jj++)
        {
            // Compares the masked class for equality, so an entry with two class bits, such as
            // 0x20 and 0x80, matches no case. For "12 a" the digits and the space match nothing
            // and 'a' (0x20) returns 1.
            switch (infoArray[jj] & 0x3fe0)
            {
                case 0x20:
                    return 1;
                case 0x40:
                    return 2;
                case 0x100:
                    rtl = true;
                    break;
            }
        }
        return rtl ? (short) 2 : (short) 1;
    }

    /**
     * Passes the char array with offset 0 and m_nLength, skipping the need for a class array.
     */
    public final short resolveContextReadingOrder(MutableText iText)
    {
        return resolveContextReadingOrder(iText.m_chars, 0, iText.m_nLength);
    }

    /**
     * Same decision as the int[] overload but built from the chars and the block tables directly,
     * without the summary bit in entry 0; builds missing tables on the way.
     */
    public short resolveContextReadingOrder(char[] chars, int off, int len)
    {
        boolean rtl = false;
        final int end = off + len;
        for (int i = off; i < end; i++)
        {
            char c = chars[i];
            int block = c >> 8;
            int ch = c & 0xff;
            if (classTables[block] == null)
                buildClassTable(block);
            switch (classTables[block][ch] & 0x3fe0)
            {
                case 0x20:
                    return 1;
                case 0x40:
                    return 2;
                case 0x100:
                    rtl = true;
                    break;
            }
        }
        return rtl ? (short) 2 : (short) 1;
    }

    /**
     * Returns the reading order to use and, when native digits are requested and the text has
     * digits, rewrites class bits in infoArray in place so digits and separators take the class of
     * their neighbours.
     */
    public short resolveBidirectionalText(TextLayout layout, int[] infoArray, MutableText iText, short nDirection)
    {
        // A text whose entry 0 has 0x40000000 resolves to 2 unless order 1 was asked for.
        if ((infoArray[0] & 0x40000000) != 0 && nDirection != 1)
            return 2;

        // Order 0 means not yet chosen, so it is resolved from the array.
        if (nDirection == 0)
            nDirection = resolveContextReadingOrder(infoArray);

        // if we have a request for native digits, process it
        if (layout.useNativeDigits && (infoArray[0] & 0x20000000) != 0)
        {
            // resolve digits around context
            int nLen = iText.getLength();
            int rclStart = 0x20;
            boolean fNativeDigits = false;
            boolean fChanges = false;

            // The starting context is class 0x20 for order 1 and class 0x40 for order 2; for one
            // locale it also carries 0x10000 and native digits start switched on.
            if (nDirection == 2)
            {
                switch (layout.uiLocale & 0x7ff)
                {
                    case 50:
                        rclStart = 0x10040;
                        fNativeDigits = true;
                        break;
                    default:
                        rclStart = 0x40;
                        break;
                }
            }

            // info holds the current entry as read before any rewrite, and nextInfo is read before
            // its slot is rewritten, so neighbour tests always see original classes.
            int info = rclStart;
            // use 0x2000 as whitespace for the end, won't match anything
            int nextInfo = nLen <= 0 ? 0x2000 : infoArray[0];
            for (int ii = 0; ii < nLen; ++ii)
            {
                int prevInfo = info;
                int rclPrev = info & 0x3fe0;
                info = nextInfo;
                // Past the last char the next class is 0x2000, which matches none of the neighbour
                // tests.
                nextInfo = ii >= (nLen - 1) ? 0x2000 : infoArray[ii + 1];
                int rclNext = nextInfo & 0x3fe0;

                // Chars with 0x20 or 0x40 switch native digits on or off by their own 0x10000 bit,
                // which the ranges with 0x30000 carry; their class is left as is.
                if ((info & 0x60) != 0)
                    fNativeDigits = (info & 0x10000) != 0;
                else
                {
                    // With native digits on, a neighbouring digit class 0x80 counts as 0x100 for
                    // the separator tests below.
                    if (fNativeDigits)
                    {
                        if (rclPrev == 0x80)
                            rclPrev = 0x100;
                        if (rclNext == 0x80)
                            rclNext = 0x100;
                    }
                    // Cases that end with continue leave the entry as set in the case; those that
                    // reach break fall to the line after the switch, which clears all class bits.
                    switch (info & 0x3fe0)
                    {
                        case 0x80:
                            if (fNativeDigits)
                            {
                                infoArray[ii] = (info & ~0x3fe0) | 0x100;
                                fChanges = true;
                            }
                            continue;
                        // A 0x200 separator between two 0x100 neighbours joins them; otherwise it
                        // becomes class 0x40 with 0x10000.
                        case 0x200:
                            if (rclPrev == 0x100 && rclNext == 0x100)
                                infoArray[ii] = (info & ~0x3fe0) | 0x100;
                            else
                                infoArray[ii] = (info & ~0x3fe0) | 0x10000 | 0x40;
                            continue;
                        // A 0x1000 separator between 0x100 neighbours becomes 0x100; otherwise it
                        // is tested like 0x400. For "1,5" without native digits the ',' has two
                        // 0x80 neighbours and becomes 0x80.
                        case 0x1000:
                            if (rclPrev == 0x100 && rclNext == 0x100)
                            {
                                infoArray[ii] = (info & ~0x3fe0) | 0x100;
                                fChanges = true;
                                continue;
                            }
                            // fall through
                        case 0x400:
                            // Uses the raw neighbour classes rather than rclPrev and rclNext, so
                            // only real 0x80 digits on both sides count here.
                            if ((prevInfo & 0x3fe0) == 0x80 && (nextInfo & 0x3fe0) == 0x80)
                            {
                                infoArray[ii] = (info & ~0x3fe0) | (fNativeDigits ? 0x100 : 0x80);
                                fChanges = true;
                                continue;
                            }
                            break;
                        // A 0x800 char, such as '-' or '+', always loses its class here.
                        case 0x800:
                            break;
                        default:
                            continue;
                    }
                    infoArray[ii] = info & ~0x3fe0;
                }
            }
            // Entry 0 gets 0x8000000 so substituteDigits knows that this pass turned some chars
            // into 0x100.
            if (fChanges)
            {
                infoArray[0] |= 0x8000000;
            }
        }
        return nDirection;
    }


    /**
     * Returns iText unchanged unless substitution is on, the text has digits and the locale
     * matches the one case. Otherwise it returns a new MutableText built from iText with the
     * chosen chars replaced and their classes set to 0x100.
     */
    public MutableText substituteDigits(TextLayout ip, MutableText iText, int infoArray[])
    {
        // if we have a request for native digits, process it
        if (ip.digitSubstitution != 0 && (infoArray[0] & 0x20000000) != 0)
        {
            switch (ip.uiLocale & 0x7ff)
            {
                case 50:
                {
                    // A digitSubstitution of 1 also replaces plain 0x80 digits; any other value
                    // replaces only chars already set to 0x100.
                    boolean fNativeDigits = ip.digitSubstitution == 1;
                    // without native digits only text changed by the bidi pass is substituted
                    if (!fNativeDigits && (infoArray[0] & 0x8000000) == 0)
                        break;
                    // A new object is returned, so transformText can detect a substitution by
                    // comparing identity with the root buffer.
                    iText = new MutableText(iText);
                    for (int ii = 0; ii < iText.m_nLength; ++ii)
                    {
                        int info = infoArray[ii];
                        int rclNew = info & 0x3fe0;

                        if (rclNew == 0x100 || fNativeDigits && rclNew == 0x80)
                        {
                            char ch = iText.m_chars[ii];
                            // Digits move by 0x630, so '5' (0x35) becomes 0x665; the layout's
                            // decimal and thousands separators map to single fixed chars.
                            if (ch >= '0' && ch <= '9')
                                iText.m_chars[ii] = (char) (ch + 0x630);
                            else if (ch == ip.decimalSeparator)
                                iText.m_chars[ii] = (char) 0x66b;
                            else if (ch == ip.thousandsSeparator)
                                iText.m_chars[ii] = (char) 0x60c;
                            infoArray[ii] = (info & ~0x3fe0) | 0x100;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return iText;
    }


    /**
     * Chooses the reading order for the root text, then either only substitutes digits or also
     * resolves classes and rebuilds each line into layout.textCopy, pointing layout.text at the
     * copy when it is used.
     */
    public void transformText(TextLayout layout, int[] infoArray)
    {
        // we must take text from the root text
        RichText2 rt = layout.rootText;
        MutableText iText = rt.getCharBuffer();
        short nRO = (short) rt.getReadingOrder();

        // Order 0 resolves from the class array only when entry 0 holds 0x10000000; otherwise it
        // becomes 1.
        if (nRO == 0)
        {
            // if any symbols requring bidi, resolve to context
            if ((infoArray[0] & 0x10000000) != 0)
                nRO = resolveContextReadingOrder(infoArray);
            else
                nRO = 1;
        }
        // A fresh copy is made on every call, even when the root text ends up in use.
        RichText2 copy = layout.textCopy = new RichText2();

        // Without that bit and with order other than 2, only digit substitution is needed;
        // layout.text changes only when a new buffer came back.
        if ((infoArray[0] & 0x10000000) == 0 && nRO != 2)
        {
            MutableText out = substituteDigits(layout, iText, infoArray);
            if (out != rt.getCharBuffer())
            {
                copy.getStyle().copy(rt.getStyle(), null);
                copy.setReadingOrder(nRO);
                copy.setCharBuffer(out);
                layout.text = layout.textCopy;
            }
        }
        else
        {
            // Resolution must come before substitution because substituteDigits reads the 0x100
            // classes and the 0x8000000 bit this sets.
            nRO = resolveBidirectionalText(layout, infoArray, iText, nRO);

            MutableText out = substituteDigits(layout, iText, infoArray);

            copy.getStyle().copy(rt.getStyle(), null);
            copy.setReadingOrder(nRO);


            // The copy's own buffer is cleared and refilled; the reserved size of twice the text
            // length leaves room for the inserted chars.
            iText = copy.getCharBuffer();
            iText.clear();

            // Only the first getCanRotateCount line items are copied into the new buffer.
            int nCount = layout.getCanRotateCount();
            iText.growSize(out.getLength() * 2);
            for (int ii = 0; ii < nCount; ++ii)
            {
                int iPrevLen = iText.m_nLength;
                boolean fRTLRun = false;
                boolean fRTLSpace = false;
                TextLayout.LineItem lp = layout.getLineItem(ii);
                // scan for rtl runs
                for (int jj = lp.m_iStart; jj <= lp.m_iEnd && !fRTLRun; ++jj)
                {
                    // A line counts as a run needing a leading char when any of its chars has
                    // 0x40.
                    fRTLRun = (infoArray[jj] & 0x40) != 0;
                }
                if (fRTLRun)
                {
                    // Prepends one char: 0x200f when the order is not 1, otherwise 0x200e.
                    iText.append(nRO != 1 ? (char) 0x200f : (char) 0x200e);
                }
                // Chars come from the substituted buffer but are indexed by the original positions
                // still held in lp.
                for (int jj = lp.m_iStart; jj <= lp.m_iEnd; ++jj)
                {
                    int cl = infoArray[jj] & 0x3fe0;
                    iText.append(out.m_chars[jj]);
                }
                if (fRTLSpace)
                    iText.append((char) 0x202c);
                lp.m_iStart = iPrevLen;
                lp.m_iEnd = iText.m_nLength - 1;
            }
            layout.text = layout.textCopy;
        }
    }

    /**
     * Returns the id assigned once, when the class was initialized; it is the type part of every
     * cache key for these objects.
     */
    public static int getObjType()
    {
        return objType;
    }

}
