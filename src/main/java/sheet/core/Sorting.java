package sheet.core;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorting of object arrays; the sort is stable, so equal elements keep their order.
 */
public final class Sorting
{
	private Sorting()
	{
	}

	public static void sort(Object[] items, Comparator comparator)
	{
		// Arrays.sort on objects is stable; a null comparator means natural ordering.
		Arrays.sort(items, comparator);
	}

	public static void sort(Object[] items, int from, int to, Comparator comparator)
	{
		// to is exclusive; from greater than to throws IllegalArgumentException.
		Arrays.sort(items, from, to, comparator);
	}
}
