package app.sheet;

import app.printing.MouseHandler;
import app.richtext.IntRect;
import app.richtext.RTree;

import sheet.core.SheetException;

/**
 * Mouse tool for the fill handle: dragging the small square at a range's bottom-right corner
 * extends the range and fills it.
 */
class FillHandleTool extends MouseHandler implements TypedReference
	{
	private int rowStep, colStep, pane;

	CellPosition ek = new CellPosition();
	CellRange2 dragArea = new CellRange2();
	SelectionModel originalSelection;

	@Override
	public boolean down()
		{
		// activate the pane we work on - necessary for correct update
		SheetView gl = (SheetView)this.controller.getView();
		// The pane is saved here because move() goes back to it when panes are not frozen.
		gl.setActivePane(pane = gl.getPane(getX(), getY()));

		// since the selection gets changed while filling, we need a copy
		// of the original selection
		originalSelection = gl.getSelection().clone(gl.getSheetViewInfo());

		colStep = 1;
		rowStep = 1;
		// special case: merged cell
		Sheet s = gl.getSheet();
		// If a merged area lies inside the first selected area, the steps become the area's height
		// and width, so the fill repeats in whole multiples of that block.
		CellArea aa = originalSelection.getAreaConst(0);
		RTree.Iterator it = s.getMergedCellsIterator(
				aa.getRow1(), aa.getCol1(), aa.getRow2(), aa.getCol2());
		while (it.next())
			if (aa.contains((AnchorBase)it.get()))
				{
				rowStep = aa.getNrRows(); 
				colStep = aa.getNrCols();
				break;
				}
		it.release();
		return true;
		}

	@Override
	public boolean hit()
		{
		SheetController ad = (SheetController)this.controller;
		SheetView gl = (SheetView)this.getView();
		SelectionModel selection = gl.getSelection();

		boolean b = false;
		// helper rect to handle hits
		IntRect qz = new IntRect();
			
		// we allow auto fill if there is only one range
		if (gl.getSheetViewInfo().isAllowFillRange() 
			// don't fill in hidden selections
			&& selection.isShowableSelection()
			&& !SheetView.isPrinting() 
			// no autofiller if we are editing anything
			&& !ad.isEditing() && selection.getAreaCount() == 1)
			{
			dragArea.copy(selection.getAreaConst(0));

			// the fill handle is a small square at the bottom right corner of the range
			if (gl.getPainter(gl.getPane(getX(), getY()), 
				0x7f).getRangeRect(
				dragArea.getRow1(), dragArea.getCol1(),
				dragArea.getRow2(), dragArea.getCol2(),
				qz, true, true))
				{
				// The handle square runs from one pixel inside the range's bottom-right corner to
				// five pixels beyond it on each axis.
				qz.left = qz.right - 1;
				qz.right += 5;
				qz.top = qz.bottom - 1;
				qz.bottom += 5;
			
				if (b = qz.ptInRect(getX(), getY()))
					{
					// The corner cell becomes the anchor that move() measures the drag from.
					ek.set(dragArea.getRow2(), dragArea.getCol2());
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
		if (!isClick())
			{
			SheetView gl = (SheetView)this.getView();

			CellPosition ref = gl.getSelection().extent.cloneTCell();
			int ixPane;

			// with frozen panes, use the pane under the pointer
			int x = getX(), y = getY();
			if (gl.getSheetViewInfo().isFrozenPanes())
				ixPane = gl.getPane(x, y, true);
			else
				ixPane = pane;

			gl.getPainter(ixPane, 0x7f).locateCell(getX(), getY(), ref, true, true);	
                        
			int r = ref.getRow();
			int c = ref.getCol();

			// Cells above or left of the corner are clamped to it, so a drag only extends down or
			// right.
			if (c < this.ek.getCol()) 
				c = this.ek.getCol();

			if (r < this.ek.getRow()) 
				r = this.ek.getRow();

			// which one is bigger?
			if (c - this.ek.getCol() < r - this.ek.getRow())
				c = this.ek.getCol();
			else
				r = this.ek.getRow();

			CellArea aa = this.originalSelection.getAreaConst(0);

			// calc the area to fill
			r = aa.getRow1() + ((r - aa.getRow1() + this.rowStep) / this.rowStep) * this.rowStep - 1;
			c = aa.getCol1() + ((c - aa.getCol1() + this.colStep) / this.colStep) * this.colStep - 1;

			((SheetController)this.controller).extendSelectionInPane(r, c, ixPane);
			return true;
			}
		return false;
		}

	@Override
	public boolean up()
		{
		SheetController ad = (SheetController)this.controller;
		SheetView gl = ad.m_sheetView;
		gl.invalidateSelection();

		// The newly filled part is the current area minus the original drag area; if nothing is
		// left, nothing was filled and false is returned.
		CellRange2[] xy = gl.getSelection().getAreaConst(0).subtract(dragArea);
		gl.getSheet();

		if (xy.length != 0)
			{
			try
				{
				SheetAction ds = ad.getAction();

				// Both the source and the target are checked for locked cells before anything is
				// copied.
				ds.checkLocked(dragArea, (short)0x2f);
				ds.checkLocked(xy[0], (short)0x2f);

				Object ei = null;
				if (ad.wantsUndoableEdit())
					ad.fireUndoableEdit(EditAction.getSheetEdit(gl, 1073741919));

				ds.copyRange(
					xy[0], 
					// source
					dragArea,
					(short)0, 
					false, 
					(short)7);

				if (gl.getSheetViewInfo().isAllowAutoFill())
					{
					// Which autoFill call runs depends on whether the filled part is joined to the
					// source by rows or by columns.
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
				// An error with code 1 is swallowed without a message.
				if (exc.getError() != 1)
					gl.showError(exc);
				}
			return true;
			}

		return false;
		}

	FillHandleTool(SheetController ad) 
		{ 
		super(ad, (short)28, true); 
		}

	}
