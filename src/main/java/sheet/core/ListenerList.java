/*
 * Delivers one event to each listener of the set in iterator order, leaving the per-listener call
 * to subclasses; a FormatException stops delivery to the rest.
 */
package sheet.core;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

public abstract class ListenerList extends ListenerSet
{
	public void notifyAll (EventObject eventOrigin)
	throws FormatException
	{	for (Iterator iterator = iterator(); iterator.hasNext(); )
		{	EventListener listener = (EventListener)iterator.next();

			notifyListener(listener, eventOrigin);
		}
	}
	protected abstract void notifyListener (EventListener listener, EventObject eventOrigin)
	throws FormatException;
}
