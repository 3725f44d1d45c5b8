/*
 * Declares a getter and setter for an object's SharedContext group.
 */
package sheet.core;

public interface Groupable {

	public SharedContext getGroup();

	public void setGroup(final SharedContext value);

}
