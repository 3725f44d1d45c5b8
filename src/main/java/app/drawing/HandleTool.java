package app.drawing;

/**
 * A drag tool that works on a handle of the selected shapes; hit sets the handle grabbed.
 */
abstract class HandleTool extends Tool
{
	/** The sizing handle grabbed, 1 to 8 clockwise from the top middle; 0 for none. */
	short handle;

	/**
	 * handle stays 0 until hit sets it.
	 */
	HandleTool(DrawingController host, short cursor, boolean modal)
	{
		super(host, cursor, modal);
	}
}
