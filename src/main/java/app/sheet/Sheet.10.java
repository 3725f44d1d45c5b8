package app.sheet;

import sheet.core.StrategyCopyable;
import sheet.core.WrappedInternalError;

public class Sheet extends StrategyCopyable implements WorkSheet, Operand
{
  // Shifts a block of cells by add rows and addSize columns, and fixes up the anchors hit by the move.
  private class _Move
  {
  private boolean COLUMNS = false;
  private boolean checkDie = false;
  private boolean checkMove;
  private boolean checkPartialChange;
  private final Anchor.Fragmenter cropRight;
  private int add = 0;
  private int addSize = 0;
  private int checkReplicate = 0;
  private int fromCol;
  private int fromRow;
  private int toCol;
  private int toRow;

  private Orientation COLUMNS()
  {
    // Exactly one of add and addSize may be nonzero. A row shift reports ROWS, a column shift
    // reports COLUMNS.
    assert appendsByDefault || checkDie;
    boolean rowsMoved = (add != 0);
    assert rowsMoved != (addSize != 0);
    return add == 0 ? Orientation.COLUMNS : Orientation.ROWS;
  }

  private
     Anchor checkShear,
     constrain,
     clear,
     clearAnchorHits,
     clearedCells,
     cropBottom,
    copyRange,
    checkSize,
    clearHits;

  private void clearAllHits()
  {
    if (checkShear != null) {checkShear.clearHits(); checkShear = null;}
    if (checkSize != null) {checkSize.clearHits(); checkSize = null;}
    if (clear != null) {clear.clearHits(); clear = null;}
    if (clearAnchorHits != null) {clearAnchorHits.clearHits(); clearAnchorHits = null;}
    if (clearHits != null) {clearHits.clearHits(); clearHits = null;}
    if (clearedCells != null) {clearedCells.clearHits(); clearedCells = null;}
    if (constrain != null) {constrain.clearHits(); constrain = null;}
    if (copyRange != null) {copyRange.clearHits(); copyRange = null;}
    if (cropBottom != null) {cropBottom.clearHits(); cropBottom = null;}
  }

  private Anchor.Params cropLeft = null;

  /**
   * Anchors that fragment on a partial change are queued in cropRight. The queue is resolved by
   * finishFragments once move2 ends.
   */
  private void applyShear(Anchor n_) throws SheetException
  {
    n_.checkShear(cropLeft);
    if (n_.fragmentOnPartialChange()) cropRight.addPending(n_);
  }

  private void applyPartialChange(Anchor n_) throws SheetException
  {
    n_.checkPartialChange(cropLeft);
    if (n_.fragmentOnPartialChange()) cropRight.addPending(n_);
  }

  private boolean appendsByDefault = false;
  void move2() throws ProtectionErrorTypes, SheetException, FormulaException
  {
    if (COLUMNS) return;
    // An inverted block is a no-op.
    if (fromRow > toRow || fromCol > toCol) return;
    boolean rowsMoved = (add != 0);
    boolean colsMoved = (addSize != 0);
    // save values
    int
      fromR0 = fromRow,
      toR0 = toRow,
      fromC0 = fromCol,
      toC0 = toCol,
      fromR1 = fromRow+add,
      toR1 = toRow+add,
      fromC1 = fromCol+addSize,
      toC1 = toCol+addSize;
    // keep the source block inside the sheet's bounds
    if (fromRow < 0) fromRow = 0;
    // The source is clamped to the last row index 1073741823 and the last column index 32767. The
    // saved values above keep the unclamped coordinates.
    if (toRow > 1073741823) toRow = 1073741823;
    if (fromCol < 0) fromCol = 0;
    if (toCol > 32767) toCol = 32767;
    CellRange
      aRange0 = new CellRange(fromRow,fromCol,toRow,toCol),
      aRange1 = new CellRange(fromR1,fromC1,toR1,toC1);
    // Taken before clearRange and ensureRows can change the row count. It is used to trim the
    // source to rows that existed.
    int oldRows = (getRowCount());
    // wholeRows means the block spans every row and moves sideways, so column flags move too.
    // wholeCols means it spans every column and moves vertically, so whole Row objects are
    // relinked.
    boolean
      wholeRows =
        (fromRow == 0 && toRow == 1073741823 && addSize != 0)
          ,
      wholeCols =
        (fromCol == 0 && toCol == 32767 && add != 0)
          ;
    try
    {
      for (Anchor n_ = cropBottom;
           n_ != null; n_ = n_.getNextHit())
      {
        // The smaller of the old and new start is passed. Example: fromRow=10, add=-3 gives 7.
        n_.prepareForFixup(rowsMoved,colsMoved
                           ,add>=0 ? fromRow : fromRow+add
                           ,addSize>=0 ? fromCol : fromCol+addSize
                           );
      }
    for (Anchor n_ = constrain;
         n_ != null; n_ = n_.getNextHit())
    {
      if (n_.floatsOverCells())
      {
        n_.prepareForFixup(rowsMoved, colsMoved
                           ,fromRow+add, fromCol+addSize
                           );
      }
    }
    for (Anchor n_ = checkShear;
         n_ != null; n_ = n_.getNextHit())
    {
      if (n_.floatsOverCells()
          &&
            (
          (rowsMoved && !n_.sizesWithCells(false))
          ||
          (colsMoved && !n_.sizesWithCells(true))
            )
          )
      {
        n_.prepareForFixup(rowsMoved, colsMoved
                           , fromRow, fromCol
                           );
      }
    }

    // Destination minus source is the part the block lands on that it did not already cover. It is
    // cleared before the shift. Example: rows 10..19 moved by +5 clears rows 20..24.
    CellRange[] fragments = aRange1.subtract(aRange0);
    for (int i = 0; i < fragments.length; i++)
    {
        CellRange r = fragments[i];
        clearRange(r.getRow1(),r.getCol1(),r.getRow2(),r.getCol2(),r.isWholeRows(),(short)6,(short)7,false,false,true,false);
    }
    // Source rows past the last existing row hold nothing to move. If none remain, needShift is
    // false and the value shift is skipped.
    if (aRange0.getRow2() >= oldRows)
    {aRange0.setRow2(oldRows-1);}
    boolean needShift =
      (aRange0.getRow2() >= aRange0.getRow1());
    if (needShift)
    {
    ensureRows(aRange0.getRow2()+add);
    // shift the values
    int dR,dC;
    // When shifting toward higher indices, the walk runs from the far end backward. Otherwise a
    // cell would be overwritten before it is moved. Example: rows 5..7 with add=+2 are visited 7,
    // 6, 5.
    if (addSize > 0)
    {
      aRange0.swapCols();dC = -1;}
    else {dC = 1;}
    if (add > 0)
    {
      aRange0.swapRows();dR = -1;}
    else {dR = 1;}
    for (int rn = aRange0.getRow1();;rn += dR)
    {
      Row row = getRow(rn);
      if (wholeCols)
      {
          // The source slot is emptied first, then the row object is put at its new index.
          setRow(rn,null);
          setRow(rn+add,row);
      }
      else if (add == 0)
      {
        if (row != null)
        {
          row.move(fromCol
                   ,fromCol+addSize
                   ,toCol-fromCol+1
                   );
          row.shrink();
        }
      }
      else
      {
        int topMax = -1;
        if (row != null)
        {
          topMax = toCol;
          // Only cells up to the row's last cell are copied. A missing row, or one ending before
          // fromCol, only clears the destination.
          if (topMax > row.getCell2()) {topMax = row.getCell2();}
        }
        if (topMax >= fromCol)
        {
          Row toRow = initRow(rn+add);
          toRow.growCells(topMax+addSize);

          for (int cNo = aRange0.getCol1();;cNo += dC)
          {
            SheetCell cell =row.getCell(cNo);
            if (cell != null)
            {
              row.setCell(cNo, null);
              toRow.setCell(cNo+addSize, cell);
            }
            else
            {
              toRow.clear(cNo+addSize);
            }
            // The loop ends on Col2 so the same loop works in either direction after swapCols.
            if (cNo == aRange0.getCol2()) break;
          }

        }
        else
        {
          Row toRow = getRow(rn+add);
          if (toRow != null)
          {
            toRow.clear(fromCol+addSize
                        ,toCol-fromCol+1
                        );
          }
        }
        m_rows.shrink(rn);
        m_rows.shrink(rn+add);
      }
      if (rn == aRange0.getRow2()) break;
    }
    shrink();
    }
    if (wholeCols)
    {
      rowFlags.move(fromRow,fromRow+add,toRow-fromRow+1);
      rowFlags.shrink();
      m_rowInfo.groupRows(fromRow+add, fromRow, toRow-fromRow+1);
    }
    if (wholeRows)
    {
      colFlags.move(fromCol,fromCol+addSize,toCol-fromCol+1);
      colFlags.shrink();
      m_colInfo.groupRows(fromCol+addSize, fromCol, toCol-fromCol+1);
    }
    // aRange0 was trimmed and possibly swapped above. It is restored to the clamped source for the
    // clearing and repaint below.
    aRange0.set(fromRow,fromCol,toRow,toCol);
    // The row or column just before the block is copied into the opened gap, then the outer border
    // is applied. Example: fromRow=5, add=3 copies row 4 into rows 5..7. There is no neighbour at
    // index 0, so that case copies nothing.
    if (appendsByDefault)
    {
      boolean needCopy = false;
      CellRange toRange = new CellRange(fromRow,fromCol,toRow,toCol)
          ,fromRange;
      fromRange = new CellRange(toRange);
      if (rowsMoved)
      {
        if (fromRow != 0)
        {
          fromRange.setRows(fromRow-1,fromRow-1);
          toRange.setRow2(fromRow+add-1);
          needCopy = true;
        }
      }
      else
      {
        if (fromCol != 0)
        {
          fromRange.setCols(fromCol-1,fromCol-1);
          toRange.setCol2(fromCol+addSize-1);
          needCopy = true;
        }
      }
      if (needCopy)
      {
        try
        {
          copyRange(toRange,Sheet.this,fromRange,null,(short)0,false,(short)4,false,true);
        }
        catch (PasteError ex)
        {throw new WrappedInternalError(ex);}
        OuterBorderFormat obf = new OuterBorderFormat(Sheet.this
            ,toRange,add != 0
                );
        obf.apply(false);
      }

    }
    else if (!checkDie && dirty && checkPartialChange)
    { // split the range
      // Source minus destination is the area the block vacated. Example: rows 10..19 moved by +5
      // leaves rows 10..14.
      CellRange[] gaps = aRange0.subtract(aRange1);
      for (int j = 0; j < gaps.length; j++)
      {
          CellRange range = gaps[j];
          clearRange(range.getRow1(),range.getCol1(),range.getRow2(),range.getCol2(),range.isWholeRows(),(short)0,(short)7,true,false,true,false);
      }
    }//if
    // fixup formulas 
    for (Anchor n_ = checkShear;
         n_ != null; n_ = n_.getNextHit())
    {
        // Each anchor is removed from the index before its coordinates change and reinserted
        // afterwards, so the index never holds a stale position.
        n_.deleteAnchor(Sheet.this,true);

      n_.offset(add,addSize);

      if (n_.floatsOverCells()
          &&
          (
        (rowsMoved && !n_.sizesWithCells(false))
        ||
        (colsMoved && !n_.sizesWithCells(true))
          )
          )
      {
        n_.fixup(rowsMoved,colsMoved,fromR1,fromC1);
      }

        n_.insertAnchor(Sheet.this,true);
      }
    for (Anchor n_ = checkSize;
         n_ != null; n_ = n_.getNextHit())
    {
        assert !n_.replicatesWithCells(COLUMNS());
        n_.deleteAnchor(Sheet.this,true);
        // Anchors ending before the block are cropped to stop just before the new start. All
        // others grow by the shift.
        if ( (
                  checkDie && colsMoved
                  ?
                  n_.getCol2() < fromCol : n_.getRow2() < fromRow
                )
            )
        {
          if (colsMoved) n_.cropRight(fromC1-1);else n_.cropBottom(fromR1-1);
        }
        else
        {
          n_.addSize(add, addSize);
        }
        n_.insertAnchor(Sheet.this,true);
    }
    assert appendsByDefault || clear == null;
    for (Anchor n_ = clear;
         n_ != null; n_ = n_.getNextHit())
    {
        assert colsMoved
          ? n_.getCol2() == n_.getCol1()
          : n_.getRow2() == n_.getRow1();
        // One copy is made per inserted row or column. Example: add=3 gives copies at offsets 3, 2
        // and 1.
        for (int newIndex = (colsMoved ? addSize : add)
              ;newIndex > 0;newIndex--)
        {
            Anchor n2_ = n_.replicate(COLUMNS(), false);
            n2_.offset(colsMoved ? 0 : newIndex
                       , colsMoved ? newIndex : 0
                       );
            {
            n2_.insertAnchor(Sheet.this,false);
            }
        }
    }
    assert appendsByDefault || clearAnchorHits == null;
    for (Anchor n_ = clearAnchorHits;
         n_ != null; n_ = n_.getNextHit())
    {
        assert colsMoved
          ? n_.getCol2() == n_.getCol1()
          : n_.getRow2() == n_.getRow1();
        assert !n_.floatsOverCells();
        n_.offset(add, addSize);
        // The anchor is first shifted by add, then copies are placed at the offsets it passed
        // over. Example: a one-row anchor at row 5 with add=3 ends at row 8, with copies at rows
        // 5, 6 and 7.
        for (int newIndex = (colsMoved ? -addSize : -add)
              ; newIndex < 0; newIndex++)
        {
            Anchor n2_ = n_.replicate(COLUMNS(), true);
            n2_.offset(colsMoved ? 0 : newIndex
                       , colsMoved ? newIndex : 0
                       );
            {
            n2_.insertAnchor(Sheet.this,false);
            }
        }
    }

    for (Anchor n_ = clearedCells;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);
        if (colsMoved)
        {
          n_.cropLeft(fromC1);
          n_.cropRight(fromC1-1);
        }
        else
        {
          n_.cropTop(fromR1);
          n_.cropBottom(fromR1-1);
        }
        n_.insertAnchor(Sheet.this,true);
    }

    for (Anchor n_ = constrain;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);
        if (colsMoved) n_.cropLeft(fromC1);else n_.cropTop(fromR1);
      if (n_.floatsOverCells())
      {
        n_.fixup(rowsMoved, colsMoved
                 , fromR1, fromC1
                 );
      }

        n_.insertAnchor(Sheet.this,true);
    }
    for (Anchor n_ = copyRange;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);

        n_.offset(add,addSize);
      if (colsMoved) n_.cropLeft(fromC1);else n_.cropTop(fromR1);

        n_.insertAnchor(Sheet.this,true);
    }


    for (Anchor n_ = cropBottom;
         n_ != null; n_ = n_.getNextHit())
    {
        n_.deleteAnchor(Sheet.this,true);

        n_.fixup(rowsMoved,colsMoved, fromR1, fromC1);

          n_.insertAnchor(Sheet.this,true);

    }//for n_

        for (Anchor n_ = clearHits;
             n_ != null; n_ = n_.getNextHit())
        {
            // These anchors are dropped from the index and not reinserted.
            n_.deleteAnchor(Sheet.this,false);
        }

    // The original, unclamped coordinates are reported. Flag bits: 128 for appendsByDefault, 1 for
    // checkDie, plus checkReplicate.
    if (checkMove && (add | addSize) != 0)
    {
        notifyMove(
          m_book,sheetIndex,fromR0,fromC0
          ,sheetIndex,toR0,toC0
          ,m_book,sheetIndex,fromR1,fromC1
          ,sheetIndex,toR1,toC1
          , (appendsByDefault ? 128 : 0)
            |(checkDie ? 1 : 0)
            |(checkReplicate)
          ,true
          );
    } //if
    }//try
    finally
    {
      cropRight.finishFragments();
      releaseHits();
      m_book.compactAll();
    }
    // Moves of whole rows or columns repaint everything. Otherwise the old rows are updated, then
    // the shifted rows clamped to the sheet.
    if ((wholeCols | wholeRows))
    {
      invalidateAll(false, true);
    }
    else
    {
      updateRows(aRange0.getRow1(),aRange0.getRow2(),false,true);
      aRange0.add(add, addSize);
      aRange0.constrain();
      updateRows(aRange0.getRow1(),aRange0.getRow2(),false,true);
    }
    recalculate();

    m_book.m_relatedBooks.clearedCells();
    m_book.scheduleGC();
    }

  /**
   * Clears every hit list and forgets the shear parameters, so the next move starts with no
   * leftover hits.
   */
  void releaseHits()
  {
    AnchorIndex.clearAnchorHits(checkShear);
    AnchorIndex.clearAnchorHits(checkSize);
    AnchorIndex.clearAnchorHits(clear);
    AnchorIndex.clearAnchorHits(clearAnchorHits);
    AnchorIndex.clearAnchorHits(clearHits);
    AnchorIndex.clearAnchorHits(clearedCells);
    AnchorIndex.clearAnchorHits(constrain);
    AnchorIndex.clearAnchorHits(copyRange);
    AnchorIndex.clearAnchorHits(cropBottom);
    cropLeft = null;
  }

  }

    public final Workbook m_book;
  int sheetIndex;
  CellFormat[] columnFormats;
  WeightTable rowFlags = new WeightTable(), colFlags = new WeightTable();

    int add;

    CellRange keyRange;
    private byte[] checkPartialChange;
        int defaultCharWidth = 7;
        private _Clear clearer;

      boolean dirty;

  public Row.Array m_rows = new Row.Array();

  CellFormat[] styles;
  public RowInfoList m_rowInfo,m_colInfo;


  int changeId, rowCount; 
  boolean ROWS; 

}
