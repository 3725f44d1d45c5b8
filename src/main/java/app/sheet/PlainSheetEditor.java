/*
 * An edit action that only supplies fixed undo type codes for each direction.
 */
package app.sheet;

public class PlainSheetEditor extends EditAction {

	public PlainSheetEditor(SheetView view, String title) {
		super(view, title);
	}

	@Override
	protected short undoType(boolean forward) {
		return (forward? (short) 16386: (short) -32766);
	}
	
}
