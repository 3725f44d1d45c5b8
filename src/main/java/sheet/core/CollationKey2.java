package sheet.core;

//	Pairs a collation key with a type and a value; instances order by descending key length.
public class CollationKey2 extends ComparableObject
{
	private final CollationKey stringToken;
	private final int m_weights;
	private final int value;

	public CollationKey2(final CollationKey cs, int weights, int value)
	{
		stringToken = cs;
		this.m_weights = weights;
		this.value = value;
	}

	public CollationKey2(final CollationTable table, final String string, int weights, int value)
	{
		this(new CollationKey(table, string), weights, value);
	}

	@Override
	public int compare(final ValueComparable obj) { return ((CollationKey2)obj).stringToken.m_weights.length - stringToken.m_weights.length; }

	public CollationKey getStringToken() { return stringToken; }
	public int getType() { return m_weights; }
	public int getValue() { return value; }
}
