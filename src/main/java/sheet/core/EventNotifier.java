/*
 * Delivers one event to each listener of the inherited set, walking snapshotIterator and passing
 * each to the subclass's notifyListener; a thrown SheetException ends delivery and propagates.
 */
package sheet.core;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

//=============================================================================
public abstract class EventNotifier extends ListenerSet
{
	public void notifyAll(EventObject e) throws SheetException
	{
		for (Iterator it = snapshotIterator(); it.hasNext(); )
			notifyListener((EventListener) it.next(), e);
	}

	protected abstract void notifyListener(EventListener l, EventObject e) throws SheetException;
}
//=============================================================================
