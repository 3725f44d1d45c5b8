package sheet.core;

//	Pairs a collation key with a type and a value; instances order by descending key length.
public class DateTimeInputToken extends ComparableObject
{
	private final CollationKey stringToken;
	private final int m_type;
	private final int value;

	public DateTimeInputToken(final CollationKey cs, int type, int value)
	{
		stringToken = cs;
		this.m_type = type;
		this.value = value;
	}

	public DateTimeInputToken(final CollationTable table, final String string, int type, int value)
	{
		this(new CollationKey(table, string), type, value);
	}

	/**
	 * Returns the other token's weight count minus this one's, so tokens with more weights sort
	 * first and equal lengths compare equal.
	 */
	@Override
	public int compare(final ValueComparable obj) { return ((DateTimeInputToken)obj).stringToken.m_weights.length - stringToken.m_weights.length; }

	public CollationKey getStringToken() { return stringToken; }
	public int getType() { return m_type; }
	public int getValue() { return value; }
}
