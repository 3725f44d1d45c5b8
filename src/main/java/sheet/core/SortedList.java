/*
 * Keeps ValueComparable items in an ObjectArray2, optionally in sorted order, with flags for
 * sorting, direction and duplicate handling. search records in cursor the last match or insertion
 * point. addItem inserts at that slot, and the next search probes it first. Sorted lists use
 * binary search and insertion, while unsorted ones search linearly.
 */
package sheet.core;


public class SortedList extends ObjectArray2 {

	private CollatorOptions comparator = null;
	/**
	 * Bit 1 is sorted, 2 descending, 4 duplicates allowed and 8 check duplicates on add. The start
	 * value means sorted ascending, with duplicates neither allowed nor checked.
	 */
	private byte flags = 1;
	/**
	 * Index of the last match, or where the last failed sorted search would insert. It is 0 after
	 * a failed unsorted search.
	 */
	private int cursor = 0;
	private ValueComparable[] itemArray;

	public SortedList(final Class componentType) {
		super(componentType);
	}

	protected void setElements(final Object[] adata) {
		super.setElements(adata);
		itemArray = (ValueComparable[])adata;
	}

	public void setSorted(final boolean sorted) {
		setSorted(sorted, false, null);
	}

	public void setSorted(final boolean sorted, final boolean descending, final CollatorOptions comparator) {
		// A non-null comparator always forces a re-sort, even if it is the one already set.
		// Turning sorting off keeps the current order.
		if (sorted != isSorted() || descending != isDescending() || comparator != this.comparator || comparator != null) {

			setFlag(sorted, 1);
			setFlag(descending, 2);

			this.comparator = comparator;

			if (sorted) {
				sortWith(descending, this.comparator);
			}

		}
	}

	private void setFlag(final boolean sorted, final int flag) {
		if (sorted) {
			flags |= flag;
		} else {
			flags &= (~flag);
		}
	}

	/**
	 * Turning duplicates off removes the existing ones at once. The check bit is set either way.
	 */
	public void setAllowDuplicates(final boolean allow, final boolean preventDuplicates) {
		if (isAllowDuplicates() != allow) {
			setFlag(allow, 4);
			if (!allow) {
				dropDuplicates();
			}
		}
		setFlag(preventDuplicates, 8);
	}

	/**
	 * Counts come back in the order of the surviving items. For sorted a,a,a,b, the run of a
	 * counts 3, items 1 and 2 are deleted and index steps back to 1, then b counts 1, giving 3,1.
	 */
	public int[] removeDuplicates(final boolean calculateCounters) {
		ColorTable duplicates = null;
		if (calculateCounters) {
			duplicates = new ColorTable();
			duplicates.realloc(getSize());
		}
		if (getSize() > 1) {
			if (isSorted()) {
				int index = 0;
				while (index < getSize()) {
					int i = index;
					ValueComparable toRemove = itemArray[index++];
					while (index < getSize() && compare(toRemove, itemArray[index]) == 0) {
						index++;
					}
					int counter = index - i;
					if (counter > 1) {
						delete(i + 1, counter - 1);
						index = index - (counter - 1);
					}
					if (calculateCounters) {
						duplicates.add(counter);
					}
				}
			} else {
				// Unsorted case: later items equal to item i are found and deleted one at a time,
				// each adding to its count.
				for (int i = 0; i < getSize(); i++) {
					ValueComparable toRemove = itemArray[i];
					int index = search(toRemove, i + 1, getSize() - 1);
					int counter = 1;
					while (index >= 0) {
						counter++;
						delete(index, 1);
						index = search(toRemove, i + 1, getSize() - 1);
					}
					if (calculateCounters) {
						duplicates.add(counter);
					}
				}
			}
			if (calculateCounters) {
				duplicates.shrink();
			}
		} else if (getSize() == 1) {
			if (calculateCounters) {
				duplicates.add(1);
			}
		}
		return (calculateCounters) ? duplicates.getArray() : null;
	}

	private void dropDuplicates() {
		removeDuplicates(false);
	}

	public void setAllowDuplicates(final boolean allow) {
		setAllowDuplicates(allow, true);
	}

	public boolean isSorted() {
		return (flags & 1) != 0;
	}

	public boolean isDescending() {
		return (flags & 2) != 0;
	}

	public boolean isAllowDuplicates() {
		return (flags & 4) != 0;
	}

	public boolean isCheckDuplicates() {
		return (flags & 8) != 0;
	}

	public int addItem(final ValueComparable toAdd) {
		// -79 marks that no search has run yet. If the duplicate check below has searched already,
		// its cursor is reused instead of searching again.
		int index = -79;
		if (getSize() > 0) {
			final boolean allowDuplicates = isAllowDuplicates();
			if (!allowDuplicates && isCheckDuplicates()) {
				index = findItem(toAdd);
				if (index >= 0) {
					return index;
				}
			}
			if (isSorted()) {
				if (index == -79) {
					// Run only for its side effect: it leaves cursor at the match or at the slot
					// that keeps the order.
					findItem(toAdd);
				}
				insert(toAdd, cursor);
				return cursor;
			} else {
				// Unsorted with duplicates allowed appends in place. An empty list and the other
				// cases go to the superclass add.
				if (allowDuplicates) {
					final int oldsize = getSize();
					setSize(oldsize + 1, false);
					elements[oldsize] = toAdd;
					return oldsize;
				}
			}
		}
		return super.add(toAdd);
	}

        @Override
	public ResettableCopyable newInstance(final CopyContext ctx) {
		return new SortedList(getComponentType());
	}

        @Override
	public void copyInto(final ValueComparable copied, final CopyContext ctx, final boolean copyState) {
		super.copyInto(copied, ctx, copyState);
		if (copyState) {
			final SortedList iCopied = (SortedList) copied;
			// The cursor is not copied and keeps this list's value.
			flags = iCopied.flags;
			comparator = iCopied.comparator;
		}
	}

	private int compare(final ValueComparable toInsert, final ValueComparable item) {
		return compareElements(toInsert, item, comparator);
	}

        @Override
	public void sort() {
		setSorted(true, false, null);
	}

        @Override
	public void sort(final boolean descending) {
		setSorted(true, descending, null);
	}

        @Override
	public void sort(final CollatorOptions options) {
		setSorted(true, false, options);
	}

	public int findItem(final ValueComparable item) {
		return search(item, 0, getSize() - 1);
	}

	private int search(final ValueComparable item, int minimum, int maximum) {
		// Probing the cursor first makes repeated lookups of the same item cheap. In a sorted
		// list, a miss narrows the range to the side of the cursor where the item must lie.
		if (cursor >= minimum && cursor <= maximum) {
			int pos = compare(item, itemArray[cursor]);
			if (pos == 0) {
				return this.cursor;
			}
			if (isSorted()) {
				if (isDescending()) {
					pos = -pos;
				}
				if (pos < 0) {
					maximum = cursor - 1;
				} else {
					minimum = cursor + 1;
				}
			}
		}
		if (isSorted()) {

			final boolean descending = isDescending();

			while (minimum <= maximum) {
				final int k = (minimum + maximum) / 2;
				int pos = compare(item, itemArray[k]);
				if (pos == 0) {
					cursor = k;
					return k;
				}
				// Flipping the sign lets one loop serve both directions.
				if (descending) {
					pos = -pos;
				}
				if (pos < 0) {
					maximum = k - 1;
				} else {
					minimum = k + 1;
				}
			}
			// After the loop minimum exceeds maximum, so cursor gets minimum, the insertion point.
			// For example, finding 25 in 10,20,30 ends with minimum 2.
			cursor = (maximum >= minimum) ? maximum : minimum;
		} else {
			for (int i = minimum; i <= maximum; i++) {
				final int r = compare(item, itemArray[i]);
				if (r == 0) {
					cursor = i;
					return i;
				}
			}
			cursor = 0;
		}
		return -1;
	}
}
