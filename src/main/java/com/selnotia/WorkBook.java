package com.selnotia;

import app.drawing.ShapeImpl;
import app.drawing.PictureImpl;
import app.drawing.AutoShapeImpl;

import app.richtext.RTree;

import com.selnotia.docprops.BuiltInDocProperties;
import com.selnotia.docprops.CustomDocProperties;

import app.sheet.ChartObject;
import app.sheet.ControlTypes;
import app.sheet.BookEngine;
import app.sheet.ShapeObject;
import app.sheet.SheetPrintSettings;
import app.sheet.DrawingHost;
import app.sheet.FileOptions;
import app.sheet.WorkSheet;
import app.sheet.ComboShape;
import app.sheet.WriteOptions;
import app.sheet.ShapeAnchor;
import app.sheet.ConditionalRule2;
import app.sheet.HyperlinkInfo;
import app.sheet.DrawingAnchor;
import app.sheet.DefinedName;
import app.sheet.Sheet;
import app.sheet.CellSearcher;
import app.sheet.Workbook;
import app.sheet.CellRange4;
import app.sheet.ChartObject2;
import app.sheet.Anchor;

import pivot.PivotView;

import sheet.core.SheetException;
import sheet.core.MutableText;

import app.image.ImageConverter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * WorkBook is the class for a workbook in spreadsheet file (.xls,.xlsx,.xlsb or 
 * .csv), which contains a collection of Worksheets. Its API level uses a
 * cell R1C1 notation and provides simple worksheet operations like 
 * read(), setText, getText(), getNumber(), setNumber(), etc.
 */
public class WorkBook {
  private BookEngine engine;
  
    /** Returns current version of SelnoTia as a string. **/
    public String getVersionString() {
      return "SelnoTia For Java3.2.1,Build 20130628";
  	}
  	
	/** Empty value. */
	public static final short TypeEmpty = 0;
	/** Numeric value. */
	public static final short TypeNumber = 1;
	/** Text value. */
	public static final short TypeText = 2;
	/** Boolean value. */
	public static final short TypeLogical = 3;
	/** Error value. */
	public static final short TypeError = 4;
	
	/** Shift cells horizontally when deleting or inserting cells. */
	public static final short ShiftHorizontal = 1;
	/** Shift cells vertically when deleting or inserting cells. */
	public static final short ShiftVertical = 2;
	/** Shift rows when deleting or inserting cells. */
	public static final short ShiftRows = 3;
	/** Shift columns when deleting or inserting cells. */
	public static final short ShiftColumns = 4;

	/** Disallow all.*/
	public final static int sheetProtectionAllowNone = 0;
	/** Allow edit objects(itemized). */ 
	public final static int sheetProtectionAllowEditObjects = 0x00000001;
	/** Allow edit scenarios(itemized). */ 
	public final static int sheetProtectionAllowEditScenarios = 0x00000002;
	/** Allow format cells(itemized). */ 
	public final static int sheetProtectionAllowFormatCells = 0x00000004;
	/** Allow format columns(itemized). */ 
	public final static int sheetProtectionAllowFormatColumns = 0x00000008;
	/** Allow format rows(itemized). */ 
	public final static int sheetProtectionAllowFormatRows = 0x00000010;
	/** Allow insert columns(itemized). */ 
	public final static int sheetProtectionAllowInsertColumns = 0x00000020;
	/** Allow insert rows(itemized). */ 
	public final static int sheetProtectionAllowInsertRows = 0x00000040;
	/** Allow insert hyperlinks(itemized). */ 
	public final static int sheetProtectionAllowInsertHyperlinks = 0x00000080;
	/** Allow delete columns(itemized). */ 
	public final static int sheetProtectionAllowDeleteColumns = 0x00000100;
	/** Allow delete rows(itemized). */ 
	public final static int sheetProtectionAllowDeleteRows = 0x00000200;
	/** Allow select locked cells(toggled). */ 
	public final static int sheetProtectionAllowSelectLocked = 0x00000400;
	/** Allow sort(itemized). */ 
	public final static int sheetProtectionAllowSort = 0x00000800;
	/** Allow use AutoFilter(itemized). */ 
	public final static int sheetProtectionAllowUseAutoFilter = 0x00001000;
	/** Allow use PivotRanges(itemized). */ 
	public final static int sheetProtectionAllowUsePivotRanges = 0x00002000;
	/** Allow select unlocked cells(toggled). */ 
	public final static int sheetProtectionAllowSelectUnlocked = 0x00004000;

	/** Allow default(toggled). */ 
	public final static int sheetProtectionAllowDefault = sheetProtectionAllowSelectLocked | sheetProtectionAllowSelectUnlocked;	
	/** Allow editing locked cells(toggled). */ 
	public final static int sheetProtectionAllowLockedInCellEdit = 0x08000000;
	/** Allow locked edit focus. */ 
	public final static int sheetProtectionAllowLockedEditFocus = 0x04000000;
	/** Allow change properties of locked cells(toggled). */ 
	public final static int sheetProtectionAllowChangeLocked = 0x10000000;
	/** Allow change properties of unlocked cells(toggled). */ 
	public final static int sheetProtectionAllowChangeUnlocked = 0x20000000;
	/** Allow use outlining(itemized). */ 
	public final static int sheetProtectionAllowUseOutlining = 0x40000000;
	/** Allow everything(toggled). */ 
	public final static int sheetProtectionAllowEverything = 0x80000000;
	
	/** Protect the structure of the workbook. */
	public final static int bookProtectStructure = 0x80000000;
	/** Protect the window of the workbook. */
	public final static int bookProtectWindow =0x40000000;
	
	/** Hidden tabs */
	public static final short TabsOff = 0;
	/** Tabs at the bottom of window */
	public static final short TabsBottom = 1;
	/** Tabs at the top of window */
	public static final short TabsTop = 2;


	/** No visibility. */
	public static final short ShowOff = 0;
	/** Visible. */
	public static final short ShowOn = 1;
	/** Automatic visibility. */
	public static final short ShowAutomatic = 2;
		
	/** Indicates that a worksheet is visible. */
	public static final short SheetStateShown = 0;
	/** Indicates that a worksheet is hidden. */
	public static final short SheetStateHidden = 1;
	/** Indicates that a worksheet is very hidden. */
	public static final short SheetStateVeryHidden = 2;
	
	/**Bit flag used to copy formulas in
	 *ranges.*/
	public static final int CopyFormulas = 0x0001;
	/**Bit flag used to copy values in
	 *ranges.*/
	public static final int CopyValues = 0x0002;
	/**Bit flag used to copy formats in
	 *ranges.*/
	public static final int CopyFormats = 0x0004;
	/**Bit flag used to copy all in
	 *ranges.*/
	public static final int CopyAll = (CopyFormulas | CopyValues | CopyFormats);


	/**
	 *	Normal View
	 */
	public static final short SheetNormalView = 0;
	/**
	 *	Page Layout View
	 */
	public static final short SheetPageLayoutView = 1;
	/**
	 *	Page Break Preview
	 */
	public static final short SheetPageBreakPreView = 2;



  
  
  
    
	/**
	 * If the engine fails to create or initialize, the trace is printed and construction still
	 * completes. Engine may then be null or partly set up.
	 */
	public WorkBook() {
		try {
			engine = BookEngine.Factory.create();
			engine.initWorkbook();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the text at a specified sheet, row and column
	 * @param sheet the sheet index
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @return the text
	 */
	public String getText(int sheet, int row, int col)
			throws Exception {
			return engine.getText(sheet, row, col);
		}

	/**
	 * Set the text at a specified sheet, row and column
	 * @param sheet the sheet index
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @param txt text to set
	 */
	public void setText(int sheet, int row, int col, String txt)
			throws Exception {
			engine.setText(sheet, row, col, txt);
		}

	/**
	 * Set the text at the specified sheet range
	 * @param sRange R1C1Range
	 * @param txt text to set
	 */
	public void setText(String sRange, String txt) throws Exception {
			// Moves the selection to sRange as a side effect. Only the active cell of that range
			// receives the text, not every cell.
			engine.setSelection(sRange);
			engine.setText(engine.getActiveRow(), engine.getActiveCol(), txt);
		}

	/**
	 * Get the text at a specified sheet range
	 * @param sRange R1C1Range
	 * @return the text
	 */
	public String getText(String sRange) throws Exception {
			// Changes the current selection before reading. The text comes from the active cell of
			// the range.
			engine.setSelection(sRange);
			return engine.getText(engine.getActiveRow(), engine.getActiveCol());
		}

	/**
	 * Get the text at a specified sheet, row and column
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @return the text
	 */
	public String getText(int row, int col) throws Exception {
			return engine.getText(row, col);
		}

	/**
	 * Get the text at a specified sheet, row and column
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @param cell if number, return the parsed cell value or not
	 * @return the text
	 */
	public String getText(int row, int col, boolean cell) throws Exception {
		return engine.getText(row, col, cell);
	}

	/** Set the text at a specified sheet, row, column and sheet
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @param txt text to set
	 */
	public void setText(int row, int col, String txt) throws Exception {
			engine.setText(row, col, txt);
		}

	public void setNumber(int row, int col, double number) throws Exception {
		engine.setNumber(row, col, number);
	}

	public double getNumber(String sRange) throws Exception {
		// Also moves the selection. The value is read from the range's active cell.
		engine.setSelection(sRange);
		return engine.getNumber();
	}
	
	/** sets the number at the specified sheet range */
	public void setNumber(String sRange, double number) throws Exception {
		// Leaves the selection at sRange after writing.
		engine.setSelection(sRange);
		engine.setNumber(number);
	}
	

    public double getNumber(int row, int col) throws Exception {
		return engine.getNumber(row, col);
	}

	public void setNumber(int sheet, int row, int col, double number)
			throws Exception {
		engine.setNumber(sheet, row, col, number);
	}


	/**Get the numeric value at a specified sheet, row, and column
	 */
	public double getNumber(int sheet, int row, int col) throws Exception {
			return engine.getNumber(sheet, row, col);
		}

	/** set an array formula on the area from start point to end point  
	 */
	public void setArrayFormula(int startRow, int startCol, int endRow, int endCol, String formula) throws SheetException {
		engine.action().enterArrayFormula(null, startRow, startCol, endRow, endCol, new MutableText(formula));
	}
	
	/**
	 * Set the formula at a specified sheet, row, column and sheet
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @param formula formula to set
	 */
	public void setFormula(int row, int col, String formula) throws Exception {
			engine.setFormula(row, col, formula);
		}

	/**
	 * get the formula at a specified sheet, row, column and sheet
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @return the formula string
	 */
	
	public String getFormula(int row, int col) throws Exception {
			return engine.getFormula(row, col);
		}

	/**
	 * Sets the formula at a specified sheet, row, column and sheet
	 * @param sheet sheet index(0 based)
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @param formula formula to set
	 */
	public void setFormula(int sheet, int row, int col, String formula) throws Exception {
			engine.setFormula(sheet, row, col, formula);
		}

	/**
	 * Get the formula at a specified sheet, row, column and sheet
	 * @param sheet the sheet index(0 based)
	 * @param row row number(0 based)
	 * @param col col number(0 based)
	 * @return the formula string
	 */
	public String getFormula(int sheet, int row, int col) throws Exception {
			return engine.getFormula(sheet, row, col);
		}

	/**
	 *  Set current working (active) sheet.
	 *  @param sheet the sheet index
	 */
	public void setSheet(int sheet)  throws Exception{
			// The view info is saved right after switching sheets so the new active sheet is
			// recorded.
			engine.setSheet(sheet);
			engine.saveViewInfo();
		}

	/**
	 *  Get current active sheet.
	 */
	public int getSheet() {
			// View info is saved before reading, so even this getter updates the stored view
			// state.
			engine.saveViewInfo();
			return engine.getSheet();
		}

	/**
	 * Move sheet position to specified location
	 * @param sheet the sheet index to be moved to
	 */
	public void moveSheet(int sheet) throws Exception{
			engine.moveSheet(sheet);
			engine.saveViewInfo();
		}

	/**
	 * Set the number of sheets in the workbook. If there were more sheets than
	 * required, extra sheet will be deleted. Otherwise, sheet will be inserted
	 * after the last sheet.
	 * @param count number of the sheets
	 **/
	public void setNumSheets(int count) throws Exception{
			engine.setNumSheets(count);
		}
	
	/**
	 * Get the total sheet count of current workbook
	 * @return sheet count
	 */
	public int getNumSheets() {
			return engine.getNumSheets();
		}

	/**
	 * Deletes given sheets
	 * @param sheet the index of the 1st sheet to be deleted
	 * @param count the number of sheets to be deleted
	 */
	public void deleteSheets(int sheet, int count) throws Exception{
			engine.deleteSheets(sheet, count);
		}

	/** 
	 * Insert sheets into given positiion of workbook
	 * @param sheet the index of the position to insert
	 * @param count number to insert
	 */
	public void insertSheets(int sheet, int count) throws Exception{
			engine.insertSheets(sheet, count);
		}

	/** 
	 * Set name of sheet
	 * @param sheet the sheet index
	 * @param name the name to set
	 */
	public void setSheetName(int sheet, String name) throws Exception{
			engine.setSheetName(sheet, name);
		}

	/** Find sheet index by name
	 * @param  name sheet name to search
	 * @return the index of given sheet or -1 if no specified sheet is found
	 */
	public int findSheetByName(String name) {
		Workbook book = engine.bookImpl();
		// Returns -1 when no sheet has that name. Otherwise it returns the sheet number of the
		// match.
		return book.findSheet(name)==null?-1:book.findSheet(name).getSheetNumber();
	}
	
	/** 
	 * Get name of sheet
	 * @param sheet the sheet index
	 * @return the sheet name
	 */
	public String getSheetName(int sheet)  throws Exception{
			return engine.getSheetName(sheet);
		}

	/**
	* Insert a copy of one sheet. 
	* @param sheet the sheet index
	*/
	public void copySheet(int sheet) throws Exception{
			engine.copySheet(sheet);
		}

	/** Gets the hidden state of the sheet 
	 * @return the hidden state: SheetStateShown/SheetStateHidden/SheetStateVeryHidden
	 */
	public int getHiddenState() {
		return engine.sheet().getHiddenState();
	}
	
	/**
	* Make given sheet (in)visible 
	* @param state the final visible status. 
	*/
	public void setSheetHidden(int state) throws Exception{
			engine.sheet().setHiddenState((short)state);
		}

			
	/**Copy a rectangle of cells
	 *@param startRow starting row 
	 *@param startCol starting column 
	 *@param endRow ending row 
	 *@param endCol ending column 
	 *@param destRow destination row 
	 *@param destCol destination column 
	 *@param sheet destination sheet 
	 *@param copyFlags Formulas,Values,Formats or All. Use bitwise OR to pass more than one flag.
	 */
	public void copyRange(int startRow, int startCol, int endRow,
			int endCol, int destRow, int destCol, int sheet, int copyFlags) throws Exception{

			// The destination is this same workbook, so the copy stays within one book.
			engine.copyRange(engine.getSheet(), startRow, startCol, endRow, endCol, this.engine, sheet,
					destRow, destCol, destRow + endRow - startRow, destCol + endCol - startCol, (short) copyFlags);
		}

	/** Copies a rectangle of cells to a different workbook.
	 *@param startRow starting row 
	 *@param startCol starting column 
	 *@param endRow ending row 
	 *@param endCol ending column 
	 *@param book destination workbook 
	 *@param destRow destination row 
	 *@param destCol destination column 
	 *@param sheet destination sheet 
	 *@param copyFlags Formulas,Values,Formats or All. Use bitwise OR to pass more than one flag.
	 */
	public void copyRange(int startRow, int startCol, int endRow, int endCol,
			WorkBook book, int destRow, int destCol, int sheet, int copyFlags) throws Exception{
			// Cells go to book's engine. The destination sheet index refers to that book.
			engine.copyRange(engine.getSheet(), startRow, startCol,endRow, endCol, book.engine, sheet,
					destRow, destCol, destRow + endRow - startRow, destCol + endCol - startCol, (short) copyFlags);
		}

	/** Copies a rectangle of cells from a sheet into a different range of cells in a different sheet. 
	 * Ranges can overlap.
	 * @param startRow starting row 
	 * @param startCol starting column 
	 * @param endRow ending row 
	 * @param endCol ending column 
	 * @param sheet the sheet index
	 * @param book destination workbook
	 * @param destRow destination row 
	 * @param destCol destination column 
	 * @param destSheet destination sheet 
	 * @param copyFlags Formulas,Values,Formats or All. Use bitwise OR to pass more than one flag.
	 * @param wMode the copy mode
	 **/
	public void copyRange(int startRow, int startCol, int endRow, int endCol, int sheet,
			WorkBook book, int destRow, int destCol, int destSheet, int copyFlags, int wMode) throws Exception{
			engine.copyRange(startRow, startCol,endRow, endCol,sheet,
					book.engine, destRow, destCol,destSheet,(short) copyFlags,(short) wMode, false);
		}

	/** Copies a rectangle of cells from a sheet into a different range of cells in a different sheet. 
	 * Ranges can overlap.
	 * @param startRow starting row 
	 * @param startCol starting column 
	 * @param endRow ending row 
	 * @param endCol ending column 
	 * @param sheet the sheet index
	 * @param book destination workbook
	 * @param destRow destination row 
	 * @param destCol destination column 
	 * @param destSheet destination sheet 
	 * @param copyFlags Formulas,Values,Formats or All. Use bitwise OR to pass more than one flag.
	 * @param wMode the copy mode
	 * @param wTranspose transposed copy
	 **/
	public void copyRange(int startRow, int startCol, int endRow, int endCol, int sheet,
			WorkBook book, int destRow, int destCol, int destSheet, int copyFlags, int wMode,int wTranspose)  throws Exception{
			engine.copyRange(startRow, startCol,endRow, endCol,sheet,
					book.engine, destRow, destCol,destSheet,(short) copyFlags,(short) wMode, wTranspose != 0);
		}

	/** Clears the contents and/or formatting of a rectangle of cells
	 * @param startRow starting row 
	 * @param startCol starting column 
	 * @param endRow ending row 
	 * @param endCol ending column 
	 */
	public void clearRange(int startRow, int startCol, int endRow, int endCol) throws Exception{

			// Passes CopyAll, so formulas, values and formats are all cleared together.
			engine.clearRange(startRow, startCol, endRow, endCol, (short) WorkBook.CopyAll);
		}

	/** Deletes the given range and shifts the remaining cells.
	 * @param startRow the starting row
	 * @param startCol the starting col
	 * @param endRow the ending row
	 * @param endCol the ending col
	 * @param shiftMode ShiftHorizontal, ShiftVertical, ShiftRows or ShiftColumns
	 */
	public void deleteRange(int startRow, int startCol, int endRow, int endCol, short shiftMode) throws Exception{

			engine.deleteRange(startRow, startCol, endRow, endCol, shiftMode);
		}

	/** Inserts cells at the given range and shifts the remaining cells.
	 * @param startRow the starting row
	 * @param startCol the starting col
	 * @param endRow the ending row
	 * @param endCol the ending col
	 * @param shiftMode ShiftHorizontal, ShiftVertical, ShiftRows or ShiftColumns
	 */
	public void insertRange(int startRow, int startCol, int endRow, int endCol, short shiftMode) throws Exception{

			engine.insertRange(startRow, startCol, endRow, endCol, shiftMode);
		}

	/**Get the current cell format object.
	 */
	public RangeStyle getRangeStyle() throws Exception {
		return new RangeStyle(engine.getCellFormat());
			}

	/**Get the cell format for a range
	 * The range's cell formats are returned together as a single cell format.
	 */
	public RangeStyle getRangeStyle(int startRow, int startCol, int endRow, int endCol)
		throws Exception {

		return new RangeStyle(engine.getCellFormat(startRow,startCol,endRow,endCol));

	}

	/**Sets the cell format for the current selection
	 */
	public void setRangeStyle(RangeStyle cf) throws Exception{

			engine.setCellFormat(cf.getFormat());
		}

	/**Sets the cell format for a range
	 */
	public void setRangeStyle(RangeStyle cf, int startRow, int startCol, int endRow, int endCol) throws Exception {

		engine.setCellFormat(cf.getFormat(),startRow,startCol,endRow,endCol);

	}

	/**Get the ROW PageBreaks for the current WorkSheet.
	 * @return array of row indexes of the horizontal page breaks for the current worksheet.
	 */
	public int[] getRowPageBreaks() {
		ArrayList list = new ArrayList();
		try {
			int nRow=0;
			// Finds each break in turn. After a hit, nRow is advanced past it so the next search
			// starts after that break. For example, breaks at 5 and 12 give [5, 12]. The loop ends
			// when -1 is returned.
			while(nRow!=-1){
				nRow=engine.getNextRowPageBreak(nRow);
				if(nRow!=-1)
					list.add(new Integer(nRow++));
			}
			int[] ret = new int[list.size()];
			for(int i=0;i<ret.length;i++)
				ret[i]=((Integer)list.get(i)).intValue();
			return ret;
		} catch (SheetException e) {
		}

		return new int[0];
	}

	/**Add a row page break at row
	 */
	public void addRowPageBreak(int row)  throws Exception{
			engine.addRowPageBreak(row);
		}

	/**Remove a row page break at row
	 */
	public void removeRowPageBreak(int row) throws Exception{
			engine.removeRowPageBreak(row);
		}


	/**Get the COLUMN PageBreaks for the current WorkSheet.
	 * @return array - col indexes of the vertical page breaks for the current worksheet.
	 */
	public int[] getColPageBreaks() {
		ArrayList list = new ArrayList();
		try {
			int nCol=0;
			// Same search pattern as getRowPageBreaks, applied to columns.
			while(nCol!=-1){
				nCol=engine.getNextColPageBreak(nCol);
				if(nCol!=-1)
					list.add(new Integer(nCol++));
			}
			int[] ret = new int[list.size()];
			for(int i=0;i<ret.length;i++)
				ret[i]=((Integer)list.get(i)).intValue();
			return ret;
		} catch (SheetException e) {
		}

		return new int[0];
	}

	/**Add a col page break at col
	 */
	public void addColPageBreak(int col)  throws Exception{
			engine.addColPageBreak(col);
		}

	/**Remove a col page break at col
	 */
	public void removeColPageBreak(int col) throws Exception{
			engine.removeColPageBreak(col);
		}

	/**
	 * Gets the value of a defined name label expressed in terms of the
	 * current worksheet.
	 * @param strName name of the defined name
	 * @return the defined name
	 */
	public String getDefinedName(String strName) throws Exception{
		return engine.getDefinedName(strName);
			}

	/**
	 * get definedname by index
	 * @param index defined name index
	 * @return the defined name
	 */
	public String getDefinedName(int index) throws Exception {
		return engine.getDefinedName(index);
	}

	/** returns the count of defined name */
	public int getDefinedNameCount() {
		return engine.getDefinedNameCount();
	}

	/**
	 * set defined name 
	 * @param strName name
	 * @param formula formula
	 */
	public void setDefinedName(String strName, String formula)  throws Exception{
			engine.setDefinedName(strName,formula);
		}

	/**Sets the height of a row
	 * @param row the row
	 * @param points the row height units
	 */
	public void setRowHeight(int row, int points)  throws Exception{
			engine.setRowHeight(row,points);
		}

	/**Get the height of a row
	 * @param row the row
	 * @return the row height units
	 */
	public int getRowHeight(int row) throws Exception{
		return engine.getRowHeight(row);
	}

	/**Return the row is auto fit or not 
	 * @param row the row
	 */
	public boolean isRowHeightAutoSize(int row) throws Exception{
			
			return engine.isRowHeightAutomatic(row);
		}

	/**Sets whether the height of a row is automatic
	 * @param row the row
	 * @param bAuto whether the row height is automatic
	 */
	public void setRowHeightAutoSize(int row, boolean bAuto) throws Exception{
			
			engine.setRowHeightAutomatic(row,bAuto);
		}

	/**Hide or unhide a row
	 * @param row the row
	 * @param bHide hidden or not
	 */
	public void setRowHidden(int row, boolean bHide) throws Exception{
			
			engine.setRowHidden(row,bHide);
		}

	/**is row hidden or not
	 * @param row the row
	 */
	public boolean isRowHidden(int row) throws Exception{
			
			return engine.isRowHidden(row);
		}

	/**Set the outline level of the indicate row
	 * @param top  the top row
	 * @param bottom the bottom row
	 * @param level the outline level
	 * @param collapsed whether collapsed
	 */
	public void setRowOutlineLevel(int top, int bottom, int level, boolean collapsed) throws Exception{
			
			engine.setRowOutlineLevel(top, bottom, level, collapsed);
		}

	/**Get the outline level of the indicate row
	 * @param row the row
	 */
	public int getRowOutlineLevel(int row) throws Exception{
			
			return engine.getRowOutlineLevel(row);
		}

	/**Set the rows before the details
	 * @param summaryBefore whether the summary before details
	 */
	public void setSummaryRowsBeforeDetail(boolean summaryBefore) {
			engine.setRowSummaryBeforeDetail(summaryBefore);
		}

	/**Is the summary before details
	 */
	public boolean isSummaryRowsBeforeDetail() {
			return engine.isRowSummaryBeforeDetail();
		}

	/**
	 * Sets the width of a column
	 * @param col the column
	 * @param units the column width units
	 */
	public void setColWidth(int col, int units) throws Exception{
			engine.setColWidth(col, units);
		}

	/**Gets the width of a column
	 * @param col the column
	 * @return the column width units
	 */
	public int getColWidth(int col) throws Exception{
		return engine.getColWidth(col);
	}

	/** Determines whether the specified column is automatically resized to accommodate entries
	 * @param col the column
	 * @param bAuto TRUE if the column is wider or narrower depending on the entry in the cell; otherwise FALSE.
	 */
	public void setColWidthAutoSize(int col, boolean bAuto) throws Exception{
			// Applies auto width to the whole column, from row 0 up to the upper row bound passed
			// here.
			engine.setColWidthAuto(0,col,1073741823,col,bAuto);
		}

	/**Hide or unhide a column
	 * @param col the col
	 * @param bHide hidden or not
	 */
	public void setColHidden(int col, boolean bHide) throws Exception{
			
			engine.setColHidden(col,bHide);
		}

	/**is col hidden or not
	 * @param col the col
	 */
	public boolean isColHidden(int col) throws Exception{
			
			return engine.isColHidden(col);
		}

	/**Set the outline level of the indicate col
	 * @param left  the left col
	 * @param right the right col
	 * @param level the outline level
	 * @param collapsed whether collapsed
	 */
	public void setColOutlineLevel(int left, int right, int level, boolean collapsed) throws Exception{
			
			engine.setColOutlineLevel(left, right, level, collapsed);
		}

	/**Get the outline level of the indicate col
	 * @param col the col
	 */
	public int getColOutlineLevel(int col) throws Exception{
			
			return engine.getColOutlineLevel(col);
		}

	/**set the summary cols before details 
	 * @param summaryBefore whether the summary before details
	 */
	public void setSummaryColsBeforeDetail(boolean summaryBefore) {
			engine.setColSummaryBeforeDetail(summaryBefore);
		}

	/**Is the Summary before details
	 */
	public boolean isSummaryColsBeforeDetail() {
			return engine.isColSummaryBeforeDetail();
			}

	/** Return the Zoom Factor in percentage for the current view(normal,page break preview...).  */
	public int getViewScale() {
		return	engine.getViewScale();
	}
	
	/** Set the zoom factor in percentage for the current view(normal,page break preview...). 
	 */ 
	public void setViewScale(int nScale) throws Exception {
		engine.setViewScale(nScale);
	}
	
	/**Freeze the panes at the upper-left pane
	 * @param row row of the upper-left pane
	 * @param col col of the upper-left pane
	 * @param bFreeze YES to freeze panes, NO to unfreeze them
	 */
	public void freezePanes(int row, int col, int topVisibleRow, int leftVisibleColumns, boolean bFreeze) throws Exception{
			engine.freezePanes(row, col, topVisibleRow, leftVisibleColumns,bFreeze);
			engine.saveViewInfo();
		}

	/** Unfreezes the current frozen panes 
	 * Restores the top and left panes after using the freezePanes method.
	 */ 
	public void unfreezePanes() {
			engine.unfreezePanes();
			engine.saveViewInfo();
		}

	/**Get the A1 style cell address (column letters, then the row counted from 1)
	 * @param row the row (0 based)
	 * @param col the col (0 based)
	 * @param isRelative whether the address is relative or not
	 * @return the formatted cell address
	 */
	public String formatRCNr(int row, int col, boolean isRelative)  throws Exception{
			return engine.formatRCNr(row, col, !isRelative);
		}

	/**
	 *  Make a range selection
	 *  @param startRow the starting row
	 *  @param startCol the starting col
	 *  @param endRow the last row
	 *  @param endCol the last col
	 */
	public void setSelection(int startRow, int startCol, int endRow, int endCol) throws Exception{
			engine.setSelection(startRow, startCol, endRow, endCol);
		}

	/**
	 * Get the current selection
	 * @return the selected cell range
	 */
	public RangeArea getSelection() throws Exception{
		// Only the first selection range is returned. Sheet index is -1 when the range has no
		// sheet.
		CellRange4 r = engine.getSelection(0);
		int sheetIndex=-1;
		WorkSheet sheet= r.getSheet1();
		if(sheet!=null)
			sheetIndex=sheet.getSheetNumber();
		
		return new RangeArea(sheetIndex,r.getRow1(),r.getCol1(),r.getRow2(),r.getCol2());
	}
	
	/** returns the array of merged ranges of current sheet, or null if there is none */
	public RangeArea[] getMergedRanges() throws Exception {
		Sheet sheet = engine.sheetImpl();
		ArrayList list = new ArrayList();
		RTree.Iterator iter = sheet.getMergedCellsIterator();
		// Every merged area of the current sheet is collected. Sheet index is -1 because the areas
		// belong to the current sheet.
		while(iter.next()) {
			Anchor anchor = (Anchor)iter.get();
				list.add(new RangeArea(-1,anchor.getRow1(),anchor.getCol1(),anchor.getRow2(),anchor.getCol2()));
		}
		// Returns null, not an empty array, when the sheet has no merged cells.
		if(list.size() == 0)
			return null;
		return (RangeArea[]) list.toArray(new RangeArea[list.size()]);
	}
		
	/** Make a R1C1 selection
        * @param sSel a assigned selection area
		*/
		public void setSelection(String sSel) throws Exception{
			engine.setSelection(sSel);
		}

	/**copy the formula of the active cell to the right
	 */
	
	public void editCopyRight() throws Exception{
			engine.editCopyRight();
		}

	/** copy the formula of the active cell downwards
     */ 
	public void editCopyDown() throws Exception{
			engine.editCopyDown();
		}

	/** gets the RGB color of the palette entry  
	 * @param index the palette index
	 * @return the RGB color
	 */
	public int getPaletteEntry(int index) throws Exception {
		return engine.getPaletteRGB(index);
	}

	/** forces update on all dependent formulas on the workbook */
	public void recalc()  throws Exception{
		engine.recalc();
	}


	/** Is the iteration enabled  for circular reference. */
	public boolean isIterationEnabled()  {
		return engine.isIterationEnabled();
	}

	/** Set whether the iteration is enabled for circular reference. */
	
	public void setIterationEnabled(boolean enabled)  {
		engine.setIterationEnabled(enabled);
	}

	/** Returns the current maximum iteration value for a circular reference. */
	public int getIterationMax()  {
		return engine.getIterationMax();
	}

	/** Sets the maximum iteration value for a circular reference. */
	public void setIterationMax(int max)  {
		engine.setIterationMax(max);
	}

	/** Returns the current maximum iteration change for a circular reference. */
	public double getIterationMaxChange()  {
		return engine.getIterationMaxChange();
	}

	/** Sets the maximum iteration change for a circular reference. */
	public void setIterationMaxChange(double delta)  {
		engine.setIterationMaxChange(delta);
	}

	/**Adds a <code>PictureShape</code> object to a named workbook. 
	 * @param top  the top position for the object given in units governed by this class
	 * @param left the left position for the object given in units governed by this class
	 * @param width the width for the object given in units governed by this class
	 * @param height the height for the object given in units governed by this class
	 * @param path the picture path to add
	 * @return a picture graphical shape of this shape object
	 */
		public PictureShape addPicture(double top, double left, double width, double height,String path) throws Exception{		
		// The picture is placed on the current sheet with the given position and size.
		return new PictureShape(engine.addPicture(top,left,width,height,path),(short) 3);
		}

	/**Adds a <code>PictureShape</code> object to a named workbook. 
	 * @param top  the top position for the object given in units governed by this class
	 * @param left the left position for the object given in units governed by this class
	 * @param width the width for the object given in units governed by this class
	 * @param height the height for the object given in units governed by this class
	 * @param picData the picture byte data to add
	 * @return a picture graphical shape of this shape object
	 */
		public PictureShape addPicture(double top, double left, double width, double height,byte[] picData) throws Exception{		
		return new PictureShape(engine.addPicture(top,left,width,height,picData),(short) 3);
	}

	/** get picture shape by the index of picture in the workbook, 0 based 
	 * @param index index of Picture to get, 0 based
	 */
	public PictureShape getPictureShape(int index) throws Exception{
		// Walks every drawing object and counts down index only on pictures. Index 0 returns the
		// first picture and index 2 returns the third. A negative index throws at the first
		// picture, and running past the last picture also throws.
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			if(pos.getShapeImpl() instanceof PictureImpl){
				if(index>=0)
				index--;
				else
					throw new Exception("No Picture found");
				if(index<0)
					return new PictureShape(pos,(short) 3);
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No chart found");
	}
	
	/** get picture byte array data
	 *  @param index index of Picture to get, 0 based 
	 *  */
	public byte[] getPictureData(int index) throws Exception{
		// Uses the same count-down walk as getPictureShape, so indexes match between the picture
		// accessors.
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl shape =pos.getShapeImpl();
			if(shape instanceof PictureImpl){
				if(index>=0)
				index--;
				else
					throw new Exception("No image found");
				if(index<0)
				{
					return new ImageConverter((PictureImpl)shape).getImageData();
				}
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No image found");
	}

	/** returns the type of the picture by its index, 0 based
	 *  @param index index of Picture to get, 0 based 
	 *  */
	public int getPictureType(int index) throws Exception{
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl shape =pos.getShapeImpl();
			if(shape instanceof PictureImpl){
				if(index>=0)
					index--;
				else
					throw new Exception("No image found");
				if(index<0)
				{
					return new ImageConverter((PictureImpl)shape).getImageType();
				}
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No image found");
	}
	
	
	/**remove the a picture by its index, 0 based
	 * @param index index of Picture to remove, 0 based
	 */
	public void removePicture(int index) throws Exception{
		// Only the first matching picture is removed, and the method returns at once. This keeps
		// the walk away from the object just taken out of the list.
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			if(pos.getShapeImpl() instanceof PictureImpl){
				if(index>=0)
				index--;
				else
					throw new Exception("No image found");
				if(index<0)
				{
					engine.removeObject(pos);
					return;
				}
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No image found");
	}

	/**returns the count of picture in this WorkBook
	 **/
	public int getPictureCount(){
		ShapeObject pos = engine.getFirstObject();
		int count=0;
		while(pos != null){
			if(pos.getShapeImpl() instanceof PictureImpl){
				count++;
			}
			pos = pos.getNextObject();
		}
		return count;
	}
	// Chart Facade
	/** Add a chart in current sheet
	 * @param x  the top-left x position for the object given in units governed by this class
	 * @param y the top-left y position for the object given in units governed by this class
	 * @param width the width for the object given in units governed by this class
	 * @param height the height for the object given in units governed by this class
	 */
	public ChartShape addChart(double x, double y, double width, double height) throws Exception {
		ChartObject chart =(ChartObject)engine.addObject((short) 4, x, y, width, height);
		return new ChartShape(chart.getFcChart());
	}

	/** Insert a new chart sheet 
	 * @param sheet the index of the sheet to add chart
	* */
	public ChartShape addChartSheet(int sheet) throws Exception {
		WorkSheet sheet2 = engine.getBook().getSheet(sheet);
		// The sheet is made active before getDrawing, so the chart is added to that sheet's
		// drawing. The active sheet stays changed after the call.
		engine.setSheet(sheet);
		sheet2.setSheetType((short) 1);
		DrawingHost drawing = engine.getDrawing();
		ShapeAnchor pAnchor = drawing.createShapeAnchor(0, 19, 6, 29);
		ChartObject2 chart =drawing.addChart(pAnchor);
		return new ChartShape(chart);
	}
	/** get a chart to display by an index of chart object index(0 based)
	 * @param index index of the chart to get
	 */
	public ChartShape getChart(int index) throws Exception {
		// Counts only objects that are ChartObject, so pictures and other shapes don't shift the
		// chart indexes.
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			if(pos instanceof ChartObject){
				if(index>=0)
				index--;
				else
					throw new Exception("No chart found");
				if(index<0)
					return new ChartShape(((ChartObject) pos).getFcChart());
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No chart found");
	}

	/**remove the a chart by its index(0 based)
	 * @param index index of Chart to remove, from 0
	 */
	public void removeChart(int index) throws Exception {
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			if(pos instanceof ChartObject){
				if(index>=0)
					index--;
				else
					throw new Exception("No chart found");
				// Returns right after removal so the walk never calls getNextObject on a removed
				// object.
				if(index<0){
					engine.removeObject(pos);
					return;
				}
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No chart found");
	}
	/**returns the count of chart in this WorkBook
	 **/
	public int getChartCount(){
		ShapeObject pos = engine.getFirstObject();
		int count=0;
		while(pos != null){
			if(pos instanceof ChartObject){
				count++;
			}
			pos = pos.getNextObject();
		}
		return count;
	}

	/** Copy the chart to the range target
	 * @param sChart: the original chart of this workbook
	 * @param row1: start row of copying range
	 * @param col1: start col of copying range
	 * @param row2:end row of copying range
	 * @param col2:end col of copying range
	 */
	public void copyChartTo(ChartShape sChart, int row1, int col1,
			int row2, int col2) throws Exception {
		ChartObject objChart = (ChartObject) engine.addObject(
				(short) 4, row1, col1, row2, col2);
		ChartObject2 chart = objChart.getFcChart();
		// The new object's ID is read before the copy and set back afterwards. The chart keeps its
		// own ID whatever the copied chart carries.
		int id = objChart.getID();
		chart.copy(sChart.getChartImpl());
		objChart.setID(id);
		 ((DrawingAnchor)chart.getClientAnchorReadOnly()).set(row1,col1,row2,col2);
	}

	// hyperlink shape facade
	/** create or modify a hyperlink of current sheet
	 * @param startRow region start row
	 * @param endRow region end row
	 * @param startCol region start col
	 * @param endCol region end col
	 * @param url url to jump
	 * @param linkMode linktype
	 * @param sCellTtl the caption display in the shape
	 */
	public HyperLink  addHyperlink(int startRow, int endRow,int startCol, int endCol, 
			String url, int linkMode, String sCellTtl) throws Exception{
			int index = engine.getSheet();
			// The link is added to the current active sheet.
			return new HyperLink(engine.addHyperlink(index, startRow, startCol, endRow, endCol, 
					url,linkMode, sCellTtl).getAPI());
	}


	/**get the index hyperlink of current sheet
	 * @param index the index of hyperlink(0 based)
	 */
	public HyperLink getHyperlink(int index) throws Exception{
		HyperlinkInfo[] result ;
    	
    	result = engine.getHyperlinks(engine.getSheet());
    	// Returns null when the sheet has no hyperlinks or index is past the end.
    	if(result==null || index>=result.length)
    		return null;
    	return new HyperLink(result[index]);
	}

	/**get the hyperlink of the row,col of current sheet
	 * @param row row
	 * @param col col
	 */
	public HyperLink getHyperlink(int row,int col) throws Exception{
		HyperlinkInfo[] result ;
    	
    	// Looks only at the single cell. If several links cover it, the first is returned, and
    	// null when none does.
    	result = engine.getHyperlinks(row, col, row, col);
    	if(result==null || result.length==0)
    		return null;
    	return new HyperLink(result[0]);
	}

	/**remove hyperlink  
	 * @param link the hyperlink to be removed
	 */
	public void removeHyperlink(HyperLink link) throws Exception{
		
		engine.removeHyperlink(link.getLink());
		
	}


	// add comment facade
		/** add a comment object at given position
		 * @param row row
		 * @param col col
		 * @param text the text of the comment
		 * @param author the author of the comment
		 */
	public void addComment(int row, int col, String text, String author) throws Exception {
		DrawingHost drawing = engine.getDrawing();
		// The anchor takes column first, then row. The note box starts 1.5 columns right and half
		// a row below the cell. For example, row 2 col 3 gives corners (4.5, 2.5) and (7, 7).
		ShapeAnchor pAnchor=drawing.createShapeAnchor(col+1.5,row+0.5,col+4,row+5);
		ShapeImpl impl= drawing.addShape(DrawingHost.eShapeComment,pAnchor);
		impl.setText(text);;
		((app.drawing.CommentShape)impl).setRow((short)row);
		((app.drawing.CommentShape)impl).setCol((short)col);
		((app.drawing.CommentShape)impl).setAuthor(author);
		// create the cell that carries the comment
		engine.sheetImpl().newCell(row, col, false, false, false);
	}


	/** get comment shape according to row and col number
	 *  @param row row
	 * @param col col
	 * @return the comment object at the position 
	 */
	public CommentShape getComment(int row, int col) throws Exception{
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl sImpl = pos.getShapeImpl();
			// Only app.drawing.CommentShape objects whose m_eShape is 4 count as comments. The same test is
			// used in getCommentCount and getComment(int), so counts and indexes agree.
			if(sImpl instanceof app.drawing.CommentShape && sImpl.m_eShape==4){
				short rowIndex =((app.drawing.CommentShape)sImpl).getRow();
				short colIndex =((app.drawing.CommentShape)sImpl).getCol();
				// Returns the first comment found at that cell. It throws rather than returning
				// null when there is none.
				if(row==rowIndex && col==colIndex)
					return new CommentShape(sImpl);
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No comment found");
	}

	/** get the count of comment
	 */
	public int getCommentCount(){
		int count=0;
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl sImpl = pos.getShapeImpl();
			if(sImpl instanceof app.drawing.CommentShape && sImpl.m_eShape==4){
					count++;
			}
			pos = pos.getNextObject();
		}
		return count;
	}

	/** get comment shape by comment index(0 based)
	 */
	public CommentShape getComment(int commentIndex)throws Exception{
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl sImpl = pos.getShapeImpl();
			// Uses the count-down walk: index 0 is the first comment in drawing-object order.
			if(sImpl instanceof app.drawing.CommentShape && sImpl.m_eShape==4){
				if(commentIndex>=0)
					commentIndex--;
				else
					throw new Exception("No comment found");
				if(commentIndex<0)
					return new CommentShape(sImpl);
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No comment found");
	}
	/**
	 * remove a commnet
	 * @param comment the comment shape to removed
	 */
	public void removeComment( CommentShape comment)throws Exception{
		
		// A new ShapeObject is wrapped around the comment's delegate so removeObject can take it.
		engine.removeObject(new ShapeObject(comment.getDelegate()));
		}

		/** Applies an AutoFilter to the selected range */
	public void autoFilter() throws Exception{

		engine.getSelectedRangeImpl().autoFilter();

	}
	
	
	// Conditional format facade

	/** Creates a ConditionFormat facade object for adding to WorkBook
	 * @return a new condition format for the current sheet
	 */
	public ConditionFormat CreateConditionFormat(){
		// The rule is bound to the sheet active at creation time.
		ConditionalRule2 rule = new ConditionalRule2(engine.getBook().getSheet(engine.getSheet()));
		return new ConditionFormat(rule);
		}

	/** Sets conditional formats for the current worksheet 
	 * @param formats the conditional formats to set
	 */
	public void setConditionalFormats( ConditionFormat[] formats)throws Exception{
		// The delegates are handed over in the given order, replacing the current sheet's
		// conditional formats.
		ConditionalRule2[] reRules = new ConditionalRule2[formats.length];
		for(int i=0;i<formats.length;i++){
			reRules[i]=formats[i].getDelegate();
		}
		engine.setConditionalFormats(reRules);
		}

	/** returns the condition format array for this sheet
	 *
	 **/
	public ConditionFormat[] getConditionalFormats() throws Exception{
		ConditionalRule2[] formats =engine.getConditionalFormats();
		// The array is as long as the engine's list. An empty list gives an empty array.
		ConditionFormat[] reFormats = new ConditionFormat[formats.length];
		for(int i=0;i<formats.length;i++){
			reFormats[i]= new ConditionFormat(formats[i]);
		}
		return reFormats;
		}

	/**
	 * set the color of a palette entry.
	 */
	public void setPaletteEntry(int index, int red, int green, int blue) {
		 ((Workbook)engine.getBook()).setPaletteEntry(8 + index,red,green,blue);
		}

	// Control facade
	/** add a form control to the current sheet
	 * @param x  the top position for the object given in units governed by this class
	 * @param y the left position for the object given in units governed by this class
	 * @param width the width for the object given in units governed by this class
	 * @param height the height for the object given in units governed by this class
	 * @param formControlCat the form control type
	 */
	public FormControlShape addFormControl(double x, double y, double width, double height,int formControlCat) throws Exception{
		DrawingHost drawing = engine.getDrawing();
		ShapeAnchor pAnchor=drawing.createShapeAnchor(x,y,width,height);
		// The control is always created as a combo box. Its m_eControl is then overwritten with
		// the requested type, and getFormControl and removeFormControl match on that field.
		ShapeImpl shpImpl=drawing.addFormControl(ControlTypes.eControlComboBox, pAnchor);
		((ComboShape)shpImpl).m_eControl=(short)formControlCat;
		shpImpl.m_cd.setShape(shpImpl);
		return new FormControlShape(new ShapeObject(shpImpl),(short)formControlCat);
	}
	
	 
	 /**
	  * get a form control of the given type by its index
	  * @param formControlCat the form control type
	  * @param index index of the control of that type, 0 based
	  * @return the form control
	  */
	public FormControlShape getFormControl(int formControlCat,int index)throws Exception{
		
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl sImpl = pos.getShapeImpl();
			// Indexes count per control type. Index 0 of one type is unaffected by controls of
			// other types.
			if(sImpl instanceof ComboShape && ((ComboShape)sImpl).m_eControl==formControlCat){
				if(index>=0)
					index--;
				else
					throw new Exception("No shape found");
				if(index<0)
					return new FormControlShape(new ShapeObject(sImpl),((ComboShape)sImpl).m_eControl);
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No shape found");
	}
	  
	/**
	 * remove a form control of the given type by its index
	 * @param formControlCat the form control type
	 * @param index index of the control of that type, 0 based
	 */
	public void removeFormControl(int formControlCat,int index) throws Exception{
		
		ShapeObject pos = engine.getFirstObject();
		while(pos != null){
			ShapeImpl sImpl = pos.getShapeImpl();
			if(sImpl instanceof ComboShape && ((ComboShape)sImpl).m_eControl==formControlCat){
				if(index>=0)
					index--;
				else
					throw new Exception("No shape found");
				if(index<0){
					engine.removeObject(new ShapeObject(sImpl));
					return;
				}
			}
			pos = pos.getNextObject();
		}
		throw new Exception("No shape found");
	}

	// Control facade
	/** add a auto shape to the current sheet
	 * @param x  the top position for the object given in units governed by this class
	 * @param y the left position for the object given in units governed by this class
	 * @param width the width for the object given in units governed by this class
	 * @param height the height for the object given in units governed by this class
	 * @param AutoType the auto shape type
	 */
	public AutoShape addAutoShape(double x, double y, double width, double height,short AutoType) throws Exception{
		DrawingHost drawing = engine.getDrawing();
		ShapeAnchor pAnchor=drawing.createShapeAnchor(x,y,width,height);
		ShapeImpl shpImpl=drawing.addShape(new AutoShapeImpl(AutoType),pAnchor);
		return new AutoShape(new ShapeObject(shpImpl),AutoType);
	}


	/** initializes the control with CSV data from the string. 
	 * @param sCSV String from which the control reads its data using the comma delimited format
	 */
	public void setCSVString(String sCSV) throws Exception{
			// The CSV text goes through the engine's clip path.
			engine.setClip(sCSV);
		}

	/**Read the workbook data from InputStream, autoguessing the file type
	 * @param is InputStream to read
	 * @exception Exception if read error
	 */
	public void read(InputStream is) throws Exception {
		engine.read(is);
	}

	/**Read the workbook data from InputStream, autoguessing the file type
	 * @param is InputStream to read
	 * @param encoding the encoding string to parse CSV/HTML stream
	 * @exception Exception if read error
	 */
	public void read(InputStream is, String encoding) throws Exception {
		engine.read(is, new FileOptions(encoding));
	}

	/**Read the workbook data from an URL, autoguessing the file type
	 * @param url URL to read
	 * @exception Exception if read error
	 */
	public void readURL(String url) throws Exception {
		engine.readURL(url);
	}

	/**Read the workbook data from an URL, autoguessing the file type
	 * @param url URL to read
	 * @param encoding the encoding string
	 * @exception Exception if read error
	 */
	public void readURL(String url, String encoding) throws Exception {
		engine.readURL(url, new FileOptions(encoding));
	}

	/**Read the workbook data from a file, autoguessing the file type
	 * @param path file path to read
	 * @exception Exception if read error
	 */
	public void read(String path) throws Exception {
		engine.read(path);
	}

	/**Read the workbook data from a file, autoguessing the file type
	 * @param path file path to read
	 * @param encoding the encoding string
	 * @exception Exception if read error
	 */
	public void read(String path, String encoding) throws Exception {
		engine.read(path, new FileOptions(encoding));
	}

	/**Write the whole workbook to a file.
	 */
	public void write(String path) throws Exception{
		// View info is saved before every write so the file holds the current active sheet and
		// panes. The same order applies in each write method below.
		engine.saveViewInfo();
		engine.write(path, (short) 11);
	}

	/**Save to CSV */
	public void writeCSV(String path) throws Exception{

		engine.saveViewInfo();
		engine.write(path, (short) 3);
	}


	public void write(String path, String passwordToOpen) throws Exception{

		engine.saveViewInfo();
			// The password goes in WriteOptions. The other options match the plain write of the
			// same format.
			engine.write(path, new WriteOptions((short) 11,
				0,passwordToOpen,null,(short) 2));
	}

	// save to OutputStream
	public void write(OutputStream os) throws Exception{
			engine.saveViewInfo();
			engine.write(os, (short) 11);
		}

	/**
	 * Write the data to the given OutputStream in CSV format
	 * @param  os OutputStream to Save
	 */
	public void writeCSV(OutputStream os) throws Exception{
			engine.saveViewInfo();
			engine.write(os, (short) 3);
		}

	public void write(OutputStream os, String passwordToOpen) throws Exception{
			engine.saveViewInfo();
		// Same options as write(String, String), but writes to the stream.
		engine.write(os, new WriteOptions((short) 11,
		0,passwordToOpen,null,(short) 2));
		}

	/** selects a range of text within a grid cell  
	 * @param iStart first selected character. 0 based
	 * @param iEnd the next character after selected characters 
	 */
	public void setTextSelection(int iStart, int iEnd) throws Exception{
		engine.setTextSelection(iStart, iEnd);
	}

	/** get the Pivot Table view of this WorkBook  */
	public BookPivotRangeModel getPivotModel()  {
		PivotView view = engine.getPivotRangeModel();
		// The view and engine are both handed over, so the model works on this book's live engine.
		return new BookPivotRangeModel(engine,view);
	}

	/** selects the cell   
	 * @param iRow active row
	 * @param iCol active col
	 */
	public void setActiveCell(int iRow, int iCol) throws Exception{
			engine.setActiveCell(iRow, iCol);
		}

	// -------------- Sheet Column/Row Attribute View Info --------------
	/** Returns the active cell's row number. */ 
	public int getActiveRow() {
		int ret = engine.getActiveRow();
		return (ret);		
	}

	/** returns the active cell's col number. */ 	
	public int getActiveCol() {
		int ret = engine.getActiveCol();
		return (ret);		
	}

	/** Return the last col of the current sheet 
	 */
	public int getLastCol(){
		return engine.getLastCol();
	}

	/** Return the last col of the given row of current sheet 
	 * @param row the row of the current sheet
	 */
	
	public int getLastColForRow(int row) throws Exception{
		return engine.getLastColForRow(row);
	}

	/** Return the last row of current sheet 
	 */
	public int getLastRow() {
		return engine.getLastRow();
	}
	
	/**Returns the type of value in a cell
	 * @param iSheet the sheet index
	 * @param iRow the cell row index
	 * @param iCol the cell col index
	 * @return Type value is TypeEmpty,TypeNumber,TypeText,TypeLogical,TypeError
	 */
	public short getType(int iSheet,int iRow,int iCol) throws Exception{

			return engine.getType(iSheet, iRow, iCol);
		}

	
	/**Returns the type of value in a cell of the current sheet
	 * @return Type value is TypeEmpty,TypeNumber,TypeText,TypeLogical,TypeError
	 */
	public short getType(int iRow,int iCol) throws Exception{

			return engine.getType(iRow, iCol);
		}


	/**Returns the type of value in a cell from the active row and col 
	 * @return Type value is TypeEmpty,TypeNumber,TypeText,TypeLogical,TypeError
	 */
	public short getType() throws Exception{

			return engine.getType();
		}


	/** Gets the string that appears at the top of a page when printed */
				
	public String getPrintHeader() {
		return engine.getPrintHeader();
	}
				
	/** Sets the string that appears at the top of a page when printed */
				
	public void setPrintHeader(String pHeader) {
		engine.setPrintHeader(pHeader);
	}
				
	/** Gets the string that appears at the bottom of a page when printed */
				
	public String getPrintFooter() {
		return engine.getPrintFooter();
	}
	
	/** Sets the string that appears at the bottom of a page when printed */
				
	public void setPrintFooter(String pFooter) {
		engine.setPrintFooter(pFooter);
	}
			
	/** Gets the distance from the header to the top edge of paper */
				
	public double getPrintHeaderMargin() {
		return engine.getPrintHeaderMargin();
	}
				
	/** Sets the distance from the header to the top edge of paper */
				
	public void setPrintHeaderMargin(double headerMargin) {
		engine.setPrintHeaderMargin(headerMargin);
	}
				
	/** Returns the distance from the footer to the bottom edge of a page */
				
	public double getPrintFooterMargin() {
		return engine.getPrintFooterMargin();
	}
				
	/** Sets the distance from the footer to the bottom edge of a page */
				
	public void setPrintFooterMargin(double footerMargin) {
		engine.setPrintFooterMargin(footerMargin);
	}
			
	/** Gets the distance from the top edge of the sheet to the top of the printable area */
				
	public double getPrintTopMargin() {
		return engine.getPrintTopMargin();
	}
				
	/** Sets the distance from the top edge of the sheet to the top of the printable area */
				
	public void setPrintTopMargin(double topMargin) {
		engine.setPrintTopMargin(topMargin);
	}
				
	/** Returns the distance from the bottom edge of the sheet to the bottom of the printable area */
				
	public double getPrintBottomMargin() {
		return engine.getPrintBottomMargin();
	}
				
	/** Sets the distance from the bottom edge of the sheet to the bottom of the printable area */
				
	public void setPrintBottomMargin(double bottomMargin) {
		engine.setPrintBottomMargin(bottomMargin);
	}
				
	/** Returns the distance from the left edge of the sheet to the left of the printable area */
				
	public double getPrintLeftMargin() {
		return engine.getPrintLeftMargin();
	}
				
	/** Sets the left margin from the left of the printable area to the left edge of the page */
				
	public void setPrintLeftMargin(double leftMargin) {
		engine.setPrintLeftMargin(leftMargin);
	}
				
	/** Returns the right margin from the right edge of the sheet to the right of the printable area */
				
	public double getPrintRightMargin() {
		return engine.getPrintRightMargin();
	}
	
	/** Sets the right margin from the right edge of the sheet to the right of the printable area */
				
	public void setPrintRightMargin(double rightMargin) {
		engine.setPrintRightMargin(rightMargin);
	}
				
	/** Returns the size of paper to be used for printing (e.g. letter, legal, A4, etc.). */
				
	public short getPrintPaperSize() {
		return engine.getPrintPaperSize();
	}
					
	/** Sets the size of paper to be used for printing(e.g. letter, legal, A4, etc.).
	 */
				
	public void setPrintPaperSize(short paperSize) throws Exception{
		engine.setPrintPaperSize(paperSize);
	}
				
	/** get Custom paper height */
				
	public int getPrintPaperHeight() {
		return engine.getPrintPaperHeight();
	}
				
	/** get Custom paper width */
				
	public int getPrintPaperWidth() {
		return engine.getPrintPaperWidth();
	}
	
		/** set Custom paper size 
		 */
				
	public void setPrintPaperSize(int nWidth,int nHeight) throws Exception{
		engine.setPrintPaperSize(nWidth,nHeight);
	}
				
	/** Returns a value that is the scale of the print output, as a percentage of normal size. */
				
	public int getPrintScale() {
		return engine.getPrintScale();
	}
				
	/** Sets a value that is the scale of the print output, as a percentage of normal size. */
				
	public void setPrintScale(int scale) throws Exception{
		engine.setPrintScale(scale);
	}
				
	/** Returns TRUE if print output fits to page. */
				
	public boolean isPrintScaleFitToPage() {
		return engine.isPrintScaleFitToPage();
	}
				
	/** Specifies whether print output fits to page. */
				
	public void setPrintScaleFitToPage(boolean fitToPage) {
		engine.setPrintScaleFitToPage(fitToPage);
	}
				
	/** Gets the number of pages wide. */
				
	public int  getPrintScaleFitHPages() {
		return engine.getPrintScaleFitHPages();
	}
				
	/** Sets the number of pages wide. */
				
	public void  setPrintScaleFitHPages(int nPages) throws Exception{
		engine.setPrintScaleFitHPages(nPages);
	}
				
	/** Returns the number of pages tall to fit the print output to. */
				
	public int  getPrintScaleFitVPages() {
		return engine.getPrintScaleFitVPages();
	}
				
	/** Sets the number of pages tall to fit the print output to. */
				
	public void  setPrintScaleFitVPages(int nPages) throws Exception{
		engine.setPrintScaleFitVPages(nPages);
	}
				
	/** Returns true if page numbering is automatic. */
				
	public boolean isPrintAutoPageNumbering() {
		return engine.isPrintAutoPageNumbering();
	}
	
	/** Specifies whether page numbering is automatic. */
				
	public void  setPrintAutoPageNumbering(boolean bAuto) {
		engine.setPrintAutoPageNumbering(bAuto);
	}
				
	/** Gets the number of the first page printed. */
				
	public int  getPrintStartPageNumber() {
		return engine.getPrintStartPageNumber();
	}
				
	/** Sets the number of the first page printed. */
				
	public void  setPrintStartPageNumber(int startNumber) throws Exception{
		engine.setPrintStartPageNumber(startNumber);
	}
				
	/** Gets the range of cells that are printed on every page (Caption Rng). */
				
	public String  getPrintTitles() throws Exception{
		return engine.getPrintTitles();
	}
				
	/** Sets the range of cells that are printed on every page (Caption Rng). */
				
	public void  setPrintTitles(String sRng) throws Exception{
		engine.setPrintTitles(sRng);
	}
				
	/** print row/col heading */
				
	public boolean isPrintRowColHeading() {
		return engine.isPrintRowHeading();
	}
				
	/** set row/col heading print or not */	
				
	public void setPrintRowColHeading(boolean isPrintRowColHeading) {
			engine.setPrintRowHeading(isPrintRowColHeading);
	}
				
	/** is print gridlines */	
				
	public boolean isPrintGridLines() {
		return engine.isPrintGridLines();
	}
				
	/** set the print of gridlines */		
	
	public void setPrintGridLines(boolean bPrintGridLines) {
			engine.setPrintGridLines(bPrintGridLines);
	}
				
	/** Returns true if the print output is vertically centered on the page */
				
	public boolean isPrintVCenter() {
		return engine.isPrintVCenter();
	}
				
	/** Specifies whether to vertically center the print output on the page. */
				
	public void setPrintVCenter(boolean bVCenter) {
		engine.setPrintVCenter(bVCenter);
	}
				
	/** Returns true if the print output is horizontally centered on the page */
				
	public boolean isPrintHCenter() {
		return engine.isPrintHCenter();
	}
				
	/** Specifies whether to horizontally center the print output on the page. */
				
	public void setPrintHCenter(boolean bHCenter) {
		engine.setPrintHCenter(bHCenter);
	}
				
	/** Returns true if the print output is landscape */
				
	public boolean isPrintLandscape() {
		return engine.isPrintLandscape();
	}
				
	/** Specifies  whether to print the output in landscape mode. */
				
	public void setPrintLandscape(boolean bPrintLandscape) {
		engine.setPrintLandscape(bPrintLandscape);
	}
	
	/** Returns true if the print order is left to right */
				
	public boolean isPrintLeftToRight() {
		return engine.isPrintLeftToRight();
	}
				
	/** Specifies whether to print the output left to right. */
				
	public void setPrintLeftToRight(boolean bPrintLeftToRight) {
		engine.setPrintLeftToRight(bPrintLeftToRight);
	}
				
	/** Returns true if the print output is no color. */
				
	public boolean isPrintNoColor() {
		return engine.isPrintNoColor();
	}
				
	/** Specifies whether to print the output no color. */
				
	public void setPrintNoColor(boolean noColor) {
		engine.setPrintNoColor(noColor);
	}
				
	/** Returns the number of copies. */
				
	public int getPrintNumberOfCopies() throws Exception{
		return engine.getPrintNumberOfCopies();
	}
				
	/** Sets the number of copies. */
				
	public void setPrintNumberOfCopies(int nNumberOfCopies) throws Exception{
		engine.setPrintNumberOfCopies(nNumberOfCopies);
	}
				
	/** Gets the multiple ranges that make up the print area(s) for the worksheet */
				
	public String  getPrintArea() throws Exception{
		return engine.getPrintArea();
	}
				
	/** Sets one or more ranges that make up the print area(s) for the worksheet */
				
	public void  setPrintArea(String sRng) throws Exception {
		engine.setPrintArea(sRng);
	}
	
		/** Returns the row/col headers visible flag */
			
	public boolean	isShowRowColHeader() {
		// True when either the row or the column headings are shown.
		return engine.isShowRowHeading() || engine.isShowColHeading();
	}
				
	/** Sets the row/col headers visible flag. */
				
	public void setShowRowColHeader(boolean RowcolHeader) {
			// Both row and column headings are set together to the same value.
			engine.setShowRowHeading(RowcolHeader);
			engine.setShowColHeading(RowcolHeader);
	}
				
	/** is the sheet gridlines showing */
				
	public boolean	isShowGridLines() {
	    return engine.isShowGridLines();
	}
				
	/** set the gridlines showing */	

	public void setShowGridLines(boolean bShowGridLines) {
			engine.setShowGridLines(bShowGridLines);
	}

	/**Sets the validation of Cell
	 * @param dv the DataValidation to set 
	 */
	public void setDataValidation(DataValidation dv) throws Exception{
			engine.setDataValidation(dv.getFormatInfo());
		}

	/** set the data validation for a cell 
	 * @param row the row
	 * @param col the col
	 * @param dv the DataValidation  
	 */
	public void setDataValidationForCell(int row, int col,DataValidation dv) throws Exception{
			engine.setDataValidation(row, col,dv.getFormatInfo());
		}

	/** create a new DataValidation */
	public DataValidation CreateDataValidation(){
			return new DataValidation(engine.CreateDataValidation());
		}

	/** get the DataValidation according to the row and col */
	public DataValidation getValidation(int row,int col){
			// A DataValidation wrapper is always returned, even when the cell has no validation.
			return new DataValidation(engine.getValidation(row, col));
		}


	/** use the StAX parser mode for XML */
	public void setXMLStaxMode( boolean bXMLStxMode){
		  engine.setXMLStaxMode(bXMLStxMode);
	}
	
	/** use Inline Cell Text Mode for OOXML string */
	public void setInlineCellTextMode( boolean bInlineStringMode){
		  engine.setInlineCellTextMode(bInlineStringMode);
	}
	
	/**
	 *	Read the XLSX Workbook from URL
	 *	@param url url of XLSX document
	 *	@see setXMLStaxMode
	 */
	public void readXLSX(String url) throws Exception{
			engine.readXLSX(url);
		}

	/**Read the data from a InputStream
	 * @param xlsxStream InputStream to read xlsx streams.
	 * @see setXMLStaxMode
	 */
	public void readXLSX(InputStream xlsxStream) throws Exception{
			engine.readXLSX(xlsxStream);
		}

	/**
	 *	Read the XLSX Workbook from URL
	 *	@param url URL of XLSX document
	 *	@param passwordToOpen the password to decrypt this document
	 *	@see setXMLStaxMode
	 */
	public void readXLSX(String url, String passwordToOpen) throws Exception {
		engine.readXLSX(url, passwordToOpen);
	}
	/**Read the data from a InputStream
	 * @param xlsxStream InputStream to read xlsx streams.
	 * @param passwordToOpen the password to decrypt this document
	 * @see setXMLStaxMode
	 */
	public void readXLSX(InputStream xlsxStream, String passwordToOpen) throws Exception{
		engine.readXLSX(xlsxStream, passwordToOpen);
	}

	/**Read the data from a InputStream
	 * @param xlsbStream InputStream to read xlsb streams.
	 */
	public void readXLSB(InputStream xlsbStream) throws Exception{
			engine.readXLSB(xlsbStream);
		}

	/**Read the data from a InputStream
	 * @param xlsbStream InputStream to read xlsb streams.
	 * @param passwordToOpen the password to decrypt this document
	 */
	public void readXLSB(InputStream xlsbStream, String passwordToOpen) throws Exception{
		engine.readXLSB(xlsbStream, passwordToOpen);
	}

	/**
	 *	Write the whole workbook as XLSX
	 *	@throws Exception if some error occur
	 */	
	public void writeXLSX(String strFileName) throws Exception{
		engine.saveViewInfo();
	  	// XLSX writes also save view info first.
	  	engine.writeXLSX(strFileName);
	}
	/**
	 *	Write the whole workbook as XLSX
	 *	@throws Exception if some error occur
	 */

	public void writeXLSX(OutputStream os) throws Exception{
		engine.saveViewInfo();
		engine.writeXLSX(os);
  	}

	/**
	 *	Write the whole workbook as XLSX
	 *	@throws Exception if some error occur
	 */	
	public void writeXLSX(String strFileName, String passwordToOpen) throws Exception{
		engine.saveViewInfo();
	  	engine.writeXLSX(strFileName, passwordToOpen);
	}
	/**
	 *	Write the whole workbook as XLSX
	 *	@throws Exception if some error occur
	 */
	public void writeXLSX(OutputStream os, String passwordToOpen) throws Exception{
		engine.saveViewInfo();
		engine.writeXLSX(os, passwordToOpen);
  	}

	/**
	 *	Write the workbook as XLSB to an OutputStream
	 *	@throws Exception if some error occur
	 */	
	
	public void writeXLSB(OutputStream os) throws Exception{
		engine.saveViewInfo();
  	engine.writeXLSB(os);
  }

	
	/** Turns automatic recalculation on or off. See getLock and releaseLock.
	 */
	public void setAutoRecalc(boolean bOn){
			// When turned off, formulas update only through recalc.
			engine.setAutoRecalc(bOn); 
	}
	
	/** Acquires the lock used for a manual recalc of locked cells 
	 */
	public void getLock(){
			engine.getLock();
		}

	/** Releases the lock used for a manual recalc of locked cells 
	 */ 
	public void releaseLock(){
			engine.releaseLock();
		}



	/**Enter text into a cell. If the data is numeric, it is stored in the
	 * cell as a number; otherwise, it is stored as text.
	 * @param iRow row number
	 * @param iCol col number
	 * @param txt text to be entered
	 */
		public void setEntry(int iRow,int iCol,String txt) throws Exception{
			engine.setEntry(iRow,iCol,txt);
		}

	/** sets an item in the workbook for given sheet.  
	 * @param iSheet sheet index
	 * @param iRow the cell row index
	 * @param iCol the cell col index
	 * @param txt the text
	 */ 
	public void setEntry(int iSheet,int iRow,int iCol,String txt)throws Exception{
			engine.setEntry(iSheet,iRow,iCol,txt);
		}



		/** get the formatted text for the grid cell
         *  @param iRow the cell row index
		 * @param iCol the cell col index
         * @return the formatted text for the grid cell
         */  
        public String getFormattedText(int iRow,int iCol) throws Exception{
                return engine.getFormattedText(iRow,iCol);
        }
		

		
	/** export the used rows of columns of active sheet to a image   */
				
		public void sheetRangeToImage(String imgName) throws Exception{
			SpreadsheetView renderer=new SpreadsheetView();
			engine.saveViewInfo();
			// The renderer draws a copy of the book serialized here. saveViewInfo runs first so
			// the copy holds the current view state.
			renderer.readFromBlob(engine.writeToBlob());
			int lastRow = renderer.getLastRow(); 
			int lastCol = renderer.getLastCol();
			Rectangle r=new Rectangle();
			renderer.rangeToPixels(0, 0, lastRow, lastCol, r);
			int width = (int)r.getWidth();
			int height= (int)r.getHeight();
			// A zero or negative size is returned early because BufferedImage rejects non-positive
			// dimensions. An empty used range produces no file.
			if(width<=0||height==0){
				renderer.destroy();
				return ;
			}
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); 
			Graphics2D g2d = bi.createGraphics();
			// One tile spans the whole used area from row 0. For example, lastRow 9 gives a count
			// of 10 rows, and lastCol 4 gives 5 columns.
			int[] aHeightTiles={lastRow+1};
			int[] aWidthTiles={lastCol+1};
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, width , height);
			renderer.draw(g2d, 0,0,width, height,0,0, aHeightTiles, aWidthTiles,0,0, 0, 0);
			renderer.destroy();
			File f=new File(imgName);
			ImageIO.write(bi, "png",f); 
		}
	

	/** Renders a range into a image file 
	 * using the current sheet of Workbook
	 * @param row1 first row
	 * @param col1 first col
	 * @param row2 last row
	 * @param col2 last col
	 * @param imgName image file name to save to
	 */
	public void sheetRangeToImage(int row1, int col1, int row2, int col2,String imgName) throws Exception{
		BufferedImage bi = sheetRangeToImage(row1, col1, row2, col2);
		File f=new File(imgName);	
		ImageIO.write(bi, "png",f); 
	}
	
	/** Renders a range into a image file 
	 * using the current sheet of Workbook
	 * @param row1 first row
	 * @param col1 first col
	 * @param row2 last row
	 * @param col2 last col
	 * @return the rendered image or null if there's no data in range
	 */
				
		public BufferedImage sheetRangeToImage(int row1, int col1, int row2, int col2) throws Exception{
			// As before printing, a pending recalculation runs first, so the cells and charts drawn show their values.
			Workbook book = engine.bookImpl();
			book.getLock();
			book.checkRecalc(true);
			book.releaseLock();
			SpreadsheetView renderer=new SpreadsheetView(engine.bookImpl(),engine.bookImpl().getGroup());
			Rectangle r=new Rectangle();
			renderer.rangeToPixels(row1, col1, row2, col2, r);
			int width = (int)r.getWidth();
			int height= (int)r.getHeight();
			// Returns null instead of creating an image when the range measures no pixels. The
			// caller writing a file must allow for that.
			if(width<=0||height==0){
				renderer.destroy();
				return null;
			}
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			int def_dpi = toolkit.getScreenResolution();
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); 
			Graphics2D g2d = bi.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// A single tile covers the requested range, counted inclusively. For example, row1 3
			// and row2 7 give 5 rows.
			int[] aHeightTiles={row2+1-row1};
			int[] aWidthTiles={col2+1-col1};
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, width , height);
			renderer.draw(g2d, 0,0,width, height,row1,col1, aHeightTiles, aWidthTiles,0,0, 0, 0);
			renderer.destroy();
			return bi;
		}


	/** writes the workbook to a PDF 
	 * @param fileName the file name to write to  
	 */ 
		public void exportPDF(String fileName) throws Exception{
			// Exports only the current sheet, with no privilege or password map.
			exportPDF(fileName, null,true);
		}

	/** writes the workbook to a PDF with privilege and user password
	 * @param fileName the file name to write to  
	 * @param mapPrivandOpenPass the map with privilege and user password
	 * @param bCurrentSheet whether the print is print the current sheet
	 */ 
		public void exportPDF(String fileName, Map mapPrivandOpenPass,boolean bCurrentSheet ) throws Exception{
			SpreadsheetView renderer = new SpreadsheetView(engine.getBook(),engine.getBook().getGroup());	
			FontConfig options = new FontConfig();		
			// The stream is closed here after printing. The caller supplies only the file name.
			FileOutputStream fos = new FileOutputStream(fileName);	
			PdfPrinterJob pdfJob=new PdfPrinterJob(fos,options,mapPrivandOpenPass);
			// bCurrentSheet true passes 0, and false passes 1.
			new SheetPrintSettings(renderer,pdfJob,bCurrentSheet?0:1).filePrint(null);
			renderer.destroy();
			fos.close();
		}

	/** writes the workbook to a OutputStream
	 * @param output the OutputStream() to write to  
	 */
				
		public void exportPDF(OutputStream output) throws Exception{
			// Exports only the current sheet to the stream.
			exportPDF(output,null,true);
		}

	/** writes the workbook to a PDF with privilege and user password
	 * @param output the OutputStream() to write to  
	 * @param mapPrivandOpenPass the map with privilege and user password
	 * @param bCurrentSheet whether the print is print the current sheet
	 */
				
		public void exportPDF(OutputStream output,Map mapPrivandOpenPass,boolean bCurrentSheet) throws Exception{
			SpreadsheetView renderer = new SpreadsheetView(engine.getBook(),engine.getBook().getGroup());	
			FontConfig options = new FontConfig();				
			PdfPrinterJob pdfJob=new PdfPrinterJob(output,options,mapPrivandOpenPass);
			// The caller's stream is not closed here, and the caller owns it.
			new SheetPrintSettings(renderer,pdfJob,bCurrentSheet?0:1).filePrint(null);
			renderer.destroy();
		}

			
		/** Prints the workbook. */
		public void print() throws Exception{
			SpreadsheetView renderer=new SpreadsheetView(engine.getBook(),engine.getBook().getGroup());
			renderer.filePrint(false);
			renderer.destroy();
		}
		
		public void print(Object printerName,PrintRequestAttributeSet printAttrSet) throws Exception{
			SpreadsheetView renderer=new SpreadsheetView(engine.getBook(),engine.getBook().getGroup());
			renderer.filePrint(false,printerName,printAttrSet);
			renderer.destroy();
		}
			
		/** Enable protection or not
		 * @param bEnabled the flag of enable protection*/
		public void setEnableProtection(boolean bEnabled) {
			engine.setEnableProtection(bEnabled);
		}
		
		/** Returns true if the sheet is protected. */
				
		public boolean isSheetProtected(int nSheet) throws Exception{
			return engine.isSheetProtected(nSheet);
		}

	
				
		/** Specifies whether the sheet is protected. */
				
		public void setSheetProtected(int nSheet,boolean bEnableProtection, String sPassword) throws Exception{
			// Turning protection on allows only selecting locked and unlocked cells. Turning it
			// off passes sheetProtectionAllowEverything.
			int nRight = bEnableProtection?(sheetProtectionAllowDefault):sheetProtectionAllowEverything; // allow selecting cells by default
			engine.setSheetProtection(nSheet,bEnableProtection,sPassword,nRight);
		}


	/** Protects the Workbook 
	 * @param bEnabled - protection enabled
	 * @param nRights - bookProtectStructure, or bookProtectWindow, or both(ORed)
	 * @param szPassword the password or null
	 */		
		public void setBookProtection(boolean bEnabled, int nRights,String szPassword) throws Exception {
	    	// The engine takes the password before the rights, the reverse of this method's
	    	// parameters.
	    	engine.setBookProtection(bEnabled, szPassword, nRights);        
	  	}
		

	/** Protects the Sheet
	 * @param nSheet the sheet index
	 * @param nRight the protect setting
	 * @param szPassword the password or null
	 */
		public void setSheetProtected(int nSheet,int nRight, String szPassword) throws Exception{
			// A rights value of 0 turns protection off, and any other value turns it on with those
			// rights.
			engine.setSheetProtection(nSheet,nRight!=0,szPassword,nRight);
		}

	
		
	/**Write a text value to a cell which may contain tabs.
	 * @param iRow row index
	 * @param iCol col index
	 * @param iTextType the text type flag
	 * @param sCaption the text value to set
	 */
		
		public void setTabbedText(int iRow,int iCol,boolean iTextType ,String sCaption) throws Exception {
			engine.setTabbedText(iRow,iCol,iTextType,sCaption);
		}

			
	/**
	 * copy sheet between different work book file
	 * @param srcWorkBook source work book 
	 * @param iSrcSheet src sheetIndex
	 * @param iDestSheet dest sheetIndex
	 */
	public void CopySheetFromBook(WorkBook srcWorkBook,int iSrcSheet,int iDestSheet) throws Exception{
				
				BookEngine srcBook=srcWorkBook.engine;
		// Switches the active sheet of both books. Each stays on the switched sheet afterwards.
		srcWorkBook.setSheet(iSrcSheet);
		Sheet srcSheet=srcBook.sheetImpl();
		this.engine.setSheet(iDestSheet);
		Sheet destSheet=engine.sheetImpl();
				// The destination takes the source sheet's name before its contents are copied.
				destSheet.setName(srcSheet.getName());
				destSheet.copyFromSheet(srcSheet, true);
				// Resets row info from the destination's last row to the upper row bound with the
				// book's default format.
				destSheet.setRowInfo(destSheet.getLastRow(),1073741823,true, true, 0, engine.bookImpl().getDefaultFormat(), 0, false, false);
				Workbook book=srcWorkBook.engine.bookImpl();
				// A filter defined name on the source sheet is carried over to the destination. It
				// is skipped when there is none.
				DefinedName dn=book.findBestDefinedName("_FilterDatabase", srcSheet);
				if(dn!=null){
					destSheet.setDefinedNameForFilter(13, dn.getFormula(book, 0, 0, book.getGroup().getBasicLocaleInfo(1073741825)));
				}
				
			}

	

	/**
	 * reset row info
	 * @param startRow the start row
	 * @param endRow the end row
	 */
	public void resetRowInfo(int startRow,int endRow) throws Exception{
		engine.sheetImpl().setRowInfo(startRow, endRow,true, true, 0, engine.bookImpl().getDefaultFormat(), 0, false, false);
	}

	/** get the range area from the formula refers to a rang
	 * @param formula formula to be parsed
	 * @return the range area the formula refers to, or null if it cannot be parsed
	 */
	public RangeArea getFormulaRange(String formula) {
		try{
			// Any parse failure yields null instead of an exception. Sheet index is -1 when the
			// range has no sheet.
			CellRange4 range= engine.formulaToRangeRef(formula);
			int sheetIndex=-1;
			WorkSheet sheet= range.getSheet1();
			if(sheet!=null)
				sheetIndex=sheet.getSheetNumber();
			return new RangeArea(sheetIndex,range.getRow1(), 
					range.getCol1(),range.getRow2(),range.getCol2());
		}catch(Exception e){
			return null;
		}

	}

	

	/**
	 * sort the workbook with 3 conditions
	 * @param startRow the start row of range
	 * @param startCol the start col of range
	 * @param endRow the end row of range
	 * @param endCol the end col of range
	 * @param byRow  sort by row or column
	 * @param iPickCol the first condition of row/col to sort
	 * @param iCol2 the second condition of row/col to sort
	 * @param iCol3 the third condition of row/col to sort
	 */
	public void sort(int startRow, int startCol, int endRow, int endCol, boolean byRow, int iPickCol, int iCol2, int iCol3)
	{
		try {
			// Errors are printed, not thrown, so callers can't tell a failed sort from a completed
			// one.
			engine.sort3(startRow, startCol, endRow, endCol, byRow, iPickCol, iCol2, iCol3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * sort the workbook by the given rows/cols
	 * @param startRow the start row of range
	 * @param startCol the start col of range
	 * @param endRow the end row of range
	 * @param endCol the end col of range
	 * @param byRow  sort by row or column
	 * @param sortCol array of row/col to sort
	 */
	public void sort(int startRow, int startCol, int endRow, int endCol, boolean byRow , int[] sortCol)
	{
		try {
			// Same error handling as the three-key sort: printed and not thrown.
			engine.sort(startRow, startCol, endRow, endCol, byRow, sortCol);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * sub total by one condition
	 * @param startRow the start row of range
	 * @param startCol the start col of range
	 * @param endRow the end row of range
	 * @param endCol the end col of range
	 * @param total the total function
	 * @param totalCols the col to total values of
	 */
	public void subTotal(int startRow, int startCol, int endRow, int endCol, int total ,int[] totalCols){
		try {
			// Errors are printed and not rethrown.
			engine.subTotal(startRow, startCol, endRow, endCol, total, totalCols);;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

		/**
		 * find first item that match sContent
		 * @param row the row to search from
		 * @param col the col to search from
		 * @param sContent the content to be searched
		 */
	public RangeArea find(int row, int col, String sContent){
		CellSearcher sh = null;
		try {
			// Searches from (row, col) to the sheet's last row and column. Null means either no
			// match or a failed search.
			sh = engine.findFirst(row,col,engine.getLastRow(),engine.getLastCol(),sContent,1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(sh==null) 
			return null;
		else
			return new RangeArea(sh.getSheet(),sh.getRow(),sh.getCol(),sh.getRow(),sh.getCol());
	}

	
	/**
	 * find first item that match sContent and matchcase
	 * @param row the row to search from
	 * @param col the col to search from
	 * @param sContent the content to be searched
	 * @param matchCase to search case-sensitive or not
	 */
	public RangeArea find(int row, int col, String sContent, boolean matchCase){

		CellSearcher sh = null;
		try {
			// The options start from 16. Case matching ORs in bit 1.
			int options= 16;
			if(matchCase)
				options|=1;
			sh = engine.findFirst(row,col,engine.getLastRow(),engine.getLastCol(),sContent,options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(sh==null) 
			return null;
		else
			return new RangeArea(sh.getSheet(),sh.getRow(),sh.getCol(),sh.getRow(),sh.getCol());
	}

	/**
	 * replace the sContent
	 * @param sFindContent the content to find in the sheet
	 * @param sNewContent the new content to replace the old content(sFindContent)
	 */
	public void replace(String sFindContent, String sNewContent){
		CellSearcher searcher=null;
		try {
			// The search starts at (0, 0) over the used area. The first match is handed to
			// replace, and errors are printed.
			searcher = engine.findFirst(0, 0, engine.getLastRow(),engine.getLastCol(), sFindContent, 17);
			engine.replace(sFindContent,sNewContent,17,searcher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * replace sContent
	 * @param sFindContent the content to find in the sheet
	 * @param sNewContent the new content to replace the old content(sFindContent)
	 * @param matchCase to search  case-sensitive or not
	 */
	public void replace(String sFindContent, String sNewContent, boolean matchCase){
		CellSearcher searcher=null;
		try {
			int options= 16;
			if(matchCase)
				options|=1;
			// Both the search and the replace call use the case-matching options.
			searcher = engine.findFirst(0, 0, engine.getLastRow(),engine.getLastCol(), sFindContent, options);
			engine.replace(sFindContent,sNewContent,options,searcher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *Convert from Object Position  to Pixel Position
	 */

	protected void objectPosToPixels(double x1,double y1,double x2,double y2,Rectangle rect) throws Exception {
		engine.objectPosToPixels(x1,y1,x2,y2,rect);
	}
	

	/** Returns hidden tabs at bottom or top of window */
	public short	getShowTabs(){
		return engine.getShowTabs();
	}
	/**
	 * Set hidden tabs at bottom or top of window:
	 * TabsOff(0,false),TabsBottom(1), TabsTop(2)
	 * @param show hidden tabs at bottom or top of window or not show
	 */
	public void setShowTabs(short show) throws Exception{
		engine.setShowTabs(show);
	}
	
	/** Returns hidden vertical scroll bar */
	public short	getShowVScrollBar(){
		return engine.getShowVScrollBar();
	}
	/**
	 * Set hidden vertical scroll bar
	 * @param show hidden vertical scroll bar or not
	 */
	public void setShowVScrollBar(short show) throws Exception{
		engine.setShowVScrollBar(show);
	}

	/** Returns hidden horizontal scroll bar */
	public short	getShowHScrollBar(){
		return engine.getShowHScrollBar();
	}
	
	/**
	 * Set hidden horizontal scroll bar
	 * @param show hidden Horizontal scroll bar or not
	 * @throws Exception
	 */
	public void setShowHScrollBar(short show) throws Exception{
		engine.setShowHScrollBar(show);
	}
	
	/** not return/display Zero Value or empty string */
	public boolean 	isShowZeroValues(){
		return engine.isShowZeroValues();
	}
	
	/** Switches (no)return/display Zero Value or empty string*/
	public void setShowZeroValues(boolean bShowZeroValues){
		engine.setShowZeroValues(bShowZeroValues);
	}
	
	/**
	 * set workbook name
	 * @param name workbook name
	 */
	public void setWorkbookName(String name){
		engine.setWorkbookName(name);
	}
	
	
	/**
    * set the group of this workbook
    */
	public void setGroup(String group) throws Exception{
		engine.setGroup(group);
	}


   /** set default font name
    * @param defaultFontName
    */
	public void setDefaultFontName(String defaultFontName){
		engine.setDefaultFontName(defaultFontName);
	}

	/**
		* quit the group
		*/
	public void quitGroup() throws Exception{
		engine.quitGroup();
	}



	/**
	* destroy this workbook
	*/
	public void dispose(){
		// The engine is destroyed, and this WorkBook should not be used afterwards.
		engine.destroy();
	}
	/**
	 * get current sheet Tab Color
	 */
	public int getSheetTabColor() {
		return engine.sheetImpl().getSheetTabColor();
	}

	/**
	 * set current sheet Tab Color
	 */
	public void setSheetTabColor(Color color) {
		// The RGB color is mapped to the nearest palette entry, so the stored tab color can differ
		// from the one given.
		int colorIndex=engine.bookImpl().getPalette().getNearestPaletteIndex(color.getRGB(),8);
		engine.sheetImpl().setSheetTabColor(colorIndex);
	}

	/**
	 * get current sheet VIew Type
	 */
	public int getSheetViewType() {
		return engine.getSheetViewType();
	}
	
	/**
	 * set current sheet View Type:
	 * SheetPageBreakPreView
	 * SheetPageLayoutView
	 * SheetNormalView
	 * @param type
	 */
	public void setSheetViewType(int type) {
		engine.setSheetViewType(type);
	}
	
	
	/**
	 * clear cell contents and formatting
	 * @param row cell row index
	 * @param col cell col index
	 */
	public void clearCell(int row, int col) {
		engine.clearCell(row,col);
	}
	
	
	/**
	 * set the CSV Seperator
	 */
	public void setCSVSeparator(char seperator){
		// The separator is stored on the book for later CSV reads and writes.
		engine.bookImpl().CSVSeparator=seperator;
	}
	
	/**
	 * get the CSV Seperator
	 */
	public char getCSVSeparator(){
		return engine.bookImpl().CSVSeparator;
	}

	/**
	 * show outlined items
	 */
	public void setShowOutlines(boolean bShowOutlines){
		engine.setShowOutlines(bShowOutlines);
	}
	
	
	/**
	 * Parsing document properties or not
	 */
	public void setDocPropParsing(boolean bParse){
		// Set this before reading so parsing of document properties follows it.
		engine.bookImpl().m_bDocPropParsing=bParse;
	}
	
	/** get the built in doc properties */
	public BuiltInDocProperties getBuiltInDocumentProperties() {
		return engine.bookImpl().getBuiltInDocumentProperties();
	}
	
	/** get the custom doc properties */
	public CustomDocProperties getCustomDocumentProperties() {
		return engine.bookImpl().getCustomDocumentProperties();
	}
	

}
