package app.sheet;

import app.richtext.TextMeasurer;

public class RowColSizer   
{
   int outlinelevel;
   private WorkSheet workSheet;
   private SheetViewState viewState;
   private HeadingVisibility headings;
   private int w_column;
   int q_row;
   int q_column;
   private boolean headerHeight;

   /* Converts a column width between character units and pixels.
    */
   public int convertColWidth(int width, boolean viewPixels) 
   {
      // Converts between column units and pixels through the zero-digit width and the pixels per
      // inch. The +0.5 rounds the result.
      return viewPixels ? 
               (int) (q_column  / 256d  /  
                        (w_column / 1440d) * width + 0.5) 
               : (int) (w_column / 1440d  /  
                        (q_column / 256d) * width + 0.5);
   }

   int getHeaderSize()
   {
      if (headings != null && workSheet != null)
      {
         // headerHeight selects the row axis. When the matching heading is off, the header size is
         // 0.
         if (headerHeight ? !headings.isShowColHeading(outlinelevel) 
            :  !headings.isShowRowHeading(outlinelevel))
            return 0;
         else
           return headerHeight ? (workSheet.getHeaderHeight() * q_row / 1440)
                   : workSheet.getBook().isColWidthInTwips()?
                     (workSheet.getHeaderWidth() * w_column / 1440) :
                      (workSheet.getHeaderWidth() * q_column / 256) ;
      }
      return 0;
   }

   ColumnInfo getInfoAt(int index)
   {
      return headerHeight ? workSheet.getRowInfo(index) 
                          : workSheet.getColInfo(index); 
   }

   int sizeOf(int index)
   {
      if (workSheet == null)
         return 0;
      if (headerHeight)
         return workSheet.getRowInfo(index).getSize() * q_row / 1440; 
      else
      {
         ColumnInfo info = workSheet.getColInfo(index);
         int size = workSheet.getBook().isColWidthInTwips() ? 
            (info.getSize() * w_column / 1440) :  (info.getSize() * q_column / 256) ;
         // When formulas are shown, columns are drawn at double width.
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
      Sheet sheet = (Sheet) workSheet;
      if (headerHeight)
         return sheet.getDefaultRowHeight() * q_row / 1440;
      int width = sheet.getDefaultColWidth();
      return workSheet.getBook().isColWidthInTwips() ? width * w_column / 1440 : width * q_column / 256;
   }

   int neighbourIndex(int index, boolean forward)
   {
      ColumnInfo neighbour = headerHeight ? workSheet.getRowInfo(index) :
                  workSheet.getColInfo(index);
      // Returns the index just beyond the entry holding index, in the chosen direction.
      return forward ? neighbour.lastRC + 1 : neighbour.firstRC - 1;
   }

   void configure(WorkSheet workSheet, SheetViewState viewState, 
                  HeadingVisibility headings, int w_column,
                  int rowScale, int zero_width, boolean headerHeight       ,
                  boolean activeSheetAccess)
   {
      this.workSheet = workSheet;
      this.viewState = viewState;
      this.headings = headings;
      this.w_column = w_column;
      this.q_row = rowScale;
      this.q_column = zero_width;

      this.headerHeight = headerHeight;

      // The scale is pushed to the worksheet only when access is not to the active sheet.
      if (!activeSheetAccess)
         workSheet.setSizingInfo(zero_width, w_column, rowScale);
   }
   
   RowColSizer(int level0)
   {
      outlinelevel = level0;
   }
   
   RowColSizer(int level0, WorkSheet workSheet, 
               SheetViewState viewState, HeadingVisibility headings, 
               boolean headerHeight, TextMeasurer textmeasurer)
   {
      outlinelevel = level0;
      Workbook isheet = (Workbook) workSheet.getBook();
      int zero_width = 0;


      // Column sizing needs the width of the digit 0 in the default font. For rows it stays 0.
      if (!headerHeight && textmeasurer != null)
      {    // width of the digit zero in the default font
         textmeasurer.setFont(isheet.getDefaultFont(),
                              isheet.getGroup(), viewState.getScale());
         zero_width = textmeasurer.width('0');
         textmeasurer.releaseFont();
      }
      else if (!headerHeight)
         // without a text layout (no window) the book's estimate: 0.035 times the font height
         zero_width = (int) (isheet.getDefaultFont().getHeight() * 0.035 * viewState.getScale() / 100 + 0.5);
      configure(workSheet, viewState, headings, 
                ((Workbook) isheet).getScreenResolutionX(),
                ((Workbook) isheet).getScreenResolutionY(),
                zero_width,
                headerHeight,
                false
               );
   }
}
