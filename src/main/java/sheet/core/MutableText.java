/*
 * Growable character buffer that implements CharSequence: m_chars is the storage, of which only
 * the first m_nLength chars are text, so capacity may exceed length. Appends first reserve room
 * through growSize, ensureSpace or fastGrowSize, which may replace m_chars, and then write at
 * m_nLength. Inserts, deletes, replaces and trims edit the text in place. Numbers are formatted
 * into the buffer, with double formatting and booleans drawing separators and words from a
 * SharedContext. Comparison goes through a StringComparator, and wildcard search uses a
 * CollationWeightTable. allocBits, setBit and getBit reuse the same array as a bit set.
 */
package sheet.core;

public class MutableText extends CopyableBase implements CharSequence {

    /**
     * Storage whose slots from m_nLength up to its capacity hold no text; growSize and makeSize
     * may swap in a new array, so a reference to it held elsewhere can go stale.
     */
    public char[] m_chars;
    public int m_nLength;
    /**
     * Sixteen-entry table indexed by four-bit nibbles in hashCode; every entry fits in 16 bits,
     * which keeps the running hash within 16 bits.
     */
    protected static int[] hashTable = {0, 52225, 55297, 5120, 61441, 15360, 10240, 58369, 40961, 27648, 30720, 46081, 20480, 39937, 34817, 17408};

    /**
     * Grows by 8 only when the array is full, so single-char appends reallocate once per eight
     * chars rather than on every call.
     */
    private void ensureSpace() {
	if (m_nLength >= m_chars.length) {
	    growSize(8);
	}
    }

    public final void append(char ch) {
	ensureSpace();
	m_chars[m_nLength++] = ch;
    }

    public final void append(char[] p, int nOffset, int nCount) {
	growSize(nCount);
	arraycopy(p, nOffset, m_chars, m_nLength, nCount);
	m_nLength += nCount;
    }

    public final void append(MutableText p) {
	append(p.m_chars, 0, p.m_nLength);
    }

    public final void append(CollationElement ce) {
	ensureSpace();
	m_chars[m_nLength++] = ce.m_ch;
    }

    /**
     * Moves the parser's m_nNext past the copied chars, so the parser treats them as consumed.
     */
    public final void append(StringParser p, int nLength) {
	growSize(nLength);
	arraycopy(p.m_chars, p.m_nNext, m_chars, m_nLength, nLength);
	p.m_nNext += nLength;
	m_nLength += nLength;
    }

    /**
     * Each byte becomes the char with the same unsigned value through the 0xff mask, so byte -1
     * becomes char 255.
     */
    public final void append(byte[] p, int nOffset, int nCount) {
	growSize(nCount);
	for (int i = 0; i < nCount; i++) {
	    m_chars[m_nLength++] = (char) (p[nOffset++] & 0xff);
	}
    }

    public final void append(char[] p) {
	int nLength = p.length;
	growSize(nLength);
	arraycopy(p, 0, m_chars, m_nLength, nLength);
	m_nLength += nLength;
    }

    /**
     * Reserves 11 slots, enough for a sign and ten digits. Digits come out least significant first
     * and are then reversed in place: 305 writes '5', '0', '3', and the reverse gives "305".
     */
    public final void append(int l) {
	growSize(11);
	if (l < 0) {
	    l = -l;
	    append('-');
	}
	if (l == 0) {
	    append('0');
	} else {
	    int nStart = m_nLength;
	    while (l != 0) {
		m_chars[m_nLength++] = (char) (l % 10 + '0');
		l /= 10;
	    }
	    reverse(nStart, m_nLength - nStart);
	}
    }

    public final void append(long l) {
	// Values that survive the round trip through int use the shorter int path.
	int nLength = (int) l;
	if (nLength == l) {
	    append(nLength);
	} else {
	    growSize(20);
	    if (l < 0) {
		l = -l;
		append('-');
	    }
	    // The rest splits the value into one optional 19th digit, a middle group of nine digits
	    // and a low group of nine. With no 19th digit, nDivisor is first lowered until it hits the
	    // leading nonzero digit; nInt is at least 2 there, because the value does not fit in an
	    // int.
	    int nDivisor = 100000000;
	    int nInt = (int) (l / 1000000000000000000L);
	    if (nInt > 0) {
		m_chars[m_nLength++] = (char) (nInt + '0');
		l %= 1000000000000000000L;
		nInt = (int) (l / 1000000000);
	    } else
		for (nInt = (int) (l / 1000000000); nInt / nDivisor == 0; nDivisor /= 10) {
		}
	    for (; nDivisor > 0; nDivisor /= 10) {
		m_chars[m_nLength++] = (char) (nInt / nDivisor + '0');
		// Emits the upper nine digits of the low 18 without zero padding when no 19th digit was
		// written, and with zero padding when one was. nDivisor was walked down past leading zeros
		// beforehand. Example: 12345678901 gives nInt 12 and nDivisor 10, writing "12", then
		// "345678901".
		nInt %= nDivisor;
	    }
	    // The low nine digits are always zero-padded: 5000000000 writes "5" from the middle group,
	    // then "000000000".
	    nInt = (int) (l % 1000000000);
	    for (nDivisor = 100000000; nDivisor > 0; nDivisor /= 10) {
		m_chars[m_nLength++] = (char) (nInt / nDivisor + '0');
		nInt %= nDivisor;
	    }
	}
    }

    public final void append(String str) {
	int nLength = str.length();
	growSize(nLength);
	str.getChars(0, nLength, m_chars, m_nLength);
	m_nLength += nLength;
    }

    public final void append(String str, int nOffset, int nLength) {
	growSize(nLength);
	str.getChars(nOffset, nOffset + nLength, m_chars, m_nLength);
	m_nLength += nLength;
    }

    public final void append(CollationKey p, int nOffset, int nCount) {
	growSize(nCount);
	System.arraycopy(p.m_chars, nOffset, m_chars, m_nLength, nCount);
	m_nLength += nCount;
    }

    public final void append(CollationKey p) {
	int nLength = p.m_chars.length;
	growSize(nLength);
	System.arraycopy(p.m_chars, 0, m_chars, m_nLength, nLength);
	m_nLength += nLength;
    }

    public final void append(boolean v, SharedContext sharedContext) {
	append(v ? sharedContext.m_stTrue : sharedContext.m_stFalse);
    }

    public final void append(double l, boolean bUseComma, int nDecimalPlaces, SharedContext sharedContext) {

	//--- Set sign
	if (l < 0) {
	    append('-');
	    l = -l;
	}

	//--- Set digits
	DoubleFormatter holder = sharedContext.numberHolder;
	// Fills holder.digits with the integer part and holder.fraction with the fractional part. The
	// sign was already written, so the value is never negative here.
	holder.doubleToDigits(l, nDecimalPlaces, -1, 14, false, 0);
	NumberFormatSettings localeInfo = sharedContext.getBasicLocaleInfo();
	if (holder.digits.m_nLength == 0) {
	    append('0'); // set zero in case it is zero.
	} else if (bUseComma) {

	    //--- Get leftmost digits.
	    int nDigits = holder.digits.m_nLength;
	    while (nDigits > 3) {
		nDigits -= 3;
	    }

	    //--- Append digits, separator one by one
	    append(holder.digits.m_chars, 0, nDigits);
	    while (nDigits < holder.digits.m_nLength) {
		append(localeInfo.m_ctThousandsSeparator);
		append(holder.digits.m_chars, nDigits, 3);
		nDigits += 3;
	    }
	} else {
	    append(holder.digits);
	}
	// The fraction is right-padded with '0' up to nDecimalPlaces, so a fraction of "5" with 3
	// places gives "500".
	if (nDecimalPlaces != 0) {

	    //--- Append fraction
	    append(localeInfo.m_ctDecimalSeparator);
	    append(holder.fraction);
	    int nFracJ = holder.fraction.m_nLength;
	    while (nFracJ < nDecimalPlaces) {
		append('0');
		nFracJ++;
	    }
	}
    }

    /**
     * Writes the 64 raw bits of the double as 13 five-bit symbols, lowest bits in the last slot,
     * using 'A'-'Z' for 0 to 25 and '2'-'7' for 26 to 31, then appends '='. That is 14 chars,
     * hence growSize(14); the first symbol carries only 4 bits.
     */
    public final void appendBase32Encoded(double v) {
	growSize(14);
	long l = Double.doubleToLongBits(v);
	int nSet;
	for (int i = m_nLength + 12; i >= m_nLength; i--) {
	    nSet = (int) l & 0x1f;
	    l >>>= 5;
	    m_chars[i] = (nSet >= 26) ? (char) (nSet - 26 + '2') : (char) (nSet + 'A');
	}
	m_nLength += 13;
	m_chars[m_nLength++] = '=';
    }

    /**
     * m_chars is read after growSize, so the source range is taken from the current array even
     * when growth replaced it.
     */
    public final void appendFromSelf(int nPosition, int nCount) {
	growSize(nCount);
	arraycopy(m_chars, nPosition, m_chars, m_nLength, nCount);
	m_nLength += nCount;
    }

    /**
     * Emits only as many digits as needed, reading p as unsigned because of >>>. Each higher
     * nibble is inserted at nStart, ahead of the lower ones: 0x1F writes 'F', then inserts '1',
     * giving "1F", and 0 gives "0".
     */
    public final void appendHex(int p) {
	ensureSpace();
	int nStart = m_nLength;
	m_chars[m_nLength++] = hexDigit(p);
	while ((p >>>= 4) != 0) {
	    insert(hexDigit(p), nStart);
	}
    }

    /**
     * Fills exactly length digits from the right, so 0x1F with length 4 gives "001F", and nibbles
     * above length digits are dropped.
     */
    public final void appendHex(int p, int length) {
	growSize(length);
	int nStart = m_nLength;
	m_nLength += length;
	for (int i = m_nLength; i-- > nStart; p >>>= 4) {
	    m_chars[i] = hexDigit(p);
	}
    }

    /**
     * nLength is the minimum digit count, not counting the sign, and padding zeros go after the
     * sign: -7 with nLength 3 writes '-', then '7', then inserts "00" at nStart, giving "-007".
     */
    public final void appendZeroFill(int p, int nLength) {
	growSize(2);
	if (p < 0) {
	    p = -p;
	    m_chars[m_nLength++] = '-';
	}
	int nStart = m_nLength;
	m_chars[m_nLength++] = (char) (p % 10 + '0');
	--nLength;
	while ((p /= 10) != 0) {
	    insert((char) (p % 10 + '0'), nStart);
	    --nLength;
	}
	if (nLength > 0) {
	    repeatChar('0', nStart, nLength);
	}
    }

    /**
     * Returns char 0 for an index at or past the length instead of throwing; a negative index
     * still reaches the array.
     */
    public final char charAt(int i) {
	return (i >= m_nLength) ? 0 : m_chars[i];
    }

    /**
     * Capacity is sized exactly to the source, and a null string yields empty text.
     */
    public MutableText(String str) {
	this(str == null ? 0 : str.length());
	init(str);
    }

    public MutableText(MutableText p) {
	this(p.m_nLength);
	copy(p);
    }

    public MutableText(char[] p, int nOffset, int nLength) {
	this(nLength);
	init(p, nOffset, nLength);
    }

    public MutableText() {
	this(0);
    }

    public MutableText(int nLength) {
	m_chars = new char[nLength];
    }

    public MutableText(char ch) {
	this(1);
	m_chars[0] = ch;
	m_nLength = 1;
    }

    protected MutableText(MutableText src, CopyContext copyContext) {
	super(src, copyContext);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext copyContext) {
	return new MutableText(this, copyContext);
    }

    /**
     * Compacts in place, keeping only chars accepted by isPrint and keeping their order.
     */
    public final void clean() {
	int j = 0;
	for (int i = 0; i < m_nLength; i++) {
	    if (isPrint(m_chars[i])) {
		m_chars[j++] = m_chars[i];
	    }
	}
	m_nLength = j;
    }

    @Override
    public void clear() {
	m_nLength = 0;
    }

	/**
	 * Without options, compares with the default comparator. With options, the comparison goes
	 * through the wildcard-aware overload, using options.m_group as the context.
	 */
	@Override
	public int compare(ValueComparable other, CollatorOptions options) {
		if (options == null) {
			return compare((MutableText) other);
		} else {
			return compare(options.m_group, (MutableText) other, options.m_bIgnoreCase);
		}
	}

    /**
     * Passes true in the position where the other overloads pass bIgnoreCase.
     */
    public int compare(MutableText p) {
	return LocaleUtils.getDefaultStringComparator().compare(m_chars, m_nLength, p.m_chars, p.m_nLength, true);
    }

    /**
     * A null context falls back to the default comparator.
     */
    private static StringComparator comparatorOf(SharedContext sc) {
	return sc != null ? sc.getStringComparator() : LocaleUtils.getDefaultStringComparator();
    }

    public  int compare(SharedContext sc, MutableText other) {
	return comparatorOf(sc).compare(m_chars, m_nLength, other.m_chars, other.m_nLength, true);
    }

    /**
     * Compares raw char codes with no locale rules and returns the first difference, or the length
     * difference when one range is a prefix of the other: "ab" against "abc" gives -1.
     */
    public int fastCompare(int nOffset, int nLength, MutableText p, int nOffset2, int nLength2) {
	for (int i = Math.min(nLength, nLength2); i > 0; i--) {
	    int d = m_chars[nOffset++] - p.m_chars[nOffset2++];
	    if (d != 0)
		return d;
	}
	return nLength - nLength2;
    }

    /**
     * The other text acts as a pattern: if it contains '*' or '?' and ComparableObject.strMatch
     * accepts this text, the result is equality. Otherwise the collated comparison decides.
     */
    public int compare(SharedContext sc, MutableText p, boolean bIgnoreCase) {
	String str = toString();
	String str2 = p.toString();
	if (((str2.indexOf('*') != -1) || (str2.indexOf('?') != -1)) && ComparableObject.strMatch(str2, str)) {
	    return 0;
	}
	return comparatorOf(sc).compare(m_chars, m_nLength, p.m_chars, p.m_nLength, bIgnoreCase);
    }

    public int compare(SharedContext sc, CollationKey p, boolean bIgnoreCase) {
        return comparatorOf(sc).compare(m_chars, m_nLength, p.m_chars, p.m_chars.length, bIgnoreCase);
    }

    public int multiPassCompare(int nLevels, SharedContext sc, MutableText p, boolean bIgnoreCase) {
        return comparatorOf(sc).multiPassCompare(nLevels, m_chars, m_nLength, p.m_chars, p.m_nLength, bIgnoreCase);
    }

    /**
     * Shifts each ASCII digit '0'-'9' by chZeroDigit - '0', so digits map onto a run starting at
     * chZeroDigit; with chZeroDigit '0' nothing changes.
     */
    public void convertDigits(int nPosition, char chZeroDigit) {
	char ch;
	int j = chZeroDigit - 48;
	while (nPosition < m_nLength) {
	    ch = m_chars[nPosition];
	    if (ch <= 57 && ch >= 48) {
		m_chars[nPosition] = (char) (ch + j);
	    }
	    nPosition++;
	}
    }

    @Override
    public void copy(ValueComparable src, CopyContext copyContext) {
	MutableText p = (MutableText) src;
	m_chars = ObjectCopier.clone(p.m_chars);
	m_nLength = p.m_nLength;
	super.copy(src, copyContext);

    }

    /**
     * makeSize sets the length and reallocates only when capacity is short; the copy then
     * overwrites the used range.
     */
    public void copy(MutableText p) {
	int nLength = p.m_nLength;
	makeSize(nLength);
	if (nLength != 0) {
	    arraycopy(p.m_chars, 0, m_chars, 0, nLength);
	}
    }

    public void cut(MutableText src, int nPosition, int nCharOffset, int nCharCount) {
	insert(src.m_chars, nPosition, nCharOffset, nCharCount);
	src.delete(nPosition, nCharCount);
    }

    /**
     * Shifts the tail left over the removed range. When the range reaches the end, only the length
     * drops. Positions are not checked.
     */
    public void delete(int nPosition, int nCount) {
	if (m_nLength > nPosition + nCount) {
	    arraycopy(m_chars, nPosition + nCount, m_chars, nPosition, m_nLength - nPosition - nCount);
	}
	m_nLength -= nCount;
    }

    public void deleteLastChar() {
	m_nLength--;
    }

    public boolean equals(MutableText p) {
	if (p == null || (m_nLength != p.m_nLength)) {
	    return false;
	}
	for (int i = 0; i < m_nLength; i++) {
	    if (m_chars[i] != p.m_chars[i]) {
		return false;
	    }
	}
	return true;
    }

    @Override
    public boolean equals(Object obj) {
	// Any object whose class is not exactly MutableText, subclasses included, decides equality
	// through its own equals.
	return (obj.getClass() != MutableText.class) ? obj.equals(this) : equals((MutableText) obj);
    }

    public boolean equals(String objStr) {
	if (m_nLength != objStr.length()) {
	    return false;
	}
	for (int i = 0; i < m_nLength; i++) {
	    if (m_chars[i] != objStr.charAt(i)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Each pair of chars is compared after Character.toUpperCase.
     */
    public boolean equalsIgnoreCase(MutableText p) {
	if (m_nLength != p.m_nLength) {
	    return false;
	}
	for (int i = 0; i < m_nLength; i++) {
	    if (Character.toUpperCase(m_chars[i]) != Character.toUpperCase(p.m_chars[i])) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Naive search that moves the start one step after any mismatch: finding "ab" in "aab" fails
     * at j = 1 from start 0, then matches at 1. An empty p matches at nStartPosition whenever that
     * start is within the length.
     */
    public int find(int nStartPosition, MutableText p) {
	int nLength = p.getLength();
	while (nStartPosition + nLength <= getLength()) {
	    int j = 0;
	    while (j != nLength) {
		if (m_chars[nStartPosition + j] != p.m_chars[j]) {
		    ++nStartPosition;
		    break;
		}
		j++;
	    }
	    if (j == nLength) {
		return nStartPosition;
	    }
	}
	return -1;
    }

    public int findChar(int nPosition, char ch) {
	for (; nPosition < m_nLength; nPosition++) {
	    if (m_chars[nPosition] == ch) {
		return nPosition;
	    }
	}
	return -1;
    }

    /**
     * The c <= 13 test cheaply rejects most chars before checking for CR (13) or LF (10).
     */
    public int findCRLF(int nPosition) {
	char c;
	while (nPosition < m_nLength) {
	    c = m_chars[nPosition];
	    if (c <= 13 && (c == 13 || c == 10)) {
		return nPosition;
	    }
	    nPosition++;
	}
	return -1;
    }

    public void removeCRLFs() {
	int nPrev = 0;
	// Resumes at the same index, because delete shifts the next char into it.
	while ((nPrev = findCRLF(nPrev)) != -1) {
	    delete(nPrev, 1);
	}
    }

    /**
     * Returns the start index in this text where the pattern in that matches, or -1; when
     * aLengthUsed is given, it receives nPosition minus the start. A pattern char with parse
     * weight 63 consumes one text char, and 42 consumes any run. Other chars must match by compare
     * weight under the case and accent mask, and a mismatch restarts the pattern one position
     * later.
     */
    public int findWildcard(CollationWeightTable collationWeightTable, int nStartPosition, MutableText that, int nThatStartPosition, boolean bIgnoreCase, boolean bIgnoreAccent, int[] aLengthUsed) {
	int nIgnoreMask = CollationTable.getCompareMask(bIgnoreCase, bIgnoreAccent);
	int nPosition = nStartPosition;
	int nEndPos = getLength();
	int nThatPos = nThatStartPosition;
	int nThatEndPos = that.getLength();
	int nMatch = -1;
	while (true) {
	    if (nThatPos >= nThatEndPos) {
		nMatch = nStartPosition;
		break;
	    }
	    if (collationWeightTable.getParseWeight(that.m_chars[nThatPos]) == 63) {
		// single character match
		if (nPosition < nEndPos) {
		    nPosition++;
		    nThatPos++;
		    continue;
		}
	    } else if (collationWeightTable.getParseWeight(that.m_chars[nThatPos]) == 42) {
		// A run at the end of the pattern matches the rest of the text; the loop then ends without
		// advancing nPosition.
		if (nThatPos >= nThatEndPos - 1) {
		    nMatch = nStartPosition;
		} else if (findWildcard(collationWeightTable, nPosition, that, nThatPos + 1, bIgnoreCase, bIgnoreAccent, aLengthUsed) >= 0) {
		    nMatch = nStartPosition;
		    if (aLengthUsed != null) {
			nPosition += aLengthUsed[0];
		    }
		} else if (nPosition < nEndPos) {
		    nStartPosition++;
		    nPosition = nStartPosition;
		    nThatPos = nThatStartPosition;
		    continue;
		}
	    } else {
		// The escape makes the following pattern char compare literally. An escape as the last
		// pattern char ends the search with no match.
		if (collationWeightTable.getParseWeight(that.m_chars[nThatPos]) == 126) {
		    //  '~' means next character is a symbol.
		    if (nThatPos >= nThatEndPos - 1) {
			break;
		    }
		    nThatPos++;
		}
		if (nPosition < nEndPos) {
		    if ((collationWeightTable.getCompareWeight(that.m_chars[nThatPos]) & nIgnoreMask) == (collationWeightTable.getCompareWeight(m_chars[nPosition]) & nIgnoreMask)) {
			nPosition++;
			nThatPos++;
		    } else {
			nStartPosition++;
			nPosition = nStartPosition;
			nThatPos = nThatStartPosition;
		    }
		    continue;
		}
	    }
	    break;
	}
	if (aLengthUsed != null)
	    aLengthUsed[0] = nPosition - nMatch;
	return nMatch;
    }

    public final char getChar(int nIndex) {
	return m_chars[nIndex];
    }

    /**
     * Returns a copy of only the used range, never the spare capacity.
     */
    public char[] getChars() {
	char[] p = new char[m_nLength];
	arraycopy(m_chars, 0, p, 0, m_nLength);
	return p;
    }

    public char getLastChar() {
	return (m_nLength <= 0) ? 0 : m_chars[m_nLength - 1];
    }

    public final int getLength() {
	return m_nLength;
    }

    /**
     * Grows with headroom: at length 100 needing 10 more, nCount is 110 and the minimum 406, so
     * growSize(406) yields capacity 506. That keeps repeated appends from reallocating each time.
     */
    public final void fastGrowSize(int nCount) {
	nCount += m_nLength;
	if (nCount > m_chars.length) {
	    int nMinimumSize = m_nLength + m_nLength / 2 + 256;
	    growSize((nCount > nMinimumSize) ? nCount : nMinimumSize);
	}
    }

    /**
     * The new array is exactly the current length plus nCount with no headroom, and only the used
     * range is carried over.
     */
    public final void growSize(int nCount) {
	if (nCount + m_nLength > m_chars.length) {
	    char[] p = new char[nCount + m_nLength];
	    if (m_nLength > 0) {
		arraycopy(m_chars, 0, p, 0, m_nLength);
	    }
	    m_chars = p;
	}
    }

    @Override
    public int hashCode() {
	int nHash = 0;
	for (int i = 0; i < m_nLength; i++) {
	    // Feed the high byte, then the low byte, four bits at a time.
	    char ch = m_chars[i];
	    int b = ((ch >> 8) & 255);
	    for (int j = 0; j < 2; j++) {
		int nIndex = (((nHash >> 4) & 4095) ^ hashTable[nHash & 15]) ^ hashTable[b & 15];
		nHash = (((nIndex >> 4) & 4095) ^ hashTable[nIndex & 15]) ^ hashTable[(b >> 4) & 15];

		// take the second byte.
		b = (ch & 255);
	    }
	}
	// Mixing keeps nHash within 16 bits, so OR-ing the length shifted by 16 sets the upper half
	// without overlap. Equal content always gives equal hashes, matching equals.
	return nHash | (m_nLength << 16);
    }

    /**
     * Resets the length first, so the append writes from index 0 and growSize sizes against an
     * empty buffer.
     */
    public final void init(byte[] p, int nStart, int nLength) {
	m_nLength = 0;
	append(p, nStart, nLength);
    }

    public final void init(char ch) {
	makeSize(1);
	m_chars[0] = ch;
    }

    public final void init(char[] p, int nOffset, int nCount) {
	makeSize(nCount);
	if (nCount != 0) {
	    arraycopy(p, nOffset, m_chars, 0, nCount);
	}
    }

    public final void init(MutableText p) {
	init(p.m_chars, 0, p.m_nLength);
    }

    public final void init(CollationKey p) {
        init(p.m_chars, 0, p.m_chars.length);
    }

    /**
     * A null string yields empty text; returns this for chaining.
     */
    public final MutableText init(String p) {
	int nCount = p == null ? 0 : p.length();
	makeSize(nCount);
	if (nCount != 0) {
	    p.getChars(0, nCount, m_chars, 0);
	}
	return this;
    }

    /**
     * Shifts the tail right by nCount, then fills the gap; nPosition is not checked against the
     * length.
     */
    public final void insert(char ch, int nPosition, int nCount) {
	growSize(nCount);
	if (nPosition < m_nLength) {
	    arraycopy(m_chars, nPosition, m_chars, nPosition + nCount, m_nLength - nPosition);
	}
	while (nCount-- > 0) {
	    m_chars[nPosition++] = ch;
	    m_nLength++;
	}
    }

    public final void insert(char ch, int nPosition) {
	ensureSpace();
	if (nPosition < m_nLength) {
	    arraycopy(m_chars, nPosition, m_chars, nPosition + 1, m_nLength - nPosition);
	}
	m_chars[nPosition] = ch;
	m_nLength++;
    }

    public final void insert(String p, int nPosition) {
	int nCount = p.length();
	growSize(nCount);
	if (nPosition < m_nLength) {
	    arraycopy(m_chars, nPosition, m_chars, nPosition + nCount, m_nLength - nPosition);
	}
	p.getChars(0, nCount, m_chars, nPosition);
	m_nLength += nCount;
    }

    /**
     * The source offset comes before the target position, unlike the order in replace.
     */
    public final void insert(char[] p, int nCharOffset, int nPosition, int nCharCount) {
	growSize(nCharCount);
	if (nPosition < m_nLength) {
	    arraycopy(m_chars, nPosition, m_chars, nPosition + nCharCount, m_nLength - nPosition);
	}
	arraycopy(p, nCharOffset, m_chars, nPosition, nCharCount);
	m_nLength += nCharCount;
    }

    @Override
    public boolean isEmpty() {
	return length() == 0;
    }

    /**
     * Accepts tab through CR (9-13), ASCII 32-126 and 160-65533; other control chars, 127-159,
     * 65534 and 65535 are rejected.
     */
    public static boolean isPrint(char ch) {
	return ((ch >= 9 && ch <= 13) || (ch >= 32 && ch <= 126) || (ch >= 160 && ch <= 65533));
    }

    public final void left(int nCount) {
	if (nCount < m_nLength) {
	    m_nLength = nCount;
	}
    }

    public final int length() {
	return getLength();
    }

    /**
     * Sets the length outright and does not keep the old contents when it reallocates, so callers
     * must overwrite the whole range.
     */
    public final void makeSize(int nCount) {
	m_nLength = nCount;
	if (nCount > m_chars.length) {
	    m_chars = new char[nCount];
	}
    }

    /**
     * Clamps start and count to the text, then moves the slice to the front: "abcdef" with mid(2,
     * 10) keeps 4 chars, "cdef".
     */
    public final void mid(int nStartPosition, int nCount) {
	if (nStartPosition > m_nLength) {
	    nStartPosition = m_nLength;
	}
	if (nStartPosition + nCount > m_nLength) {
	    nCount = m_nLength - nStartPosition;
	}
	if (nCount > 0) {
	    arraycopy(m_chars, nStartPosition, m_chars, 0, nCount);
	}
	m_nLength = nCount;
    }

    /**
     * Upper-cases each char that follows a non-letter and lower-cases each that follows a letter,
     * so "hELLO wORLD" becomes "Hello World" and "1st" becomes "1St".
     */
    public final void proper() {
	boolean bToUpper = false;
	for (int i = 0; i < m_nLength; i++) {
	    if (bToUpper) {
		m_chars[i] = Character.toLowerCase(m_chars[i]);
	    } else {
		m_chars[i] = Character.toUpperCase(m_chars[i]);
	    }
	    bToUpper = Character.isLetter(m_chars[i]);
	}
    }

    public final void repeatChar(char ch, int nCount) {
	growSize(nCount);
	while (nCount-- > 0) {
	    m_chars[m_nLength++] = ch;
	}
    }

    /**
     * Opens a gap of nCount at nPosition and fills it; appendZeroFill relies on this for its
     * padding.
     */
    public final void repeatChar(char ch, int nPosition, int nCount) {
	growSize(nCount);
	if (nPosition < m_nLength) {
	    arraycopy(m_chars, nPosition, m_chars, nPosition + nCount, m_nLength - nPosition);
	}
	m_nLength += nCount;
	while (nCount-- > 0) {
	    m_chars[nPosition++] = ch;
	}
    }

    public final void repeatChar(CollationElement ce, int nCount) {
	growSize(nCount);
	while (nCount-- > 0) {
	    m_chars[m_nLength++] = ce.m_ch;
	}
    }

    /**
     * nReplaced is the net size change. A negative value makes growSize do nothing, and the tail
     * then shifts left. With equal counts the chars are only overwritten.
     */
    public final void replace(char[] p, int nCharOffset, int nInsertCount, int nPosition, int nRemoveCount) {
	int nReplaced = nInsertCount - nRemoveCount;
	if (nReplaced != 0) {
	    growSize(nReplaced);
	    arraycopy(m_chars, nPosition + nRemoveCount, m_chars, nPosition + nInsertCount, m_nLength - (nPosition + nRemoveCount));
	    m_nLength += nReplaced;
	}
	arraycopy(p, nCharOffset, m_chars, nPosition, nInsertCount);
    }

    /**
     * Clamps the range to the text before replacing it with all of str.
     */
    public final void replace(int nPosition, int nLength, MutableText str) {
	if (nPosition > m_nLength) {
	    nPosition = m_nLength;
	}
	if (nPosition + nLength > m_nLength) {
	    nLength = m_nLength - nPosition;
	}
	replace(str.m_chars, 0, str.getLength(), nPosition, nLength);
    }

    /**
     * Swaps the outermost pair and moves both indexes inward until they meet.
     */
    public final void reverse(int nPosition, int nCount) {
	nCount += nPosition;
	while (--nCount > nPosition) {
	    char ch = m_chars[nPosition];
	    m_chars[nPosition++] = m_chars[nCount];
	    m_chars[nCount] = ch;
	}
    }

    public final void right(int nCount) {
	if (nCount < m_nLength) {
	    arraycopy(m_chars, m_nLength - nCount, m_chars, 0, nCount);
	    m_nLength = nCount;
	}
    }

    @Override
    public void shrink() {
	if (m_nLength != m_chars.length) {
	    char[] p = new char[m_nLength];
	    System.arraycopy(m_chars, 0, p, 0, m_nLength);
	    m_chars = p;
	}
    }

    /**
     * With nLimit 0, replaces every occurrence. With nLimit n > 0, skips n - 1 occurrences,
     * replaces the next one and stops; a negative nLimit acts like 1. The return value is the
     * replacement count: "a-b-c" with "-" to "+" and nLimit 2 gives "a-b+c" and returns 1. The
     * search resumes after the inserted text, so replacements are never rescanned.
     */
    public final int substitute(MutableText p, MutableText q, int nLimit) {
	int nCount = 0;
	int nLast = 0;
	do {
	    nLast = find(nLast, p);
	    if (nLast < 0) {
		return nCount;
	    }
	    if (nLimit > 1) {
		nLast += p.getLength();
		nLimit--;
	    } else {
		replace(nLast, p.getLength(), q);
		nCount++;
		if (nLimit != 0) {
		    break;
		}
		nLast += q.getLength();
	    }
	} while (true);
	return nCount;
    }

    public final MutableText substring(int nPosition) {
	return substring(nPosition, length());
    }

    /**
     * Returns empty text for a negative, reversed, empty or overlong range instead of throwing;
     * subSequence throws for bad ranges instead.
     */
    public final MutableText substring(int nStartPosition, int nEndPosition) {
	MutableText p = new MutableText();
	if (nStartPosition >= 0 && nEndPosition <= length() && nStartPosition < nEndPosition) {
	    p.init(m_chars, nStartPosition, nEndPosition - nStartPosition);
	}
	return p;
    }

    public char[] toCharArray() {
	char[] p = new char[m_nLength];
	System.arraycopy(m_chars, 0, p, 0, m_nLength);
	return p;
    }

    public final void toLowerCase() {
	for (int i = 0; i < m_nLength; i++) {
	    m_chars[i] = Character.toLowerCase(m_chars[i]);
	}
    }

    @Override
    public String toString() {
	return new String(m_chars, 0, m_nLength);
    }

    public final void toUpperCase() {
	for (int i = 0; i < m_nLength; i++) {
	    m_chars[i] = Character.toUpperCase(m_chars[i]);
	}
    }

    /**
     * Drops leading spaces and collapses each run of U+0020 or U+3000 (12288) to its first char,
     * then drops one trailing space: "  a   b  " becomes "a b". Tabs and other whitespace are left
     * alone.
     */
    public final void trim() {
	int j = 0;
	boolean bAfterSpace = true;
	for (int i = 0; i < m_nLength; i++) {
	    m_chars[j] = m_chars[i];
	    if ((m_chars[j] == ' ') || (m_chars[j] == 12288)) {
		if (!bAfterSpace) {
		    j++;
		    bAfterSpace = true;
		}
	    } else {
		j++;
		bAfterSpace = false;
	    }
	}
	if (bAfterSpace && j > 0) {
	    j--;
	}
	m_nLength = j;
    }

    /**
     * Like left, but returns this for chaining.
     */
    public MutableText truncate(int nCount) {
	if (m_nLength > nCount) {
	    m_nLength = nCount;
	}
	return this;
    }

    public final MutableText trimRight() {
	// getLastChar yields 0 on empty text, which is not whitespace, so the loop stops instead of
	// driving the length below zero.
	while (Character.isWhitespace(getLastChar())) {
	    deleteLastChar();
	}
	return this;
    }

    /**
     * True when any char is above 255, that is, when it cannot fit in one byte.
     */
    public final boolean usesHiByte() {
	for (int i = 0; i < m_nLength; i++) {
	    if ((m_chars[i] & 0xff00) != 0) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Maps the low nibble to '0'-'9' or 'A'-'F'.
     */
    private static char hexDigit(int n) {
	int i = n & 15;
	if (i < 10) {
	    i = i + '0';
	} else {
	    i = i + 'A' - 10;
	}
	return (char) i;
    }

    /**
     * Appends each char and writes any char whose parse weight is 39 twice; the other overload
     * does the same for a MutableText source.
     */
    public final void concat3dPart(CollationWeightTable collationWeightTable, String p, boolean b) {
	int nLength = p.length();
	for (int i = 0; i < nLength; i++) {
	    char ch = p.charAt(i);
	    append(ch);
	    if (collationWeightTable.getParseWeight(ch) == 39) {
		append(ch);
	    }
	}
    }

    public final void concat3dPart(CollationWeightTable collationWeightTable, MutableText p, boolean b) {
	int nLength = p.m_nLength;
	for (int i = 0; i < nLength; i++) {
	    char ch = p.charAt(i);
	    append(ch);
	    if (collationWeightTable.getParseWeight(ch) == 39) {
		append(ch);
	    }
	}
    }

    /**
     * Reserves ceil(nBits / 16) chars and zeroes them, so 17 bits take 2 chars. The length stays
     * 0, so the bits live in spare capacity and text operations ignore them.
     */
    public void allocBits(int nBits) {
	int nLength = (nBits + 15) / 16;
	m_nLength = 0;
	growSize(nLength);
	for (int i = 0; i < nLength; i++) {
	    m_chars[i] = 0;
	}
    }

    /**
     * Bit n lives in char n / 16 at bit n % 16: n = 17 is bit 1 of char 1. n is not checked
     * against what allocBits reserved.
     */
    public void setBit(int n, boolean b) {
	if (b) {
	    m_chars[n / 16] |= (1 << (n % 16));
	} else {
	    m_chars[n / 16] &= ~(1 << (n % 16));
	}
    }

    public boolean getBit(int n) {
	return (m_chars[n / 16] & (1 << (n % 16))) != 0;
    }

    /**
     * Throws for bad ranges as the CharSequence contract expects, and returns a separate copy of
     * the range.
     */
    public CharSequence subSequence(int start, int end) {
	if (start < 0 || end > this.length() || start > end) {
	    throw new IndexOutOfBoundsException();
	}
	return new MutableText(this.m_chars, start, end - start);
    }
}
