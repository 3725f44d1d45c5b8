package formula;

import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellRange3;
import app.sheet.CellRange4;
import app.sheet.CellRegion;
import app.sheet.DataCache;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.Workbook;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.SharedContext;
import sheet.core.SheetException;

/**
 * A slot of the evaluator's value stack. Besides the plain value types of CellValue (0 empty,
 * 1 number, 2 text, 3 logical, 4 error) a slot may hold a reference: 5 a cell, 6 an area of one
 * sheet, 7 a region of several areas, 8 an area across sheets; or an array: 9 a read-only array
 * shared with its owner, 10 an array owned by the slot; 11 holds a function to call. Slots are
 * linked both ways, and m_nVal is the slot's index in the stack.
 */
public class Operand extends CellValue implements LocalizedInstances.FunctionArgument, DataCache
{
	public Operand m_next;
	public Operand m_prev;
	public int m_nVal;
	public FormulaEvaluator m_evaluator;
	public SharedContext m_group;

	public Sheet m_sheet;
	public Workbook m_book;
	public int m_nSheet1;
	public int m_nSheet2;
	public int m_nRow1;
	public int m_nCol1;
	public int m_nRow2;
	public int m_nCol2;
	public CellRegion m_region;

	/**
	 * m_roArray may be shared with another slot and is never written through here. m_rwArray is
	 * this slot's own grid, except after checkROArray turns it read-only, when both fields name
	 * one grid.
	 */
	public CellGrid m_roArray;
	public CellGrid m_rwArray;

	/** The function of a slot of type 11: an add-in function named in the formula. */
	public FormulaFunction2 m_func;

	/** The token that drives the branches chosen for this slot, set by CHOOSE over arrays. */
	public Object scratch;
	boolean m_bAnyTrue;
	boolean m_bAnyFalse;
	// the value of a data point that is an empty cell
	private final CellValue m_emptyPoint = new CellValue();

	public Operand(FormulaEvaluator evaluator, SharedContext group)
	{
		m_evaluator = evaluator;
		m_group = group;
	}

	public final Operand getNext()
		{ return m_next; }

	//=========================================================================
	// KINDS
	//=========================================================================

	public final boolean isCell()
		{ return m_eType == 5; }
	public final boolean isArea()
		{ return m_eType == 6; }
	public final boolean isRegion()
		{ return m_eType == 7; }
	public final boolean isArea3d()
		{ return m_eType == 8; }
	public final boolean isRef()
		{ return m_eType >= 5 && m_eType <= 8; }
	public final boolean isROArray()
		{ return m_eType == 9; }
	public final boolean isRWArray()
		{ return m_eType == 10; }
	public final boolean isEitherArray()
		{ return m_eType == 9 || m_eType == 10; }
	public final boolean isFunction()
		{ return m_eType == 11; }

	public void setValue(FormulaFunction2 func)
	{
		m_eType = 11;
		m_func = func;
	}

	public final CellGrid getEitherArray()
		{ return m_eType == 9 ? m_roArray : m_rwArray; }

	//=========================================================================
	// REFERENCES
	//=========================================================================

	public final int getRow1()
		{ return m_nRow1; }
	public final int getCol1()
		{ return m_nCol1; }
	public final int getRow2()
		{ return m_nRow2; }
	public final int getCol2()
		{ return m_nCol2; }
	public final int getRowCount()
		{ return m_nRow2 - m_nRow1 + 1; }
	public final int getColCount()
		{ return m_nCol2 - m_nCol1 + 1; }

	/** The sheet of a one-sheet reference; the first sheet of a 3-D one. */
	public final Sheet getSheet()
	{
		// A region carries its own sheet; m_sheet is not read for it.
		if(m_eType == 7 && m_region != null)
			return m_region.m_sheet;
		if(m_eType == 8 && m_book != null)
			return m_book.getSheetImpl(m_nSheet1);
		return m_sheet;
	}

	public void setCell(Sheet sheet, int row, int col)
	{
		m_eType = 5;
		m_sheet = sheet;
		m_nRow1 = m_nRow2 = row;
		m_nCol1 = m_nCol2 = col;
	}

	public void setRange(Sheet sheet, int row1, int col1, int row2, int col2)
	{
		m_eType = 6;
		m_sheet = sheet;
		m_nRow1 = row1;
		m_nCol1 = col1;
		m_nRow2 = row2;
		m_nCol2 = col2;
	}

	public void setRange(Sheet sheet, CellArea range)
		{ setRange(sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()); }

	public void setRange3d(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
	{
		m_eType = 8;
		m_book = book;
		m_nSheet1 = sheet1;
		m_nSheet2 = sheet2;
		m_nRow1 = row1;
		m_nCol1 = col1;
		m_nRow2 = row2;
		m_nCol2 = col2;
	}

	/** Fills range with the bounds of a cell or area reference; false for any other value. */
	public boolean getArea(CellRange2 range)
	{
		if(m_eType != 5 && m_eType != 6)
			return false;
		range.set(m_nRow1, m_nCol1, m_nRow2, m_nCol2);
		return true;
	}

	/**
	 * Makes sure the slot is a cell or an area of one sheet (a 3-D reference to one sheet becomes
	 * an area). Anything else gets error 3, unless it already is an error, and false is returned.
	 */
	public boolean checkRange()
	{
		// A 3-D reference to one sheet becomes an area for good, so later calls see type 6.
		if(m_eType == 8 && m_nSheet1 == m_nSheet2 && m_book != null)
		{
			m_sheet = m_book.getSheetImpl(m_nSheet1);
			m_eType = 6;
		}
		if(m_eType == 5 || m_eType == 6)
			return true;
		if(!isError())
			setError(ERROR_VALUE);
		return false;
	}

	/**
	 * Fills region with the areas of a cell, area or region reference; any other value leaves
	 * it alone and answers false.
	 */
	public boolean getRegion(CellRegion region)
	{
		if(m_eType == 5 || m_eType == 6)
		{
			region.set(m_sheet, m_nRow1, m_nCol1, m_nRow2, m_nCol2);
			return true;
		}
		if(m_eType == 7)
		{
			region.copy(m_region);
			return true;
		}
		return false;
	}

	/** The areas of this reference as a new region, or null when it is no such reference. */
	public CellRegion getRegion()
	{
		CellRegion region = new CellRegion();
		return getRegion(region) ? region : null;
	}

	/**
	 * Union: this reference becomes a region holding its own areas followed by those given. The
	 * areas must be on one sheet, or the result is error 3.
	 */
	public void addRanges(CellRegion ranges)
	{
		// A cell or area first becomes a one-area region, reusing m_region when there is one.
		if(m_eType == 5 || m_eType == 6)
		{
			if(m_region == null)
				m_region = new CellRegion();
			getRegion(m_region);
			m_eType = 7;
		}
		if(m_eType != 7)
		{
			if(!isError())
				setError(ERROR_VALUE);
			return;
		}
		// Sheets are compared by identity; a union across sheets makes the slot error 3 even when
		// it was a valid reference.
		if(m_region.m_sheet != ranges.m_sheet)
		{
			setError(ERROR_VALUE);
			return;
		}
		m_region.add(ranges);
	}

	//=========================================================================
	// ARRAYS
	//=========================================================================

	/** Makes the slot an owned array, keeping whatever the array holds, and returns it. */
	public CellGrid makeRWArray()
	{
		makeRWArrayWithoutSetting();
		m_eType = 10;
		return m_rwArray;
	}

	/** Makes the slot an owned array of the given size and returns it. */
	public CellGrid makeRWArray(int rows, int cols)
	{
		makeRWArray().setSize(rows, cols);
		return m_rwArray;
	}

	/** Gives the slot an array of its own without changing its type, and returns it. */
	public CellGrid makeRWArrayWithoutSetting()
	{
		// The contents survive only when m_rwArray is already apart from m_roArray; a shared grid
		// is replaced by a new empty one, so read-only values are never written.
		if(m_rwArray == null || m_rwArray == m_roArray)
			m_rwArray = new CellGrid();
		return m_rwArray;
	}

	/**
	 * An owned array about to be filled anew is handed over as a read-only one, so the values it
	 * held can still be read while m_rwArray is rebuilt.
	 */
	public void checkArrayRange()
	{
		if(m_eType == 10)
		{
			m_roArray = m_rwArray;
			// Dropping m_rwArray makes the next makeRWArray allocate a fresh grid instead of
			// overwriting the one being read.
			m_rwArray = null;
			m_eType = 9;
		}
	}

	/**
	 * Turns the slot into a read-only array: a reference gives the values of its cells, a plain
	 * value a one by one array. A region, a reference with no sheet or a 3-D reference across
	 * several sheets cannot be one: the slot then gets error 3 (in a one by one array too) and
	 * false is returned.
	 */
	public boolean checkROArray()
	{
		switch(m_eType)
		{
			case 9:
				return true;
			case 10:
				// The grid is now named by both fields; makeRWArrayWithoutSetting sees that and
				// allocates before any write.
				m_roArray = m_rwArray;
				m_eType = 9;
				return true;
			case 5:
			case 6:
			case 8:
			{
				// Only a 3-D reference within one sheet can be read; across several sheets, sheet
				// stays null and the slot fails.
				Sheet sheet = m_eType == 8
					? (m_nSheet1 == m_nSheet2 && m_book != null ? m_book.getSheetImpl(m_nSheet1) : null)
					: m_sheet;
				if(sheet == null)
					break;
				CellGrid grid = new CellGrid();
				int rows = getRowCount();
				int cols = getColCount();
				grid.setSize(rows, cols);
				for(int r = 0; r < rows; r++)
				{
					CellValue[] row = grid.getRow(r);
					for(int c = 0; c < cols; c++)
					{
						SheetCell cell = sheet.getCell(m_nRow1 + r, m_nCol1 + c);
						// A cell that was never created reads as empty.
						if(cell == null)
							row[c].setEmpty();
						else
							row[c].copy(cell);
					}
				}
				m_roArray = grid;
				m_eType = 9;
				return true;
			}
			case 7:
				break;
			default:
			{
				CellGrid grid = new CellGrid();
				grid.setSize(1, 1);
				grid.getValue(0, 0).copy((CellValue) this);
				m_roArray = grid;
				m_eType = 9;
				return true;
			}
		}
		// The error code is read back from m_nNumber into the one by one array, so a caller
		// reading m_roArray after a false answer still finds the error.
		if(!isError())
			setError(ERROR_VALUE);
		CellGrid grid = new CellGrid();
		grid.setSize(1, 1);
		grid.getValue(0, 0).setError((short) m_nNumber);
		m_roArray = grid;
		return false;
	}

	/** Like checkROArray, but the slot ends with an array of its own that may be changed. */
	public boolean checkRWArray()
	{
		if(m_eType == 10)
			return true;
		if(!checkROArray())
			return false;
		CellGrid values = m_roArray;
		// The read-only grid is copied, so an array shared with another slot is never changed.
		makeRWArray().copy(values);
		return true;
	}

	/** Records which logicals an array condition held. */
	public void setSpecialIsAnyTrueFalse(boolean bAnyTrue, boolean bAnyFalse)
	{
		m_bAnyTrue = bAnyTrue;
		m_bAnyFalse = bAnyFalse;
	}

	//=========================================================================
	// CONVERSIONS
	//=========================================================================

	public final void copy(Operand y)
	{
		super.copy((CellValue) y);
		m_sheet = y.m_sheet;
		m_book = y.m_book;
		m_nSheet1 = y.m_nSheet1;
		m_nSheet2 = y.m_nSheet2;
		m_nRow1 = y.m_nRow1;
		m_nCol1 = y.m_nCol1;
		m_nRow2 = y.m_nRow2;
		m_nCol2 = y.m_nCol2;
		if(y.m_eType == 7)
		{
			if(m_region == null)
				m_region = new CellRegion();
			m_region.copy(y.m_region);
		}
		// A read-only array is shared, not copied; an owned one is copied into this slot's own
		// grid, so two slots never write to one grid.
		m_roArray = y.m_roArray;
		m_func = y.m_func;
		if(y.m_eType == 10)
			makeRWArrayWithoutSetting().copy(y.m_rwArray);
	}

	/**
	 * Reduces a reference or an array to one plain value. A cell gives its value; an area the
	 * cell where it meets the formula's row or column (the element of the current pass in an
	 * array formula); an array its first element, or the element of the current pass. Answers
	 * false when the value is an error.
	 */
	public boolean checkValue(FormulaEvaluator ev)
	{
		switch(m_eType)
		{
			case 5:
				setFromCell(m_sheet, m_nRow1, m_nCol1);
				break;
			case 6:
				intersect(ev, m_sheet);
				break;
			case 8:
				if(m_nSheet1 == m_nSheet2 && m_book != null)
					intersect(ev, m_book.getSheetImpl(m_nSheet1));
				else
					setError(ERROR_VALUE);
				break;
			case 7:
				if(m_region != null && m_region.getAreaCount() == 1)
				{
					CellArea r = m_region.getAreaConst(0);
					m_nRow1 = r.getRow1();
					m_nCol1 = r.getCol1();
					m_nRow2 = r.getRow2();
					m_nCol2 = r.getCol2();
					intersect(ev, m_region.m_sheet);
				}
				else
					setError(ERROR_VALUE);
				break;
			case 9:
			case 10:
			{
				CellGrid grid = getEitherArray();
				int row = 0;
				int col = 0;
				// a single row or column is repeated across the other direction
				if(ev != null && ev.m_bUseArrayIteratorIndexes)
				{
					// A single row or column is reused for every pass. Example: a 1 by 3 array at
					// the pass of row 2, column 1 gives element (0, 1).
					row = grid.getRowCount() == 1 ? 0 : ev.m_iArrayIteratorRowIndex;
					col = grid.getColCount() == 1 ? 0 : ev.m_iArrayIteratorColIndex;
				}
				else if(ev != null && ev.isArrayFormula())
				{
					// each cell of an array formula takes the element at its place in the range
					row = grid.getRowCount() == 1 ? 0 : ev.m_calcCell.m_iRow - ev.m_iRelativeRowOffset;
					col = grid.getColCount() == 1 ? 0 : ev.m_calcCell.m_iCol - ev.m_iRelativeColOffset;
				}
				// An index past the array, as when the formula's range is larger than the array,
				// gives error NA.
				if(row >= 0 && col >= 0 && row < grid.getRowCount() && col < grid.getColCount())
					copy(grid.getValue(row, col));
				else
					setError(ERROR_NA);
				break;
			}
			default:
				break;
		}
		return !isError();
	}

	// implicit intersection of the area in m_nRow1..m_nCol2 with the formula's position
	private void intersect(FormulaEvaluator ev, Sheet sheet)
	{
		int row1 = m_nRow1, col1 = m_nCol1, row2 = m_nRow2, col2 = m_nCol2;
		if(row1 == row2 && col1 == col2)
		{
			setFromCell(sheet, row1, col1);
			return;
		}
		// With no evaluator, row and col stay -1, so any area larger than one cell gives error
		// VALUE.
		int row = -1;
		int col = -1;
		boolean inArray = ev != null && (ev.m_bUseArrayIteratorIndexes || ev.isArrayFormula());
		if(ev != null && ev.m_bUseArrayIteratorIndexes)
		{
			row = row1 == row2 ? row1 : row1 + ev.m_iArrayIteratorRowIndex;
			col = col1 == col2 ? col1 : col1 + ev.m_iArrayIteratorColIndex;
		}
		else if(inArray)
		{
			row = row1 == row2 ? row1 : row1 + (ev.m_calcCell.m_iRow - ev.m_iRelativeRowOffset);
			col = col1 == col2 ? col1 : col1 + (ev.m_calcCell.m_iCol - ev.m_iRelativeColOffset);
		}
		else if(ev != null)
		{
			// Outside an array, m_iRelativeRowOffset and m_iRelativeColOffset serve as the
			// formula's row and column. Example: an area of rows 0..9 in column 2 with the formula
			// at row 4 reads (4, 2); at row 12 it gives error VALUE.
			row = ev.m_iRelativeRowOffset;
			col = ev.m_iRelativeColOffset;
			if(col1 == col2)
				col = col1;
			else if(row1 == row2)
				row = row1;
		}
		// Inside an array formula a miss is error NA; outside, error VALUE.
		if(row >= row1 && row <= row2 && col >= col1 && col <= col2)
			setFromCell(sheet, row, col);
		else
			setError(inArray ? ERROR_NA : ERROR_VALUE);
	}

	private void setFromCell(Sheet sheet, int row, int col)
	{
		// A reference without a sheet gives error 4.
		if(sheet == null)
		{
			setError((short) 4);
			return;
		}
		SheetCell cell = sheet.getCell(row, col);
		if(cell == null || cell.isEmpty())
			setEmpty();
		else
			copy((CellValue) cell);
	}

	public boolean checkNumber(FormulaEvaluator ev)
	{
		if(!checkValue(ev))
			return false;
		return checkNumber(m_group);
	}

	/** Makes the value a whole number, cutting off any fraction. */
	public boolean checkInt(FormulaEvaluator ev)
	{
		if(!checkNumber(ev))
			return false;
		// Only values strictly between -2147483649 and 2147483648 fit an int once cut. For
		// example, -2147483648.7 becomes -2147483648, while 2147483648 is error 6.
		if(m_nNumber >= 2147483648.0 || m_nNumber <= -2147483649.0)
		{
			setError((short) 6);
			return false;
		}
		// The cast cuts toward zero: 3.9 gives 3, -3.9 gives -3.
		m_nNumber = (int) m_nNumber;
		return true;
	}

	/** An empty value takes nDefault; any other must be a whole number. */
	public boolean checkIntWithDefaultValue(FormulaEvaluator ev, int nDefault)
	{
		// An error fails checkValue here and again inside checkInt, which then answers false. The
		// reference is already reduced, so the second call sees a plain value.
		if(checkValue(ev) && isEmpty())
		{
			setValue((double) nDefault);
			return true;
		}
		return checkInt(ev);
	}

	/** Makes the value a whole number from 0 to 65535; one outside is error 3. */
	public boolean checkWord(FormulaEvaluator ev)
	{
		if(!checkInt(ev))
			return false;
		// The test runs after cutting, so -0.5 passes as 0 and 65535.9 as 65535.
		if(m_nNumber < 0 || m_nNumber > 65535)
		{
			setError(ERROR_VALUE);
			return false;
		}
		return true;
	}

	public boolean checkWordWithDefaultValue(FormulaEvaluator ev, int nDefault)
	{
		if(checkValue(ev) && isEmpty())
		{
			setValue((double) nDefault);
			return true;
		}
		return checkWord(ev);
	}

	/** Makes the value text, writing numbers and logicals as they are shown; empty gives "". */
	public boolean checkText(FormulaEvaluator ev)
	{
		if(!checkValue(ev))
			return false;
		if(isText())
			return true;
		if(isEmpty())
		{
			makeEmptyText(0);
			return true;
		}
		// The slot's text buffer is reused when it has one.
		MutableText text = m_text == null ? new MutableText() : m_text;
		getText(text, m_group);
		m_text = text;
		m_eType = 2;
		return true;
	}

	public boolean checkLogical(FormulaEvaluator ev)
		{ return checkLogical(ev, false); }

	/**
	 * Makes the value a logical: numbers are true when not zero, text must read TRUE or FALSE.
	 * Empty is false unless bEmptyIsError. Anything else is error 3.
	 */
	public boolean checkLogical(FormulaEvaluator ev, boolean bEmptyIsError)
	{
		if(!checkValue(ev))
			return false;
		switch(m_eType)
		{
			case 3:
				return true;
			case 1:
				setValue(m_nNumber != 0);
				return true;
			case 0:
				if(bEmptyIsError)
					break;
				setValue(false);
				return true;
			case 2:
				// Without a shared context, text never reads as a logical and gives error 3.
				if(m_group != null)
				{
					if(m_text.compare(m_group, m_group.m_stTrue, true) == 0)
					{
						setValue(true);
						return true;
					}
					if(m_text.compare(m_group, m_group.m_stFalse, true) == 0)
					{
						setValue(false);
						return true;
					}
				}
				break;
			default:
				break;
		}
		setError(ERROR_VALUE);
		return false;
	}

	/** Compares two plain values as the comparison operators do, ignoring the case of text. */
	public int compare(Operand y, FormulaEvaluator ev)
		{ return compare(m_group, y, false, true); }

	//=========================================================================
	// THE RESULT AS A SOURCE OF DATA (chart series, linked cells)
	//=========================================================================

	public void copy(DataCache source)
	{
		if(source instanceof Operand)
			copy((Operand) source);
		else
			source.getValue(this);
	}

	/** The values as a read-only array; a reference or plain value is turned into one first. */
	public CellGrid getROArray()
	{
		// The slot itself is converted: afterwards it is type 9 or, on failure, an error.
		if(!isEitherArray())
			checkROArray();
		return getEitherArray();
	}

	/** The value, or for a reference the value of its first cell. */
	public void getValue(CellValue value)
	{
		// Works on a copy, so this slot keeps its reference or array.
		if(isRef() || isEitherArray())
		{
			Operand v = new Operand(m_evaluator, m_group);
			v.copy(this);
			// An area or region is narrowed to its first cell beforehand, so checkValue needs no
			// formula position and can run without an evaluator.
			if(v.isArea() || v.isArea3d() || v.isRegion())
			{
				Sheet sheet = v.getSheet();
				if(v.isRegion() && v.m_region.getAreaCount() > 0)
				{
					CellArea a = v.m_region.getAreaConst(0);
					v.setCell(sheet, a.getRow1(), a.getCol1());
				}
				else
					v.setCell(sheet, v.m_nRow1, v.m_nCol1);
			}
			v.checkValue(null);
			value.copy((CellValue) v);
		}
		else
			value.copy((CellValue) this);
	}

	public void getText(MutableText text)
	{
		CellValue v = new CellValue();
		getValue(v);
		if(v.isEmpty())
			text.clear();
		else
			v.getText(text, m_group);
	}

	/** The value as text, in a buffer of its own. */
	public MutableText getText()
	{
		MutableText text = new MutableText();
		getText(text);
		return text;
	}

	public boolean isTrue()
	{
		CellValue v = new CellValue();
		getValue(v);
		return v.isTrue(m_group, false);
	}

	public CellRange4 getRangeRef()
	{
		switch(m_eType)
		{
			case 5:
			case 6:
				return new CellRange4(m_nRow1, m_nCol1, m_nRow2, m_nCol2, m_sheet);
			case 8:
				return new CellRange4(m_nRow1, m_nCol1, m_nRow2, m_nCol2,
					m_book.getSheetImpl(m_nSheet1), m_book.getSheetImpl(m_nSheet2));
			default:
				return null;
		}
	}

	/** Adds the sheet and area of a one-sheet reference to range. */
	public boolean getRange(CellRange3 range)
	{
		CellRange2 area = new CellRange2();
		// checkRange turns this slot itself into an area.
		if(m_eType == 8 && m_nSheet1 == m_nSheet2)
			checkRange();
		if(!getArea(area) || m_sheet == null)
			return false;
		range.add(m_sheet);
		range.add(area);
		return true;
	}

	public boolean isMultipleLevels(boolean byRows)
	{
		if(isEitherArray())
		{
			CellGrid grid = getEitherArray();
			return byRows ? grid.getRowCount() > 1 : grid.getColCount() > 1;
		}
		if(m_eType == 5 || m_eType == 6 || m_eType == 8)
			return byRows ? getRowCount() > 1 : getColCount() > 1;
		return false;
	}

	/**
	 * The number of data points: the cells of a reference (without hidden rows and columns when
	 * visibleOnly), the elements of an array, or one for a plain value.
	 */
	public int getDataPointCount(boolean visibleOnly, boolean byRows)
	{
		int n = 0;
		while(point(n, visibleOnly, byRows) != null)
			n++;
		return n;
	}

	/**
	 * The data point at index, counted along the rows when byRows (else down the columns); null
	 * past the last one.
	 */
	public CellValue getDataPoint(int index, boolean visibleOnly, boolean byRows)
		{ return point(index, visibleOnly, byRows); }

	/** Whether the cell of the data point at index is in a row and column that are shown. */
	public boolean isDataPointVisible(int index)
	{
		if(m_eType != 5 && m_eType != 6 && m_eType != 8)
			return true;
		Sheet sheet = getSheet();
		int cols = getColCount();
		if(sheet == null || cols <= 0)
			return true;
		// Cells are counted row by row: with 3 columns, index 4 is row m_nRow1 + 1, column m_nCol1
		// + 1.
		int row = m_nRow1 + index / cols;
		int col = m_nCol1 + index % cols;
		return !sheet.isRowHidden(row) && !sheet.isColHidden(col);
	}

	/**
	 * Adds to points the labels of one level of a category range of several rows (byRows) or
	 * columns: level 0 is the row or column nearest to the data, the last one.
	 */
	public void getMultiLevelDataPoints(ObjectArray2 points, int level, boolean includeHidden, boolean byRows)
	{
		if(isEitherArray())
		{
			CellGrid grid = getEitherArray();
			if(byRows)
			{
				// Level 0 is the last row; a level past the rows makes r negative and adds
				// nothing. Example: with 3 rows, level 2 reads row 0.
				int r = grid.getRowCount() - 1 - level;
				for(int c = 0; r >= 0 && c < grid.getColCount(); c++)
					points.add(grid.getValue(r, c));
			}
			else
			{
				int c = grid.getColCount() - 1 - level;
				for(int r = 0; c >= 0 && r < grid.getRowCount(); r++)
					points.add(grid.getValue(r, c));
			}
			return;
		}
		if(m_eType != 5 && m_eType != 6 && m_eType != 8)
			return;
		Sheet sheet = getSheet();
		if(sheet == null)
			return;
		if(byRows)
		{
			// Level 0 is m_nRow2; with rows 2..4, level 2 reads row 2 and level 3 adds nothing.
			int r = m_nRow2 - level;
			if(r < m_nRow1)
				return;
			for(int c = m_nCol1; c <= m_nCol2; c++)
				if(includeHidden || !sheet.isColHidden(c))
					points.add(cellPoint(sheet, r, c));
		}
		else
		{
			int c = m_nCol2 - level;
			if(c < m_nCol1)
				return;
			for(int r = m_nRow1; r <= m_nRow2; r++)
				if(includeHidden || !sheet.isRowHidden(r))
					points.add(cellPoint(sheet, r, c));
		}
	}

	// the data point at index, or null
	private CellValue point(int index, boolean visibleOnly, boolean byRows)
	{
		if(index < 0)
			return null;
		switch(m_eType)
		{
			case 5:
			case 6:
			case 8:
			{
				Sheet sheet = getSheet();
				if(sheet == null)
					return null;
				// byRows walks rows outside and columns inside; otherwise columns outside. Hidden
				// rows and columns are skipped before index counts down, so index counts only
				// shown cells.
				int outer1 = byRows ? m_nRow1 : m_nCol1, outer2 = byRows ? m_nRow2 : m_nCol2;
				int inner1 = byRows ? m_nCol1 : m_nRow1, inner2 = byRows ? m_nCol2 : m_nRow2;
				for(int o = outer1; o <= outer2; o++)
				{
					if(visibleOnly && (byRows ? sheet.isRowHidden(o) : sheet.isColHidden(o)))
						continue;
					for(int i = inner1; i <= inner2; i++)
					{
						if(visibleOnly && (byRows ? sheet.isColHidden(i) : sheet.isRowHidden(i)))
							continue;
						if(index-- == 0)
							return byRows ? cellPoint(sheet, o, i) : cellPoint(sheet, i, o);
					}
				}
				return null;
			}
			case 7:
			{
				Sheet sheet = m_region.m_sheet;
				// Region areas are read in order, each row by row, whatever byRows says.
				for(int a = 0; a < m_region.getAreaCount(); a++)
				{
					CellArea area = m_region.getAreaConst(a);
					for(int r = area.getRow1(); r <= area.getRow2(); r++)
						for(int c = area.getCol1(); c <= area.getCol2(); c++)
						{
							if(visibleOnly && (sheet.isRowHidden(r) || sheet.isColHidden(c)))
								continue;
							if(index-- == 0)
								return cellPoint(sheet, r, c);
						}
				}
				return null;
			}
			case 9:
			case 10:
			{
				CellGrid grid = getEitherArray();
				int rows = grid.getRowCount(), cols = grid.getColCount();
				if(index >= rows * cols)
					return null;
				// Example: in a 2 by 3 array, index 4 is (1, 1) by rows and (0, 2) by columns.
				return byRows ? grid.getValue(index / cols, index % cols) : grid.getValue(index % rows, index / rows);
			}
			default:
				// A plain value is one point, the slot itself.
				return index == 0 ? this : null;
		}
	}

	private CellValue cellPoint(Sheet sheet, int row, int col)
	{
		SheetCell cell = sheet.getCell(row, col);
		if(cell != null)
			return cell;
		// Every missing cell yields this same object, reset to empty, so points of several empty
		// cells are one instance.
		m_emptyPoint.setEmpty();
		return m_emptyPoint;
	}

	/** Stores the number in the referenced cell, or as the value when there is no reference. */
	public void putDataPoint(double value) throws SheetException
	{
		// Any reference other than a single cell is left unchanged.
		if(m_eType == 5 && m_sheet != null)
			m_sheet.setNumber(m_nRow1, m_nCol1, value);
		else if(!isRef())
			setValue(value);
	}

	/** Stores the text in the referenced cell, or as the value when there is no reference. */
	public void putDataPoint(MutableText text) throws SheetException
	{
		if(m_eType == 5 && m_sheet != null)
			m_sheet.setText(m_nRow1, m_nCol1, text);
		else if(!isRef())
			setValue(text);
	}
}
