package app.sheet;

import app.richtext.IntRect;
import app.richtext.Region;
import sheet.core.CollationWeightTable;
import sheet.core.MutableText;
import sheet.core.SheetException;
import sheet.core.FormatBuffer;

/**
 * Performs search or replace operations on the cells of a region,
 * over a sequence of sheets.
 * <br>
 * Search flags: 1 and 0x20 are passed on to the text matcher,
 * 2 matches the whole cell only, 4 traverses the cells column-first,
 * 8 searches the cell text (formulas) instead of the formatted text,
 * 0x10 replaces all matches.
 */
public class CellSearcher extends Region {
	/** provides the sequence of source cells: */
	Workbook  wBook;
	
	/** The sheets to search, from the first to the last sheet. */
	Sheet [] sheets;
	
	/** The sheet referred to by <code>sheetIndex</code>. */
	Sheet currentSheet;
	/** The current cell, as loaded by <code>loadCell()</code>. */
	SheetCell	currentCell;
	/**
	 * Set by loadCell() only in cell-text mode (flag 8); null otherwise or when the cell has no
	 * formula.
	 */
	ResolvableFormula currentFormula;
	/**
	 * True when the current cell's formula is an array formula; replace() then rewrites the whole
	 * array only from its top-left cell.
	 */
	boolean arrayFormula;
	
	/**
	 * Contains the index the rectangle in the region the current cell resides in.
	 */
	int			rectIndex;
	
	/**
	 * Contains the index of the active sheet in <code>sheets</code>. 
	 */
	int			sheetIndex;

	/**
	 * Contains the <em>sheet number</em> of the active sheet.
	 */
	int			sheetNumber;

	/** Contains the <em>row</em> of the active cell. */
	int			row;

	/** Contains the <em>column</em> of the active cell. */
	int			col;

	/** Contains the search options (bit flags). */
	int			flags;

	/** last row of the active range of the current sheet (at least 0) */
	int			lastRow;

	/** last column of the active range of the current sheet (at least 0) */
	int			lastCol;

	/** A range, which contains the <em>active range</em> of a sheet. */
	CellRange2   range1 = new CellRange2();

	/** Holds the text of the current cell. */
	FormatBuffer text = new FormatBuffer();
	
	/** The pattern to search for. */
	MutableText pattern = new MutableText();
	
	/** The replacement text, if this is a "replace" operation (otherwise unused). */
	MutableText replacement = new MutableText();
	
	/** Contains the length of the match found (array with a single element). */
	int[] matchOffsets = new int[1];
	
	/** Contains the offset of the match found in <code>text</code>. */
	int rectCount;
	
	/** Contains the number of matches. */
	long matchCount;
	
	/** Contains the number of replacements made. */
	long replaceCount;
	
	/** Contains the sheet number of the sheet where the search started. */
	int firstSheet;
	
	/**
	 * Contains the <em>row</em> where the search started
	 * in the current sheet.
	 */
	int startRow;
	
	/**
	 * Contains the <em>column</em> where the search started
	 * in the current sheet.
	 */
	int startCol;
	
	/** Set once the search has come back to its start cell. */
	boolean wrapped;
	/**
	 * Bounding box of the region, taken once in the constructor; find() uses its left edge to pick
	 * the starting rectangle for column-first traversal.
	 */
	IntRect origin = new IntRect();
	public CellSearcher(Workbook wBook, int  firstSheet,
			int startRow, int startCol,
			int lastSheet, int lastRow, int lastCol) {

		this.wBook      = wBook;
		
		// One entry per sheet from firstSheet to lastSheet inclusive, e.g. sheets 2..4 give 3
		// entries.
		sheets = new Sheet[(lastSheet - firstSheet + 1)];
		
		for (int s = 0; s < sheets.length; s++) {
			sheets[s] = wBook.getSheetImpl(firstSheet+s);
		}
		
		this.firstSheet  = firstSheet;
		
		this.row         = startRow;
		this.startRow    = startRow;
		this.col         = startCol;
		this.startCol    = startCol;
		
		// The region is built with exclusive right and bottom edges, hence the +1 on the last row
		// and column.
		add(startCol,  startRow,  lastCol + 1, lastRow + 1);
		
		getRgnBox(origin);
		// Must follow add() and the start fields, because selectSheet() clamps startRow and
		// startCol against the region's rectangles.
		selectSheet(0);
	}
	/**
	 * Starts or continues a search.
	 * <br> 
	 * @param pattern   pattern to find
	 * @param flags     search options
	 * @param init      <code>true</code> to start at the first cell of the region
	 * @param noload    <code>true</code> to skip the current cell
	 * @return          this searcher, positioned on the next match, or <code>null</code>
	 */
	public CellSearcher find(String pattern, int flags, boolean init, boolean noload) {
		this.pattern.init(pattern);

		this.flags = flags;
	
		if(init) {
			rectIndex = 0;
			IntRect box = getRect(0);
			// Column-first searches start at the first rectangle lying on the region's left edge
			// rather than at rectangle 0.
			if((flags & 4) != 0) {
				while (box.left > origin.left) {
					rectIndex++;
					box = getRect(rectIndex);
				}
			}
			startRow = row = box.top;
			startCol = col = box.left;
			
			// Reselecting sheet 0 resets the traversal to the first sheet and refreshes the
			// active-range limits.
			selectSheet(0);
			firstSheet = sheetNumber;
			
			wrapped = false;
		}
		// When the start cell is skipped or empty, step to the next loadable cell first; the step
		// returns false once the search is back at its start.
		if (noload || !loadCell()) {
			if (!nextCell())
				return null;
		}
		
		return nextMatch();
	}
		
	/**
	 * Returns the column of the current cell.
	 * @return    current column in search
	 */
	public int getCol()
	{
		return col;
	}
	/**
	 * Returns the row of the current cell.
	 * @return  current row in search
	 */
	public int getRow()
	{
		return row;
	}
	
	/**
	 * Returns the sheet number of the current sheet.
	 * <br>
	 * @return    sheet number of the active sheet
	 */
	public int getSheet()
	{
		return sheetNumber;
	}
	
	/**
	 * Replaces the pattern in the current cell, or in all matching cells
	 * if flag 0x10 is set.
	 *
	 * @param find      pattern to find
	 * @param replace   replacement text for <code>find</code>
	 * @param flags     search options
	 * @return <code>true</code>, if a cell matching the condition was found. 
	 */
	public boolean replace(String find, String replace, int flags) throws SheetException
	{
		pattern.init(find);
		replacement.init(replace);
		
		// replacing all matches traverses row by row
		if ((flags & 0x10) != 0)
			flags &= ~4;
			
		int options;
		this.flags = options = flags | 8;
		
		// Checks the cell under the cursor before find() moves the position to the start of the
		// region.
		boolean foundCurr = (loadCell() && matches(0));
		
		if ((options & 0x10) != 0) {
			
			if (find(find, options, true, false) == null) {
				return false;
			}
			
			// The current cell is counted again by the full pass, so one match is taken back to
			// avoid counting it twice.
			if (foundCurr)
				matchCount--;
			
			do {
				// Each call rewrites every match in the current cell before moving on.
				replace();
			} while (nextCell() && nextMatch() != null);
			
			return true;
		}
		
		if (!foundCurr)
			return false;
		
		replace();
		return true;
	}
	/** Replaces all matches in the current cell and stores the new cell content. */
	public void replace()throws SheetException{
			int len;
		do {
			text.replace(rectCount, matchOffsets[0], replacement);
			
			// An empty pattern matches only empty text, so searching again would loop forever; one
			// replacement is enough.
			if (pattern.getLength() <= 0)
				break;
			
			// find next match within this cell
			len = rectCount + replacement.getLength();
			
		} while (matches(len));
	
		if (arrayFormula) {
			int row1 = currentFormula.getArrayRow1();
			int col1 = currentFormula.getArrayCol1();
			
			// An array formula is entered once, from its top-left cell; the other cells of the
			// array are skipped.
			if ((col == col1) && (row == row1)) {
				currentSheet.enterArrayFormula(null, row1, col1, currentFormula.getArrayRow2(),currentFormula.getArrayCol2(), text);
			}
		}
		else{
		   currentSheet.enter(null, wBook.getGroup().getBasicLocaleInfo(), row, col, text);						  
		}
		
		replaceCount++;
	}
		
	boolean loadCell()
	{
		// Reaching the start cell on the first sheet arms the wrap, and nextCell() stops at the
		// next pass over that cell.
		if((row == startRow) && (col == startCol) && sheetNumber == firstSheet) {
			wrapped = true;
		}
		
		currentCell    = currentSheet.getCell(row, col);
		currentFormula = null;
		arrayFormula   = false;
		// An empty cell is skipped unless cell-text mode is on and the cell still holds a formula.
		if(currentCell == null || (currentCell.isEmpty() && !(((flags & 8) == 8)
															 && (currentCell.getFormula() != null))))
			return false;
		else {
			if ((flags & 8) == 8) {
				currentFormula = currentCell.getFormula();
				if(currentFormula != null) {
					arrayFormula = currentFormula.isArrayFormula();
				}
				currentSheet.getCellText(row, col, false, text);
			}
			else
				currentSheet.getFormattedText(row, col, false, text);
			
			return true;
		}
	}
	void selectSheet(int index) {
		Sheet[] sheets = this.sheets;
		
		sheetIndex  = index;
		currentSheet  = sheets[index];
		sheetNumber = currentSheet.getSheetNumber();

	    currentSheet.getActiveRange(range1);

	    lastRow = range1.getRow2();
	    // A negative end from an empty active range is clamped to 0 so that the traversal bounds
	    // stay valid.
	    if (lastRow < 0) lastRow = 0;
	    lastCol = range1.getCol2();
	    if (lastCol < 0) lastCol = 0;

		// If the start lies beyond the used part of the first sheet, move it inside its rectangle
		// so that the wrap check can still be reached.
		if(sheetNumber == firstSheet && (startRow > lastRow || startCol > lastCol)) {
			int i;
			for(i = 0; i != getNrRects(); i++) {
				IntRect rect = getRect(i);
				if(rect.contains(startCol,startRow)) {
					if(startRow > (lastRow)) {
						startRow = lastRow;
					}
					if(startCol > (lastCol)) {
						startCol = lastCol;
					}
					if(startRow < rect.top) {
						startRow = rect.top;
					}
					if(startCol < rect.left) {
						startCol = rect.left;
					}
					return;
				}
			}
			// No rectangle contains the start, so i equals getNrRects() here and this call reads
			// one past the last rectangle index.
			IntRect lastRect = getRect(i);
			startRow = lastRect.top;
			startCol = lastRect.left;
		}
	}
		
		/**
		 * Advances to the next cell that can be loaded.
		 * <br>
		 * @return <code>false</code> when the search has come back to its start cell
		 */

		boolean nextCell() {
		int nrRects = getNrRects();
	
		if ((flags & 4) == 0) {
			/* row-first traversal */
			do {
				IntRect rect = getRect(rectIndex);
				// A row ends at the rectangle edge or at the sheet's last used column, whichever
				// comes first.
				if (++col >= rect.right || col > lastCol) {
					col = rect.left;
					if (++row >= rect.bottom || row > lastRow) {
						// After the last rectangle, move to the next sheet, and from the last
						// sheet back to the first.
						if (++rectIndex == nrRects) {
							rectIndex=0;
							if (++sheetIndex == sheets.length) {
								sheetIndex = 0;        /* wrap around to the first sheet */
							}
							selectSheet(sheetIndex);
						}
						IntRect rect2 = getRect(rectIndex);
						row = rect2.top;
						col = rect2.left;
					}
				}
				// Stop only on the second arrival at the start cell, which covers every cell
				// exactly once.
				if((row == startRow && col == startCol) && sheetNumber == firstSheet && wrapped)
					return false;
			} while (!loadCell());
		}
		else {
			/* column-first traversal */
			do {
				IntRect rect = getRect(rectIndex);
				if (++row >= rect.bottom || row > lastRow) {
					row = rect.top;
					if (++col >= rect.right || col > lastCol) {
						if (++rectIndex == nrRects) {
							rectIndex=0;
							if (++sheetIndex == sheets.length) {
								sheetIndex = 0;        /* wrap around to the first sheet */
							}
							selectSheet(sheetIndex);
						}
						IntRect rect2 = getRect(rectIndex);
						row = rect2.top;
						col = rect2.left;
					}
				}
				if((row == startRow && col == startCol) && sheetNumber == firstSheet && wrapped)
					return false;
			} while (!loadCell());
		}
		return true;
	}// nextCell;

	/**
	 * 	Looks for a pattern match in the current cell.
	 *  @param offset      Offset at which to start the match.
	 *  @return            <code>true</code> if the pattern is contained in the source text,
	 *                     <code>false</code> if no match has been found
	 */
	boolean matches(int offset)
	{
		if (pattern.getLength() == 0) {
			// An empty pattern matches only an empty cell text.
			if (text.getLength() == 0) {
				matchOffsets[0] = 0;
				rectCount = 0;
				return true;
			}
		}
		else {
			rectCount = (text.findWildcard(CollationWeightTable.getWeightTable(wBook.getGroup()), 
					offset, pattern, 0,
				(flags & 1)==0,
				(flags & 0x20) == 0,
				matchOffsets));
			/* flag 2: the match must cover the whole cell */
			if (rectCount >= 0 && ((flags & 2) == 0 || rectCount == 0 && matchOffsets[0] == text.getLength()))
				return true;
		}
		
		return false;
	}
	/**
	 *  Returns the next match in the search.
	 *
	 *  @return        this searcher, positioned on the match, or <code>null</code>
	 *                 if no further cell matches
	 */
	CellSearcher nextMatch()
	{
		do {
			if (matches(0)) {  // match from the beginning of the cell text
				matchCount++;
				return this;			
			}
		} while (nextCell());
	
		return null;
	
	}
}
