/*
 * Declares items that can be cleared, shrunk, newly instantiated and copied from another value,
 * plus an array strategy for deep copies of arrays of them. The strategy's deepNewInstance reuses
 * a destination item of exactly the source's class or creates a new one, and deepCopy copies
 * values in place or clones. On an undo save deepCopy keeps the source items. On a rollback both
 * methods take the destination items from the array's own strategy instead.
 */
package sheet.core;

public interface ResettableCopyable extends ValueComparable
{	
	public static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();
	public abstract void clear ();
	public abstract ResettableCopyable newInstance (CopyContext copyContext);
	public abstract void copy (ValueComparable comparable, CopyContext copyContext);
	public abstract void shrink ();

	class ArrayStrategy extends ObjectArray2.StrategyImpl
	implements ObjectArray2.Strategy
	{
		/**
		 * Source items kept at the latest undo save; grows only when a larger count arrives, so
		 * entries past the current count may remain from an earlier save.
		 */
		private ResettableCopyable[] undoCopies;

		public ObjectArray.Strategy getInstanceCopy ()
		{
			return new ArrayStrategy();
		}

		public void deepNewInstance (final Object[] source, final Object[] target, final int arrayCount,
			final ObjectArray array, final int mode, final CopyContext copyContext)
		{	final ResettableCopyable[] srcData = (ResettableCopyable[])source;
			final ResettableCopyable[] dstData = (ResettableCopyable[])target;
			ResettableCopyable copy;
			final ArrayStrategy strategy = (ArrayStrategy)(((ObjectArray2)array).getStrategy());
			final boolean restoreUndoCopy = (copyContext != null && copyContext.isUndoRollback());

			for (int objectIndex = 0; objectIndex < arrayCount; ++objectIndex)
				if ((copy = srcData[objectIndex]) == null)
					dstData[objectIndex] = null;
				else
				{	if (restoreUndoCopy)
						dstData[objectIndex] = strategy.undoCopies[objectIndex];
					else
					{	final ResettableCopyable dstCopy = dstData[objectIndex];

						dstData[objectIndex] = (dstCopy == null || dstCopy.getClass() != copy.getClass() ?
								copy.newInstance(copyContext) : dstCopy);
					}
				}
		}

		public void deepCopy (final Object[] source, final Object[] target, final int arrayCount,
			final ObjectArray array, final int mode, final CopyContext copyContext)
		{	final ResettableCopyable[] srcData = (ResettableCopyable[])source,
					dstData = (ResettableCopyable[])target;

			if (copyContext != null && copyContext.isUndoRollback())
			{	final ArrayStrategy strategy = (ArrayStrategy)array.getStrategy();
				ResettableCopyable dst;

				// Restored items take the source's values; a slot whose saved item is null stays
				// null even when the source has an item.
				for (int index = 0; index < arrayCount; ++index)
					if ((dst = dstData[index] = strategy.undoCopies[index]) != null)
						dst.copy(srcData[index], copyContext);
			}
			else
			{
				for (int index = 0; index < arrayCount; ++index)
				{	final ResettableCopyable src = srcData[index];

					if (src == null)
						dstData[index] = null;
					else
					{	final ResettableCopyable dst = dstData[index];

						// Copies in place only for the same class; otherwise the slot gets a
						// clone.
						if (dst != null && dst.getClass() == src.getClass())
							dst.copy(src, copyContext);
						else
							target[index] = src.clone(copyContext);
					}
				}

				// Unlike the IndexedCopyable strategy, each save replaces the kept items; an empty
				// array saves nothing.
				if (copyContext != null && copyContext.isUndoSave() && arrayCount > 0)
				{	if (undoCopies == null || (arrayCount > undoCopies.length))
						undoCopies = new ResettableCopyable[arrayCount];

					System.arraycopy(srcData, 0, undoCopies, 0, arrayCount);
				}
			}
		}
	}
}
