package app.sheet;

import sheet.core.SheetException;

/**
 * The three ranges of a filter: database, criteria and extract. Each one has a setter resolved
 * relative to a sheet and a separate Local setter. getCountLastRowsSelected reports a result of
 * the last filter.
 */
public interface FilterRangeSettings 
{
	/**
	 * Extract the filter range to the extract range.
	 */
	public void extract() throws SheetException;

	/**
	 * Get the number of rows last selected.
	 */
	public int getCountLastRowsSelected();

	/**
	 * Get the range used for the criteria.
	 */
	public String getCriteriaRange();

	/**
	 * Get the range used for filtering.
	 */
	public String getDatabaseRange();

	/**
	 * Get the range used for extraction the filtered cells to.
	 */
	public String getExtractRange();

	/**
	 * Set the criteria range.
	 */
	public void setCriteria(WorkSheet relativeToSheet, String name) throws SheetException;
	
	/**
	 * Set the criteria range locally.
	 */
	public void setCriteriaLocal(WorkSheet relativeToSheet, String name) throws SheetException;

	/**
	 * Set the filter range.
	 */
	public void setDatabase(WorkSheet relativeToSheet, String name) throws SheetException;

	/**
	 * Set the filter range locally.
	 */
	public void setDatabaseLocal(WorkSheet relativeToSheet, String name) throws SheetException;

	/**
	 * Set the extract range.
	 */
	public void setExtract(WorkSheet relativeToSheet, String name) throws SheetException;

	/**
	 * Set the extract range locally.
	 */
	public void setExtractLocal(WorkSheet relativeToSheet, String name) throws SheetException;

}
