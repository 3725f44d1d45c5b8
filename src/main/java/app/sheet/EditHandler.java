package app.sheet;

import sheet.core.MutableText;

   /**
    * Interface for objects that start and end text edits
    */
   public interface EditHandler extends TypedReference {
      /**
       * The boolean results report whether the edit began or ended.
       */
      boolean startEdit(MutableText label, boolean editAsText);
      boolean endEdit(MutableText label, boolean okay);
      void cancelEdit(); 
      boolean hyperlinkClicked(String url, int charIndex);
   }
