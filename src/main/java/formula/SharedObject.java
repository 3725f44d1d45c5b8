/*
 * Formula token list whose deep-copy bookkeeping is handed to a DstCopyHolder. One static callback
 * routes the holder's requests back to overridable hooks on the SharedObject concerned.
 * newInstance and copy first ask the copy(CopyContext) hook: true makes newInstance return this
 * and makes copy do nothing. Otherwise the holder drives the work through createInstance,
 * copyFromShared, disposeShared, precopyFrom, hasCopyOnDemand, makeCopy and borrowingClient. By
 * default these make no on-demand copy, have no borrowing client, and fall back to the plain
 * FormulaTokens copy and dispose.
 */
package formula;

import sheet.core.CopyContext;
import sheet.core.DeepCopyable;
import sheet.core.DstCopyHolder;
import sheet.core.DstCopyable2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class SharedObject extends FormulaTokens implements DeepCopyable
	{
	/**
	 * Per-instance holder; the callback's getHelper reads it to reach another object's
	 * bookkeeping.
	 */
	private final DstCopyHolder copyHelper = new DstCopyHolder();

	public final boolean hasDstCopy(CopyContext copyContext)
		{
		return copyHelper.hasDstCopy(this, copyContext, callback);
		}


	public DstCopyable2 getDstCopy(CopyContext copyContext)
		{
		return copyHelper.getDstCopy(this, copyContext, callback);
		}


	protected final void applyDstCopy(DstCopyable2 dstCopyable2, CopyContext copyContext, boolean takeOwnership)
		{
		// The destination must be a DeepCopyable as well; the cast fails otherwise.
		copyHelper.setDstCopy(this, (DeepCopyable) dstCopyable2, copyContext, takeOwnership, callback);
		}


	public final void setDstCopy(DstCopyable2 formulaTokens, CopyContext copyContext)
		{
		// Public setting always passes ownership to the holder.
		applyDstCopy(formulaTokens, copyContext, true);
		}


	protected void onDstCopySet(DstCopyable2 formulaTokens, CopyContext copyContext, boolean takeOwnership)
		{
		}


	/**
	 * Hook: returning true lets this object stand in as its own copy.
	 */
	protected boolean copy(CopyContext copyContext)
		{
		return false;
		}


	protected ResettableCopyable createInstance(CopyContext copyContext)
		{
		// Calls FormulaTokens' newInstance directly, since this class's final newInstance would
		// route back into the holder.
		return super.newInstance(copyContext);
		}


	@Override
	public final ResettableCopyable newInstance(CopyContext copyContext)
		{
		// Only when the hook declines does the holder build or reuse a copy.
		return copy(copyContext) ? this : copyHelper.newInstance(this, copyContext, callback);
		}


	@Override
	protected final ValueComparable copyInstance(CopyContext copyContext)
		{
		return super.copyInstance(copyContext);
		}


	@Override
	public final void copy(ValueComparable valueComparable, CopyContext copyContext)
		{
		SharedObject other = (SharedObject) valueComparable;
		// The source's hook decides, and the source's own holder is passed alongside this one's.
		if (!other.copy(copyContext))
			copyHelper.copy(other, this, other.copyHelper, copyContext, callback);
		}


	/**
	 * One instance serves every object. Each method casts its arguments to SharedObject, so only
	 * SharedObject instances may pass through it.
	 */
	private static DstCopyHolder.Callback callback = new DstCopyHolder.Callback()
		{
		@Override
		public DstCopyHolder getHelper(DeepCopyable deepCopyable)
			{
			return ((SharedObject) deepCopyable).copyHelper;
			}


		@Override
		public void onSetDstCopy(DstCopyable2 dstCopyable2, DeepCopyable deepCopyable, CopyContext copyContext,
			boolean takeOwnership)
			{
			((SharedObject) dstCopyable2).onDstCopySet(deepCopyable, copyContext, takeOwnership);
			}


		@Override
		public ResettableCopyable sharedNewInstance(DstCopyable2 dstCopyable2, CopyContext copyContext)
			{
			return ((SharedObject) dstCopyable2).createInstance(copyContext);
			}


		@Override
		public void sharedCopy(ValueComparable valueComparable, DeepCopyable deepCopyable, CopyContext copyContext)
			{
			((SharedObject) deepCopyable).copyFromShared(valueComparable, copyContext);
			}


		@Override
		public void sharedDispose(DstCopyable2 dstCopyable2)
			{
			((SharedObject) dstCopyable2).disposeShared();
			}


		@Override
		public void precopy(ValueComparable valueComparable, DeepCopyable deepCopyable, CopyContext copyContext)
			{
			((SharedObject) deepCopyable).precopyFrom(valueComparable, copyContext);
			}


		@Override
		public boolean hasDstCopyOnDemand(DstCopyable2 dstCopyable2, CopyContext copyContext)
			{
			return ((SharedObject) dstCopyable2).hasCopyOnDemand(copyContext);
			}


		@Override
		public DeepCopyable makeDstCopy(DstCopyable2 dstCopyable2, CopyContext copyContext)
			{
			return ((SharedObject) dstCopyable2).makeCopy(copyContext);
			}


		@Override
		public DstCopyable2 getBorrowingClient(DstCopyable2 dstCopyable2)
			{
			return ((SharedObject) dstCopyable2).borrowingClient();
			}
		};


	@Override
	public final void dispose()
		{
		// Release goes through the holder, which may call back into disposeShared.
		copyHelper.dispose(this, callback);
		}


	protected void precopyFrom(ValueComparable valueComparable, CopyContext copyContext)
		{
		}


	protected void copyFromShared(ValueComparable valueComparable, CopyContext copyContext)
		{
		// Default shared copy is FormulaTokens' token copy.
		super.copy(valueComparable, copyContext);
		}


	protected void disposeShared()
		{
		// Default shared release is FormulaTokens' dispose.
		super.dispose();
		}


	protected boolean hasCopyOnDemand(CopyContext copyContext)
		{
		return false;
		}


	protected DeepCopyable makeCopy(CopyContext copyContext)
		{
		return null;
		}


	protected DstCopyable2 borrowingClient()
		{
		return null;
		}
	}
