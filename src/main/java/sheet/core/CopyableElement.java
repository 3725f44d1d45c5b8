package sheet.core;

/**
 * An element of a CopyableList: it keeps its index state for the list and records the copies made
 * of it.
 */
public interface CopyableElement extends IndexedCopyable, DstCopyable2, Copyable
{
	/**
	 * The strategy of arrays of list elements: declared here, since the element inherits one from
	 * both of its kinds.
	 */
	CopyableElement.ArrayStrategy s_arrayStrategy = new CopyableElement.ArrayStrategy();

	/**
	 * Copy strategy for arrays of list elements.
	 */
	public static class ArrayStrategy extends IndexedCopyable.ArrayStrategy
	{
	}
}
