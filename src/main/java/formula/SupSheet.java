package formula;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/** A sheet of a supporting book, known by its name. */
public class SupSheet extends HitResult {
	FormulaEngine engine;
	String sheetName;

	SupSheet(FormulaEngine engine, String sheetName) {
		this.engine = engine;
		this.sheetName = sheetName;
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		// The new sheet has no name until copy fills it in. It keeps this sheet's engine.
		return new SupSheet(engine, null);
	}

	/** Sheets are equal when their names are, ignoring case. */
	@Override
	public int compare(ValueComparable other) {
		SupSheet s = (SupSheet) other;
		// 0 means equal and 1 means not equal; there is no ordering. Null names are equal only to
		// each other.
		if (sheetName == null)
			return s.sheetName == null ? 0 : 1;
		return s.sheetName != null && sheetName.equalsIgnoreCase(s.sheetName) ? 0 : 1;
	}

	@Override
	public void copy(ValueComparable other, CopyContext context) {
		sheetName = ((SupSheet) other).sheetName;
	}
}
