/*
 * Rebuilds a selection model from the pivot rules: updateSSRange empties the model's areas and
 * extra range, has the change tracker apply each rule in order into both, then runs the model's
 * hooks and flushes the tracker.
 */
package pivot;

import app.sheet.SelectionModel;
import sheet.core.CopyContext;
import sheet.core.DstCopyable2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class RuleRangeUpdater extends PivotSelection
{
	private final SelectionModel rangeSet;

	public RuleRangeUpdater(SelectionModel selection)
	{
		super(selection);
		rangeSet = selection;
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext cc)
	{
		ResettableCopyable copy = null;
		DstCopyable2 selectionCopy = rangeSet.getDstCopy(cc);
		// When the copy context yields a SelectionModel the copy wraps it; otherwise the
		// superclass makes the copy.
		if (selectionCopy instanceof SelectionModel)
			copy =  new RuleRangeUpdater((SelectionModel)selectionCopy);
		else
			copy = super.sharedNewInstance(cc);
		return copy;
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext cc)
	{
		super.sharedCopy(src, cc);
	}

	@Override
	public final void updateSSRange()
	{
		WeightTable changeTracker = getChangeTracker();
		SelectionModel range = rangeSet;
		range.clearAreas();
		range.getExtraRange().clear();

		for (int rndx = 0; rndx < getRuleCount(); rndx++)
		{
			PivotRule rule = getRule(rndx);
			changeTracker.applyRule(rule, range, range.getExtraRange());
		}

		range.checkHooks();
		changeTracker.flushRules();
	}
}
