/*
 * Builds the row pipeline for one JDBC query. The constructor derives RowMetaData from the result
 * set, wraps the statement and result set in the inner ResultSet holder, and feeds that holder to
 * a ResultSetRowSource, itself wrapped in a ListenableRowSource. Callers register RowListener
 * objects, then iterate pulls every row, so each listener sees each row followed by one end event.
 * Reaching the end also closes the result set and its statement. The public constructor builds the
 * metadata before setIsOracle can be called on the instance, so that path reads the Oracle flag at
 * its default of false.
 */
package com.selnotia.data;

import sheet.core.CopyContext;
import sheet.core.SheetException;
import sheet.core.StringList;
import sheet.core.ValueComparable;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SXQuery
{	 
	boolean oracle;
	RowMetaData metaData;
	/**
	 * Set only by the public constructor; the package-private constructor leaves it null.
	 */
	ListenableRowSource rowSource;	

	
	
	SXQuery()
	{		
	
	}

	
	/**
	 * If building the cursor fails, the SQLException is rethrown unchecked, so no instance is left
	 * with a null rowSource.
	 */
	public SXQuery(Statement stmt, java.sql.ResultSet rs) 
	{
		try
		{
			// createRowSource also assigns the metaData field as a side effect.
			rowSource = new ListenableRowSource(createRowSource(stmt, rs));
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public void addRowListener(RowListener listener)
	{
		rowSource.addListener(listener);
	}
	
	public void sharedCopy(ValueComparable src, CopyContext context) 
	{
		SXQuery s = (SXQuery) src;		
		rowSource.copy(s.rowSource, context);
	}	
	
	/**
	 * Loops until next returns false; the end event fires and the result set is finished on that
	 * last call.
	 */
	public void iterate() throws SQLException, SheetException
	{
		while(rowSource.next());
	}
	
	/**
	 * Any Exception from iterating is printed and swallowed, while errors such as the
	 * AssertionError raised for a failing listener still propagate.
	 */
	public void refresh()
	{
		try
		{
			iterate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public RowMetaData getMetaData() throws Exception
	{
		return metaData;
	}
	
	
	private RowCursor createRowSource(final Statement stmt, final java.sql.ResultSet rs) throws SQLException
	{
		// The assignment inside the argument sets the metaData field before the holder and the
		// cursor are created.
		return new ResultSetRowSource(
         new ResultSet(stmt, rs, metaData= createMetaData(rs.getMetaData()))
         );		
	}
	
	private RowMetaData createMetaData(ResultSetMetaData jmetaData) throws SQLException 
	{
		// With null metadata or zero columns, colsInfo stays null and the resulting RowMetaData
		// reports zero fields.
		ColumnInfo [] colsInfo=null;
		int count,i; 
		StringList tables=new StringList();
		tables.setAllowDuplicates(false);//tables to store a set of table names
		count=0;
		if(jmetaData!=null) count = jmetaData.getColumnCount();
		if (count > 0) 
		{
			StringList cols=new StringList();
			cols.setAllowDuplicates(true);//cols to store an array(unordered list) of all column names
			StringList colNames=new StringList();
			colNames.setAllowDuplicates(true);
			if(jmetaData!=null)
			{
				colsInfo=new ColumnInfo[count];
				for(i=0;i<count;i++)
				{
					// The first pass records every raw column name, so the second pass can tell
					// which names occur more than once.
					cols.add(jmetaData.getColumnName(i+1));
				}
				for(i=0;i<count;i++)
				{
					int sqltype,precision,scale;
					String colname=jmetaData.getColumnName(i+1);
					// An empty name falls back to the zero-based position, so an unnamed third
					// column becomes 2.
					if(colname==null || colname.length()==0)
						colname=String.valueOf(i);
					String tabname=jmetaData.getTableName(i+1);
					if(tabname!=null&&tabname.length()>0)
						tables.add(tabname);
					StringBuffer sb=new StringBuffer(colname);
					String curColName=colname;
					// A name shared by several columns is prefixed with its table: ID from tables
					// A and B becomes A.ID and B.ID.
					if (cols.count(curColName) > 1) 
					{				
						if (tabname != null && tabname.length()>0)
						{						
							sb.insert(0,'.');
							sb.insert(0,tabname);
							colname=sb.toString();
						}
					}
					// Remaining duplicates get the count of earlier equal names appended: three ID
					// columns without a table become ID, ID1 and ID2.
					int dupc=colNames.count(colname);//check duplicates
					colNames.add(colname);
					if (dupc > 0) 
					{
						sb.append(String.valueOf(dupc));
						colname=sb.toString();
					}
					sqltype = jmetaData.getColumnType(i+1);
					precision=jmetaData.getPrecision(i+1);
					scale=jmetaData.getScale(i+1);				
					// Oracle number sqltype can be both int or float
					if (isOracle() && (sqltype == Types.DECIMAL || sqltype == Types.NUMERIC))
					{						
						// Zero precision or a scale of -127 switches the column to DOUBLE;
						// otherwise a negative scale becomes 0. Precision is then raised to the
						// scale if smaller, so precision 2 with scale 5 gives precision 5.
						if ((precision == 0) || (scale == -127))
							sqltype = Types.DOUBLE;
						else if (scale < 0)
							scale = 0;
						if (scale > precision)
							precision = scale;
					}
					//Oracle datetime type is treated as Types.DATE, need to treat as Types.TIMESTAMP
					if (isOracle() && (sqltype == Types.DATE || sqltype == Types.TIME))				
						sqltype = Types.TIMESTAMP;												
					colsInfo[i] = new ColumnInfo(
							colname,// friendly name + conflict name
							tabname, // Table Name
							jmetaData.getColumnName(i+1), // Fieldname
							jmetaData.getColumnLabel(i+1), // Friendly name
							jmetaData.getSchemaName(i+1), // Schema name
							jmetaData.getCatalogName(i+1), // Catalog name
							sqltype,
							jmetaData.getColumnDisplaySize(i+1),
							precision,
							scale,
							-1);
				}
			}
		}		
		return new RowMetaData(colsInfo);
	}

	public void setIsOracle(boolean oracle) 
	{
		this.oracle = oracle;		
	}


	public boolean isOracle() 
	{
		return oracle;
	}

	/**
	 * Keeps the statement and result set together so they can be closed as a pair once reading
	 * ends; metaData is fixed at construction.
	 */
	public class ResultSet 
	{
		private Statement statement;    
		private java.sql.ResultSet resultSet;    
		private final RowMetaData metaData;


		public RowMetaData getMetaData() 
		{
			return metaData;
		}
		public java.sql.ResultSet getResultSet() 
		{
			return resultSet;
		}  
		public Statement getStatement() 
		{        
			return statement;
		}  
		/**
		 * Closes the result set before its statement, then clears both, so a call after a
		 * successful finish does nothing.
		 */
		public void finish() throws SQLException, SheetException 
		{				
			if (resultSet != null)
				resultSet.close();			
			if (statement!=null) 
				statement.close();  
			resultSet = null;
			statement = null;
		}
		public ResultSet(Statement statement, java.sql.ResultSet resultSet, RowMetaData metaData) 
		{            
			this.statement = statement;
			this.resultSet = resultSet;
			this.metaData = metaData;
		}        
	}   

}
