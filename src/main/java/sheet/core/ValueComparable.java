/*
 * Contract for values that compare, test equality and emptiness, clone under a copy context, and
 * release themselves with dispose. The nested array strategy deep-copies an array by cloning each
 * element.
 */
package sheet.core;

/**
A cloneable value that is comparable with others.
*/
public interface ValueComparable
{
	int compare(ValueComparable other, CopyContext tweaks);
	int compare(ValueComparable other);
	int compare(ValueComparable other, CollatorOptions tweaks);

	boolean equals(ValueComparable other, CopyContext tweaks);
	boolean equals(ValueComparable other);
	boolean isEmpty();

/**
@return A copy that may be modified non-destructively.
*/
	ValueComparable clone(CopyContext tweak);

	void dispose();

	public static class ArrayStrategy extends ArrayBase.StrategyImpl
	implements ArrayBase.Strategy
	{
		public void deepCopy(Object src[], Object dst[], int cCount,
			ObjectArray destination, int start,
			CopyContext tweak)
		{
			ValueComparable i[];
			i = (ValueComparable[])src;
			for (int j = 0; j < cCount; ++j)
			{
				ValueComparable o = i[j];
				// Fills dst[0..cCount-1]; null entries stay null and each other entry is replaced
				// by its clone under the same copy context.
				dst[j] = o != null ? o.clone (tweak) : null;
			}
		}
	}
	public static final ValueComparable.ArrayStrategy s_arrayStrategy = new ValueComparable.ArrayStrategy();
}
