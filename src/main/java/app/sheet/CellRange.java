package app.sheet;

import app.filter.FilterCollection;
import pivot.PivotSelectionApi;
import sheet.core.GenericNumberType;
import sheet.core.SheetException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The CellRange interface specifies methods for manipulating a range of cells.
 * A range of cells is a list of areas on sheets.
 *
 */
public interface CellRange {
    /**
     * Gets the lock of the workbook to prevent multiple threads
     * accessing the APIs at the same time.
     */
    void getLock();

    /**
     * Releases the lock of the workbook to enable other threads to access
     * Workbook APIs.
     */
    void releaseLock();

    /**
     * Adds the area to this range of cells.
     *
     * @return the index of the added area.
     */
    int addArea(int rowFirst,
            int colFirst,
            int rowLast,
            int colLast) throws FormulaException, SheetException;

    /**
     * Adds a sheet to this range of cells.
     */
    void addSheet(WorkSheet sheet) throws FormulaException, SheetException;

    /**
     * Filters the records that match criteria specified in the range.
     */
    void advancedFilter(CellRange filterRange,
            boolean filterInPlace,
            boolean excludeDuplicates,
            CellRange copyToRange) throws SheetException;

    /**
     * @return the autofilter at the range.
     */
    FilterCollection autoFilter() throws SheetException;

    /**
     * Verifies whether the cell at the specified position is contained in
     * the range.
     * @param row  the (0-based) absolute row index of the cell.
     * @param col  the (0-based) absolute column index of the cell.
     * @return true if the cell is contained; otherwise, false.
     */
    boolean contains(int row,
            int col) throws FormulaException, SheetException;

    /**
     * Verifies whether the specified sheet is in the range.
     */
    boolean contains(WorkSheet sheet);

    /**
     * Returns the area at the specified index.  The area contains
     * only one rectangular block of cells.
     * @param index  the 0-based index of the area.
     *
     * @throws GenericNumberType if the index is invalid
     */
    CellRange getArea(int index) throws GenericNumberType, SheetException;

    /**
     * Overload of getArea(int) that also receives a parent range; it declares the same exceptions.
     */
    CellRange getArea(CellRange parent, int index) throws GenericNumberType, SheetException;

    /**
     * Gets the number of areas in the range.
     */
    int getAreaCount();

    /**
     * Returns the formatting of the first cell.
     */
    RangeFormat getCellFormat() throws SheetException;

    /**
     * Returns the formatting of the cell with the specified row/column.
     * @param row  the 0-based row index.
     * @param col  the 0-based column index.
     */
    RangeFormat getCellFormat(int row,
            int col) throws SheetException;

    /**
     * Return the absolute column index of the left edge of the range.
     */
    int getCol1();

    /**
     * Return the absolute column index of the right edge of the range.
     */
    int getCol2();

    /**
     * Locate the area that contains the cell at a position.
     * @param row  the 0-based row index.
     * @param col  the 0-based column index.
     */
    int getContainingArea(int row,
            int col) throws FormulaException, SheetException;

    /**
     * Gets the contents of the range in text form.
     */
    String getEntry() throws PasteError, SheetException;

    /**
     * Returns the range where a pivot table can be inserted.
     */
    PivotSelectionApi getPivotRangeRange();

    /**
     * Gets the absolute row index of the top edge of the range.
     */
    int getRow1();

    /**
     * Returns the absolute row index of the bottom edge of the range.
     */
    int getRow2();

    /**
     * Returns the sheet at the specified index.
     * @param index  the 0-based index of the sheet.
     */
    WorkSheet getSheet(int index) throws GenericNumberType, SheetException;

    /**
     * Valid indexes for getSheet and removeSheet run from 0 to this count minus one.
     */
    int getSheetCount();

    /**
     * Determines whether the column headers are highlighted.
     */
    boolean isColHeaderSelected();

    /**
     * Determines whether the row headers are highlighted.
     */
    boolean isRowHeaderSelected();

    /**
     * Return true if the containing sheet is protected.
     */
    boolean isSheetProtected();

    /**
     * Determines whether the intersection of the column and row headers is highlighted.
     */
    boolean isTopLeftHeaderSelected();

    /**
     * Removes the area at the specified index.
     * @param index  the 0-based index of the area.
     * @throws GenericNumberType if the index is invalid
     */
    void removeArea(int index) throws GenericNumberType, SheetException;

    /**
     * Removes the sheet at the specified index.
     * @param index  the 0-based index of the sheet.
     */
    void removeSheet(int index) throws PasteError, GenericNumberType, SheetException;

    /**
     * Sets a range as the area.  The previous area in the range of cells is discarded.
     * @param rowFirst  the (0-based) absolute row index of the first row.
     * @param colFirst  the (0-based) absolute column index of the first column.
     * @param rowLast   the (0-based) absolute row index of the last row.
     * @param colLast   the (0-based) absolute column index of the last column.
     */
    void setArea(int rowFirst,
            int colFirst,
            int rowLast,
            int colLast) throws FormulaException, SheetException;

    /**
     * Sets cell format for the range.
     * @param cellFormat  the cell format to be applied to the range.
     */
    void setCellFormat(RangeFormat cellFormat) throws ProtectionErrorTypes, CellFormatException, PasteError, SheetException;

    /**
     * Highlights or clears the highlight of the column headers in the range.
     * @param visible  true highlights the column headers in the range.
     * false clears the highlight.
     */
    void setColHeaderSelected(boolean visible);

    /**
     * Enters the specified contents to all cells in the range.
     * @param val  the string form of the cell contents.
     */
    int setEntry(String val) throws PasteError, SheetException;


    /**
     * Highlights or clears the highlight of the row headers in the range.
     * @param visible  true highlights the row headers in the range.
     * false clears the highlight.
     */
    void setRowHeaderSelected(boolean visible);

    /**
     * Sets the current sheet for the range.
     * @param sheet  the sheet to be set.
     */
    void setSheet(WorkSheet sheet);

    /**
     * Highlights or clears the highlight of the intersection of row and column headers in the range.
     * @param b  true highlights the intersection of row and column headers in the range.
     * false clears the highlight.
     */
    void setTopLeftHeaderSelected(boolean b);

    /**
     * Copies range to destination stream.
     * @param output  the output stream.
     * @param so  the report option settings.
     */
    void write(OutputStream output,
            FileFormat so) throws SheetException, IOException;

    /**
     * Copies range to destination file.
     * @param file  the destination file.
     * @param so  the report options.
     */
    void write(File file,
            FileFormat so) throws SheetException, IOException;
}
