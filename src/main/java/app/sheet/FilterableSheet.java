package app.sheet;

import app.richtext.FontRuns;
import sheet.core.DstCopyable2;
import sheet.core.MutableText;
import sheet.core.SheetException;

public interface FilterableSheet extends CellRange, DstCopyable2{		
	/**
	 * Enters text into the sheet and returns an int result; the second form also takes font runs.
	 */
	int setEntry(MutableText text) throws PasteError, SheetException;
	
	int setEntry(MutableText text, FontRuns runs) throws PasteError, SheetException;
	
	/**
	 * Filters the data of the sheet.
	 * @param criteria    Criteria range to use in the filter operation.
	 * @param unique      unique records only
	 * @param keepRange   keep the filtered range
	 * @param copyRef     target range of the filtered data
	 * @exception PasteError   Produced if the advanced filter cannot be applied.
	 */
	
	void advancedFilter(ResolvableFormula criteria, boolean unique, boolean keepRange, ResolvableFormula copyRef)	throws PasteError, SheetException  ;
	
}
