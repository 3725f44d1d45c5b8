package sheet.core;

/**
 * An element of a CopyableList: it keeps its index state for the list and records the copies made
 * of it.
 */
public interface CopyableElement extends IndexedCopyable, DstCopyable2, Copyable
{
	/**
	 * Copy strategy for arrays of list elements.
	 */
	public static class ArrayStrategy extends IndexedCopyable.ArrayStrategy
	{
	}
}
