package app.richtext;

import java.util.ArrayList;

/**
 * The items of an R-tree that one query hit, kept to be reused by the next query.
 */
public class HitSet extends ArrayList<RTree.Item>
{
	/**
	 * ArrayList is Serializable, so a version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	public HitSet()
	{
	}
}
