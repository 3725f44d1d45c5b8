package formula;

import app.sheet.CellRange3;
import app.sheet.Workbook;

/* SupBookHitChecker
 *
 * Marks each supporting book of the formula engine as hit when it
 * refers to the edited book, then checks the remaining hits.
 *
 */
public class SupBookHitChecker extends SheetUndoEdit
{
   public SupBookHitChecker( Workbook parent, CellRange3 region )
   {
    super( parent, region );
   }

   @Override
   protected void clearUnusedHits( FormulaEngine engine )
   {
      // Walks supporting books from last to first. Each is marked hit only when it refers to this
      // edit's book, before checkAllHits and the base cleanup run.
      for( int lsbCount = engine.supBooks.getSize(); lsbCount-- > 0; ) {
         SupBook supBook = engine.getSupBook( lsbCount );

         supBook.setHit( supBook.book == book, sheetSet );
      }

      checkAllHits( engine );
      super.clearUnusedHits( engine );
   }
}
