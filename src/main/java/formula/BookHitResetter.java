package formula;

import app.sheet.Workbook;

/**
 *
 * <p>Sets the hit bits on the extern books of a calc engine.</p>
 *
 */
public class BookHitResetter
  extends SheetUndoEdit
{
  public BookHitResetter(Workbook wi) {
    super(wi);
  }

  /**
   *
   * <p>Marks each extern book as hit only when it is this edit's book.</p>
   *
   */
  protected void clearUnusedHits(FormulaEngine engine) {
    // Walks the books from last to first; each is marked hit only when its book is this edit's
    // book.
    for (int i = engine.supBooks.getSize(); --i >= 0;) {
      SupBook bk = engine.getSupBook(i);
      bk.setHit(bk.book == book);
    }
    markHits(engine);
    super.clearUnusedHits(engine);
  }
}
