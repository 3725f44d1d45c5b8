/*
 * Models one pivot-table field bound to a cache field, and keeps its items in a single list: items
 * that mirror the cache field's shared items come first, followed by a tail of subtotal items
 * whose length is hiddenCount. rebuildItems, or rebuildFromSource for a grouped source, brings
 * that list back in line with the cache and then appends the subtotal tail, so getItemCount
 * reports the list size minus the tail. invalidate, recalculate and setHitItems set and clear item
 * hit flags, while allHit records that every item is hit. The page selection is stored as
 * cacheItem, with 32765 standing for no item. The file-setting accessors map onto the boolean and
 * int fields, and the AutoSort and AutoShow inner classes sort the items by values that the pivot
 * range fills in and keep the top entries.
 */
package pivot;

import app.sheet.CalcEngine;
import app.sheet.ResolvableFormula;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import app.sheet.FormulaException;
import sheet.core.ListenerBinding;
import sheet.core.LocaleUtils;
import sheet.core.MutableText;
import sheet.core.NullArgumentException;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.FormatException;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.SourceRegistration;
import sheet.core.ValueComparable;

/**
 * The constructors register each instance as a listener on its cache field through sourceBinding,
 * and disposeBase detaches it.
 */
public class PivotField3 extends FieldReference implements CacheField.Listener {
	
	/**
	 * nameBuffer and formulaBuffer are scratch buffers reused by setPage2, setFormula and the
	 * calculated-item methods. Each call re-inits them, so their content is valid only until the
	 * next such call.
	 */
	private MutableText nameBuffer = new MutableText();
	private MutableText formulaBuffer = new MutableText();
	/**
	 * valueHolder and formatOutput are reused on every formatValue call, so the text that call
	 * returns comes from this shared formatOutput.
	 */
	private final CellValue valueHolder;			// for conversion
	private final FormatBuffer formatOutput;

	/**
	 * autoSort is created lazily by getAutoSort, and autoShow only by createAutoShow. While
	 * autoShow is non-null, getDisplayedItem, getDisplayCount and getDisplayItemAt read from it
	 * instead of from items.
	 */
	private AutoSort autoSort;
	private AutoShow autoShow;
	/**
	 * clearing is true while the AutoShow constructor runs sortItems, and clearingHit is true
	 * while sortItems runs items.sort.
	 */
	private boolean clearing;
	private boolean clearingHit;
	/**
	 * Index into the workbook's value formats. applyValueFormat turns it into notAnItemFormat when
	 * resetState runs.
	 */
	private int valueFormatIndex;

	/**
	 * Item order is all regular items first, then the subtotal tail. appendItem inserts before
	 * that tail, and removeUnusedItems strips it again.
	 */
	private final PivotItem2.Array items;					// unsorted
	/**
	 * With eCustom, one subtotal item is added for each set flag. eAutomatic adds a single
	 * subtotal item, and eNone adds none.
	 */
	private PivotFieldOptions.ESubtotalType subtotalType;
	/**
	 * Eleven flags, where index 0 is sum and index 10 is varp, as the want*Subtotal accessors read
	 * them.
	 */
	private boolean[] subtotalFlags;
	/**
	 * Length of the subtotal tail at the end of items. getItemCount subtracts it, and appendItem
	 * inserts in front of it.
	 */
	private int hiddenCount;

	/**
	 * These flags back the file settings under other names: deleteCalculatedItem serves
	 * wantAllItemsShown, and allowDragToRowFlag, allItemsHidden, automatic and cannotGroup serve
	 * drag to row, column, page and off.
	 */
	private boolean deleteCalculatedItem;
	private boolean allowDragToRowFlag;
	private boolean allItemsHidden;
	private boolean automatic;
	private boolean cannotGroup;
	/**
	 * cannotUseAlternateBifStorage and cannotUseCustomSubtotals together encode the sort type that
	 * getSortType reads back.
	 */
	private boolean cannotUseAlternateBifStorage;
	private boolean cannotUseCustomSubtotals;
	/**
	 * custom gates createAutoShow, and date serves wantTopAutoShow.
	 */
	private boolean custom;
	private boolean date;
	private boolean fieldNotCalcField;
	private boolean fieldNotInPageArea;
	/**
	 * fieldUsedMultipleTimes serves wantOutline, generic serves wantBlankRows, and
	 * itemFormulaWithIndexName serves wantTopSubtotals.
	 */
	private boolean fieldUsedMultipleTimes;
	private boolean generic;
	private boolean itemFormulaWithIndexName;

	/**
	 * Auto show item count, read back by getItemPageCount and getAutoShowCount. AutoShow keeps
	 * this many items, plus any ties.
	 */
	private int complexSummaryLimit;
	/**
	 * Cached position of the derivedItemBinding source in the body entry set. getRankByIndex(true)
	 * refreshes it, and it is -1 when there is no source.
	 */
	private int rankByIndex;
	/**
	 * Cached position of the formatBinding source in the body entry set. getNullNameRank(true)
	 * refreshes it, and it is -1 when there is no source.
	 */
	private int nullNameRank;
	
	/**
	 * Caption text. getDisplayName returns null when this field is null.
	 */
	private String nameText;
	
	/**
	 * The number format that getFormat(false), getDefaultFormat and formatValue use.
	 */
	private NumberFormatSpec notAnItemFormat;
	
	// misc
	
	private int numeric;
	/**
	 * Refusing to clear while an item still has hidden details is enforced in setTooManyItems.
	 */
	private boolean tooManyItems;
	/**
	 * Refusing to clear while an item is still hidden is enforced in setTwiceEnteredFields.
	 */
	private boolean twiceEnteredFields;
	/**
	 * True once invalidate has hit every item. addItem2 and insertItem hit new items while it is
	 * set, so the flag stays accurate; recalculate and rebuildItems reset it.
	 */
	private boolean allHit;
	
	/* binding, listeners */
	
	private final SourceRegistration sourceBinding;
	/**
	 * The source bound here ranks items for auto show, through getRankByIndex and AutoShow. The
	 * source bound to formatBinding orders items for auto sort, through getNullNameRank and
	 * sortItems.
	 */
	private ListenerBinding derivedItemBinding;
	private ListenerBinding formatBinding;
	{
		this.allHit = false;
		this.derivedItemBinding = new ListenerBinding(
				new DA.Listener() {
				public void onSummaryRemoved(final DA item) {
					// When the bound source is removed, the binding is dropped and custom is
					// cleared, so createAutoShow stops building an AutoShow.
					PivotField3.this.setDerivedItemSource(null);
					custom = false;
				}
			});
		this.formatBinding = new ListenerBinding(
				new DA.Listener() {
					public void onSummaryRemoved(final DA item) {
						// Clearing cannotUseAlternateBifStorage makes getSortType report 0 once
						// the sort source is gone.
						PivotField3.this.setFormatSource(null);
						cannotUseAlternateBifStorage = false;
					}
				});
	}
	/* field source */
	private final CacheField cacheField;
	/**
	 * The selected page item. null means no item is selected, and getCacheIndex encodes that as
	 * 32765.
	 */
	private PivotItem2 cacheItem;
	
	/**
	 * compactFlag and pageHierarchyIndex are stored for the file accessors only.
	 */
	boolean compactFlag = false;
	private int pageHierarchyIndex = 0;
	/**
	 * Counts the top-level items created through makeItem, so that makeItem can derive hiddenCount
	 * from the list size.
	 */
	private int fixedItemCount = 0;
	
	// construction
	PivotField3(final PivotRangeImpl pivot, final CacheField field) {
		super(pivot);
		this.cacheField = field;
		this.sourceBinding = new ListenerBinding(this, field);
		this.hiddenCount = 0;
		
		// A field whose group definition derives from another cache field starts with no subtotal;
		// all other fields start with the automatic subtotal.
		final PivotGroupBase groupDef = field.getGroupDef();
		final CacheField derivedGroupDef =
			(groupDef != null) ? groupDef.getDerivedGroupDef() : null;
		
		if (derivedGroupDef != null) {
			this.subtotalType = PivotFieldOptions.ESubtotalType.eNone;
		} else {
			this.subtotalType = PivotFieldOptions.ESubtotalType.eAutomatic;
		}
		
		// All eleven subtotal flags start off, so the custom subtotal set is empty.
		this.subtotalFlags = new boolean[11];
		
		this.items = new PivotItem2.Array();
		
		this.deleteCalculatedItem = false;
		
		// The drag and page flags start as true for every field but a calculated one, which
		// stays in the data area.
		if (! field.isCalculated()) {
			this.allowDragToRowFlag = true;
			this.allItemsHidden = true;
			this.automatic = true;
		}
		
		// These defaults allow dragging the field off. The false/true pair makes getSortType
		// return 0, date true makes wantTopAutoShow true, and the auto show count starts at 10.
		this.cannotGroup = true;
		this.cannotUseAlternateBifStorage = false;
		this.cannotUseCustomSubtotals = true;
		this.custom = false;
		this.date = true;

		this.complexSummaryLimit = 10;
		
		this.fieldNotCalcField = field.isNotCalcField();
		this.fieldNotInPageArea = false;

		this.fieldUsedMultipleTimes = false;
		this.generic = false;
		this.itemFormulaWithIndexName = false;
		
		// A grouped field takes its group definition's default format; any other field takes the
		// workbook's default value format.
		if (this.isGrouped2())
			this.notAnItemFormat = this.cacheField.getGroupDef().getDefaultFormat(this.getWorkbook());
		else
			this.notAnItemFormat = this.getWorkbook().getDefaultValueFormat();

		
		this.valueHolder = new CellValue();
		this.formatOutput = new FormatBuffer();
	}
	
	PivotField3(
			final PivotRangeImpl	pivot,
			final CacheField		field,
			final int itemCount,
			final MutableText nameText
			) {
		// This constructor builds a field that is later filled by the reader. Its flags stay at
		// the Java defaults (false and 0) and its subtotal type is eNone. notAnItemFormat is left
		// unset here and gets its value through resetState or setNotAnItemFormat.
		super(pivot, nameText);
		this.cacheField = field;
		this.sourceBinding = new ListenerBinding(this, field);
		this.hiddenCount = 0;

		this.subtotalType = PivotFieldOptions.ESubtotalType.eNone;
		this.subtotalFlags = new boolean[11];
		this.items = new PivotItem2.Array();
		this.valueHolder = new CellValue();
		this.formatOutput = new FormatBuffer();
		// Reserves room for itemCount items ahead of the addItem and makeItem calls.
		this.items.preAllocate(itemCount);
	}


	protected PivotItem2 addItem2(final int index, final int cacheIndex, final MutableText name) {
		// A negative cacheIndex creates an item with no cache source, which is how subtotal items
		// are made.
		final CacheItem cacheItem = (cacheIndex < 0) ? null : this.cacheField.getSharedItem(cacheIndex);
		PivotItem2 item = new PivotItem2(this, index, cacheItem, name);
		
		// New items inherit the hit state while allHit is set, so invalidate's early return stays
		// correct.
		if (this.allHit) item.setHit();
		this.items.add(item);
		return item;
	}
	protected PivotItem2 insertItem(CacheItem source, int position) {
		PivotItem2 item = new PivotItem2(this, source);
		if (this.allHit) item.setHit();
		this.items.insert(item, position);
		return item;
	}
	protected PivotItem2 appendItem(CacheItem trg) {
		// Inserts before the subtotal tail. For example, with 5 items and an automatic subtotal
		// (hiddenCount 1), the new item goes to position 4 and the subtotal item moves to 5.
		final int pos = this.items.getSize() - this.hiddenCount;
		return this.insertItem(trg, pos);
	}

	/**
	 * Expects removeUnusedItems to have run first; otherwise a second tail would be appended after
	 * the first.
	 */
	protected void addSubtotalItems() {
		if (this.subtotalType == PivotFieldOptions.ESubtotalType.eCustom) {
			// hiddenCount is rebuilt from the flags. For example, with flags 0 and 3 set, two
			// subtotal items are appended and hiddenCount ends at 2.
			this.hiddenCount = 0;

			for (int i = 0; i < 11; i++) {
				if (this.subtotalFlags[i]) {
					this.addItem2(PivotItem2.sizeAt(i), -1, null);	// don't link into cache
					this.hiddenCount++;
				}
			}
		} else if (this.subtotalType == PivotFieldOptions.ESubtotalType.eAutomatic) {
			// Automatic subtotals append one item with index 1. eNone appends nothing and leaves
			// hiddenCount as the caller set it.
			this.hiddenCount = 1;
			this.addItem2(1, -1, null);
		}
	}
	
	@Override
	public ResettableCopyable sharedNewInstance(final CopyContext ctx) {
		// Builds the copy with the first constructor over the destination pivot range and cache
		// field; sharedCopy then overwrites the state those defaults set.
		return new PivotField3(
			(PivotRangeImpl)this.getPivotRange().getDstCopy(ctx),
			(CacheField)this.cacheField.getDstCopy(ctx));
	}
	
	// copying
	@Override
	public void sharedCopy(ValueComparable src_, CopyContext ctx) {
		final PivotField3 src = (PivotField3)src_;

		// Items are copied first, before the flags and before cacheItem is mapped.
		this.items.copy(src.items, ctx);

		// copy primitives

		this.subtotalType = src.subtotalType;
		// Copies values into this field's own array, so the two fields do not share flags.
		System.arraycopy(
				src.subtotalFlags, 0, this.subtotalFlags, 0, 
				11);
		
		this.hiddenCount = src.hiddenCount;

		// copy flags
		//
		this.deleteCalculatedItem = src.deleteCalculatedItem;
		this.allowDragToRowFlag = src.allowDragToRowFlag;
		this.allItemsHidden = src.allItemsHidden;
		this.automatic = src.automatic;
		this.cannotGroup = src.cannotGroup;
		this.cannotUseAlternateBifStorage = src.cannotUseAlternateBifStorage;
		this.cannotUseCustomSubtotals = src.cannotUseCustomSubtotals;
		this.custom = src.custom;
		this.date = src.date;
		this.fieldNotCalcField = src.fieldNotCalcField;
		this.fieldNotInPageArea = src.fieldNotInPageArea;
		this.fieldUsedMultipleTimes = src.fieldUsedMultipleTimes;
		this.generic = src.generic;
		this.itemFormulaWithIndexName = src.itemFormulaWithIndexName;
		
		this.complexSummaryLimit = src.complexSummaryLimit;
		this.rankByIndex = src.rankByIndex;
		this.nullNameRank = src.nullNameRank;
		
		this.nameText = src.nameText;
		
		// The format and both binding sources are mapped through ctx rather than assigned
		// directly.
		this.notAnItemFormat = (NumberFormatSpec)src.notAnItemFormat.getDstCopy(ctx);
		
		this.numeric = src.numeric;
		this.tooManyItems = src.tooManyItems;
		this.twiceEnteredFields = src.twiceEnteredFields;
		this.allHit = src.allHit;
		
		this.derivedItemBinding.copy(src.derivedItemBinding, ctx);
		this.formatBinding.copy(src.formatBinding, ctx);
		
		super.sharedCopy(src_, ctx);
		
		// The page selection is mapped through ctx after super.sharedCopy; null stays null.
		this.cacheItem =
			(src.cacheItem != null)
			? (PivotItem2)src.cacheItem.getDstCopy(ctx)
			: null;
	}
	
	@Override
	protected void disposeBase() {
		// Detaches the cache-field listener and both data bindings.
		this.sourceBinding.dispose();
		this.derivedItemBinding.dispose();
		this.formatBinding.dispose();
	}
	
	@Override
	void invalidate() {
		// Nothing to do when everything is already hit, because new items inherit hits while
		// allHit holds.
		if (this.allHit)
			return;
		
		int itemCount = this.getItemSize();
		
		while (itemCount-- > 0) {
			this.getItem(itemCount).setHit();
		}
		// The null item is hit together with the regular items.
		this.getNullItem().setHit();
		this.allHit = true;
	}
	@Override
	void recalculate() {
		// Clears every item's hit, including the null item, and drops allHit so that invalidate
		// can hit them again.
		this.allHit = false;
		
		int itemCount = this.getItemSize();
		
		while (itemCount-- > 0) {
			this.getItem(itemCount).clearHit();
		}
		this.getNullItem().clearHit();
	}
	@Override
	boolean isEditable() {
		// A field counts as editable only while every item is hit.
		return this.allHit;
	}

	// bit 1 hits the first visible item, bits 2 and 4 alternate for the
	// following ones, bit 8 allows the last one; 15 hits all, 0 only a single item
	@Override
	public boolean setHitItems(int category_) {
		// Returns whether any item was hit. Every branch except 15 first clears all hits through
		// recalculate.
		boolean touched = false;
		int itemCount = this.getItemSize();

		if (category_ == 15) {
			this.invalidate();
			touched = true;
		} else if (category_ == 0) {
			this.recalculate();
			
			// Category 0 hits an item only when the field has exactly one item.
			if (itemCount == 1) {
				this.getItem(0).setHit();
				touched = true;
			}
		} else if (category_ == 8) {
			this.recalculate();
			
			// hit only the last visible item
			for (int cursor = itemCount; --cursor >= 0; ) {
				PivotItem2 item = this.getItem(cursor);
				if (item.isVisible()) {
					item.setHit();
					return true;
				}
			}
		} else {
			this.recalculate();
			
			// Walks the visible items, deciding each one's hit when the next visible item is
			// found. Example with category 5 and visible items A, B, C, D: A is hit by bit 1, B is
			// skipped because bit 2 is clear, C is hit by bit 4, and D is not hit because bit 2 is
			// clear again.
			boolean goalAchieved = (category_&1) != 0;
			boolean hopeToAchieve = false;
			
			int cursor = 0;
			PivotItem2 last = null;
			
			// The loop has an empty body. The assignment in its condition leaves last on the first
			// visible item, or on the last item scanned when none is visible.
			for (; cursor < itemCount && ! (last = this.getItem(cursor)).isVisible(); cursor++) {
			}
			while (++cursor < itemCount) {
				PivotItem2 next = this.getItem(cursor);
				if (next.isVisible()) {
					if (goalAchieved) {
						last.setHit();
						touched = true;
					}
					last = next;
					
					// The mask alternates between 2 and 4 for the second and later visible items.
					int mask = hopeToAchieve ? 4 : 2;
			
					goalAchieved = (category_&mask) != 0;
					hopeToAchieve = !hopeToAchieve;
				}
			}
			// The final visible item is hit only when bit 8 is set and the alternation also
			// selected it.
			if (goalAchieved && (category_&8) != 0) {
				last.setHit();
				touched = true;
			}
		}
		return touched;
	}

	@Override
	protected boolean        allowsDrag() {
		// Dragging is allowed only while the cache field has fewer than 32500 unique items.
		return (this.cacheField.getUniqueItemCount() < 32500);
	}

	protected final PivotFieldOptions.ESubtotalType getSubtotalType() {
		return this.subtotalType;
	}

	protected final void setSubtotalType(PivotFieldOptions.ESubtotalType type) {
		this.subtotalType = type;
	}

	protected final int getHiddenCount() {
		return this.hiddenCount;
	}

	protected final void setHiddenCount(int c) {
		this.hiddenCount = c;
	}

	protected final boolean getSubtotalFlag(int index) {
		return this.subtotalFlags[index];
	}

	/**
	 * Goes through setSubtotalFlag, so it throws the same calculated-item error.
	 */
	protected final void setSubtotal(int index, boolean flag) throws PivotTableException {
		setSubtotalFlag(index, flag);
	}

	/**
	 * True for a calculated field, whose values come from a formula over other fields.
	 */
	protected boolean isFormulaField() {
		return this.cacheField.isCalculated();
	}

	protected final void setSubtotalFlag(int index, boolean flag) throws PivotTableException {
		// Turning a flag on is refused while the cache has calculated items; turning a flag off
		// always succeeds.
		if (flag && this.getPivotRange().getCache().getCalculatedItemCount() > 0)
			throw new PivotTableException(PivotTableException.eNoCustomTotalsAndCalcItems);
		this.subtotalFlags[index] = flag;
	}

	protected final boolean hasAnySubtotalFlag() {
		// Checks all eleven flags regardless of subtotalType.
		for (int i = 0; i < 11; i++)
			if (this.subtotalFlags[i])
				return true;
		return false;
	}

	protected void           setDerivedItemSource(DA trg) {
		this.derivedItemBinding.setSource(trg);
	}

	protected void           setFormatSource(DA trg) {
		this.formatBinding.setSource(trg);
	}

	protected boolean        hasDerivedItemSource() {
		return this.derivedItemBinding.hasSource();
	}

	protected boolean        hasFormatSource() {
		return this.formatBinding.hasSource();
	}

	protected DA   getDerivedItemSource() {
		return (DA)this.derivedItemBinding.getSource();
	}

	protected DA   getFormatSource() {
		return (DA)this.formatBinding.getSource();
	}

	protected final int getComplexSummaryLimit()                          { return this.complexSummaryLimit; }
	protected final void setComplexSummaryLimit(int value) { this.complexSummaryLimit = value; }

	/**
	 * With resolve set, recomputes the cached position from the bound derived source (-1 when
	 * there is none). Otherwise it returns the last cached value or the one set by setRankByIndex.
	 */
	protected final int getRankByIndex(boolean resolve) {
		if (resolve) {
			if (this.hasDerivedItemSource()) {
				
				PivotTable summaries = this.getPivotRange().getBodyEntrySet();
				
				this.rankByIndex =
					summaries.indexOfItem(this.getDerivedItemSource());
			} else {
				this.rankByIndex = -1;
			}
		}
		return this.rankByIndex;
	}
	/**
	 * Same scheme as getRankByIndex, applied to the format source and nullNameRank.
	 */
	protected final int getNullNameRank(boolean resolve) {
		if (resolve) {
			if (this.hasFormatSource()) {
				PivotTable summaries = this.getPivotRange().getBodyEntrySet();
				this.nullNameRank =
					summaries.indexOfItem(this.getFormatSource());
			} else {
				this.nullNameRank = -1;
			}
		}
		return this.nullNameRank;
	}
	protected final void setRankByIndex(final int value) { this.rankByIndex = value; }
	protected final void setNullNameRank(final int index) { this.nullNameRank = index; }
	
	protected final void setNameText(final String value) { this.nameText = value; }
	public final String getNameText() { return this.nameText; }

	/**
	 * The caption given to the field, or null when it shows its source name.
	 */
	protected final String getCaption() { return this.nameText; }
	
	protected final boolean isAlternateBifStorage() { return this.cannotUseAlternateBifStorage; }
	protected final boolean isCustomSubtotalsDisabled() { return this.cannotUseCustomSubtotals; }
	protected final boolean isCustom() { return this.custom; }
	protected final boolean isDate() { return this.date; }
	protected final boolean isNotCalcField() { return this.fieldNotCalcField; }
	protected final boolean isNotInPageArea() { return this.fieldNotInPageArea; }

	protected final boolean isClearing() { return this.clearing; }
	protected final boolean isClearingHit() { return this.clearingHit; }

	protected final void setDeleteCalculatedItem(boolean value) { this.deleteCalculatedItem = value; }
	protected final void setAllowDragToRowFlag(boolean value) { this.allowDragToRowFlag = value; }
	protected final void setAllItemsHidden(boolean value) { this.allItemsHidden = value; }
	protected final void setAutomatic(boolean value) { this.automatic = value; }
	protected final void setCannotGroup(boolean value) { this.cannotGroup = value; }
	protected final void setCannotUseAlternateBifStorage(boolean value) { this.cannotUseAlternateBifStorage = value; }
	protected final void setCannotUseCustomSubtotals(boolean value) { this.cannotUseCustomSubtotals = value; }
	protected final void setCustom(boolean value) { this.custom = value; }
	protected final void setDate(boolean value) { this.date = value; }
	protected final void setFieldNotCalcField(boolean value) { this.fieldNotCalcField = value; }
	protected final void setFieldNotInPageArea(boolean value) { this.fieldNotInPageArea = value; }

	protected final void setClearing(boolean value) { this.clearing = value; }
	protected final void setClearingHit(boolean value) { this.clearingHit = value; }

	protected final boolean isFieldUsedMultipleTimes() { return this.fieldUsedMultipleTimes; }
	protected final boolean isGeneric() { return this.generic; }
	protected final boolean isItemFormulaWithIndexName() { return this.itemFormulaWithIndexName; }
	/**
	 * True only for a custom subtotal tail that is non-empty. An automatic tail gives false.
	 */
	protected final boolean hasHiddenCustomItems() { return this.hiddenCount > 0 && this.subtotalType == PivotFieldOptions.ESubtotalType.eCustom; }
	protected final void setFieldUsedMultipleTimes(boolean value) { this.fieldUsedMultipleTimes = value; }
	protected final void setGeneric(boolean value) { this.generic = value; }
	protected final void setItemFormulaWithIndexName(boolean value) { this.itemFormulaWithIndexName = value; }
	
	@Override
	protected void resetState() {
		// Replaces notAnItemFormat with the workbook format at valueFormatIndex, discarding one
		// set by setNotAnItemFormat or rebuildItems.
		this.applyValueFormat();
	}
	
	protected final void setValueFormatIndex(final int value) { this.valueFormatIndex = value; }
	
	private void applyValueFormat() {
		this.notAnItemFormat = this.getWorkbook().getValueFormat(this.valueFormatIndex);
	}
	@Override
	protected final NumberFormatSpec getFormat(boolean resolveGroup) {
		// For a grouped field, resolveGroup asks the group definition and ignores the stored
		// format.
		if (resolveGroup && this.isGrouped2()) {
			return this.cacheField.getGroupDef().getDefaultFormat(getWorkbook());
		}
		return this.notAnItemFormat;
	}
	@Override
	protected final NumberFormatSpec getDefaultFormat() {
		return this.getFormat(false);
	}
	protected final void setNotAnItemFormat(NumberFormatSpec format) {
		this.notAnItemFormat = format;
	}
	
	protected MutableText formatValue(double value, boolean withoutDotZero) {
		valueHolder.setValue(value);
		
		NumberFormatSpec format = this.getDefaultFormat();
		// The format is chosen only when the default is the workbook default format object itself
		// (compared by identity).
		if (withoutDotZero && (format == this.getWorkbook().getDefaultValueFormat())) {
			// IEEEremainder rounds to the nearest even quotient. So 3.0 gives 0 and uses format
			// 14, 2.5 gives 0.5 and uses 22, and 0.5 or any negative value uses 19.
			if (value < 1.0)
				format = this.getWorkbook().getValueFormat(19);
			else if (Math.IEEEremainder(value, 1.0) == 0.0)
				format = this.getWorkbook().getValueFormat(14);
			else
				format = this.getWorkbook().getValueFormat(22);
		}
		
		// The result is read from the shared formatOutput buffer.
		format.format(this.getGroup(), valueHolder, this.formatOutput);
		return this.formatOutput.getBufferWithSpaces();
	}

	
	/* find */
	
	protected PivotItem2 getFirstItem() {
		// Returns the first list entry, which is not necessarily visible.
		return this.items.getItem5(0);
	}
	// last displayed item before the subtotal items that is not hidden
	protected PivotItem2 getLastItem() {
		// Starts at the last display slot before the subtotal tail. For example, with 6 displayed
		// items and hiddenCount 1, it starts at 4 and steps back past hidden items.
		int idx = this.getDisplayCount() - (this.getHiddenCount()+1);
		PivotItem2 item;
		for (
			item = this.getDisplayedItem(idx);
			item != null && item.isHidden();
			item = this.getDisplayedItem(idx)
		) {
			idx--;
		}
		return item;
	}
	
	protected boolean hasSortingSource() {
		final CacheField cachefield = this.getSourceField();
		return cachefield.isInheritedSource() || cachefield.isSortedSource();
	}
	
	protected PivotItem2 findCacheItem() {
		PivotItem2 cacheItem = null;
		
		if (this.cacheItem != null) {
			// When the stored instance has left the list, for example after a rebuild, the method
			// falls back to the item at the stored item's legacy new index.
			if (this.indexOfItem(this.cacheItem) < 0) {
				// the instance is no longer in the list; take the item at its index
				cacheItem = this.getItem(this.cacheItem.getLegacyNewIndex());
			} else {
				cacheItem = this.cacheItem;
			}
		}
		return cacheItem;
	}
	
	// automatic page item or -1
	public int getPageItemIndex() {
		// Requires the field to be in the page area; otherwise it throws AssertionError.
		if (this.getArea2() != this.getPivotRange().getPageAreaSet()) {
			throw new AssertionError();
		}
		final int idx = this.getCacheIndex();
		// Translates the 32765 no-selection code into -1.
		return (idx != 32765) ? idx : (-1);
	}
	
	protected void setCacheItem(PivotItem2 cacheItem) throws PivotException {
		// null is accepted and clears the selection. A non-null item must already belong to this
		// field's items.
		if (null != cacheItem && this.indexOfItem(cacheItem) == -1) {
			throw new PivotException(PivotException.eNotAnItem);
		}
		this.cacheItem = cacheItem;
	}
	// 32765 stands for no cache item
	protected void setCacheIndex(int i) throws PivotException {
		if (i == 32765) {
			this.cacheItem = null;
		} else {
			// Any other index is resolved through getItem and then checked for membership by
			// setCacheItem.
			this.setCacheItem(this.getItem(i));
		}
	}
	protected int getCacheIndex() {
		// Reports the item's legacy new index, not its position in the list.
		return (this.cacheItem != null)
			? this.cacheItem.getLegacyNewIndex()
			: 32765;
	}
	
	
	protected PivotItem2  getItem(int i)                            {
		return this.items.getItem5(i);
	}

	protected PivotItem2   getDisplayedItem(int i) {
		// While auto show is active, positions refer to its shown list.
		return (this.autoShow != null)
			? this.autoShow.getShownItem(i)
			: this.items.getItem5(i);
	}

	protected int          findItemIndex(MutableText name) {
		// Returns -1 when no item has the name, which callers test for.
		return this.items.indexOfName(name);
	}
	protected void move(int dst, int src) {
		PivotItem2 item = this.getItem(src);
		// dst is applied after the removal. For example, with A, B, C, move(2, 0) removes A and
		// inserts it at 2, giving B, C, A.
		this.items.delete(src, 1);
		this.items.insert(item, dst);
	}
	protected MutableText        getRawName()                             {
		// Unlike getName, this does not fall back to the cache field name, so it may return null.
		return super.getName();
	}
	protected boolean      isTooManyItems() {
		return this.tooManyItems;
	}
	protected void setTooManyItems(boolean b) {
		// A clear request is honoured only when no item has hidden details. Example: with 3 items
		// where item 1 has hidden details, the scan stops at index 1 and the flag stays true.
		if (this.tooManyItems && ! b) {
			// stays set while any item still has hidden details
			int idx = this.getItemSize();
			// The scan runs from the last item down; reaching index -1 means no item blocked the
			// clear.
			do {
				if (--idx < 0) {
					this.tooManyItems = b;
					return;
				}
			} while ( ! this.items.getItem5(idx).isDetailHidden());
			b = true;
		}
		this.tooManyItems = b;
	}
	
	protected boolean isTwiceEnteredFields() {
		return this.twiceEnteredFields;
	}
	protected void setTwiceEnteredFields(boolean b) {
		// Same scheme as setTooManyItems, but the check is whether any item is hidden.
		if (this.twiceEnteredFields && ! b) {
			// stays set while any item is still hidden
			int idx = this.getItemSize();
			do {
				if (--idx < 0) {
					this.twiceEnteredFields = b;
					return;
				}
			} while ( ! this.items.getItem5(idx).isHidden());
			b = true;
		}
		this.twiceEnteredFields = b;
	}
	
	/* sorting/filtering */
	
	protected AutoSort getAutoSort()                            {
		// Created on first use; isAutoSort stays false until then.
		if (this.autoSort == null) {
			this.autoSort = new AutoSort();
		}
		return this.autoSort;
	}

	protected boolean isAutoSort() {
		return this.autoSort != null;
	}

	protected boolean isAutoShow() {
		return this.autoShow != null;
	}

	protected CacheField getSourceField() { return this.cacheField; }

	protected CacheField getCacheField() { return this.cacheField; }
	
	private PivotItem2 findItemMatching(CacheItem cacheItem, final boolean isGrouped) {
		// Returns the first item in list order whose source is this exact cache item or, for
		// grouped matching, has an equal key.
		final Object key = cacheItem.getKey();
		PivotItem2 item = null;
		
		for (int i = 0, n = this.getItemSize(); i < n; ++i) {
			PivotItem2 cursor = this.items.getItem5(i);
			
			CacheItem trg = cursor.getItemSource();
			
			if (trg == cacheItem) {
				item = cursor; break;
			}
			if (isGrouped) {
				final Object key_ = trg.getKey();
				// Keys must be of the same class before equals is consulted, so an Integer 1 and a
				// Double 1.0 do not match. Two null keys match.
				if ((key == key_)
					|| ((key != null)
						&& (key_ != null)
						&& (key.getClass() == key_.getClass())
						&& (key.equals(key_)))) {
					item = cursor; break;
				}
			}
		}
		return item;
	}
	
	protected PivotItem2 findItem(CacheItem cacheItem_) {
		// Matches by identity of the source only.
		return this.findItemMatching(cacheItem_, false);
	}
	
	protected int getItemSize() { return this.items.getSize(); }

	/**
	 * Includes the subtotal tail, unlike getItemCount.
	 */
	protected int getPivotItemCount() { return this.items.getSize(); }

	protected PivotItem2 getPivotItem(int index) { return this.items.getItem5(index); }

	protected int getDisplayCount() {
		return (this.autoShow != null)
			? this.autoShow.getShownCount() 
			: this.items.getSize();
	}
	
	protected int countUnhiddenItems() throws PivotException {
		int count = 0;
		// getItemCount excludes the subtotal tail and may trigger a forced rebuild for a field
		// outside all areas.
		for (int idx = this.getItemCount(); --idx >= 0; ) {
			if ( ! this.getItem(idx).isHidden()) {
				++count;
			}
		}
		return count;
	}
	
	/* rebuild() */
	
	// removes all items that are not top level, i.e. the subtotal items
	protected void removeUnusedItems() {
		int idx = this.getItemSize();
		// Scans backwards so that removals do not shift indexes still to be visited. Afterwards
		// the list holds no subtotal tail, so hiddenCount is reset to 0.
		while (--idx >= 0) {
			PivotItem2 item = this.items.getItem5(idx);
			if ( ! item.isTopLevel())
				this.items.remove(item);
		}
		
		this.hiddenCount = 0;
	}

	// links each item's source slot back to the item
	protected void relinkItems() {
		int idx = this.getItemSize();
		while (--idx >= 0) {
			PivotItem2 item = this.items.getItem5(idx);
			CacheItem src = item.getItemSource();
			
			if (src != null) {
				// The slot at the source's legacy new index receives this item as its parent;
				// getSourceItem reads it back.
				PivotItem2 item_ = (PivotItem2)this.items.getObject(src.getLegacyNewIndex());
				
				item_.setParentItem(item);
			}
		}
	}
	
	protected PivotItem2 getSourceItem(int newIdx) {
		return ((PivotItem2)this.items.getObject(newIdx)).getParentItem();
	}

	protected PivotItem2 getDisplayItemAt(int displayIdx) {
		// With auto show active, the lookup uses the shown item keyed by source index; otherwise
		// it uses the parent linked into that slot by relinkItems.
		return (this.autoShow != null)
			? this.autoShow.getShownItemAt(displayIdx)
			: this.items.getItem5(displayIdx).getParentItem();
	}
	
	protected void markIndexesUnused() {
		this.items.setNewIndexToUnused();
	}
	
	protected void resetItemFlags() {
		for (int idx = 0; idx < this.items.getSize(); ++idx) {
			this.getItem(idx).setFilter(false);
		}
	}
	
	protected void compactIndexes() {
		// rebuildFromSource relies on this to remove the items still marked unused.
		this.items.compact(0);
	}
	
	protected void refreshItems() throws PivotException {
		// Does not force a rebuild, so a field outside all areas may simply have its items
		// cleared.
		this.rebuildItems(false, false);
	}
	
	protected void rebuildItems(boolean forceRebuild, boolean remove) throws PivotException {
		// A rebuild invalidates the hit state, so new items start unhit.
		this.allHit = false;
		
		// When the stored format has legacy new index 0, a format override from the source field
		// is cloned and registered as a new workbook value format.
		if (this.getDefaultFormat().getLegacyNewIndex() == 0) {
			NumberFormatSpec format = this.getSourceField().getFormatOverride();
			if (format != null)
				this.setNotAnItemFormat(this.getWorkbook().newValueFormat((NumberFormatSpec)format.clone(this.getWorkbook().getNullCopyInfo())));
		}
		
		// a field outside all areas keeps no items unless forced or it has calculated items
		if ( ! forceRebuild
			&& (this.getArea2() == null)
			&& ((this.getItemSize() == 0) || ! this.hasCalculatedItems())) {
			this.items.clear();
			return;
		}
		
		final int srcCapacity = this.getSourceField().getSharedItemCount();
		  
		// Throws before touching items when the cache field has more than 32500 shared items.
		if (srcCapacity > 32500)
			throw new PivotException(PivotException.eTooManyItems);
		
		CacheField cacheField = this.getSourceField();
		boolean isSortedSourceField = cacheField.isSortedSource();
		
		if (cacheField.getGroupDef() instanceof PivotGroupField) {
			this.rebuildFromSource();
		} else {
			
			// A change in the source's numeric kind discards all items, so every one is re-added
			// from the cache below.
			if (numeric != this.getSourceField().getNumericKind()) {
				items.clear();
				numeric = this.getSourceField().getNumericKind();
			}
			
			// Records whether the list was empty before the rebuild; only then is the result
			// sorted afterwards.
			boolean removeUsed = (this.items.getSize() == 0);
			
			this.removeUnusedItems();
			
			boolean[] usedItems = new boolean[srcCapacity];
			
			// 1. mark the cache items that still have an item
			
			int itemCount = this.items.getSize();
			
			for (int idx = 0; idx < itemCount; ++idx) {
				PivotItem2 item = this.getItem(idx);
				CacheItem srcItem = item.getItemSource();
				
				// Items whose source index is unused, or uninitialized on a sorted source, lose
				// their slot. The others mark their source index as present and copy flag eight.
				if ( ! srcItem.isUnusedIndexFlag()
					&& ( ! isSortedSourceField || ! srcItem.isUninitializedIndexFlag())) {
					usedItems[srcItem.getLegacyNewIndex()] = true;
					
					item.setFlagEight(srcItem.isFlagEight());
				} else {
					this.items.setObject(idx, null);
				}
				item.setUsed();
			}
		
			// 2. add items for the cache items not yet present
			
			for (int idx = 0; idx < srcCapacity; ++idx) {
				if ( ! usedItems[idx]) {
					CacheItem trg = cacheField.getSharedItem(idx);
					PivotItem2 newItem = this.appendItem(trg);
					
					newItem.setFlagEight(trg.isFlagEight());
					newItem.setCalculatedFlag(trg.isCalculated());
					newItem.setUsed();
				}
			}
			
			// Sorting happens only on a first fill, so a refresh keeps the existing item order.
			if (removeUsed && ! this.getSourceField().isSortedSource())
				this.items.sort();
			
			this.compactIndexes();
				
			// The subtotal tail is rebuilt last so that it stays behind every regular item.
			this.addSubtotalItems();
		}
	}

	
	protected void rebuildFromSource() throws PivotException {
		// When the list starts empty, step 1 skips matching and copies the base field's items
		// directly.
		final boolean removeUsed = this.items.getSize() == 0;
		this.removeUnusedItems();
		
		final CacheField cacheField = this.getSourceField();
		final CacheField baseField = cacheField.getGroupDef().getDerivedGroupDef();
		// The base field is the pivot field over the cache field that this group definition
		// derives from.
		final PivotField3 baseField_ = this.getPivotRange().findFieldForCache(baseField);
		
		// 1. copy items over from the base field that are not already present.
		
		for (int idx = 0, limit = baseField_.getItemCount(); idx < limit; ++idx) {
			final CacheItem baseItem = baseField_.getItem(idx).getItemSource();
			// Base items already matched by source or equal key are skipped. A missing one is
			// inserted at the same index, preferring this field's own shared item when it matches.
			final PivotItem2 newItem = removeUsed ? null : this.findItemMatching(baseItem, true); 
			
			if (newItem == null) {
				final CacheItem masterItem = removeUsed ? null : cacheField.matchSharedItem(baseItem);
				this.insertItem(masterItem != null ? masterItem : baseItem, idx);
			}
		}
		// 2. flag all items as unused.
		// 3. go through all source items; flag matching items as used,
		//    add the others to the list.
		this.markIndexesUnused();
		
		for (int i = 0, n = cacheField.getSharedItemCount(); i < n; ++i) {
			final CacheItem trg = cacheField.getSharedItem(i);
			// Identity match only. A found item copies flag eight and marks the shared item used.
			PivotItem2 item = this.findItem(trg);
			
			if (item == null) {
				// Group lists go in front of the item matching their first member, so each group
				// precedes its members.
				if ((trg instanceof PivotItemList)) {
					// insert group items before the item matching their first member
					PivotItem2 listItem =
						this.findItemMatching(((PivotItemList)trg).getItem(0), true); 
					item = this.insertItem(trg, this.indexOfItem(listItem));
				} else {
					// After removeUnusedItems, hiddenCount is 0, so this appends at the end.
					item = this.appendItem(trg);
				}

			} else {
				item.setFlagEight(trg.isFlagEight());
				trg.setUsed();
			}
			
			item.setUsed();
		}
		// 4. remove the items still flagged as unused.
		this.compactIndexes();
		
		this.addSubtotalItems();
	}

	/**
	 * Returns the list index of the first top-level, non-hidden item matching the value, or -1.
	 * Hidden items are never matched, even when their value is equal.
	 */
	int findItemByValue(CellValue v) {
		final SharedContext bkg = this.getPivotRange().getBookGroup();
		final sheet.core.StringComparator c = LocaleUtils.getStringComparator(bkg);
		final MutableText t = v.getCharBuffer(bkg);
		
		boolean isNum = v.isNumber();
		boolean isErr = v.isError();
		// isNil is taken before any conversion, so text that parses as a number never counts as
		// empty.
		boolean isNil = v.isEmpty();
		boolean isLog = v.isLogical();
		
		double n = v.m_nNumber;
		
		long serial = 0L;
		boolean hasDate = false;
		
		boolean temp = false;

		try {
			// Text that parses as a number is converted in place on v. temp marks that the finally
			// block must restore the text type.
			if (v.isText() && v.stringToNumber(bkg, t, null)) {
				isNum = v.isNumber();
				isErr = v.isError();
				isLog = v.isLogical();
				n = v.m_nNumber;
				temp = true;
			}
			// A number that is a valid date also gets a packed serial, which is compared with date
			// items.
			if (isNum && ExcelDateTime.isValidDate(n)) {
				serial = PackedDateValue.packDateTime(bkg, n);
				hasDate = true;
			}
		
			for (int i = 0; i < this.items.getSize(); ++i) {
				PivotItem2 item = this.items.getItem5(i);
					
				if ( ! item.isTopLevel() || item.isHidden()) {
					continue;
				}
					
				// Items with a custom name are compared only by name, using the book's locale
				// comparator, and never by their source value.
				if (item.hasCustomName()) {
					MutableText item_ = item.getName();
					if (c.compare(
							item_.getChars(), item_.length(),
							t.getChars(), t.length(),
							true
							) == 0) {
						return i;
					}
				} else {
					final CacheItem src = item.getItemSource();
						
					if (src instanceof CharBufferCompareValue) {
						MutableText t_ = src.getValueAsCharBuffer(bkg);
						if (c.compare(
								t_.getChars(), t_.length(),
								t.getChars(), t.length(),
								true
								) == 0) {
							return i;
						}
					} else if (src instanceof PackedDateValue) {
						if (hasDate && serial == ((PackedDateValue)src).getPacked()) {
							return i;
						}
					} else if (src instanceof NumberItem) {
						if (isNum && v.m_nNumber == src.getNumericValue()) {
							return i;
						}
					} else if (src instanceof ErrorValue) {
						// Error items match on the error code held in the number field.
						if (isErr && v.m_nNumber == ((Integer)src.getKey()).intValue()) {
							return i;
						}
					} else if (src instanceof BooleanItem) {
						if (isLog && (v.m_nNumber != 0.0) == ((BooleanItem)src).getValue()) {
							return i;
						}
					} else {
						// Any other source kind matches only an empty value.
						if (isNil) {
							return i;
						}
					}
					
					// If no direct match is found, a grouped field also checks the group item that
					// the value falls into.
					if (isGrouped2()) {
						CacheItem itemEqu = this.getSourceField().getGroupDef().
							findDerivedItem(v, bkg);
						if (itemEqu != null && itemEqu.equals(src))
							return i;
					}
				}
			}
		
			return -1;
		} finally {
			if (temp) {		// restore the text type
				v.setType((short) 2);
			}
		}
	}
	
	protected void removeItem(PivotItem2 item) {
		// The item is located by identity with find and removed from the list.
		items.delete(items.find(item), 1);
	}
	
	public PivotItem2 putCalculatedItem(
		MutableText name, MutableText formula,
		NumberFormatSettings settings
		) throws SheetException {
		
		FormulaParser parser =
			this.getPivotRange().getFormulaParser(
				null);
		
		int count = this.getPivotRange().getFieldCount2();
		// Set when any field has custom auto show on, or uses the alternate sort with a sort
		// source.
		boolean cannotUseAlternateBifStorage = false;
		for (int i = 0; i < count; ++i) {
			final PivotField3 field =
				this.getPivotRange().getFieldAt(i);
			
			if (field.isCustom() ||
				(field.isAlternateBifStorage() && field.getFormatSource() != null)) {
				cannotUseAlternateBifStorage = true;
				break;
			}
		}
		CalcEngine calc = this.getWorkbook().getCalcEngine();
		
		// A leading '=' is stripped before parsing.
		if (formula.charAt(0) == '=') {
			formula = formula.substring(1);
		}
		
		// The base field must be set on the parser before parse, so that item names resolve
		// against this field.
		parser.setBaseField(this.getSourceField());
		ResolvableFormula trg = calc.parse(formula, this.getWorkbook(), parser, null, settings);
		
		if (cannotUseAlternateBifStorage) {
			// In the restricted case, any reference that is both relative and three-dimensional is
			// refused; name errors are skipped.
			for (int i = 0; i < parser.getSize(); ++i) {
				ED ed = parser.getItem(i);
				
				if (ed.isNameError())
					continue;
				if (ed.isRelative() && ed.isThreeDimensional()){
					throw new PivotException(PivotException.eItemFormulaWithIndexName);
				}
			}
		}
		
		this.cacheField.putCalculatedItem(name, trg, parser, settings);

		// The new item is looked up by name in this field's items, so this step expects the cache
		// field to have added it there.
		PivotItem2 item = this.getItem(this.findItemIndex(name));
		
		this.getPivotRange().releaseNameSource(parser);

		return item;
	}
	
	public void deleteCalculatedItem(MutableText name) throws SheetException {
		// The item must exist by name. The cache field removes its source, and the parser is
		// released afterwards.
		PivotItem2 item = this.getItem(this.findItemIndex(name));
				
		FormulaParser parser =
			this.getPivotRange().getFormulaParser(
				null);
		
		this.cacheField.removeCalculatedItem(item.getItemSource(), parser);
		this.getPivotRange().releaseNameSource(parser);
	}
	
	// finds the next item after startIdx that is visible or filtered and has a source item
	protected int findNextItem(int startIdx) {
		PivotItem2 item;
		
		for (int i = startIdx + 1; i < this.getItemSize(); ++i) {
			item = this.getItem(i);
		
			// An item qualifies when it is visible or filtered, does not have flag eight, and has
			// a source. The method returns -1 past the end.
			if ((!item.isHidden() || item.hasFilter())
				&& !item.isFlagEight()
				&& item.getItemSource() != null
				) {
				return i;
			}
		}
		return -1;
	}
	
	protected PivotItem2 getVisibleItemAt(int itemIdx) {
		int visibleIndex = 0;
		
		for (int idx = 0; idx < this.items.getSize(); ++idx) {
			PivotItem2 item = this.items.getItem5(idx);
			
			if ( ! item.isHidden()) {
				if ( ! item.isFlagEight()) {
					if (item.getItemSource() != null) {
						// Only items that are not hidden, do not have flag eight, and have a
						// source are counted. For example, with A visible, B hidden and C visible,
						// index 1 gives C. The method returns null past the end.
						if (itemIdx == visibleIndex++) {
							return item;
						}
					}
				}
			}
		}
		return null;
	}
	
	protected PivotItem2 getSiblingItem(PivotItem2 item, int relativeIndex) {
		// The item's legacy new index is used as its list position. A negative relativeIndex
		// counts qualifying items backwards, a positive one counts forwards, and null is returned
		// when the list runs out.
		int legacyNewIndex = item.getLegacyNewIndex();
		
		if (relativeIndex < 0) {
			while (true) {
				if (--legacyNewIndex < 0) {
					return null;
				}
				
				PivotItem2 item_ = this.items.getItem5(legacyNewIndex);
				
				if ( (! item_.isHidden())
					&& (! item_.isFlagEight())
					&& (item_.getItemSource() != null)) {
					if (++relativeIndex == 0) {
						return item_;
					}
				}
			}
		} else {
			while (true) {
				++legacyNewIndex;
				
				if (legacyNewIndex >= this.items.getSize()) {
					return null;
				}
				
				PivotItem2 item_ = this.items.getItem5(legacyNewIndex);
				
				if ( (! item_.isHidden())
					&& (! item_.isFlagEight())
					&& (item_.getItemSource() != null)) {
					if (--relativeIndex == 0) {
						return item_;
					}
				}
			}
		}
	}
	
	////////////////////
	// autoshow/autosort
	////////////////////
	
	protected void createAutoShow() {
		// Building the AutoShow sorts and reorders items immediately, in its constructor.
		if (this.isCustom()) {
			this.autoShow = new AutoShow();
		}
	}
	protected void clearAutoShow() {
		// Display methods fall back to the full item list.
		this.autoShow = null;	
	}
	
	protected final boolean isAllItemsShown() {
		return this.deleteCalculatedItem;
	}
	
	@Override
	protected final boolean isRowArea() {
		// The area checks read the drag flags: row reads allowDragToRowFlag, column reads
		// allItemsHidden, page reads automatic, and default reads cannotGroup.
		return this.allowDragToRowFlag;
	}
	
	@Override
	protected final boolean isColumnArea() {
		return this.allItemsHidden;
	}
	
	@Override
	protected final boolean isPageArea() {
		return this.automatic;
	}
	
	@Override
	protected final boolean isDefaultArea() {
		return this.cannotGroup;
	}

	protected final boolean isDragToRowAllowed() { return this.isRowArea(); }

	protected final boolean isDragToColumnAllowed() { return this.isColumnArea(); }

	protected final boolean isDragToPageAllowed() { return this.isPageArea(); }

	protected final boolean isDragOffAllowed() { return this.isDefaultArea(); }
	
	@Override
	protected boolean isCalculated() {
		// Answers from fieldNotCalcField, which the first constructor copies from the cache field.
		return this.isNotCalcField();
	}
	
	@Override
	protected boolean isGrouped2() {
		return this.getSourceField().isGrouped();
	}
	
	protected boolean hasOwnItems() {
		// A field whose source inherits its items does not own them.
		return ! this.getSourceField().isInheritedSource();
	}
	
	@Override
	public MutableText getName() {
		// Falls back to the cache field's name when no name is set.
		MutableText name = super.getName();
		if (name == null) {
			name = this.cacheField.getName();
		}
		return name;
	}
	
	@Override
	public MutableText getSourceName() {
		return this.getSourceField().getName();
	}
	
	@Override
	protected int indexOfItem(PivotItem3 item) {
		return this.items.find(item);
	}
	
	// a field with calculated items may not go to area type 3
	@Override
	protected boolean isAllowedIn(PivotFieldBase area) {
		// A PivotException while checking for calculated items is treated as not allowed.
		boolean allowed = super.isAllowedIn(area);
		if (allowed && area.getFieldType() == 3) {
			try {
				allowed = ! this.hasCalculatedItems();
			} catch (PivotException e) {
				allowed = false;
			}
		}
		return allowed;
	}
	
	protected void refreshSource() throws PivotException {
		this.getSourceField().refreshCaches();
	}
	
	protected void resetIndexes() {
		this.items.setNewIndexToIdentity();
	}
	
	@Override
	protected void initBook(PivotRangeImpl pivot) {
		// Marks the field's format as used.
		this.notAnItemFormat.setUsed();
	}

	protected void setRebuildFlag() throws SheetException {
		this.cacheField.setRebuildFlag(true);
	}

	/**
	 * The data item that sums this field, or null when the field is not in the data area.
	 */
	protected DA getDataItem() {
		PivotTable body = getPivotRange().getBodyEntrySet();
		// Returns null when the field has no entry in the body set.
		int index = body.indexOfSource(this);
		return index >= 0 ? body.getDataItem(index) : null;
	}
	
	@Override
	protected PivotItem3 getPage2() throws PivotException {
		// Throws when the field is outside the page area. Otherwise it returns the selected item,
		// or null when none is selected.
		if (this.getArea2() != this.getPivotRange().getPageAreaSet()) {
			throw new PivotException(PivotException.eFieldNotInPageArea);
		}
		PivotItem2 item = this.findCacheItem();
		return item != null ? item : null;
	}
	
	@Override
	protected void setPage2(String name) throws PivotException {
		DataFieldLayout pageArea = this.getPivotRange().getPageAreaSet();
		if (this.getArea2() != pageArea) {
			throw new PivotException(PivotException.eFieldNotInPageArea);
		}
		// A null or empty name throws eNoNullName. If an item has the name, it is selected. If
		// not, the all-items name clears the selection, and any other name renames the current
		// page item; when nothing is selected, that case throws eNotAnItem instead.
		if (name != null && name.length() != 0) {
			boolean isAllItems = pageArea.getAllItemsName().equals(name);
			int idx = this.findItemIndex(this.nameBuffer.init(name));
			PivotItem2 item = this.findCacheItem();
			if (idx == -1) {
				if (isAllItems) {
					idx = 32765;
				} else {
					if (item == null) {
						throw new PivotException(PivotException.eNotAnItem);
					}
					// renames the current page item
					item.setName(new MutableText(name));
				}
			}
			// Only a matched index or the 32765 code changes the selection; a rename keeps the
			// current item selected.
			if (idx != -1) {
				this.setCacheIndex(idx);
			}
			this.getPivotRange().invalidateLayout();
			return;
		}
		throw new PivotException(PivotException.eNoNullName);
	}
	
	@Override
	protected void setPage3(PivotItem2 item) throws PivotException {
		if (this.getArea2() != this.getPivotRange().getPageAreaSet()) {
			throw new PivotException(PivotException.eFieldNotInPageArea);
		}
		// Validates membership; null clears the selection.
		this.setCacheItem(item);
		this.getPivotRange().invalidateLayout();
	}
	
	@Override
	protected PivotItem3.Array getPageItems2() throws PivotException {
		if (this.getArea2() != this.getPivotRange().getPageAreaSet()) {
			throw new PivotException(PivotException.eFieldNotInPageArea);
		}
		PivotItem3.Array pageItems = new PivotItem3.Array();
		// Covers only the first getItemCount items, so subtotal items are excluded. Items that are
		// hidden or have flag eight are skipped as well.
		int itemCount = this.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			PivotItem2 item = this.getItem(i);
			if ( ! item.isHidden() && ! item.isFlagEight()) {
				pageItems.add(item);
			}
		}
		return pageItems;
	}
	
	@Override
	protected PivotItem2 addCalculatedItem2(String name, String formula, NumberFormatSettings settings) throws SheetException {
		this.nameBuffer.init(name);
		this.formulaBuffer.init(formula);
		// A calculated item is allowed only when every field's subtotal tail is empty or is the
		// single automatic one. Example: custom sum and max give hiddenCount 2 and are rejected.
		for (int i = 0; i < this.getPivotRange().getCache().getFieldCount(); i++) {
			PivotField3 field = this.getPivotRange().getFieldAt(i);
			if (field.getHiddenCount() != 0
				&& (field.getHiddenCount() != 1 || field.getSubtotalType() != PivotFieldOptions.ESubtotalType.eAutomatic)) {
				throw new PivotTableException(PivotTableException.eNoCustomTotalsAndCalcItems);
			}
		}
		PivotTable summaries = this.getPivotRange().getBodyEntrySet();
		for (int i = 0; i < summaries.getSummaryCount(); i++) {
			DA summary = summaries.getSummary(i);
			short type = summary.getSubtotalType();
			// Next, each summary is checked: summary types 2 and above 7 are refused, as is any
			// summary whose field sits in an area, or any field used by two summaries.
			if (type == 2 || type > 7) {
				throw new PivotTableException(PivotTableException.eNoComplexSummariesAndCalcItems);
			}
			if (summary.getField().getArea2() != null) {
				throw new PivotTableException(PivotTableException.eTwiceEnteredFieldsAndCalcItems);
			}
			for (int j = i + 1; j < summaries.getSummaryCount(); j++) {
				if (summary.getField() == summaries.getSummary(j).getField()) {
					throw new PivotTableException(PivotTableException.eTwiceEnteredFieldsAndCalcItems);
				}
			}
		}
		// The buffers are passed on as they are; the next call that re-inits them overwrites them.
		return this.putCalculatedItem(this.nameBuffer, this.formulaBuffer, settings);
	}
	
	@Override
	protected void deleteCalculatedItem2(String name) throws SheetException {
		this.nameBuffer.init(name);
		int idx = this.findItemIndex(this.nameBuffer);
		// Only an existing calculated item can be deleted; a missing or regular item throws
		// eGeneric.
		if (idx != -1 && this.getItem(idx).isCalculated()) {
			this.deleteCalculatedItem(this.nameBuffer);
			return;
		}
		throw new PivotTableException(PivotTableException.eGeneric);
	}
	
	@Override
	protected int getCalculatedItemCount2() throws PivotException {
		int count = 0;
		// Calculated items inside the subtotal tail are not counted.
		int itemCount = this.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			if (this.getItem(i).isCalculated()) {
				count++;
			}
		}
		return count;
	}
	
	protected boolean hasCalculatedItems() throws PivotException {
		// Existing items answer directly. With none, the cache field answers, so no rebuild is
		// triggered here.
		if (this.getItemSize() > 0) {
			return this.getCalculatedItemCount2() > 0;
		}
		return this.cacheField.hasCalculatedItems();
	}
	
	@Override
	protected PivotItem2 getCalculatedItem2(int index) throws PivotException {
		int calcIndex = 0;
		int itemCount = this.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			PivotItem2 item = this.getItem(i);
			if (item.isCalculated()) {
				// Returns the index-th calculated item in list order, or null when there are
				// fewer.
				if (index == calcIndex) {
					return item;
				}
				calcIndex++;
			}
		}
		return null;
	}
	
	@Override
	protected void setFieldGroupDef(FieldRangeGroupingImpl grouping) throws SheetException {
		if (grouping == null) {
			throw new NullArgumentException();
		}
		CacheField source = this.getSourceField();
		// && binds tighter than ||. So the check refuses a source that is neither a date nor
		// numeric, or one that is indexed with no unique items.
		if ( ! source.isDateField() && ! source.isNumericField() || source.isIndexed() && source.getUniqueItemCount() < 1) {
			throw new PivotException2(PivotException2.eCannotGroup);
		}
		grouping.writeTo(this);
		// Writing the grouping marks the cache dirty.
		this.getPivotRange().getCache().markDirty();
	}
	
	@Override
	protected FieldRangeGroupingImpl createFieldGroupDef2() {
		CacheField source = this.getSourceField();
		FieldRangeGroupingImpl grouping;
		// A date field is tested before numeric; any other field gets no grouping and null is
		// returned.
		if (source.isDateField()) {
			grouping = (FieldRangeGroupingImpl) FieldRangeGroupingImpl.createDate(this.getGroup());
		} else if (source.isNumericField()) {
			grouping = (FieldRangeGroupingImpl) FieldRangeGroupingImpl.createNumeric(this.getGroup());
		} else {
			grouping = null;
		}
		if (grouping != null) {
			grouping.readFrom(this);
		}
		return grouping;
	}
	
	@Override
	protected FieldRangeGroupingImpl getFieldGroupDef2() {
		PivotField3 field = this;
		CacheField source = field.getSourceField();
		// Only a sorted source reports a grouping. When the group derives from a base field, the
		// settings are read from that base field.
		if ( ! source.isSortedSource()) {
			return null;
		}
		PivotGroupBase groupDef = source.getGroupDef();
		CacheField baseField = groupDef.getDerivedGroupDef();
		if (baseField != null) {
			field = this.getPivotRange().findFieldForCache(baseField);
		}
		FieldRangeGrouping.EType type = groupDef instanceof DateGrouping ? FieldRangeGrouping.EType.eDate : FieldRangeGrouping.EType.eNumeric;
		FieldRangeGroupingImpl grouping = new FieldRangeGroupingImpl(this.getGroup(), type);
		grouping.readFrom(field);
		return grouping;
	}
	
	@Override
	protected String getFormula(NumberFormatSettings settings) {
		// Returns the formula text only when isNotCalcField holds; otherwise it returns null.
		if (this.isNotCalcField()) {
			FieldPivotSetting calcField = (FieldPivotSetting) this.getSourceField();
			FormulaParser parser = this.getPivotRange().getFormulaParser(null);
			return calcField.getField().formatFormula(parser, settings).toString();
		}
		return null;
	}
	
	@Override
	protected void setFormula(String formula, NumberFormatSettings settings) throws FormulaException, PivotException, CalcFieldException, SheetException {
		// Refuses unless isNotCalcField holds. The formula goes through nameBuffer under the
		// source field's name.
		if ( ! this.isNotCalcField()) {
			throw new PivotException(PivotException.eFieldNotCalcField);
		}
		FieldPivotSetting calcField = (FieldPivotSetting) this.getSourceField();
		this.getPivotRange().setCalculatedFieldFormula(calcField.getName(), this.nameBuffer.init(formula), settings);
	}
	
	@Override
	protected PivotFieldOptionsImpl getFieldSettings() {
		// Returns a snapshot loaded from this field. Changes take effect only through
		// setFieldSettings.
		PivotFieldOptionsImpl visibility = new PivotFieldOptionsImpl(this.getGroup());
		visibility.loadFrom(this);
		return visibility;
	}
	
	@Override
	protected void setFieldSettings(PivotFieldOptionsImpl visibility) throws SheetException {
		boolean anyVisible = false;
		int itemCount = visibility.getItemCount();
		// Scans from the last item down and stops at the first visible one. When none is visible,
		// including when there are zero items, it throws eAllItemsHidden and nothing is applied.
		while (--itemCount >= 0) {
			anyVisible = visibility.isVisible(itemCount);
			if (anyVisible) {
				break;
			}
		}
		if ( ! anyVisible) {
			throw new PivotException(PivotException.eAllItemsHidden);
		}
		visibility.applyTo(this);
		this.getPivotRange().invalidateLayout();
	}
	
	@Override
	public PivotItem3 getAbstractItem(int index) {
		// Integer.MAX_VALUE selects the null item; any other value is a list index.
		return index != Integer.MAX_VALUE ? this.getItem(index) : this.getNullItem();
	}
	
	@Override
	protected PivotItem3 getItem(MutableText name) {
		int idx = this.findItemIndex(name);
		// Returns null instead of passing -1 to getItem.
		if (idx == -1) {
			return null;
		}
		return this.getItem(idx);
	}
	
	@Override
	public int getItemCount() throws PivotException {
		// A field outside all areas with no items is rebuilt with force. That rebuild may throw,
		// for example when there are too many items.
		if (this.getArea2() == null && this.getItemSize() == 0) {
			this.rebuildItems(true, false);
		}
		// Excludes the subtotal tail. For example, 6 items with two custom subtotals give 4.
		return this.getItemSize() - this.getHiddenCount();
	}
	
	public int getItemCount000() {
		return this.getItemSize();
	}
	
	public void onAddCalcItemEvent() throws FormatException {
		PivotRangeImpl pivot = this.getPivotRange();
		// Rejects repeated fields. It also rejects any custom-subtotal field with none of flags 0,
		// 1, 3, 4, 5 or 6 set, which includes a custom set that holds only flags 2, 7, 8, 9 or 10,
		// or none at all.
		if (pivot.hasRepeatedFields()) {
			throw new StringComparator(StringComparator.eFieldUsedMultipleTimes);
		}
		int count = pivot.getFieldCount2();
		for (int i = 0; i < count; i++) {
			PivotField3 field = pivot.getFieldAt(i);
			if (field.getSubtotalType() == PivotFieldOptions.ESubtotalType.eCustom
				&& ! field.getSubtotalFlag(0) && ! field.getSubtotalFlag(1) && ! field.getSubtotalFlag(3)
				&& ! field.getSubtotalFlag(4) && ! field.getSubtotalFlag(5) && ! field.getSubtotalFlag(6)) {
				throw new StringComparator(StringComparator.eCannotUseCustomSubtotals);
			}
		}
	}
	
	public void onAlternateBifValueStorageEvent() throws FormatException {
		// Refused as soon as the field holds any item, subtotal items included.
		if (this.items.getSize() > 0) {
			throw new StringComparator(StringComparator.eCannotUseAlternateBifStorage);
		}
	}
	
	public void setPageHierarchyIndex(int value) {
		this.pageHierarchyIndex = value;
	}
	
	public int getPageHierarchyIndex() {
		return this.pageHierarchyIndex;
	}
	
	public void setPageName(String s) {}
	
	public void setPageCaption(String s) {}
	
	/** The field is used by a data item of the table (read from the file). */
	private boolean inDataArea;

	protected void setDataFieldFlag(boolean value) {
		// Stored for the reader only; nothing here reads it back.
		this.inDataArea = value;
	}

	public void setIsInDataArea(boolean value) {
		this.setDataFieldFlag(value);
	}
	
	public void setShowDropDowns(boolean value) {}
	
	public void setHasHiddenLevel(boolean value) {}
	
	public void setWantCompact(boolean value) {
		this.compactFlag = value;
	}
	
	public void setAllItemsAreExpanded(boolean value) {}
	
	public void setWantOutline(boolean value) {
		// The outline setting is kept in fieldUsedMultipleTimes, and top subtotals in
		// itemFormulaWithIndexName.
		this.setFieldUsedMultipleTimes(value);
	}
	
	public void setWantTopSubtotals(boolean value) {
		this.setItemFormulaWithIndexName(value);
	}
	
	public void setAllowDragToRow(boolean value) {
		// Drag to row, column, page and off write allowDragToRowFlag, allItemsHidden, automatic
		// and cannotGroup.
		this.setAllowDragToRowFlag(value);
	}
	
	public void setAllowDragToColumn(boolean value) {
		this.setAllItemsHidden(value);
	}
	
	public void setAllowMultipleItemsSelection(boolean value) {}
	
	public void setAllowDragToPage(boolean value) {
		this.setAutomatic(value);
	}
	
	public void setAllowDragToData(boolean value) {}
	
	public void setAllowDragOff(boolean value) {
		this.setCannotGroup(value);
	}
	
	public void setWantAllItemsShown(boolean value) {
		// All-items-shown is kept in deleteCalculatedItem, blank rows in generic, and top auto
		// show in date.
		this.setDeleteCalculatedItem(value);
	}
	
	public void setWantBlankRows(boolean value) {
		this.setGeneric(value);
	}
	
	public void setIsServerField(boolean value) {}
	
	public void setWantTopAutoShow(boolean value) {
		this.setDate(value);
	}
	
	public void setWantNewItemsHidden(boolean value) {}
	
	public boolean wantNewItemsHidden() {
		return false;
	}
	
	public void setHasMeasureFilter(boolean value) {}
	
	public void setWantNewItemsInFilter(boolean value) {}
	
	public void setItemPageCount(int value) {
		// The page item count shares complexSummaryLimit with the auto show count.
		this.setComplexSummaryLimit(value);
	}
	
	public void setWantDataSourceOrder(boolean value) {}
	
	public void setIsNonAutoSortDefault(boolean value) {}
	
	public void setWantDefaultSubtotal(boolean value) {
		// Replaces any custom type as well, whatever flags are set.
		this.setSubtotalType(value ? PivotFieldOptions.ESubtotalType.eAutomatic : PivotFieldOptions.ESubtotalType.eNone);
	}
	
	public void setWantSumSubtotal(boolean value) {
		// Turning a function on switches the type to eCustom. Turning it off leaves the type
		// unchanged, even when no flag remains set.
		this.setSubtotalFlagQuietly(0, value);
	}
	
	public boolean wantSumSubtotal() {
		return this.getSubtotalFlag(0);
	}
	
	public void setWantCountASubtotal(boolean value) {
		this.setSubtotalFlagQuietly(1, value);
	}
	
	public boolean wantCountASubtotal() {
		return this.getSubtotalFlag(1);
	}
	
	public void setWantAverageSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(2, value);
	}
	
	public boolean wantAverageSubtotal() {
		return this.getSubtotalFlag(2);
	}
	
	public void setWantMaxSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(3, value);
	}
	
	public boolean wantMaxSubtotal() {
		return this.getSubtotalFlag(3);
	}
	
	public void setWantMinSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(4, value);
	}
	
	public boolean wantMinSubtotal() {
		return this.getSubtotalFlag(4);
	}
	
	public void setWantProductSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(5, value);
	}
	
	public boolean wantProductSubtotal() {
		return this.getSubtotalFlag(5);
	}
	
	public void setWantCountSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(6, value);
	}
	
	public boolean wantCountSubtotal() {
		return this.getSubtotalFlag(6);
	}
	
	public void setWantStdDevSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(7, value);
	}
	
	public boolean wantStdDevSubtotal() {
		return this.getSubtotalFlag(7);
	}
	
	public void setWantStdDevPSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(8, value);
	}
	
	public boolean wantStdDevPSubtotal() {
		return this.getSubtotalFlag(8);
	}
	
	public void setWantVarSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(9, value);
	}
	
	public boolean wantVarSubtotal() {
		return this.getSubtotalFlag(9);
	}
	
	public void setWantVarPSubtotal(boolean value) {
		this.setSubtotalFlagQuietly(10, value);
	}
	
	// rejected flags are ignored
	private void setSubtotalFlagQuietly(int index, boolean value) {
		try {
			// When the cache has calculated items, setting a flag throws, the exception is
			// swallowed, and neither the flag nor the type changes.
			this.setSubtotalFlag(index, value);
			if (value) {
				this.setSubtotalType(PivotFieldOptions.ESubtotalType.eCustom);
			}
		} catch (PivotTableException e) {
		}
	}
	
	public boolean wantVarPSubtotal() {
		return this.getSubtotalFlag(10);
	}
	
	public void setShowPropertyCell(boolean value) {}
	
	public void setShowPropertyTip(boolean value) {}
	
	// The names the binary table reader and writer use for the settings above.

	protected void initShowAllItems(boolean value) { this.setWantAllItemsShown(value); }
	protected void initDragToRow(boolean value) { this.setAllowDragToRow(value); }
	protected void initDragToColumn(boolean value) { this.setAllowDragToColumn(value); }
	protected void initDragToPage(boolean value) { this.setAllowDragToPage(value); }
	protected void initDragToHide(boolean value) { this.setAllowDragOff(value); }
	protected void initOutline(boolean value) { this.setWantOutline(value); }
	protected void initInsertBlankRow(boolean value) { this.setWantBlankRows(value); }
	protected void initSubtotalAtTop(boolean value) { this.setWantTopSubtotals(value); }
	protected void initTopAutoShow(boolean value) { this.setWantTopAutoShow(value); }
	protected void initOnDataAxis(boolean value) { this.setIsInDataArea(value); }
	/**
	 * Sets rankByIndex directly; getRankByIndex(true) later replaces it with the bound source's
	 * position.
	 */
	protected void initAutoShowIndex(int value) { this.setAutoShowRankBy(value); }
	protected void initNumberFormatIndex(int value) { this.setValueFormatIndex(value); }

	protected boolean isDragToHideAllowed() { return this.allowDragOff(); }
	protected boolean isOutlineForm() { return this.wantOutline(); }
	protected boolean isSubtotalAtTop() { return this.wantTopSubtotals(); }
	protected boolean isTopAutoShow() { return this.wantTopAutoShow(); }
	protected boolean hasSubtotal(int index) { return this.getSubtotalFlag(index); }

	/** Number of the subtotal functions the field shows when its subtotals are custom. */
	protected int getSubtotalCount() {
		// Counts all eleven flags, whatever subtotalType is.
		int count = 0;
		for (int i = 0; i < 11; i++) {
			if (this.hasSubtotal(i)) {
				count++;
			}
		}
		return count;
	}

	/** Sort type 1 sorts the items automatically in ascending order (see setSortType). */
	protected boolean isAscendingSort() { return this.getSortType() == 1; }

	protected void initPageBreaksBetweenItems(boolean value) { this.pageBreaks = value; }
	protected boolean hasPageBreaks() { return this.pageBreaks; }
	private boolean pageBreaks;

	protected boolean hasSubtotals() { return this.hasAnySubtotalFlag(); }

	protected PivotItem2 addItem(short itemType, int cacheIndex, MutableText name) {
		// A read subtotal item (any type but 0) goes last, counted in hiddenCount like the ones
		// addSubtotalItems makes.
		if (itemType != 0)
			this.hiddenCount++;
		return this.addItem2(itemType, cacheIndex, name);
	}

	// Auto show keeps the top or bottom items ranked by one data field; auto sort orders the items
	// by another.
	protected void initAutoShowCount(int value) { this.setComplexSummaryLimit(value); }
	/**
	 * The auto show index is rankByIndex, tied to derivedItemBinding, and the auto sort index is
	 * nullNameRank, tied to formatBinding.
	 */
	protected int getAutoShowCount() { return this.getComplexSummaryLimit(); }
	protected int getAutoShowIndex(boolean resolve) { return this.getRankByIndex(resolve); }
	protected void setAutoShowField(DA field) { this.setDerivedItemSource(field); }
	protected void initAutoSortIndex(int value) { this.setNullNameRank(value); }
	protected int getAutoSortIndex(boolean resolve) { return this.getNullNameRank(resolve); }
	protected void setAutoSortField(DA field) { this.setFormatSource(field); }

	protected void setInsertBlankLine(boolean value) { this.setWantBlankRows(value); }

	/**
	 * Turns one subtotal function on or off, given as the line type of its subtotal lines (2 for
	 * sum to 12 for varp).
	 */
	protected void setSubtotalFunction(short lineType, boolean flag) throws PivotTableException {
		// Line type 2 maps to index 0 (sum) and 12 to index 10 (varp). Unlike the want setters,
		// this throws when calculated items exist.
		this.setSubtotal(lineType - 2, flag);
	}

	protected MutableText getDisplayName() {
		// Builds a new MutableText on each call.
		return this.getCaption() != null ? new MutableText(this.getCaption()) : null;
	}

	public void setSubtotalCaption(String s) {}
	
	public void setUniqueMemberProperty(String s) {}
	
	public void setNumFmtId(int i) {}
	
	public void setAutoShowRankBy(int value) {
		this.setRankByIndex(value);
	}
	
	public void setSortType(int type) {
		// Type 0 stores false/false, type 1 stores true/true, and any other value stores
		// true/false. getSortType then reads back 0, 1 or 2, so a type of 3 reads back as 2.
		this.setCannotUseAlternateBifStorage(type != 0);
		this.setCannotUseCustomSubtotals(type == 1);
	}
	
	public PivotItem2 makeItem(int index, int cacheIndex) throws PivotException {
		PivotItem2 item = this.addItem2(index, cacheIndex, null);
		// Top-level items raise fixedItemCount. Any other item sets hiddenCount to the items after
		// them. For example, 4 top-level items followed by 1 subtotal give 5 - 4 = 1.
		if (item.isTopLevel()) {
			this.fixedItemCount++;
		} else {
			this.setHiddenCount(this.getItemSize() - this.fixedItemCount);
		}
		return item;
	}
	
	public int getAxis() {
		// Membership in an area is tested before the data check, so a field in the row area
		// reports 1 even when it also feeds a data item.
		PivotFieldBase area = this.getArea2();
		if (area == this.getPivotRange().getRowAreaSet()) {
			return 1;
		}
		if (area == this.getPivotRange().getColumnAreaSet()) {
			return 2;
		}
		if (area == this.getPivotRange().getPageAreaSet()) {
			return 4;
		}
		if (this.isDataField()) {
			return 8;
		}
		return 0;
	}
	
	/**
	 * The following getters return fixed answers for settings this field does not store.
	 */
	public String getSubtotalCaption() {
		return null;
	}
	
	public boolean showDropDowns() {
		return true;
	}
	
	public boolean hasHiddenLevel() {
		return false;
	}
	
	public String getUniqueMemberProperty() {
		return null;
	}
	
	public boolean wantCompact() {
		return this.compactFlag;
	}
	
	public boolean allItemsAreExpanded() {
		return false;
	}
	
	public boolean wantOutline() {
		return this.isFieldUsedMultipleTimes();
	}
	
	public boolean wantTopSubtotals() {
		return this.isItemFormulaWithIndexName();
	}
	
	public boolean allowDragToRow() {
		return this.isDragToRowAllowed();
	}
	
	public boolean allowDragToColumn() {
		return this.isDragToColumnAllowed();
	}
	
	public boolean allowMultipleItemsSelection() {
		return false;
	}
	
	public boolean allowDragToPage() {
		return this.isDragToPageAllowed();
	}
	
	public boolean allowDragToData() {
		return true;
	}
	
	public boolean allowDragOff() {
		return this.isDragOffAllowed();
	}
	
	public boolean wantAllItemsShown() {
		return this.isAllItemsShown();
	}
	
	public boolean wantBlankRows() {
		return this.isGeneric();
	}
	
	public boolean isServerField() {
		return false;
	}
	
	public boolean wantTopAutoShow() {
		return this.isDate();
	}
	
	public boolean hasMeasureFilter() {
		return false;
	}
	
	public boolean wantNewItemsInFilter() {
		return true;
	}
	
	public int getItemPageCount() {
		return this.getComplexSummaryLimit();
	}
	
	public int getSortType() {
		// Decodes the pair that setSortType writes: false gives 0, true and true gives 1, and true
		// and false gives 2.
		return this.isAlternateBifStorage() ? this.isCustomSubtotalsDisabled() ? 1 : 2 : 0;
	}
	
	public boolean wantDataSourceOrder() {
		return false;
	}
	
	public boolean isNonAutoSortDefault() {
		return false;
	}
	
	public int getAutoShowRankBy() {
		// Always resolves, so the value reflects the current binding.
		return this.getRankByIndex(true);
	}
	
	public boolean showPropertyCell() {
		return false;
	}
	
	public boolean showPropertyTip() {
		return false;
	}
	
	public String getPageName() {
		return null;
	}
	
	public String getPageCaption() {
		return null;
	}
	
	public boolean wantDefaultSubtotal() {
		// Custom subtotals also count as wanting the default subtotal; only eNone gives false.
		return this.getSubtotalType() != PivotFieldOptions.ESubtotalType.eNone;
	}
	
	protected class AutoSort {
		/**
		 * Holds one value per shared item, indexed by the source's legacy new index, and stays
		 * null when no sort source is bound.
		 */
		private transient double[] sortValues;
		
		protected double getValue(int idx) { return sortValues[idx]; }
		protected double valueAt(int idx) { return getValue(idx); }
		
		protected void sortItems() throws PivotException {
			// Every sort starts from identity indexes.
			PivotField3.this.items.setNewIndexToIdentity();
			
			sortValues = null;
			
			// Values are filled only when a sort source is bound: the pivot range computes them
			// for that source's field and summary type.
			if (PivotField3.this.hasFormatSource()) {
				PivotField3.this.getSourceField().resetCache();
				
				DA item = PivotField3.this.getFormatSource();
				
				CacheField refSourceField = item.getField().getSourceField();
				
				short type = item.getSubtotalType();
				
				sortValues = new double[PivotField3.this.getSourceField().getSharedItemCount()];
				
				PivotField3.this.getPivotRange().fillSortValues(PivotField3.this, refSourceField, type, this.sortValues);
			}
			
			PivotField3.this.setClearingHit(true);
			// The argument is the negation of cannotUseCustomSubtotals, the flag that makes
			// getSortType report 1.
			PivotField3.this.items.sort(! PivotField3.this.cannotUseCustomSubtotals);
			PivotField3.this.setClearingHit(false);
		}
		
		// moves every item to the position given by its index
		protected void reorderItems() {
			// Applies the permutation given by getAnyIndex by following each cycle. Example: with
			// X at 0 (target 2), Y at 1 (target 0) and Z at 2 (target 1), the cycle from 0 moves X
			// to 2, Z to 1 and Y to 0, giving Y, Z, X.
			for (int i = 0; i < PivotField3.this.items.getSize(); ++i) {
				PivotItem2 item = PivotField3.this.getItem(i);
				int anyIndex = item.getAnyIndex();
				
				if (anyIndex == i) {
					continue;
				}
				do {
					PivotItem2 item_ = PivotField3.this.getItem(anyIndex);
					PivotField3.this.items.setObject(anyIndex, item);
					item = item_;
					anyIndex = item.getAnyIndex();
					
					// Negative targets are decoded as -n - 1 inside a cycle.
					if (anyIndex < 0) { anyIndex = -anyIndex - 1; }
				} while (anyIndex != i);
				PivotField3.this.items.setObject(i, item);
			}
		}
	}
	
	protected class AutoShow {
		private transient PivotItem2.Array shownItems;
		private transient PivotItem2[] itemsByIndex;
		
		protected PivotItem2 getShownItem(int i) { return shownItems.getItem5(i); }
		protected int getShownCount() { return shownItems.getSize(); }
		protected PivotItem2 getShownItemAt(int itemIdx) { return itemsByIndex[itemIdx]; }
		
		/**
		 * The constructor does all the work: it sorts, keeps the top items, restores the list
		 * order, and fills the shown list.
		 */
		protected AutoShow() {
			AutoSort autoSort = PivotField3.this.getAutoSort();
			shownItems = new PivotItem2.Array();
			itemsByIndex = new PivotItem2[PivotField3.this.items.getSize()];
			
			// The sort flags and the sort source are saved here and restored in finally.
			boolean alternate = PivotField3.this.cannotUseAlternateBifStorage;
			boolean custom = PivotField3.this.cannotUseCustomSubtotals;
			DA formatSrc = PivotField3.this.getFormatSource();
			
			// The sort is forced to the alternate mode, with direction set by date
			// (wantTopAutoShow), and ranked by the auto show source.
			PivotField3.this.cannotUseAlternateBifStorage = true;
			PivotField3.this.cannotUseCustomSubtotals = ! PivotField3.this.date;
			PivotField3.this.formatBinding.setSource(PivotField3.this.getDerivedItemSource());
			
			try {
				PivotField3.this.setClearing(true);
				autoSort.sortItems();
				PivotField3.this.setClearing(false);
				
				int pos = 0;
				double v = Double.NaN;
				
				// keep the first items up to the limit, plus those tied with the last one
				for (int i = 0; i < PivotField3.this.items.getSize(); ++i) {
					PivotItem2 item = PivotField3.this.items.getItem5(i);
					
					if (item.isTopLevel()
						&& ! item.isFlagEight()
						&& ! item.isHidden()
						) {
						// Stops once the limit is reached and the next value differs. Example:
						// with limit 2 and values 9, 7, 7, 5, it keeps 9, 7, 7. Without a ranking
						// source, it stops exactly at the limit.
						if (pos >= PivotField3.this.complexSummaryLimit
							&& ( ! PivotField3.this.hasDerivedItemSource() || autoSort.sortValues[item.getItemSource().getLegacyNewIndex()] != v)) {
							break;
						}
						if (PivotField3.this.hasDerivedItemSource()) {
							v = autoSort.sortValues[item.getItemSource().getLegacyNewIndex()];
						}
						item.setApplicationIndex(item.getLegacyNewIndex());
						++pos;
					}
				}
				
				// Puts items back at their getAnyIndex positions after the sort.
				autoSort.reorderItems();
				
				for (int i = 0; i < PivotField3.this.items.getSize(); ++i) {
					PivotItem2 item = PivotField3.this.items.getItem5(i);
					
					// The shown list holds the kept top-level items plus every non-top-level item,
					// in list order.
					if (item.isApplicationIndex() || ! item.isTopLevel()) {
						this.shownItems.add(item);
						item.setLegacyNewIndex(item.getAnyIndex());
						if (item.getItemSource() != null)
							this.itemsByIndex[item.getItemSource().getLegacyNewIndex()] = item;
					}
				}
			} catch (final PivotException e) {
				// If the sort fails, items are put back through reorderItems, and the shown list
				// keeps whatever was added before the failure.
				PivotField3.this.getAutoSort().reorderItems();
			} finally {
				// Restores the saved flags and sort source whether or not the sort succeeded.
				PivotField3.this.cannotUseAlternateBifStorage = alternate;
				PivotField3.this.cannotUseCustomSubtotals = custom;
				PivotField3.this.formatBinding.setSource(formatSrc);
				PivotField3.this.setClearing(false);
			}
		}
	}
}
