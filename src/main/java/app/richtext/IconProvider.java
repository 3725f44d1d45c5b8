package app.richtext;

/**
 * A small picture (a tab or button icon) that a device context can draw.
 */
public interface IconProvider {
	/**
	 * Only the size is exposed here; drawing is left to the device context.
	 */
	public int getWidth();

	public int getHeight();
}
