/*
 * Groups a numeric cache field into range items: a "<start" item, fixed-width "a-b" buckets from
 * start to end, and a ">end" item. Records are then mapped to the bucket their value falls in.
 * resetEntries2 rebuilds the items, either from scratch or, on a partial reset, by reusing
 * existing items where the new grid lines up with the old one. finishRead then reassigns every
 * record through derivedItemFor. Bounds in the wrong order or too many buckets ungroup the field
 * and throw a PivotException.
 */
package pivot;

import numerics.MathUtil;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

public class NumericGroupingField extends DataFieldBase
{
	
	public NumericGroupingField(CacheField field, int numItems, int numRecords)
	{
		super(field, null, numItems, numRecords);
		owner().setGrouped(true);
	}
	
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		// The copy is built against the destination copy of the owner, with the same derived item
		// count and record count. The bounds are copied in sharedCopy.
		return new NumericGroupingField((CacheField) owner().getDstCopy(context), getNumDerivedItems(), owner().getPivotCache().getRecordCount());
	}
	
	@Override
	public void sharedCopy(ValueComparable source, CopyContext context)
	{
		NumericGroupingField other = (NumericGroupingField) source;
		initialValue = other.initialValue;
		finalValue = other.finalValue;
		super.sharedCopy(source, context);
	}
	
	@Override
	public final double getInitialValue()
	{
		return initialValue;
	}
	
	@Override
	public void setInitialValue(double d)
	{
		initialValue = d;
	}
	
	@Override
	public final double getFinalValue()
	{
		return finalValue;
	}
	
	@Override
	public void setFinalValue(double d)
	{
		finalValue = d;
	}
	
	@Override
	protected CacheItem findDerivedItem(CellValue value, SharedContext context)
	{
		// A non-numeric value has no bucket, so null is returned.
		if (!value.isNumber())
		{
			return null;
		}
		return derivedItemFor(value.m_nNumber);
	}
	
	// Whole numbers in int range are written directly; anything else goes through the locale formatter.
	private void appendNumber(MutableText string, double d)
	{
		// For example, 5.0 is written as "5", while 2.5 goes to the cache's number formatter with
		// the locale decimal separator.
		if (Math.IEEEremainder(d, 1.0) == 0.0 && d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE)
		{
			string.append(String.valueOf((int) d));
		}
		else
		{
			owner().getPivotCache().getNumberFormatter().append(d, string, owner().getPivotCache().getNumberFormatter().getBasicLocaleInfo().m_ctDecimalSeparator);
		}
	}
	
	@Override
	protected void resetEntries(boolean fullReset)
			throws PivotException
	{
	}
	
	@Override
	protected void resetEntries2(boolean fullReset)
			throws PivotException
	{
		// Only a grouped owner that is neither excluded nor locked is regrouped; any other owner
		// is ungrouped.
		if (owner().isGrouped() && !owner().isExcluded() && !owner().isLocked())
		{
			double previousInitial = getInitialValue();
			double previousFinal = getFinalValue();
			double minValue = Double.MAX_VALUE;
			double maxValue = -Double.MAX_VALUE;
			// When both bounds are defaults and the owner has no items, min stays Double.MAX_VALUE
			// and max stays -Double.MAX_VALUE. Start then exceeds end, and the check below throws.
			if (useDefaultInitialValue() || useDefaultFinalValue())
			{
				int count = owner().getItemCount();
				for (int i = 0; i < count; i++)
				{
					double value = owner().getItem(i).asDouble();
					if (value < minValue)
					{
						minValue = value;
					}
					if (value > maxValue)
					{
						maxValue = value;
					}
				}
			}
			if (useDefaultInitialValue())
			{
				setInitialValue(minValue);
			}
			if (useDefaultFinalValue())
			{
				setFinalValue(maxValue);
			}
			if (fullReset)
			{
				clearDerivedItems();
			}
			double increment = getIncrement();
			double start = getInitialValue();
			double end = getFinalValue();
			if (start > end)
			{
				ungroup();
				throw new PivotException(PivotException.eEndingLessThanStart);
			}
			// The count is the number of buckets plus three. For example, start 0, end 100 and
			// increment 10 give 10 + 3 = 13.
			int itemCount = (int) ((end - start) / increment) + 3;
			if (itemCount > 32500)
			{
				ungroup();
				throw new PivotException(PivotException.eTooManyItems);
			}
			preallocateDerivedItems(itemCount);
			int labelIndex = fullReset ? -1 : 0;
			MutableText string = new MutableText();
			// A partial reset keeps the old items it writes again, and the "<" item while the start
			// stays; the compact below drops the rest.
			if (!fullReset)
			{
				setNewIndexUnused();
			}
			if (fullReset || previousInitial != start)
			{
				string.append('<');
				appendNumber(string, getInitialValue());
				owner().appendItemLabel(string, labelIndex, false);
			}
			else
			{
				getDerivedItem(0).setUsedIndexFlag();
			}
			labelIndex = fullReset ? -1 : getNumDerivedItems() - 1;
			// Existing items can only be reused when the new start lies on the old grid.
			if (!fullReset && ((int) start - (int) previousInitial) % getIncrement() != 0.0)
			{
				fullReset = true;
				compactDerivedItems();
				labelIndex = -1;
			}
			double bound = start;
			int step = 1;
			if (!fullReset)
			{
				int position = 1;
				// The 0.99999999999999 and 1.00000000000001 factors absorb rounding in the bucket bounds.
				for (; bound < previousInitial && bound < 0.99999999999999 * end;
				     bound = start + (step++) * increment)
				{
					double upper = start + step * increment;
					string.clear();
					appendNumber(string, bound);
					string.append('-');
					if (owner().isIntegral() && Math.IEEEremainder(increment, 1.0) == 0.0
							&& (upper < 0.99999999999999 * end || upper > 1.00000000000001 * end))
					{
						upper--;
					}
					appendNumber(string, upper);
					owner().appendItemLabel(string, position++, false);
				}
				// If the loop stops past the old start, the position skips the old items that were
				// passed over. Past the old end it becomes -1 and no items are reused.
				if (bound > previousInitial)
				{
					if (bound > previousFinal)
					{
						position = -1;
					}
					else
					{
						position += (int) ((bound - previousInitial) / increment);
					}
				}
				if (position > 0 && bound < 0.99999999999999 * end)
				{
					for (; bound < previousFinal && bound <= end;
					     bound = start + (step++) * increment)
					{
						double upper = start + step * increment;
						// Reuse continues while a bucket stays inside both the new and the old
						// end, or for every bucket when the end is unchanged.
						if ((upper < end && upper < previousFinal) || end == previousFinal)
						{
							string.clear();
							appendNumber(string, bound);
							string.append('-');
							if (owner().isIntegral() && Math.IEEEremainder(increment, 1.0) == 0.0
									&& (upper < 0.99999999999999 * end || upper > 1.00000000000001 * end))
							{
								upper--;
							}
							appendNumber(string, upper);
							owner().appendItemLabel(string, position++, true);
						}
						else
						{
							break;
						}
					}
				}
				labelIndex = end != previousFinal ? -1 : getNumDerivedItems() - 1;
			}
			// With start 0, end 100, increment 10 and an integral field, the first label is "0-9"
			// because the upper bound is decremented. The last label is "90-100" because its upper
			// bound equals end.
			for (; bound < 0.99999999999999 * end; bound = start + (step++) * increment)
			{
				double upper = start + step * increment;
				string.clear();
				appendNumber(string, bound);
				string.append('-');
				if (owner().isIntegral() && Math.IEEEremainder(increment, 1.0) == 0.0
						&& (upper < 0.99999999999999 * end || upper > 1.00000000000001 * end))
				{
					upper--;
				}
				appendNumber(string, upper);
				owner().appendItemLabel(string, -1, false);
			}
			string.clear();
			// The ">" label uses the grid value where the loop stopped; in the example above that
			// is ">100".
			string.append('>');
			appendNumber(string, bound);
			owner().appendItemLabel(string, labelIndex, true);
			if (fullReset)
			{
				owner().finishGroup();
			}
			else
			{
				compactDerivedItems();
			}
			// each record gets the range item its value falls in, as a date grouping's do
			finishRead();
		}
		else
		{
			ungroup();
		}
	}
	
	@Override
	protected void finishRead()
	{
		int count = owner().getPivotCache().getRecordCount();
		setDerivedRecordCount(count);
		for (int i = 0; i < count; i++)
		{
			setDerivedRecord(i, derivedItemFor(getBaseRecord(i).asDouble()));
		}
	}
	
	/**
	 * Item 0 is "<", the last item is ">", and a value equal to end goes to the bucket just before
	 * ">". For start 0 and increment 10, a value of 25 gives a quotient of 2.5; the int cast
	 * truncates it to 2, and adding 1 lands on item 3, "20-29".
	 */
	protected CacheItem derivedItemFor(double d)
	{
		if (d < getInitialValue())
		{
			return getDerivedItem(0);
		}
		if (d > getFinalValue())
		{
			return getDerivedItem(getNumDerivedItems() - 1);
		}
		if (d == getFinalValue())
		{
			return getDerivedItem(getNumDerivedItems() - 2);
		}
		return (getDerivedItem((int) MathUtil
				.fudgeSlow((d - getInitialValue()) / getIncrement(), 14)
				+ 1));
	}
	
	@Override
	protected void ungroup()
	{
		(isSpecial() ? owner() : getBaseField()).finishGroup();
		owner().setGrouped(false);
		owner().setGroupDef(null);
	}
	
	/**
	 * These bounds define the bucket grid. resetEntries2 recomputes a bound from the item minimum
	 * or maximum whenever that bound uses its default.
	 */
	private double initialValue;
	private double finalValue;
}
