package formula;

import app.filter.AdvancedFilter;
import app.sheet.FilterRangeSettings;

/**
 * The filter of a database range by a criteria range, made by the formula engine for the book:
 * it selects, extracts and counts the rows of the database that the criteria accept. While a
 * formula uses it, owner is the evaluator of that formula.
 */
class DatabaseAggregator
	extends AdvancedFilter
	implements FilterRangeSettings
{
	FormulaEvaluator owner;

	/**
	 * Package-private, so only code in the formula package creates it.
	 */
	DatabaseAggregator()
	{
		super();
	}
}
