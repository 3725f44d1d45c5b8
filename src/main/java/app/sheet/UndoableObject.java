/*
 * Base for objects kept in arrays that undo saves and rolls back. On save, ArrayStrategy defers to
 * the ordinary deep-copy strategy. On rollback, it reuses the live objects: those whose serial
 * number still matches the saved one are copied back in place, and the rest have their selection
 * reset.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.DeepCopyable;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray;

public abstract class UndoableObject extends DstCopyable
{
	UndoableObject()
	{
		super();
	}

	UndoableObject(UndoableObject other, CopyContext ctx)
	{
		super(other, ctx);
	}

	/**
	 * Called on a live object that rollback cannot restore from the saved array.
	 */
	abstract void resetSelection();

	/**
	 * Matched between saved and live objects to tell whether a slot still holds the same object.
	 */
	abstract int getSerialNumber();

	public static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();

	public static class ArrayStrategy extends DeepCopyable.ArrayStrategy
	{
		@Override
		public int pickSize(int size, int undoSize, CopyContext ctx)
		{
			// Rollback works over the saved size, not the current one.
			return ctx.isUndoRollback() ? undoSize : size;
		}

		@Override
		public void deepNewInstance(Object[] src, Object[] dst, int undoSize, ObjectArray dstObjs, int size,
				CopyContext ctx)
		{
			// On rollback nothing is created; the existing destination objects are reused.
			if (ctx.isUndoSave())
			{
				super.deepNewInstance(src, dst, undoSize, dstObjs, size, ctx);
			}
			// rollback: no need to create new objects
		}

		@Override
		public void deepCopy(Object[] src, Object[] dst, int undoSize, ObjectArray dstObjs, int size, CopyContext ctx)
		{
			if (ctx.isUndoSave())
			{
				super.deepCopy(src, dst, undoSize, dstObjs, size, ctx);
			}
			else
			{
				// Slots below undoSize are restored only when the same object is still there;
				// otherwise its selection is reset.
				UndoableObject[] srcRow = (UndoableObject[]) src;
				UndoableObject[] dstRow = (UndoableObject[]) dst;
				// rollback: copy in place where possible
				for (int i = 0; i < undoSize; ++i)
				{
					UndoableObject srcObj = srcRow[i];
					UndoableObject dstObj = dstRow[i];
					if (dstObj != null)
					{
						if (srcObj == null || (srcObj).getSerialNumber() != dstObj.getSerialNumber())
						{
							// object replaced since undo
							dstObj.resetSelection();
						}
						else
						{
							dstRow[i].copy(srcRow[i], ctx);
						}
					}
				}
				// Slots from undoSize up to size did not exist when the state was saved, so they
				// are only reset.
				for (int i = undoSize; i < size; i++)
				{
					UndoableObject dstObj = dstRow[i];
					if (dstObj != null)
					{
						// object created since undo
						dstObj.resetSelection();
					}
				}
			}
		}

		@Override
		public void shallowCopy(Object[] src, Object[] dst, int undoSize, ObjectArray dstObjs, int size,
				CopyContext ctx)
		{
			// Shallow copies are not supported for these arrays.
			throw new UnsupportedOperationException();
		}
	}
}
