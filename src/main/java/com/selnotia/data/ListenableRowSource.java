/*
 * Wraps another row cursor and notifies registered RowListener objects as rows are pulled through
 * next. Each successful next fires a row event with the wrapped cursor as the row, and the first
 * failed next fires a single end event. A null source is replaced by an empty cursor, so the
 * delegating methods never call through null. setSource re-arms the end event, so a new source
 * gets its own end notification. Metadata, field values and close go straight to the wrapped
 * cursor.
 */
package com.selnotia.data;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.sql.SQLException;

public class ListenableRowSource extends DstCopyable implements RowCursor
{
	private final RowEventSource listeners = new RowEventSource(this);
	private boolean active;
	private RowCursor source;
	
	protected ListenableRowSource(ListenableRowSource src, CopyContext context)
	{
		super(src, context);
	}
	
	public ListenableRowSource(RowCursor source)
	{
		setSource(source);
	}


	public void setSource(RowCursor source)
	{
		this.source = (source==null)?new EmptyRowSource(null) : source;
		active = true;
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		return new ListenableRowSource(this, context);
	}
	
	@Override
	public void sharedCopy(ValueComparable aSrc, CopyContext context)
	{
		ListenableRowSource s = (ListenableRowSource) aSrc;		
		this.active = s.active;
		super.sharedCopy(aSrc, context);
		this.source = (RowCursor) ObjectCopier.getDstCopy(s.source, context);
	}	
	
	
	
	


	public void addListener(RowListener listener)
	{
		listeners.addListener(listener);
	}
	
	public void close() throws SheetException, SQLException
	{
		source.close();
	}

	// the end event is fired only once
	private void fireEndIfActive() throws SheetException
	{
		if (active)
		{
			listeners.fireEndEvent();
			active = false;
		}
	}
	
	/**
	 * If a listener throws, the trace is printed and the end event is fired once, with its own
	 * errors ignored. An AssertionError is then thrown in place of the original exception.
	 */
	public boolean next() throws SheetException, SQLException
	{
		boolean hasRow = fetchNext();
		if (hasRow)
		{		
			try
			{
				listeners.fireRowEvent(getRow());		
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				try
				{
					fireEndIfActive();
				}
				catch (Throwable t2)
				{
				}
				throw new AssertionError();				
			}
		}
		else
		{
			fireEndIfActive();
		}
		return hasRow;
	}

	protected boolean fetchNext() throws SheetException, SQLException
	{
		return source.next();
	}

	public RowMetaData getMetaData()
	{
		return source.getMetaData();	
	}

	public DataRow getRow()
	{
		// The wrapped cursor itself serves as the row, so listeners read its current field values
		// through the same reference.
		return source;
	}
	
	public CacheValue getFieldValue(int index) throws  SheetException  
	{
		return source.getFieldValue(index);	
	}
}
