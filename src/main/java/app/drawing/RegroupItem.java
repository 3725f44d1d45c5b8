package app.drawing;

/**
 * Links the regroup id given to the shapes of an ungrouped group (m_fridNew) to the regroup id
 * the group itself had before (m_fridOld).
 */
public class RegroupItem
{
	/**
	 * Both ids are fixed when the item is built and never change.
	 */
	public final short m_fridNew;
	public final short m_fridOld;

	public RegroupItem(short fridNew, short fridOld)
	{
		m_fridNew = fridNew;
		m_fridOld = fridOld;
	}
}
