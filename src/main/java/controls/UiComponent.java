package controls;

import app.events.InputEvent;

/**
 * A component of a view's window that input comes from and that the view takes down with
 * itself.
 */
public interface UiComponent extends InputEvent
{
	/**
	 * The view calls this when it is taken down.
	 */
	public void destroy();
}
