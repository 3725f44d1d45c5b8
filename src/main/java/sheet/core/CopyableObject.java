/*
 * Routes IndexedCopy's new-instance, copy, destination-set and dispose hooks through one
 * overridable method, applyCopyStrategy, passing a MethodStrategy that names the operation; here
 * it calls back into IndexedCopy for copy, destination-set and dispose.
 */
package sheet.core;

public class CopyableObject extends IndexedCopy
{
	public CopyableObject()
	{
	}
	
	protected CopyableObject(CopyableObject src, CopyContext cxt)
	{
		super(src, cxt);
	}

	private static	Class []	parameterTypes =
	{
		ValueComparable.class, CopyContext.class, MethodStrategy.class,
	};
	
	@Override
	protected final Copyable	sharedNewInstance(CopyContext cxt)
	{
		CopyableObject copy = (CopyableObject)newInstanceEx(cxt);
		// Runs on the new copy, with this object as source, after newInstanceEx has built it.
		copy.applyCopyStrategy(this, cxt, MethodStrategy.getNewInstanceMethodStrategy());
		return copy;
	}

	protected Copyable	newInstanceEx(CopyContext cxt)
	{
		return (Copyable)super.sharedNewInstance(cxt);
	}
	
	@Override
	protected final void	onDstCopySet(DstCopyable2 dst, CopyContext cxt)
	{
		if (dst != null)
		{
			CopyableObject	target = (CopyableObject)dst;
	
			// The destination receives the strategy call with this object as source, and
			// applyCopyStrategy then calls copyIntoDestination back on this object.
			target.applyCopyStrategy(this, cxt, MethodStrategy.getSetDstCopyMethodStrategy());
		}
		else
		{
			super.onDstCopySet(dst, cxt);
		}
	}

	private final void	copyIntoDestination(DstCopyable2 dst, CopyContext cxt, boolean commit)
	{
		super.onDstCopySet(dst, cxt);
	}
	
	@Override
	protected final void	sharedCopy(ValueComparable src, CopyContext cxt)
	{
		applyCopyStrategy(src, cxt, MethodStrategy.getCopyMethodStrategy());
	}

	@Override
	protected final void	disposeBase()
	{
		CopyContext	cxt = CopyContext.getCopyInfo();
		
		applyCopyStrategy(this, cxt, MethodStrategy.getDisposeMethodStrategy());
		// Released only after the strategy has run.
		cxt.release();
	}
	
	protected void	applyCopyStrategy(ValueComparable obj, CopyContext cxt, MethodStrategy mtdStrategy)
	{
		// obj must be a CopyableObject or this cast throws.
		CopyableObject	other = (CopyableObject)obj;
		
		if (mtdStrategy.isCopy())
		{
			super.sharedCopy(obj, cxt);
		}
		else if (mtdStrategy.isSetDstCopy())
		{
			other.copyIntoDestination(this, cxt, true);
		}
		else if (mtdStrategy.isDispose())
		{
			super.disposeBase();
		}
	}
}
