package sheet.core;

/**
 * A growable list of ints, such as counts or color values. It may be kept sorted (ascending) and
 * free of duplicates, as SortedList does for objects, and may count how often each value was
 * added (its frequency), as a set of colors does when it counts the pixels of an image.
 */
public class ColorTable
{
	/**
	 * Starts with no room; the first add grows it to 8.
	 */
	private int[] m_values = new int[0];
	private int m_nSize;
	private boolean m_bSorted;
	private boolean m_bAllowDuplicates = true;
	/**
	 * Null when frequencies are not counted. Otherwise it is kept parallel to m_values, with the
	 * same length and positions.
	 */
	private int[] m_frequencies;

	public ColorTable()
	{
	}

	/**
	 * A table holding the given values (may be null), kept as the flags say. With countFrequencies
	 * each value has a frequency: 1 when first added, one more each time it is added again while
	 * duplicates are not allowed.
	 */
	public ColorTable(int[] values, boolean sorted, boolean allowDuplicates, boolean countFrequencies)
	{
		// The flags are set before the values are added, so the given values are sorted and
		// deduplicated as they go in.
		m_bSorted = sorted;
		m_bAllowDuplicates = allowDuplicates;
		if (countFrequencies)
			m_frequencies = new int[0];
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
			// Only the first m_nSize values are copied. A capacity at or below the current one
			// does nothing, so this never shrinks.
			System.arraycopy(m_values, 0, values, 0, m_nSize);
			m_values = values;
			if (m_frequencies != null)
			{
				int[] frequencies = new int[nCapacity];
				System.arraycopy(m_frequencies, 0, frequencies, 0, m_nSize);
				m_frequencies = frequencies;
			}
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
			// When the value is absent, search returns -(insertion point) - 1; for example, -3
			// means insert at 2.
			pos = search(value);
			// With duplicates allowed, an equal value goes in at the found position, among its
			// equals.
			if (pos >= 0)
			{
				if (!m_bAllowDuplicates)
				{
					increaseFrequency(pos);
					return pos;
				}
			}
			else
				pos = -pos - 1;
		}
		else if (!m_bAllowDuplicates)
		{
			// An unsorted table is scanned linearly on each add.
			int found = find(value);
			if (found >= 0)
			{
				increaseFrequency(found);
				return found;
			}
		}
		if (m_nSize == m_values.length)
			realloc(Math.max(8, m_nSize * 2));
		// Shifts the tail up one slot; when pos equals m_nSize, nothing moves.
		System.arraycopy(m_values, pos, m_values, pos + 1, m_nSize - pos);
		m_values[pos] = value;
		if (m_frequencies != null)
		{
			System.arraycopy(m_frequencies, pos, m_frequencies, pos + 1, m_nSize - pos);
			// A new value has been added once.
			m_frequencies[pos] = 1;
		}
		m_nSize++;
		return pos;
	}

	/** Removes the value at the position; the values after it move down by one. */
	public void removePos(int pos)
	{
		checkPos(pos);
		// m_nSize - pos - 1 values follow pos, so removing the last position moves none.
		System.arraycopy(m_values, pos + 1, m_values, pos, m_nSize - pos - 1);
		if (m_frequencies != null)
			System.arraycopy(m_frequencies, pos + 1, m_frequencies, pos, m_nSize - pos - 1);
		m_nSize--;
	}

	/**
	 * Replaces the value at the position. The order is not restored: a sorted table is meant to be
	 * unsorted (setSorted(false)) while values are put.
	 */
	public void put(int pos, int value)
	{
		checkPos(pos);
		m_values[pos] = value;
	}

	/** How often the value at the position was added; 1 when the table counts no frequencies. */
	public int getFrequency(int pos)
	{
		checkPos(pos);
		return m_frequencies != null ? m_frequencies[pos] : 1;
	}

	public void setFrequency(int pos, int frequency)
	{
		checkPos(pos);
		// Ignored when frequencies are not counted, as in increaseFrequency.
		if (m_frequencies != null)
			m_frequencies[pos] = frequency;
	}

	public void increaseFrequency(int pos)
	{
		checkPos(pos);
		if (m_frequencies != null)
			m_frequencies[pos]++;
	}

	/**
	 * Keeps the table sorted or not. Turning sorting on sorts the values (with their frequencies);
	 * values that then stand twice in a table without duplicates are joined, their frequencies
	 * added.
	 */
	public void setSorted(boolean sorted)
	{
		// Only switching on does work; a table already sorted, or empty, is left as it is.
		if (sorted && !m_bSorted && m_nSize > 0)
		{
			// Sorting positions rather than values lets each frequency move with its value.
			Integer[] order = new Integer[m_nSize];
			for (int i = 0; i < m_nSize; i++)
				order[i] = i;
			// Arrays.sort on objects is stable, so equal values keep their order.
			java.util.Arrays.sort(order, (a, b) -> Integer.compare(m_values[a], m_values[b]));
			// The new arrays keep the old capacity, so joined duplicates leave spare room.
			int[] values = new int[m_values.length];
			int[] frequencies = m_frequencies != null ? new int[m_frequencies.length] : null;
			int n = 0;
			for (int i = 0; i < m_nSize; i++)
			{
				int from = order[i];
				// After sorting, a duplicate can only equal the last value kept. For example,
				// 5,3,5 with frequencies 1,2,4 becomes 3,5 with 2,5.
				if (n > 0 && !m_bAllowDuplicates && values[n - 1] == m_values[from])
				{
					if (frequencies != null)
						frequencies[n - 1] += m_frequencies[from];
					continue;
				}
				values[n] = m_values[from];
				if (frequencies != null)
					frequencies[n] = m_frequencies[from];
				n++;
			}
			m_values = values;
			m_frequencies = frequencies;
			m_nSize = n;
		}
		// Turning sorting off leaves the values in their current order.
		m_bSorted = sorted;
	}

	private void checkPos(int pos)
	{
		if (pos < 0 || pos >= m_nSize)
			throw new ArrayIndexOutOfBoundsException(pos);
	}

	/** Binary search of a sorted table: the position, or -(insertion point) - 1. */
	private int search(int value)
	{
		int lo = 0, hi = m_nSize - 1;
		while (lo <= hi)
		{
			// The unsigned shift halves lo + hi correctly even when the sum overflows int.
			int mid = (lo + hi) >>> 1;
			int v = m_values[mid];
			int c = v < value ? -1 : (v > value ? 1 : 0);
			if (c < 0)
				lo = mid + 1;
			else if (c > 0)
				hi = mid - 1;
			else
				return mid;
		}
		// lo is the insertion point; the -1 keeps insertion at 0 apart from a value found at 0.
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
		// The capacity and the old values stay; only the size is reset.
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
			if (m_frequencies != null)
			{
				int[] frequencies = new int[m_nSize];
				System.arraycopy(m_frequencies, 0, frequencies, 0, m_nSize);
				m_frequencies = frequencies;
			}
		}
	}

	/** The values, in an array of exactly getSize() elements. */
	public int[] getArray()
	{
		// Shrinking first makes the array length equal getSize(). The table's own array is
		// returned, so writing to it changes the table.
		shrink();
		return m_values;
	}
}
