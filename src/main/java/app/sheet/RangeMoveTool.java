package app.sheet;

///////////////////////////////////////////////////////////////////////////
// Drags the selected range by its edge to move it, or to copy it when Ctrl is held
class RangeMoveTool extends app.printing.MouseHandler implements TypedReference {
    
   CellPosition anchorCell = new CellPosition();    // -> Active cell of the selection when the drag started
   CellPosition startCorner = new CellPosition();   // -> First corner of the selected range
   CellPosition endCorner = new CellPosition();     // -> Last corner of the selected range
   CellPosition dragStart = new CellPosition();     // -> Cell under the mouse when the drag started
   CellPosition lastPos = new CellPosition();       // -> Cell under the mouse now
   CellRange2 sourceRange = new CellRange2();       // -> The range being dragged

   CellPosition offset = new CellPosition();        // -> Final row & col offsets
   SelectionModel originalSelection;
   boolean ctrlHeld;
   int activePane;
   
   public boolean hit() {
      SheetView ssView = (SheetView) controller.getView();
      SelectionModel selRange = ssView.getSelection();

      SheetController ssController = (SheetController) controller;

      CellArea range;
      app.richtext.IntRect rc = new app.richtext.IntRect();
      boolean rv = false;

      // Moving is offered only for a single visible area, outside printing and cell editing.
      if (ssView.getSheetViewInfo().isAllowMoveRange() && 
          selRange.isShowableSelection() && !SheetView.isPrinting() &&
          !ssController.isEditing() &&
          selRange.getAreaCount() == 1) {

         range = selRange.getAreaConst(0);
         anchorCell.copy(selRange.getActiveCellConst());
         startCorner.set(range.getRow1(), range.getCol1());
         endCorner.set(range.getRow2(), range.getCol2());
         sourceRange.copy(range);
         offset.set(0, 0);

         int pointX, pointY;
         pointX = getX();
         pointY = getY();
         
         int j = ssView.getPane(pointX, pointY);
         if (j < 0) {
            return rv;
         }
         // Returns false when the point lies in no pane.
         GridPainter p = ssView.getPainter(j, 127);

         if (p.getRangeRect(sourceRange.getRow1(), sourceRange.getCol1(), sourceRange.getRow2(),
                       sourceRange.getCol2(), rc, true, true)) {
            // Right now, rc is the range's client rectangle

            // Add a fudge factor: if the mouse point is within 3 pixels
            // outside one of the borders, widen the rectangle on that
            // side so that the mouse point lies exactly on its border.

            if (rc.left > pointX && rc.left - pointX < 4)
               rc.left = pointX;
            else if (pointX > rc.right - 1 && pointX - (rc.right - 1) < 4)
               rc.right = pointX+1;

            // The left/right and top/bottom tests are independent, so a point just outside a
            // corner widens both sides.
            if (rc.top > pointY && rc.top - pointY < 4)
               rc.top = pointY;
            else if (pointY > rc.bottom - 1 && pointY - (rc.bottom - 1) < 4)
               rc.bottom = pointY+1;

            // Only the one-pixel border counts, so a click inside the range still selects cells
            // instead of dragging.
            if (rc.ptInRect(pointX, pointY) && 
                (pointX == rc.left         || // Must be on an edge
                 pointX == rc.right  - 1   ||
                 pointY == rc.top          ||
                 pointY == rc.bottom - 1   )            ) {

               dragStart.copy(anchorCell);                 // Initialize "dragStart" to the anchor cell

               // Pane painter 0 converts the point to a cell; 127 supplied the range rectangle
               // above.
               p = ssView.getPainter(j, 0);
               p.pointToCell(pointX, pointY, dragStart, false, false);

               // Clamping keeps the drag origin inside the source range even when the point was in
               // the widened fudge area.
               range.putCellInRange(dragStart);            // Now "dragStart" holds the cell under the mouse
               lastPos.copy(dragStart);                    // move() updates lastPos from here
               offset.set(0, 0);
               rv = true;
            }
         }
      }
      return rv;
   }

   public boolean move() {
      SheetView ssView = (SheetView) controller.getView();
      if (!isClick()) {
         // Starting from dragStart gives pointToCell a fallback when the point maps to no cell.
         lastPos.copy(dragStart);
         
         GridPainter p = ssView.getPainter(activePane, 127);
         
         p.pointToCell(getX(), getY(), lastPos, true, true);
         offset.subtract(lastPos, dragStart);

         // Check;  if it is off the sheet, make sure we are only dragging in on the sheet
         CellPosition tempPos = new CellPosition();
         // Test the top-left corner after shifting; a negative overshoot is pulled back, but the
         // offset is never made positive here.
         tempPos.add(sourceRange.getRow1(), sourceRange.getCol1(), offset);
         
         int minR = ssView.getPainter(activePane, 0).m_rowList.getMinIndex();
         int minC = ssView.getPainter(activePane, 0).m_colList.getMinIndex();
         
         // Example: minC 0, source column 2, offset -5 gives column -3, so offset becomes -2.
         if (tempPos.getCol() < minC) {
            offset.col += minC - tempPos.getCol();
            if (offset.col > 0) offset.col = 0;
         }

         if (tempPos.getRow() < minR) {
            offset.row += minR - tempPos.getRow();
            if (offset.row > 0) offset.row = 0;
         }

         // The bottom-right corner is then capped at column 32767 and row 1073741823.
         tempPos.add(sourceRange.getRow2(), sourceRange.getCol2(), offset);
         if (tempPos.getCol() > 32767)
            offset.col -= (tempPos.getCol() - 32767);

         if (tempPos.getRow() > 1073741823)
            offset.row -= (tempPos.getRow() - 1073741823);

         // show it:
         int row1 = anchorCell.getRow() + offset.getRow();
         int col1 = anchorCell.getCol() + offset.getCol();

         // The selection itself shows the drop target; up() reads area 0 as the destination.
         ssView.getSelection().
               setSelection(startCorner.getRow() + offset.getRow(),
                            startCorner.getCol() + offset.getCol(),
                            endCorner.getRow() + offset.getRow(),
                            endCorner.getCol() + offset.getCol(),
                            row1, col1, row1, col1);

         ssView.invalidateSelection();
      }
      return true;
   }         

   public boolean up() {
      setCursor((short) 29);
      SheetController ssController = (SheetController) controller;
      SheetView ssView = ssController.m_sheetView;
      ssView.clearAutoScrollPane();
      SelectionModel selRange = ssView.getSelection();
      selRange.noMerge = false;
      // A zero offset means the drag ended where it began, so nothing changes.
      if (offset.getRow() == 0 && offset.getCol() == 0) ;
      // Do nothing
      else {
         SheetAction sc = ssController.getAction();
         // Check that neither the source nor the destination range
         // is locked before changing anything.

         try {

            // Check 1:  Is the source range locked?
            sc.checkLocked(sourceRange, (short) 47);

            // Check 2:  Is the destination range locked?
            sc.checkLocked(selRange.getAreaConst(0), (short) 47);

            // The undo entry is recorded before the copy or move so it captures the prior state.
            if (ssController.wantsUndoableEdit()) {
               EditAction ea;
               if (ctrlHeld) 
                  ea =  EditAction.getSheetEdit(ssView, 1073741922);
               else
                  ea =  EditAction.getSheetEdit(ssView, 1073741923);
               ssController.fireUndoableEdit(ea);
            }

            // Ctrl, sampled at mouse down, copies the range; otherwise it is moved by the offset.
            if (ctrlHeld) {
               sc.copyRange(selRange.getAreaConst(0),
                                sourceRange, (short) 0, false, (short) 7);
            }
            else {
               sc.moveRange(sourceRange.getRow1(),  sourceRange.getCol1(), sourceRange.getRow2(), sourceRange.getCol2(), offset.getRow(),
                             offset.getCol(), false, false, 0);
            }
            selRange.normalizeSelection();
         }
         catch (sheet.core.SheetException se){
            // Restore the original selection
            selRange.setSelection(startCorner.getRow(), startCorner.getCol(),
                                  endCorner.getRow(), endCorner.getCol(),
                                  anchorCell.getRow(), anchorCell.getCol(),
                                  anchorCell.getRow(), anchorCell.getCol());

            // On failure the selection returns to the source range before the error is shown.
            ssView.showError(se);
         }
         ssController.invalidateEdit();
      }
      return true;
   }

   public boolean down() {
      ctrlHeld = controller.isControlDown();
      SheetView ssView = (SheetView) controller.getView();
      SelectionModel selRange =  ssView.getSelection();
      // Keep a copy of the original selection range
      originalSelection = selRange.clone(ssView.getSheetViewInfo());
      // noMerge stays set for the whole drag and is cleared in up().
      selRange.noMerge = true;
      activePane = ssView.getPane(getX(), getY());
      // The pane under the press is kept so every move converts points in that same pane.
      ssView.setAutoScrollPane(activePane);
      setCursor((short) 0);
      return true;
   }

   RangeMoveTool(SheetController c) {
      super(c, (short) 29, true);
   }   

}
