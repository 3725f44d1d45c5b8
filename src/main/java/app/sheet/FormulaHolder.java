/*
 * Owns a swappable formula on a sheet and tracks a change count.
 */
package app.sheet;

public interface FormulaHolder {
	ResolvableFormula getFormula();
	Sheet getSheet();
	ResolvableFormula swapFormula(ResolvableFormula newFormula);
	boolean hasChangeCount();
	void setLastChangeCount(int value);
}
