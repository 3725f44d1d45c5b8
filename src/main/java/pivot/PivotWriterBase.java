package pivot;

import app.sheet.BiffWorkbookWriter;
import app.sheet.RecordWriter;

/**
 * Base of the writers that put pivot records into a BIFF8 workbook stream: it keeps the workbook
 * writer the records go to and writes the rule a record shares with its filters.
 */
public class PivotWriterBase extends PivotViewRecord
{
	protected PivotWriterBase(BiffWorkbookWriter workbookWriter)
	{
		// The workbook writer goes to PivotViewRecord, and writer() reads it back through
		// getOutput.
		super(workbookWriter);
	}

	/**
	 * The record sink: the workbook writer given at construction.
	 */
	protected RecordWriter writer()
	{
		return getOutput();
	}

	/**
	 * Writes the rule record, and its filter records, that select the cells a format or other
	 * setting applies to.
	 */
	protected void writeSharedData(PivotRule rule) throws Exception
	{
		// The shared data is written as the view record of the rule.
		writeView(rule);
	}
}
