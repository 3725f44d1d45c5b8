/*
 * Holds the column descriptions of a row source as a ColumnInfo array and answers field count,
 * name and SQL type by zero-based index. A null array counts as zero fields, while the name and
 * type lookups index the array directly with no range check.
 */
package com.selnotia.data;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class RowMetaData extends DstCopyable 
{	
	ColumnInfo[] columns;
	
	protected RowMetaData(RowMetaData src, CopyContext context)	
	{
		super(src, context);
	}

	public RowMetaData( ColumnInfo[] columns)
	{
		this.columns = columns;
	}

	protected RowMetaData()
	{
		this(null);
	}


	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		return new RowMetaData(this, context);
	}
	
	@Override
	public void sharedCopy(ValueComparable aSrc, CopyContext context)
	{
		RowMetaData s = (RowMetaData) aSrc;		
		// The source's column array is cloned through the copy context before the superclass copy
		// runs.
		columns=(ColumnInfo[]) ObjectCopier.clone(s.columns, context);	
		super.sharedCopy(aSrc, context);
	}
	
	

	
	public int getFieldCount()
	{	
		return (columns == null)?0:columns.length;
	}
	
	public String getFieldName(int index)
	{
		return columns[index].getName();
	}
	
	public int getSQLFieldType(int index)
	{
		return columns[index].getSQLType();
	}
}
