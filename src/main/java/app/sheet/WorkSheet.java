/*
 * Declares the full operation set of a worksheet. Cell contents, formulas, formats, hyperlinks,
 * outlines, row and column sizing, page breaks, protection, clipboard actions, drawings, filters
 * and pivot ranges all appear here. Most methods take a cell or a rectangle given as row1, col1,
 * row2, col2. Many editing methods report failure through SheetException. Protection checks use
 * ProtectionErrorTypes and SheetEditException.
 */
package app.sheet;

import app.drawing.DrawingShapes;
import app.filter.FilterCollection;
import pivot.PivotRange;
import sheet.core.SheetException;

public interface WorkSheet extends TypedReference
{
    void addColPageBreak(int col);
    ShapeObject addGRObject(short type, double startx, double starty, double endx, double endy) throws SheetException;
    void addRowPageBreak(int row);
    /**
     * Clears a rectangle; clearFlag selects what is cleared.
     */
    void clearRange(int row1, int col1, int row2, int col2, short clearFlag) throws SheetException;
    /**
     * Moves numbers between the rectangle and a two-dimensional double array, in each direction.
     */
    void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data) throws SheetException;
    void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data) throws SheetException;
    /**
     * Destination rectangle first, then the source sheet and its rectangle; copyWhat selects what
     * is copied.
     */
    void copyRange(int destRow1, int destCol1, int destRow2, int destCol2, WorkSheet srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short copyWhat) throws SheetException;
    void editCopy(int row1, int col1, int row2, int col2) throws SheetException;
    void editCut(int row1, int col1, int row2, int col2) throws SheetException;
    /**
     * The paste methods take a destination rectangle. Paste special also takes a copyWhat selector
     * like copyRange.
     */
    void editPaste(int destRow1, int destCol1, int destRow2, int destCol2, boolean selectPastedRange) throws SheetException;
    void editPasteSpecial(int destRow1, int destCol1, int destRow2, int destCol2, short copyWhat) throws SheetException;
    CellRange4 getActiveRange();
    CellRange4 getArrayFormulaRange(int row, int col);
    SheetBook getBook();
    int getColOutlineLevel(int col);
    short getColOutlineType(int col);
    int getColWidth(int col);
    String getColText(int col);
    ConditionalRule2[] getConditionalFormats(CellArea[] areas);
    ConditionalRule2[] getConditionalFormats(int row, int col);
    int getDefaultColWidth();
    int getDefaultRowHeight();
    DrawingShapes getDrawing();
    String getEntry(int row, int col);
    /**
     * Addresses a cell by name rather than row and column. Unlike the row and column form, this
     * overload declares SheetException.
     */
    String getEntry(String cellName) throws SheetException;
    ShapeObject getFirstGRObject();
    String getFormattedText(int row, int col) throws SheetException;
    String getFormula(int row, int col) throws SheetException;
    ShapeObject getGRObject(int index);
    ShapeObject getGRObject(String objectName);
    int getHeaderHeight();
    int getHeaderWidth();
    short getHiddenState();
    String getHyperlinkText(int row, int col) throws SheetException;
    String getHyperlinkToolTipText(int row, int col) throws SheetException;
    int getHyperlinkType(int row, int col) throws SheetException;
    int getLastCol();
    int getLastColForRow(int row);
    int getLastDataCol();
    int getLastDataColForRow(int row);
    int getLastDataRow();
    int getLastRow();
    boolean getLogical(int row, int col) throws SheetException;
    /**
     * The two booleans shape how the proposed name is chosen; the result is a name string.
     */
    String getNextAvailableSheetName(boolean before, boolean totalSheets);
    double getNumber(int row, int col);
    int getProtectionFlags();
    String getRowText(int row);
    String getName();
    String getCodeName();
    int getRowOutlineLevel(int row);
    short getRowOutlineType(int row);
    int getRowHeight(int row);
    int getSheetNumber();
    short getSheetType();
    boolean isAllowed(int feature);
    boolean isArrayFormula(int row, int col);
    boolean isDefaultRowHeightAutomatic();
    boolean isColHidden(int col);
    boolean isRowHeightAutomatic(int row);
    boolean isRowHidden(int row);
    String getText(int row, int col);
    String getTopLeftText();
    short getType(int row, int col);
    boolean hasDrawing();
    boolean isChartSheet();
    boolean isEnableProtection();
    boolean isProtected();
    boolean isHyperlink(int row, int col);
    boolean isLotusEvaluation();
    boolean isPasswordProtected();
    void removeGRObject(ShapeObject object) throws SheetException;
    /**
     * Sets one formula across the whole rectangle as an array formula; getArrayFormulaRange and
     * isArrayFormula read it back.
     */
    void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws SheetException;
    /**
     * Outline setters take a level, a position and a collapsed state; the collapsed-only setters
     * change just that state.
     */
    void setColOutlineLevel(int col, int level, int position, boolean collapsed) throws SheetException;
    void setColOutlineCollapsed(int col, boolean collapsed) throws SheetException;
    void setColWidthAuto(int col1, int col2, int row1, int row2, boolean widthAuto) throws SheetException;
    void setConditionalFormats(ConditionalRule2[] cfs, CellArea[] areas);
    void setConditionalFormats(ConditionalRule2[] cfs, int firstRow, int firstCol);
    void setColText(int col, String colName) throws SheetException;
    void setEnableProtection(boolean enable);
    void setEnableProtection(boolean enable, String password) throws SheetException;
    void setProtection(boolean clear, String password, int protection) throws SheetException;
    /**
     * Entry, number, logical, text and formula each have their own setter and getter per cell.
     * setEntry also accepts a cell name.
     */
    void setEntry(int row, int col, String value) throws SheetException;
    void setEntry(String cellName, String value) throws SheetException;
    void setFormula(int row, int col, String formula) throws SheetException;
    void setHiddenState(short hidden) throws SheetException;
    void setLogical(int row, int col, boolean bValue) throws SheetException;
    void setLotusEvaluation(boolean lotusEvaluate);
    void setNumber(int row, int col, double number) throws SheetException;
    void setRowOutlineLevel(int row, int level, int position, boolean collapsed) throws SheetException;
    void setRowOutlineCollapsed(int row, boolean collapsed) throws SheetException;
    void setRowText(int row, String rowName) throws SheetException;
    void setName(String newname) throws SheetException;
    void setCodeName(String name) throws SheetException;
    void setSheetType(short sheetType);
    void setText(int row, int col, String text) throws SheetException;
    void setTopLeftText(String text);
    void setHeadlessSheetViewInfo(SheetViewState viewinfo);
    /**
     * sortKey is an array, so one call can sort by several keys.
     */
    void sort(int row1, int col1, int row2, int col2, boolean asc, int sortKey[]) throws SheetException;

    CellRange getRange(int row1, int col1, int row2, int col2);
    FilterCollection getAutoFilter();
    boolean hasAutoFilter();
    boolean isFiltering();
    void showAllData() throws SheetException;

    int getPivotRangeCount();
    PivotRange getPivotRange(int i);
    
    void autoFill(int startRow, int startCol, int endRow, int endCol, int dir, int unused, int step) throws SheetException;
    /**
     * Takes column before row for both corners, unlike most methods here, which take row first.
     */
    void checkLocked(int startcol, int startrow, int endcol, int endrow, short what) throws ProtectionErrorTypes, SheetEditException;

    void checkAllowed(int what) throws ProtectionErrorTypes;
    void clear(int startRow, int startCol, int endRow, int endCol, boolean lastBeforeClear,
        short clearType, short tabStat, boolean checkLock) throws SheetException;

    /**
     * Overload of copyRange working on CellArea objects with both sheets named. It adds tab
     * status, auto-fit and paste-special options.
     */
    void copyRange(CellArea srcRawRange, WorkSheet srcSheet, CellArea srcRange, WorkSheet destSheet, short tabStat, boolean isAutoFitEtc,
            short editPasteSpecialCopyType, boolean defaultPaste) throws SheetException;

    /**
     * Lower-level access: single cells, row and column info, temporary formats, print settings and
     * header formats.
     */
    SheetCell getCell(int row, int col);
    ColumnInfo getColInfo(int col);
    /**
     * Returns a ColumnInfo for a row as well as for a column.
     */
    ColumnInfo getRowInfo(int row);
    CellFormat getTmpFormat(SheetCell cell, int row, int col, int defaultFormat);
    CellFormat getTmpFormat(int row, int col, int defaultFormat);
    PageHeaderFooter getPrintInfo();

    int getRowCount();
    CellFormat getTopLeftHeaderFormat();
    CellFormat getRowHeaderFormat();
    CellFormat getColHeaderFormat();
    HyperlinkInfo[] getHyperlinks();

    void setSizingInfo(int charWidth, int dpiX, int dpiY);

    /**
     * Returns the merged rectangle at a cell as a CellRange2.
     */
    CellRange2 getMergedCell(int row, int col);

    void setColWidth(int beginCol, int endCol, int width, boolean undo) throws SheetException;

    void setColHidden(int beginCol, int endCol, boolean hidden) throws SheetException;
    /**
     * The format of a range can be asked for by corners or by CellArea.
     */
    RangeFormat getCellFormat(int inputRow1, int inputCol1, int inputRow2, int inputCol2) throws SheetException;
    RangeFormat getCellFormat(CellArea pRange) throws SheetException;
    boolean canEditPaste();
    boolean canEditPasteSpecial();
    void cancelClipboard();
    /**
     * The boolean result reports whether the paste range was adjusted. Failure is reported through
     * SheetException.
     */
    boolean adjustPasteRange(CellRange2 pasteRawRange) throws SheetException;
    boolean isCellLocked(int row, int col);
    boolean hasMergedCells();
    boolean isMatrixScriptInstance();
    void setIsMatrixScriptInstance(boolean isMatrixScriptInstance);
    boolean isRowOutlineSummaryBeforeDetail();
    boolean isColOutlineSummaryBeforeDetail();
}
