/*
 * Declares registration against a ListenerHolder source that can be compared as a value.
 */
package sheet.core;

public interface SourceRegistration extends ValueComparable {
	void register();
	void unregister();
	ListenerHolder getSource();
	boolean hasSource();
}
