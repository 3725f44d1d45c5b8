/*
 * Applies sheet operations to every sheet selected in the host's workbook view. start() reloads
 * the view, book, selection and active sheet and rewinds the index; getNext() then advances sheet
 * to each selected sheet in index order. Multi-phase edits run one phase across all selected
 * sheets before the next, and run cleanup on every sheet if any phase throws. Clipboard queries
 * and paste act on the active sheet left by start().
 */
package app.sheet;

import sheet.core.SheetResources;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.SheetException;

public class SheetAction implements TypedReference
{
	SheetController     host;          // Host controller from which we are called
	SheetView          sheetView;      // View of the host controller
	WorkbookViewState      bookView;       // Book view, set by start()
	SheetBook               book;      // Book of the book view, set by start()
	SelectionModel     selection;      // Selection of the view, set by start()
	Sheet                sheet;		  // Current sheet in the getNext() loop
	
	int               sheetIndex;             // Index of the current selected sheet
	CellRange2 restRange = new CellRange2();
	CellRange2 firstLineRange = new CellRange2();
	CellRange2 pasteRange = new CellRange2();
	
	public SheetAction(SheetController host)
	{
		this.host = host;
		sheetView = host.getSSView();
	}


	public void autoFill (int destRow1, int destCol1, int destRow2, int destCol2, int srcRow2, int srcCol2, int direction) throws SheetException
	{		
		for( start() ; getNext() ; )
			sheet.autoFill(destRow1, destCol1, destRow2, destCol2, srcRow2, srcCol2, direction);
	}

	public void checkLocked(CellArea range, short accessType) throws SheetException
	{
		checkLocked(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), accessType);
	}

	public void checkLocked(int row1, int col1, int row2, int col2, short accessType) throws ProtectionErrorTypes, SheetEditException
	{
		// With a single sheet selected, flag 0x20 is dropped
		if(singleSheetSelected())
		accessType &= ~0x20;
	// Only the low 12 bits count, so accessType 0x20 on a single sheet checks nothing.
	// singleSheetSelected calls start(), so this method restarts any getNext loop in progress and
	// must not be called inside one.
	if ((accessType & 0xfff) != 0)
		for( start() ; getNext() ; )
			sheet.checkLocked(row1, col1, row2, col2, accessType);
	}

	public void checkAllowedSheetAction (int action) throws ProtectionErrorTypes
	{
		for( start() ; getNext() ; )
			sheet.checkAllowed(action);
	}
	
	/**
	 * Checks every area of the current selection on every selected sheet, with the same 0x20 and
	 * low-12-bit handling as the range form.
	 */
	public void checkLocked (short accessType) throws ProtectionErrorTypes, SheetEditException
	{
		if(singleSheetSelected())
		accessType &= ~0x20;
		if ((accessType & 0xfff) != 0)
		for( start() ; getNext() ; )
			for (int a = 0 ; a < selection.getAreaCount() ; ++a)
			{
				CellArea area = selection.getAreaConst(a);
				sheet.checkLocked(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), accessType);
			}
	}

	/**
	 * Locks are checked once here over all selected sheets, so each sheet is prepared with access
	 * type 0. Any exception still runs cleanupClear on every sheet before it reaches the caller.
	 */
	public void clearRange (int row1, int col1, int row2, int col2, boolean clipboardPaste, short accessType, short type, boolean saveUndoInfo) throws ProtectionErrorTypes, SheetEditException, SheetException
	{
		try { 
			if ((accessType & 0xfff) != 0)
				checkLocked(row1, col1, row2, col2, accessType);

			// No sheet starts finishing until every sheet has been prepared, and none is cleaned
			// up until every sheet has finished.
			for( start() ; getNext() ; )
				sheet.prepareForClear(row1, col1, row2, col2, clipboardPaste, (short) 0, type, saveUndoInfo);
			for (start() ; getNext() ; )
				sheet.finishClear();
			for (start() ; getNext() ; )
				sheet.cleanupClear();
		}
		catch (Exception ex)
		{
			for (start() ; getNext() ; )
				sheet.cleanupClear();
			throw ex;
		}
	}

	public void clearRange (CellArea range, boolean clipboardPaste, short accessType, short type, boolean saveUndoInfo) throws ProtectionErrorTypes, SheetEditException, SheetException
	{
		clearRange(
			range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), 
			clipboardPaste, accessType, type, saveUndoInfo);
	}

	public void copyDown () throws ProtectionErrorTypes, SheetEditException, FormulaException, SheetException
	{
		start();
		for (int a = 0 ; a < selection.getAreaCount() ; ++a)
		{
			firstLineRange.copy(selection.getAreaConst(a));
			if (firstLineRange.getNrRows() > 1)
			{
				restRange.copy(firstLineRange);
				firstLineRange.setRow2(firstLineRange.getRow1());
				restRange.setRow1(restRange.getRow1()+1);
				copyRange(restRange, firstLineRange, (short) 0x0F, false, (short) 7);
			}
		}
	}
	
	public void copyRange (CellArea srcRg, CellArea dstRg, short flags, boolean recalc, short copyFlags ) throws SheetException
	{
		boolean recalcOnFinishCopyRange = (copyFlags & 3) == 2;
		try {
			for( start() ; getNext() ; )
				sheet.prepareForCopyRange(srcRg, sheet, dstRg, null, flags, recalc, copyFlags, false, false, false);
			for( start() ; getNext() ; )
			{
				if (recalcOnFinishCopyRange)
				{
					SheetBook book = sheet.getBook();
					if (book.isAutoRecalc())
						book.checkRecalc();
				}
				sheet.finishCopyRange();
			}
			for( start() ; getNext() ; )
				sheet.cleanupCopyRange();
		}
		catch (Exception ex)
		{
			for( start() ; getNext() ; )
				sheet.cleanupCopyRange();
			throw ex;
		}
	}

	/**
	 * Column counterpart of copyDown: areas wider than one column are split into their first
	 * column and the columns to its right.
	 */
	public void copyRight () throws FormulaException, SheetException
	{
		start();
		for (int a = 0 ; a < selection.getAreaCount() ; ++a)
		{
			firstLineRange.copy(selection.getAreaConst(a));
			if (firstLineRange.getNrCols() > 1)
			{
				restRange.copy(firstLineRange);
				firstLineRange.setCol2(firstLineRange.getCol1());
				restRange.setCol1(restRange.getCol1()+1);
				copyRange(restRange, firstLineRange, (short) 0x0F, false, (short) 7);
			}
		}
	}
	
	/**
	 * Deletes by shifting the block after the deleted cells back over them. Codes 4 and 3 first
	 * widen the range to whole columns or rows and fall through to 1 and 2. For columns 2 to 4
	 * with code 1, nrCols is 3, the block becomes columns 5 to 32767, and it moves left by 3. Any
	 * other code leaves both counts 0.
	 */
	public void deleteRange (int row1, int col1, int row2, int col2, short extraParameter) throws SheetException
	{
		int nrRows = 0, nrCols = 0;

		switch (extraParameter)
		{
		case 4:
			// Whole columns
			row1 = 0;
			row2 = 1073741823;
		case 1:
			nrCols = col2 - col1 + 1;
			col1 = col2 + 1; col2 += nrCols;
			if (col2 < 32767)
				col2 = 32767;
			break;
		case 3:
			// Whole rows
			col1 = 0;
			col2 = 32767;
		case 2:
			nrRows = row2 - row1 + 1;
			row1 = row2 + 1; row2 += nrRows; 
			if (row2 < 1073741823)
				row2 = 1073741823;
			break;
		}
		moveRange(row1, col1, row2, col2, -nrRows, -nrCols, false, true, 0);
	}

	public void enterArrayFormula (BookListener listener, int row1, int col1, int row2, int col2, MutableText text) throws SheetException
	{
		checkLocked(row1, col1, row2, col2, (short) 11);
		for( start() ; getNext() ; )
			sheet.enterArrayFormula(listener, row1, col1, row2, col2, text);
	}
	
	/**
	 * Scans forward from the slot after the last returned sheet and sets sheet to the next
	 * selected one. It returns false once the flags run out, and it must follow start(), which
	 * sets the index to -1.
	 */
	public boolean getNext()
	{
		boolean sel[] = bookView.getSheetsSelected();			// sheets filter loop
		while(++sheetIndex < sel.length)
			if (sel[sheetIndex])
			{
				sheet = (Sheet) bookView.getBook().getSheet(sheetIndex);
				return true;
			}
		return false;
	}
	
	public WorkSheet getSheet()
	{
		return sheet;
	}

	/**
	 * Bits 0x70 go to moveRange as format handling, and the rest pick the case. Cells pushed past
	 * the edge must be empty on every selected sheet. For columns 2 to 4 with code 1, columns
	 * 32765 to 32767 must be empty, locks are checked on columns 2 to 32765, and columns 2 to
	 * 32764 move right by 3.
	 */
	public void insertRange (int row1, int col1, int row2, int col2, short extraParameter) throws SheetException
	{
		int nrRows = 0, nrCols = 0;

		switch ((short)(extraParameter & ~0x70))
		{
		case 4:
			// Whole columns
			row1 = 0;
			row2 = 1073741823;
		case 1:
			nrCols = col2 - col1 + 1;
			if (!isEmpty(row1, 32768 - nrCols, row2, 32767))
				throw new SheetEditException(SheetEditException.eInsertShiftOffWorkbook);
			checkLocked(row1, col1, row2, 32768 - nrCols, (short) 6);
			col2 = 32767 - nrCols;
			break;
		case 3:
			// Whole rows
			col1 = 0;
			col2 = 32767;
		case 2:
			if (!isEmpty(1073741824 - (nrRows = row2 - row1 + 1), col1, 1073741823, col2))
				throw new SheetEditException(SheetEditException.eInsertShiftOffWorkbook);
			checkLocked(row1, col1, 1073741824 - nrRows, col2, (short) 6);
			row2 = 1073741823 - nrRows;
			break;
		}
		// Skips the move when the shifted block is empty, which happens when the inserted cells
		// reach past the last column or row.
		if (row2 >= row1 && col2 >= col1)
			moveRange(row1, col1, row2, col2, nrRows, nrCols, true, false, extraParameter & 0x70);
	}

	/**
	 * Returns false at the first selected sheet with a filled cell in the range; it calls start(),
	 * so it resets any loop in progress.
	 */
	public boolean isEmpty (int row1, int col1, int row2, int col2)
	{
		for (start() ; getNext() ;)
			 if (new FilledCellIterator(sheet, row1, col1, row2, col2).getFirst())
				 return false;
			return true;
	}
	
	public void moveRange (int row1, int col1, int row2, int col2, int rowInc, int colInc, boolean insert, boolean saveUndoInfo, int formatHandling) throws SheetException
	{
		// An exception in any phase runs cleanupMove on every selected sheet before it
		// propagates.
		start();
			try
			{
		for (; getNext() ;)
			sheet.prepareForMove(row1, col1, row2, col2, rowInc, colInc, insert, saveUndoInfo, true, false, formatHandling);
		for (start() ; getNext() ;)
			sheet.finishMove();
		for (start() ; getNext() ;)
			sheet.cleanupMove();
	}
	catch (Exception ex)
	{
		for (start() ; getNext() ;)
			sheet.cleanupMove();
		throw ex;
	}

	}

	public void setColHidden (int col, int nrCols, boolean hidden) throws SheetException
	{
		for( start() ; getNext() ; )
			sheet.setColHidden(col, nrCols, hidden);
	}

	public void setColText(int col, String text) throws SheetException
	{
		for (start() ; getNext() ; )
			sheet.setColText(col, text);
	}

	public void setColWidth(int firstCol, int nrCols, int width, boolean saveUndoInfo) throws SheetException
	{
		for (start() ; getNext() ; )
			sheet.setColWidth(firstCol, nrCols, width, saveUndoInfo);
	}

	public void setEnableProtection(boolean enable)
	{
		for( start() ; getNext() ; )
			sheet.setEnableProtection(enable);
	}

	public void setFormula(int row, int col, boolean freezeRef, String s, NumberFormatSettings fset) throws SheetException
	{
		for (start() ; getNext() ;)
			sheet.setFormula(row, col, freezeRef, s, fset);
	}

	public void setHeaderHeight(int row)
	{
		for( start() ; getNext() ; )
			sheet.clearRowInfo(row, true);
	}

	public void setHeaderWidth(int col)
	{
		for( start() ; getNext() ; )
			sheet.clearColInfo(col, true);
	}
	
	public void setNumber(int row, int col, double number) throws SheetException
	{
		for (start() ; getNext() ;)
			sheet.setNumber(row, col, number);
	}

	public void setRowHeight(int row, int nrRows, int height, boolean doNormalize, boolean saveUndoInfo) throws SheetException
	{
		for (start() ; getNext() ; )
			sheet.setRowHeight(row, nrRows, height, doNormalize, saveUndoInfo);
	}

	public void setRowHidden (int firstRow, int nrRows, boolean hidden) throws SheetException
	{
		for( start() ; getNext() ; )
			sheet.setRowHidden(firstRow, nrRows, hidden);
	}

	public void setRowText(int row, String text) throws SheetException
	{
		for (start() ; getNext() ; )
			sheet.setRowText(row, text);
	}

	public void setText(int row, int col, String text) throws SheetException
	{
		for (start() ; getNext() ; )
			sheet.setText(row, col, text);
	}

	public void setTopLeftText(String text) throws SheetException
	{
		for (start() ; getNext() ; )
			sheet.setTopLeftText(text);
	}
	
	/**
	 * Rereads everything from the view on each call, so a change of selection or active sheet is
	 * seen by the next operation.
	 */
	public void start()
	{
		bookView = sheetView.getBookViewInfo();
		book = bookView.getBook();
		selection = sheetView.getSelection();
		sheet = sheetView.getSheet();
		
		sheetIndex = -1;
	}
	
	
	public boolean canEditPaste()
	{
		start();
		return selection.getAreaCount() == 1 && sheetCanEditPaste();
	}
	
	boolean sheetCanEditPaste()
	{
		start();
		return sheet.canEditPaste();
	}
	
	/**
	 * Reads the clipboard held in the active sheet's workbook cache; modes 1 and 2 both count, and
	 * editPaste treats 2 as a cut.
	 */
	public boolean isCutOrCopyMode()
	{
		start();
		WorkbookEngine.Clipboard cb = ((Workbook) sheet.getBook()).m_cache.clipboard;
		return (cb.getMode() == 1 || cb.getMode() == 2);
	}
	
	public void cancelClipboard()
	{
		start();
		sheet.cancelClipboard();
	}
	
	/**
	 * Returns null when the host does not want undoable edits, and editPaste then skips linking a
	 * secondary edit.
	 */
	private EditAction sheetEdit(SheetView sv, String undoString)
	{
		if(host.wantsUndoableEdit())
			return EditAction.getSheetEdit(sv, undoString);
		return null;
	}

	private EditAction globalEdit(SheetView sv, String undoString)
	{
		if(host.wantsUndoableEdit())
			return EditAction.getGlobalEdit(sv, undoString);
		return null;
	}
	
	/**
	 * Pastes the clipboard into the single selected area.
	 */
	public void editPaste(boolean specialMove) throws ProtectionErrorTypes, SheetEditException, FormulaException, PasteError, SheetException
	{
		// Uses the view's current selection and active sheet.
		start();
		if (selection.getAreaCount() != 1)
			throw new PasteError(PasteError.eOnlyOneArea);

		EditAction edit = null, secondaryEdit = null;
		Workbook book = (Workbook) sheet.getBook();
		String transactionName = SheetResources.getResources(book.getGroup(), 0).getString(0x4000006C);


		WorkbookEngine.Clipboard cb = book.m_cache.clipboard;
		// Mode 2 is a cut
		boolean isMove = cb.getMode() == 2; 
		
		// A cut from another workbook records a secondary sheet edit for the view held as the
		// clipboard's cancel handler; the handler is cleared afterwards in every case.
		if (isMove && cb.getSheet().getBook() != sheet.getBook())
			secondaryEdit = sheetEdit(cb.getCancelHandler(), transactionName);
		cb.setCancelHandler(null);
		
		// A cut within the same workbook uses a global edit, while copies and cross-book cuts use
		// a sheet edit on this view.
		if (isMove && secondaryEdit == null && cb.getSheet().getBook() == sheet.getBook())
			edit = globalEdit(host.getSSView(), transactionName);
		else
			edit = sheetEdit(host.getSSView(), transactionName);
		if(edit != null)
			edit.setSecondaryUndo(secondaryEdit);
		
		CellRange2 r = pasteRange;
		selection.getArea(0, r);

		// When the sheet adjusts the paste range, the selection is moved to match before pasting.
		if (sheet.adjustPasteRange(r))
			selection.setSelection(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());

		sheet.editPaste(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), specialMove);
		host.fireUndoableEdit(edit);
	}


	/**
	 * Returns true when at most one sheet is selected.
	 */
	boolean singleSheetSelected()
	{
		// Calls start() to get the current book view, which also restarts any getNext loop.
		// Counting stops at the second selected sheet, and having no selected sheet also returns
		// true.
		start();
		
		int nrSelected = 0;
		boolean[] sel = bookView.getSheetsSelected();
		for (int s = 0; s < sel.length; s++)
			if (sel[s] && ++nrSelected > 1)
				return false;

		return true;
	}
}
