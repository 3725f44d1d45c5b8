package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * An anchor bound to cells in a Sheet, which is also kept
 * in the sheet's extended anchor list.
 */
public abstract class AnchoredRange
  extends AnchorBase
  implements PasteHandler {

  /**
   * Set while super.insertAnchor or super.deleteAnchor runs, so a nested call for this same anchor
   * is skipped instead of recursing.
   */
  private boolean m_inAnchorOp = false;


  public AnchoredRange(
    Sheet sheet,
    int row,
    int col,
    int sizeRows,
    int sizeCols,
    Anchor.EAnchorType anchorType,
    int nId) {

    super(sheet, row, col, sizeRows, sizeCols, anchorType, nId);
  }


  ///////////////////////////////////////////////////////
  // Methods for Locking a Range

  public void checkLocked(int row,
                          int col,
                          int sizeRows,
                          int sizeCols,
                          boolean redlinePassed) throws SheetEditException {
  }

  /**
   * The base lock checks accept every range and never throw.
   */
  public void checkNewArrayFormula(int row,
                                   int col,
                                   int sizeRows,
                                   int sizeCols)
    throws SheetEditException {
  }

  public void checkMultiSheetCellEdit(int row,
                                      int col,
                                      int sizeRows,
                                      int sizeCols)
    throws SheetEditException {
  }

  /**
   * The base entry, format and paste hooks all return false.
   */
  public boolean onEntry(int row, int col, CellEntry veInput,
                         boolean undo) throws sheet.core.SheetException {

    return false;
  }

  public boolean onFormat(int rowTop,
                          int colLeft,
                          int rowBot,
                          int colRight,
                          RangeFormat fmtCopyIn) {

    return false;
  }

  public boolean onEditPaste(int rowTop,
                             int colLeft,
                             int rowBot,
                             int colRight,
                             boolean undo) {

    return false;
  }

  public boolean onEditPasteSpecial(int rowTop,
                                    int colLeft,
                                    int rowBot,
                                    int colRight,
                                    short nPasteType) {

    return false;
  }

  ///////////////////////////////////////////////////////////////
  // Methods for Re-insertion and Deletion

  /**
   * Re-insert anchor only if an anchor operation on this anchor
   * was not already in progress.
   */
  @Override
  public void insertAnchor(Sheet sheet, boolean undo) {

    // A nested call clears the flag here, so within one outer operation only the first nested call
    // is skipped.
    if (m_inAnchorOp) {

      m_inAnchorOp = false;
    }
    else {

      m_inAnchorOp = true;

      super.insertAnchor(sheet, undo);

      m_inAnchorOp = false;
    }
  }

  /**
   * Delete anchor only if it is alive and an anchor operation on
   * this anchor was not already in progress.
   */
  @Override
  public void deleteAnchor(Sheet sheet, boolean undo) {

    // Dead anchors are never deleted again; this branch also clears the flag.
    if (isDead() || m_inAnchorOp) {

      m_inAnchorOp = false;
    }
    else {

      m_inAnchorOp = true;

      super.deleteAnchor(sheet, undo);

      m_inAnchorOp = false;
    }
  }

  // Inserts the anchor and adds it to the sheet's extended anchor list.
  @Override
  public void insertAnchorDirect(Sheet sheet) {

    super.insertAnchorDirect(sheet);

    // Keeps the sheet's extended anchor list in step with the anchor insertion.
    sheet.m_anchorsEx.insert(this);
  }

  // Deletes the anchor and removes it from the sheet's extended anchor list.
  @Override
  public void deleteAnchorDirect(Sheet sheet) {

    super.deleteAnchorDirect(sheet);

    sheet.m_anchorsEx.delete(this);
  }

  @Override
  public ResettableCopyable newInstance(CopyContext context){

    return new AnchorBase(this, context);
  }

  @Override
  public void copy(ValueComparable src, CopyContext context){

    super.copy(src, context);
  }

  /** Concrete subclasses must implement this. */
  @Override
  public abstract Anchor getClonedAnchor(CopyContext context);

}// end of AnchoredRange.
