/*
 * Undoable edit whose step recorder comes from the book's calc engine; undoType returns one of two
 * fixed codes.
 */
package app.sheet;

public class BookUndoEdit extends EditAction
{
	public BookUndoEdit(SheetView sv_, String undoDescr_)
	{
		super(sv_, undoDescr_);
		stepRecorder = book.getCalcEngine().getUndoableBookEdit(book);
	}

	@Override
	protected short undoType(boolean tryNotJustIncrement)
	{
		return tryNotJustIncrement ? (short) 16385 : (short) -32767;
	}
}
