package app.sheet;

import sheet.core.SheetException;

/**
 * An object kept on a sheet's extended anchors that may take over an entry, a format or a paste
 * made on its cells. Each hook returns true when it handled the request.
 */
public interface PasteHandler {

	/**
	 * Offers the entry typed into a cell.
	 */
	boolean onEntry(int row, int col, CellEntry veInput, boolean undo) throws SheetException;

	/**
	 * Offers a format applied to a range.
	 */
	boolean onFormat(int rowTop, int colLeft, int rowBot, int colRight, RangeFormat fmtCopyIn);

	/**
	 * Offers a paste on a range.
	 */
	boolean onEditPaste(int rowTop, int colLeft, int rowBot, int colRight, boolean undo);

	/**
	 * Offers a paste special on a range.
	 */
	boolean onEditPasteSpecial(int rowTop, int colLeft, int rowBot, int colRight, short nPasteType);
}
