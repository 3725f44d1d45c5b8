package sheet.core;

import java.util.HashMap;

/**
 * Base of constant classes: each constant gets the next ordinal of its class, in the order the
 * constants are created, starting at 0.
 */
public abstract class BaseEnum
{
	private static final HashMap<Class<?>, Integer> counters = new HashMap<Class<?>, Integer>();
	private final int ordinal;

	protected BaseEnum()
	{
		// The counter map is shared by every constant class, so reading and bumping a count must
		// happen under one lock.
		synchronized (counters)
		{
			// getClass() is the runtime class, so each subclass numbers its own constants from 0.
			Integer next = counters.get(getClass());
			ordinal = next == null ? 0 : next;
			counters.put(getClass(), ordinal + 1);
		}
	}

	public final int ordinal()
	{
		return ordinal;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "(" + ordinal + ")";
	}
}
