package sheet.core;

/**
 * A growable list of ints, such as counts or color values. It may be kept sorted (ascending or
 * descending) and free of duplicates, as SortedList does for objects.
 */
public class ColorTable
{
	private int[] m_values = new int[0];
	private int m_nSize;
	private boolean m_bSorted;
	private boolean m_bAllowDuplicates = true;
	private boolean m_bDescending;

	public ColorTable()
	{
	}

	/** A table holding the given values (may be null), kept as the flags say. */
	public ColorTable(int[] values, boolean sorted, boolean allowDuplicates, boolean descending)
	{
		m_bSorted = sorted;
		m_bAllowDuplicates = allowDuplicates;
		m_bDescending = descending;
		if (values != null)
			for (int v : values)
				add(v);
	}

	/** Makes room for at least nCapacity values; the values kept stay. */
	public void realloc(int nCapacity)
	{
		if (nCapacity > m_values.length)
		{
			int[] values = new int[nCapacity];
			System.arraycopy(m_values, 0, values, 0, m_nSize);
			m_values = values;
		}
	}

	/**
	 * Adds the value at its place (the end when unsorted) and returns its position; when
	 * duplicates are not allowed, a value already there is not added again.
	 */
	public int add(int value)
	{
		int pos = m_nSize;
		if (m_bSorted)
		{
			pos = search(value);
			if (pos >= 0)
			{
				if (!m_bAllowDuplicates)
					return pos;
			}
			else
				pos = -pos - 1;
		}
		else if (!m_bAllowDuplicates)
		{
			int found = find(value);
			if (found >= 0)
				return found;
		}
		if (m_nSize == m_values.length)
			realloc(Math.max(8, m_nSize * 2));
		System.arraycopy(m_values, pos, m_values, pos + 1, m_nSize - pos);
		m_values[pos] = value;
		m_nSize++;
		return pos;
	}

	/** Binary search of a sorted table: the position, or -(insertion point) - 1. */
	private int search(int value)
	{
		int lo = 0, hi = m_nSize - 1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			int v = m_values[mid];
			int c = v < value ? -1 : (v > value ? 1 : 0);
			if (m_bDescending)
				c = -c;
			if (c < 0)
				lo = mid + 1;
			else if (c > 0)
				hi = mid - 1;
			else
				return mid;
		}
		return -(lo + 1);
	}

	/** The position of the value, or -1. */
	public int find(int value)
	{
		if (m_bSorted)
		{
			int pos = search(value);
			return pos >= 0 ? pos : -1;
		}
		for (int i = 0; i < m_nSize; i++)
			if (m_values[i] == value)
				return i;
		return -1;
	}

	public void clear()
	{
		m_nSize = 0;
	}

	public int get(int pos)
	{
		if (pos < 0 || pos >= m_nSize)
			throw new ArrayIndexOutOfBoundsException(pos);
		return m_values[pos];
	}

	public int getSize()
	{
		return m_nSize;
	}

	/** Drops the unused capacity. */
	public void shrink()
	{
		if (m_values.length != m_nSize)
		{
			int[] values = new int[m_nSize];
			System.arraycopy(m_values, 0, values, 0, m_nSize);
			m_values = values;
		}
	}

	/** The values, in an array of exactly getSize() elements. */
	public int[] getArray()
	{
		shrink();
		return m_values;
	}
}
