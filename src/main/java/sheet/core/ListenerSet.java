/*
 * Keeps an ordered set of EventListener objects in an ObjectArray2, matched by reference identity
 * rather than equals. addListener skips a listener already present, removeListener drops one if
 * found, and snapshotIterator walks a directClone of the array made under a temporary CopyContext
 * instead of the live one. Cloning is refused, while copy replaces the contents with the source's
 * listener references.
 */
package sheet.core;

import java.util.EventListener;
import java.util.Iterator;

public abstract class ListenerSet extends ComparableObject {
	private final ObjectArray2 listeners = new ObjectArray2(EventListener.class);

	// Adds a listener if the passed-in listener is not already in the set of listeners.
	public void addListener(EventListener listener) {
		if (!hasListener(listener)) {
			append(listener);
		}
	}

	public final ValueComparable clone(CopyContext scopy) {
		throw new UnsupportedOperationException();
	}

	public void copy(ValueComparable source, CopyContext scopy) {
		ListenerSet arSet = (ListenerSet) source;
		listeners.clear();
		for (int ii = 0; ii < arSet.listeners.getSize(); ii++) {
			listeners.add(arSet.listeners.getObject(ii));
		}
	}

	public void clear() {
		clearListeners();
	}

	public void removeListener(EventListener listener) {
		int index = indexOf(listener);
		if (index != -1) {
			removeAt(index);
		}
	}

	protected boolean hasListener(EventListener listener) {
		return indexOf(listener) != -1;
	}

	private int indexOf(EventListener listener) {
		int ii = size();

		// Scans from the end and stops at the first identical listener, or at -1 when none
		// matches; -1 is the not-found value callers test.
		while (--ii >= 0 && listener != listenerAt(ii)) {
			// No work
		}

		return ii;
	}

	protected int size() {
		return listeners.getSize();
	}

	protected EventListener listenerAt(int ii) {
		return (EventListener) listeners.getObject(ii);
	}

	protected Iterator iterator() {
		return listeners.iterator();
	}

	protected Iterator snapshotIterator() {
		CopyContext scopy = CopyContext.getCopyInfo();
		Iterator iter = ((ObjectArray2) listeners.directClone(scopy)).iterator();
		scopy.release();
		return iter;
	}

	protected void removeAt(int ii) {
		listeners.delete(ii, 1);
	}

	protected void clearListeners() {
		listeners.clear();
	}

	// Appends the listener to the end of the set.
	private void append(EventListener listener) {
		this.listeners.add(listener);
	}
}
