package com.selnotia.data;

/**
 * Description of one column of a query result: its unique name in the result, where it comes from
 * and its SQL type.
 */
public class ColumnInfo implements Cloneable
{
	private final String name;
	private final String tableName;
	private final String fieldName;
	private final String label;
	private final String schemaName;
	private final String catalogName;
	private final int sqlType;
	private final int displaySize;
	private final int precision;
	private final int scale;
	/**
	 * Kept as passed in; no method shown here reads it.
	 */
	private final int index;

	/**
	 * Every argument is kept exactly as given, with no checks. The name is unique within a result
	 * only if the caller makes it so.
	 */
	public ColumnInfo(String name, String tableName, String fieldName, String label, String schemaName,
		String catalogName, int sqlType, int displaySize, int precision, int scale, int index)
	{
		this.name = name;
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.label = label;
		this.schemaName = schemaName;
		this.catalogName = catalogName;
		this.sqlType = sqlType;
		this.displaySize = displaySize;
		this.precision = precision;
		this.scale = scale;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getSQLType()
	{
		return sqlType;
	}
}
