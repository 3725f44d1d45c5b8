package app.printing;

/**
 * Callback that receives the coordinates of a right click.
 */
public interface RightClickListener {
    void rightClick(int x, int y);
}
