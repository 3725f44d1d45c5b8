package geometry3d;

/**
 * Something drawn in a 3D scene; the scene draws items from the farthest view distance to the
 * nearest.
 */
public interface Drawable3D {
	void drawPrimary(RenderContext context);

	void drawSecondary(RenderContext context);

	/**
	 * Larger values are drawn first.
	 */
	float getViewDistance();
}
