package formula;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/** A reference to a sheet in another workbook. */
public class ExternalSheetRef extends HitResult {
	SupBook workbook;
	short firstSheet,lastSheet;

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		// Only an empty instance is made here; copy fills in its fields.
		return new ExternalSheetRef();
	}

	/** Compare this ExternalSheetRef to an existing instance of a ExternalSheetRef.
		* @param p2 an existing instance of a ExternalSheetRef.
		* @return 0 if the two objects are equal, non-zero if they are not. */
	@Override
	public int compare(ValueComparable p2) {
		ExternalSheetRef p = (ExternalSheetRef)p2;
		// The workbook is compared by identity, not by content.
		if (workbook == p.workbook && firstSheet == p.firstSheet && lastSheet == p.lastSheet)
			return 0;	// equal
		return 1;	// not equal
	}

	/** Copy all contents from an existing instance of a ExternalSheetRef to this one. Assume
		* the destination is of the correct ValueComparable subclass.
		* @param p2 an existing instance of a ExternalSheetRef. */
	@Override
	public void copy(ValueComparable p2, CopyContext context) {
		ExternalSheetRef p = (ExternalSheetRef)p2;
		workbook = p.workbook;
		firstSheet = p.firstSheet;
		lastSheet = p.lastSheet;
	}

	public void checkHit() {
		// Throws if workbook is null, which is what the no-argument constructor leaves.
		setHit(workbook.isHit(firstSheet, lastSheet));
	}

	/** Set the flag for all index references in this ResettableCopyable, if the object references an object with
		* an index that is saved in the file and reloaded from it. */
	@Override
	public void setUsedIndexFlag() {
		super.setUsedIndexFlag();
		// A nonnegative firstSheet marks the referenced sheets; the last one is marked separately
		// only when the range spans more than one sheet.
		if (firstSheet >= 0) {
			workbook.getSupSheet(firstSheet).setUsedIndexFlag();
			if (lastSheet > firstSheet)
				workbook.getSupSheet(lastSheet).setUsedIndexFlag();
		} else if (firstSheet == -2)
			workbook.setUsedIndexFlag();
		else
			workbook.engine.needsSelfRef=true;
	}

	ExternalSheetRef() {}
	ExternalSheetRef(SupBook book, int firstSheet, int lastSheet) {
		this.workbook = book;
		// Both indices are cut to 16 bits, so a value above 32767 wraps to a negative number.
		this.firstSheet = (short)firstSheet;
		this.lastSheet = (short)lastSheet;
	}

}
