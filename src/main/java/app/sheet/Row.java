package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;

/**
 * The cells of one sheet row: the CellArray a sheet keeps for each row it holds.
 */
public class Row extends CellArray {

	public Row(Sheet sheet) {
		super(sheet);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		// The new row is bound to the sheet mapped for this copy context, not to the source row's
		// sheet.
		return new Row((Sheet) this._copyImpl.getDstCopy(ctx));
	}

	/**
	 * The rows of a sheet, indexed by row number.
	 */
	public static class Array extends CellArray.Array {

		@Override
		public ResettableCopyable newInstance(CopyContext ctx) {
			// Starts empty; the copy fills in the rows.
			return new Array();
		}

		@Override
		public Row get(int index) {
			// The cast holds as long as only Row objects are stored in this array.
			return (Row) super.get(index);
		}
	}
}
