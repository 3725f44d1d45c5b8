/*
 * Orders two rows of sheet cells by comparing them column by column and returning the first
 * non-zero cell comparison.
 */
package formula;

import app.sheet.SheetCell;
import app.sheet.Sheet;

import sheet.core.CollatorOptions;
import sheet.core.CopyableBase;
import sheet.core.ValueComparable;

public class RowCellComparator extends CopyableBase {
  Sheet sheet;
  int   row;
  int   startCol;
  int   lastRow;

  public RowCellComparator(Sheet sheet, int startRow,int firstCol,int lastCol) {
    super();
    this.sheet    = sheet;
    this.row      = startRow;
    this.startCol = firstCol;
    this.lastRow  = lastCol;
  }

  public int compare(ValueComparable x_, CollatorOptions v_) {
    // mx is computed from lastRow and is used as the loop's upper bound.
    int mx = lastRow + 1;
    RowCellComparator x = (RowCellComparator)x_;
    // Columns run from startCol through lastRow inclusive, e.g. startCol 2 and lastRow 4 compare
    // columns 2, 3 and 4; the same cell object, or two nulls, is skipped, and a null on only one
    // side returns -1.
    for (int i= startCol;i < mx;i++) {
      SheetCell cell1 = sheet.getCell    (row, i);
      SheetCell cell2 = x.sheet.getCell  (x.row, i);
      if (cell1 != cell2) {
        if (cell1 == null || cell2 == null)
             return -1;
        int cres = cell1.compare(cell2,v_);
        if ( cres != 0)
             return cres;
      }
    }
    return 0;
  }
}
