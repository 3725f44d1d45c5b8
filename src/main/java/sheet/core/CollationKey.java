/*
 * Pairs a char array with the parse weights a CollationTable assigns to it, and caches a hash of
 * those weights. Equality and hashing use only the weights, compared after a cheap hash check, so
 * keys built from different text with equal weights are equal. The chars are used only by
 * toString.
 */
package sheet.core;

public final class CollationKey extends ComparableObject {
	public final char[] m_chars;
	public final short[] m_weights;
	protected final int hash;

	protected CollationKey(CollationKey src, CopyContext cc) {
		// Weights and hash are readonly, so object reference can be used
		m_chars = src.m_chars;
		m_weights = src.m_weights;
		hash = src.hash;
	}

	public CollationKey(SharedContext sci, String str) {
		this(CollationWeightTable.getWeightTable(sci), str != null ? str.toCharArray() : null);
	}

	public CollationKey(CollationTable collWtTbl, String str) {
		this(collWtTbl, str != null ? str.toCharArray() : null);
	}

	public CollationKey(CollationTable collWtTbl, char str) {
		m_chars = new char[1];
		m_weights = new short[1];
		m_chars[0] = str;
		m_weights[0] = collWtTbl.getParseWeight(str);
		hash = computeHash(m_weights);
	}

	public CollationKey(CollationTable collWtTbl, char[] charsStr) {
		m_chars = charsStr;
		m_weights = collWtTbl.getParseWeights(charsStr);
		hash = computeHash(m_weights);
	}

	public CollationKey(CollationTable collWtTbl, String str, int off, int len) {
		// The slice is trimmed before weighting, e.g. str "ab cd ", off 2, len 4 gives " cd " and
		// then "cd".
		this(collWtTbl, str != null ? str.substring(off, off + len).trim().toCharArray() : null);
	}

	public ValueComparable clone(CopyContext cc) {
		return new CollationKey(this, cc);
	}

	// Compare the weights to see if they are same
	public boolean equalsWeights(short[] cmpWeights) {
		boolean isSame = true;
		// Arrays of differing lengths are unequal without any weight being compared.
		if (m_weights.length != cmpWeights.length) {
			isSame = false;
		} else {
			for (int ii = m_weights.length; --ii >= 0; ) {
				if (m_weights[ii] != cmpWeights[ii]) {
					isSame = false;
					break;
				}
			}
		}
		return isSame;
	}

	private static int computeHash(short[] weights) {
		int hash = 0;
		if (weights != null) {
			for (int ii = weights.length; --ii >= 0; ) {
				// The AND is needed because the short is sign-extended when widened.
				hash = hash << 4 | hash >>> 28;
				hash = hash ^ weights[ii] & 0xffff;
			}
		}
		return hash;
	}

	public int hashCode() {
		return hash;
	}

	public boolean equals(Object obj) {
		// The cast assumes obj is a CollationKey; the weight loop runs only when the cached hashes
		// match.
		CollationKey key = (CollationKey) obj;
		return key == this || hash == key.hash && equalsWeights(key.m_weights);
	}

	public boolean equals(ValueComparable obj) {
		CollationKey key = (CollationKey) obj;
		return key == this || hash == key.hash && equalsWeights(key.m_weights);
	}

	public String toString() {
		return new String(m_chars);
	}
}
