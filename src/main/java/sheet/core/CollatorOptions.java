/*
 * Holds comparison options: ignore-case is on by default, there is a compare type, and an optional
 * shared group is kept.
 */
package sheet.core;

public class CollatorOptions
{
	public CollatorOptions()
	{ m_bIgnoreCase = true; }
	public CollatorOptions(SharedContext group)
	{
		this();
		m_group = group;
	}
	public SharedContext getGroup()
	{ return m_group; }
	public boolean isCompareValues()
	{ return m_sCompareType == 0; }
/**
Requests an index comparison instead of a value comparison.
*/
	public void setCompareIndex()
	{ this.m_sCompareType = 1; }
	/**
	 * 0, the default, makes isCompareValues true; setCompareIndex stores 1.
	 */
	public short m_sCompareType;
	public SharedContext m_group;
	public boolean m_bIgnoreCase;
}
