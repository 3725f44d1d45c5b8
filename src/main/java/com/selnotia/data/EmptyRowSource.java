/*
 * Row cursor with no rows: next always returns false, getRow returns null, and close does nothing.
 * It reports only the metadata passed to its constructor, which may be null. Both copy methods
 * throw UnsupportedOperationException.
 */
package com.selnotia.data;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.sql.SQLException;

public class EmptyRowSource extends DstCopyable implements RowCursor
{
	private final RowMetaData metaData;

	public EmptyRowSource(RowMetaData metaData)
	{
		this.metaData = metaData;
	}
	
	public void close() 
	{
	
	}
	
	public boolean next() throws SheetException, SQLException
	{
		return false;
	}

	@Override
	public void sharedCopy(ValueComparable aSrc, CopyContext context)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		throw new UnsupportedOperationException();
	}
	
	
	
	public RowMetaData getMetaData()
	{
		return metaData;	
	}

	public DataRow getRow()
	{
		return null;
	}

	/**
	 * Returns a new value from CacheValue.createCacheValue for any index, with no range check.
	 */
	public CacheValue getFieldValue(int index)  throws  SheetException  
	{
		return CacheValue.createCacheValue();
	}
}
