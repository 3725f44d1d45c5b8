package app.sheet;

   /**
    * Holds an edit state with its start and end selections.
    */
   class EditSession extends sheet.core.CopyableBase {
        int state;  
        SelectionList startPos=new SelectionList();
        SelectionList endPos=new SelectionList();
    }
