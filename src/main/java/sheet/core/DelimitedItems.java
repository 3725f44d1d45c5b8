/*
 * Keeps items in one char array, separated by any character whose parse weight equals the
 * separator's weight. getItemOffset scans to the start of the nth item and getItemLen measures up
 * to the next separator or the array end. getNrItems counts items the same way. newInstance shares
 * the weight table and separator, while copy duplicates the char array.
 */
package sheet.core;

public class DelimitedItems extends CopyableBase
{
	public void clear()
	{ m_items = null; }
	public boolean equalsItem(MutableText segment, int index) throws StringException
	{
		// A bad index or null items make getItemOffset throw StringException before any length is
		// measured.
		int iAt = getItemOffset (index);
		int cb = getItemLen(iAt);
		if (segment.getLength() != cb)
		{ return false; }
		// Characters are compared from the last one backward; the lengths already match.
		while (cb-- > 0)
		{
			if (segment.charAt(cb) != m_items[iAt+cb])
			{ return false; }
		}
		return true; // Match
	}
	public String getItem(int index) throws StringException
	{
		int iAt = getItemOffset (index);
		int cb = getItemLen(iAt);
		return new String (m_items, iAt, cb);
	}
	public int getItemLen(int iAt)
	{
		int i;
		for (i = iAt; i < m_items.length; ++i)
		{
			if (weights.getParseWeight(m_items[i]) == m_ctSeparator.m_nWeight)
				break;
		}
		return i - iAt;
	}
	public int getItemOffset(int index) throws StringException
	{
		if (m_items != null)
		{
			// With items "a,b" and ',' as separator, index 0 returns 0 at once. For index 1, the
			// first pass drops index to 0 and skips "a," to j=2, then returns 2. With "a," index 1
			// returns 2, the array length, so the item length is 0.
			for (int j = 0; j < m_items.length; ++j)
			{
				if (index-- == 0)
					return j;
				while (j < m_items.length)
				{ // skip past the next separator
					if (weights.getParseWeight(m_items[j++]) == m_ctSeparator.m_nWeight)
						break;
				}
				if (index == 0)
					return j;
			}
		}
		throw new StringException ();
	}
/** @return 0 for no items. */
	public int getNrItems()
	{
		int nItems = 0;
		if (m_items != null)
		{
			// Each outer pass counts one item and consumes characters up to and including the next
			// separator. "a,b" gives 2, and "a," gives 1 because the trailing separator ends the
			// array.
			for (int j = 0; j < m_items.length; ++nItems)
			{
				while (j < m_items.length)
				{ // skip past the next separator
					if (weights.getParseWeight(m_items[j++]) == m_ctSeparator.m_nWeight)
						break;
				}
			}
		}
		return nItems;
	}
	public DelimitedItems(CollationWeightTable weightTable, CollationElement separator)
	{
		this.weights = weightTable;
		this.m_ctSeparator = separator;
	}
	public ResettableCopyable newInstance(CopyContext nothing)
	{ return new DelimitedItems (weights, m_ctSeparator); }
	public void copy(DelimitedItems source)
	{
		m_items = new char[source.m_items.length];
		System.arraycopy (source.m_items, 0, m_items, 0, m_items.length);
	}
	public void copy(ValueComparable source, CopyContext nothing)
	{ copy ((DelimitedItems)source); }
/** Take ownership */
	public void setAllocedItems(char[] items)
	{ m_items = items; }
/** Take a copy */
	public void setItems(String items)
	{
		// Null or empty input stores null, so getNrItems then returns 0 and any item lookup
		// throws.
		if (items == null || items.length() == 0)
		{ clear(); }
		else
		{ setAllocedItems (items.toCharArray()); }
	}
	public final CollationElement m_ctSeparator;
	public char [] m_items;
	final CollationWeightTable weights;
}
