package app.sheet;

   /**
    * The pages of one print area: its column spans, its row spans and their page count.
    */
   class PrintAreaPages extends sheet.core.CopyableBase {
        int pageCount;  
        SelectionList colSpans=new SelectionList();
        SelectionList rowSpans=new SelectionList();
    }
