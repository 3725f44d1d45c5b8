/*
 * Holds a pivot cache item for a cell error as an int code, optionally converted from an external
 * code on construction. It copies itself, compares with other items, and renders as the error
 * token or as a cell error value.
 */
package pivot;

import app.sheet.SheetCell;

import sheet.core.CellValue;
import sheet.core.Copyable;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/** Domain object for error values */
public class ErrorValue extends CacheItem {
	private final int errorCode;

	/**
	 * When convertExternalCode is true, the code passes through SheetCell.cvtFromExcelError first.
	 */
	ErrorValue (int errCode , boolean convertExternalCode){
		this.errorCode =
			convertExternalCode
				? SheetCell.cvtFromExcelError((short) errCode)
					: errCode;
	}

	public Copyable sharedNewInstance (CopyContext cc){
		// The copy passes false because errorCode is already converted.
		return new ErrorValue(errorCode, false);
	}

	protected Object getKey(){
		return new Integer(this.errorCode);
	}

	public int compare (ValueComparable src) {
		if (src instanceof ErrorValue) {
			ErrorValue other = (ErrorValue) src;
			// Other item types order by type alone: -1 against a PackedDateValue, 1 against
			// anything else.
			return this.errorCode - other.errorCode;
		} else
			return src instanceof PackedDateValue ? -1 : 1;
	}

	protected MutableText getValueAsCharBuffer(SharedContext ctx){
		MutableText text = new MutableText();
		text.init(CellValue.getValueErrorToken((short) this.errorCode, ctx));
		return text;
	}

	protected int getErrorCode (){
		return errorCode;
	}

	protected void getValueInValue(CellValue cell){
		cell.setError(errorCode);
	}

	protected int getSortingPriority(){
		return 4;
	}

	protected int compare(SharedContext ctx, CacheItem item, boolean a1, boolean a2) {
		ErrorValue other = (ErrorValue) item;
		// Orders by code with the lower code as the greater: codes 3 and 7 give 1, 7 and 3 give
		// -1.
		return
			this.errorCode != other.errorCode
				? this.errorCode <= other.errorCode
					? 1
					: -1
				: 0;
	}
}
