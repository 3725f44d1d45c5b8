package sheet.core;

/**
 * An object that keeps a list of listeners; a ListenerBinding attaches itself to it.
 */
public interface ListenerHolder
{
	/**
	 * Returns the collection that a ListenerBinding adds itself to.
	 */
	ListenerCollection getListenerList();
}
