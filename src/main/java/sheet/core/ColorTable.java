package sheet.core;

/**
 * A growable list of ints, such as counts or color values.
 */
public class ColorTable
{
	private int[] m_values = new int[0];
	private int m_nSize;

	public ColorTable()
	{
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

	public int add(int value)
	{
		if (m_nSize == m_values.length)
			realloc(Math.max(8, m_nSize * 2));
		m_values[m_nSize] = value;
		return m_nSize++;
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
