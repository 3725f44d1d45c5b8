package sheet.core;

/**
 * Base of the object arrays whose copying goes through a strategy with deep new-instance support.
 */
public abstract class ArrayBase extends ObjectArray
{
	public ArrayBase(Class type)
	{
		super(type);
	}

	protected ArrayBase(ArrayBase other, CopyContext cc)
	{
		super(other, cc);
	}

	public ArrayBase(Class type, ObjectArray.Strategy strategy)
	{
		super(type, strategy);
	}

	public ArrayBase(Class type, int size)
	{
		super(type, size);
	}

	public ArrayBase(Class type, int size, boolean dense)
	{
		super(type, size, dense);
	}

	public ArrayBase(Class type, int size, ObjectArray.Strategy strategy)
	{
		super(type, size, strategy);
	}

	/** Orders two elements: nulls first, then by their own comparison, under the options if given. */
	protected int compareElements(ValueComparable a, ValueComparable b, CollatorOptions options)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		// Elements that compare only with options (a chart series, say) take null options as
		// their default order; the others fall back to compare(b) from the options form.
		return a.compare(b, options);
	}

	/** Sorts the elements in place; the sort is stable, so equal elements keep their order. */
	protected void sortWith(final boolean descending, final CollatorOptions options)
	{
		int size = getSize();
		if (size < 2)
			return;
		Object[] items = new Object[size];
		System.arraycopy(elements, 0, items, 0, size);
		java.util.Arrays.sort(items, (x, y) -> {
			int c = compareElements((ValueComparable) x, (ValueComparable) y, options);
			return descending ? -c : c;
		});
		System.arraycopy(items, 0, elements, 0, size);
	}

	public void sort()
	{
		sortWith(false, null);
	}

	public void sort(boolean descending)
	{
		sortWith(descending, null);
	}

	public void sort(CollatorOptions options)
	{
		sortWith(false, options);
	}

	/** Resets the copy state of one element; lists of indexed elements clear its copy index. */
	protected void prepareElement(ValueComparable element)
	{
	}

	/** Copy strategy of the arrays derived from ArrayBase. */
	public interface Strategy extends ObjectArray.Strategy
	{
	}

	/** Default strategy: sizes follow the source and shallow copies share the items. */
	public static abstract class StrategyImpl extends ObjectArray.StrategyImpl implements ArrayBase.Strategy
	{
	}
}
