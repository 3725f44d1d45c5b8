/*
 * Read-only view of one row: its column metadata, a row object, and field values by zero-based
 * index.
 */
package com.selnotia.data;

import sheet.core.DeepCopyable;
import sheet.core.SheetException;

public interface DataRow extends DeepCopyable 
{
	RowMetaData getMetaData();
	
	DataRow getRow();
	
	
	CacheValue getFieldValue(int index) throws  SheetException  ;
}
