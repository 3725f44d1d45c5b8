/*
 * Holds a pivot cache item for a double value, tracking whether it is whole. It copies itself,
 * sorts ahead of error items, and renders as formatted number text or a cell number.
 */
package pivot;

import numerics.MathUtil;

import sheet.core.CellValue;
import sheet.core.Copyable;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

/** Domain object for number values */
public class NumberItem extends CacheItem {
	private double value;
	private int integerFlag;

	NumberItem(double value){
		this.value = value;
		// Set to 1 for whole values: 3.0 leaves remainder 0 and gives 1, while 2.5 leaves 0.5 and
		// NaN leaves NaN, both giving 0.
		this.integerFlag = Math.IEEEremainder(value, 1.0) != 0.0 ? 0 : 1;
	}

	public Copyable sharedNewInstance (CopyContext cc){
		return new NumberItem(value);
	}

	public void sharedCopy (ValueComparable src, CopyContext cc){
		NumberItem other = (NumberItem) src;
		this.value = other.value;
		this.integerFlag = other.integerFlag;
		// Own fields are set before the base class copies its part.
		super.sharedCopy(src, cc);
	}

	protected Object getKey(){
		return new Double(value);
	}

	public int compare (ValueComparable src) {
		if (src instanceof NumberItem) {
			NumberItem other = (NumberItem) src;
			// Any item that is not a NumberItem gives -1.
			return Double.compare(this.value, other.value);
		} else
			return -1;
	}

	protected boolean isNumeric(){
		return true;
	}

	protected double getNumericValue() {
		return this.value;
	}

	protected MutableText getValueAsCharBuffer(SharedContext ctx){
		MutableText text = new MutableText();
		appendNumber (ctx, text, this.value);
		return text;
	}

	protected void getValueInValue(CellValue cell){
		cell.setValue(this.value);
	}

	protected int getSortingPriority(){
		// Lower than the 4 of ErrorValue.
		return 1;
	}

	protected int compare(SharedContext ctx, CacheItem item, boolean a1, boolean a2) {
		return MathUtil.compare(this.value, ((NumberItem) item).value);
	}

	protected void setNumericValue(double d) {
		this.value = d;
		this.integerFlag = Math.IEEEremainder(this.value, 1.0) != 0.0 ? 0 : 1;
	}
}
