/*
 * Keeps one row of field values in memory, built by a Factory whose setters fill one array slot
 * per field index. Factory.getRow hands out a CachedRow over a copy of that array, so the Factory
 * can be reused for the next row without changing rows already handed out. Rows are copied through
 * the copy constructor or sharedCopy, which duplicate or overwrite the value array while sharing
 * the metadata.
 */
package com.selnotia.data;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A row whose field values are held in memory.
 */
public class CachedRow extends DstCopyable implements DataRow
{
	private final RowMetaData metaData;
	private final CacheValue[] values;

	protected CachedRow(CachedRow src, CopyContext context)
	{
		super(src, context);
		metaData = src.metaData;
		// Cloning lets this copy take new values in sharedCopy without touching the source's
		// array; the CacheValue objects themselves are still shared.
		values = src.values.clone();
	}

	CachedRow(RowMetaData metaData, CacheValue[] values)
	{
		this.metaData = metaData;
		// The array is kept as given, not copied; Factory.getRow always passes a fresh clone.
		this.values = values;
	}

	public static Factory createFactory(RowMetaData metaData)
	{
		return new Factory(metaData);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		return new CachedRow(this, context);
	}

	@Override
	public void sharedCopy(ValueComparable aSrc, CopyContext context)
	{
		CachedRow s = (CachedRow) aSrc;
		// Copies as many values as this row holds, so the source must hold at least that many;
		// both rows then share the same CacheValue objects.
		System.arraycopy(s.values, 0, values, 0, values.length);
		super.sharedCopy(aSrc, context);
	}

	public RowMetaData getMetaData()
	{
		return metaData;
	}

	public DataRow getRow()
	{
		return this;
	}

	public CacheValue getFieldValue(int index)
	{
		return values[index];
	}

	/**
	 * Collects the field values of one row; getRow hands out a row holding the values set so far.
	 */
	public static class Factory
	{
		private final RowMetaData metaData;
		private final CacheValue[] values;

		Factory(RowMetaData metaData)
		{
			this.metaData = metaData;
			// With null metadata the factory holds no fields, and every index falls outside the
			// array.
			values = new CacheValue[metaData == null ? 0 : metaData.getFieldCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = CacheValue.createCacheValue();
		}

		public void setNull(int index)
		{
			// Puts back the same no-argument value that each slot starts with.
			values[index] = CacheValue.createCacheValue();
		}

		public void setBoolean(int index, boolean value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setShort(int index, short value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setInt(int index, int value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setLong(int index, long value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setFloat(int index, float value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setDouble(int index, double value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setDecimal(int index, BigDecimal value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setString(int index, String value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setDate(int index, Date value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setTime(int index, Time value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public void setTimestamp(int index, Timestamp value)
		{
			values[index] = CacheValue.createCacheValue(value);
		}

		public DataRow getRow()
		{
			// Slots not set since the last call keep their previous values in the next row.
			return new CachedRow(metaData, values.clone());
		}
	}
}
