/*
 * Drop-down list popup for a combo box. View paints each item of the combo's model as a
 * fixed-height row and draws a hilite row over them. Controller hands mouse events to SelectMouser
 * when no other handler is picked and the point lies in the adapter's bounds. Moving the pointer
 * hilites the row under it through hiliteSelection. Releasing picks that row through
 * handleSelection, which sets the model's selection, hides the popup and notifies the combo view's
 * listener. Rows are numbered from 1.
 */
package app.sheet;

public class ListPopup extends sheet.core.CopyableBase {
   
   /** Mouse handler that picks an item of the list
    */
   public static class SelectMouser extends app.printing.MouseHandler {
      
      app.richtext.Frame2 bounds; // scratch for hit
      
      public SelectMouser(Controller c) {
         super(c, (short)0, false);
         bounds = new app.richtext.Frame2();
      }
      
      /**
       * On release, selects the row under the pointer and closes the popup.
       */
      public boolean up() {
         ((ListPopup.View) getView())
               .handleSelection(getX(), getY());
         return true;
      }
      
      public boolean move() {
         ((ListPopup.View) getView())
         .hiliteSelection(getX(), getY());
         return true;
      }
      
      public boolean wantMovesWithMouseUp() {
         return true;
      }
      
      public boolean hit() {
         controller.getAdapter().getBounds(bounds);
         // Offset to local coordinates
         return bounds.contains(getX(), getY()+bounds.y);
      }
   }

   /**
    * The controller for the list
    */
   public static class Controller extends app.printing.OverlayDispatcher {

      protected SelectMouser selectMouser;
      
      public Controller(View v) {
         super(v);
         selectMouser = new SelectMouser(this);
      }
      /**
       * The base dispatcher chooses first; selectMouser is stored in mouser[0] only if no handler
       * was picked and the pointer is inside the popup bounds.
       */
      protected boolean pickMouser2(app.printing.MouseHandler[] mouser) {
         boolean rv = super.pickMouser2(mouser);
         if (!rv && selectMouser.hit()) {
            mouser[0] = selectMouser;
            rv = true;
         }
         return rv;
      }
   }

   /**
    * The view of the list model.
    */
   public static class View extends app.printing.BaseView {
      protected ComboShape.View listView;
      
      /**
       * The list of the given combo box, shown through the adapter of the popup window.
       */
      public View(ComboShape.View listView, app.printing.ChartSetup adapter) {
         super(listView.getComboBoxModel(), adapter);
         this.listView = listView;
         itemRect = new app.richtext.Frame2();
         // one item a default row high
         itemHeight = listView.getMaxSimpleSize();
         hiliteFont = new app.richtext.Font(listView.getPaintFont());
         controller = new Controller(this);
      }
      ComboShape.Model getListModel() {
         return (ComboShape.Model) getModel();
      }
      
      // Where to draw an item
      app.richtext.Frame2 itemRect;
      
      // The hilited row
      int hiliteRow;
      
      int itemHeight;
      public int getItemHeight()
         { return itemHeight; }
      
      app.richtext.Font hiliteFont;
      /**
       *  @return the palette of the list view
       */
      public app.richtext.ExcelPalette getPalette() {
         return listView.getPalette();
      }
      
      // Given Mouse Y, find the row
      public int getRow(int y) {
         // Integer division gives a 0-based row and the +1 makes it 1-based. For example,
         // itemHeight 20 and y 45 gives 45/20+1 = 3. The result is clamped to the range
         // 1..numItems, but with an empty list it becomes 0.
         int row = y/getItemHeight()+1;
         if (row < 1) {row = 1;}
         else if (row > getListModel().getNumItems()) {
            row = getListModel().getNumItems();
         }
         return row;
      }
      
      public void handleSelection(int col, int row) {
         // The row argument is a pixel y, converted to an item row by getRow.
         getListModel().setSelection(getRow(row), true);
         getAdapter().setVisible(false);
         if (listView.m_listener != null) listView.m_listener.onSelection();
      }
      
      public void hiliteSelection(int col, int row) {
         row = getRow(row);
         // Repaints only when the pointer crosses into another row, not on every move inside one.
         if (row != hiliteRow) {
            invalidate();
            hiliteRow = row;
         }
      }
      
      public void paint(app.richtext.DeviceContext dc, int left, int top, int width, int height) {
         dc.setPen(1);
         dc.setFill(1);
         
         // Each item i is drawn at y = (i-1)*itemHeight, from top to bottom.
         for (int i = 1; i <= getListModel().getNumItems(); i++) {
            drawText(dc, i, left, width, listView.getPaintFont());
         }
         
         // hiliteRow starts at 0, so nothing is hilited until the first move. It is drawn after
         // the items so that it covers its row.
         if (hiliteRow > 0 && getListModel().getNumItems() > 0) {
            dc.setPen(74);
            dc.setFill(74);
            drawText(dc, hiliteRow, left, width-1, 
                  hiliteFont);
         }
         // The base paint runs last, on top of the items.
         super.paint(dc, left, top, width, height);
      }
   
      void drawText(app.richtext.DeviceContext dc, int row, int left, int width, app.richtext.Font font) {
         // For example, row 3 with itemHeight 20 gives a rectangle at y 40. The rectangle is
         // filled with the current pen and fill, then shifted 7 pixels right so the text is inset.
         // Its width is left unchanged.
         itemRect.setBounds(left, (row-1)*getItemHeight(), width, getItemHeight());
         dc.rectangle(itemRect);
         itemRect.x+=7;
         dc.setFont(font, 
                        listView.getPainter().scale, 
                        listView.getPainter().logPixelsY);
         dc.drawText(getListModel().getItemText(row, true), 
               itemRect, 0l);   
      }
   }
}
