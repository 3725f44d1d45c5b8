/*
 * Routes keyboard, mouse and focus input for a spreadsheet grid view into cell editing,
 * navigation, reference picking and sheet-tab commands. A cell edit begins in startCellEdit, which
 * snapshots the selection into the CellEditor's SelectionState and sets activeEditor and
 * activeField. endEdit closes any textbox edit first, then finishEdit restores that snapshot and
 * calls commitCellEdit; the editing state is torn down only when commitCellEdit returns true.
 * Listeners added through addControllerListener can veto the start of an edit or take over its
 * end. Mouse presses go to hit-testing tools in a fixed priority order, and the in-cell text area
 * is positioned and grown by layoutTextEditor and sizeTextArea.
 */
package app.sheet;

import sheet.core.SheetResources;
import app.drawing.DrawingController;
import app.drawing.TextboxEditor;
import app.hyperlink.HyperlinkTool;
import app.printing.MouseHandler;
import app.printing.ToolSet;
import app.printing.UndoableEdit;
import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.edit.EditEvent;
import ui.TextArea;
import app.events.InputEvent;
import app.events.MouseEventAware;
import app.ui.TextAreaSizer;
import app.ui.ValueObserver;
import pivot.PivotCacheView;
import pivot.PivotRangeImpl;
import pivot.ResourceCursorHolder;
import sheet.core.AbortException;
import sheet.core.CellValue;
import sheet.core.CollationWeightTable;
import sheet.core.CopyContext;
import sheet.core.DelimitedItems;
import sheet.core.ErrorCodes;
import sheet.core.ExcelDateTime;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringParser;
import sheet.core.ValueComparable;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Acts as the TextAreaSizer of the in-cell text area (addCellTextArea and layoutTextEditor pass
 * this to setSizer), so growth requests come back through sizeTextArea; it also registers itself
 * as a listener on the edit bar field and on both matrix fields.
 */
public class SheetController extends ToolSet implements TypedReference, TextAreaSizer, ValueObserver, TextboxEditor {

	/**
	 * Created on first use by getAction; read it through that method, because the field stays null
	 * until then.
	 */
	transient SheetAction action;
	final transient SheetView m_sheetView;
	transient MouseHandler rowResizeTool;
	transient MouseHandler columnResizeTool;
	transient MouseHandler fillHandleTool;
	transient MouseHandler rangeMoveTool;
	transient MouseHandler selectMouseTool;
	transient MouseHandler outlineToggleTool;
	transient MouseHandler headerDoubleClick;
	transient MouseHandler scrollTool;
	transient MouseHandler hyperlinkTool;
	/**
	 * Scratch rectangle shared by layoutTextEditor and sizeTextArea; it holds the pixel bounds of
	 * the cell range covered by the text area and is overwritten on every call.
	 */
	transient IntRect editBounds;
	/**
	 * Source range of a pending format paint; pasteFormatPaint takes it and sets it to null before
	 * it does any checks, and Escape or cancelFormatPaint drops it.
	 */
	transient CellRange2 formatPaintRange;
	/**
	 * Active cell recorded by saveAutoFillState before a move; doAutoFill subtracts it from the
	 * new active cell to find the step that was taken.
	 */
	transient CellPosition m_appendPosition;
	/**
	 * Dirty flag set by init and invalidateEdit; flushPendingRefresh clears it, so the edit fields
	 * are refreshed once per batch of changes.
	 */
	transient boolean doAppendValue;
	/**
	 * Created once by getCellEditor and reused for every cell edit; activeEditor points at it only
	 * while a cell edit is running and is null otherwise.
	 */
	transient CellEditor cellEditor;
	transient CellEditor activeEditor;
	transient boolean m_committingFromEnterKey;
	transient boolean m_committingFromAutoFillContext;
	transient boolean m_autoFillCommit;
	/**
	 * Raised by each cancelEdit; callers save it before endEdit or notifyStartEdit and compare
	 * afterwards to learn whether a cancel happened during the call.
	 */
	transient int editCancelCount;
	/**
	 * Re-entrancy guard: while the locked-cell error is being shown, a nested startCellEdit
	 * returns false without showing the error a second time.
	 */
	transient boolean showingLockedError;
	/**
	 * Non-null means isEditing is true; it may point at a matrix field while activeEditor is null,
	 * and endEdit then leaves it set and returns false.
	 */
	private MouseEventAware activeField;
	private EditableWindow matrixFormulaField;
	private EditableWindow matrixEditField;
	private SelectionState matrixSelectionState;
	/**
	 * The three function names are looked up from the calc engine in the UI locale on the first
	 * pivot reference insert, then reused.
	 */
	private transient String PVT_INTERSECT_FUNCTIONNAME;
	private transient String PVT_DATE_FUNCTIONNAME;
	private transient String PVT_TIME_FUNCTIONNAME;
	// pane order used by F6 and Shift+F6
	static final transient int[] NEXT_PANE = {2, 0, 3, 1};
	/**
	 * Inverse of NEXT_PANE: from pane 0, NEXT_PANE visits 2, 3, 1 and back to 0, while PREV_PANE
	 * visits 1, 3, 2 and back to 0.
	 */
	static final transient int[] PREV_PANE = {1, 3, 0, 2};
	/**
	 * Frame last given to the text area; sizeTextArea returns false at once when asked for this
	 * same frame, which stops repeated resize loops.
	 */
	private Frame2 lastTextAreaBounds = new Frame2();
	private int editState = 0;
	private int editMode = 0;
	private boolean rangeMoveSelected = false;
	private int controllerCount;
	/**
	 * Listener array with its count held separately; it starts with two slots and grows by
	 * doubling.
	 */
	private EditHandler[] controllerListeners = new EditHandler[2];
	/**
	 * Shared scratch text used by insertSelectionIntoFormula and refreshMainTextField; its
	 * contents are valid only until the next use.
	 */
	MutableText textBuffer = new MutableText();
	private InCellEditor textboxEditor = new InCellEditor(this);


	public SheetController(SheetView view) {
		super(view);
		m_sheetView = view;
		
		// Each tool is bound to this controller; pickMouser2 asks them to hit-test in priority
		// order and hands the press to the first one that matches.
		selectMouseTool = new SelectMouseTool(this);
		outlineToggleTool = new OutlineToggleTool(this);
		headerDoubleClick = new HeaderDoubleClick(this, false);
		columnResizeTool = new ColumnResizeTool(this);
		fillHandleTool = new FillHandleTool(this);
		rangeMoveTool = new RangeMoveTool(this);
		rowResizeTool = new RowResizeTool(this);
		scrollTool = new ScrollTool(this);
		hyperlinkTool = new HyperlinkTool(this); 
		
		editBounds = new IntRect();
		m_appendPosition = new CellPosition();
		
		// init sets doAppendValue, so the first flushPendingRefresh loads the active cell's entry
		// into the edit fields.
		init();
	}


	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext ctx) {
		// The controller cannot be duplicated through the shared copy mechanism; both copy hooks
		// throw.
		throw new UnsupportedOperationException();
	}


	@Override
	protected void sharedCopy(ValueComparable source, CopyContext ctx) {
		throw new UnsupportedOperationException();
	}


	/**
	 * register controller listener
	 */
	public void addControllerListener(EditHandler listener) {
		// When the array is full it doubles, so a third listener grows it from 2 to 4 slots.
		// Duplicates are not checked, so a listener added twice is called twice.
		if (controllerCount == controllerListeners.length) {
			EditHandler[] grown = new EditHandler[controllerListeners.length * 2];
			System.arraycopy(controllerListeners, 0, grown, 0, controllerCount);
			controllerListeners = grown;
		}
		
		controllerListeners[controllerCount++] = listener;
	}


	public void cancelEdit() {
		// The counter goes up before endEdit, so a caller that compares counts sees this cancel
		// even when it comes from a listener during that caller's own endEdit.
		editCancelCount++;
		endEdit(false, false);	
	}


	public void cancelFormatPaint() {
		formatPaintRange = null;
	}


	public void editClear(short type, short flags) throws ProtectionErrorTypes, SheetEditException, ControllerException, SheetException {
		// The low three bits of type choose what to clear; the Delete key passes type 6 with flags
		// 15.
		SelectionModel selection = getSheetViewInfo().getSelection();
		// With no clear bit set, a confirmation box is shown only when the selection has areas,
		// and the method recurses with all three bits (7) only when the box returns 4; in every
		// other case nothing is cleared.
		if ((type & 7) == 0) {
			SheetResources resources = SheetResources.getResources(getBook().getGroup(), getAdapter().getUILocale());
			if (selection.getAreaCount() != 0) {
				if (m_sheetView.messageBox(resources.getString(1073741887), resources.getString(1073741888), (short) 12) == 4)
					editClear((short) 7, flags);
				return;
			}
			return;
		}
		// Any bit above the low three is rejected; for example type 8 throws ControllerException.
		if ((type & ~7) != 0)
			throw new ControllerException(ErrorCodes.eGeneric);
		// Only a type of exactly 1 adds 0x4000 to the flags before the lock check.
		if (type == 1)
			flags |= 0x4000;
		// The lock check runs once for the whole selection before any area is cleared, so a locked
		// cell throws before anything changes.
		getAction().checkLocked(flags);
		for (int i = 0; i < selection.getAreaCount(); i++)
			getAction().clearRange(selection.getAreaConst(i), false, (short) 0, type, true);
	}


	private void finishEdit(boolean commit, boolean breaking) {
		// Acts only while a cell or textbox editor is active; matrix fields have no activeEditor
		// and are left alone.
		if (activeEditor != null) {
			assert activeField == activeEditor.getActiveField();

			m_sheetView.invalidateSelection();
			if (activeEditor == getCellEditor()) {
				// Reference picking may have switched sheets or the sheet selection during the
				// edit; if so, both are put back to the values saved at the start of the edit.
				if (getWorkSheet() != null && (getWorkSheet().getSheetNumber() != cellEditor.getSelectionState().sheetNumber
						|| !equals(getBookViewInfo().getSheetsSelected(), cellEditor.getSelectionState().sheetsSelected))) {
					getBookViewInfo().setSheetsSelected(cellEditor.getSelectionState().sheetsSelected);
					// insertSelectionIntoFormula does nothing while syncing is true, so the
					// selection change caused by setSheet is not inserted into the formula as a
					// reference.
					cellEditor.getSelectionState().syncing = true;
					m_sheetView.setSheet(getWorkbook().getSheet(cellEditor.getSelectionState().sheetNumber));
					cellEditor.getSelectionState().syncing = false;
				}
				// Restores the selection saved at startCellEdit, so the commit writes to the cell
				// where editing began and not to the range picked as a reference.
				getSheetViewInfo().getSelection().silentCopy(cellEditor.getSelectionState().selection, getBook().getNullCopyInfo());
				// When commitCellEdit returns false (formula not allowed, a listener took over, or
				// an error), editing stays active and the field has already been refocused.
				if (commitCellEdit(commit, breaking)) {
					activeEditor = null;
					m_sheetView.setEditInfo(null);
					cellEditor.setActive(false);
					cellEditor.setActiveField(null);
					activeField = null;
					// The text area is removed only after the edit info is cleared; focus then
					// returns to the grid, and invalidateEdit schedules a refresh of the edit
					// fields.
					removeCellTextArea();
					m_sheetView.requestFocus();
					invalidateEdit();
				}
			} else {
				// A non-cell editor ends here only by clearing the current field; no cell is
				// written.
				setCurCellEdit(null);
				activeField = null;
			}
		}
	}


	/**
	 * Returns true when no field is left active. It returns false when the commit failed, and also
	 * while a matrix field is active, because that state has no activeEditor for this method to
	 * end.
	 */
	public boolean endEdit(boolean commit, boolean breaking) {
		if (activeEditor != null) {
			endEditTextbox(commit);
			finishEdit(commit, breaking);
		}

		return activeField == null;
	}


	@Override
	public boolean focusGained(InputEvent target) {
		// Only focus that the base class leaves unhandled is dealt with here. An edit field that
		// gains focus becomes the current field while editing, or sends focus back to the grid
		// when no edit is running. Any other target refocuses the active edit field. The method
		// always reports true.
		if (super.focusGained(target) == false) {
			if (target instanceof MouseEventAware) {
				if (isEditing())
					setCurCellEditUnlessMatrix((MouseEventAware) target);
				else
					m_sheetView.requestFocus();
			} else
				focusEditControl();
		}
		return true;
	}


	public SheetAction getAction() {
		return action == null ? (action = new SheetAction(this)) : action;
	}


	public Workbook getBook() {
		return m_sheetView.getBook();
	}


	public WorkbookViewState getBookViewInfo() {
		return m_sheetView.getBookViewInfo();
	}


	public ObjectHitTester createEditBarController() {
		return new ObjectHitTester(getSSView().editBar);
	}


	public DrawingController createDrawingController() {
		return new DrawingController(this, getSSView().getDrawingView());
	}


	public ResourceCursorHolder createPivotRangeController() {
		return new ResourceCursorHolder(this, getSSView().getPivotRangeView());
	}


	public Sheet getSheet() {
		return m_sheetView.getSheet();
	}


	public SheetViewState getSheetViewInfo() {
		return m_sheetView.getSheetViewInfo();
	}


	/**
	 * stores the first and last index of a single contiguous block of selected sheets
	 */
	public void getSingleSheetSelection(int[] r) throws SheetException {
		// Fills r with the first and last index of the one run of selected sheets; for example,
		// selected sheets 1, 2 and 3 give r = {1, 3}. throwSXException(35) is called when no sheet
		// is selected or when the selection has a gap, such as sheets 1 and 3.
		int i = 0, N = getWorkbook().getSheetCount();
		WorkbookViewState bookView = getBookViewInfo();

		while (bookView.isSheetSelected(i) == false) {
			if (++i == N)
				throwSXException((short) 35);
		}

		int last;
		// Moves last forward while the next sheet is still selected; the loop after it checks that
		// no selected sheet follows the run.
		for (last = i; last + 1 < N && bookView.isSheetSelected(last + 1); last++) {}

		for (int j = last + 1; j < N; j++) {
			if (bookView.isSheetSelected(j))
				throwSXException((short) 35);
		}

		r[0] = i;
		r[1] = last;
	}


	public SheetView getSSView() {
		return m_sheetView;
	}


	public void init() {  
		doAppendValue = true;
	}


	public void invalidateEdit() {
		// Marks the edit fields stale and asks the view for a later GUI update; the refresh itself
		// happens in flushPendingRefresh.
		doAppendValue = true;
		m_sheetView.updateGUILater();
	}


	public boolean isEditing() {
		// True for cell edits and for matrix field edits alike; isEditingMatrixSection tells the
		// two apart.
		return activeField != null;
	}


	public boolean isEditingMatrixSection() {
		return isEditing() && (activeField == matrixFormulaField || activeField == matrixEditField);
	}


	public boolean isSelectedSheetProtected() {
		// True when at least one selected sheet is protected; unselected sheets are ignored.
		for (int i = 0; i < getWorkbook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i) && getWorkbook().getSheet(i).isProtected())
				return true;
		}
		return false;
	}


	public boolean isAllowedSheetAction(int wAction) {
		// Every selected sheet must allow the action; with no sheet selected the loop finds
		// nothing and the result is true.
		for (int i = 0; i < getWorkbook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i) && getWorkbook().getSheet(i).isAllowed(wAction) == false)
				return false;
		}
		return true;
	}


	@Override
	public boolean keyPressed(InputEvent event, int key) {
		// The base class gets the key first; only keys it leaves unhandled reach the grid logic.
		boolean ret = super.keyPressed(event, key);
		if (ret)
			return ret;
	
		// While a drawing textbox is being edited, the grid handles no keys.
		if (isEditTextbox())
			return false;
		
		// Painter of the active pane; Page Up and Page Down read its row list to find where the
		// cursor should land.
		GridPainter pw = m_sheetView.getPainter(m_sheetView.getActivePane(), 127);	
		boolean altDown = isAltDown();
		if (altDown == false) {
			WorkSheet ih = getWorkSheet();
			boolean isEmptySelection = getSheetViewInfo().getSelection().isEmptySelection();
			boolean hasAreas = getSheetViewInfo().getSelection().getAreaCount() > 0;
			boolean bShowSelection = getSheetViewInfo().isAllowSelections();
			boolean allowCellTextDlg = getSheetViewInfo().isAllowCellTextDlg();
			
			boolean controlDown = isControlDown();
			// Control and Shift change selection behaviour only when the selection has areas.
			// Together they mark Ctrl+Shift+Tab or Ctrl+Shift+Enter, which commits as an array
			// formula (the breaking flag) and skips auto fill and the move to the next cell.
			boolean hasControlKey = hasAreas && controlDown;
			boolean shiftDown = isShiftDown();
			boolean hasShiftKey = hasAreas && shiftDown;
			boolean scrolllock = isScrollLock();
			boolean hasControlAndShiftKeys = hasShiftKey & hasControlKey;
	
			// Unlike the has*Key flags, this checks the raw modifier state, whatever the selection
			// holds.
			boolean bNoModifiers = (! altDown) && (! controlDown) && (! shiftDown);
	
			try {
				switch (key) {
				case KeyEvent.VK_TAB:
					if (! controlDown) {
						ret = true;
						// If a listener cancels the edit during endEdit, the counter changes and
						// the cursor does not advance.
						int countBefore = this.editCancelCount;
						if (! hasControlAndShiftKeys)
							saveAutoFillState();
						// When tabs are not allowed, ret becomes false and the key is reported as
						// unhandled. The auto fill state was still saved, and doAutoFill still
						// runs afterwards.
						if (getSheetViewInfo().isAllowTabs()) {
							if (endEdit(true, hasControlAndShiftKeys) && ! hasControlAndShiftKeys && hasAreas
									&& bShowSelection && this.editCancelCount == countBefore)
								advanceInSelection(true, hasShiftKey);
						} else
							ret = false;
						if (! hasControlAndShiftKeys)
							doAutoFill();
					}
					break;

				case KeyEvent.VK_ENTER: {
					ret = true;
					// A pending cut or copy makes Enter paste; in that case nothing is committed
					// and the cursor does not move.
					if (getAction().canEditPaste()) {
						getAction().editPaste(true);
						break;
					}
					int countBefore = this.editCancelCount;
					if (! hasControlAndShiftKeys)
						saveAutoFillState();
					// Read before endEdit, because ending the edit clears activeField; a committed
					// matrix edit leaves the cursor where it is.
					boolean bWasEditingMatrix = isEditingMatrixSection();
					if (endEdit(true, hasControlAndShiftKeys) && ! hasControlAndShiftKeys && hasAreas && bShowSelection
							&& this.editCancelCount == countBefore && ! bWasEditingMatrix)
						advanceInSelection(false, hasShiftKey);
					if (! hasControlAndShiftKeys)
						doAutoFill();
					break;
				}

				case KeyEvent.VK_ESCAPE:
					// Escape first cancels a pending clipboard operation; only when there is none
					// does it drop the format paint and cancel any edit.
					if (bNoModifiers) {
						ret = true;
						if (getAction().isCutOrCopyMode()) {
							getAction().cancelClipboard();
							break;
						}
						cancelFormatPaint();
						if (activeField != null)
							endEdit(false, false);
					}
					break;

				case KeyEvent.VK_F2:
					if (bNoModifiers) {
						ret = true;
						// F2 starts an edit without a dialog unless the dialog is allowed and
						// either an edit is already running or the newly started edit holds text
						// with a line break; only then is the text edited in a dialog.
						if ((! isEditing() && ((! hasAreas && ! isEmptySelection && isCurSheetProtected())
								|| ! startCellEdit(false, true, false, 0, null)
								|| cellEditor.getActiveField().indexOf('\n') < 0)) || ! allowCellTextDlg)
							break;
						// multiline cell editing dialog
						do {
							// The dialog opens with the field's current text and selection.
							String sEdited = getAdapter().editText(
									SheetResources.getResources(getBook().getGroup(), getAdapter().getUILocale()).getString(1073741891),
									cellEditor.getActiveField().getText(), 6, 50,
									cellEditor.getActiveField().getSelectionStart(),
									cellEditor.getActiveField().getSelectionEnd());
							// Closing the dialog without a result cancels the whole edit;
							// otherwise the text goes into the field and a commit is attempted.
							if (sEdited == null) {
								cancelEdit();
								break;
							}
							cellEditor.getActiveField().setCheckedText(sEdited);
						} while (endEdit(true, false) == false);
					}
					break;

				case KeyEvent.VK_F3:
					if (bNoModifiers && getBookViewInfo().isAllowDesigner()) {
						ret = true;
						toggleDesigner(! isControlDown());
					}
					break;

				case KeyEvent.VK_F4:
					if (bNoModifiers) {
						ret = true;
						// F4 acts only inside a formula edit, where it rewrites the reference at
						// the caret.
						if (activeEditor != null && activeEditor.isFormulaEdit())
							toggleAbsoluteReference();
					}
					break;

				case KeyEvent.VK_F6:
					if (! hasControlKey) {
						ret = true;
						// With frozen panes, F6 only marks the key as handled.
						if (! getSheetViewInfo().isFrozenPanes()) {
							int oldActivePane = m_sheetView.getActivePane();
							int newActivePane = oldActivePane;
							// Steps through the pane order and skips hidden panes; with pane 0
							// active and panes 2 and 3 hidden, NEXT_PANE moves 2, 3, 1 and lands
							// on 1. If it comes back to the starting pane, nothing changes.
							do {
								newActivePane = hasShiftKey ? PREV_PANE[newActivePane] : NEXT_PANE[newActivePane];
							} while (newActivePane != oldActivePane && ! m_sheetView.isVisiblePane(newActivePane));
							if (newActivePane != oldActivePane)
								m_sheetView.setPaneAndShow(newActivePane, true);
						}
					}
					break;

				case KeyEvent.VK_F7:
				// F7 and F12 leave ret as the base class set it, which is false at this point.
				case KeyEvent.VK_F12:
					break;

				case KeyEvent.VK_F9:
					ret = true;
					// Recalculation runs only when the edit commits; Ctrl+Shift forces a full
					// recalculation first.
					if (endEdit(true, false)) {
						if (isControlDown() && isShiftDown())
							getWorkbook().forceRecalc();
						getWorkbook().recalc();
					}
					break;

				case KeyEvent.VK_DELETE:
					// Delete clears cells only outside an edit; the undo snapshot is taken before
					// editClear, so the clear can be undone.
					if (activeField == null && bNoModifiers) {
						ret = true;
						if (getSheetViewInfo().isAllowDelete() && hasAreas) {
							m_sheetView.showActiveCell();
							EditAction clearEdit = null;
							if (wantsUndoableEdit())
								clearEdit = EditAction.getRegionEdit(m_sheetView, 1073741924);
							editClear((short) 6, (short) 15);
							if (clearEdit != null)
								fireUndoableEdit(clearEdit);
						}
					}
					break;

				default: {
					// With Shift the move starts from the selection extent, which is the moving
					// corner; otherwise it starts from the active cell.
					CellPosition rcActi = new CellPosition(hasShiftKey
							? getSheetViewInfo().getSelection().extent
							: getSheetViewInfo().getSelection().getActiveCellConst());

					// keyboard navigation
					if (bShowSelection && ! isEditingMatrixSection() && (activeEditor == null || activeEditor.committing)) {
						ret = true;
						switch (key) {
						case KeyEvent.VK_PAGE_UP:
						case KeyEvent.VK_PAGE_DOWN: {
							// Without Control this scrolls a page (direction 3 up, 2 down). Unless
							// scroll lock is on, the cursor then moves to the row list's model
							// position; if the scroll did not move it, the cursor goes to the
							// first or last break row instead.
							if (! hasControlKey) {
								HeaderList rowList = pw.m_rowList;
								boolean pageUp = key == KeyEvent.VK_PAGE_UP;
								int nGetPos = rowList.getModelPos();
								scroll(! hasControlKey, pageUp ? 3 : 2, 0, true);
								if (! scrolllock) {
									int nRetPos = rowList.getModelPos();
									if (nGetPos == nRetPos)
										nRetPos = pageUp ? rowList.getModelPos() : rowList.getLastBreakIdx();
									if (hasControlKey) {
										moveActiveCell(rcActi.getRow(), nRetPos, hasShiftKey, false, false);
										break;
									}
									moveActiveCell(nRetPos, rcActi.getCol(), hasShiftKey, false, false);
								}
								break;
							}
							// Ctrl+Page Up and Ctrl+Page Down switch to the nearest sheet in that
							// direction whose hidden state is 0, and beep when there is none.
							int sheetNumber = getWorkSheet().getSheetNumber();
							int i = sheetNumber;
							if (key != KeyEvent.VK_PAGE_UP) {
								while (++i < getWorkbook().getSheetCount()) {
									if (getWorkbook().getSheet(i).getHiddenState() == 0) {
										sheetNumber = i;
										break;
									}
								}
							} else {
								while (--i >= 0) {
									if (getWorkbook().getSheet(i).getHiddenState() == 0) {
										sheetNumber = i;
										break;
									}
								}
							}
							if (sheetNumber != getWorkSheet().getSheetNumber()) {
								m_sheetView.setSheet(getWorkbook().getSheet(sheetNumber));
								break;
							}
							beep();
							break;
						}

						case KeyEvent.VK_END:
							// Ctrl+End goes to the bottom-right cell of the sheet's active range.
							// Plain End goes to the last used column of the current row, or to
							// column 0 when getLastColForRow returns a negative value. ret is then
							// reset to false.
							if (controlDown) {
								CellRange4 activeRng = ih.getActiveRange();
								moveActiveCell(activeRng.getRow2(), activeRng.getCol2(), hasShiftKey, false, true);
							} else {
								int nLastCol = ih.getLastColForRow(rcActi.getRow());
								moveActiveCell(rcActi.getRow(), nLastCol >= 0 ? nLastCol : 0, hasShiftKey, false, true);
							}
							ret = false;
							break;

						case KeyEvent.VK_HOME: {
							SheetViewState vi = getSheetViewInfo();
							// Home goes to the frozen column, or column 0 without frozen panes.
							// With Control it also goes to the frozen row, or row 0; without
							// Control it keeps the current row.
							moveActiveCell(hasControlKey
									? vi.isFrozenPanes() ? vi.getFrozenRow() : 0
									: rcActi.getRow(),
									vi.isFrozenPanes() ? vi.getFrozenCol() : 0,
									hasShiftKey, false, false);
							break;
						}

						case KeyEvent.VK_LEFT:
							if (! getSheetViewInfo().isAllowArrows()) {
								ret = false;
								break;
							}
							// With scroll lock the arrows scroll instead of moving; the second
							// argument is 1 for left and up and 0 for right and down.
							if (scrolllock) {
								scroll(false, 1, 0, true);
								break;
							}
							// Ctrl+arrow jumps to the data edge; getNextEdge takes 0 for left, 1
							// for right, 2 for up and 3 for down, and updates rcActi in place.
							if (hasControlKey) {
								((Sheet) ih).getNextEdge((short) 0, rcActi);
								moveActiveCell(rcActi.getRow(), rcActi.getCol(), hasShiftKey, false, false);
								break;
							}
							moveActiveCellBy(0, -1, hasShiftKey);
							break;

						case KeyEvent.VK_UP:
							if (! getSheetViewInfo().isAllowArrows()) {
								ret = false;
								break;
							}
							if (scrolllock) {
								scroll(true, 1, 0, true);
								break;
							}
							if (hasControlKey) {
								((Sheet) ih).getNextEdge((short) 2, rcActi);
								moveActiveCell(rcActi.getRow(), rcActi.getCol(), hasShiftKey, false, false);
								break;
							}
							moveActiveCellBy(-1, 0, hasShiftKey);
							break;

						case KeyEvent.VK_RIGHT:
							if (! getSheetViewInfo().isAllowArrows()) {
								ret = false;
								break;
							}
							if (scrolllock) {
								scroll(false, 0, 0, true);
								break;
							}
							if (hasControlKey) {
								((Sheet) ih).getNextEdge((short) 1, rcActi);
								moveActiveCell(rcActi.getRow(), rcActi.getCol(), hasShiftKey, false, false);
								break;
							}
							moveActiveCellBy(0, 1, hasShiftKey);
							break;

						case KeyEvent.VK_DOWN:
							if (! getSheetViewInfo().isAllowArrows()) {
								ret = false;
								break;
							}
							if (scrolllock) {
								scroll(true, 0, 0, true);
								break;
							}
							if (hasControlKey) {
								((Sheet) ih).getNextEdge((short) 3, rcActi);
								moveActiveCell(rcActi.getRow(), rcActi.getCol(), hasShiftKey, false, false);
								break;
							}
							moveActiveCellBy(1, 0, hasShiftKey);
							break;

						default:
							break;
						}
					}
					break;
				}
				}
			} catch (SheetException e) {
				// The SheetException is shown to the user; the key keeps whatever handled state
				// ret had reached.
				m_sheetView.showError(e);
			}
		} else if (key == KeyEvent.VK_ENTER) {
			// Alt+Enter inserts a line break into the field being edited; outside an edit the key
			// is only consumed.
			ret = true;
			if (isEditing())
				activeField.replaceSelection("\n");
		}

		return ret;
	}


	@Override
	public boolean keyTyped(InputEvent event, char key) {
		if (super.keyTyped(event, key))
			return true;
		
		if (isEditTextbox())
			return false;
		
		// Locale weight table used to decide whether a typed character counts as a letter or a
		// digit.
		CollationWeightTable t = CollationWeightTable.getWeightTable(getBook().getGroup());
		if (isEditing() && activeField == cellEditor.getActiveField()) {
			// When startCellEdit has appended a percent sign, typing '%' just before it moves the
			// caret past it instead of adding a second one; text "12%" with the caret at 2 puts
			// the caret at 3.
			if (cellEditor.getActiveField().isFocus() && cellEditor.selecting && key == '%') {
				int nTextPos = cellEditor.getActiveField().getSelectionStart();
				String szText = cellEditor.getActiveField().getText();
				if (nTextPos >= 0 && nTextPos == cellEditor.getActiveField().getSelectionEnd()
						&& nTextPos == szText.length() - 1 && szText.charAt(nTextPos) == '%') {
					cellEditor.getActiveField().setCaretPosition(nTextPos + 1);  
					return true;
				} 
			}
			// Printable characters, meaning code ' ' and above, replace the field's selection when
			// the adapter has focus.
			if (getAdapter().isFocus() && key >= ' ') {
				cellEditor.getActiveField().replaceSelection(String.valueOf(key));
				return true;
			} 
		} else if (isEditing() == false
				&& (isControlDown() == isAltDown()
						|| StringParser.isCellChar(key) && t.isLetterOrDigit(t.getParseWeight(key)) == false)
				&& (key == '\b' || StringParser.isCellChar(key))) {
			// The typed character becomes the initial text; backspace starts an empty edit, which
			// replaces the cell's content.
			String initialText = key != '\b' ? new Character(key).toString() : "";
			// resetSelection is true, so the old entry is not loaded; the caret is placed after
			// the initial text.
			if (startCellEdit(true, true, true, key, initialText) && getCellEditor().getActiveField() != null) {
				cellEditor.getActiveField().setCaretPosition(initialText.length());  
				return true;
			}
		}
		
		return false;
	}


	public boolean isEditTextbox() {
		// An edit info that is not a cell edit means a drawing textbox is being edited.
		return m_sheetView.getEditInfo() != null && m_sheetView.getEditInfo().isCellEdit() == false;
	}


	@Override
	public boolean mouseDown(InputEvent target, int x, int y) {
		if (super.mouseDown(target, x, y) == false && target instanceof MouseEventAware) {
			// A click on a matrix field first commits the current edit; the matrix field is
			// activated only when that commit succeeds.
			if (target == matrixFormulaField) {
				if (activeField != matrixFormulaField && endEdit(true, false))
					activateMatrixControl(matrixFormulaField);
			} else if (target == matrixEditField) {
				if (activeField != matrixEditField && endEdit(true, false))
					activateMatrixControl(matrixEditField);
			} else if (activeEditor == null) {
				// A click in any other field with no active editor ends a matrix edit and starts a
				// cell edit that loads the current entry.
				if (isEditingMatrixSection())
					endEdit(true, false);
				if (isEditing() == false)
					startCellEdit(false, false, false, 0, null);
			}
		}

		return true;
	}


	@Override
	protected boolean pickMouser2(MouseHandler[] mouser) {
		// Reset on every pick; it becomes true only when the range-move tool is chosen.
		rangeMoveSelected = false;
		boolean ret = scrollTool.hit();
		if (ret)
			mouser[0] = scrollTool;
		else if (!(ret = super.pickMouser2(mouser))) {
			int x = getAdapter().getMouseX(), y = getAdapter().getMouseY();
			// Grid tools are tried only when the view is active or its show-selections setting is
			// 1, and only for points inside a pane's clip rectangle.
			if (m_sheetView.isActive() || m_sheetView.getSheetViewInfo().getShowSelections() == 1) {
				int pane = m_sheetView.getPane(x, y);
				if (pane >= 0 && getPainter(pane, 127).clipRect.ptInRect(x, y)) {
					SheetView sv = (SheetView) getView();
					// The view registered as the book cache's current listener; if its controller
					// is editing a formula, clicks here can pick references for that formula.
					SheetView listenerView = (SheetView) getWorkbook().m_cache.getCurrentBookListener();
					SheetController listenerController = listenerView != null ? (SheetController) listenerView.getController() : null;

					if (getSheetViewInfo().isAllowSelections()) {
						ret = true;
						if (m_sheetView.isChartSheet())
							ret = false;
						else if (m_sheetView.showingSelections) {
							boolean allowResize = getSheetViewInfo().isAllowResize();
							// Resize and outline tools need resizing to be allowed plus the
							// matching sheet action; fill handle and range move need every
							// selected sheet to be unprotected.
							if (allowResize && isAllowedSheetAction(1073741824) && outlineToggleTool.hit())
								mouser[0] = outlineToggleTool;
							else if (allowResize && isAllowedSheetAction(8) && columnResizeTool.hit())
								mouser[0] = columnResizeTool;
							else if (allowResize && isAllowedSheetAction(16) && rowResizeTool.hit())
								mouser[0] = rowResizeTool;
							else if (! isSelectedSheetProtected() && fillHandleTool.hit())
								mouser[0] = fillHandleTool;
							else if (! isSelectedSheetProtected() && rangeMoveTool.hit()) {
								mouser[0] = rangeMoveTool;
								rangeMoveSelected = true;
							} else if (hyperlinkTool.hit())
								mouser[0] = hyperlinkTool;
							else if (selectMouseTool.hit())
								mouser[0] = selectMouseTool;
							else
								ret = false;
						} else if (listenerController != null && listenerView.isActive() && listenerController.activeEditor == listenerController.getCellEditor()
								&& listenerController.activeEditor.isFormulaEdit() && selectMouseTool.hit())
							// selecting a reference for a formula edited in another book
							mouser[0] = selectMouseTool;
						else
							ret = false;
					}

					// Header double-click is the fallback for any press inside a pane that nothing
					// else took, even when selections are not allowed.
					if (ret == false) {
						ret = true;
						if (headerDoubleClick.hit())
							mouser[0] = headerDoubleClick;
						else
							ret = false;				 
					}
				}
			}
		}

		return ret;
	}


	/**
	 * deregister controller listener
	 */
	public void removeControllerListener(EditHandler listener) {
		// Compacts the array in place, drops every occurrence of the listener and keeps the order
		// of the rest; the capacity does not shrink.
		int count = 0;
		for (int i = 0; i < controllerCount; i++)
			if (controllerListeners[i] != listener)
				controllerListeners[count++] = controllerListeners[i];

		controllerCount = count;
	}


	private void setCurCellEditUnlessMatrix(MouseEventAware f) {
		if (isEditingMatrixSection() == false)
			setCurCellEdit(f);
	}


	public void setCurCellEdit(MouseEventAware f) {
		// activeField changes only when the editor reports that its active field changed, and the
		// new field then gets focus.
		if (getCellEditor().changeActiveField(f)) {
			activeField = getCellEditor().getActiveField();
			focusEditControl();
		}
	}


	boolean startCellEdit(boolean resetSelection, boolean restoreFormula, boolean committingEnter, int keyCodeForCompositeEdit, String formulaText) {
		// Starting an edit ends any pending cut or copy first.
		getAction().cancelClipboard();

		// When the caller supplies text without resetSelection (the auto fill path), the whole
		// text is selected, so typing replaces the suggestion.
		boolean selectAllText = !resetSelection && formulaText != null;

		// An edit already running is kept, and the method returns true.
		if (activeEditor == null) {
			// Locked cells, or an empty selection on a protected sheet, refuse the edit; the error
			// is shown only when the view allows that message.
			if (isCurCellLocked() || m_sheetView.getSelection().isEmptySelection() && isCurSheetProtected()) {
				if (!showingLockedError) {
					showingLockedError = true;
					if (getSheetViewInfo().isAllowLockedCellsErrMsg())
						m_sheetView.showError(new ProtectionErrorTypes(ProtectionErrorTypes.eLockedCells));
					showingLockedError = false;
				}
				return false;
			}
			if (m_sheetView.isChartSheet() || !m_sheetView.getSelection().isShowableSelection())
				return false;

			MouseEventAware firstField = null;
			getCellEditor().committing = committingEnter;

			// An edit is possible when there is an edit bar field or in-cell editing is allowed;
			// otherwise firstField stays null and the method beeps.
			if (cellEditor.mainTextField != null || getSheetViewInfo().checkAllowInCellEditing()) {
				m_sheetView.showActiveCell();
				cellEditor.reset(getWorkSheet().getBook().getDefaultFont());

				if (formulaText == null && !resetSelection) {
					try {
						// An array formula's entry is stored in braces; "{=A1}" becomes "=A1". A
						// SheetException leaves formulaText null.
						formulaText = m_sheetView.getActiveCellRange().getEntry();
						// strip the braces of an array formula
						if (getWorkSheet().isArrayFormula(m_sheetView.getActiveRow(), m_sheetView.getActiveCol()))
							formulaText = formulaText.substring(1, formulaText.length() - 1);
					} catch (SheetException ex) {}
				}

				SheetCell sc = getWorkSheet().getCell(m_sheetView.getActiveRow(), m_sheetView.getActiveCol());
				CellFormat format = sc == null
						? getWorkSheet().getTmpFormat(m_sheetView.getActiveRow(), m_sheetView.getActiveCol(), 1)
						: sc.getFormat();

				byte fillIndex = 1;
				// typing a number into a cell of value format type 5 appends a percent sign
				if (resetSelection && format.getValueFormat().getType() == 5) {
					boolean bAppendPercent = true;
					if (formulaText != null) {
						CollationWeightTable t = getBook().getGroup().getWeightTable();
						int nPos = formulaText.length();
						while (bAppendPercent && nPos-- > 0) {
							short weight = t.getParseWeight(formulaText.charAt(nPos));
							bAppendPercent = t.isDigit(weight) || weight == '-';
						}
						if (bAppendPercent)
							formulaText = formulaText + "%";
					} else
						formulaText = "%";
				}

				// The editor is styled from the cell format only when there is text to show.
				if (formulaText != null) {
					cellEditor.setText(formulaText);

					if (format != null) {
						cellEditor.setFont(format.getFont());
						// Rich text runs are copied for a normal edit; when typing replaces the
						// content, only the first run's font is kept.
						if (sc != null && sc.getTextRuns() != null) {
							if (resetSelection)
								cellEditor.setFont(sc.getTextRuns().getFont(0));
							else {
								FontRuns r = new FontRuns();
								r.copy(sc.getTextRuns());
								cellEditor.setRuns(r);
							}
						}

						cellEditor.setWordWrap(format.m_bWrap);
						// Alignment 0 maps to 3 for numeric cells and 1 otherwise; 4 and 6 map to
						// 2 and 5 maps to 3. Any other value leaves the editor's alignment
						// unchanged.
						switch (format.getHorizontalAlignment()) {
						case 0:
							if (sc == null)
								cellEditor.setHorizontalAlignment(1);
							else if (sc.isNumber())
								cellEditor.setHorizontalAlignment(3);
							else if (sc.isText())
								cellEditor.setHorizontalAlignment(1);
							else
								cellEditor.setHorizontalAlignment(1);
							break;
						case 1:
							cellEditor.setHorizontalAlignment(1);
							break;
						case 2:
							cellEditor.setHorizontalAlignment(2);
							break;
						case 3:
							cellEditor.setHorizontalAlignment(3);
							break;
						case 4:
							cellEditor.setHorizontalAlignment(2);
							break;
						case 5:
							cellEditor.setHorizontalAlignment(3);
							break;
						case 6:
							cellEditor.setHorizontalAlignment(2);
							break;
						default:
							break;
						}

						switch (format.m_eVAlignment) {
						case 1:
							cellEditor.setVerticalAlignment(1);
							break;
						case 2:
							cellEditor.setVerticalAlignment(2);
							break;
						default:
							cellEditor.setVerticalAlignment(0);
							break;
						}

						// The fill colour index defaults to 1 and takes the foreground colour only
						// when a fill pattern is set; addCellTextArea receives it.
						if (format.m_nFillPattern != 0)
							fillIndex = format.m_nFGColor.getIndex();
					}
				}

				// formulas may not be entered when the sheet does not allow them
				if (getSheetViewInfo().isAllowFormulas() || (sc == null || !sc.isFormula()) && keyCodeForCompositeEdit != '=') {
					// A listener whose startEdit returns true, or a cancel that happens during
					// notification, stops the start, and false is returned.
					int countBefore = editCancelCount;
					if (notifyStartEdit(cellEditor.getCharBuffer()) || countBefore != editCancelCount)
						return false;
					addCellTextArea(fillIndex);
					// The main field is chosen first; the in-cell text area is used when there is
					// no main field, or when restoreFormula is set and the area exists.
					if ((firstField = cellEditor.mainTextField) == null || restoreFormula && cellEditor.getInCellTextArea() != null)
						firstField = cellEditor.getInCellTextArea();
				}
			}

			if (firstField != null) {
				// Saves the selection, the selected sheets and the sheet number; finishEdit
				// compares against and restores these at commit.
				cellEditor.getSelectionState().selection.silentCopy(getSheetViewInfo().getSelection(), getBook().getNullCopyInfo());
				cellEditor.getSelectionState().sheetsSelected = getBookViewInfo().getSheetsSelected(); 
				cellEditor.getSelectionState().sheetNumber = getWorkSheet().getSheetNumber();
				// activeEditor is set only here; all earlier steps are setup and leave the
				// controller not editing.
				m_sheetView.setEditInfo(activeEditor = cellEditor);
				cellEditor.setActive(true);
				// Resets the start of the recorded inserted-reference span, so reference inserts
				// and F4 begin fresh.
				cellEditor.cursorPos = -1;
				layoutTextEditor();
				setCurCellEdit(firstField);
				if (selectAllText)
					cellEditor.selectRange(0, cellEditor.getCharBuffer().getLength());
				activeField = activeEditor.getActiveField();
				firstField.requestFocus();
			} else
				beep();

			m_sheetView.invalidateSelection();
		}

		return activeEditor != null;
	}


	private void activateMatrixControl(EditableWindow f) {
		// A matrix field becomes active without a cell editor, with its own selection snapshot; a
		// field that is not editable is ignored.
		if (f.isEditable()) {
			getAction().cancelClipboard();
			matrixSelectionState.selection.silentCopy(getSheetViewInfo().getSelection(), getBook().getNullCopyInfo());
			matrixSelectionState.sheetsSelected = getBookViewInfo().getSheetsSelected();
			matrixSelectionState.sheetNumber = getWorkSheet().getSheetNumber();
			this.activeField = f;
			f.requestFocus();
			m_sheetView.invalidateSelection();
		}
	}


	@Override
	public void textValueChanged(MouseEventAware f) {}


	boolean notifyStartEdit(MutableText script) {	
		// Listeners are asked in registration order, and the first one that returns true stops the
		// edit from starting.
		for (int i = 0; i < controllerCount; i++) {
			if (controllerListeners[i].startEdit(script, false))
				return true;
		}
		return false;
	}


	boolean hasEndListener(MutableText script) {	
		// The first listener whose endEdit returns true takes over the commit, and commitCellEdit
		// then writes nothing.
		for (int i = 0; i < controllerCount; i++) {
			if (controllerListeners[i].endEdit(script, false))
				return true;
		}
		return false;
	}


	void fireHyperlinkClicked(String url, int hotSpotIndex) {
		// Listeners are asked newest first, and the first that returns true handles the click.
		for (int i = controllerCount - 1; i >= 0; i--) {
			if (controllerListeners[i].hyperlinkClicked(url, hotSpotIndex))
				return;
		}
	}


	void showMessage(String msg) {
		getView().showError(msg);
	}


	/**
	 * copies source into dest, doubling every quote character
	 */
	private void escapeQuotes(StringParser parser, MutableText dest, MutableText source) {
		// Quote detection uses parser weights rather than raw characters; for example the text He
		// said "hi" becomes He said ""hi"".
		dest.clear();
		parser.init(source);
		int i = 0;
		while (parser.getNrCharsLeft() > 0) {
			if (parser.getNextWeight() == '"')
				dest.append(source.charAt(i));
			dest.append(source.charAt(i++));
		}
	}


	/**
	 * inserts a reference to the current selection into the formula being edited
	 */
	boolean insertSelectionIntoFormula() {
		// Returns true when a reference was inserted, or when a matrix field stays active.
		boolean ok = false;
		// Does nothing while finishEdit is putting the edit sheet back.
		if (activeEditor != null && !activeEditor.getSelectionState().syncing) {
			if (activeEditor.isFormulaEdit()) {
				String selection = null;
				SelectionModel smodel = getSheetViewInfo().getSelection();
				int areaCnt = smodel.getAreaCount();
				if (areaCnt == 1) {
					CellArea caTopLeft = smodel.getAreaConst(0);
					Sheet sh = smodel.getSheetCount() == 0 ? (Sheet) getWorkSheet() : smodel.getSheet(0);
					int rowStart = caTopLeft.getRow1();
					int rowEnd = caTopLeft.getRow2();
					int colStart = caTopLeft.getCol1();
					int colEnd = caTopLeft.getCol2();
					PivotRangeImpl nm = null;
					// A single selected cell inside a pivot range is inserted as a function call
					// with pivot intersection arguments rather than as a plain cell reference.
					if (sh.getPivotRangeCount() > 0 && rowStart == rowEnd && colStart == colEnd)
						nm = sh.getPivotRange(caTopLeft);

					if (nm != null) {
						SharedContext g = getBook().getGroup();
						if (PVT_INTERSECT_FUNCTIONNAME == null)
							PVT_INTERSECT_FUNCTIONNAME = getWorkbook().getCalcEngine().getFunctionName(g.getBasicLocaleInfo().m_lcidUI, (short) 358);
						if (PVT_DATE_FUNCTIONNAME == null)
							PVT_DATE_FUNCTIONNAME = getWorkbook().getCalcEngine().getFunctionName(g.getBasicLocaleInfo().m_lcidUI, (short) 65);
						if (PVT_TIME_FUNCTIONNAME == null)
							PVT_TIME_FUNCTIONNAME = getWorkbook().getCalcEngine().getFunctionName(g.getBasicLocaleInfo().m_lcidUI, (short) 66);

						PivotCacheView nameSource = nm.getBuilderNameSource();
						nameSource.init(rowStart, colEnd);
						MutableText intersectionName = nameSource.getSummaryName();
						int namecnt = nameSource.getNameCount();

						StringParser z = g.getStringParser();
						if (intersectionName != null && PVT_INTERSECT_FUNCTIONNAME != null
								&& PVT_DATE_FUNCTIONNAME != null && PVT_TIME_FUNCTIONNAME != null) {
							// With a bad reference or more than 14 field names, an error value
							// token (code 4) is inserted in place of the call.
							if (!nameSource.isBadRef() && namecnt <= 14) {
								String fn = PVT_INTERSECT_FUNCTIONNAME + '(';

								MutableText idSub = new MutableText();
								CellRange2 pivotArea = nm.getBounds();
								// The pivot's top-left cell is referenced with all absolute flags;
								// it is sheet-qualified when the edit sheet differs, and prefixed
								// with "[Book]" when the workbook differs, built by inserting ']',
								// the name and '[' at index 0 in that order.
								if (activeEditor.getSheetView().getBook().getSheet(activeEditor.getSelectionState().sheetNumber) == getWorkSheet())
									CopyUtil.formatArea(pivotArea.getRow1(), pivotArea.getCol1(), pivotArea.getRow1(),
											pivotArea.getCol1(), true, true, true, true, false, idSub);
								else {
									CopyUtil.formatArea(getWorkSheet(), pivotArea.getRow1(), pivotArea.getCol1(),
											pivotArea.getRow1(), pivotArea.getCol1(), true, true, true, true, false, idSub);
									if (activeEditor.getSheetView().getBook() != getWorkbook()) {
										idSub.insert(']', 0);
										idSub.insert(getWorkbook().getName(), 0);
										idSub.insert('[', 0);
									}
								}

								MutableText special = new MutableText();
								escapeQuotes(z, special, intersectionName);
								// At this point fn looks like NAME("summary", ref; each field adds
								// ,"field", followed by its item value.
								fn = fn + '"' + special.toString() + "\", " + idSub.toString();

								for (int i = 0; i < namecnt; i++) {
									escapeQuotes(z, idSub, nameSource.getFieldName(i));
									fn = fn + ",\"" + idSub.toString() + "\",";

									CellValue cv = nameSource.getItemValue(i);
									// An empty item leaves the field's trailing comma with no
									// value after it.
									if (cv == null || cv.isEmpty())
										continue;

									if (cv.isText()) {
										special.clear();
										cv.getText(idSub, g);
										escapeQuotes(z, special, idSub);
										fn = fn + "\"" + special.toString() + '"';
									} else if (!cv.isLogical() && !cv.isError() && (!cv.isNumber() || nameSource.isDateTime(i))) {
										ExcelDateTime edt = new ExcelDateTime(cv.m_nNumber);
										edt.numberToDateTime(0);

										if (cv.m_nNumber >= 1.0) {
											String prefix = fn + PVT_DATE_FUNCTIONNAME + '(';
											idSub.clear();
											g.append(edt.m_nYear, idSub, g.getBasicLocaleInfo().m_ctDecimalSeparator);
											idSub.append(',');
											g.append(edt.m_nMonth, idSub, g.getBasicLocaleInfo().m_ctDecimalSeparator);
											idSub.append(',');
											g.append(edt.m_nDay, idSub, g.getBasicLocaleInfo().m_ctDecimalSeparator);
											fn = prefix + idSub.toString() + ')';

											if (Math.IEEEremainder(cv.m_nNumber, 1.0) != 0.0)
												fn = fn + '+';
										}

										if (Math.IEEEremainder(cv.m_nNumber, 1.0) != 0.0) {
											String prefix = fn + PVT_TIME_FUNCTIONNAME + '(';
											idSub.clear();
											g.append(edt.m_nHour, idSub, g.getBasicLocaleInfo().m_ctDecimalSeparator);
											idSub.append(',');
											g.append(edt.m_nMinute, idSub, g.getBasicLocaleInfo().m_ctDecimalSeparator);
											idSub.append(',');
											g.append(edt.m_nSecond, idSub, g.getBasicLocaleInfo().m_ctDecimalSeparator);
											fn = prefix + idSub.toString() + ')';
										}
									} else {
										idSub.clear();
										// Logical, error and plain number values are written in
										// the locale's value format.
										cv.appendValue(idSub, g, g.getBasicLocaleInfo());
										fn = fn + idSub;
									}
								}

								selection = fn + ')';
							} else
								selection = CellValue.getValueErrorToken((short) 4, g, g.getUILocale()).toString();
						}
						// The parser taken from the group on entry to the pivot branch is handed
						// back here.
						g.release(z);
					}
				}

				if (selection == null) {
					String prefix = null;
					if (areaCnt > 0) {
						CellArea caTopLeft = smodel.getAreaConst(0);
						caTopLeft.getRow1();
						caTopLeft.getCol1();
					}

					if (prefix == null && areaCnt == 1) {
						CellArea caTopLeft = smodel.getAreaConst(0);
						int rowStart = caTopLeft.getRow1();
						int colStart = caTopLeft.getCol1();
						SheetCell sc = getWorkSheet().getCell(rowStart, colStart);
						// a selection that is exactly one merged cell is referenced by its top left cell
						if (sc != null && sc.m_format.m_bMergeCells
								&& getWorkSheet().getMergedCell(rowStart, colStart).equals(caTopLeft)) {
							textBuffer.clear();
							CopyUtil.formatRCNr(rowStart, colStart, false, false, textBuffer);
							selection = textBuffer.toString();
						}
					}

					if (selection == null) {
						// Every selected area is written as reference text, in the basic locale
						// format.
						CellRegion.areasToText(smodel.getAreas(), textBuffer, false, false, null, getBook().getGroup().getBasicLocaleInfo(), prefix);
						selection = textBuffer.toString();
					}
				}

				int insertionLength = selection.length();
				int nStart = activeEditor.getActiveField().getSelectionStart();
				int nEnd = activeEditor.getActiveField().getSelectionEnd();

				// Insertion never starts before index 1, so the first character stays in place; a
				// caret at 0 becomes a selection starting at 1.
				if (nStart < 1) { 
					if (nEnd < 1)
						nEnd = 1;
					MouseEventAware field = activeEditor.getActiveField();
					nStart = 1;
					field.select(1, nEnd);
				}

				// replace the reference inserted last time
				if (nStart == nEnd && nStart == activeEditor.selectionEnd)
					activeEditor.getActiveField().select(activeEditor.cursorPos, activeEditor.selectionEnd);

				String nm = null;
				// Another workbook's cells are prefixed with "[Name]", which adds the name's
				// length plus 2 to the inserted length.
				if (activeEditor.getSheetView().getBook() != getWorkbook()) {
					nm = getWorkbook().getName();
					insertionLength += nm.length() + 2;
					activeEditor.getActiveField().replaceSelection("[" + nm + "]");
				}

				// A sheet prefix such as "S1!" or "S1:S3!" is added when the book, sheet or
				// selected sheets differ from the edit start; a non-contiguous sheet selection
				// throws inside getSingleSheetSelection and the prefix is skipped.
				if (nm != null || getWorkSheet().getSheetNumber() != getCellEditor().getSelectionState().sheetNumber
						|| !equals(getBookViewInfo().getSheetsSelected(), cellEditor.getSelectionState().sheetsSelected)) {
					int[] r = new int[2];
					try {
						getSingleSheetSelection(r);
						String name = getWorkbook().getSheet(r[0]).getName();
						insertionLength += name.length() + 1;
						activeEditor.getActiveField().replaceSelection(name);

						if (r[1] != r[0]) {
							String lastName = getWorkbook().getSheet(r[1]).getName();
							insertionLength += lastName.length() + 1;
							activeEditor.getActiveField().replaceSelection(":" + lastName);
						}

						activeEditor.getActiveField().replaceSelection("!");
					} catch (SheetException e) {}
				}

				activeEditor.getActiveField().replaceSelection(selection);
				activeEditor.syncFromActiveField();
				int nNewPos = activeEditor.getActiveField().getSelectionEnd();
				// cursorPos to selectionEnd records the whole span inserted, prefixes included, so
				// the next pick replaces it and F4 can find it. For "[B]S1!A1" ending at 12,
				// insertionLength is 2+3+3=8, so cursorPos is 4.
				activeEditor.cursorPos = nNewPos - insertionLength;
				activeEditor.selectionEnd = nNewPos;
				ok = true;
			} else {
				// picking another cell while no formula is typed commits the edit
				SelectionModel sv = getSheetViewInfo().getSelection().clone(getSheetViewInfo());
				// The new selection is cloned before endEdit, because finishEdit restores the
				// selection from the edit start; it is applied again afterwards, so the click
				// still moves the cursor.
				if (endEdit(true, false))
					getSheetViewInfo().setActiveCol(getSheetViewInfo().getActivePane(), sv);
			}
		}

		if (isEditingMatrixSection()) {
			SelectionModel sv = getSheetViewInfo().getSelection().clone(getSheetViewInfo());
			boolean[] sb = getBookViewInfo().getSheetsSelected();
			int sn1 = getWorkSheet().getSheetNumber();

			// While a matrix field is active, endEdit returns false and ok becomes true; if the
			// edit did end, the sheets, sheet and selection saved above are put back.
			ok = endEdit(true, false) == false;
			if (ok == false) {
				getBookViewInfo().setSheetsSelected(sb);
				m_sheetView.setSheet(getWorkbook().getSheet(sn1));
				getSheetViewInfo().setActiveCol(getSheetViewInfo().getActivePane(), sv);
			}
		} else
			endEditTextbox(true);

		return ok;
	}


	/**
	 * applies the pending format paint source to the selection
	 */
	void pasteFormatPaint(boolean confirm) throws ProtectionErrorTypes, AbortException, SheetEditException, ControllerException, PasteError, SheetException {
		// The pending range is taken and cleared before any check, so a failed paste does not
		// leave a format paint pending.
		if (this.formatPaintRange != null) {
			CellRange2 source = this.formatPaintRange;
			this.formatPaintRange = null;
			SelectionModel selection = getSheetViewInfo().getSelection();
			if (selection.getAreaCount() != 1)
				throw new PasteError(PasteError.eOnlyOneArea);

			CellRange2 target = new CellRange2(selection.getAreaConst(0));
			// A target that overlaps the source is refused with a message and an AbortException.
			if (new CellRange2().intersect(target, source)) {
				showMessage(SheetResources.getResources(getBook().getGroup(), getAdapter().getUILocale()).getString(1073741892));
				throw new AbortException();
			}

			SheetAction action = getAction();
			// The count spans every selected sheet; for example 2 sheets times 10 rows times 10
			// columns gives 200.
			int cellCount = m_sheetView.getSelectedSheetCount() * target.getNrRows() * target.getNrCols();
			action.checkLocked(target.getRow1(), target.getCol1(), target.getRow2(), target.getCol2(), (short) 45);
			action.checkAllowedSheetAction(4);
			// At 100 or more cells with confirm set, filled cells are counted across the selected
			// sheets. More than 100 cells that would be created asks for confirmation, and an
			// answer of 2 returns without copying.
			if (cellCount >= 100 && confirm) {
				int existingCount = 0;
				action.start();
				while (action.getNext()) {
					Sheet sheet = (Sheet) action.getSheet();
					FilledCellIterator it = new FilledCellIterator(sheet, target);
					if (it.getFirst()) {
						do {
							existingCount++;
						} while (it.getNext());
					}
				}
				if (cellCount - existingCount > 100) {
					SheetResources resources = SheetResources.getResources(getBook().getGroup(), getAdapter().getUILocale());
					if (m_sheetView.messageBox(resources.formatString(1073741893, Integer.toString(cellCount - existingCount)),
							resources.getString(1073741894), (short) 3) == 2)
						return;
				}
			}

			EditAction edit = null;
			// The undo snapshot is taken before copyRange and fired only after the copy succeeded.
			if (wantsUndoableEdit())
				edit = EditAction.getRegionEdit(m_sheetView, 1073741925);
			action.copyRange(target, source, (short) 0, false, (short) 4);
			if (edit != null)
				fireUndoableEdit(edit);
		}
	}


	MouseEventAware getMainTextField() {
		return getCellEditor().mainTextField;
	}


	void setActiveEditControl(MouseEventAware f) {
		MouseEventAware f0 = getMainTextField();
		// Moves listener registration from the old main field to the new one; any running edit is
		// cancelled before the field is replaced.
		if (f0 != f) {
			if (f0 != null)
				f0.removeListener(this);

			if (f == null)
				getAdapter().removeListeners(f0);
			else {
				getAdapter().addListeners(f);
				f.addListener(this);
			}

			endEdit(false, false);
			cellEditor.mainTextField = f;
		}
	}


	void setMatrixFormulaField(EditableWindow f) {
		this.matrixFormulaField = f;
		this.matrixFormulaField.addListener(this);
		getAdapter().addListeners(f);

		// Both matrix fields share one selection snapshot, created by whichever setter runs first.
		if (matrixSelectionState == null)
			matrixSelectionState = new SelectionState();
	}


	void setMatrixEditField(EditableWindow f) {
		this.matrixEditField = f;
		this.matrixEditField.addListener(this);
		getAdapter().addListeners(f);

		if (matrixSelectionState == null)
			matrixSelectionState = new SelectionState();
	}


	CellEditor getCellEditor() {
		if (cellEditor == null)
			cellEditor = new CellEditor(this);

		return cellEditor;
	}


	void saveAutoFillState() {
		// Records, before a move, whether the edit was in committing mode, whether the main field
		// was active, and whether auto fill applies; auto fill needs an edit in progress at this
		// moment.
		m_committingFromEnterKey = getCellEditor().committing;
		m_committingFromAutoFillContext = getCellEditor().isMainFieldActive();
		m_autoFillCommit = getSheetViewInfo().isAllowAutoFill() && isEditing();
		m_appendPosition.copy(getSheetViewInfo().getSelection().getActiveCellConst());
	}


	/**
	 * continues editing with the next auto fill value after moving one cell down or right
	 */
	void doAutoFill() throws SheetException {
		// Only a step of exactly one row down or one column right triggers it. From (4,2) to (5,2)
		// the delta is (1,0), and findListMatch gets row 4 and column 0; the matching item then
		// starts a new edit with that text selected.
		if (m_autoFillCommit) {
			CellPosition selectionDelta = new CellPosition(getSheetViewInfo().getSelection().getActiveCellConst());
			selectionDelta.subtract(m_appendPosition);
			if (selectionDelta.getRow() == 1 && selectionDelta.getCol() == 0
					|| selectionDelta.getCol() == 1 && selectionDelta.getRow() == 0) {
				DelimitedItems[] ai = new DelimitedItems[1];
				int[] aBaseId = new int[1];
				if (getWorkbook().getAutoFiller().findListMatch(getWorkSheet(),
						m_appendPosition.getRow(), m_appendPosition.getCol(),
						ai, aBaseId, null,
						selectionDelta.getRow() == 0 ? 0 : m_appendPosition.getRow(),
						selectionDelta.getCol() == 0 ? 0 : m_appendPosition.getCol())) {
					String s = ai[0].getItem(aBaseId[0]);
					startCellEdit(false, ! m_committingFromAutoFillContext, m_committingFromEnterKey, 0, s);
				}
			}
		}
	}


	void refreshEditFields() {
		// The fields show the active cell only outside an edit, so typed text is never
		// overwritten.
		if (activeField == null) {
			refreshMainTextField();
			clearMatrixFields();
		}
	}


	private void refreshMainTextField() {
		if (cellEditor != null && cellEditor.mainTextField != null) {
			// Text is replaced only when it differs and the caret goes to its end; a
			// SheetException leaves the old text.
			assert activeEditor == null;
			try {
				textBuffer.init(m_sheetView.getActiveCellRange().getEntry());
				if (textBuffer.equals(cellEditor.mainTextField.getText()) == false) {
					cellEditor.mainTextField.setCheckedText(textBuffer.toString());
					cellEditor.mainTextField.select(textBuffer.getLength(), textBuffer.getLength());
				}
			} catch (SheetException e) {}
		}
	}


	private void clearMatrixFields() {
		// The fields are cleared only when both have been set.
		if (matrixFormulaField != null && matrixEditField != null) {
			matrixFormulaField.setCheckedText(""); 
			matrixEditField.setCheckedText(""); 
		}
	}


	void flushPendingRefresh() {
		// Refreshes at most once per invalidation; the flag is cleared after the refresh.
		if (doAppendValue) {
			refreshEditFields();
			doAppendValue = false;
		}
	}


	void advanceInSelection(boolean byRow, boolean backwards) {
		getSheetViewInfo().getSelection().advanceActiveCell(byRow, backwards);
		m_sheetView.showActiveCell();
	}


	/**
	 * rewrites the reference at the cursor of the formula being edited
	 */
	private void toggleAbsoluteReference() { 
		// When the caret sits at the end of the last inserted reference, that whole reference is
		// selected first and becomes the text that is rewritten.
		int nStart = activeEditor.getActiveField().getSelectionStart();
		int nEnd = activeEditor.getActiveField().getSelectionEnd();
		if (nStart == nEnd && nStart == activeEditor.selectionEnd)
			activeEditor.getActiveField().select(nStart = activeEditor.cursorPos, nEnd = activeEditor.selectionEnd);
	
		StringParser z = new StringParser(getAdapter().getGroup());
		z.init(activeEditor.getCharBuffer().m_chars, nStart, nEnd);
		// skip a sheet name prefix
		for (int i = z.m_nLength; --i > z.m_nNext;) {
			if (z.m_chars[i] == '!') {
				z.m_nNext = i + 1;
				break;
			}
		}
    	
		CellRangeRef crr = new CellRangeRef();
		// The selection must parse fully as a cell or area reference; otherwise the method beeps.
		if (crr.cvtArea(z, true) && z.atEnd()) {
			MutableText sb = new MutableText();
			int i = 0;
			boolean rowAbs = false, colAbs = false;
			while (true) {
				int row = crr.rows[i];
				int col = crr.cols[i];
				// Flag 1 sets both row and column absolute, 2 rows only and 3 columns only; the
				// negated values are passed to formatRCNr, and an area's two corners are joined
				// with ':'.
				switch (crr.flags[i]) {
				case 1:
					colAbs = true;
					rowAbs = true;
					break;
				case 2:
					rowAbs = true;
					break;
				case 3:
					colAbs = true;
					break;
				default:
					break;
				}
				sb.append(getWorkbook().formatRCNr(row, col, !rowAbs, !colAbs));

				i++;
				if (i == (crr.isArea ? 2 : 1)) {
					activeEditor.getActiveField().replaceSelection(sb.toString());
					activeEditor.syncFromActiveField();
					int nNewEnd = activeEditor.getActiveField().getSelectionEnd();
					// Records the rewritten span in the same way as a reference insert, so
					// pressing F4 again acts on the new text.
					activeEditor.cursorPos = nNewEnd - sb.getLength();
					activeEditor.selectionEnd = nNewEnd;
					return;
				}
				sb.append(':');
			}
		}
		beep();
	}


	public static void beep() {
		// Plays the platform beep through the AWT Toolkit.
		Toolkit.getDefaultToolkit().beep();
	}


	void toggleDesigner(boolean set) {}


	void moveActiveCell(int row, int col, boolean extend, boolean scrolledOnly, boolean border) {	
		SheetViewState vi = getSheetViewInfo();
		// The target decides the pane; the corner used is the extent when extending and the anchor
		// otherwise.
		int pane = vi.pickActivePane(row, col);
		CellPosition corner = extend ? vi.getSelection().extent : vi.getSelection().anchor;
		GridPainter painter = getPainter(pane, 35);

		// With border set, the target is first resolved to visible rows and columns relative to
		// the corner.
		if (border) {
			row = painter.m_rowList.findVisibleForward(corner.getRow(), row);
			col = painter.m_colList.findVisibleForward(corner.getCol(), col);
		}

		// Scrolls up or left when the target lies before the top row or left column.
		if (row < m_sheetView.getTopRow())
			m_sheetView.setTopRow(row);
		if (col < m_sheetView.getLeftCol())
			m_sheetView.setLeftCol(col);  

		int nNewRow = painter.m_rowList.findVisibleForward(corner.getRow(), row);
		int nNewCol = painter.m_colList.findVisibleForward(corner.getCol(), col);

		// If setSelectionRange returns false, the cursor advances inside the selection instead, by
		// column when the column changed and backwards when the target is above or to the left of
		// the corner.
		if (extend)
			extendSelectionTo(nNewRow, nNewCol, scrolledOnly);
		else if (!m_sheetView.setSelectionRange(nNewRow, nNewCol, nNewRow, nNewCol, nNewRow, nNewCol, nNewRow, nNewCol, scrolledOnly)) 
			advanceInSelection(nNewCol != corner.col, nNewRow < corner.row || nNewCol < corner.col);		
	}


	void extendSelectionTo(int row, int col, boolean forAnchor) {
		// With forAnchor set, pane -1 is passed, so the selection is extended without scrolling to
		// the cell.
		extendSelectionInPane(row, col, forAnchor ? -1 : m_sheetView.getActivePane());
	}


	void extendSelectionInPane(int row, int col, int pane) {
		SelectionModel sm = getSheetViewInfo().getSelection();
		boolean rowDiff = sm.getExtentRow() != row;
		boolean colDiff = sm.getExtentCol() != col;
		// Nothing happens when the extent is already at (row, col); otherwise only the coordinate
		// that changed is scrolled into view, and the active cell's coordinate is used on the
		// other axis.
		if (rowDiff | colDiff) {
			sm.extend(row, col);
			if (pane >= 0)
				m_sheetView.showCell(pane, rowDiff ? row : sm.getActiveRow(), colDiff ? col : sm.getActiveCol());
			m_sheetView.invalidateSelection();
		}    
	}


	void moveActiveCellBy(int vStep, int hStep, boolean shiftDown) throws SheetException {
		saveAutoFillState();
		CellPosition p = shiftDown ? getSheetViewInfo().getSelection().extent : getSheetViewInfo().getSelection().anchor;
		int row = p.getRow() + vStep;
		int col = p.getCol() + hStep;

		Sheet sheet = getSheet();
		CellRange2 mergedCell = sheet.getMergedCell(p.getRow(), p.getCol());
		// Merged areas are compared by reference; from B2 inside merged B2:C2, a step right lands
		// on D2. The loop stops once row leaves 0..1073741823 or column leaves 0..32767.
		if (mergedCell != null) {
			// step over the rest of the merged area
			while (sheet.getMergedCell(row, col) == mergedCell) {
				row += vStep;                               
				col += hStep;               
				if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
					break;      
			}                   
		}

		moveActiveCell(row, col, shiftDown, false, false);
		// Auto fill state is saved at the start and applied after the move, so arrow keys can
		// continue a list entry.
		doAutoFill();
	}


	public boolean isCurSheetProtected() {
		for (int i = 0; i < getWorkbook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i) && getWorkbook().getSheet(i).isProtected())
				return true;
		}
		return false; 
	}


	public boolean isCurCellLocked() {  
		int iRow = m_sheetView.getActiveRow(); 
		int iCol = m_sheetView.getActiveCol();   

		for (int i = 0; i < getWorkbook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i)) {
				WorkSheet ws = getWorkbook().getSheet(i);
				// Locked means protected and locked at the active position on at least one
				// selected sheet.
				if (ws.isProtected() && ws.getTmpFormat(ws.getCell(iRow, iCol), iRow, iCol, 0).isLocked())
					return true;
			}
		}
		return false;
	}


	void scroll(boolean vertical, int direction, int amount, boolean oneLine) {
		// The second flag is always false here.
		m_sheetView.scrollBy(vertical, false, direction, amount, oneLine);
	}


	void addCellTextArea(int defaultColorIndex) {
		// Created only once per edit; any failure is swallowed and leaves no text area, so
		// startCellEdit falls back to the main field or beeps.
		if (getSheetViewInfo().checkAllowInCellEditing() && getCellEditor().getInCellTextArea() == null) {
			try {
				TextArea ta = cellEditor.getOrCreateInCellTextArea(m_sheetView.editBar == null ? null : m_sheetView.editBar.getPanel(), defaultColorIndex);
				ta.setScale(getSheetViewInfo().getScale());
				ta.setSizer(this);
				m_sheetView.add(ta.getNativeComponent(), true, 3);
				ta.setAutoSize(true);
			} catch (Throwable e) {}
		}
	}


	/**
	 * places the in-cell text area over the active cell
	 */
	void layoutTextEditor() {
		// Places the text area over the active cell of the saved selection, widened to its merged
		// area.
		if (cellEditor != null) {
			TextArea ta = cellEditor.getInCellTextArea();
			if (ta != null) {
				ta.setScale(getSheetViewInfo().getScale());          
				ta.setSizer(this);

				CellReference rcActi = cellEditor.getSelectionState().selection.getActiveCellConst(); 	            
				int top = rcActi.getRow();
				int bottom = top;
				int left = rcActi.getCol();
				int right = left;
				CellRange2 mc = getSheet().getMergedCell(top, left);
				if (mc != null) {
					top = mc.getRow1();
					left = mc.getCol1();
					bottom = mc.getRow2();
					right = mc.getCol2();
				}

				// Outside the edit sheet, or when rangeToPixels does not return 1, the area is
				// parked at (-1000, -1000) with zero size, which hides it.
				if ((getWorkSheet().getSheetNumber() == cellEditor.getSelectionState().sheetNumber
						? m_sheetView.rangeToPixels(top, left, bottom, right, editBounds) : 0) != 1)
					editBounds.set(-1000, -1000, 0, 0);
				else {
					// The bounds grow to the area's preferred size; a cell 20 pixels high with a
					// preferred height of 40 gets bottom = top + 40. The result is the minimum
					// size.
					editBounds.inflate(2, 2);
					int height = ta.getPreferredSize().height;
					if (editBounds.getHeight() < height)
						editBounds.bottom = editBounds.top + height;
					int width = ta.getPreferredSize().width;
					if (editBounds.getWidth() < width)
						editBounds.right = editBounds.left + width;
					ta.setMinSize(editBounds.left, editBounds.top, editBounds.right, editBounds.bottom);

					// The maximum size comes from the active pane's column and row list positions,
					// clamped to maxPos, with a margin of 2 pixels.
					GridPainter painter = m_sheetView.getPainter(m_sheetView.getActivePane(), 35);
					int minX = painter.m_colList.lastPos + 1;
					int minY = painter.m_rowList.lastPos + 1;
					int maxX = painter.m_colList.maxEnd + 1;
					int maxY = painter.m_rowList.maxEnd + 1;
					if (maxX > painter.m_colList.maxPos)
						maxX = painter.m_colList.maxPos;
					if (maxY > painter.m_rowList.maxPos)
						maxY = painter.m_rowList.maxPos;
					ta.setMaxSize(minX - 2, minY - 2, maxX + 2, maxY + 2);
				}

				// Records the applied frame, so sizeTextArea can recognise a request that repeats
				// it.
				ta.setBounds(lastTextAreaBounds.x = editBounds.left, lastTextAreaBounds.y = editBounds.top,
						lastTextAreaBounds.width = editBounds.getWidth(), lastTextAreaBounds.height = editBounds.getHeight());
				m_sheetView.invalidateSelection();
			}
		}
	}


	void removeCellTextArea() {
		if (cellEditor != null) {
			TextArea ta = cellEditor.getInCellTextArea();
			if (ta != null) {
				// Focus state is read before removal; focus goes back to the grid only if the area
				// had it.
				boolean bFocus = ta.isFocus();
				m_sheetView.remove(ta.getNativeComponent(), true);
				cellEditor.releaseInCellTextArea();

				if (bFocus)
					m_sheetView.requestFocus();
			}
		}
	}


	/**
	 * writes the edited text into the active cell; returns false while editing has to go on
	 */
	private boolean commitCellEdit(boolean commit, boolean breaking) {
		// a cancelled edit leaves the cell as it was
		if (!commit)
			return true;
		// The field to refocus when the commit fails and editing continues.
		MouseEventAware pastable = getCellEditor().getActiveField();
		try {
			int iRow = m_sheetView.getActiveRow();
			int iCol = m_sheetView.getActiveCol();

			if (pastable == null && activeEditor == cellEditor)
				pastable = cellEditor.isMainFieldActive() && cellEditor.mainTextField != null ? cellEditor.mainTextField : cellEditor.getInCellTextArea();

			// The editor is reset to the cell's stored entry (array braces stripped), then
			// refreshed from the active field before the text is checked.
			String szFormula = m_sheetView.getActiveCellRange().getEntry();
			if (getWorkSheet().isArrayFormula(iRow, iCol))
				szFormula = szFormula.substring(1, szFormula.length() - 1);
			cellEditor.setText(szFormula);

			activeEditor.syncFromActiveField();
			// When formulas are not allowed, the method beeps, leaves committing mode so arrow
			// keys move the caret, and keeps editing.
			if (activeEditor.isFormulaEdit() && !getSheetViewInfo().isAllowFormulas()) {
				beep();
				cellEditor.committing = false;
				setCurCellEdit(pastable);
				return false;
			}

			// a breaking commit (Ctrl+Shift) enters the text as an array formula over the selection
			int arrayMode = breaking ? 1 : 0;
			setCurCellEdit(null);
			MutableText mainText = cellEditor.getCharBuffer();
			UndoableEdit edit = null;
			// The field is detached before the end listeners run. If a listener takes over, or
			// activeEditor became null meanwhile, nothing is written and false is returned.
			boolean handledByListener = hasEndListener(mainText);

			if (activeEditor == null) {
				if (edit != null)
					edit.die();
				return false;
			}
			if (handledByListener) {
				setCurCellEdit(pastable);
				if (edit != null)
					edit.die();
				return false;
			}

			SheetAction sheetAction = getAction();
			if (mainText.getLength() != 0) {
				FontRuns fr = null;
				if (cellEditor.getInCellTextArea() != null)
					fr = cellEditor.getRuns();

				// A breaking commit enters the text as an array formula over the first selected
				// area; the first run's font is then applied to the active cell if it differs.
				if (arrayMode != 0) {
					if (wantsUndoableEdit())
						edit = EditAction.getRegionEdit(m_sheetView, 1073741915);

					Font scriptFont = null;
					if (fr != null && fr.getNumFonts() > 0)
						scriptFont = getWorkbook().newFont(fr.getFont(0));
					CellArea caTopLeft = m_sheetView.getSelection().getAreaConst(0);
					sheetAction.enterArrayFormula(m_sheetView, caTopLeft.getRow1(), caTopLeft.getCol1(),
							caTopLeft.getRow2(), caTopLeft.getCol2(), mainText);
					if (scriptFont != null) {
						SheetCell sc = getWorkSheet().getCell(iRow, iCol);
						if (sc != null && !sc.m_format.m_font.equals(scriptFont))
							sc.setFont(scriptFont);
					}
				} else {
					FontRuns r = null;
					if (fr != null && fr.getNumFonts() > 0) {
						r = new FontRuns();
						r.copy(fr);
					}
					// Bit 0x10 in the setEntry result clears the active cell's text runs.
					if ((m_sheetView.getActiveCellRange().setEntry(mainText, r) & 0x10) != 0)
						getWorkSheet().getCell(iRow, iCol).setTextRuns(null);
				}
			} else {
				if (wantsUndoableEdit())
					edit = EditAction.getRegionEdit(m_sheetView, 1073741915);
				// Empty text clears the active cell, with an undo snapshot taken first.
				sheetAction.clearRange(iRow, iCol, iRow, iCol, false, (short) 11, (short) 6, false);
			}

			if (edit != null) {
				fireUndoableEdit(edit);
				edit = null;
			}
			if (edit != null)
				edit.die();
		} catch (SheetException e) {
			// The error is shown, the field refocused, and false keeps the edit open.
			m_sheetView.showError(e);
			setCurCellEdit(pastable);
			return false;
		}

		return true;
	}


	void focusEditControl() {
		// Focus moves to the edit field only while the grid view is active and focused.
		if (m_sheetView.isActive() && m_sheetView.isFocus() && isEditing())
			activeField.requestFocus();
	}


	Workbook getWorkbook() {
		return m_sheetView.getBook();
	}


	WorkSheet getWorkSheet() {
		return m_sheetView.getSheet();
	}


	GridPainter getPainter(int pane, int flags) {
		return m_sheetView.getPainter(pane, flags);
	}


	GridPainter getActivePainter(int flags) {
		return getPainter(m_sheetView.getActivePane(), flags);
	}


	GridPainter getDefaultPainter() {
		return getActivePainter(0);
	}


	/**
	 * Holds the view lock for the whole call, so every return path releases it first. Returns
	 * false when the requested frame equals the last one applied, or when no in-cell text area
	 * exists. Otherwise it rewrites frame with the granted bounds and returns true.
	 */
	public boolean sizeTextArea(Frame2 frame) {
		// While the text area covers less than the requested frame, the covered cell range is
		// widened by one row or column per pass on each side that is short, until the frame is
		// covered or the edge of the sheet is reached.
		m_sheetView.getLock();

		if (frame.equals(lastTextAreaBounds)) {
			m_sheetView.releaseLock();
			return false;
		}

		m_sheetView.invalidateSelection();
		
		if (cellEditor == null) {
			m_sheetView.releaseLock();
			return false;
		}
		
		if (cellEditor.getInCellTextArea() == null) {
			m_sheetView.releaseLock();
			return false;
		}

		CellReference rcActi = cellEditor.getSelectionState().selection.getActiveCellConst();
		int top = rcActi.getRow();
		int bottom = rcActi.getRow();
		int left = rcActi.getCol();
		int right = rcActi.getCol();
		CellRange2 mc = getSheet().getMergedCell(top, left);
		if (mc != null) {
			top = mc.getRow1();
			left = mc.getCol1();
			bottom = mc.getRow2();
			right = mc.getCol2();
		}

		boolean bRecompute = true;
		int lastCol = getSheetViewInfo().getMaxCol();
		int lastRow = getSheetViewInfo().getMaxCol();
		
		// grow the covered cell range until it holds the requested size
		while (bRecompute && (getWorkSheet().getSheetNumber() == cellEditor.getSelectionState().sheetNumber
				? m_sheetView.rangeToPixels(top, left, bottom, right, editBounds) : 0) == 1) {			
			editBounds.inflate(2, 2);

			// The height is forced up to the requested height, so extra rows are added only when
			// the frame starts lower than the covered range.
			if (editBounds.getHeight() < frame.height)
				editBounds.bottom = editBounds.top + frame.height;

			bRecompute = false;

			if (frame.x < editBounds.left && left > 0) {
				bRecompute = true;
				left--;
			}
			if (frame.y < editBounds.top && top > 0) {
				bRecompute = true;
				top--;
			}
			if (frame.x + frame.width > editBounds.right && right < lastCol) {
				bRecompute = true;
				right++;
			}
			if (frame.y + frame.height > editBounds.bottom && bottom < lastRow) {
				bRecompute = true;
				bottom++;
			}
		}
		
		frame.x = editBounds.left;
		frame.y = editBounds.top;
		frame.width = editBounds.right - editBounds.left;
		frame.height = editBounds.bottom - editBounds.top;
		// The final width is clipped at the right edge of the default painter's clip rectangle.
		if (frame.right() > getDefaultPainter().clipRect.right)
			frame.width = getDefaultPainter().clipRect.right - frame.x;

		lastTextAreaBounds.setBounds(frame);
		
		m_sheetView.releaseLock();
		return true;
	}


	public void update(MouseEventAware f, int nBegin, int nCount, int nPos) {
		// Fires a view update when the edit text area's font changed, except while the view is
		// ignoring selection changes.
		if (!m_sheetView.m_bInEatSelectionChanged && m_sheetView.getEditInfo() != null) {
			TextArea fta = m_sheetView.getEditInfo().getMFTextArea();
			if (fta != null && fta.isFontChanged())
				m_sheetView.fireViewUpdate();
		}
	}


	@Override
	protected void onDblClickTab(int iTab) {
		// Renaming loops on the dialog: a failed rename shows its error and asks again, and
		// cancelling the dialog returns. A protected book structure shows an error instead.
		if (!getWorkbook().isProhibited(Integer.MIN_VALUE)) {
			while (true) {
				MutableText data = new MutableText();
				m_sheetView.getTabModel().getTabText(iTab, data);

				SheetResources st = SheetResources.getResources(m_sheetView.getGroup(), m_sheetView.getAdapter().getUILocale());
				String s = m_sheetView.getAdapter().editText(st.getString(1073741895), data.toString(), 1, 40, -1, -1);
				if (s == null)
					return;

				try {
					EditAction ea = wantsUndoableEdit() ? EditAction.getNonCellEdit(m_sheetView, 1073741899, true) : null;
					m_sheetView.setTabText(iTab, s);
					fireUndoableEdit(ea);
					return;
				} catch (SheetException e) {
					m_sheetView.showError(e);
				}
			}
		}
		m_sheetView.showError(new ProtectionErrorTypes(ProtectionErrorTypes.eBookIsProtected));
	}


	/**
	 * runs a tab command as one undoable edit unless the book structure is protected
	 */
	private void runTabAction(int undoableEditID, TabAction a) {	
		// The undo snapshot is taken before the action and fired after it; any Throwable is shown
		// to the user.
		if (getWorkbook().isProhibited(Integer.MIN_VALUE)) {
			m_sheetView.showError(new ProtectionErrorTypes(ProtectionErrorTypes.eBookIsProtected));
		} else {
			try {
				EditAction ea = wantsUndoableEdit() ? EditAction.getGlobalEdit(m_sheetView, undoableEditID) : null;
				a.run();
				fireUndoableEdit(ea);
			} catch (Throwable e) {
				m_sheetView.showError(e);
			}
		}
	}


	@Override
	protected void onMoveTabs(final int insertAt) {
		runTabAction(1073741896, new TabAction() {
			public void run() throws SheetException {
				SheetController.this.getBook().moveSheet(insertAt, SheetController.this.getSSView().getBookViewInfo().getAPI());
			}
		});
	}


	@Override
	protected void onCopyTabs(final int insertAt) {
		runTabAction(1073741897, new TabAction() {
			public void run() throws SheetException {
				SheetController.this.getBook().copySheet(insertAt, SheetController.this.getSSView().getBookViewInfo().getAPI());
			}
		});
	}


	@Override
	protected void onNewTab() {
		runTabAction(1073741898, new TabAction() {
			public void run() throws SheetException {
				// Appends a sheet, makes it current and scrolls the tab strip so its tab is
				// visible.
				SheetController.this.getBook().setNumSheets(SheetController.this.getBook().getSheetCount() + 1);
				SheetController.this.getSSView().setSheet(SheetController.this.getBook().getSheet(SheetController.this.getBook().getSheetCount() - 1));
				SheetController.this.getSSView().ensureVisibleTab(SheetController.this.getBook().getSheetCount());
			}
		});
	}


	@Override
	protected String getTitle() {
		return SheetResources.getResources(getSSView().getGroup()).getString(1073741898);
	}


	@Override
	protected EditEvent.EContext getContext() {
		return SheetEdit.eContextSheetTabs;
	}


	/**
	 * The textbox methods below delegate to the in-cell textbox editor created with this
	 * controller.
	 */
	public void endEditTextbox(boolean commit) {
		textboxEditor.endEdit(commit);
	}


	public TextArea getEditTextboxArea() {
		return textboxEditor.getMFTextArea();
	}


	public boolean isEditTextbox(TextObject to) {
		return textboxEditor.isEditing(to);
	}


	public boolean isEditTextbox(InputEvent target) {
		return textboxEditor.isEditing(target);
	}


	public void setEditTextboxBounds(IntRect r) {
		textboxEditor.setEditorBounds(r);
	}


	public void startEditTextbox(TextObject to, IntRect r) {
		textboxEditor.startEdit(to, r);
	}


	SelectionState newSelectionState() {
		return new SelectionState();
	}


	private interface TabAction {

		void run() throws SheetException;

	}


	/**
	 * Snapshot of the selection, selected sheets and sheet number taken when an edit starts, plus
	 * the syncing flag that finishEdit raises while restoring them. Its private constructor means
	 * only the enclosing controller creates it, and the selection model is tied to the view state
	 * current at that time.
	 */
	class SelectionState {
		private boolean syncing;
		private SelectionModel selection;
		private boolean[] sheetsSelected;
		private int sheetNumber;

		@Override
		public String toString() {
			return super.toString();
		}

		private SelectionState() {
			selection = new SelectionModel(SheetController.this.getSheetViewInfo());
		}
	}
}
