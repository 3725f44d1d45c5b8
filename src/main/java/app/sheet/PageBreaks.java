package app.sheet;

import java.util.Arrays;

/**
 * The manual page breaks of a sheet along one axis: sorted, distinct indices, each the first row
 * (or column) of a new page.
 */
public class PageBreaks {
	/** The page setup the breaks belong to. */
	final PageHeaderFooter owner;

	/** How many breaks are set. */
	int count;

	/** The breaks in ascending order; only the first count entries are used. */
	int[] values = new int[0];

	PageBreaks(PageHeaderFooter owner) {
		this.owner = owner;
	}

	/**
	 * Sets a break before the given index; a break already there is kept once.
	 */
	public void add(int index) {
		// The search covers only the first count entries; slots past count may still hold old
		// values.
		int pos = Arrays.binarySearch(values, 0, count, index);
		if (pos >= 0)
			return;
		// A miss returns -(insertion point) - 1; this turns it back into the insertion point.
		pos = -pos - 1;
		// Capacity doubles, starting at 8, so a run of adds copies the array only a few times.
		if (count == values.length)
			values = Arrays.copyOf(values, Math.max(8, count * 2));
		System.arraycopy(values, pos, values, pos + 1, count - pos);
		values[pos] = index;
		count++;
	}

	/**
	 * Removes the break before the given index, if one is set.
	 */
	public void remove(int index) {
		int pos = Arrays.binarySearch(values, 0, count, index);
		if (pos < 0)
			return;
		System.arraycopy(values, pos + 1, values, pos, count - pos - 1);
		count--;
	}

	/**
	 * Replaces the breaks with the given ones.
	 */
	public void setBreaks(int[] breaks) {
		clear();
		for (int b : breaks)
			add(b);
	}

	public void clear() {
		// Only the count is reset; the array is kept for reuse.
		count = 0;
	}

	public void copy(PageBreaks src) {
		// The whole array is copied, so the two break lists share no storage.
		values = Arrays.copyOf(src.values, src.values.length);
		count = src.count;
	}

	/**
	 * The first break at or after the given index, or -1 when there is none (the layout masks
	 * the top bit off, so none reads there as Integer.MAX_VALUE).
	 */
	public int getNextBreak(int index) {
		// With breaks 10 and 20, index 15 gives 20, index 20 gives 20 and index 25 gives -1.
		int pos = Arrays.binarySearch(values, 0, count, index);
		if (pos < 0)
			pos = -pos - 1;
		return pos < count ? values[pos] : -1;
	}
}
