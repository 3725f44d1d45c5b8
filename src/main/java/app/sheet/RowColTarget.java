/*
 * Lets callers read and write row and column positions for a set of cells, each addressed by
 * index.
 */
package app.sheet;

public interface RowColTarget
{
    int getCellCount();
    void setRow(int cellIndex, int row);
    void setCol(int cellIndex, int col);
    int getRow(int cellIndex);
    int getCol(int cellIndex);
}
