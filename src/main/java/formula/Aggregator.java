/*
 * Declares the stages of an aggregate: reset its state, take in each operand or cell value, then
 * write the result into an operand.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

abstract class Aggregator {
	abstract void init();

	abstract void enumerate(FormulaEvaluator f, Operand val1);

	abstract void enumerate(SharedContext context, CellValue value);

	abstract void finish(Operand val1);
}
