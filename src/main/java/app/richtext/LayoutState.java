package app.richtext;

/**
 * Whether the layout of a view's shapes is still valid, or must be worked out again before the
 * next paint or hit test.
 */
public class LayoutState
{
	/**
	 * Starts false, so layout is worked out before the first paint or hit test.
	 */
	private boolean valid;

	public boolean isValid()
	{
		return valid;
	}

	public void setValid()
	{
		valid = true;
	}

	public void invalidate()
	{
		valid = false;
	}
}
