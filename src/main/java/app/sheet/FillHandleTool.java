/*
 * Implements the fill handle of a sheet selection. hit checks whether the pointer is on the small
 * square at the bottom-right of the single selected area, and stores that area in dragArea and its
 * last cell in corner. down records the pane, a clone of the selection and the fill step. move
 * extends the selection in one direction only, snapped to whole steps. up copies dragArea into the
 * newly added cells and may then auto-fill them. These methods share fields, so hit must run
 * before down, move and up.
 */
package app.sheet;

import app.printing.MouseHandler;
import app.richtext.IntRect;
import app.richtext.RTree;

import sheet.core.SheetException;

class FillHandleTool extends MouseHandler implements TypedReference
	{
	private int rowStep, colStep, pane;

	CellPosition corner = new CellPosition();
	CellRange2 dragArea = new CellRange2();
	SelectionModel originalSelection;

	@Override
	public boolean down()
		{
		// activate the pane we work on - necessary for correct update
		SheetView ssView = (SheetView)this.controller.getView();
		// The pane under the pointer is made active and kept in pane so that move can extend the
		// selection in it.
		ssView.setActivePane(pane = ssView.getPane(getX(), getY()));

		// since the selection gets changed while filling, we need a copy
		// of the original selection
		originalSelection = ssView.getSelection().clone(ssView.getSheetViewInfo());

		colStep = 1;
		rowStep = 1;
		// special case: merged cell
		Sheet s = ssView.getSheet();
		CellArea firstArea = originalSelection.getAreaConst(0);
		RTree.Iterator it = s.getMergedCellsIterator(
				firstArea.getRow1(), firstArea.getCol1(), firstArea.getRow2(), firstArea.getCol2());
		// If a merged cell lies inside the first area, the steps become the whole area's row and
		// column counts, so a drag repeats the area as one block.
		while (it.next())
			if (firstArea.contains((AnchorBase)it.get()))
				{
				rowStep = firstArea.getNrRows(); 
				colStep = firstArea.getNrCols();
				break;
				}
		it.release();
		return true;
		}

	@Override
	public boolean hit()
		{
		SheetController ssController = (SheetController)this.controller;
		SheetView ssView = (SheetView)this.getView();
		SelectionModel selection = ssView.getSelection();

		boolean b = false;
		// helper rect to handle hits
		IntRect handleRect = new IntRect();
			
		// we allow auto fill if there is only one range
		if (ssView.getSheetViewInfo().isAllowFillRange() 
			// don't fill in hidden selections
			&& selection.isShowableSelection()
			&& !SheetView.isPrinting() 
			// no autofiller if we are editing anything
			&& !ssController.isEditing() && selection.getAreaCount() == 1)
			{
			dragArea.copy(selection.getAreaConst(0));

			// the fill handle is a small square at the bottom right corner of the range
			if (ssView.getPainter(ssView.getPane(getX(), getY()), 
				0x7f).getRangeRect(
				dragArea.getRow1(), dragArea.getCol1(),
				dragArea.getRow2(), dragArea.getCol2(),
				handleRect, true, true))
				{
				// Builds a 6x6 square around the range's bottom-right corner. For example, right =
				// 100 becomes left 99 and right 105.
				handleRect.left = handleRect.right - 1;
				handleRect.right += 5;
				handleRect.top = handleRect.bottom - 1;
				handleRect.bottom += 5;
			
				if (b = handleRect.ptInRect(getX(), getY()))
					{
					// The selection is reset to exactly dragArea, keeping the active cell and its
					// anchor.
					corner.set(dragArea.getRow2(), dragArea.getCol2());
					selection.setSelection(dragArea.getRow1(), dragArea.getCol1(),
						dragArea.getRow2(), dragArea.getCol2(),
						selection.getActiveRow(), selection.getActiveCol(),
						selection.getActiveAnchorRow(), selection.getActiveAnchorCol());
					}
				}
			}
		return b;
		}

	@Override
	public boolean move()
		{
		// Pointer movement still counted as a click does not change the selection.
		if (!isClick())
			{
			SheetView ssView = (SheetView)this.getView();

			CellPosition ref = ssView.getSelection().extent.cloneTCell();
			int ixPane;

			// with frozen panes, use the pane under the pointer
			int x = getX(), y = getY();
			if (ssView.getSheetViewInfo().isFrozenPanes())
				ixPane = ssView.getPane(x, y, true);
			else
				ixPane = pane;

			ssView.getPainter(ixPane, 0x7f).locateCell(getX(), getY(), ref, true, true);	
                        
			int r = ref.getRow();
			int c = ref.getCol();

			// The target is clamped so it never lies above or left of corner. Only the axis
			// dragged further is then extended.
			if (c < this.corner.getCol()) 
				c = this.corner.getCol();

			if (r < this.corner.getRow()) 
				r = this.corner.getRow();

			// which one is bigger?
			if (c - this.corner.getCol() < r - this.corner.getRow())
				c = this.corner.getCol();
			else
				r = this.corner.getRow();

			CellArea firstArea = this.originalSelection.getAreaConst(0);

			// calc the area to fill
			r = firstArea.getRow1() + ((r - firstArea.getRow1() + this.rowStep) / this.rowStep) * this.rowStep - 1;
			c = firstArea.getCol1() + ((c - firstArea.getCol1() + this.colStep) / this.colStep) * this.colStep - 1;

			((SheetController)this.controller).extendSelectionInPane(r, c, ixPane);
			return true;
			}
		return false;
		}

	@Override
	public boolean up()
		{
		SheetController ssController = (SheetController)this.controller;
		SheetView ssView = ssController.m_sheetView;
		ssView.invalidateSelection();

		// Only the cells added to dragArea are filled. If the selection did not grow there is
		// nothing to do, and the event is declined.
		CellRange2[] xy = ssView.getSelection().getAreaConst(0).subtract(dragArea);
		ssView.getSheet();

		if (xy.length != 0)
			{
			try
				{
				SheetAction ds = ssController.getAction();

				// Both the source and the target must pass the lock check before anything is
				// changed. A failure goes to the catch block below.
				ds.checkLocked(dragArea, (short)0x2f);
				ds.checkLocked(xy[0], (short)0x2f);

				if (ssController.wantsUndoableEdit())
					ssController.fireUndoableEdit(EditAction.getSheetEdit(ssView, 1073741919));

				ds.copyRange(
					xy[0], 
					// source
					dragArea,
					(short)0, 
					false, 
					(short)7);

				if (ssView.getSheetViewInfo().isAllowAutoFill())
					{
					// If the added block shares the source's top row, the drag was horizontal and
					// autoFill works across columns, starting at the column before the block.
					// Otherwise it works down rows.
					if (dragArea.getRow1() == xy[0].getRow1())
						{
						ds.autoFill(
							xy[0].getRow1(), xy[0].getCol1() - 1, 
							0, xy[0].getNrCols(), 0, xy[0].getCol1()-1, dragArea.getNrCols());
						}
					else if (dragArea.getCol1() == xy[0].getCol1())
						{
						ds.autoFill(
							xy[0].getRow1()-1, xy[0].getCol1(), xy[0].getNrRows(),
							0, xy[0].getRow1()-1, 0, dragArea.getNrRows());
						}
					}
				}
			catch (SheetException exc)
				{
				// An error with code 1 is swallowed. Any other error is shown to the user.
				if (exc.getError() != 1)
					ssView.showError(exc);
				}
			return true;
			}

		return false;
		}

	FillHandleTool(SheetController ssController) 
		{ 
		super(ssController, (short)28, true); 
		}

	}
