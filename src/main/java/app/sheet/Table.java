/*
 * Holds a named table over a sheet range, with stripe, total-row and built-in style options and
 * its list of columns. The constructor names each column from the text in the range's first row.
 * Setters only store values, except setLocation, which also clears AutoFilterStream; the columns
 * are not rebuilt when the location changes.
 */
package app.sheet;

import java.util.ArrayList;

public class Table {
  /**
   * Cleared by setLocation, so it must be rebuilt for a new location.
   */
  public String AutoFilterStream;
  private boolean columnStripes;
  private String displayName;
  private int index;
  private int insertRowShift;
  private CellRange4 location;
  private String name;
  private Sheet sheet;
  private boolean rowStripes;
  /**
   * A new table has one total row, shown.
   */
  private int totalRowCount = 1;
  private boolean totalRowShown = true;
  @SuppressWarnings("rawtypes")
  private ArrayList columns;
  private String tableBuiltInStyles;

  public Table(String name, CellRange4 locationInSheet, int index) {
    // The sheet is taken from the range; the cast requires it to be a Sheet.
    this.sheet = (Sheet) locationInSheet.getSheet1();
    this.name = name;
    this.displayName = name;
    this.location = locationInSheet;
    this.index = index;
    int rowIndex = locationInSheet.getRow1();
    columns = new ArrayList();
    int colIndex = location.getCol1();
    int last = location.getCol2();
    int count = 0;
    while (colIndex <= last) {
      String columnName = sheet.getText(rowIndex, colIndex);
      // Positions count from 1 and indexes are shifted by 1. A range over columns 3..5 gives
      // positions 1, 2, 3 with indexes 4, 5, 6.
      columns.add(new TableColumn(columnName, ++count, this, colIndex + 1));
      colIndex++;
    }
  }

  public String getTableBuiltInStyles() {
    return tableBuiltInStyles;
  }

  public void setTableBuiltInStyles(String tableBuiltInStyles) {
    this.tableBuiltInStyles = tableBuiltInStyles;
  }

  /**
   * Returns the table's own list, so changes through it affect the table.
   */
  @SuppressWarnings("rawtypes")
  public ArrayList getColumns() {
    return columns;
  }

  public boolean isColumnStripes() {
    return columnStripes;
  }

  public void setColumnStripes(boolean columnStripes) {
    this.columnStripes = columnStripes;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getInsertRowShift() {
    return insertRowShift;
  }

  public void setInsertRowShift(int insertRowShift) {
    this.insertRowShift = insertRowShift;
  }

  public CellRange4 getLocation() {
    return location;
  }

  public void setLocation(CellRange4 location) {
    this.location = location;
    // invalidate
    AutoFilterStream = null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isRowStripes() {
    return rowStripes;
  }

  public void setRowStripes(boolean rowStripes) {
    this.rowStripes = rowStripes;
  }

  public int getTotalRowCount() {
    return totalRowCount;
  }

  public void setTotalRowCount(int totalRowCount) {
    this.totalRowCount = totalRowCount;
  }

  public boolean isTotalRowShown() {
    return totalRowShown;
  }

  public void setTotalRowShown(boolean totalRowShown) {
    this.totalRowShown = totalRowShown;
  }

}
