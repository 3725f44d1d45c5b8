/*
 * Holds an index and two booleans, which clear resets, copyFrom copies and equalsFlags compares
 * field by field.
 */
package sheet.core;

class StateFlags {
	int index;
	boolean enabled;
	boolean closed;

	public void clear() {
		index = 0;
		enabled = false;
		closed = false;
	}

	void copyFrom(StateFlags src) {
		index = src.index;
		enabled = src.enabled;
		closed = src.closed;
	}

	boolean equalsFlags(StateFlags info) {
		return index == info.index &&
			enabled == info.enabled &&
			closed == info.closed;
	}
}
