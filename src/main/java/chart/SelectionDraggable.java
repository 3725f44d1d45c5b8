package chart;

/**
 * Moves or resizes a selected chart element with the mouse: startDrag at the press, drag for each
 * move and endDrag at the release, which gives the element its new place. The undo id names the
 * change for the undo list.
 */
public interface SelectionDraggable
{
	void startDrag(int x, int y);

	void drag(int x, int y);

	/**
	 * Takes no position, so the last drag call gives the final place.
	 */
	void endDrag();

	int getUndoID();
}
