package app.sheet;

/**
* UndoableSheetEdit executes a sheet command, placing it into the undo/redo
* queue.
**/
public class UndoableSheetEdit extends EditAction
	{
	/**
	* Execute a Sheet command either directly or as a queued UndoableEdit.
	* @see EditAction
	**/
	public UndoableSheetEdit(SheetView v, String name, boolean doUndo)
		{
		super(v, name);
		// Steps are recorded only when undo is wanted; otherwise stepRecorder keeps its inherited
		// value.
		if (doUndo)
			this.stepRecorder = book.getCalcEngine().getUndoableBookEdit(book);
		}

	@Override
    protected short undoType(boolean redo)
		{
		return (short)(redo ? 0x4003 : 0x8003);
		}
	}
