package sheet.core;

public abstract class ContextLocal {
	private int slotKey;

	protected ContextLocal() {
		// Each instance gets its own slot in every SharedContext.
		slotKey = SharedContext.nextSequence();
	}

	// Return the given context's value of this context-local variable, creating it if needed
	// @return The current value of this context-local variable
	public final Object get(SharedContext ic) {
		Object value = ic.getObject(slotKey);
		// A null initial value is created again on each get, because null means unset.
		if (value == null) {
			value = ic.setObject(slotKey, initialValue(ic));
		}
		return value;
	}

	// Creates the initial value of this ContextLocal for the given context.
	protected abstract Object initialValue(SharedContext ic);

	public static class WithSet {
		private final int cacheIndex;

		public WithSet() {
			cacheIndex = SharedContext.nextSequence();
		}

		private class Handle {
		}
	}
}
