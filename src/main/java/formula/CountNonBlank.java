package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

/** Counts values that are neither empty nor empty text. */
public class CountNonBlank extends IntAccumulator {

	/** Invoked for a single value in a single-area array function; every
	 *	value is counted.
	 *
	 *	@param aValue one value from the context area array. */
	@Override
	void enumerate(FormulaEvaluator eval, Operand aValue) {
		// Operands on this path are counted with no blank test.
		++count;
	}

	/** Invoked for a single CellValue of an array; counts it unless it is
	 *	empty or an empty text.
	 *
	 *	@param cv one CellValue from an array. */
	@Override
	void enumerate(SharedContext sc, CellValue cv) {
		// Text is blank only when its length is zero; a text of spaces is still counted.
		if (!cv.isEmpty() && !(cv.isText() && cv.getCharBuffer(sc).length() == 0))
			++count;
	}
}
