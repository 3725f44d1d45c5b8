package app.drawing;

/**
 * The object of a view whose state is kept for undo together with the drawing edits made in it.
 */
public interface UndoableItem
{
}
