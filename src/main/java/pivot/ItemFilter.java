/*
 * Filters pivot lines by a chosen set of items of one field, holding that field either as a cache
 * field or as a field reference, depending on whether the owning rule is cache-based. resolveItem
 * turns the stored field into the range's field reference, and hitItems, appliesToLineItems,
 * meetsCriteria and getName test that reference against the item list. When read in, the field and
 * items arrive as numeric indexes through setCacheIndex and addItemIndex, and only finishRead
 * turns them into objects, so it must run after those calls. Items sit in a growable array whose
 * used length is itemCount.
 */
package pivot;

import sheet.core.CollationWeightTable;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

class ItemFilter extends PivotFilter
{
	private final PivotRule fieldSet;
	private PivotItem abstractField;
	private final boolean hitAll;
	private int hitFlags;
	private int itemCount = 0;
	/**
	 * Starts with room for two items; setItem doubles the array whenever an append overflows it.
	 */
	private PivotItem3[] items = new PivotItem3[2];

	/**
	 * These transient indexes are only read by finishRead, and copy does not carry them over.
	 */
	private transient int cacheFieldIndex;
	private transient int indexCount = 0;
	private transient int[] itemIndexes = null;

//////////////////////////////////////////////////////////////////////////////////////

	@Override public ResettableCopyable newInstance(CopyContext cc)
	{
		// The rule and the field are looked up through the copy context; copy then fills in the
		// flags and items.
		PivotRule fs = (PivotRule) fieldSet.getDstCopy(cc);
		PivotItem fs2 = (PivotItem) abstractField.getDstCopy(cc);
		return new ItemFilter(fs, fs2, hitAll);
	}

	@Override public void copy(ValueComparable src, CopyContext cc)
	{
		ItemFilter isrc = (ItemFilter)src;
		this.hitFlags = isrc.hitFlags;
		super.copy(src, cc);
		itemCount = isrc.itemCount;
		items = new PivotItem3[isrc.items.length];
		// itemCount is copied before the array, and the fresh array has the source's length, so
		// the used range lines up with the copied entries.
		ObjectCopier.shallowCopy(isrc.items, this.items, cc);
	}
//////////////////////////////////////////////////////////////////////////////////////

	ItemFilter(PivotRule fieldSet, PivotItem abstractField, boolean hitAll)
	{
		this.fieldSet = fieldSet;
		this.abstractField = abstractField;
		this.hitAll = hitAll;
	}

	@Override boolean isUnused()
	{
		// A deleted field makes the filter unused; for rules that are not cache-based, so does a
		// field whose getArea2 is null.
		boolean bUnused = abstractField != null && abstractField.isDeleted();
		if (!bUnused && abstractField != null && !fieldSet.isCacheBased())
		{
			FieldReference fr = (FieldReference)abstractField;
			bUnused = fr.getArea2() == null;
		}

		return bUnused;
	}

	@Override boolean hitItems(PivotRangeImpl sc)
	{
		boolean bOK = false;
		FieldReference fr = resolveItem(sc);
		// A field that resolves to nothing, or has no area, makes the method return false.
		PivotFieldBase gt = fr != null ? fr.getArea2() : null;

		if (gt != null)
		{
			switch (gt.getFieldType())
			{
				case 1:
				case 2:

					// Field types 1 and 2 always succeed: with items, each item is marked hit;
					// with none, the field reference is invalidated instead.
					fr.setHit(hitFlags);
					// 31 has the five lowest bits set; it is passed after the filter's own flags
					// whenever hitAll is set.
					if (hitAll) fr.setHit((short) 31);

					if (getItemCount() > 0)
					{
						fr.recalculate();
						for (int ndx = getItemCount(); ndx-- > 0;)
							getItem(ndx).setHit();
					}
					else
						fr.invalidate();

					bOK = true;
					break;

				// Type 3 succeeds with items only if the field's current cache item is one of
				// them, and then only that item is marked hit.
				case 3:

					fr.setHit(hitFlags);
					if (hitAll) fr.setHit((short) 31);

					if (getItemCount() > 0)
					{
						fr.recalculate();
						PivotItem2 pci = ((PivotField3) fr).findCacheItem();
						for (int ndx = 0; ndx < getItemCount(); ndx++)
						{
							if (pci == getItem(ndx))
							{
								pci.setHit();
								bOK = true;
								break;
							}
						}
					}
					else
					{
						fr.invalidate();
						bOK = true;
					}
			}
		}
		return bOK;
	}

	/**
	 * For type 1 the row picks the line item, for type 2 the column; a -1 in that index matches
	 * without checking items. Type 3 uses the field's current cache item, and any other type never
	 * matches.
	 */
	@Override boolean appliesToLineItems(PivotRangeImpl sc, int row, int col)
	{
		boolean bRet = false;

		FieldReference fr = resolveItem(sc);
		if (fr != null)
		{
			PivotFieldBase gt = fr.getArea2();

			if (gt != null)
			{
				PivotItem3 b = null;

				switch (gt.getFieldType())
				{
					case 1:
						if (row == -1)
						{
							bRet = true;
							break;
						}
						b = ((AxisFields) gt).getLineItem(fr, row);
						break;

					case 2:
						if (col == -1)
						{
							bRet = true;
							break;
						}
						b = ((AxisFields) gt).getLineItem(fr, col);
						break;

					case 3:
						b = ((PivotField3) fr).findCacheItem();
						break;

					default:
						return false;
				}

				if (!bRet)
				{
					for (int ndx = 0; ndx < getItemCount(); ndx++)
					{
						// In cache-based rules the line item matches through its item source;
						// otherwise it must be the very same object.
						if (fieldSet.isCacheBased())
						{
							if (b instanceof PivotItem2)
							{
								PivotItem2 vi = (PivotItem2)b;
								if (vi.getItemSource() == getItem(ndx))
								{
									bRet = true;
									break;
								}
							}
						}
						else
						{
							if (b == getItem(ndx))
							{
								bRet = true;
								break;
							}
						}
					}
				}
			}
		}

		return bRet;
	}

//////////////////////////////////////////////////////////////////////////////////////

	protected void setHitFlag(short fld, boolean bVal)
	{
		// Example: fld 3 with bVal true ORs in 8; with false it clears that one bit and keeps the
		// others.
		if (bVal)
			hitFlags |= 1 << fld;
		else
			hitFlags &= ~(1 << fld);
	}

	protected void setHitFlags(int hitFlags) { this.hitFlags = hitFlags; }

	protected void setCacheIndex(int imodel2) { this.cacheFieldIndex = imodel2; }

	protected int getHitFlags() { return hitFlags; }
	FieldReference resolveItem(PivotRangeImpl sc)
	{
		// A cache-based rule stores a cache field that the range maps to its field reference;
		// otherwise the stored field already is the reference.
		return fieldSet.isCacheBased() ? sc.getFieldFor((CacheField)abstractField) : (FieldReference)abstractField;
	}

	protected boolean isAppend() { return hitAll; }

	public void preallocateItems(int items)
	{
		// Grows to exactly itemCount plus the request, keeping existing items; e.g. 2 used in 2
		// slots with 3 requested gives 5 slots.
		if (this.items == null || this.itemCount + items > this.items.length)
		{
			PivotItem3[] items2 = new PivotItem3[this.itemCount + items];
			if (this.items != null)
				System.arraycopy(this.items, 0, items2, 0, this.itemCount);
			this.items = items2;
		}
	}

	public void preallocateItemIndexes(int items)
	{
		if (itemIndexes == null || indexCount + items > itemIndexes.length)
		{
			int[] items2 = new int[indexCount + items];
			if (itemIndexes != null)
				System.arraycopy(itemIndexes, 0, items2, 0, indexCount);
			itemIndexes = items2;
		}
	}

	public PivotItem3 getItem(int items) { return this.items[items]; }
	public int getItemCount() { return this.itemCount; }

	public void setItem(int index, PivotItem3 item)
	{
		// Only an index at or past itemCount raises the count, and only by one, so new items
		// belong at itemCount. Example: 2 used in 2 slots, addItem makes the count 3 and doubles
		// the array to 4.
		if (index >= this.itemCount)
			if (++this.itemCount > this.items.length)
				growItems();
		this.items[index] = item;
	}

	public void setItemIndex(int index, int itemIndex)
	{
		if (index >= this.indexCount)
			if (++this.indexCount > itemIndexes.length)
				growIndexes();
		this.itemIndexes[index] = itemIndex;
	}

	public void addItem(PivotItem3 item) { setItem(this.itemCount, item); }
	public void addItemIndex(int itemIndex) { setItemIndex(indexCount, itemIndex); }


	public void removeItem(int items)
	{
		// Shifts the tail left over the removed slot: with 4 items and index 1, items 2 and 3 move
		// to 1 and 2, and slot 3 is cleared.
		System.arraycopy(this.items, items + 1, this.items, items, this.itemCount - (items) - 1);
		this.items[--this.itemCount] = null;
	}

	protected void growItems()
	{
		PivotItem3[] items2 = new PivotItem3[this.items.length * 2];
		System.arraycopy(items, 0, items2, 0, items.length);
		items = items2;
	}

	protected void growIndexes()
	{
		int[] items2 = new int[this.itemIndexes.length * 2];
		System.arraycopy(itemIndexes, 0, items2, 0, itemIndexes.length);
		itemIndexes = items2;
	}

//////////////////////////////////////////////////////////////////////////////////////

	@Override PivotItem getAbstractField() { return abstractField; }

	@Override protected boolean isOptional() { return true; }

	@Override boolean matches(PivotFilter vf2)
	{
		boolean bRet = false;
		if (vf2 instanceof ItemFilter)
		{
			ItemFilter other = (ItemFilter) vf2;
			// Filters match when field, hitAll, flags and item count agree and every item here
			// appears somewhere in the other's list, in any order.
			if (abstractField == other.abstractField && hitAll == other.hitAll && hitFlags == other.hitFlags && itemCount == other.itemCount)
			{
				int ndx = 0;
				for (; ndx < this.itemCount; ndx++)
				{
					int ndx2 = 0;
					for (; ndx2 < this.itemCount; ndx2++)
					{
						if (items[ndx] == other.items[ndx2])
							break;
					}
					if (ndx2 == this.itemCount) break;
				}

				bRet = ndx == this.itemCount;
			}
		}
		return bRet;
	}
	@Override boolean anyMatch(PivotItem field, PivotItem3 item)
	{
		boolean bRet = false;

		if (this.abstractField == field)
		{
			for (int items = 0; items < this.itemCount; items++)
			{
				if (this.items[items] == item)
				{
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
	@Override void setItemsUsed()
	{
		for (int items = 0; items < this.itemCount; items++)
			this.items[items].setUsedIndexFlag();
	}
//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override MutableText getName(PivotRangeImpl sc)
	{
		// Builds the name as the item names separated by spaces, each quoted when the weight table
		// calls for quotes or its first character is not a letter.
		MutableText name = new MutableText();
		CollationWeightTable ecp = sc.getBookGroup().getWeightTable();
		PivotItem srcField = abstractField;

		// For cache-based rules the field and each item are mapped through their legacy new
		// indexes to the range's source field and items before naming.
		if (fieldSet.isCacheBased())
		{
			int ndx = ((CacheField)srcField).getLegacyNewIndex();
			srcField = sc.getFieldAt(ndx);
		}

		for (int ndx = 0; ndx < itemCount; ndx++)
		{
			if (ndx > 0) name.append(' ');
			PivotItem3 cvi = this.items[ndx];
			if (fieldSet.isCacheBased())
			{
				int itemIndex = cvi.getLegacyNewIndex();
				cvi = ((PivotField3)srcField).getSourceItem(itemIndex);
			}
			MutableText itemName = cvi.getName();
			boolean bNeedQuotes = false;
			char ch = itemName.charAt(0);
			if (ecp.needsQuotes(itemName) || !ecp.isLetter(ecp.getParseWeight(ch)))
				bNeedQuotes = true;

			boolean bNeedParent = false;
			// If another field of the range has an item with the same name, the item is written as
			// Parent[Item], the parent quoted by the same rule.
			for (int ndx2 = 0; ndx2 < sc.getFieldCount2(); ndx2++)
			{
				PivotField3 srcFieldB = sc.getFieldAt(ndx2);
				if (srcFieldB != srcField)
				{
					if (srcFieldB.findItemIndex(itemName) != -1)
					{
						bNeedParent = true;
						break;
					}
				}
			}

			if (bNeedParent)
			{
				MutableText parentName = srcField.getName();
				boolean bNeedParentQuotes = false;
				if (ecp.needsQuotes(parentName) || !ecp.isLetter(ecp.getParseWeight(parentName.charAt(0))))
					bNeedParentQuotes = true;

				if (bNeedParentQuotes) name.append('\'');
				name.concat3dPart(ecp, parentName, bNeedParentQuotes);
				if (bNeedParentQuotes) name.append('\'');
				name.append('[');
			}

			if (bNeedQuotes) name.append('\'');
			name.concat3dPart(ecp, itemName, bNeedQuotes);
			if (bNeedQuotes) name.append('\'');

			if (bNeedParent) name.append(']');
		}
		return name;
	}

	/**
	 * No resolved field passes. A field in another area than row: an axis area passes if a filter
	 * item's display item is visible, has isFlagEight false and has a source; a data layout passes
	 * if the current cache item is a filter item, or, without one, if any is visible or the range
	 * needs refresh; other areas fail.
	 */
	@Override boolean meetsCriteria(AxisFields row, PivotField2.Record cfRec, int pfNumber)
	{
		boolean bPassed = true;

		FieldReference fr = resolveItem(row.getSheetContext());

		if (fr != null)
		{
			PivotFieldBase area2 = fr.getArea2();
			if (area2 != row)
			{
				if (area2 instanceof AxisFields)
				{
					boolean bPassed2 = false;
					for (int ndx = 0; ndx < getItemCount(); ndx++)
					{
						PivotField3 vf3 = (PivotField3) fr;
						PivotItem2 item = vf3.getDisplayItemAt(getItem(ndx).getLegacyNewIndex());
						if (!item.isHidden() && !item.isFlagEight() && item.getItemSource() != null)
						{
							bPassed2 = true;
							break;
						}
					}
					bPassed = bPassed2;
				}
				else if (area2 instanceof DataFieldLayout)
				{
					boolean bPassed2 = false;
					PivotItem2 hitItem = ((PivotField3)fr).findCacheItem();

					for (int ndx = 0; ndx < getItemCount(); ndx++)
					{
						PivotItem2 item = ((PivotField3)fr).getDisplayItemAt(getItem(ndx).getLegacyNewIndex());
						if ((hitItem == null && (!item.isHidden() || row.getSheetContext().needsRefresh())) || (hitItem != null &&  hitItem == item))
						{
							bPassed2 = true;
							break;
						}
					}
					bPassed = bPassed2;
				}
				else
					bPassed = false;
			}
			else
			{
				// On this row's own axis only positions up to pfNumber are tested: the record's
				// item there passes if its source is a filter item; later positions pass.
				int ndx = row.indexOfField(fr);
				if (ndx <= pfNumber)
				{
					PivotItem3 it = cfRec.getItem(ndx);
					if (it instanceof PivotItem2)
					{
						bPassed = false;
						PivotItem2 vi = (PivotItem2)it;
						for (int ndx2 = 0; ndx2 < getItemCount(); ndx2++)
						{
							if (vi.getItemSource() == getItem(ndx2))
							{
								bPassed = true;
								break;
							}
						}
					}
					else
						bPassed = false;
				}
			}
		}

		return bPassed;
	}

	/**
	 * Turns the indexes stored during a read into the cache field and its items, for cache-based
	 * rules only; items are appended after any already held.
	 */
	@Override void finishRead()
	{
		if (fieldSet.isCacheBased())
		{
			SheetCache srcCache = (SheetCache) fieldSet.getFieldContainer();
			CacheField cacheField = srcCache.getItem(cacheFieldIndex);
			abstractField = cacheField;
			if (indexCount > 0)
			{
				preallocateItems(indexCount);
				for (int ndx = 0; ndx < indexCount; ndx++)
					addItem(cacheField.getCacheItem(itemIndexes[ndx]));
			}
		}
	}
}
