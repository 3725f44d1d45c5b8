/*
 * Listener contract whose events dispatch themselves: each Event subclass implements notify to
 * call the given listener back.
 */
package sheet.core;

import java.util.EventListener;
import java.util.EventObject;

public interface ChangeListener extends EventListener
{
	static abstract class Event extends EventObject
	{
		public Event(Object source) { super(source); }
		public abstract void notify(ChangeListener listener);
	}
	public void onChanged(Event event,Object value);
}
