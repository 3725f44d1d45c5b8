package sheet.core;

/**
 * Compares texts by the collation weights of a weight table: first without regard to accents and
 * case, then by accents, then (unless case is ignored) by case. A text that is a prefix of another
 * sorts first.
 */
public class StringComparator
{
	private final CollationWeightTable m_wt;

	public StringComparator(CollationWeightTable wt)
	{
		m_wt = wt;
	}

	public final CollationWeightTable getWeightTable()
	{
		return m_wt;
	}

	public int compare(char[] a, int nLengthA, char[] b, int nLengthB, boolean bIgnoreCase)
	{
		return multiPassCompare(3, a, nLengthA, b, nLengthB, bIgnoreCase);
	}

	public int compare(String a, String b, boolean bIgnoreCase)
	{
		return compare(a.toCharArray(), a.length(), b.toCharArray(), b.length(), bIgnoreCase);
	}

	/**
	 * Compares in up to nLevels passes: 1 compares base letters only, 2 adds accents, 3 adds case
	 * (skipped when bIgnoreCase).
	 */
	public int multiPassCompare(int nLevels, char[] a, int nLengthA, char[] b, int nLengthB, boolean bIgnoreCase)
	{
		int[] masks = {
			CollationTable.getCompareMask(true, true),
			CollationTable.getCompareMask(true, false),
			CollationTable.getCompareMask(false, false)
		};
		// With bIgnoreCase the case pass is dropped: nLevels 3 then gives 2 passes.
		int nPasses = Math.min(nLevels, bIgnoreCase ? 2 : 3);
		for (int pass = 0; pass < nPasses; pass++)
		{
			int mask = masks[pass];
			// Only the common prefix is compared in each pass.
			int n = Math.min(nLengthA, nLengthB);
			for (int i = 0; i < n; i++)
			{
				int wa = m_wt.getCompareWeight(a[i]) & mask;
				int wb = m_wt.getCompareWeight(b[i]) & mask;
				if (wa != wb)
				{
					// upper case sorts after lower case, as its case bit is set
					return wa < wb ? -1 : 1;
				}
			}
			// Decided in the first pass already, so later passes run only for texts of equal
			// length: "ab" sorts before "ABC" whatever the case.
			if (nLengthA != nLengthB)
				return nLengthA < nLengthB ? -1 : 1;
		}
		return 0;
	}

	/** A hash that agrees with compare(..., true): texts equal when case is ignored hash alike. */
	public int hashCode(char[] chars, int nLength)
	{
		// Uses the accent-level mask, so texts that differ only by case hash alike.
		int mask = CollationTable.getCompareMask(true, false);
		// Seeded with the length, so texts of different lengths start from different values.
		int h = nLength;
		for (int i = 0; i < nLength; i++)
			h = h * 31 + (m_wt.getCompareWeight(chars[i]) & mask);
		return h;
	}

	private char[] m_preparsed = new char[0];
	private int m_nPreparsedLength;

	/**
	 * Keeps a text to compare later ones against; returns true when it holds the wildcards '*' or
	 * '?', so that it is to be matched as a pattern instead.
	 */
	public boolean preparse(char[] chars, int nLength, boolean bIgnoreCase)
	{
		// Copies the text, so later changes to chars do not affect it; copyOf pads with zeros when
		// nLength exceeds chars.length.
		m_preparsed = java.util.Arrays.copyOf(chars, nLength);
		m_nPreparsedLength = nLength;
		for (int i = 0; i < nLength; i++)
			if (chars[i] == '*' || chars[i] == '?')
				return true;
		return false;
	}

	/** Compares the text with the one kept by preparse. */
	public int compareToPreparsed(char[] chars, int nLength, boolean bIgnoreCase)
	{
		// The kept text is the second argument: a negative result means chars sorts first.
		return compare(chars, nLength, m_preparsed, m_nPreparsedLength, bIgnoreCase);
	}
}
