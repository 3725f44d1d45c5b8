/*
 * Paints a pivot range's label text so that it fills its cell area. paint first checks that the
 * sheet allows using pivot ranges. layoutText then maps the cell range to pixels through the
 * pane's painter and picks horizontal or vertical text. fitFont shrinks a sans-serif font until
 * the measured text fits. The rectangles, text format and font are fields shared by every call,
 * and each call overwrites them.
 */
package pivot;

import app.richtext.ColorValue;
import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.IntRect;
import app.richtext.TextFormat;

import app.sheet.CellRange2;
import app.sheet.GridPainter;
import app.sheet.SheetView;
import com.selnotia.WorkBook;

import sheet.core.MutableText;

public class CellTextFitter {

   private final PivotOverlay overlay;
   private final int paneIndex;
   private final IntRect cellRect = new IntRect();
   private final IntRect textRect = new IntRect();
   private final TextFormat textFormat = new TextFormat();
   /**
    * Cached font and its height in twips; fitFont keeps this font when the cell's full height
    * already matches it and builds a new one otherwise.
    */
   private Font font;
   private int fontHeight;

   CellTextFitter(PivotOverlay overlay, int paneIndex) {
      this.overlay = overlay;
      this.paneIndex = paneIndex;
   }

   private SheetView getView() {
      return this.overlay.getView();
   }

   private GridPainter getPainter() {
      return this.getView().getPainter(this.paneIndex);
   }

   private void rangeToRect(CellRange2 range, IntRect rect) {
      // The end row and column are passed as row2 + 1 and col2 + 1 with zero offsets, so the
      // rectangle reaches the far edge of the last row and column.
      this.getPainter().rangeToPos(range.getRow1(), (short)0, range.getCol1(), (short)0, range.getRow2() + 1, (short)0, range.getCol2() + 1, (short)0, rect);
   }

   // Shrinks the font in steps until the drawn text fits inside the cell rectangle.
   private void fitFont(DeviceContext dc, MutableText text) {
      boolean first = true;
      int height = this.cellRect.getHeight();
      this.fontHeight = dc.device2TwipsY(height);
      if (this.font == null || this.font.getHeight() != this.fontHeight) {
         this.font = Font.getLocalSansSerif(dc.getAdapter(), this.fontHeight, true, false);
      }

      do {
         if (first) {
            first = false;
         } else {
            // Each retry shrinks the target height by 5 device units; the loop ends once the
            // measured text fits both dimensions or the height cannot shrink further.
            height -= 5;
            this.fontHeight = dc.device2TwipsY(height);
            this.font = Font.getLocalSansSerif(dc.getAdapter(), this.fontHeight, true, false);
         }

         this.textFormat.setFont(this.font);
         // The loop condition compares textRect against cellRect after this call. For a 42-unit
         // cell the heights tried are 42, 37, 32 and so on, down to 2 at most. A cell of 5 units
         // or less gets a single try.
         dc.drawText(text, this.textRect, this.textFormat, 32768L);
      } while(height > 5 && (this.textRect.getHeight() > this.cellRect.getHeight() || this.textRect.getWidth() > this.cellRect.getWidth()));

   }

   // Swaps the rectangle's horizontal and vertical coordinates.
   private static void transpose(IntRect rect) {
      rect.set(rect.top, rect.left, rect.bottom, rect.right);
   }

   // Returns true when the cell is tall enough for the text to be laid out vertically.
   private boolean layoutText(DeviceContext dc, CellRange2 range, MutableText text) {
      this.cellRect.set(0, 0, 0, 0);
      this.rangeToRect(range, this.cellRect);
      // Integer test: for a width of 40, 40 * 5 / 4 is 50, so only heights of 51 or more count as
      // vertical.
      boolean vertical = this.cellRect.getHeight() > this.cellRect.getWidth() * 5 / 4;
      if (vertical) {
         // After the swap, fitFont takes the cell's width as the height it must fill.
         transpose(this.cellRect);
      }

      this.fitFont(dc, text);
      // Recomputed without the swap, because paint tests and draws with the real cell rectangle.
      this.rangeToRect(range, this.cellRect);
      return vertical;
   }

   protected void paint(DeviceContext dc, int x, int y, int width, int height, CellRange2 range, MutableText text) {
      SheetView view = this.getView();
      if (view.getSheet().isAllowed(WorkBook.sheetProtectionAllowUsePivotRanges)) {
         short antialiasing = dc.getAntialiasing();
         dc.setAntialiasing((short)1);
         // Reset on every call, since an earlier vertical paint leaves the shared format at
         // orientation 3.
         this.textFormat.setOrientationType(0);
         this.textFormat.setHorizontalAlignment(2);
         this.textFormat.setVerticalAlignment(1);
         boolean vertical = this.layoutText(dc, range, text);
         // Layout runs first because this test needs the cell rectangle; nothing is drawn when the
         // cell lies outside the area being repainted.
         if (this.cellRect.intersects(x, y, x + width, y + height)) {
            if (vertical) {
               this.textFormat.setOrientationType(3);
            }

            dc.setTextColor(66);
            this.font.setColor(new ColorValue(66));
            dc.drawText(text, this.cellRect, this.textFormat, 34L);
         }

         dc.setAntialiasing(antialiasing);
      }
   }
}
