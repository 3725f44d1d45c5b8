package app.sheet;

import app.drawing.DrawingSelectionListener;
import app.drawing.ShapeImpl;
import app.drawing.ShapeContainer;
import app.drawing.ShapeSelection;
import app.richtext.RTree;
import pivot.PivotSelection;
import pivot.RuleRangeUpdater;
import sheet.core.CopyClient;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.EncryptionException;
import sheet.core.FileRecoverable;
import sheet.core.ObjectHolder;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * This class maintains a selection range within a sheet.<br>
 * In Excel terms, this class contains the selection, the range of data
 * which the active cell is in, and the active cell.<br>
 * The total selection consists of one or more disjoint areas.<br>
 * Exactly one of these areas has focus - and in this area one cell
 * is the current cell, the others are part of the selection.<br>
 * The area with focus has two corners which designate the selected range
 * of cells,<br>
 * When extending (scaling) a selection area, one corner is the anchor, and the
 * range is extended from this anchor.<br>
 * The other area's contribute to the total selection, but do not have
 * a current cell.
 */
public class SelectionModel extends CellRange3 implements
		DrawingSelectionListener {

	final transient SheetViewState context;

	private int busyDepth = 0;

	private int noNotifyDepth = 0;

	CellRange2 intersectArea = new CellRange2();

	boolean noMerge;

	int textRow = -1;
	int textCol = -1;

	int curArea;

	private boolean notifyPending = false;

	CellRange2 tempArea = new CellRange2();
	private CellRange3 activeCellRange;
	private final CellPosition activeCell = new CellPosition();
	final CellPosition origin = new CellPosition();
	final CellPosition extent = new CellPosition();
	final CellPosition anchor = new CellPosition();

	private final ObjectHolder drawingSelectionHolder;

	private CellRange3 extraRange;

	private RuleRangeUpdater pivotRangeSelection;

	private boolean isBusy() {
		return busyDepth != 0;
	}

	private void beginBusy() {
		busyDepth++;
	}

	private void endBusy() {
		busyDepth--;
	}

	@Override
	void adjustArea(int para, int areaNr) {
		// Changes made while this class itself edits the areas are ignored; the editing method
		// brings corners and active cell in line itself.
		if (isBusy()) {
			// cheapest solution: just do nothing...
			return;
		}
		// Only kinds 1 and 3 are handled; 0 falls through to reset to the last area, and any other
		// kind is ignored.
		switch (para) {
		case 0: {
			break;
		}

		case 1: {
			// The current area changed: corners follow it and anchor and active cell are pulled
			// back inside it.
			if (curArea == areaNr) {
				CellArea area = getAreaConst(curArea);
				origin.set(area.getRow1(), area.getCol1());
				extent.set(area.getRow2(), area.getCol2());
				anchor.bringInside(area);
				activeCell.bringInside(area);
				activeCellRange.set(new CellRange2(activeCell));
			}
			return;
		}

		case 3: {
			// An area other than the current one was removed; an earlier one shifts the current
			// index down by one.
			if (areaNr != curArea) {
				if (areaNr < curArea) {
					curArea--;
				}
				return;
			}
			break;
		}

		default: {
			return;
		}
		}

		// The current area itself was removed or reset: the last area becomes current, and with no
		// areas everything goes to cell 0,0 so the index stays non-negative.
		curArea = this.getAreaCount() - 1;
		if (curArea < 0) {
			curArea = 0;
			origin.set(0, 0);
			extent.set(0, 0);
			anchor.set(0, 0);
		} else {
			CellArea area = getAreaConst(curArea);
			origin.set(area.getRow1(), area.getCol1());
			extent.set(area.getRow2(), area.getCol2());
			anchor.bringInside(area);
			activeCell.bringInside(area);
			activeCellRange.set(new CellRange2(activeCell));
		}
		return;
	}

	public CellRange3 getExtraRange() {
		return extraRange;
	}

	@Override
	void resetHooks() {
		checkNeedsHooked();
		extraRange.clear();
		super.resetHooks();
		return;
	}

	public boolean hasTextSelection(WorkSheet currentCell) {
		if (this.textRow < 0 || this.textCol < 0) {
			return false;
		}
		if (this.getTextSelectionError(currentCell) != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 if the selection is a single text cell, otherwise the error code 35.
	 */
	int getTextSelectionError(WorkSheet currentSheet) {
		// Error 35 covers no selection, selected headers, several areas, a range bigger than one
		// cell, and a cell that is empty or not text.
		if (!this.hasSelection()
				|| this.isAnyHeaderSelected()
				|| this.getAreaCount() > 1) {
			return 35;
		}
		CellArea area = this.getAreaConst(0);
		if (area.getNrCols() != 1 || area.getNrRows() != 1) {
			return 35;
		}
		SheetCell cell = currentSheet.getCell(area.getRow1(), area.getCol1());
		if (cell != null && cell.isText()) {
			return 0;
		}
		return 35;
	}

	/**
	 * Adds/Sets the cell at the given Position
	 */
	@Override
	public void add(int row, int col) {
		add(row, col, row, col, row, col, row, col);
	}

	/**
	 * Adds/Sets the range as the selection
	 */
	@Override
	public void add(int row1, int col1, int row2, int col2) {
		add(row1, col1, row2, col2, row1, col1, row1, col1);
	}

	/**
	 * Adds/Sets the range as the selection
	 */
	@Override
	public void add(CellArea range) {
		add(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	}

	void selectCell(int row, int col, int cur,
			FileRecoverable ref) {
		this.beginBusy();
		this.textRow = -1;
		this.textCol = -1;
		this.curArea = cur;

		// A cell outside the current area resets the selection to cell 0,0 and reruns with it.
		if (this.getAreaCount() != 0 && !this.getArea().contains(row, col)) {
			this.resetAreas(ref);
			this.insertArea(0, 0, 0, 0, ref);
			this.selectCell(0, 0, 0, ref);
		} else {
			this.syncCorners(row, col);
			this.activeCell.set(row, col);
			this.activeCellRange.setArea(0, this.activeCell);
			this.anchor.set(row, col);
			this.invalidateSelection();
		}
		this.endBusy();
		return;
	}

	/**
	 * Adds the area as a new area of the selection.
	 * 
	 * @param top
	 *            the top-most row of the area
	 * @param left
	 *            the left-most column of the area
	 * @param bottom
	 *            the bottom-most row of the area
	 * @param right
	 *            the right-most column of the area
	 * @param active_Row
	 *            the row of the active cell
	 * @param actCol
	 *            the column of the active cell
	 * @param anchorRow
	 *            the row of the anchor
	 * @param anchorCol
	 *            the column of the anchor
	 */
	public void add(int top, int left, int bottom, int right, int active_Row, int actCol, int anchorRow, int anchorCol) {
		beginBusy();
		this.clearDrawingSelection();
		try {
			this.setActive(active_Row, actCol);

			this.origin.set(top, left);
			this.extent.set(bottom, right);
			this.anchor.set(anchorRow, anchorCol);
			this.applyRowMode(this.origin, this.extent);

			// The new area is appended, so its index is the old count.
			this.curArea = this.getAreaCount();
			super.add(this.origin, this.extent);
			this.normalizeSelection();
		}
		catch (OutOfMemoryError ofm_) {
		}
		this.endBusy();
		return;
	}

	/**
	 * Moves the row of the position by scan, skipping hidden rows.
	 */
	private int scanRow(CellPosition cr, int scan) {
		// Steps the row by scan until a visible row or one outside 0..1073741823 is reached; the
		// caller checks the result against its range.
		int Row;

		Row = cr.addRow( scan );
		while (Row >= 0
				&& Row <= 1073741823
				&& this.context.getSheet().isRowHidden(
						Row)) {
			Row = cr.addRow( scan );
		}
		return (Row);
	}

	/**
	 * Moves the column of the position by diff, skipping hidden columns.
	 */
	private int scanCol(CellPosition cr, int diff) {
		// Same as scanRow for columns, with 32767 as the last column.
		int Col;

		Col = cr.addCol( diff );
		while (Col >= 0 && Col <= 32767
				&& this.context.getSheet().isColHidden(Col)) {
			Col = cr.addCol( diff );
		}
		return (Col);
	}

	/**
	 * Moves the active cell to the next cell within the selection. When the end
	 * of an area is reached and there are multiple areas, the next area becomes
	 * current.
	 * 
	 * @param acrossFirst
	 *            <code>true</code>: move along the row first, otherwise along
	 *            the column
	 * @param reverse
	 *            <code>true</code>: move backwards
	 */
	public void advanceActiveCell(boolean acrossFirst, boolean reverse) {
		int size;
		int res;
		CellPosition currRight, currLeft;

		// Notifications are deferred during the walk and sent once at the end.
		this.beginNoNotify();
		Sheet rsheet = this.context.getSheet();
		SheetBook rworkbook = rsheet.getBook();

		currRight = new CellPosition(this.anchor);
		size = this.curArea;

		CellRange2 mergedArea = rsheet.getMergedCell(currRight.row, currRight.col);
		// The single cell or "merged cell" case is special, but if the last
		// area is
		// different from
		// the first we are in a multi range selection. Then we should scale
		// only within
		// the ranges instead like in a single cell case.
		boolean fSingleCellResize = false;
		CellRange2 tempRange = new CellRange2(this.getArea());

		// A lone cell or a lone merged cell gives no range to cycle in, so the whole sheet becomes
		// the scan range; with several areas the scan stays inside the areas.
		if ((tempRange.isSingleCell() || (null != mergedArea && tempRange
				.equals(mergedArea)))
				&& 1 == this.getAreaCount()
				&& (acrossFirst || this.context.isEnterMovesDown())) {
			fSingleCellResize = true;
			tempRange.set(0, 0, 1073741823, 32767);
		}

		// Whole rows or columns are cut to the used extent from the view state so the walk does
		// not run over the full sheet width or height.
		if (tempRange.isWholeRows()) {
			tempRange.setCols(this.context.getMinCol(),
					this.context.getMaxCol());
		}
		if (tempRange.isWholeCols()) {
			tempRange.setRows(this.context.getMinRow(),
					this.context.getMaxRow());
		}
		tempRange.putCellInRange(currRight);

		currLeft = new CellPosition(currRight);

		boolean fCheckColInfo = false;
		boolean fCheckRowInfo = false;
		boolean fProtectedSheet = this.context.getSheet()
				.isProtected();
		CellRange4 range = this.context.getSheet()
				.getActiveRange();

		// on protected sheets, cut off trailing locked rows and columns
		if (fProtectedSheet) {
			fCheckColInfo = this.context.getSheet().m_colInfo
					.isAllLocked(this.context.getSheet().m_book);
			if (fCheckColInfo) {
				int bottom = tempRange.getRow1();
				if (bottom < currRight.getRow())
					bottom = currRight.getRow();
				if (bottom < range.getRow2())
					bottom = range.getRow2();
				while (tempRange.getRow2() > bottom) {
					final ColumnInfo info = this.context.getSheet()
							.getRowInfo(tempRange.getRow2());
					if (!info.getFormat().m_bLocked) {
						break;
					}
					// Each step drops a whole run of locked entries at once, taking its first
					// index minus one.
					tempRange.setRow2(info.getFirstRC() - 1);
					if (tempRange.getRow2() < bottom)
						tempRange.setRow2(bottom);
				}
			}
			fCheckRowInfo = this.context.getSheet().m_rowInfo
					.isAllLocked((Workbook) rworkbook);
			if (fCheckRowInfo) {
				int right = tempRange.getCol1();
				if (right < currRight.getCol())
					right = currRight.getCol();
				if (right < range.getCol2())
					right = range.getCol2();
				while (tempRange.getCol2() > right) {

					final ColumnInfo info = this.context.getSheet()
							.getColInfo(tempRange.getCol2());
					if (!info.getFormat().m_bLocked) {
						break;
					}
					tempRange.setCol2(info.getFirstRC() - 1);
					if (tempRange.getCol2() < right)
						tempRange.setCol2(right);
				}
			}
		}

		while (true) {
			if (reverse) {
				if (currLeft.equals(tempRange.getRow1(), tempRange
						.getCol1())) {
					// reselect another range
					if (this.getAreaCount() > 1) {
						this.curArea--;
						if (this.curArea < 0)
							this.curArea = this.getAreaCount() - 1;
						tempRange.copy(this.getArea());
						if (tempRange.isWholeRows()) {
							tempRange.setCols(this.context
									.getMinScrollCol(), this.context
									.getMaxCol());
						}
						if (tempRange.isWholeCols()) {
							tempRange.setRows(this.context
									.getMinScrollRow(), this.context
									.getMaxRow());
						}
					}
					currLeft.set(tempRange.getRow2(), tempRange.getCol2());
				} else {
					if (acrossFirst) {
						if (this.scanCol(currLeft, -1) < tempRange
								.getCol1()) {
							currLeft.setCol( tempRange.getCol2() );
							if ((res = this.scanRow(currLeft, -1)) < tempRange
									.getRow1()) {
								currLeft.setRow( tempRange.getRow2() );
							}
						}
					} else {
						if ((res = this.scanRow(currLeft, -1)) < tempRange
								.getRow1()) {
							currLeft.setRow( tempRange.getRow2() );
							res = this.scanCol(currLeft, -1);
							if (res < tempRange.getCol1()) {
								currLeft.setCol( tempRange.getCol2() );
							}
						}
					}
				}
			} else {
				if (currLeft.equals(tempRange.getRow2(), tempRange
						.getCol2())) {
					// reselect another range
					if (this.getAreaCount() > 1) {
						this.curArea++;
						if (this.curArea == this.getAreaCount())
							this.curArea = 0;
						tempRange.copy(this.getArea());
						if (tempRange.isWholeRows()) {
							tempRange.setCols(this.context
									.getMinScrollCol(), this.context
									.getMaxCol());
						}
						if (tempRange.isWholeCols()) {
							tempRange.setRows(this.context
									.getMinScrollRow(), this.context
									.getMaxRow());
						}
					}
					currLeft.set(tempRange.getRow1(), tempRange.getCol1());
				} else {
					if (acrossFirst) {
						if (this.scanCol(currLeft, 1) > tempRange
								.getCol2()) {
							currLeft.setCol( tempRange.getCol1() );
							res = this.scanRow(currLeft, 1);
							if (res > tempRange.getRow2()) {
								currLeft.setRow( tempRange.getRow1() );
							}
						}
					} else {
						res = this.scanRow(currLeft, 1);
						if (res > tempRange.getRow2()) {
							currLeft.setRow( tempRange.getRow1() );
							res = this.scanCol(currLeft, 1);
							if (res > tempRange.getCol2()) {
								currLeft.setCol( tempRange.getCol1() );
							}
						}
					}
				}
			}
			// see if we are back where we started
			if (0 == currLeft.compare(currRight)) {
				break;
			}
			// On a protected sheet where locked cells may not be selected, locked cells are
			// skipped; a locked block without a cell object is jumped over as a whole using the
			// row or column info ranges.
			if (fProtectedSheet && !rsheet.isAllowed(1024)) {
				SheetCell cell = this.context.getSheet().getCell(
						currLeft.getRow(), currLeft.getCol());
				if (null != cell) {
					if (cell.getFormat().m_bLocked) {
						continue;
					}
				} else if (fCheckRowInfo && fCheckColInfo
						|| this.context.getSheet().getTmpFormat(currLeft.getRow(), currLeft.getCol(), 2).m_bLocked) {
					int curRow_check = currLeft.getRow();
					int curCol_check = currLeft.getCol();

					// a protected cell: jump over the locked block
					if (reverse) {
						if (acrossFirst) {
							if (curCol_check > range.getCol2() + 1) {
								curCol_check = rsheet.getColInfo(curCol_check)
										.getFirstRC();
								if (curRow_check == currRight.getRow()
										&& currLeft.getCol() > currRight.getCol()
										&& curCol_check <= currRight.getCol())
									curCol_check = currRight.getCol() + 1;
								if (curCol_check <= range.getCol2())
									curCol_check = range.getCol2() + 1;
							}
							if (curCol_check <= tempRange.getCol1()) {
								curCol_check = tempRange.getCol1();
								if (curRow_check > range.getRow2() + 1
										&& curRow_check > tempRange.getRow1()) {
									curRow_check = rsheet.getRowInfo(curRow_check)
											.getFirstRC();

									if (currLeft.getRow() > currRight.getRow()
											&& curRow_check <= currRight.getRow()
											&& tempRange.contains(currRight))
										curRow_check = currRight.getRow() + 1;
									if (curRow_check <= range.getRow2())
										curRow_check = range.getRow2() + 1;
									if (curRow_check < tempRange.getRow1())
										curRow_check = tempRange.getRow1();
								}
							}
						} else {
							if (curRow_check > range.getRow2() + 1) {
								curRow_check = rsheet.getRowInfo(curRow_check)
										.getFirstRC();
								if (curCol_check == currRight.getCol()
										&& currLeft.getRow() > currRight.getRow()
										&& curRow_check <= currRight.getRow())
									curRow_check = currRight.getRow() + 1;
								if (curRow_check <= range.getRow2())
									curRow_check = range.getRow2() + 1;
							}
							if (curRow_check <= tempRange.getRow1()) {
								curRow_check = tempRange.getRow1();
								if (curCol_check > range.getCol2() + 1
										&& curCol_check > tempRange.getCol1()) {
									curCol_check = rsheet.getColInfo(curCol_check)
											.getFirstRC();

									if (currLeft.getCol() > currRight.getCol()
											&& curCol_check <= currRight.getCol()
											&& tempRange.contains(currRight))
										curCol_check = currRight.getCol() + 1;
									if (curCol_check <= range.getCol2())
										curCol_check = range.getCol2() + 1;
									if (curCol_check < tempRange.getCol1())
										curCol_check = tempRange.getCol1();
								}
							}
						}
					} else if (acrossFirst) {
						if (curCol_check > range.getCol2()) {
							curCol_check = rsheet.getColInfo(curCol_check)
									.getLastRC();
							if (curRow_check == currRight.getRow()
									&& currLeft.getCol() < currRight.getCol()
									&& curCol_check >= currRight.getCol())
								curCol_check = currRight.getCol() - 1;
						}
						if (curCol_check >= tempRange.getCol2()) {
							curCol_check = tempRange.getCol2();
							if (curRow_check > range.getRow2()
									&& curRow_check > tempRange.getRow1()) {
								curRow_check = rsheet.getRowInfo(curRow_check)
										.getLastRC();

								if (currLeft.getRow() < currRight.getRow()
										&& curRow_check >= currRight.getRow()
										&& tempRange.contains(currRight))
									curRow_check = currRight.getRow() - 1;
								if (curRow_check > tempRange.getRow2())
									curRow_check = tempRange.getRow2();
							}
						}
					} else {
						if (curRow_check > range.getRow2()) {
							curRow_check = rsheet.getRowInfo(curRow_check)
									.getLastRC();
							if (curCol_check == currRight.getCol()
									&& currLeft.getRow() < currRight.getRow()
									&& curRow_check >= currRight.getRow())
								curRow_check = currRight.getRow() - 1;
						}
						if (curRow_check >= tempRange.getRow2()) {
							curRow_check = tempRange.getRow2();
							if (curCol_check > range.getCol2()
									&& curCol_check > tempRange.getCol1()) {
								curCol_check = rsheet.getColInfo(curCol_check)
										.getLastRC();

								if (currLeft.getCol() < currRight.getCol()
										&& curCol_check >= currRight.getCol()
										&& tempRange.contains(currRight))
									curCol_check = currRight.getCol() - 1;
								if (curCol_check > tempRange.getCol2())
									curCol_check = tempRange.getCol2();
							}
						}
					}
					currLeft.set(curRow_check, curCol_check);
					continue;
				}
			}

			// inside a merged cell only the cell where the merged range is
			// entered is a valid stop
			CellRange2 mergedAtCursor = rsheet.getMergedCell(currLeft.getRow(), currLeft.getCol());
			// A merged cell is a valid stop only at one cell: normally its top-left corner; when
			// cycling over the whole sheet from a single cell, the edge where the walk enters it
			// (last column or row going backwards, first going forwards), so each merged block is
			// visited once.
			if (mergedAtCursor == null
					|| (!fSingleCellResize ? currLeft.equals(mergedAtCursor.getRow1(), mergedAtCursor.getCol1())
							: reverse ? acrossFirst ? currLeft.getCol() == mergedAtCursor.getCol2()
									: currLeft.getRow() == mergedAtCursor.getRow2()
							: acrossFirst ? currLeft.getCol() == mergedAtCursor.getCol1()
									: currLeft.getRow() == mergedAtCursor.getRow1())) {
				break;
			}
		}

		// Moving into another area requires origin and extent to follow that area.
		if (this.curArea != size) {
			// there was a change in the area
			this.syncCorners(currLeft.getRow(), currLeft.getCol());
		}
		// keep the cursor within the active area
		res = -1;
		if (this.getArea().contains(currLeft)) {
			res = this.curArea;
		}
		this.setActiveCell(currLeft.getRow(), currLeft.getCol(), res);
		this.endNoNotify(true);
		return;
	}

	/**
	 * Takes the corners from the current area, or from the given cell if there
	 * is no area.
	 */
	private void syncCorners(int newRow, int newCol) {
		this.beginBusy();

		CellArea area;
		if (this.getAreaCount() == 0) {
			this.origin.set(newRow, newCol);
			this.extent.set(newRow, newCol);
		} else {
			area = this.getArea();
			this.origin.set(area.getRow1(), area
					.getCol1());
			this.extent.set(area.getRow2(), area.getCol2());
		}
		this.endBusy();
		return;
	}

	/**
	 * Removes all areas, header and drawing selections.
	 */
	@Override
	public void clear() {
		this.beginBusy();
		this.clearAreas();
		this.clearHeaders();
		this.clearDrawingSelection();
		this.textRow = -1;
		this.textCol = -1;
		this.endBusy();
		return;
	}

	/**
	 * Creates a deep copy of this SelectionModel within another SheetViewState.
	 * 
	 * @param otherContext
	 *            Another SheetViewState, possibly for another SheetBook.<br>
	 * @return a new SelectionModel holding a copy of this selection
	 */
	public SelectionModel clone(SheetViewState otherContext) {
		// Sheets are cleared on this object before copying.
		this.clearSheets();
		SelectionModel result = new SelectionModel(otherContext);
		result.silentCopy(this, otherContext.getSheet()
				.getBook().getNullCopyInfo());
		return result;
	}

	/**
	 * Updates this SelectionModel from another one without notifying the
	 * attached listeners.
	 * 
	 * @param newSelection
	 *            the selection to copy from.
	 */
	public void silentCopy(SelectionModel newSelection, CopyContext si_) {
		this.beginNoNotify();
		this.copy(newSelection, si_);
		this.invalidate();
		this.endNoNotify(false);
		return;
	}

	boolean hasSelection() {
		return this.getAreaCount() > 0
				|| this.isAnyHeaderSelected()
				|| this.isDrawingSelection();
	}

	/**
	 * Extends the active cell range up or down.<br>
	 * 
	 * @param row
	 *            new corner row
	 * @param col
	 *            new corner col
	 * @return true if selection succeeded; otherwise false
	 */
	public boolean extend(int row, int col) {
		this.beginBusy();
		boolean result = false;
		Sheet rsheet = this.context.getSheet();
		// Extending is allowed only if cell selection is allowed and either locked cells may be
		// selected or the target cell is unlocked.
		if (rsheet.isAllowed(16384)
				&& (rsheet.isAllowed(1024) || !rsheet
						.isCellLocked(row, col))) {
			boolean fAreaChanged = false;
			// A dimension that spans the whole sheet (columns 0..32767, rows 0..1073741823) is not
			// changed, so whole-row or whole-column selections stay whole.
			if (this.origin.getCol() != 0 || this.extent.getCol() != 32767) {
				if (this.extent.getCol() != col) {
					this.extent.setCol(col);
					fAreaChanged = true;
				}
			}
			// Check for other dimension.
			if (this.origin.getRow() != 0 || this.extent.getRow() != 1073741823) {
				if (this.extent.getRow() != row) {
					this.extent.setRow(row);
					fAreaChanged = true;
				}
			}
			if (fAreaChanged) {
				this.normalizeSelection();
			}
			result = true;
		}
		this.endBusy();
		return result;
	}

	public int getActiveCol() {
		return this.activeCell.col;
	}

	public CellRange3 getActiveCellRange() {
		this.checkActiveCell();
		return this.activeCellRange;
	}

	public CellReference getActiveCellConst() {
		return this.activeCell;
	}

	public int getActiveRow() {
		return this.activeCell.row;
	}

	/**
	 * Exposes the anchor
	 */
	public int getActiveAnchorRow() {
		return this.anchor.row;
	}

	/**
	 * Exposes the anchor
	 */
	public int getActiveAnchorCol() {
		return this.anchor.col;
	}

	@Override
	public BookListener getBookListener() {
		return this.context == null ? null : this.context.getBookController();
	}

	public int getCurArea() {
		return this.curArea;
	};

	/**
	 * Returns the column of the extent corner.
	 */
	public int getExtentCol() {
		return this.extent.col;
	}

	/**
	 * Returns the row of the extent corner.
	 */
	public int getExtentRow() {
		return this.extent.row;
	}

	public int getObjectCount() {
		return 0; // DUMMY
	}

	public CellArea getArea() {
		return this.getAreaConst(this.curArea);
	}

	@Override
	protected void invalidate() {
		super.invalidate();
		// while notifications are deferred nothing is done here,
		// the notification follows when that state is left
		if (!this.isNotifyDeferred()) {
			this.activeCellRange.invalidate();
			this.invalidateSelection();
		}
		return;
	}

	/**
	 * Notifies SheetViewState that the state has changed.
	 */
	public void invalidateSelection() {
		this.fireSelectionChanged();
		return;
	}

	private void fireSelectionChanged() {
		if (this.noNotifyDepth == 0) {
			if (this.context != null)
				this.context.notifyChanged(256);
		} else {
			this.notifyPending = true;
		}
		return;
	}

	/**
	 * Defers change notifications until the matching {@link #endNoNotify}.
	 */
	public void beginNoNotify() {
		// Only the outermost begin clears the pending flag; nested pairs share it.
		if (this.noNotifyDepth++ == 0) {
			this.notifyPending = false;
		}
		this.beginBusy();
		return;
	}

	public void endNoNotify(boolean notify) {
		this.endBusy();
		// Only the outermost end fires the single deferred notification, and only if a change
		// happened and notify is true.
		if (--this.noNotifyDepth == 0) {
			if (notify && this.notifyPending) {
				this.fireSelectionChanged();
			}
			this.notifyPending = false;
		}
		return;
	}

	public SelectionModel(SheetViewState context) {
		super(context.getSheet().getBook().getGroup());
		this.drawingSelectionHolder = new ObjectHolder() {
			@Override
			protected CopyClient createObject() {
				return new ShapeSelection(SelectionModel.this);
			}
		};
		this.context = context;
		this.activeCellRange = new CellRange3(this.getGroup());
		this.extraRange = new CellRange3(this.getGroup());
		this.clearHeaders();
		return;
	}

	protected SelectionModel(SelectionModel other, CopyContext si_) {
		super(other, si_);
		this.drawingSelectionHolder = new ObjectHolder() {
			@Override
			protected CopyClient createObject() {
				return new ShapeSelection(SelectionModel.this);
			}
		};
		this.context = (SheetViewState) CopyUtil.getDstCopy(
				other.context, si_);
		return;
	}

	@Override
	public ResettableCopyable sharedNewInstance(
			CopyContext si_) {
		return new SelectionModel(this, si_);
	}

	/**
	 * Makes the first area current and takes corners and active cell from it.
	 */
	private void resetToFirstArea() {
		this.curArea = 0;
		CellArea area = this.getAreaConst(0);
		this.origin.set(area.getRow1(), area.getCol1());
		this.extent.set(area.getRow2(), area.getCol2());
		this.setActive(origin.row,
				this.origin.col);
		this.anchor.copy(this.origin);
		this.normalizeSelection();
		return;
	}

	@Override
	public void sharedCopy(ValueComparable other,
			CopyContext si_) {
		this.beginSharedCopy();

		if (other instanceof SelectionModel) {
			SelectionModel otherr = (SelectionModel) other;
			this.textRow = otherr.textRow;
			this.textCol = otherr.textCol;
			this.curArea = otherr.curArea;
			this.activeCellRange = (CellRange3) CopyUtil.clone(
					otherr.activeCellRange, si_);
			this.activeCell.copy(otherr.activeCell);
			this.origin
					.copy(otherr.origin);
			this.extent.copy(otherr.extent);
			this.anchor.copy(otherr.anchor);
			this.extraRange = (CellRange3) CopyUtil.clone(
					otherr.extraRange, si_);
			this.drawingSelectionHolder.copy(otherr.drawingSelectionHolder, si_);
			super.sharedCopy(other, si_);
			this.pivotRangeSelection = (RuleRangeUpdater) CopyUtil.
				getDstCopy(otherr.pivotRangeSelection, si_);
			// Undo copies do not notify.
			if (!si_.isUndo())
				this.fireSelectionChanged();
		} else {
			// A plain range copy makes the first area current and puts the active cell at its
			// top-left.
			super.sharedCopy(other, si_);
			this.resetToFirstArea();
		}
		this.endSharedCopy();
		return;
	}

	public void checkActiveCell() {
		if (!this.contains(this.activeCell.getRow(),
				this.activeCell.getCol())) {
			this.activateFirstAreaCell();
		}
		return;
	}

	private void activateFirstAreaCell() {
		this.setActive(this.getAreaConst(0).getRow1(),
				this.getAreaConst(0).getCol1());
		return;
	}

	public void setActive(int row, int col) {
		this.beginBusy();
		this.activeCell.set(row, col);
		this.activeCellRange.setArea(0, this.activeCell);
		this.endBusy();
		return;
	}

	/**
	 * Sets the active cell location.
	 */
	public void setActiveCell(int row, int col, int curAreaNr) {
		this.setActiveCell(row, col, row, col, curAreaNr);
	}

	/**
	 * Sets the active cell location and the anchor.<br>
	 * With curAreaNr -1 the area containing the cell is searched; if there is
	 * none, the cell becomes the selection.
	 */
	public void setActiveCell(int row, int col, int anchorRow, int anchorCol, int curAreaNr) {
		this.beginBusy();
		this.textRow = -1;
		this.textCol = -1;

		if (curAreaNr == -1) {
			int areaNr = 0;
			while (areaNr != this.getAreaCount()
					&& !this.getAreaConst(areaNr).contains(row, col)) {
				areaNr++;
			}
			if (areaNr == this.getAreaCount()) {
				this.setSelection(row, col, row, col, row, col, anchorRow, anchorCol);
				this.endBusy();
				return;
			}
			curAreaNr = areaNr;
		}
		if (this.curArea != curAreaNr) {
			this.curArea = curAreaNr;
			this.syncCorners(row, col);
		}
		if (!this.activeCell.equals(row, col) || !anchor.equals(anchorRow, anchorCol)) {
			this.setActive(row, col);
			this.anchor.set(anchorRow, anchorCol);
			this.invalidateSelection();
		}
		this.endBusy();
	}

	/**
	 * Sets the active cell, searching the area that contains it.
	 * Equivalent to <code>setActiveCell( row, col, -1 ) ;</code>
	 */
	public void setActiveCell(int row, int col) {
		this.setActiveCell(row, col, -1);
		return;
	}

	/**
	 * Initializes the selection with the given areas.
	 */
	public void setSelection(CellRegion area) {
		this.setSelection(area.getAreas());
		return;
	}

	/**
	 * Sets a single area as the selection, with active cell and anchor.
	 * 
	 * @return false if the selection is not allowed by the protection settings
	 */
	public boolean setSelection(int bcRow, int bcCol, int ecRow,
			int ecCol, int activeRow, int activeCol, int anchorRow,
			int anchorCol) {
		this.beginNoNotify();

		Sheet rsheet = this.context.getSheet();
		// A refused selection still ends the deferral, so nesting stays balanced.
		if (!rsheet.isAllowed(16384)
				|| (!rsheet.isAllowed(1024) && rsheet
						.isCellLocked(activeRow, activeCol))) {
			this.endNoNotify(true);
			return false;
		}
		// With more or fewer than one area the selection is rebuilt; with exactly one, the area is
		// changed in place and only when something differs.
		if (this.getAreaCount() != 1) {
			this.clear();
			this.add(bcRow, bcCol, ecRow, ecCol,
					activeRow, activeCol, anchorRow, anchorCol);
		} else {
			boolean handled = this.clearHeaders();
			handled |= this.clearDrawingSelection();

			// in row mode a single-row selection covers the whole row
			if (null != this.context) {
				// Same row-mode widening as applyRowMode, since add is not called here.
				if (this.context.isRowMode() && bcRow == ecRow) {
					bcCol = 0;
					ecCol = 32767;
				}
			}

			if (!this.origin.equals(bcRow, bcCol)
					|| !this.extent.equals(ecRow, ecCol)
					|| !activeCell.equals(activeRow, activeCol)
					|| !anchor.equals(anchorRow, anchorCol)) {
				this.origin.set(bcRow, bcCol);
				this.extent.set(ecRow, ecCol);
				this.setActive(activeRow, activeCol);
				anchor.set(anchorRow, anchorCol);
				handled = true;
			}
			if (handled) {
				this.normalizeSelection();
			}
		}
		this.endNoNotify(true);
		return true;
	}

	public void setSelection(CellRange2.Array newRanges) {
		this.beginNoNotify();
		this.clear();
		super.add(newRanges);
		this.resetToFirstArea();
		this.endNoNotify(true);
		return;
	}

	/**
	 * Equivalent to <code>setSelection( top, left, bottom, right, top, left,
	 * top, left )</code>
	 */
	public void setSelection(int top, int left, int bottom, int right) {
		this.setSelection(top, left, bottom, right, top, left, top, left);
		return;
	}

	/**
	 * Equivalent to <code>setSelection( row, col, row, col, row, col, row, col
	 * )</code>
	 */
	public void setSelection(int row, int col) {
		this.setSelection(row, col, row, col, row, col, row, col);
		return;
	}

	/**
	 * Sets the position of the text insertion point. Ensures that the selection
	 * is a single cell containing text.
	 * 
	 * @exception SheetException
	 *                if the selection is not a single text cell
	 * 
	 * @see #hasTextSelection
	 */
	public void setTextSelection(WorkSheet currentSheet, int row, int col) throws SheetException {
		int mode = this.getTextSelectionError(currentSheet);
		if (mode != 0) {
			// The position is kept only after the check passes.
			CopyableBase.throwSXException((short) mode);
		}
		this.textRow = row;
		this.textCol = col;
		return;
	}

	/**
	 * In row mode, widens a single-row range to the whole row.
	 */
	void applyRowMode(CellPosition upperLeft, CellPosition lowerRight) {
		this.beginBusy();

		if (null != this.context) {
			if (this.context.isRowMode()) {
				if (upperLeft.getRow() == lowerRight.getRow()) {
					upperLeft.setCol( 0 );
					lowerRight.setCol( 32767 );
				}
			}
		}

		this.endBusy();
		return;
	}

	void normalizeSelection() {
		this.beginBusy();
		// empty selection result in nothing
		if (this.curArea >= 0 && this.curArea < this.getAreaCount()) {
			CellRange2 area = this.tempArea;
			this.getArea(this.curArea, area);
			area.set(this.origin,
					this.extent);
			area.normalize();
			if (!this.noMerge) {
				Sheet sheet = this.context.getSheet();
				MergedRange merged;
				RTree.Iterator iter;
				iter = sheet.getMergedCellsIterator( area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
				// A merged range partly inside the area widens the area; the iteration restarts
				// after each union because the area grew and earlier merged ranges may now overlap
				// it.
				while (iter.next()) {
					merged = (MergedRange) iter.get();
					if (!area.contains(merged)) {
						// if intersection of area and merged is not empty
						// then merged must be added into area
						this.intersectArea.copy(area);
						if (this.intersectArea.intersect(merged)) {
							// For whole rows or whole columns (not both) the merged range is added
							// as its own area instead of widening the area.
							if (area.isWholeRows() ^ area.isWholeCols()) {
								// whole rows or columns: add the merged range as an own area
								super.add(merged);
							} else {
								area.union(area, merged);
								iter.rewind();
							}
						}
					}
				}
				iter.release();
				// An active cell inside a merged range moves to that range's top-left cell.
				CellRange2 mergedCell = sheet.getMergedCell(this.activeCell.row, this.activeCell.col);
				if (null != mergedCell) {
					this.setActive(mergedCell.getRow1(), mergedCell.getCol1());
				}
				this.setArea(this.curArea, area);
				this.invalidateSelection();
			} else {
				this.invalidateSelection();
			}
		}
		this.endBusy();
		return;
	}

	@Override
	public int getAreaCount() {
		// While the selection cannot be shown (protection or a drawing selection) it reports no
		// areas, which also affects every area loop in this class.
		return this.isShowableSelection() ? super.getAreaCount() : 0;
	}

	public boolean isEmptySelection() {
		boolean result;
		Sheet rsheet = this.context.getSheet();
		result = !rsheet.isAllowed(1024)
				&& (!rsheet.isAllowed(16384) || rsheet.isCellLocked(this.activeCell.row, this.activeCell.col))
				&& (this.getDrawingSelection() == null || this.getDrawingSelection().getSelectionCount() == 0);
		return (result);
	}

	public boolean isShowableSelection() {
		boolean result;
		Sheet rsheet = context.getSheet();
		result = rsheet.isAllowed(16384)
				&& (rsheet.isAllowed(1024)
				|| !rsheet.isCellLocked(this.activeCell.row, this.activeCell.col))
				&& (this.getDrawingSelection() == null || this.getDrawingSelection().getSelectionCount() == 0);
		return (result);
	}

	/**
	 * Modifies this SelectionModel to conform to the protection settings.<br>
	 * Drawing objects that may not be selected are removed from the drawing
	 * selection. Otherwise, if the active cell is locked, the selection is
	 * reduced to it and the active cell is advanced to a selectable cell.
	 */
	public void checkProtection() throws EncryptionException {
		if (this.isDrawingSelection()) {
			ShapeSelection drawSel = this.getDrawingSelection();
			ShapeImpl drawObj;
			int drawNum = drawSel.getSelectionCount();
			// Iterating backwards keeps the remaining indices valid while entries are removed.
			while (drawNum-- > 0) {
				drawObj = drawSel.getSelection(drawNum);
				if (!drawObj.isAllowSelection()) {
					drawSel.removeSelection(drawObj, false);
				}
			}
			return;
		} else {
			Sheet rsheet = this.context.getSheet();
			if (rsheet.isAllowed(16384)
					&& !rsheet.isAllowed(1024)
					&& rsheet.isCellLocked(this.activeCell.row, this.activeCell.col)) {
				CellRange2 mcr = rsheet.getMergedCell(this.activeCell.row, this.activeCell.col);
				// A locked active cell reduces the selection to that cell or its merged range,
				// then the active cell moves to the next cell that may be selected.
				this.clear();
				if (null == mcr) {
					super.add(this.activeCell);
				} else {
					super.add(mcr);
				}
				this.advanceActiveCell(true, false);
			}
			return;
		}
	}

	public boolean isDrawingSelection() {
		ShapeSelection selection = this.getDrawingSelection();
		return (null != selection && selection.getSelectionCount() > 0);
	}

	public boolean clearDrawingSelection() {
		ShapeSelection selection = this.getDrawingSelection();
		return (null != selection && selection.clearSelection());
	}

	public void destroyDrawingSelection() {
		this.drawingSelectionHolder.deepClear();
		return;
	}

	public ShapeSelection getDrawingSelection() {
		// The drawing selection is created lazily, and only when the sheet has a drawing.
		if (!this.drawingSelectionHolder.hasObject()
				&& this.context.getSheet().hasDrawing()) {
			return (ShapeSelection) this.drawingSelectionHolder.getObject();
		}
		return (ShapeSelection) this.drawingSelectionHolder
				.getObjectIfThere();
	}

	public void drawingSelectionChanged() {
		this.invalidateSelection();
	}

	public ShapeContainer getDrawing() {
		return (this.context.getSheet().getDrawingImpl());
	}

	public RuleRangeUpdater getPivotRangeSelectionDirect() {
		return (this.pivotRangeSelection);
	}

	@Override
	protected PivotSelection createHookSet() {
		RuleRangeUpdater top = new RuleRangeUpdater(this);
		return (top);
	}

	@Override
	protected PivotSelection setHookSet(PivotSelection newHook) {
		super.setHookSet(newHook);
		this.pivotRangeSelection = (RuleRangeUpdater) newHook;
		return (this.pivotRangeSelection);
	}

	void refreshControllingHook() {
		this.checkLegalControllingHook();
		return;
	}
}
