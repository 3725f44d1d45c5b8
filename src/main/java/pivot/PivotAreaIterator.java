/*
 * Walks the pivot lines covered by a cell selection, one line at a time. obtain takes an iterator
 * from a per-context pool and attaches it to a selection. start then finds the single pivot area
 * the selection lies in, checks that the selection touches no other area and is either all titles
 * or all non-titles, and records the selected field span. next then steps through each selected
 * area's line indices in order, and the getters read from the current line item.
 */
package pivot;

import app.sheet.CellArea;
import app.sheet.CellRange3;
import sheet.core.ContextLocal;
import sheet.core.SharedContext;

public class PivotAreaIterator extends PivotIterator implements
		PivotLineSource {
	/**
	 * Link to the next free iterator in the per-context pool; it is null while the iterator is in
	 * use.
	 */
	private PivotAreaIterator poolNext;

	private static ContextLocal pool = new ContextLocal() {
		protected Object initialValue(SharedContext sheet) {
			return new PivotAreaIterator[1];
		}
	};

	private boolean valid;

	private CellRange3 sourceRange;

	private int areaIndex;

	private PivotFieldBase pivotArea;

	private boolean fieldTitles;

	private int firstSelectedField;

	private int lastSelectedField;

	private int lineIndex;

	private int lineStart;

	private int lineEnd;

	private PivotField2 lineItem;

	private PivotAreaIterator(SharedContext context) {
		super(context); 
	}

	static PivotAreaIterator obtain(SharedContext context, PivotSelection state) {
		// array[0] is the head of the free list; an empty pool yields a new iterator, otherwise
		// the head is unlinked and reused.
		PivotAreaIterator[] array = (PivotAreaIterator[]) pool.get(context);
		PivotAreaIterator poolItem = array[0];
		if (poolItem == null) {
			poolItem = new PivotAreaIterator(context);
		} else {
			array[0] = poolItem.poolNext;
			poolItem.poolNext = null;
		}
		poolItem.attach(state);
		return poolItem;
	}

	void attach(PivotSelection range) {
		super.attach(range);
		sourceRange = getState().getSSRange();
	}

	void start() {
		PivotRangeImpl range = getRange();
		valid = range != null && sourceRange.getAreaCount() > 0;
		pivotArea = null;
		if (valid) {
			/*
			 * find pivot area
			 */
			for (int j = 0; pivotArea == null && j < sourceRange.getAreaCount(); j++) {
				CellArea sourceArea = sourceRange.getAreaConst(j);
				for (int i = 0; pivotArea == null && i < range.getAreaCount(); i++) {
					PivotFieldBase fields = range.getArea(i);
					// The first field area that contains a source area as a line or title area
					// becomes the pivot area, and later matches are ignored.
					if (fields.contains(sourceArea)
							&& ((fields.isLineArea(sourceArea)
									|| fields.isTitleArea(sourceArea)))) {
						pivotArea = fields;
					}
				}
			}
			/* 
			 * validate areas
			 */
			valid &= pivotArea != null;
			for (int j = 0; valid && j < sourceRange.getAreaCount(); j++) {
				CellArea sourceArea = sourceRange.getAreaConst(j);
				for (int i = 0; valid && i < range.getAreaCount(); i++) {
					PivotFieldBase fields = range.getArea(i);
					// Any other area that intersects any selected area makes the whole selection
					// invalid.
					valid &= fields == pivotArea
							|| !fields.intersects(sourceArea); 
				}
			}
			/*
			 * check title
			 */
			fieldTitles = valid && pivotArea.isTitleArea(sourceRange.getAreaConst(0));
			for (int i = 1; valid && i < sourceRange.getAreaCount(); i++) {
				// Each later area must match the first area's title status; a mix, such as titles
				// followed by lines, clears both valid and fieldTitles.
				fieldTitles &= (valid &= fieldTitles == pivotArea
						.isTitleArea(sourceRange.getAreaConst(i)));
			}
		}
		if (valid) {
			// Starts above any real index so that Math.min and Math.max give the span over all
			// selected areas; for areas covering fields 2-3 and 1-2, the span is 1 to 3.
			firstSelectedField = pivotArea.getItemCount2() + 1;
			lastSelectedField = -1;
			for (int j = 0; j < sourceRange.getAreaCount(); j++) {
				CellArea sourceArea = sourceRange.getAreaConst(j);
				/*
				 * update first and last selected field
				 */
				firstSelectedField = Math.min(firstSelectedField, pivotArea
						.getFirstFieldIndex(sourceArea));
				lastSelectedField = Math.max(lastSelectedField, pivotArea
						.getLastFieldIndex(sourceArea));
			}
			// An areaIndex of -1 makes the first next call open the first area; these values are
			// reset only when the selection is valid.
			lineIndex = -1;
			lineEnd = -1;
			lineStart = -1;
			areaIndex = -1;
		}
	}

	private boolean advanceArea() {
		areaIndex++;
		if (areaIndex >= sourceRange.getAreaCount())
			return false;
		CellArea sourceArea = sourceRange.getAreaConst(areaIndex);
		// Assumes the pivot area is an AxisFields; lines run from the area's first to its last
		// line index, inclusive.
		lineIndex = lineStart = ((AxisFields) pivotArea).getFirstLineIndex(sourceArea);
		lineEnd = ((AxisFields) pivotArea).getLastLineIndex(sourceArea);
		return true;
	}

	boolean next() {
		if (!(areaIndex >= 0 && ++lineIndex <= lineEnd) && !advanceArea())
			return false;
		lineItem = ((AxisFields) pivotArea).getLineItem(lineIndex);
		return true;
	}

	PivotFieldBase getPivotArea() {
		return pivotArea;
	}

	boolean isFieldTitles() {
		return fieldTitles;
	}

	PivotField2 getLineItem() {
		return lineItem;
	}

	int getLineItemIndex() {
		return lineIndex;
	}

	int getFieldIndex(FieldReference pivotField) {
		return pivotArea.getFieldIndex(pivotField);
	}

	int getFieldCount() {
		return pivotArea.getItemCount2();
	}

	int getDataFieldIndex() {
		return pivotArea.findItemIndex();
	}

	PivotItem3 getItem(int fieldIndex) {
		return lineItem.getItem(fieldIndex);
	}

	FieldReference getField(int fieldIndex) {
		return pivotArea.getField(fieldIndex);
	}

	short getItemType() {
		return lineItem.getRowType();
	}

	int getFirstSelectedFieldIndex() {
		return firstSelectedField;
	}

	int getLastSelectedFieldIndex() {
		return lastSelectedField;
	}

	int getMaxViewIndex() {
		return lineItem.getRowCount();
	}
}
