/*
 * Turns a JDBC result set, held by an SXQuery.ResultSet, into a forward-only row cursor. next
 * advances the JDBC cursor and, at the end, closes this cursor by finishing the holder. getRow
 * then decodes the current position field by field: it picks a typed JDBC getter from each
 * column's SQL type and stores either the value or a null in a CachedRow factory. The decoded row
 * is cached until the next call to next, so repeated getRow and getFieldValue calls read the
 * database once per position. JDBC errors surface as SheetException code 76 after a printed trace.
 */
package com.selnotia.data;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class ResultSetRowSource extends DstCopyable implements RowCursor
{
	/**
	 * Created once from the metadata and reused to build the row at every cursor position.
	 */
	private final CachedRow.Factory rowBuilder;
	/**
	 * Cache for the decoded current row; null means the row is not built yet for this position or
	 * the cursor is closed.
	 */
	private DataRow currentRow; 
	/**
	 * Set by close, so finish runs at most once and getRow stops decoding.
	 */
	private boolean closed;
	
	private final ResultSet resultSet;
	private final RowMetaData metaData;	
	private final com.selnotia.data.SXQuery.ResultSet source;


	/**
	 * The JDBC result set and metadata are taken from the holder once; the holder itself is kept
	 * so close can finish it.
	 */
	public ResultSetRowSource(com.selnotia.data.SXQuery.ResultSet source)
	{
		this.source = source;
		this.resultSet = source.getResultSet();		
		this.metaData = source.getMetaData();	
		rowBuilder = CachedRow.createFactory(metaData);
	}
	
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext context) 
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Any failure while advancing is printed and rethrown as SheetException; the cursor closes and
	 * returns false only at end of data.
	 */
	public boolean next() throws SheetException 
	{	
		boolean bclosed;
		try 
		{	
			// Clearing the cache first makes getRow decode the new position, and it stays cleared
			// even if advancing throws.
			currentRow = null;					
			bclosed = !resultSet.next();
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
			throw new SheetException((short) 76,e);
		}
		// Reaching the end closes automatically, so a caller that loops until false needs no close
		// call of its own.
		if (bclosed) 
		{
			close();
		}
		return !bclosed;
	}
	
	/**
	 * closed is set before finish, so a cursor whose finish threw still counts as closed and a
	 * second close does nothing.
	 */
	public void close() throws SheetException 
	{
		if (!closed) 
		{
			try 
			{				
				currentRow = null;		
				closed = true;		
				source.finish();				
			} catch (Exception e) 
			{
				throw new SheetException((short) 76,e);
			}
		}
	}
	
	/**
	 * Reports whether the last typed getter read SQL NULL, so it only works right after that
	 * getter; that is why every case below reads first and checks second.
	 */
	private boolean wasNull() throws SheetException
	{
		try 
		{
			return resultSet.wasNull();
		} catch (Exception e) 
		{
			throw new SheetException((short) 76,e);
		}
	}
	
	public RowMetaData getMetaData() 
	{
		return metaData;		
	}
	
	// the current row is built once per cursor position; read errors are rethrown unchecked
	public DataRow getRow() 
	{				
		// After close, currentRow is null and this returns null without touching the result set.
		if (!closed)
		{
			if (currentRow==null)
			{
				// Column indexes here are zero-based; each getter adds one for JDBC.
				int count = metaData.getFieldCount();
				for (int i=0; i<count; i++) 
				{
					try 
					{
						switch (metaData.getSQLFieldType(i))
						{
							// Primitive getters give 0 or false for SQL NULL, so wasNull is the
							// only way to tell a null field from a real zero or false.
							case Types.BIT:
								boolean boolValue = getBooleanValue(i);					
								if (wasNull())								
									rowBuilder.setNull(i);						
								else
									rowBuilder.setBoolean(i, boolValue);
								break;
							// TINYINT shares the short path: the value is read with getShort and
							// stored with setShort.
							case Types.TINYINT:					
							case Types.SMALLINT:					
								short shortValue = getShortValue(i);
								if (wasNull())
									rowBuilder.setNull(i);						
								else
									rowBuilder.setShort(i, shortValue);
								break;
							case Types.DECIMAL:
							case Types.NUMERIC:					
								BigDecimal bigIntValue = getDecimalValue(i);																		
								if (wasNull())
									rowBuilder.setNull(i);						
								else
									rowBuilder.setDecimal(i, bigIntValue);		
								break;
							case Types.INTEGER:					
								int intValue = getIntValue(i);					
								if (wasNull())
									rowBuilder.setNull(i);						
								else
									rowBuilder.setInt(i, intValue);	
								break;
							case Types.FLOAT:
							case Types.DOUBLE:
								double doubleValue = getDoubleValue(i); 					
								if (wasNull())
									rowBuilder.setNull(i);						
								else
									rowBuilder.setDouble(i, doubleValue);
								break;
							case Types.BIGINT:
								long longValue = getLongValue(i);
								if (wasNull())
									rowBuilder.setNull(i);						
								else
									rowBuilder.setLong(i, longValue);
								break;
							case Types.REAL:
								float floatValue = getFloatValue(i);
								if (wasNull())
									rowBuilder.setNull(i);						
								else
									rowBuilder.setFloat(i, floatValue);
								break;
							// Object getters return null for SQL NULL, so these cases test both
							// the reference and wasNull.
							case Types.DATE:															
								Date dateValue = getDateValue(i);
								if (dateValue == null || (wasNull()))
									rowBuilder.setNull(i);						
								else
									rowBuilder.setDate(i, dateValue);
								break;
							case Types.TIME:					
								Time timeValue = getTimeValue(i);													
								if (timeValue == null || (wasNull()))
									rowBuilder.setNull(i);						
								else
									rowBuilder.setTime(i, timeValue);
								break;				
							case Types.TIMESTAMP:										
								Timestamp datetimeValue = getTimestampValue(i);											
								if (datetimeValue == null || (wasNull()))						
									rowBuilder.setNull(i);						
								else
									rowBuilder.setTimestamp(i, datetimeValue);
								break;							
							// getObjectString turns a null object into an empty string, but
							// wasNull still reports true, so the field is stored as null rather
							// than as an empty string.
							case Types.LONGVARCHAR:
								String objValue = getObjectString(i);
								if (objValue == null || (wasNull()))
									rowBuilder.setNull(i);						
								else
									rowBuilder.setString(i, objValue);
								break;					
							case Types.VARCHAR:
							case Types.CHAR:						
							// Any type not listed, including CHAR and VARCHAR, is read as a
							// string.
							default:
								String strValue = getStringValue(i);
								if (strValue == null || (wasNull()))
									rowBuilder.setNull(i);						
								else
									rowBuilder.setString(i, strValue);
								break;
						}
					} catch (SheetException e) 
					{
						// The SheetException is wrapped in an unchecked exception because getRow
						// declares no checked exceptions.
						throw new IllegalStateException(e);

					}
				}
				// A field whose read threw stops decoding, so no row is built from partial or
				// earlier values.
				currentRow = rowBuilder.getRow();
			}
		}  
		return currentRow;
	}
	
	/**
	 * Each typed getter below follows one pattern: a single JDBC call at column plus one, and on
	 * failure a printed trace through dumpDebugInfo followed by SheetException code 76.
	 */
	private String getStringValue(int column) throws SheetException 
	{
		try 
		{
			return resultSet.getString(column+1);
		} 
		catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);		
			else
				throw new AssertionError();
		}		
	}
	private boolean getBooleanValue(int column) throws SheetException 
	{
		try 
		{
			return resultSet.getBoolean(column+1);
		} 
		catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);				
			else
				throw new AssertionError();	
		}		
	}

	private short getShortValue(int column) throws SheetException 
	{
		try 
		{
			return resultSet.getShort(column+1);
		} 
		catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);				
			else
				throw new AssertionError();		
		}		
	}

	private int getIntValue(int column) throws SheetException 
	{		
		try 
		{
			return resultSet.getInt(column+1);
		} 
		catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		
	}

	private long getLongValue(int column ) throws SheetException 
	{
		try 
		{
			return resultSet.getLong(column+1);
		} catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		

	}
	private BigDecimal getDecimalValue(int column) throws SheetException 
	{
		try 
		{
			return resultSet.getBigDecimal(column+1);
		} catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		
	}
	private float getFloatValue(int column) throws SheetException 
	{
		try 
		{
			return resultSet.getFloat(column+1);
		} 
		catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);				
			else
				throw new AssertionError();		
		}		
	}

	private double getDoubleValue(int column) throws SheetException {	
		try 
		{
			return resultSet.getDouble(column+1);
		} catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		
	}	

	/**
	 * The time, date and timestamp getters are protected, so a subclass can override how these
	 * columns are read.
	 */
	protected Time getTimeValue(int column) throws SheetException {
		try 
		{
			return resultSet.getTime(column+1);
		} catch (Exception e) {
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		
	}
	protected Date getDateValue(int column) throws SheetException {
		try 
		{
			return resultSet.getDate(column+1);
		} 
		catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		

	}
	protected Timestamp getTimestampValue(int column) throws SheetException {
		try 
		{
			return resultSet.getTimestamp(column+1);
		} catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}		
	}
	/**
	 * Reads the value through getObject and toString, so any JDBC object type becomes text.
	 */
	private String getObjectString(int column) throws SheetException {
		try 
		{
			Object value = resultSet.getObject(column+1);
			if (value == null)
				return "";
			return value.toString();
		} catch (Exception e) 
		{
			String msg = "SQL error.";
			if (dumpDebugInfo(e, msg))
				throw new SheetException((short) 76,e);						
			else
				throw new AssertionError();		
		}			
	}
	/**
	 * Builds the current row if needed; returns null once the cursor is closed, because getRow
	 * then yields null.
	 */
	public CacheValue getFieldValue(int column) throws  SheetException  {
		DataRow row = getRow();			
		return (row==null)?null:row.getFieldValue(column);
	}	


	/**
	 * Prints the stack trace and returns true, which every getter takes as the signal to throw
	 * SheetException.
	 */
	public static boolean dumpDebugInfo(Throwable e, String msg)
	{
		e.printStackTrace();
		return true;//here we return true or false to control when to throw exceptions.
	}

}
