/*
 * Typed ObjectArray2 of IntPair: addEntry wraps two ints in an IntPair, and getEntry casts back
 * from the inherited elements array.
 */
package app.sheet;

import sheet.core.ObjectArray2;
import sheet.core.SheetException;

class IndexPairArray extends ObjectArray2 {

	IndexPairArray() {
		super( IntPair.class);
	}
 
	void addEntry( int index0, int index1) throws SheetException {
		add( new IntPair( index0, index1));
	}
 
	IntPair getEntry( int index) {
		return (IntPair) elements[index];
	}
}
