/*
 * Declares what a pivot filter supplies: tests against a pivot range and its line items, matching
 * against other filters and items, per-record criteria checks, a display name and a step after
 * reading; isOptional and isInverted default to false.
 */
package pivot;

import sheet.core.CopyableBase;
import sheet.core.MutableText;

public abstract class PivotFilter extends CopyableBase {

	///getAbstractField()
	abstract PivotItem	getAbstractField();

	abstract boolean		hitItems(PivotRangeImpl dareaAll);
	/**
	 * Only subclasses that override this report a filter as optional.
	 */
	protected boolean				isOptional() {return false;}
	abstract boolean		appliesToLineItems(PivotRangeImpl dareaAll, int iPivotLine, int iRow1Offset);

	abstract boolean		matches(PivotFilter pFilter);


	abstract boolean		isUnused();
	protected boolean				isInverted() {return false;}
	abstract boolean		anyMatch(PivotItem a1,PivotItem3 pView);
	abstract void			setItemsUsed();

	abstract MutableText	getName(PivotRangeImpl dareaAll);

	abstract boolean		meetsCriteria(AxisFields af, PivotField2.Record aRow, int iColOffset);
	abstract void			finishRead();
}
