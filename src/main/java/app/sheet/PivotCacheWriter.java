/*
 * Base for writers that store a workbook's pivot data. write validates the pivot group first, and
 * create supplies the concrete writer.
 */
package app.sheet;

import data.streams.SeekableOutput;
import data.streams.StorageMarker;
import sheet.core.CopyableBase;

abstract class PivotCacheWriter extends CopyableBase implements StorageMarker
{
	Workbook pivot;

	WriteOptions options;

	public PivotCacheWriter(Workbook pivot, WriteOptions options)
	{
		this.pivot = pivot;
		this.options = options;
	}

	private void validatePivot() throws Exception
	{
		// Validation runs only when the book has a pivot group; otherwise write goes straight on.
		if (pivot.hasPivotGroup())
		{
			pivot.getPivotGroupImpl().validate();
		}
	}

	public boolean write() throws Exception
	{
		// make sure the pivots are validated
		validatePivot();

		boolean bOk = false;

		return bOk;
	}

	public abstract void close() throws Exception;

	/**
	 * Always builds a WorkbookWriter regardless of options.
	 */
	static PivotCacheWriter create(Workbook pivot, SeekableOutput location, WriteOptions options) throws Exception
	{
		return new WorkbookWriter(pivot, location, options);
	}

}
