package app.sheet;

import sheet.core.IndexedCopyable;

/**
* Interface ResolvableFormula provides members to manage formulas.
**/

public interface ResolvableFormula extends IndexedCopyable
	{
	/**
	* Clone the formula.
	**/
    ResolvableFormula clone(CopyOptions valueOptions);
	/**	
	* Does this formula always need to be recalculated?
	**/
	
	boolean isAlwaysCalc();
	/**	
	* Must this formula not be shared?
	**/
	boolean isNoSharedFormulas();
	/**	
	* Is an array formula.
	**/
	boolean isArrayFormula();
	/**	
	* Is a formula for a hyperlink.
	**/
	boolean isHyperlink();
	/**
	* Set the range for this array formula.
	**/
	void setArrayRange(CalcEngine head, int r1, int c1, int r2, int c2);
	/**
	 * Corners of the range set by setArrayRange.
	 */
	int getArrayRow1();
	int getArrayCol1();
	int getArrayRow2();
	int getArrayCol2();
	/**
	* Mark the formula as used.
	**/
	void setUsed();
	/**
	* Mark the data extensions referenced by this formula as used.
	**/
	void markUsedDataExtensions(CalcEngine engine, TokenParser tree, int cellRow, int cellCol);
	/**
	 * Returns a formula instance resolved with the given copy options.
	 */
	ResolvableFormula getResolvableInstance(CopyOptions valueOptions);
	/**
	 * Fills r with the formula's range; the return value tells whether a range was found.
	 */
	boolean getRange(CellRange2 r);
	DefinedName getName();
	Sheet get3dSheet();
	boolean isHit();
	}
