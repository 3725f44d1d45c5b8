/*
 * Declares the index bookkeeping of items kept in copyable lists, and supplies an array strategy
 * for deep copies of such lists. The strategy's deepNewInstance fills each destination slot with a
 * reused or new instance, and deepCopy then copies each source item into its slot. Both methods
 * remember the source items on the first undo save. On an undo rollback the slots are taken from
 * those saved items instead of being created, so a rollback needs an earlier save on the list's
 * strategy.
 */
package sheet.core;

import java.util.Arrays;

public interface IndexedCopyable extends ResettableCopyable
{
	/**
	 * Default strategy shared by every implementor; getInstanceCopy returns a fresh instance, each
	 * with its own undoCopies.
	 */
	public static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();

	public abstract int getAnyIndex ();

	public abstract boolean isUsedIndexFlag ();

	public abstract void setUsedIndexFlag ();

	public abstract boolean isUnusedIndexFlag ();

	public abstract void setUnusedIndexFlag ();

	public abstract boolean isUninitializedIndexFlag ();

	public abstract void setUninitializedIndexFlag ();

	public abstract boolean isCopyIndex ();

	public abstract int getCopyIndex ();

	public abstract void setCopyIndex (int index, CopyContext copyContext);

	public abstract void setCopyIndex (int index, ValueComparable src, CopyContext copyContext);

	public abstract void prepareForCopy (CopyableList list, CopyContext copyContext);

	public abstract void prepareForCopy (CopyableList list, int index, CopyContext copyContext);

	public abstract boolean isApplicationIndex ();

	public abstract int getApplicationIndex ();

	public abstract void setApplicationIndex (int applicationIndex);

	public abstract boolean isLegacyNewIndexCompatible ();

	public abstract boolean isLegacyNewIndexDefined ();

	public abstract int getLegacyNewIndex ();

	public abstract void setLegacyNewIndex (int legacyNewIndex);

	public static class ArrayStrategy extends ObjectArray2.StrategyImpl
	implements CopyableList.Strategy
	{
		/**
		 * Source items kept at the first undo save, indexed like the array; null until then.
		 */
		protected IndexedCopyable[] undoCopies;

		public ObjectArray.Strategy getInstanceCopy ()
		{
			return new ArrayStrategy();
		}

		// When false, the destination array is cleared before a plain copy.
		protected boolean supportsDirectCopy ()
		{	return true;
		}

		public void deepNewInstance (final Object[] source, final Object[] target, final int arrayCount,
			final ObjectArray array, final int mode, final CopyContext copyContext)
		{	final IndexedCopyable[] srcData = (IndexedCopyable[])source;
			final IndexedCopyable[] dstData = (IndexedCopyable[])target;
			final CopyableList copyList = (CopyableList)array;
			IndexedCopyable copy;
			final ArrayStrategy strategy = (ArrayStrategy)copyList.getStrategy();
			final boolean restoreUndoCopy = copyContext != null && copyContext.isUndoRollback();
			final boolean saveUndoCopy = copyContext != null && copyContext.isUndoSave();
			int objectIndex;

			// With supportsDirectCopy returning true this never runs; an override returning false
			// clears the target before the loop, except during an undo save or rollback.
			if (!supportsDirectCopy() && !restoreUndoCopy && !saveUndoCopy)
				fillNulls(srcData, dstData, arrayCount, copyContext);
			for (objectIndex = 0; objectIndex < arrayCount; ++objectIndex)
			{	if ((copy = srcData[objectIndex]) == null)
					dstData[objectIndex] = null;
				else if (restoreUndoCopy)
					dstData[objectIndex] = strategy.undoCopies[objectIndex];
				else
				{	final IndexedCopyable dstCopy = dstData[objectIndex];

					// During an undo save the items are not prepared, so their copy indexes stay
					// as they are.
					if (!saveUndoCopy)
						copy.prepareForCopy(copyList, objectIndex, copyContext);
					// A destination item is reused only when its class is exactly the source
					// item's class; a null or a subclass instance is replaced by a new instance.
					dstData[objectIndex] = (dstCopy == null || dstCopy.getClass() != copy.getClass() ?
							(IndexedCopyable)copy.newInstance(copyContext) : dstCopy);
				}
			}
			saveUndoCopy(source, target, arrayCount, array, copyContext);
		}

		protected void fillNulls (IndexedCopyable[] srcData, IndexedCopyable[] dstData, int arrayCount,
			CopyContext copyContext)
		{	Arrays.fill(dstData, null);
		}

		public void deepCopy (final Object[] source, final Object[] target, final int arrayCount,
			final ObjectArray array, final int mode, final CopyContext copyContext)
		{	final IndexedCopyable[] srcData = (IndexedCopyable[])source;
			final IndexedCopyable[] dstData = (IndexedCopyable[])target;
			IndexedCopyable copy;
			final boolean saveUndoCopy = copyContext != null && copyContext.isUndoSave();

			// Slots are filled or reused first, then each takes the source's values; on a rollback
			// this means the restored undo item receives the source's values.
			deepNewInstance(source, target, arrayCount, array, mode, copyContext);
			for (int objectIndex = 0; objectIndex < arrayCount; ++objectIndex)
				if ((copy = srcData[objectIndex]) != null)
					dstData[objectIndex].copy(copy, copyContext);
			// When deepNewInstance has already saved, undoCopies is set and this call does
			// nothing.
			saveUndoCopy(source, target, arrayCount, array, copyContext);
		}

		// Keeps the source items on the first undo save so that a rollback can restore them.
		protected void saveUndoCopy (Object[] srcData, Object[] dstData, int arrayCount, ObjectArray array, CopyContext copyContext)
		{	if (copyContext != null && copyContext.isUndoSave() && undoCopies == null)
			{	undoCopies = new IndexedCopyable[dstData.length];
				System.arraycopy(srcData, 0, undoCopies, 0, arrayCount);
			}
		}

		public boolean isUndoCopy ()
		{	return undoCopies != null;
		}

		/**
		 * True unless data is the very object saved at this index, so saved undo items are not
		 * disposable; with no save, every item is disposable.
		 */
		public boolean isDisposable (ValueComparable data, int index)
		{	assert index >= 0;

			return undoCopies == null || index >= undoCopies.length || data != undoCopies[index];
		}
	};
};
