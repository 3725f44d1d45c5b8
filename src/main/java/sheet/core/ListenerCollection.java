/*
 * Holds a list of ListenerBinding entries without duplicates and passes an event to each binding's
 * listener, in array order, through the subclass's notifyListener. Bindings are copied across only
 * for undo copies, and newInstance always throws.
 */
package sheet.core;

import java.util.EventListener;
import java.util.EventObject;

public abstract class ListenerCollection extends CopyableBase {

	private final MediatorArray listeners;
	private final Class itemClass;

	public ListenerCollection(final Class itemClass) {
		listeners = new MediatorArray();
		this.itemClass = itemClass;
	}

        @Override
	public final ResettableCopyable newInstance(final CopyContext ctx) {
		throw new UnsupportedOperationException();
	}

        @Override
	public void copy(final ValueComparable copied, final CopyContext ctx) {
		super.copy(copied, ctx);
		// Only an undo copy carries the listener list across.
		if (ctx.isUndo()) {
			listeners.directCopy(((ListenerCollection) copied).listeners, ctx);
		}
	}

	/**
	 * Adding a binding that contains already reports does nothing.
	 */
	public final void add(final ListenerBinding mediator) {
		if (!contains(mediator)) {
			listeners.add(mediator);
		}
	}

        @Override
	public void clear() {
		listeners.clear();
	}

	public final void remove(final ListenerBinding mediator) {
		final int index = listeners.find(mediator);
		if (index != -1) {
			listeners.delete(index, 1);
		}
	}

	public final boolean contains(final ListenerBinding wrapper) {
		return listeners.contains(wrapper);
	}

	public final int size() {
		return listeners.getSize();
	}

	public final java.util.Iterator iterator() {
		return listeners.iterator();
	}

	/**
	 * The size is re-read on every pass. A SheetException from any listener stops delivery to the
	 * remaining ones.
	 */
	public void notifyAll(final EventObject e) throws SheetException {
		for (int i = 0; i < listeners.getSize(); i++) {
			final ListenerBinding binding = listeners.getItem(i);
			final EventListener listener = binding.getListener();
			notifyListener(listener, e);
		}
	}

	protected abstract void notifyListener(EventListener listener, EventObject e) throws SheetException;

	private class MediatorArray extends ObjectArray2 {

		ListenerBinding[] items;

		ListenerBinding getItem(final int index) {
			return items[index];
		}

                @Override
		protected void setElements(final Object[] adata) {
			super.setElements(adata);
			items = (ListenerBinding[])adata;
		}
		public boolean contains(ListenerBinding mediator) {
			return super.contains(mediator);
		}

		MediatorArray() {
			// The element class is looked up once and cached in bindingClass.
			super(bindingClass != null ? bindingClass
				: (bindingClass =
				classForName("sheet.core.ListenerBinding")));
		}
	}

	/**
	 * Cached element class. If the lookup fails, classForName prints the stack trace and returns
	 * null, so the cache stays empty and a later construction tries again.
	 */
	static Class bindingClass;
	static Class classForName(String name)  {
		Class klass = null;
		try {
			klass = Class.forName(name);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return klass;
	}
}
