package app.sheet;

/**
 * Writes formulas in BIFF form: startSheet and the prepare calls come before the write calls, and
 * prepareFormula returns a size.
 */
public interface FormulaSerializer {
	void startSheet( Sheet sheet);
	void prepareAllTablesForWrite();
	int prepareFormula( ResolvableFormula formula, int row, int col, int codeStart, int codeLen);
	void writeFormulas( BiffWorkbookWriter ww) throws Exception;
	void writeSupBooks( BiffWorkbookWriter ww) throws Exception;
	void writeExternSheets( Sheet sheet, BiffWorkbookWriter ww) throws Exception;
	int getExternSheetIndex( Sheet sheet);
	byte[] getPostfix();
	int getPostfixSize();
	boolean hadUnsupportedFeature();
	int getTotalSize();
	void writeConsolidationRange( BiffWorkbookWriter ww, ConsolidationRange cache) throws Exception;
	/**
	 * The extern sheet table that 3-D references index once the tables are prepared for writing:
	 * for each entry the first and last sheet of this book, or -1 twice for another book's.
	 */
	int[][] getExternSheetTable();
}
