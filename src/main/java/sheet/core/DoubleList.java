/*
 * Stores doubles in an array whose length, its capacity, may exceed the size. The index checks
 * keep values past the size out of reach, and setSize zeroes them when the size grows again.
 * Copies go through newInstance and then copy, which resizes the list to the size of the source.
 */
package sheet.core;

/**
 * A growable list of doubles. Capacity grows by getGrowSize() beyond the size asked for.
 */
public class DoubleList extends CopyableBase
{
	private double[] m_values = new double[0];
	private int m_nSize;

	public DoubleList()
	{
	}

	protected DoubleList(DoubleList source, CopyContext ctx)
	{
		super(source, ctx);
	}

	public ResettableCopyable newInstance(CopyContext ctx)
	{
		return new DoubleList();
	}

	public void copy(ValueComparable src, CopyContext ctx)
	{
		DoubleList other = (DoubleList) src;
		setSize(other.m_nSize, false);
		System.arraycopy(other.m_values, 0, m_values, 0, other.m_nSize);
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof DoubleList))
			return false;
		DoubleList other = (DoubleList) obj;
		if (other.m_nSize != m_nSize)
			return false;
		for (int i = 0; i < m_nSize; i++)
			if (Double.doubleToLongBits(m_values[i]) != Double.doubleToLongBits(other.m_values[i]))
				return false;
		return true;
	}

	public int hashCode()
	{
		int h = m_nSize;
		for (int i = 0; i < m_nSize; i++)
			h = h * 31 + Double.hashCode(m_values[i]);
		return h;
	}

	public final int getSize()
	{
		return m_nSize;
	}

	public final boolean isEmpty()
	{
		return m_nSize == 0;
	}

	/** Growth step of the capacity; the current size, at least 8. */
	public int getGrowSize()
	{
		return Math.max(8, m_nSize);
	}

	/** Sets the size; new values are 0. With exactSize the capacity is exactly the size. */
	public void setSize(int nSize, boolean exactSize)
	{
		int nCapacity = m_values.length;
		if (exactSize ? nSize != nCapacity : nSize > nCapacity)
		{
			// Growing from size and capacity 10 to size 11 gives capacity max(11, 10 + 10) = 20.
			// With exactSize the array is cut or grown to exactly nSize, and only as many values
			// are copied as fit.
			int nNew = exactSize ? nSize : Math.max(nSize, nCapacity + getGrowSize());
			double[] values = new double[nNew];
			System.arraycopy(m_values, 0, values, 0, Math.min(m_nSize, Math.min(nSize, nNew)));
			m_values = values;
		}
		// Needed because clear and a smaller size keep the old values in the array, and the new
		// slots must read 0.
		for (int i = m_nSize; i < nSize; i++)
			m_values[i] = 0;
		m_nSize = nSize;
	}

	public void preAllocate(int nCapacity)
	{
		if (nCapacity > m_values.length)
		{
			double[] values = new double[nCapacity];
			System.arraycopy(m_values, 0, values, 0, m_nSize);
			m_values = values;
		}
	}

	public int add(double value)
	{
		int pos = m_nSize;
		// Going through setSize grows the capacity by getGrowSize when the array is full.
		setSize(m_nSize + 1, false);
		m_values[pos] = value;
		return pos;
	}

	public final double getValue(int pos)
	{
		if (pos < 0 || pos >= m_nSize)
			throw new ArrayIndexOutOfBoundsException(pos);
		return m_values[pos];
	}

	public final void setValue(int pos, double value)
	{
		if (pos < 0 || pos >= m_nSize)
			throw new ArrayIndexOutOfBoundsException(pos);
		m_values[pos] = value;
	}

	public void clear()
	{
		m_nSize = 0;
	}
}
