package app.sheet;

/**
 * Provides support for sheet edit operations requiring undo support.
 */
public class UndoableSheetEditor extends EditAction {
	/**
	 * constructor.
	 * @param view       the sheet view the operation will take place on
	 * @param title      operation title
	 */
	public UndoableSheetEditor(SheetView view, String title) {
		super(view, title);
		
		// Must follow super(), which sets book and forward.
		stepRecorder = book.getCalcEngine().getUndoableSheetEdit(book, forward);
	}
	
	@Override
	protected short undoType(boolean forward) {
		// Undo type codes for the forward and backward direction.
		return (forward? (short) 16388: (short) -32764);
	}
}
