/*
 * Sets a private flag when invalidate is called; nothing here clears it.
 */
package chart;

public class DirtyFlag implements Chart {
	private boolean invalidated;

	public void invalidate() {
		invalidated = true;
	}
}
