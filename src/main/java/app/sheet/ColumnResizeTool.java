/*
 * Mouse tool for dragging a column boundary in the sheet header to resize columns. hit finds the
 * boundary near the pointer and records the column, its start position, width and the grab offset;
 * down and move draw an inverted line as feedback; up converts the dragged pixel width to stored
 * units and applies it. A colIndex of -1 stands for the right edge of the header itself and sets
 * the header width. fireUndoableEdit decides whether only the dragged column changes or every
 * whole-column selection area does, and dblClk autofits using the same rule.
 */
package app.sheet;

import app.richtext.DeviceContext;
import sheet.core.SheetException;

class ColumnResizeTool extends SheetMouseHandler
{
   /**
    * Pixels on either side of a boundary that count as a hit; hit narrows this for narrow columns.
    */
   private static int HIT_MARGIN = 4;

   /**
    * Pointer x minus the boundary position at hit time; move keeps it so the line follows the
    * pointer by the same offset.
    */
   int grabOffset;
   int curPos;
   int startPos;
   int width;
   int colIndex;

   @Override
   public boolean dblClk()
   {
      SheetView sheetView = (SheetView) this.getView();
      SelectionModel selection = sheetView.getSelection();

      try
      {
         if( this.fireUndoableEdit() )
         {
            // Autofit spans rows 0 through 1073741823 of the dragged column; with colIndex -1
            // there is no column to fit.
            if( this.colIndex >= 0 )
               sheetView.setColWidthAuto( 0, this.colIndex, 1073741823, this.colIndex, true );
         }
         else
            for( int i = 0; i < selection.getAreaCount(); ++i )
               if( selection.getAreaConst( i ).isWholeCols() )
                  sheetView.setColWidthAuto( 0, selection.getAreaConst( i ).getCol1(), 1073741823, selection.getAreaConst( i ).getCol2(), true );
      }
      catch( SheetException e )
      {
         sheetView.showError( e );
      }

      return true;
   }

   @Override
   public boolean down()
   {
      this.drawInvertedLine();
      return true;
   }

   @Override
   public boolean hit()
   {
      // With both Ctrl and Shift held this tool never claims the pointer.
      if( this.controller.isControlDown() && this.controller.isShiftDown() )
      {
         return false;
      }
      else
      {
         SheetView sheetView = (SheetView) this.getView();
         SelectionModel selection = sheetView.getSelection();
         boolean hit = false;
         SheetController sheetController = (SheetController) this.controller;
         int x = this.getX();
         int y = this.getY();
         // x is moved left by HIT_MARGIN unless it lies within HIT_MARGIN of the column list start
         // of painter 3, so a pointer just right of a boundary finds the pane of the column to its
         // left.
         int pane = sheetView.getPane( x <= sheetView.getPainter( 3, 127 ).m_colList.startPos + ColumnResizeTool.HIT_MARGIN ? x : x - ColumnResizeTool.HIT_MARGIN, y );
         if( pane >= 0 )
         {
            HeaderList rowList = sheetView.getPainter( pane, 127 ).m_rowList;
            // Hits count only outside cell editing and between the top and bottom of the pane's
            // row list.
            if( !sheetController.isEditing() && y >= rowList.startPos && y <= rowList.lastPos )
            {
               HeaderList colList = sheetView.getPainter( pane, 0 ).m_colList;

               int l;
               int u;
               // Pass -1 tests the header's right edge; each later pass tests the end of one
               // visible column.
               for( int i = -1; i < colList.pageIndexCount; ++i )
               {
                  if( i == -1 )
                  {
                     this.colIndex = -1;
                     this.startPos = colList.lastPos;
                     this.curPos = colList.lastPos;
                     this.width = colList.lastPos - colList.startPos;
                  }
                  else
                  {
                     this.colIndex = colList.pages[i].index;
                     this.startPos = colList.pages[i].end;
                     this.curPos = colList.pages[i].end;
                     this.width = colList.pages[i].end - colList.pages[i].start + 1;
                  }
                  this.grabOffset = x - this.curPos;
                  l = -ColumnResizeTool.HIT_MARGIN;
                  u = ColumnResizeTool.HIT_MARGIN;
                  // The grab zone never reaches past half of this column or half of the next one
                  int lowerLimit = -(this.width / 2 - 1);
                  // Example: this column 6 px wide gives lowerLimit -2, and a next column 4 px
                  // wide gives upperLimit 1, so the zone shrinks from -4..4 to -2..1. The last
                  // column keeps the full upper margin.
                  int upperLimit = i != colList.pageIndexCount - 1 ? (colList.pages[i + 1].end - colList.pages[i + 1].start + 1) / 2 - 1 : u;
                  if( lowerLimit > l )
                  {
                     l = lowerLimit;
                  }
                  if( upperLimit < u )
                  {
                     u = upperLimit;
                  }

                  if( this.grabOffset >= l && this.grabOffset <= u )
                  {
                     // Right of the boundary, colIndex moves on over following columns that aren't
                     // visible, ending on the last hidden one of the run with width 0, so the drag
                     // reveals it.
                     while( this.grabOffset > 0 && this.colIndex < 32767 && this.colIndex >= colList.firstRepeat && !colList.isVisibleRow( this.colIndex + 1 ) )
                     {
                        ++this.colIndex;
                        this.width = 0;
                     }

                     return true;
                  }
               }
            }
            return hit;
         }
         return hit;
      }
   }

   @Override
   public boolean move()
   {
      // During a click, or when the pointer hasn't moved, nothing is drawn. The old line is
      // erased, then redrawn at the new spot. Adapters that don't invert on drag get up called on
      // every move, so the width applies live.
      if( !this.isClick() && this.getX() != this.curPos + this.grabOffset )
      {
         this.drawInvertedLine();
         this.curPos = this.getX() - this.grabOffset;
         this.drawInvertedLine();
         if( !this.getView().getAdapter().isInvertOnDrag() )
         {
            this.up();
         }
      }

      return true;
   }

   @Override
   public boolean up()
   {
      SheetView view = (SheetView) this.getView();
      SheetController controller = (SheetController) this.controller;
      SelectionModel selection = view.getSelection();
      int dpi;
      int newWidth;
      // Erases the last feedback line before the width is applied.
      this.drawInvertedLine();

      if( view.getBook().isColWidthInTwips() )
      {
         dpi = view.getBook().getScreenResolutionY();
         // Pixels become twips, rounded, then scaled by 100 / view scale. Example: 96 px at 96 dpi
         // and scale 100: (138240 + 48) / 96 = 1440, then 1440.5 truncates to 1440.
         newWidth = (int) (((this.width + (this.curPos - this.startPos)) * 1440 + dpi / 2) / dpi * (100.0 / view.getSheetViewInfo().getScale()) + 0.5);
      }
      else
      {
         dpi = view.getSheet().getDefaultCharWidth( view.getSheetViewInfo() );
         // Width is stored in 1/256 of the default character width, rounded. Example: 70 px with 7
         // px characters: (17920 + 3) / 7 = 2560.
         newWidth = ((this.width + (this.curPos - this.startPos)) * 256 + dpi / 2) / dpi;
      }
      // Result is clamped to 0..65280, so dragging past the left edge gives 0.
      if( newWidth > 65280 )
         newWidth = 65280;
      else if( newWidth < 0 )
         newWidth = 0;

      SheetAction action = controller.getAction();
      if( this.colIndex == -1 )
      {
         action.setHeaderWidth( newWidth );
      }
      else
      {
         // With formulas shown the width is halved before it is stored.
         if( view.getSheetViewInfo().isShowFormulas() )
            newWidth /= 2;

         try
         {
            EditAction undoableEdit = null;
            // The undo edit is captured before any width changes and fired only after all changes
            // succeed.
            if( controller.wantsUndoableEdit() )
               undoableEdit = EditAction.getRegionEdit( view, 1073741918 );
            if( this.fireUndoableEdit() )
            {
               action.setColWidth( this.colIndex, this.colIndex, newWidth, false );
            }
            else
            {
               for( int i = 0; i < selection.getAreaCount(); ++i )
               {
                  if( selection.getAreaConst( i ).isWholeCols() )
                     action.setColWidth( selection.getAreaConst( i ).getCol1(), selection.getAreaConst( i ).getCol2(), newWidth, false );
               }
            }

            if( undoableEdit != null )
               controller.fireUndoableEdit( undoableEdit );
         }
         catch( SheetException e )
         {
            view.showError( e );
         }
      }

      return true;
   }

   ColumnResizeTool( SheetController controller )
   {
      super( controller, (short) 25, false );
   }

   /**
    * move relies on a second call at the same curPos removing the first line; the line is 1 px
    * wide and 32000 px tall.
    */
   void drawInvertedLine()
   {
      if( this.getView().getAdapter().isInvertOnDrag() )
      {
         DeviceContext dc = this.getView().getDC();
         dc.patInvert( this.curPos, 0, 1, 32000 );
         this.getView().release( dc );
      }
   }

   /**
    * Returns false when colIndex lies inside any whole-column selection area; callers then resize
    * every such area instead of only colIndex.
    */
   boolean fireUndoableEdit()
   {
      boolean result = true;
      SelectionModel selection = ((SheetView) this.getView()).getSelection();

      for( int i = 0; i < selection.getAreaCount(); ++i )
      {
         if( selection.getAreaConst( i ).isWholeCols() )
         {
            int colStart = selection.getAreaConst( i ).getCol1();
            int colEnd = selection.getAreaConst( i ).getCol2();
            if( colStart <= this.colIndex && colEnd >= this.colIndex )
            {
               result = false;
               break;
            }
         }
      }

      return result;
   }
}
