package sheet.core;

import java.util.Iterator;

public class StringList extends CopyableBase
{
	//	Constructor. Creates a string list that contains the specified strings and is sorted or not depending on the
	//	'sort' argument, optionally allows duplicates or not, and optionally matches case or not.

	public StringList() { }

	public StringList(final String [] strings, boolean sort, boolean ignoreCase, boolean allowDuplicates)
	{
		if (strings == null || strings.length == 0)
			setSize(0);
		else
		{
			setSize(strings.length);
			// Sorting and duplicate removal are applied after the copy, so the input array is
			// stored unchanged first.
			System.arraycopy(strings,0,items,0,strings.length);
		}
		setSorted(sort,ignoreCase);
		setAllowDuplicates(allowDuplicates);
	}

	private String [] items = null;
	private int size = 0;
	private boolean sorted = false;
	private boolean ignoreCase = true;
	private boolean allowDuplicates = true;
	private int sortDirection = +1;
	private int lastIndex = 0;	//	index of the last search hit, or the insertion point after a failed sorted search

	@Override
	public ResettableCopyable newInstance(CopyContext context) { return new StringList(); }
	@Override
	public int compare(final ValueComparable obj, final CopyContext context) { final StringList oj = (StringList)obj; return (oj == null) ? +1 : compare(oj.getArray()); }
	@Override
	public void copy(final ValueComparable obj, CopyContext context)
	{
		super.copy(obj, context); final StringList src = (StringList)obj;
		items = new String[src.size];
		if (src.size > 0)
			System.arraycopy(src.items,0,items,0,src.size);
		size = src.size;
		sorted = src.sorted;
		ignoreCase = src.ignoreCase;
		allowDuplicates = src.allowDuplicates;
		sortDirection = src.sortDirection;
	}

	//	Adds the specified string to the list and returns the index where it was added. Depending on whether the list allows
	//	duplicates or not, this method will add the string to the list even if it is already present in the list. For sorted
	//	lists, the specified string is inserted in its proper sorted position.

	public int add(final String value)
	{
		// An unsorted list that allows duplicates just appends, so it skips the search. When the
		// search is skipped, pos stays -1.
		int pos = (allowDuplicates && !sorted) ? -1 : find(value); /* Minor optimization */
		if (pos < 0 || allowDuplicates)
		{
			grow(1);
			if (sorted)
			{
				if (pos < 0) /* See optimization comment above */
					pos = lastIndex;
				for (int i = size - 1; i > pos; i--)
					items[i] = items[i - 1];
			}
			else
				pos = size - 1;
			items[pos] = value;
		}
		// Returns -1 only for the unsorted, duplicate-allowing append. In that case the value was
		// actually stored at size-1.
		return pos;
	}

	public int count(final String value)
	{
		int count = 0;
		for (int i = 0; i < size; i++)
			if (value.equals(getString(i)))
				count++;
		return count;
	}

	//	Removes all strings from this string list.
	@Override
	public void clear() { setSize(0); }
	public int compare(final String [] strings)
	{
		if (strings != items)
		{
			// A null array or one of a different length compares as -1, whatever the order.
			if (strings == null || size != strings.length)
				return -1;
			for (int i = 0; i < size; i++)
			{
				final int cmpResult = compareWithItem(strings[i], i);
				if (cmpResult != 0)
					return -cmpResult;
			}
		}
		return 0;
	}

	//	Locates the specified string in the list and returns its index. If the string is not present in the list, -1 is
	//	returned. For sorted lists compare times grow logarithmically with growing list size. For unsorted lists, the compare
	//	times grow linearly with growing list size.

	public int find(final String value) { return search(value, 0, size - 1); }
	/**
	 * Returns a copy of the first size items, so the backing array's spare capacity is not
	 * exposed.
	 */
	public String [] getArray() { final String [] strings = new String [getSize()]; for (int i = 0; i < strings.length; i++) strings[i] = items[i]; return strings; }
	public int getSize() { return size; }

	public String getString(int index) { return items[index]; }

	//	Indicates whether the list is empty or not.

	@Override
	public boolean isEmpty() { return size == 0; }

	//	Removes the string at the specified index from the list.

	public void remove(int index)
	{
		for (int i = index; i < (size - 1); i++)
			items[i] = items[i + 1];
		--size;
		// Clears the freed slot so the removed string is not kept reachable.
		items[size] = null;
	}

	//	Removes the specified string from the list, if it is present in the list. If duplicates are allowed, all occurrences of
	//	the specified string are removed from the list.

	public int remove(final String value)
	{
		int pos = find(value);
		if (pos >= 0)
		{
			remove(pos);
			if (allowDuplicates)
				for (int dupPos = find(value); dupPos >= 0; dupPos = find(value))
					remove(dupPos);
		}
		return pos;
	}

	//	Sets whether this string list allows duplicate elements or not. After the value of the property has been set,
	//	redundant duplicates, that are no longer allowed, are removed from the list.

	public void setAllowDuplicates(boolean allow)
	{
		if (allow != allowDuplicates)
		{
			allowDuplicates = allow;
			if (!allowDuplicates)
				removeDuplicates();
		}
	}

	//	Sets whether this string list is sorted or not and sets whether case is respected in comparison or not. Plus sorts the
	//	list, if it has been set to be sorted.

	public void setSorted(boolean sorted, boolean ignoreCase) { setSorted(sorted, ignoreCase, false); }
	public void setSorted(boolean sorted, boolean ignoreCase, boolean descending)
	{
		if (this.sorted != sorted || this.ignoreCase != ignoreCase || sortDirection != (descending ? -1 : 1))
		{
			sortDirection = descending ? -1 : +1;
			this.sorted = sorted;
			this.ignoreCase = ignoreCase;
			if (sorted)
				sortItems();
		}
	}

	//	Trims the backing array to the current size.
	@Override
	public void shrink()
	{
		setCapacity(size);
	}

	private void setCapacity(int newCapacity)
	{
		if (items == null || items.length != newCapacity)
		{
			if (newCapacity == 0)
				items = null;
			else
			{
				String[] newItems = items;
				items = new String[newCapacity];
				if (newItems != null)
					System.arraycopy(newItems, 0, items, 0, Math.min(newItems.length, newCapacity));
			}
		}
	}

	private void setSize(int newSize)
	{
		setCapacity(newSize);
		size = newSize;
	}

	private void swap(int index1, int index2)
	{
		if (index1 != index2)
		{
			String tempItem = items[index1];
			items[index1] = items[index2];
			items[index2] = tempItem;
		}
	}

	private int compareStrings(final String s1, final String s2)
	{
		if (s1 == s2) return 0; else if (s1 == null || s2 == null) return -sortDirection; else return sortDirection *(ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2));
	}

	//	Compares the specified string to the string at the specified index in the list, honouring case sensitivity and the
	//	sort direction. Returns 0 if they are equal.

	private int compareWithItem(final String str, int index) { return compareStrings(str, getString(index)); }

	//	Compares the strings at the two specified indices in the list, honouring case sensitivity and the sort direction.
	//	Returns 0 if they are equal.

	private int compareItems(int index1, int index2) { return compareStrings(getString(index1), getString(index2)); }

	private void sortItems()
	{
		// Selection sort with O(n²) comparisons. Swaps are not stable, so equal strings may change
		// order.
		for (int i = 0; i < size - 1; i++)
		{
			int minElmndx = i;
			for (int j = (i + 1); j < size; j++)
				if (compareItems(minElmndx, j) > 0)
					minElmndx = j;
			swap(i,minElmndx);
		}
	}

	//	Locates the specified string in the list and returns its index. The search is carried out between 'minIndex' and
	//	'maxIndex' inclusively. If the string is not present in the list, -1 is returned. For sorted lists compare times grow
	//	logarithmically with growing list size. For unsorted lists, the compare times grow linearly with growing list size.

	private int search(final String str, int minIdx, int maxIdx)
	{
		int result = -1;
		// The last hit is checked first, so repeated lookups of the same string skip the search.
		// Any nonzero compare result falls through to the full search.
		if (lastIndex < minIdx || lastIndex > maxIdx || compareWithItem(str, lastIndex) != 0)
		{
			if (!sorted)
			{
				for (int i = minIdx; i <= maxIdx; i++)
				{
					if (0 == compareWithItem(str,i))
					{
						result = i;
						lastIndex = i;
						break;
					}
				}
				if (result == -1)
					lastIndex = 0;
			}
			else
			{
				while (minIdx <= maxIdx)
				{
					final int idx = (minIdx + maxIdx) / 2;
					final int cmpResult = compareWithItem(str, idx);

					if (cmpResult == 0)
					{
						result = idx;
						lastIndex = idx;
						break;
					}
					else if (cmpResult < 0)
						maxIdx = idx - 1;
					else
						minIdx = idx + 1;
				}
				if (result == -1)
					lastIndex = maxIdx >= minIdx ? maxIdx : minIdx;
			}
		}
		else
			result = lastIndex;
		return result;
	}

	//	Removes any duplicate strings from the string list so that no string is represented in it more than once.

	private void removeDuplicates()
	{
		if (size > 1)
		{
			for (int i = 0; i < size; i++)
			{
				// Only indexes after i are searched, so the first occurrence is kept and later
				// copies are removed.
				int dupindx = search(getString(i), i + 1, size - 1);
				while (dupindx >= 0)
				{
					remove(dupindx);
					dupindx = search(getString(i), i + 1, size - 1);
				}
			}
		}
	}

	//	Add the specified number of new strings to the end of the list. If this operation exhausts the current storage
	//	capacity, the capacity is grown.

	private void grow(int count)
	{
		if (size == 0)
		{
			// An empty list always resets to capacity 8. This assumes count is at most 8.
			setCapacity(8);
			size = count;
		}
		else
		{
			size += count;
			if (size > items.length) 
				setCapacity(Math.min((size << 1), (size + 1024)));
		}
	}

	@Override
	public String toString() { return super.toString(); }

	public Iterator iterator()
	{
		class ItemIterator extends StringUtils.Iterator
		{
			protected ItemIterator()
			{
				super(StringList.this.items);
			}
			@Override
			public void remove()
			{
				if (current == null)
				{
					throw new IllegalStateException();
				}
				// Removes by index, so only the current string goes, not every equal one.
				StringList.this.remove(position - 1);
				current = null;
				--position;
			}
		}
		return new ItemIterator();
	}
}
