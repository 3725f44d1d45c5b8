package app.sheet;

   /**
    * The pages of one print area: its column spans, its row spans and their page count.
    */
   class PrintAreaPages extends sheet.core.CopyableBase {
        /**
         * pageCount is stored as a field and is not derived from the span lists here.
         */
        int pageCount;  
        PageSpanList colSpans=new PageSpanList();
        PageSpanList rowSpans=new PageSpanList();
    }
