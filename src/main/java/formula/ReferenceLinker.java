/*
 * Filter criteria matcher whose restoreComparator casts getEngine to DatabaseAggregator and, when
 * that has an owner, sets the owner's pendingEval to pendingRef.
 */
package formula;

import app.filter.AdvancedFilter;
import sheet.core.SharedContext;

class ReferenceLinker
	extends FilterCriteriaMatcher
{
	private FormulaEvaluator pendingRef = null;

	ReferenceLinker(final AdvancedFilter af, final SharedContext group)
	{
		super(af, group);
	}

	// Hands this linker's pending reference back to the engine's owner
	@Override
	protected void restoreComparator()
	{
		final DatabaseAggregator aggregator = (DatabaseAggregator) this.getEngine();
		if (aggregator.owner != null)
		{
			aggregator.owner.pendingEval = this.pendingRef;
		}
	}
}
