/*
 * Defines the base of pivot iterators. It holds the shared context, the attached selection and
 * that selection's pivot range, and leaves line traversal and field access to subclasses through
 * start, next and the abstract getters.
 */
package pivot;

import sheet.core.SharedContext;

public abstract class PivotIterator {
	private SharedContext context;

	private PivotSelection state;

	private PivotRangeImpl range;

	PivotIterator(SharedContext context) {
		this.context = context;
	}

	/**
	 * Attaches the iterator to the given selection and its pivot range.
	 */
	void attach(PivotSelection range) {
		this.state = range;
		// The range is read from the selection at attach time, so getRange is meaningful only
		// after attach.
		this.range = state.getPivotRange();
	}

	final PivotSelection getState() {
		return state;
	}

	final PivotRangeImpl getRange() {
		return range;
	}

	abstract void start();

	abstract boolean next();

	abstract int getFieldIndex(FieldReference pivotField);

	abstract PivotFieldBase getPivotArea();

	abstract boolean isFieldTitles();

	abstract PivotField2 getLineItem();

	abstract int getLineItemIndex();

	abstract int getFieldCount();

	abstract int getDataFieldIndex();

	abstract PivotItem3 getItem(int fieldIndex);

	abstract FieldReference getField(int fieldIndex);

	abstract short getItemType();

	abstract int getFirstSelectedFieldIndex();

	abstract int getLastSelectedFieldIndex();

	abstract int getMaxViewIndex();
}
