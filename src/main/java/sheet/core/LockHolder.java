package sheet.core;

/**
 * An object owned by a context whose public API takes the context lock around each call.
 */
public abstract class LockHolder
{
	private final SharedContext context;

	protected LockHolder(SharedContext context)
	{
		this.context = context;
	}

	public final SharedContext getContext()
	{
		return context;
	}

	/**
	 * Base of the API objects handed to callers: each call is made between getLock and
	 * releaseLock of the owner's context.
	 */
	public abstract class API
	{
		/**
		 * Each getLock needs a matching releaseLock, since both act on the one context shared by
		 * its holders.
		 */
		protected final void getLock()
		{
			context.getLock();
		}

		protected final void releaseLock()
		{
			context.releaseLock();
		}

		/**
		 * Returns the same object as getContext of the owner.
		 */
		public final SharedContext getGroup()
		{
			return context;
		}
	}
}
