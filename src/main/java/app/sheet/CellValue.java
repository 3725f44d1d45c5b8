/*
 * Holds a cell's value with its format, flags and font runs, filled from a SheetCell by copy or
 * set; the generic copy and newInstance throw, so it cannot be duplicated through a CopyContext.
 */
package app.sheet;

import app.richtext.FontRuns;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;
import sheet.core.MutableText;

class CellValue extends sheet.core.CellValue {
		
	CellFormat format;
	boolean formula;
	boolean matrix;
	boolean extraFlag;
	boolean hyperlinkFollowed;
	CellRange2 list;

	FontRuns textRuns;

	
	CellValue() {}
	
	
	@Override
	public ResettableCopyable newInstance(CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	
	@Override
	public void copy(ValueComparable value, CopyContext cc) {
		throw new UnsupportedOperationException();
	}
	
	public void copy(SheetCell cell) {
		super.copy(cell);
		this.format = cell.m_format;
		this.textRuns = cell.getTextRuns();
		this.hyperlinkFollowed = cell.isHyperlinkFollowed();
	}

	/**
	 * Takes the value from the given text and drops any font runs, keeping the cell's format and
	 * hyperlink state.
	 */
	public void set(SheetCell cell,
			MutableText text) {
		setValue(text);
		this.format = cell.m_format;
		this.textRuns = null;
		this.hyperlinkFollowed = cell.isHyperlinkFollowed();
		
	}
	
	public final boolean isFormula() {
		return formula;
	}
	
	public final boolean isMatrix() {
		return matrix;
	}
	
	

	/**
	 * Resets the base value, format, list and runs; the boolean flags keep their values.
	 */
	@Override
	public final void clear() {
		super.clear();
		format = null;
		list = null;
		textRuns = null;
	}		
}
