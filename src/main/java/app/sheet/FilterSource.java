package app.sheet;

import app.filter.FilterInfo;
import sheet.core.CellValue;
import sheet.core.SheetException;

/**
 * A filter over a database range: it describes a filter run and extracts the records that pass.
 */
public interface FilterSource {

	/**
	 * Runs the filter the info describes.
	 */
	void extract(FilterInfo filterinfo) throws SheetException;

	/**
	 * The filter over the database, criteria and extract regions.
	 *
	 * @param function       the filter serves a database function
	 * @param uniqueRecords  only unique records pass
	 */
	FilterInfo getFilterInfo(boolean function, boolean uniqueRecords);

	/**
	 * The filter that compares one column of the database with the given values.
	 */
	FilterInfo getFilterInfo(CellValue value1, CellValue value2, int column, boolean join);
}
