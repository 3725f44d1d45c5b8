package app.sheet;

import app.richtext.DeviceContext;

///////////////////////////////////////////////////////////////////////////
// Sets the Row Height
class RowResizeTool extends SheetMouseHandler {
   int dragOffset, dragPos, rowStart, rowHeight, rowIndex;
   
   private static int headerOffset = 4;
   
   public boolean hit() {
      // prevent from allowing selecting a row when employing Ctrl+Shift-Click multiple selection
      if (controller.isControlDown() && 
            controller.isShiftDown()) {
         return false;
      }
      
      int i, j;
      SheetView ssView;
      GridPainter p;
      PageBreakLayout cl, rl;
      ssView = (SheetView) getView();
      int x = getX();
      int y = getY();
      // Below the top row area, y is moved up by headerOffset so a point just under a boundary
      // still maps to the pane above it.
      j = ssView.getPane(x, y <= ((rl = ssView.getPainter(3, 127).m_rowList).startPos + headerOffset) 
                              ? y : y - headerOffset);
      if (j < 0) return false;
      p = ssView.getPainter(j, 127);
      cl = p.m_colList;
      // The pointer must be within the column span of the pane.
      if (((SheetController) controller).isEditing() || x < cl.startPos || x > cl.lastPos) return false;
      
      rl = p.m_rowList;
      for (i = -1; i < rl.pageIndexCount; i++) {
         // Index -1 stands for the header above the first row.  It is tested
         // first so that it is not confused with row index 0.
         if (i == -1) {
            rowIndex = -1;
            // The header boundary sits at the row list's last position; its height spans the whole
            // list.
            rowStart = dragPos = rl.lastPos;
            rowHeight = rl.lastPos - rl.startPos;
         }
         else {
            rowIndex    = rl.pages[i].index;
            rowStart        = rl.pages[i].end;
            dragPos       = rl.pages[i].end;
            rowHeight   = rl.pages[i].getSize();
         }

         // The drag region reaches headerOffset pixels to each side of the
         // boundary, but no more than half of the neighbouring rows.
         dragOffset = y - dragPos;
         int dwn = -headerOffset, up = headerOffset;
         // Each side of the zone is headerOffset or half the adjacent row less one, whichever is
         // smaller; e.g. a 6-pixel row limits it to 2.
         int a = -(rowHeight/2 - 1);
         int b = (i != rl.pageIndexCount-1) ? (rl.pages[i+1].getSize()/2 - 1)
             : up;
         if (a > dwn) dwn = a;
         if (b < up) up = b;

         if (dragOffset >= dwn && dragOffset <= up) {
            // Below the boundary, skip the rows that are not shown
            while (dragOffset > 0 && rowIndex < rl.getLastBreakIdx() && 
                   rowIndex >= rl.getModelPos() && 
                   !rl.isVisibleRow(rowIndex+1)) {
               rowIndex ++;
               rowHeight = 0;
            }
            return true;
         }
      }
      return false;
   }
   
   public void invert() {
      if (getView().getAdapter().isInvertOnDrag()) {
         DeviceContext dc = getView().getDC();
         // Inverting the same line twice restores it, so each move inverts the old line then the
         // new one.
         dc.patInvert(0, dragPos, 32000, 1);
         getView().release(dc);
      }
   }

   public boolean move() {
      // Don't do anything if this move was actually a click
      if (!isClick() && getY() != (dragPos + dragOffset)) {
         // Invert old line
         invert();
         
         // Adjust the drag position so that it's under the mouse
         dragPos = getY() - dragOffset;
         
         // Invert new line
         invert();
      
         // Without drag inversion the row is resized live on each move.
         if (!getView().getAdapter().isInvertOnDrag()) {
            up();
         }
      }
      return true;
   }

   public boolean up() {
      invert();
      int height;
      SheetController ssController = (SheetController) controller;
      SheetView ssView = ssController.m_sheetView;
      int scale = ssView.getPainter(ssView.getActivePane(), 127).logPixelsY;
      // Convert pixels to twips
      height = ((rowHeight + (dragPos - rowStart)) * 1440 + scale/2)/scale;

      // Keep between zero and 28800 twips
      if (height > 28800) height = 28800;
      if (height < 0) height = 0;

      SelectionModel selRange = ssView.getSelection();
      SheetAction sc = ssController.getAction();
      if (rowIndex != -1) {
         boolean okToResize = true;

         // When the dragged row lies inside a whole-row selection, every whole-row area gets the
         // new height.
         for (int i = 0; i < selRange.getAreaCount(); i++) {
            if (selRange.getAreaConst(i).isWholeRows()) {
               int r1 = selRange.getAreaConst(i).getRow1(), r2 = selRange.getAreaConst(i).getRow2();
               if (r1 <= rowIndex && r2 >= rowIndex) {
                  okToResize = false;
                  break;
               }
            }
         }

         try {
            if (ssController.wantsUndoableEdit()) {
               ssController.fireUndoableEdit(EditAction.getRegionEdit(ssView, 1073741917));
            }


            // If we dragged a row that was not in the selection,
            // then only resize that row
            if (okToResize) {
               sc.setRowHeight(rowIndex, rowIndex, height, false, false);
            }
            // If we dragged a row that was in the selection,
            // then resize all the rows that were selected.
            else {
               for (int i = 0; i < selRange.getAreaCount(); i++) {
                  if (selRange.getAreaConst(i).isWholeRows()) {
                     sc.setRowHeight(selRange.getAreaConst(i).getRow1(), selRange.getAreaConst(i).getRow2(), height, false, false);
                  }
               }
            }
         }
         catch (sheet.core.SheetException se){
            getView().showError(se);
         }
      }
      else {
         // Index -1 resizes the header row, without an undo entry.
         sc.setHeaderHeight(height);
      }
      return true;
   }

   public boolean dblClk() {
      SheetView view = (SheetView) getView();

      try {
         if (isNotInWholeRowSelection()) {
            if (rowIndex >= 0) {
               // Auto-fit spans columns 0 through 32767 of the row.
               view.setRowHeightAuto(rowIndex, 0, rowIndex, 32767, true, false);
            }
         }
         else {
            SelectionModel sel = view.getSelection();
            for (int i = 0; i < sel.getAreaCount(); i++) {
               if (sel.getAreaConst(i).isWholeRows()) {
                  view.setRowHeightAuto(sel.getAreaConst(i).getRow1(), 0, 
                                        sel.getAreaConst(i).getRow2(), 32767, true, false);
               }
            }
         }
      }
      catch (sheet.core.SheetException se){
         getView().showError(se);
      }
      return true;
   }

   public boolean down() {
      invert();
      return true;
   }

   boolean isNotInWholeRowSelection() {
      SelectionModel sel = ((SheetView) getView()).getSelection();
      for (int i = 0; i < sel.getAreaCount(); i++) {
         if (sel.getAreaConst(i).isWholeRows()) {
            boolean between = 
               (sel.getAreaConst(i).getRow1() <= rowIndex) && 
               (sel.getAreaConst(i).getRow2() >= rowIndex);
            if (between) {
               return false;
            }
         }
      }
      return true;
   }

   RowResizeTool(SheetController c) {
      super(c, (short) 24, false);
   }   

}
