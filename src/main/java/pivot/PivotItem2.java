/*
 * Represents one item of a pivot field. It wraps a cache item, an optional custom name and a byte
 * of state bits, and reports hidden and detail changes to its owning field. The display name is
 * the custom name, or else the cache value formatted by the field. A calculated item reads and
 * writes its formula through the cache's evaluator. A copy is built in two steps:
 * sharedNewInstance makes the shell, then sharedCopy fills it. The nested Array holds the items
 * and defines their sort order. The inner API class exposes an item to callers and is created
 * lazily.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.IndexedCopy;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class PivotItem2 extends IndexedCopy implements PivotItem3
{
	/**
	 * Kept apart from the flags byte and only changed through setFilter.
	 */
	private boolean filtered;
	/**
	 * Zero marks a top-level item; isTopLevel, getCacheIndex and the Array ordering all test it.
	 */
	private final int addIndex;
	private final CacheItem itemSource;
	private final PivotField3 owner;
	private PivotItem2 parentItem;
	private MutableText customName;
	// bit set: 1 hidden, 2 detail hidden, 4 calculated, 8 flag eight, 0x10 hit
	private byte flags = 0;

	/**
	 * Read only by sizeAt.
	 */
	private static final int[] sizeTable={2,3,4,5,6,7,8,9,10,11,12};

	/**
	 * Built on first use by getItemAPI; a copy starts without one.
	 */
	private transient API api;

	protected PivotItem2(PivotField3 owner, int addIndex, CacheItem itemSource, MutableText customName)
	{
		this.owner = owner;
		this.addIndex = addIndex;
		this.itemSource = itemSource;
		this.customName = customName;
	}

	protected PivotItem2(PivotField3 owner, CacheItem itemSource)
	{
		this(owner, 0, itemSource, null);
	}

	/**
	 * The owner and cache item are mapped through copyContext. The custom name is left null and
	 * the flags zero; sharedCopy fills them in later.
	 */
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext copyContext)
	{
		PivotField3 field = (PivotField3) owner.getDstCopy(copyContext);
		CacheItem item = itemSource!=null
			? (CacheItem) itemSource.getDstCopy(copyContext) : null;
		return new PivotItem2(field, addIndex, item, null);
	}

	/**
	 * The custom name gets its own MutableText, so renaming the copy leaves the source unchanged.
	 * The parent is mapped through copyContext so the copy points at the copied parent; a null
	 * parent stays null.
	 */
	@Override
	public void sharedCopy(ValueComparable source, CopyContext copyContext)
	{
		PivotItem2 srcCopy=(PivotItem2)source;
		flags = srcCopy.flags;
		customName = srcCopy.customName!=null ? new MutableText(srcCopy.customName) : null;

		super.sharedCopy(source, copyContext);

		parentItem = srcCopy.parentItem!=null
			? (PivotItem2) srcCopy.parentItem.getDstCopy(copyContext) : null;
	}

	/**
	 * Orders by cache item alone, so custom names have no effect here.
	 */
	@Override
	public int compare(ValueComparable other, CollatorOptions collatorOptions)
	{
		PivotItem2 that=(PivotItem2)other;
		return getItemSource().compare(that.getItemSource(), collatorOptions);
	}

	/**
	 * Returns the index plus two for indices 0 through 10; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static int sizeAt(int bdbFieldIndex) { return sizeTable[bdbFieldIndex]; }

	/**
	 * The owner is told the new hidden state after the bit changes.
	 */
	public final void setIsHidden(boolean hidden) { setFlag((byte)1, hidden); owner.setTwiceEnteredFields(isHidden()); }

	protected final void setDetailHidden(boolean detailHidden)
	{
		setFlag((byte)2, detailHidden);
		// Passes the bit's state as it stands after the change, not the argument.
		owner.setTooManyItems(isDetailHidden());
	}
	protected final void setCalculatedFlag(boolean isCalculated) { setFlag((byte)4, isCalculated); }
	protected final void setFlagEight(boolean set) { setFlag((byte)8, set); }

	private void setFlag(byte flag, boolean setFlag)
	{
		// Example: flags 0x05 with flag 4 cleared becomes 0x01; with flag 8 set it becomes 0x0D.
		if (setFlag) flags |= flag; else flags &= ~flag;
	}

	public void setHit() { flags |= 0x10; }
	/**
	 * The 0xEF mask clears only the 0x10 bit, so 0x13 becomes 0x03.
	 */
	public void clearHit() { flags &= 0xEF; }

	protected final boolean isHidden() { return (flags&1)!=0; }
	protected final boolean isDetailHidden() { return (flags&2)!=0; }
	protected final boolean isCalculatedBit() { return (flags&4)!=0; }
	protected final boolean isFlagEight() { return (flags&8)!=0; }
	public boolean isNullItem() { return false; }
	public final boolean isHit() { return (flags&0x10)!=0; }
	public boolean isSummary() { return false; }


	protected boolean hasFilter() { return filtered; }
	protected void setFilter(boolean addFilt) { filtered = addFilt; }

	protected boolean isTopLevel() { return addIndex==0; }
	protected int getAddIndex() { return addIndex; }
	protected CacheItem getItemSource() { return itemSource; }

	protected CacheItem getCacheItem() { return itemSource; }
	protected void setParentItem(PivotItem2 fieldNotCalcItem) { this.parentItem = fieldNotCalcItem; }
	protected PivotItem2 getParentItem() { return parentItem; }
	protected final PivotField3 getOwner() { return owner; }

	protected final PivotField3 getField() { return owner; }

	/**
	 * Only checks; neither this method nor setName calls the other.
	 */
	public void checkName(MutableText name) throws PivotError
	{
		if (getOwner().findItemIndex(name)>-1) throw new PivotError(PivotError.eDuplicateItemName);
	}

	/**
	 * The first call copies the text into a new MutableText; later calls overwrite that same
	 * object through init.
	 */
	public void setName(MutableText name) { if (customName==null) customName = new MutableText(name); else customName.init(name); }
	protected boolean hasCustomName() { return customName!=null; }
	protected MutableText getCustomName() { return customName; }

	protected final PivotRangeImpl getPivot() { return getOwner().getPivotRange(); }
	public final SharedContext getGroup() { return getOwner().getGroup(); }

	/**
	 * May return null when there is no custom name and no cache item.
	 */
	public MutableText getName()
	{
		MutableText name = customName;
		if (name==null) name = getSourceName();
		return name;
	}

	/**
	 * Returns null for an item that is not calculated. Otherwise it builds a rule with one filter
	 * that matches this item's value on the owner's source field. It then asks the cache's last
	 * relevant evaluator for the last matching rule and formats that rule's formula. It returns
	 * "=" when no rule matches.
	 */
	public String getFormula(NumberFormatSettings numberFormatSettings)
	{
		if (isCalculatedBit())
		{
			CharBufferCompareValue el = (CharBufferCompareValue)getItemSource();

			SheetCache table = getPivot().getCache();
			PivotRule rule = PivotRule.createDataItemsRule(table, false, true);

			ItemFilter item = new ItemFilter(rule, getOwner().getSourceField(), true);
			item.setHitFlags(1);
			rule.addFilter(item);

			item.addItem(el);

			rule = table.lastRelevantEvaluator(getPivot()).findLastFor(rule);
			if (rule!=null)
			{
				FormulaParser formulaParser = getPivot().getFormulaParser((FormulaParser) null);
				return ((MB.Item) rule.getData()).formatFormula(formulaParser, numberFormatSettings).toString();
			}
			return "=";
		}
		return null;
	}

	public void setFormula(String formula, NumberFormatSettings formatSettings) throws PivotException, PivotError, SheetException
	{
		// Without the calculated bit this throws eFieldNotCalcItem and changes nothing.
		if (!isCalculatedBit()) throw new PivotException(PivotException.eFieldNotCalcItem);
		CharBufferCompareValue el = (CharBufferCompareValue)getItemSource();
		getOwner().putCalculatedItem(el.getComparator(), new MutableText(formula), formatSettings);
	}

	/**
	 * A calculated item whose formula stands among the cache's calculated items.
	 */
	protected boolean isResolved()
	{
		// Same rule lookup as getFormula, but it only reports whether a match exists.
		SheetCache table = getPivot().getCache();
		PivotRule rule = PivotRule.createDataItemsRule(table, false, true);
		ItemFilter item = new ItemFilter(rule, getOwner().getSourceField(), true);
		item.setHitFlags(1);
		rule.addFilter(item);
		item.addItem(getItemSource());
		return table.lastRelevantEvaluator(getPivot()).findLastFor(rule) != null;
	}

	public MutableText getSourceName()
	{
		MutableText itemName = null;
		CacheItem el = getItemSource();
		if (el!=null)
		{
			PivotField3 field = getOwner();
			PivotRangeImpl table = getPivot();
			SharedContext context = getGroup();

			// Dates are tested before isNumeric, so a date value is formatted with the true flag.
			// Other numbers are formatted with false.
			if (el instanceof PackedDateValue)
				itemName = field.formatValue(el.asDouble(), true);
			else
			if (el.isNumeric())
				itemName = field.formatValue(el.asDouble(), false);
			else
			{
				itemName = el.getValueAsCharBuffer(context);
				// Empty or null text falls back to the pivot's empty caption, then to the default
				// caption.
				if (itemName==null || itemName.isEmpty())
				{
					itemName = table.getEmptyCaption();
					if (itemName==null) itemName = table.getDefaultEmptyCaption();
				}
			}
		}
		return itemName;
	}

	public int getPosition()
	{
		return getOwner().indexOfItem(this);
	}

	public void setPosition(int index) throws PivotException
	{
		// Returns early if the position is unchanged, so an unchanged position neither throws nor
		// marks the pivot changed.
		if (getPosition()==index) return;

		PivotField3 field = getOwner();
		if (field.isAlternateBifStorage()) throw new PivotException(PivotException.eCantMoveItemsWhenSorting);
		int size = field.getItemSize();
		// An out-of-range index is clamped to the last slot. With size 5, both index 9 and index
		// -1 become 4.
		if (index<0 || index>=size) index = size-1;

		field.move(index, getPosition());
		getPivot().markAllChanged();
	}

	public boolean isCalculated() { return isCalculatedBit(); }
	public boolean isVisible() { return !isHidden(); }
	public void setVisibility(boolean visible)
	{
		setIsHidden(!visible);
		getPivot().markAllChanged();
	}
	public boolean isShowingDetail() { return !isDetailHidden(); }
	public void setShowDetail(boolean show)
	{
		setDetailHidden(!show);
		getPivot().markAllChanged();
	}

	/**
	 * Without a cache item the value is set empty, even if a custom name exists.
	 */
	protected void fillCaption(CellValue val)
	{
		if (itemSource!=null)
		{
			if (customName!=null)
				val.setCharBuffer(customName);
			else
				itemSource.getValueInValue(val);
		}
		else
			val.setEmpty();
	}

	public FieldProperties getItemAPI()
	{
		if (api==null) api = new API();
		return api;
	}

	public static PivotItem2 fromAPI(FieldProperties api)
	{
		// A null argument gives null.
		return api!=null ? (PivotItem2)((API)api).getItem() : null;
	}

	/**
	 * Builds a new array with one API object per item, in list order.
	 */
	protected static FieldProperties[] toAPIArray(PivotItem3.Array a)
	{
		int n = a.getSize();
		FieldProperties[] result = new FieldProperties[n];
		for (int i=0; i<n; i++)
		{
			result[i] = a.getItem6(i).getItemAPI();
		}
		return result;
	}

	public void setUserCaption(String caption) { setName(new MutableText(caption)); }

	public void setIsString(boolean isString) { }
	public void setIsShowingDetail(boolean isShowingDetail) { setDetailHidden(!isShowingDetail); }
	public void setIsCalculated(boolean isCalculated) { setCalculatedFlag(isCalculated); }
	public void setHasChildItems(boolean hasChildItems) { }
	public void setIsExpanded(boolean expanded) { }
	public void setAllowsDrilling(boolean allowsDrilling) { }

	public String getUserCaption()
	{
		MutableText n = getCustomName();
		return n!=null ? n.toString() : null;
	}
	public boolean isString() { return false; }
	public boolean hasChildItems() { return false; }
	/**
	 * Items that are not top-level report -1.
	 */
	public int getCacheIndex() { return isTopLevel() ? getItemSource().getLegacyNewIndex() : -1; }
	public boolean isExpanded() { return false; }
	public boolean allowsDrilling() { return true; }

	static Class arrayClass;

	static public class Array extends CopyableList
	{
		@Override
		protected ResettableCopyable newCopy(CopyContext copyContext)
		{
			return new Array();
		}

		public Array()
		{
			// The element class is looked up by name once and kept in the static arrayClass for
			// later arrays.
			super(arrayClass!=null ? arrayClass : (arrayClass = RangeParser.classForName("pivot.PivotItem2")));
		}

		private PivotItem2[] items;

		@Override
		protected void setElements(Object[] o)
		{
			super.setElements(o);
			// Keeps a typed view of the same array given to super, so getItem needs no cast. This
			// only works when the array really is a PivotItem2[].
			items = (PivotItem2[]) o;
		}

		protected PivotItem2 getItem(int i) { return items[i]; }

		protected PivotItem2 getItem5(int i) { return getItem(i); }

		/**
		 * Scans from the last item to the first, so with duplicate names the highest index wins.
		 * The shared context comes from the first item checked. Returns -1 when nothing matches or
		 * the list is empty.
		 */
		protected int indexOfName(MutableText s)
		{
			SharedContext context = null;
			for (int i = getSize(); --i>=0; )
			{
				PivotItem2 item = getItem(i);
				if (context==null) context = item.getGroup();
				MutableText n = item.getName();
				if (n!=null && n.compare(context, s, true)==0) return i;
			}
			return -1;
		}

		@Override
		protected int compareElements(ValueComparable left,ValueComparable right, CollatorOptions collatorOptions)
		{
			PivotItem2 first = (PivotItem2)left;
			PivotItem2 second = (PivotItem2)right;

			PivotField3 field = first.getOwner();
			SharedContext context=field.getGroup();

			// The flag-eight rule applies when the field is not clearing hits, or is clearing hits
			// while also clearing. Two flag-eight items compare equal. If only the first has the
			// flag, it sorts after the other when custom subtotals are disabled and before it
			// otherwise.
			if (first.isFlagEight() && (field.isClearingHit() && field.isClearing() || !field.isClearingHit()))
			{
				return second.isFlagEight() ? 0 : field.isCustomSubtotalsDisabled() ? 1 : -1;
			}
			else
			if (second.isFlagEight() && (field.isClearingHit() && field.isClearing() || !field.isClearingHit()))
			{
				return field.isCustomSubtotalsDisabled() ? -1 : 1;
			}

			// Items that are not top-level are placed by the same before-or-after rule; two of
			// them compare equal.
			if (!first.isTopLevel())
			{
				return second.isTopLevel() ? (field.isCustomSubtotalsDisabled() ? 1 : -1) : 0;
			}
			else
			if (!second.isTopLevel())
			{
				return field.isCustomSubtotalsDisabled() ? -1 : 1;
			}
			// Past this point ties never return 0: an equal legacy index, priority or value yields
			// -1.
			if (field.isGrouped2() && !field.isClearing())
				return first.getItemSource().getLegacyNewIndex()<=second.getItemSource().getLegacyNewIndex() ? -1:1;

			if ((field.isClearing()==false) &&
				first.getItemSource().getSortingPriority()!=second.getItemSource().getSortingPriority())
			{
				return first.getItemSource().getSortingPriority()<=second.getItemSource().getSortingPriority()
					? -1:1;
			}

			// Without a format source, items are ordered by cache value.
			if (field.getFormatSource()==null)
			{
				return first.getItemSource().compare(context, second.getItemSource(), true, true)<=0
					? -1 : 1;
			}
			// With a format source, the autoSort values at each item's legacy index decide first;
			// for example 3.0 against 1.5 gives 1. Ties fall through to sorting priority, then to
			// legacy index when grouped, or to value otherwise.
			double ii=field.getAutoSort().valueAt(first.getItemSource().getLegacyNewIndex());
			double kk=field.getAutoSort().valueAt(second.getItemSource().getLegacyNewIndex());
			if (ii>kk) return 1;
			else if (ii<kk) return -1;

			if (first.getItemSource().getSortingPriority()!=second.getItemSource().getSortingPriority())
				return first.getItemSource().getSortingPriority()<=second.getItemSource().getSortingPriority() ? -1:1;

			return field.isGrouped2()
				? first.getItemSource().getLegacyNewIndex()<=second.getItemSource().getLegacyNewIndex() ? -1:1
				: first.getItemSource().compare(context, second.getItemSource(), true, true)<=0 ? -1:1;
		}
	}

	protected class API extends PivotItem3.API
	{
		/**
		 * Gives the API methods access to the item that created them.
		 */
		private PivotItem2 getOuter() { return PivotItem2.this; }

		@Override
		protected SharedContext getGroup()
		{
			return getOuter().getGroup();
		}

		@Override
		protected PivotItem3 getItem() { return getOuter(); }

		@Override
		protected PivotRangeImpl getPivotRange()
		{
			return getOuter().getPivot();
		}
	}
}
