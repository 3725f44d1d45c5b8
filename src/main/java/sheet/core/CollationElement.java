/*
 * Pairs a character with its parse weight from a collation weight table. The table comes from a
 * shared group, a group and locale id, or is given directly. Equality compares weights only, so
 * two different characters with the same weight are equal.
 */
package sheet.core;

public final class CollationElement
{
	public CollationElement(SharedContext group, char ch)
	{ this (CollationWeightTable.getWeightTable (group), ch); }
	public CollationElement(SharedContext group, int lcid, char ch)
	{ this (CollationWeightTable.getWeightTable (group, lcid), ch); }
	public CollationElement(CollationWeightTable ctInfo, char ch)
	{
		m_ch = ch;
		m_nWeight = ctInfo.getParseWeight (m_ch);
	}
	public CollationElement(CollationWeightTable ctInfo, String string, int i)
	{
		this (ctInfo, string.charAt(i));
	}
/** Omits ch, which is just informational */
	public boolean equals(Object element)
	{
		// The cast throws ClassCastException for any argument that is not a CollationElement.
		return m_nWeight == ((CollationElement)element).m_nWeight;
	}
/** Omits ch, which is just informational */
	public boolean equals(CollationElement element)
	{
		return m_nWeight == element.m_nWeight;
	}
	public final char m_ch;
	public final short m_nWeight;
}
