/*
 * Copyable holder of one string; newInstance gives an empty record and copy takes the text.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

class TextRecord extends CopyableBase {

	String text;
	
	
	@Override
	public ResettableCopyable newInstance(CopyContext cc) {
		return new TextRecord();
	}

	
	@Override
	public void copy(ValueComparable value, CopyContext cc) {
		// The cast fails for values that are not TextRecord.
		TextRecord copy = (TextRecord)value;
		setText(copy.text);	
	}

	void setText(String value) {
		text = value;
	}
}
