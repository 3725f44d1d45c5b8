/*
 * Converts worksheet row or column sizes into pixels for the axis chosen by rowAxis. configure
 * stores the sheet, view state, heading visibility, resolutions and a character width. The sizing
 * methods then scale stored sizes by dpi/1440, or by charWidth/256 for columns when the book does
 * not use twips. The full constructor measures the character width itself and calls configure,
 * while the one-argument constructor leaves all of these unset.
 */
package app.sheet;

import app.richtext.TextMeasurer;

public class RowColSizer   
{
   int outlinelevel;
   private WorkSheet workSheet;
   private SheetViewState viewState;
   private HeadingVisibility headings;
   private int dpiX;
   int dpiY;
   int charWidth;
   private boolean rowAxis;

   /* Converts a column width between character units and pixels.
    */
   public int convertColWidth(int width, boolean viewPixels) 
   {
      // Scales width by (charWidth/256)/(dpiX/1440) when viewPixels is set and by the inverse
      // otherwise, rounding half up. With charWidth 8 and dpiX 96, 2560 maps to 1200 and 1200 maps
      // back to 2560.
      return viewPixels ? 
               (int) (charWidth  / 256d  /  
                        (dpiX / 1440d) * width + 0.5) 
               : (int) (dpiX / 1440d  /  
                        (charWidth / 256d) * width + 0.5);
   }

   int getHeaderSize()
   {
      if (headings != null && workSheet != null)
      {
         // rowAxis selects the row axis. When the matching heading is off, the header size is
         // 0.
         if (rowAxis ? !headings.isShowColHeading(outlinelevel) 
            :  !headings.isShowRowHeading(outlinelevel))
            return 0;
         else
           return rowAxis ? (workSheet.getHeaderHeight() * dpiY / 1440)
                   : workSheet.getBook().isColWidthInTwips()?
                     (workSheet.getHeaderWidth() * dpiX / 1440) :
                      (workSheet.getHeaderWidth() * charWidth / 256) ;
      }
      return 0;
   }

   ColumnInfo getInfoAt(int index)
   {
      return rowAxis ? workSheet.getRowInfo(index) 
                          : workSheet.getColInfo(index); 
   }

   int sizeOf(int index)
   {
      if (workSheet == null)
         return 0;
      if (rowAxis)
         return workSheet.getRowInfo(index).getSize() * dpiY / 1440; 
      else
      {
         ColumnInfo info = workSheet.getColInfo(index);
         int size = workSheet.getBook().isColWidthInTwips() ? 
            (info.getSize() * dpiX / 1440) :  (info.getSize() * charWidth / 256) ;
         // With formulas shown, column widths are doubled; row heights are not.
         if (viewState.isShowFormulas())
           size *= 2;
         return size;
      }   
   }

   /* The default size of the axis in pixels, converted as sizeOf converts a size.
    */
   int getDefaultSize()
   {
      if (workSheet == null)
         return 0;
      // The cast requires the worksheet to be a Sheet.
      Sheet sheet = (Sheet) workSheet;
      if (rowAxis)
         return sheet.getDefaultRowHeight() * dpiY / 1440;
      int width = sheet.getDefaultColWidth();
      return workSheet.getBook().isColWidthInTwips() ? width * dpiX / 1440 : width * charWidth / 256;
   }

   int neighbourIndex(int index, boolean forward)
   {
      ColumnInfo neighbour = rowAxis ? workSheet.getRowInfo(index) :
                  workSheet.getColInfo(index);
      // Steps over the whole entry that contains index. An entry 4..9 gives 10 forward and 3
      // backward, and an entry starting at 0 gives -1 backward.
      return forward ? neighbour.lastRC + 1 : neighbour.firstRC - 1;
   }

   void configure(WorkSheet workSheet, SheetViewState viewState, 
                  HeadingVisibility headings, int dpiX,
                  int dpiY, int charWidth, boolean rowAxis       ,
                  boolean activeSheetAccess)
   {
      this.workSheet = workSheet;
      this.viewState = viewState;
      this.headings = headings;
      this.dpiX = dpiX;
      this.dpiY = dpiY;
      this.charWidth = charWidth;

      this.rowAxis = rowAxis;

      // Unless activeSheetAccess is set, the worksheet also receives the character width and both
      // resolutions.
      if (!activeSheetAccess)
         workSheet.setSizingInfo(charWidth, dpiX, dpiY);
   }
   
   /**
    * configure must run before getInfoAt or neighbourIndex. Until then sizeOf, getDefaultSize and
    * getHeaderSize return 0.
    */
   RowColSizer(int level0)
   {
      outlinelevel = level0;
   }
   
   RowColSizer(int level0, WorkSheet workSheet, 
               SheetViewState viewState, HeadingVisibility headings, 
               boolean rowAxis, TextMeasurer textmeasurer)
   {
      outlinelevel = level0;
      Workbook book = (Workbook) workSheet.getBook();
      // zero_width becomes charWidth. It is the measured digit width when a measurer is given,
      // otherwise an estimate: font height 220 at scale 100 gives (int)(7.7 + 0.5) = 8. On the row
      // axis it stays 0.
      int zero_width = 0;


      if (!rowAxis && textmeasurer != null)
      {    // width of the digit zero in the default font
         textmeasurer.setFont(book.getDefaultFont(),
                              book.getGroup(), viewState.getScale());
         zero_width = textmeasurer.width('0');
         textmeasurer.releaseFont();
      }
      else if (!rowAxis)
         // without a text layout (no window) the book's estimate: 0.035 times the font height
         zero_width = (int) (book.getDefaultFont().getHeight() * 0.035 * viewState.getScale() / 100 + 0.5);
      configure(workSheet, viewState, headings, 
                book.getScreenResolutionX(),
                book.getScreenResolutionY(),
                zero_width,
                rowAxis,
                false
               );
   }
}
