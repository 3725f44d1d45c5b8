/*
 * Holds the source and destination workbook, sheet and cell of a copy and reports whether the copy
 * crosses books, sheets or cells. setCells calls setSheets, which calls setBooks, so setting a
 * narrower level also fills in the wider ones. When the two sides differ, the source book or sheet
 * is told its destination through setDstCopy. The copy type doubles as a flag word: any nonzero
 * value makes every isCopyBetween check false, and bits 0x8000 and 0x4000 carry the undo-save and
 * undo-rollback markers.
 */
package app.sheet;

import sheet.core.CopyContext;

/**
 *  A CopyInfo for internal usage. Extend this class if you need an additional
 *  information for a copy process.
 */
public abstract class BaseCopyInfo extends CopyContext
{
  private Workbook srcBook;
  private Workbook dstBook;
  private Sheet srcSheet;
  private Sheet dstSheet;
  private SheetCell srcCell;
  private SheetCell dstCell;
  /**
   * Each same flag is 1 when both sides are the same object and 0 when they differ; starting at 1
   * means nothing counts as a cross copy before setBooks runs.
   */
  private int sameBook = 1;
  private int sameSheet = 1;
  private int sameCell = 1;

  private short copyType = 0;

  public BaseCopyInfo()
  {
    this((CopyContext)null);
  }

  // takes over only the undo markers of the other context; no books are set up
  protected BaseCopyInfo(CopyContext other)
  {
    super(other);

    // Save is tested first, so a context reporting both save and rollback sets only 0x8000.
    if (null != other)
      if (other.isUndoSave())
        copyType |= 0x8000;
      else if (other.isUndoRollback())
        copyType |= 0x4000;
  }


  public BaseCopyInfo(Workbook dstBookImpl, Workbook srcBookImpl)
  {
    this();
    setBooks(dstBookImpl, srcBookImpl);
  }

  public BaseCopyInfo(Sheet dstSheetImpl, Sheet srcSheetImpl)
  {
    this();
    setSheets(dstSheetImpl, srcSheetImpl);
  }

  public boolean isCopyBetweenBooks()
  {
    // Only a plain copy counts: with the undo-save bit set, copyType is (short)0x8000, which is
    // nonzero, so this is false even when the books differ.
    return ((copyType == 0) && (sameBook == 0));
  }

  public boolean isCopyBetweenSheets()
  {
    return ((copyType == 0) && (sameSheet == 0));
  }

  public boolean isCopyBetweenCells()
  {
    return ((copyType == 0) && (sameCell == 0));
  }

  public final boolean isNullCopyInfo()
  {
    return  dstBook == null;
  }


  protected void setBooks(Workbook dstBookImpl, Workbook srcBookImpl)
  {
    this.srcBook = srcBookImpl;
    this.dstBook  = dstBookImpl;

	// Cleared here and set back to 1 by setSheets only for identical sheets, so after the book
	// constructor alone the copy reports as between sheets.
	sameSheet = 0;
    sameBook = (this.srcBook != this.dstBook) ? 0 : 1;

    // let the source book know its copy destination
    if ( srcBookImpl != dstBookImpl )
      srcBookImpl.setDstCopy(dstBookImpl, this);
  }

  protected void setSheets(Sheet dstSheetImpl, Sheet srcSheetImpl)
  {
    // Each book is read from its sheet's m_book, so the book flags and setDstCopy are handled
    // before the sheets are stored.
    this.setBooks(dstSheetImpl.m_book, srcSheetImpl.m_book);

    this.srcSheet = srcSheetImpl;
    this.dstSheet = dstSheetImpl;

    if ( srcSheetImpl == dstSheetImpl )
      sameSheet = 1;
    else
    {
      srcSheetImpl.setDstCopy(dstSheetImpl, this);
    }
  }

  protected void setCells(SheetCell dstCellImpl, SheetCell srcCellImpl)
  {
    this.setSheets(dstCellImpl.m_sheet, srcCellImpl.m_sheet);

    this.srcCell = srcCellImpl;
    this.dstCell = dstCellImpl;

    sameCell = (srcCellImpl != dstCellImpl) ? 0 : 1;
  }

  /**
   * Clears only the cell level; books, sheets and their flags stay as set.
   */
  protected void reset2()
  {
    this.dstCell = null;
    this.srcCell = null;
    sameCell = 1;
  }

  protected short getCopyType()
  {
    return  copyType;
  }


  public void setCopyType(short type)
  {
    // Replaces the whole word, undo bits included.
    copyType = type;
  }

  @Override
  public boolean isUndoSave()
  {
    return 0 != (copyType & 0x8000);
  }

  @Override
  public boolean isUndoRollback()
  {
    return 0 != (copyType & 0x4000);
  }

  public Sheet getDstSheet()
  {
    return  dstSheet;
  }

  public Sheet getSrcSheet()
  {
    return  srcSheet;
  }

  public Workbook getSrcBook()
  {
    return  srcBook;
  }

  public Workbook getDstBook()
  {
    return  dstBook;
  }
}
