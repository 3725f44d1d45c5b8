package app.drawing;

/**
 * An object whose changes are kept for undo; it names the object that holds its undo state.
 */
public interface UndoableSource
{
	/**
	 * The object that holds the undo state for this object's changes.
	 */
	UndoableSource getUndoableObject();
}
