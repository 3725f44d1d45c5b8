/*
 * Defines a cache field that is generated, read-only, virtual, unsortable and fixed, and that
 * carries only a reference to an MB.Field; it reports no items, so every row, column, index and
 * sorted lookup returns null and both counts are zero.
 */
package pivot;

import sheet.core.CopyContext;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class FieldPivotSetting extends CacheField {

	private MB.Field field;

	protected FieldPivotSetting(FieldPivotSetting src, CopyContext copy) {
		super(src, copy);
	}

	protected FieldPivotSetting(SheetCache cache) {
		super(cache);
		setGenerated(true);
		setReadOnly(true);
		setVirtual(true);
		setSortable(false);
		setFixed(true);
	}

	public ResettableCopyable sharedNewInstance(CopyContext copy) {
		return new FieldPivotSetting(this, copy);
	}

	public void sharedCopy(ValueComparable _src, CopyContext copy) {
		FieldPivotSetting src = (FieldPivotSetting) _src;
		super.sharedCopy(_src, copy);
		// The base state is copied first, then field is mapped through the copy context to its
		// destination counterpart.
		this.field = (MB.Field) ObjectCopier.getDstCopy(src.field, copy);
	}

	protected MB.Field getField() {
		return field;
	}

	protected void setField(MB.Field field) {
		this.field = field;
	}

	protected CacheItem getRowItem(int row) {
		return null;
	}

	protected CacheItem getColumnItem(int col) {
		return null;
	}

	public int getItemCount() {
		return 0;
	}

	protected CacheItem getItemAt(int index) {
		return null;
	}

	protected CacheItem getSortedItem(int index) {
		return null;
	}

	protected int getSortedItemCount() {
		return 0;
	}
}
