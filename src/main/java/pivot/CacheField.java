/*
 * Keeps the distinct values of one pivot-cache column as items, and for each source row the item
 * that row holds. Values arrive through adders for each kind of value. Each adder finds or creates
 * the item through a lookup map or slot for its kind, appends it to the item list when new, and
 * can also append it as the next row's record. A column of plain numbers can instead keep its rows
 * in a packed item source; unpackData expands that source into items and records when an operation
 * needs them. A grouping object can map the items to derived group items. The grouping, merging
 * and ungrouping methods rebuild that object, bump a change counter and notify the owning
 * SheetCache. The lookup maps are a cache: rebuildMaps fills them from the items, resetCaches
 * drops them, and updateFlags derives the value-kind flags from whatever items exist.
 */
package pivot;

import app.sheet.FormulaException;
import app.sheet.ResolvableFormula;
import app.sheet.SheetCell;
import app.sheet.Workbook;

import pivot2.PivotResources;

import sheet.core.BitIterator;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.CopyableList;
import sheet.core.DoubleList;
import sheet.core.FormatException;
import sheet.core.IndexedCopy;
import sheet.core.ListenerCollection;
import sheet.core.ListenerHolder;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectCopier;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringComparator;
import sheet.core.ValueComparable;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

/**
 * Two views of the same values must stay in step: items, one entry per distinct value, and either
 * derivedRecords, one entry per row, or the packed source in data. The maps blankItem, boolItems
 * and the four Maps are only indexes over items. Code that replaces items must either refresh them
 * with rebuildMaps or drop them with resetCaches, or lookups will return items no longer in the
 * list.
 */
public class CacheField extends IndexedCopy implements PivotItem, ListenerHolder
{
    /** Arrays of fields copy them as list elements (the field is also a DeepCopyable). */
    public static final sheet.core.CopyableElement.ArrayStrategy s_arrayStrategy = new sheet.core.CopyableElement.ArrayStrategy();

    /**
     * A list of fields whose setElements keeps a typed alias of the backing array, so getField can
     * index it without a cast.
     */
    public static class Array extends CopyableList
    {
        public Array()
        {
            // The element class is looked up by name once and kept in the static classCacheB for
            // every later list.
            super(classCacheB == null ? classCacheB = RangeParser.classForName("pivot.CacheField") : classCacheB);
        }

        protected CacheField getField(int i)
        {
            return fields[i];
        }

        protected int findField(MutableText name, int nStartFrom)
        {
            // Returns the index of the first later field whose name matches, or -1 when none does;
            // the comparison goes through the field's cache's getGroup3() context.
            for (int i = nStartFrom + 1; i < getSize(); i++)
            {
                CacheField item = getField(i);
                // The search starts after nStartFrom, so passing -1 searches the whole list. Names
                // are compared case-insensitively; a field not yet named matches no name.
                if (item.getName() != null && item.getName().compare(item.getSheetCache().getGroup3(), name, true) == 0)
                    return i;
            }

            return -1;
        }

        @Override
        protected ResettableCopyable newCopy(CopyContext ctx)
        {
            return new Array();
        }

        @Override
        protected void setElements(Object m_objects[])
        {
            super.setElements(m_objects);
            // The cast needs the backing array to be a CacheField[]; the alias must be refreshed
            // here every time the base class swaps arrays, or getField would read a stale array.
            fields = (CacheField[])m_objects;
        }

        private CacheField fields[];
    }

    public static class CacheDoubleArray extends DoubleList
    {
        @Override
        public int getGrowSize()
        {
            // Growth follows the list size, clamped to 100..25000: a 40-entry list grows by 100, a
            // 5000-entry list by 5000 and an 80000-entry list by 25000.
            return Math.min(25000, Math.max(100, getSize()));
        }

        @Override
        public final ResettableCopyable newInstance(CopyContext ctx)
        {
            return new CacheDoubleArray();
        }

        @Override
        public final void copy(ValueComparable src, CopyContext ctx)
        {
            super.copy(src, ctx);
        }
    }

    public class UnitTestInterface extends CopyableBase
    {

        public UnitTestInterface()
        {
        }
    }

    /**
     * Copy constructor used by sharedNewInstance: it only builds empty containers and the two
     * events, and sharedCopy fills in the values afterwards, so a new container field needs a line
     * in both places.
     */
    protected CacheField(CacheField src, CopyContext ctx)
    {
        super(src, ctx);
        // Slot 0 holds the item for true, slot 1 the item for false.
        boolItems = new CacheItem[2];
        items = new CacheItem.Array();
        listeners = new MediatedListenerList();
        // Records may repeat an item, since many rows can hold the same value, so this list turns
        // off duplicate checks.
        derivedRecords = new CacheItem.Array() {

            @Override
            public boolean allowDups()
            {
                return true;
            }

        };
        addCalcItemEvent = new Event(src) {

            @Override
            protected void dispatch(Listener l)
            throws FormatException
            {
                l.onAddCalcItemEvent();
            }

        };
        alternateBifEvent = new Event(src) {

            @Override
            protected void dispatch(Listener l)
            throws FormatException
            {
                l.onAlternateBifValueStorageEvent();
            }

        };
        // The cache is taken through the copy context's mapping, so the copy is attached to
        // whatever the context pairs with the source's cache.
        sheetCache = (SheetCache)ObjectCopier.getDstCopy(src.sheetCache, ctx);
    }

    /**
     * A fresh field starts without items, packed data or lookup maps; each map is created on first
     * use with the capacity set here.
     */
    protected CacheField(SheetCache rz)
    {
        boolItems = new CacheItem[2];
        items = new CacheItem.Array();
        listeners = new MediatedListenerList();
        derivedRecords = new CacheItem.Array() {

            @Override
            public boolean allowDups()
            {
                return true;
            }

        };
        addCalcItemEvent = new Event(this) {

            @Override
            protected void dispatch(Listener l)
            throws FormatException
            {
                l.onAddCalcItemEvent();
            }

        };
        alternateBifEvent = new Event(this) {

            @Override
            protected void dispatch(Listener l)
            throws FormatException
            {
                l.onAlternateBifValueStorageEvent();
            }

        };
        sheetCache = rz;
        name = null;
        incrementFlag = true;
        getFlag = true;
        finishReadFlag = true;
        blankItem = null;
        packedDateItems = null;
        numberItems = null;
        errorItems = null;
        stringItems = null;
        // 1024 is only the starting capacity; resetCaches later replaces each one with the size
        // the map had reached.
        packedDateCapacity = 1024;
        numberCapacity = 1024;
        stringCapacity = 1024;
        data = null;
    }

    protected CacheField(SheetCache rz, MutableText name)
    {
        this(rz);
        this.name = name;
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext ctx)
    {
        return new CacheField(this, ctx);
    }

    /**
     * Second half of copying: the items and listeners are copied through the context, the name
     * gets a new MutableText, and the grouping and packed data are cloned into the context. Flags
     * and counters are copied as plain values.
     */
    @Override
    public void sharedCopy(ValueComparable src, CopyContext ctx)
    {
        CacheField that = (CacheField)src;
        items.copy(that.items, ctx);
        listeners.copy(that.listeners, ctx);
        name = that.name != null ? new MutableText(that.name) : null;
        calcNameFlag = that.calcNameFlag;
        customSubtotalsFlag = that.customSubtotalsFlag;
        multiUseFlag = that.multiUseFlag;
        genericFlag = that.genericFlag;
        incrementNotPositiveFlag = that.incrementNotPositiveFlag;
        mustUngroupFlag = that.mustUngroupFlag;
        equalsFlag = that.equalsFlag;
        findFlag = that.findFlag;
        finishReadFlag = that.finishReadFlag;
        formatStringFlag = that.formatStringFlag;
        getFlag = that.getFlag;
        baseItemFlag = that.baseItemFlag;
        finalValueAsLongFlag = that.finalValueAsLongFlag;
        groupFlag = that.groupFlag;
        incrementFlag = that.incrementFlag;
        initialValueFlag = that.initialValueFlag;
        initialValueAsLongFlag = that.initialValueAsLongFlag;
        itemFromRecordFlag = that.itemFromRecordFlag;
        keyFlag = that.keyFlag;
        baseRecordFlag = that.baseRecordFlag;
        basicLocaleFlag = that.basicLocaleFlag;
        calcEngineCount = that.calcEngineCount;
        groupDef = that.groupDef != null ? (PivotGroupBase)that.groupDef.clone(ctx) : null;
        grouped = that.grouped;
        data = that.data != null ? (PivotItemSource)that.data.clone(ctx) : null;
        super.sharedCopy(src, ctx);
        derivedRecords.shallowCopy(that.derivedRecords, ctx);
        discreteFormat = that.discreteFormat != null ? (NumberFormatSpec)that.discreteFormat.getDstCopy(ctx) : null;
        // After an undo rollback the maps would still index the items that were replaced, so they
        // are dropped and later lookups scan or rebuild from the restored list.
        if (ctx.isUndoRollback())
            resetCaches();
    }

    /**
     * An equality test, not an ordering: the result is 1 when any compared part differs and 0
     * otherwise. Only the name, the flags in the first expression, calcEngineCount, the items and
     * the packed data take part.
     */
    @Override
    public int compare(ValueComparable src, CopyContext ctx)
    {
        CacheField that = (CacheField)src;
        // The name test treats two null names as equal and a null name against a non-null one as
        // different, then compares with equals.
        int rval = (name != null || that.name != null) && (name == null || that.name == null || !name.equals(that.name)) || calcNameFlag != that.calcNameFlag || customSubtotalsFlag != that.customSubtotalsFlag || multiUseFlag != that.multiUseFlag || genericFlag != that.genericFlag || incrementNotPositiveFlag != that.incrementNotPositiveFlag || mustUngroupFlag != that.mustUngroupFlag || equalsFlag != that.equalsFlag || findFlag != that.findFlag || finishReadFlag != that.finishReadFlag || formatStringFlag != that.formatStringFlag || getFlag != that.getFlag || baseItemFlag != that.baseItemFlag || baseRecordFlag != that.baseRecordFlag || basicLocaleFlag != that.basicLocaleFlag || calcEngineCount != that.calcEngineCount || !items.equals(that.items, ctx) ? 1 : 0;
        // The packed data uses the same null rule; the result is ORed in, so it stays 0 or 1.
        rval |= (data != null ? that.data == null || !data.equals(that.data) : that.data != null) ? 1 : 0;
        return rval;
    }

    protected boolean isCalcName()
    {
        return calcNameFlag;
    }

    protected boolean isMultiUse()
    {
        return multiUseFlag;
    }

    protected boolean isGeneric()
    {
        return genericFlag;
    }

    protected boolean isIncrementNotPositive()
    {
        return incrementNotPositiveFlag;
    }

    protected boolean isMustUngroup()
    {
        return mustUngroupFlag;
    }

    protected boolean isEquals()
    {
        return equalsFlag;
    }

    protected boolean isFind()
    {
        return findFlag;
    }

    protected boolean isFinishRead()
    {
        return finishReadFlag;
    }

    protected boolean isFormatString()
    {
        return formatStringFlag;
    }

    protected boolean isGet()
    {
        return getFlag;
    }

    protected boolean isBaseItem()
    {
        return baseItemFlag;
    }

    protected boolean isBaseRecord()
    {
        return baseRecordFlag;
    }

    protected boolean isBasicLocaleInfo()
    {
        return basicLocaleFlag;
    }

    protected int getCalcEngineCount()
    {
        return calcEngineCount;
    }

    protected boolean isSpecialGroup()
    {
        return mustUngroupFlag || findFlag || baseItemFlag;
    }

    protected boolean isUngroupOnly()
    {
        return isMustUngroup() && !isFind() && !isBaseItem();
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    protected boolean hasContainsDateFlag()
    {
        return containsDateFlag;
    }

    boolean isCopy()
    {
        return copyFlag;
    }

    protected void setCalcName(boolean b)
    {
        calcNameFlag = b;
    }

    protected void setCustomSubtotals(boolean b)
    {
        customSubtotalsFlag = b;
    }

    protected void setMultiUse(boolean b)
    {
        multiUseFlag = b;
    }

    protected void setGeneric(boolean b)
    {
        genericFlag = b;
    }

    protected void setIncrementNotPositive(boolean b)
    {
        incrementNotPositiveFlag = b;
    }

    protected void setMustUngroup(boolean b)
    {
        mustUngroupFlag = b;
    }

    protected void setEquals(boolean b)
    {
        equalsFlag = b;
    }

    protected void setFind(boolean b)
    {
        findFlag = b;
    }

    protected void setFinishRead(boolean b)
    {
        finishReadFlag = b;
    }

    protected void setFormatString(boolean b)
    {
        formatStringFlag = b;
    }

    protected void setGet(boolean b)
    {
        getFlag = b;
    }

    protected void setBaseItem(boolean b)
    {
        baseItemFlag = b;
    }

    protected void setBaseRecord(boolean b)
    {
        baseRecordFlag = b;
    }

    protected void setBasicLocaleInfo(boolean b)
    {
        basicLocaleFlag = b;
    }

    protected void incrementCalcEngine()
    {
        calcEngineCount++;
    }

    protected void setContainsDateFlag(boolean b)
    {
        containsDateFlag = b;
    }

    void setCopy(boolean b)
    {
        copyFlag = b;
    }

    protected final SheetCache getSheetCache()
    {
        return sheetCache;
    }

    protected NumberFormatSpec getDiscreteFormat()
    {
        return discreteFormat;
    }

    protected void setDiscreteFormat(NumberFormatSpec fmt)
    {
        discreteFormat = fmt;
    }

    /**
     * True when the field's position from getLegacyNewIndex is below the cache's getFieldCount.
     * The group accessors further down use it to choose between reading this field's own flags or
     * grouping and those of its base field.
     */
    protected boolean hasPendingIndex()
    {
        return getLegacyNewIndex() < getSheetCache().getFieldCount();
    }

    protected final StringComparator comparator()
    {
        return getSheetCache().getStringComparator();
    }

    protected void preallocateItems(int cnt)
    {
        items.preAllocate(cnt);
    }

    protected void setName(MutableText name)
    {
        this.name = name;
    }

    /**
     * The range-bound setters only act when the grouping is of the matching kind; a call on a
     * field without such a grouping changes nothing and reports nothing.
     */
    protected void setInitialValue(double v)
    {
        if (groupDef instanceof DataFieldBase)
            ((DataFieldBase)groupDef).setInitialValue(v);
    }

    /**
     * Date form of the start bound; it is only passed on to a DateGrouping.
     */
    protected void setInitialValue(int year, int month, int day, int hour, int minute, 
            int second)
    {
        if (groupDef instanceof DateGrouping)
            ((DateGrouping)groupDef).setInitialValue(year, month, day, hour, minute, second);
    }

    protected void setFinalValue(double v)
    {
        if (groupDef instanceof DataFieldBase)
            ((DataFieldBase)groupDef).setFinalValue(v);
    }

    protected void setFinalValue(int year, int month, int day, int hour, int minute, 
            int second)
    {
        if (groupDef instanceof DateGrouping)
            ((DateGrouping)groupDef).setFinalValue(year, month, day, hour, minute, second);
    }

    /**
     * Null for a field without a grouping; otherwise whatever field the grouping names as its
     * base.
     */
    protected CacheField getBaseField()
    {
        return hasGroupDef() ? groupDef.getBaseField() : null;
    }

    protected void setIncrement(double v)
    {
        if (groupDef instanceof DataFieldBase)
            ((DataFieldBase)groupDef).setIncrement(v);
    }

    protected final void markUnusedIndexes()
    {
        items.setNewIndexToUnused();
    }

    protected final PivotGroupBase getGroupDef()
    {
        return groupDef;
    }

    protected final void setGroupDef(PivotGroupBase groupDef)
    {
        this.groupDef = groupDef;
    }

    protected final boolean hasGroupDef()
    {
        return groupDef != null;
    }

    /**
     * Deletes the item at i from the list. With destroy, it also takes the item's entry out of the
     * lookup map for its kind or clears its slot, and then lets calculated-item formulas mark
     * references to it as errors. Without destroy the maps still hold the removed item until they
     * are reset.
     */
    private void removeItemAt(int i, boolean destroy, PivotFormulaParser parser)
    {
        CacheItem item = items.getItem(i);
        Object key = item.getKey();
        items.delete(i, 1);
        if (!destroy)
            return;
        if (item instanceof NumberItem)
        {
            if (numberItems != null)
                numberItems.remove(key);
        } else
        if (item instanceof CharBufferCompareValue)
        {
            if (stringItems != null)
                stringItems.remove(key);
        } else
        if (item instanceof PackedDateValue)
        {
            if (packedDateItems != null)
                packedDateItems.remove(key);
        } else
        if (item instanceof BlankValue)
        {
            blankItem = null;
        } else
        if (item instanceof BooleanItem)
        {
            // true lives in slot 0 and false in slot 1, as in the other boolean code.
            int j = ((BooleanItem)item).getValue() ? 0 : 1;
            boolItems[j] = null;
        } else
        if (item instanceof ErrorValue)
        {
            if (errorItems != null)
                errorItems.remove(key);
        }
        markItemNames(item, parser);
    }

    /**
     * Only a calculated item can be named in other calculated-item formulas. Each calculated-item
     * rule the cache iterates for this field marks its name errors for the dropped item through
     * the parser, which may be null.
     */
    private void markItemNames(CacheItem dropItem, PivotFormulaParser parser)
    {
        if (dropItem.isCalculated())
        {
            for (java.util.Iterator rules = getSheetCache().getCalculatedItems().iterator(this); rules.hasNext();)
            {
                PivotRule rule = (PivotRule)rules.next();
                ((MB.Item)rule.getData()).markNameErrors(dropItem, parser);
            }

        }
    }

    private void removeItem(CacheItem item, PivotFormulaParser parser)
    {
        // The item must be in the list, because the index from find is used directly.
        removeItemAt(items.find(item), true, parser);
    }

    private void removeItem(CacheItem item)
    {
        removeItemAt(items.find(item), true, null);
    }

    /**
     * Chooses the grouping class from the value flags. A range-grouped field gets a
     * ValueRangeField when get and baseItem are set, a DateGrouping on parent when only get is
     * set, a NumericGroupingField when mustUngroup is set, and otherwise nothing. A field that
     * isn't range-grouped gets a grouping only when it is generic, or when basicLocale is clear
     * and its position is not below the field count. In that case a special group gets a
     * LegacyItemIndexState; any other field gets a PivotGroupField and becomes generic when level
     * > 0.
     */
    protected void createGroupDef(int level, CacheField parent, int groupId)
    {
        if (isIncrementNotPositive())
        {
            if (isGet())
            {
                if (isBaseItem())
                    groupDef = new ValueRangeField(this, groupId, getSheetCache().getRowCount());
                else
                    groupDef = new DateGrouping(this, parent, groupId, getSheetCache().getRowCount());
            } else
            if (isMustUngroup())
                groupDef = new NumericGroupingField(this, groupId, getSheetCache().getRowCount());
        } else
        if (isGeneric() || !isBasicLocaleInfo() && getLegacyNewIndex() >= getSheetCache().getFieldCount())
            if (isSpecialGroup())
                groupDef = new LegacyItemIndexState(this);
            else
            {
                groupDef = new PivotGroupField(this, parent);
                setGeneric(level > 0);
                setCalcName(true);
            }
        // The level becomes the grouping's index only when one of the branches above made a
        // grouping.
        if (hasGroupDef())
            groupDef.setIndex(level);
    }

    /**
     * A blank with a wanted record, while packed data exists and no unpack is running, goes
     * straight into the packed source. Otherwise any packed data is expanded first. The single
     * blank item is then reused or created, marked used, and given a record when addDerived is
     * set.
     */
    protected void makeBlankItem(boolean addDerived)
    {
        if (data != null && addDerived && !unpacking)
            data.add();
        else
        {
            if (data != null && !unpacking)
                unpackData(true, false);
            Object b = blankItem;
            if (b == null)
            {
                // Only one blank item ever exists; the slot is filled here and cleared by
                // resetCaches or removeItemAt.
                items.add(b = new BlankValue());
                blankItem = (CacheItem)b;
            }
            ((CacheItem)b).setUsedIndexFlag();
            if (addDerived)
                addDerivedRecord((CacheItem)b);
        }
    }

    /**
     * Adds a number and, with addDerived, a record for it. The first number read into an empty
     * field that has no packed data starts a NumericItemSource. Numbers read while it exists are
     * stored in it instead of as items. For example, reading 5, 7, 5 into a fresh field leaves
     * items empty and puts three records in the packed source; a later string triggers unpackData
     * and both kinds end up as items.
     */
    protected void addNumberItem(double n, boolean addDerived)
    {
        if (data == null && items.getSize() == 0 && addDerived && !unpacking)
        {
            data = new NumericItemSource();
            // The record count saved by setPreallocCount sizes the new source and is then
            // consumed, so a second source would start without it.
            data.preAllocate(preallocCount);
            preallocCount = 0;
        }
        if (data != null && addDerived && !unpacking && (data instanceof NumericItemSource))
            ((NumericItemSource)data).addNumber(n);
        else
        {
            // A number without a record, or any number once the packed source is not numeric,
            // needs real items, so the packed records are expanded first.
            if (data != null && !unpacking)
                unpackData(true, false);
            if (numberItems == null)
                numberItems = new Hashtable(numberCapacity);
            // Keys are Double objects, so matching follows Double.equals: 0.0 and -0.0 become
            // separate items, while NaN matches NaN.
            Object k = new Double(n);
            Object item = numberItems.get(k);
            if (item == null)
            {
                items.add(item = new NumberItem(n));
                numberItems.put(k, item);
            }
            if (addDerived)
                addDerivedRecord((CacheItem)item);
            ((CacheItem)item).setUsedIndexFlag();
        }
    }

    /**
     * Dates are never packed: any packed data is expanded first. Then the item is found or created
     * under the key PackedDateValue.pack gives for the six parts.
     */
    protected void addPackedDate(int year, int month, int day, int hour, int minute, 
            int second, boolean addDerived)
    {
        if (data != null && !unpacking)
            unpackData(true, false);
        if (packedDateItems == null)
            packedDateItems = new Hashtable(packedDateCapacity);
        Object key = PackedDateValue.pack(year, month, day, hour, minute, second);
        Object item = packedDateItems.get(key);
        if (item == null)
        {
            items.add(item = new PackedDateValue(year, month, day, hour, minute, second));
            packedDateItems.put(key, item);
        }
        if (addDerived)
            addDerivedRecord((CacheItem)item);
        ((CacheItem)item).setUsedIndexFlag();
    }

    /**
     * Writes a group label into the grouping, which must exist. A negative groupIndex appends a
     * new label. With existing set, the derived item at groupIndex is kept if it is already a
     * string item with the same text, and replaced otherwise. Without existing, a new label is
     * inserted at groupIndex. The item returned is the one now at that place, marked used.
     */
    protected CacheItem labelAt(MutableText label, int groupIndex, boolean existing)
    {
        if (groupIndex < 0)
        {
            CharBufferCompareValue item = new CharBufferCompareValue(label);
            groupDef.addLabel(item);
            item.setUsedIndexFlag();
            return item;
        }
        if (existing)
        {
            Object item = groupDef.getDerivedItem(groupIndex);
            // A non-string item, or a string item whose text compares unequal, is replaced; an
            // equal one is kept, so repeated reads of the same label do not create new items.
            if (!(item instanceof CharBufferCompareValue) || ((CacheItem)item).getValueAsCharBuffer(getSheetCache().getGroup3()).compare(getSheetCache().getGroup3(), label) != 0)
            {
                item = new CharBufferCompareValue(label);
                groupDef.setDerivedItem((CacheItem)item, groupIndex);
            }
            // Marks whichever item now sits at groupIndex, the kept one or its replacement.
            groupDef.getDerivedItem(groupIndex).setUsedIndexFlag();
            return (CacheItem)item;
        } else
        {
            CharBufferCompareValue item = new CharBufferCompareValue(label);
            groupDef.insertDerivedItem(item, groupIndex);
            item.setUsedIndexFlag();
            return item;
        }
    }

    /**
     * For a grouping that isn't a date grouping, an equal label already in the grouping is reused
     * and marked used; the grouping must then be a DataFieldBase. A date grouping always gets a
     * new label appended, even when the text repeats.
     */
    protected CacheItem labelItem(MutableText label, boolean isDateGrouping)
    {
        CharBufferCompareValue item = new CharBufferCompareValue(label);
        if (!isDateGrouping)
        {
            CacheItem existing = ((DataFieldBase)groupDef).findDerivedItem2(item);
            if (existing != null)
            {
                existing.setUsedIndexFlag();
                return existing;
            }
        }
        groupDef.addLabel(item);
        item.setUsedIndexFlag();
        return item;
    }

    /**
     * Any packed data is expanded first. The string is then found or added through a map built
     * with the cache's string comparator. The text object n itself is used as the map key and
     * stored in the new item.
     */
    protected void addStringItem(MutableText n, boolean addDerived)
    {
        if (data != null && !unpacking)
            unpackData(true, false);
        if (stringItems == null)
            stringItems = new CharBufferCompareValue.Hashtable(comparator(), stringCapacity);
        Object item = stringItems.get(n);
        if (item == null)
        {
            items.add(item = new CharBufferCompareValue(n));
            stringItems.put(n, item);
        }
        if (addDerived)
            addDerivedRecord((CacheItem)item);
        ((CacheItem)item).setUsedIndexFlag();
    }

    /**
     * Finds or adds the item for an error code and, with addDerived, a record for it. The lookup
     * map is created without a starting capacity, as resetCaches keeps none for errors.
     */
    protected void addErrorItem(int n, boolean excel, boolean addDerived)
    {
        if (data != null && !unpacking)
            unpackData(true, false);
        if (errorItems == null)
            errorItems = new Hashtable();
        // With excel set, the code is first converted by SheetCell.cvtFromExcelError, so the key
        // matches the converted codes that findItem's Integer lookups use. The item itself gets
        // the raw code and the flag. With excel clear, as in makeError, the key is the code as
        // given.
        Object k = new Integer(excel ? SheetCell.cvtFromExcelError((short)n) : n);
        Object item = errorItems.get(k);
        if (item == null)
        {
            items.add(item = new ErrorValue(n, excel));
            errorItems.put(k, item);
        }
        if (addDerived)
            addDerivedRecord((CacheItem)item);
        ((CacheItem)item).setUsedIndexFlag();
    }

    protected void addBooleanItem(boolean b, boolean addDerived)
    {
        if (data != null && !unpacking)
            unpackData(true, false);
        // Each boolean value has a fixed slot, so at most two boolean items exist.
        int j = b ? 0 : 1;
        Object item = boolItems[j];
        if (item == null)
        {
            items.add(item = new BooleanItem(b));
            boolItems[j] = (CacheItem)item;
        }
        if (addDerived)
            addDerivedRecord((CacheItem)item);
        ((CacheItem)item).setUsedIndexFlag();
    }

    /**
     * Builds one combined item from the first numToCombine entries of combine and registers it
     * under its name among the string items. Members that are already combined lists are spread
     * out one level, so a list never holds a list. With no name given, a free name is made from a
     * resource format through uniqueName.
     */
    protected CacheItem createCombinedItem(MutableText name, CacheItem.Array combine, int numToCombine)
    {
        if (data != null && !unpacking)
            unpackData(true, false);
        if (name == null)
            name = uniqueName(PivotResources.getResources(getSheetCache().getGroup3()).getString(1073741867));
        if (stringItems == null)
            stringItems = new CharBufferCompareValue.Hashtable(comparator(), stringCapacity);
        PivotItemList list = new PivotItemList(name);
        for (int i = 0; i < numToCombine; i++)
        {
            CacheItem o = combine.getItem(i);
            // For example, combining [x, list{a, b}] gives a list holding x, a and b.
            if (o instanceof PivotItemList)
            {
                PivotItemList list2 = (PivotItemList)o;
                int cnt = list2.getItemCount();
                for (int j = 0; j < cnt; j++)
                    list.addItem(list2.getItem(j));

            } else
            {
                list.addItem(combine.getItem(i));
            }
        }

        items.add(list);
        stringItems.put(name, list);
        list.setUsedIndexFlag();
        return list;
    }

    /**
     * Appends a string item flagged as calculated and registers it under its name. Unlike
     * addStringItem, it does not look for an existing item first and does not expand packed data.
     */
    private CacheItem createCalcItem(MutableText name)
    {
        if (stringItems == null)
            stringItems = new CharBufferCompareValue.Hashtable(comparator(), stringCapacity);
        CharBufferCompareValue item = new CharBufferCompareValue(name);
        item.setCalculated(true);
        items.add(item);
        stringItems.put(name, item);
        item.setUsedIndexFlag();
        return item;
    }

    /**
     * Appends a copy of item, cloned with the workbook's null copy info. The copy is registered
     * under the original's key in the map or slot for its kind, so later lookups find the copy.
     * mergeItems and removeItems use it to give back the members of a combined item as separate
     * items.
     */
    protected CacheItem cloneItem(CacheItem item)
    {
        if (data != null && !unpacking)
            unpackData(true, false);
        Object key = item.getKey();
        CacheItem copyItem = (CacheItem)item.clone(getSheetCache().getWorkbook().getNullCopyInfo());
        items.add(copyItem);
        if (item instanceof NumberItem)
        {
            if (numberItems == null)
                numberItems = new Hashtable(numberCapacity);
            numberItems.put(key, copyItem);
        } else
        if (item instanceof CharBufferCompareValue)
        {
            if (stringItems == null)
                stringItems = new CharBufferCompareValue.Hashtable(comparator(), stringCapacity);
            stringItems.put(key, copyItem);
        } else
        if (item instanceof PackedDateValue)
        {
            if (packedDateItems == null)
                packedDateItems = new Hashtable(packedDateCapacity);
            packedDateItems.put(key, copyItem);
        } else
        if (item instanceof BlankValue)
            blankItem = copyItem;
        else
        if (item instanceof BooleanItem)
        {
            BooleanItem booleanItem = (BooleanItem)copyItem;
            int j = booleanItem.getValue() ? 0 : 1;
            boolItems[j] = booleanItem;
        } else
        if (item instanceof ErrorValue)
        {
            if (errorItems == null)
                errorItems = new Hashtable();
            errorItems.put(key, copyItem);
        }
        return copyItem;
    }

    /**
     * Derives the value-kind flags from scratch, so stale flags from removed items do not survive.
     * The aliases further down give their meanings: initialValueFlag is containsString,
     * initialValueAsLong is containsNumber, equals is containsInteger, keyFlag is containsBlank,
     * incrementFlag is containsSemiMixedTypes, finalValueAsLong is containsNonDate, mustUngroup
     * marks a numeric field, baseItem a date field, and groupFlag containsMixedTypes.
     */
    public void updateFlags()
    {
        boolean hasOtherItems = false;
        setMustUngroup(false);
        setFind(false);
        setBaseItem(false);
        setFinishRead(true);
        setGet(true);
        setEquals(true);
        setFinalValueAsLongFlag(false);
        setContainsMixedTypes(false);
        setIncrementFlag(false);
        setInitialValueFlag(false);
        setInitialValueAsLong(false);
        setItemFromRecordFlag(false);
        setKeyFlag(false);
        // Without packed data each item adds the flags of its kind. An empty field counts as
        // holding a blank and semi-mixed values.
        if (data == null)
        {
            int nCount = countItems();
            if (nCount == 0)
            {
                setKeyFlag(true);
                setIncrementFlag(true);
            }
            for (int i = 0; i < nCount; i++)
            {
                CacheItem item = items.getItem(i);
                // Strings mark text values, not dates and not date-only.
                if (item instanceof CharBufferCompareValue)
                {
                    setGet(false);
                    setFind(true);
                    setInitialValueFlag(true);
                    setIncrementFlag(true);
                    setFinalValueAsLongFlag(true);
                    continue;
                }
                // Numbers clear finishRead and get and set the numeric flags. A value with a
                // fraction clears equals: 2.5 differs from Math.rint(2.5) = 2.0, while 3.0 keeps
                // it.
                if (item instanceof NumberItem)
                {
                    setInitialValueAsLong(true);
                    setGet(false);
                    setFinishRead(false);
                    setMustUngroup(true);
                    setFinalValueAsLongFlag(true);
                    double val = item.asDouble();
                    if (val != Math.rint(val))
                        setEquals(false);
                    continue;
                }
                if (item instanceof PackedDateValue)
                {
                    setBaseItem(true);
                    setFinishRead(false);
                    continue;
                }
                if (item instanceof BlankValue)
                {
                    setKeyFlag(true);
                    setFinalValueAsLongFlag(true);
                    setGet(false);
                    setFind(true);
                    setIncrementFlag(true);
                    continue;
                }
                // Booleans, errors and combined items fall through to here and count both as
                // text-like and as other items.
                hasOtherItems = true;
                setGet(false);
                setFind(true);
                setInitialValueFlag(true);
                setIncrementFlag(true);
                setFinalValueAsLongFlag(true);
            }

            // Mixed means two kinds together: text-like or other items alongside numbers or dates,
            // or numbers alongside dates. Items {1, "a"} give true; {1, 2.5} give false.
            setContainsMixedTypes(getInitialValueFlag() && (isInitialValueAsLong() || isBaseItem()) || hasOtherItems && (isInitialValueAsLong() || isBaseItem()) || isInitialValueAsLong() && isBaseItem());
            // Record items can stand for the numbers only when all of them are whole and no dates
            // are present.
            setItemFromRecordFlag(isInitialValueAsLong() && isEquals() && !isBaseItem());
            // An empty field whose DateGrouping has no base field is treated as a date field; get
            // is still true here because no item cleared it.
            if (nCount == 0 && (groupDef instanceof DateGrouping) && groupDef.getBaseField() == null)
                setBaseItem(isGet());
            // equals only means something when numbers are present, so a field of strings alone
            // ends with it false.
            if (!isMustUngroup())
                setEquals(false);
            // Dates win over numbers: a field holding both is reported as a date field and not as
            // numeric.
            if (isBaseItem())
            {
                setMustUngroup(false);
                setInitialValueAsLong(false);
                setItemFromRecordFlag(false);
            }
        } else
        {
            // With packed data the source sets its own flags first, and the field is then treated
            // as all numbers until the records show otherwise.
            data.setFlags(this);
            setInitialValueAsLong(true);
            setItemFromRecordFlag(true);
            setGet(false);
            setFinishRead(false);
            setMustUngroup(true);
            setFinalValueAsLongFlag(true);
            int cnt = data.getSize();
            // The scan stops at the first number with a fraction, clearing equals and
            // itemFromRecord. Blank records seen before that point add the blank flags.
            for (int i = 0; i < cnt; i++)
            {
                CacheItem item = data.getItemFromRecord(i);
                if (item instanceof NumberItem)
                {
                    double val = item.asDouble();
                    releaseData();
                    if (val != Math.rint(val))
                    {
                        setEquals(false);
                        setItemFromRecordFlag(false);
                        return;
                    }
                    continue;
                }
                if (item instanceof BlankValue)
                {
                    setKeyFlag(true);
                    setFinalValueAsLongFlag(true);
                    setFind(true);
                    setIncrementFlag(true);
                }
            }

        }
    }

    /**
     * For a range-grouped field, widens any bound that is on its default to cover every item
     * value. For example, with a default start of 10 and items 3 and 12, the start becomes 3; a
     * start already below every value is left as it is. The grouping must be a DataFieldBase.
     */
    private void compactGroups()
    {
        if (isIncrementNotPositive())
        {
            DataFieldBase baseGroup = (DataFieldBase)getGroupDef();
            int nCount = countItems();
            for (int i = 0; i < nCount; i++)
            {
                double group3 = items.getItem(i).asDouble();
                if (baseGroup.useDefaultInitialValue() && group3 < baseGroup.getInitialValue())
                    baseGroup.setInitialValue(group3);
                if (baseGroup.useDefaultFinalValue() && group3 > baseGroup.getFinalValue())
                    baseGroup.setFinalValue(group3);
            }

        }
    }

    /**
     * Drops the records in both forms, the record list and the packed source, but keeps the items.
     */
    protected final void clearDerivedRecords()
    {
        derivedRecords.clear();
        data = null;
    }

    /**
     * Drops records, items and lookup maps; packed data, if any, stays.
     */
    protected void clearItems()
    {
        derivedRecords.clear();
        items.clear();
        resetCaches();
    }

    protected void addDerivedRecord(int record)
    {
        derivedRecords.add(items.getObject(record));
    }

    protected void addDerivedRecord(CacheItem item)
    {
        derivedRecords.add(item);
    }

    /**
     * Expands packed data first, since its values exist only as records until then; a negative
     * index gives null.
     */
    protected CacheItem itemAt(int index)
    {
        unpackData(true, false);
        return index >= 0 ? (CacheItem)items.getObject(index) : null;
    }

    public PivotItem3 getAbstractItem(int index)
    {
        return index < 0 ? null : itemAt(index);
    }

    /**
     * Indexes outside 0..rowCount-1 give null; otherwise the row's item comes from the record
     * list, or from the packed source while it exists.
     */
    protected CacheItem recordAt(int record)
    {
        if (record < 0 || record >= sheetCache.getRowCount())
            return null;
        if (data == null)
            return (CacheItem)derivedRecords.getObject(record);
        else
            return data.getItemFromRecord(record);
    }

    public ListenerCollection getListenerList()
    {
        return listeners;
    }

    /**
     * Tries a full expansion without release; when packed data still remains, the packed source's
     * size is reported instead of the item list's.
     */
    protected int countItems()
    {
        if (unpackData(false, true))
            return items.getSize();
        else
            return data.getSize();
    }

    /**
     * With a grouping the grouping answers for base items; without one the field's own items are
     * the base items.
     */
    protected CacheItem baseItemAt(int index)
    {
        unpackData(true, false);
        if (hasGroupDef())
            return groupDef.getBaseItem(index);
        else
            return index >= 0 ? (CacheItem)items.getObject(index) : null;
    }

    /**
     * Packed data is checked before the grouping here, the opposite of derivedRecordAt, which asks
     * the grouping first.
     */
    protected CacheItem baseRecordAt(int record)
    {
        if (data != null)
            return data.getItemFromRecord(record);
        if (hasGroupDef())
            return groupDef.getBaseRecord(record);
        else
            return record >= 0 ? (CacheItem)derivedRecords.getObject(record) : null;
    }

    protected int getBaseItemCount()
    {
        if (hasGroupDef())
            return groupDef.getNumBaseItems();
        else
            return items.getSize();
    }

    protected CacheItem derivedItemAt(int index)
    {
        unpackData(true, false);
        if (hasGroupDef())
            return groupDef.getDerivedItem(index);
        else
            return index >= 0 ? items.getItem(index) : null;
    }

    protected CacheItem derivedRecordAt(int index)
    {
        if (hasGroupDef())
            return groupDef.getDerivedRecord(index);
        if (data != null)
            return data.getItemFromRecord(index);
        else
            return index >= 0 ? derivedRecords.getItem(index) : null;
    }

    protected int getDerivedItemCount()
    {
        unpackData(true, true);
        if (hasGroupDef())
            return groupDef.getNumDerivedItems();
        else
            return items.getSize();
    }

    public MutableText getName()
    {
        return name;
    }

    /**
     * Sets every item's new index back to its position and clears the grouping's cache, since that
     * cache depends on those indexes.
     */
    protected void resetIndexToIdentity()
    {
        items.setNewIndexToIdentity();
        if (hasGroupDef())
            groupDef.clearCache();
    }

    /**
     * Drops every lookup map and slot, keeping each map's size as the starting capacity of the
     * next one of that kind. For example, a number map that had reached 5000 entries is next
     * created with capacity 5000, so a rebuild need not grow it step by step.
     */
    protected void resetCaches()
    {
        blankItem = null;
        boolItems[0] = null;
        boolItems[1] = null;
        errorItems = null;
        if (packedDateItems != null)
        {
            packedDateCapacity = packedDateItems.size();
            packedDateItems = null;
        }
        if (numberItems != null)
        {
            numberCapacity = numberItems.size();
            numberItems = null;
        }
        if (stringItems != null)
        {
            stringCapacity = stringItems.size();
            stringItems = null;
        }
    }

    /**
     * Registers every item in the map or slot for its kind, creating maps as needed. Existing
     * entries are not cleared first. The walk runs from the last item to the first, so for two
     * items with the same key the one with the lower index is put last.
     */
    private void rebuildMaps()
    {
        for (int nTotalsNamerecordIndex = items.getSize(); --nTotalsNamerecordIndex >= 0;)
        {
        	CacheItem item = items.getItem(nTotalsNamerecordIndex);
            Object key = item.getKey();
            if (item instanceof NumberItem)
            {
                if (numberItems == null)
                    numberItems = new Hashtable(numberCapacity);
                numberItems.put(key, item);
            } else
            if (item instanceof CharBufferCompareValue)
            {
                if (stringItems == null)
                    stringItems = new CharBufferCompareValue.Hashtable(comparator(), stringCapacity);
                stringItems.put(key, item);
            } else
            if (item instanceof PackedDateValue)
            {
                if (packedDateItems == null)
                    packedDateItems = new Hashtable(packedDateCapacity);
                packedDateItems.put(key, item);
            } else
            if (item instanceof BlankValue)
                blankItem = item;
            else
            if (item instanceof BooleanItem)
            {
                BooleanItem booleanItem = (BooleanItem)item;
                int j = booleanItem.getValue() ? 0 : 1;
                boolItems[j] = booleanItem;
            } else
            if (item instanceof ErrorValue)
            {
                if (errorItems == null)
                    errorItems = new Hashtable();
                errorItems.put(key, item);
            }
        }

    }

    /**
     * Without packed data, every item flagged unused is taken out of its slot. When the list has
     * at most 32500 items, each such item is also appended at the end, flagged with setFlag(true)
     * and marked used again; larger lists only lose it. For example, [a, b unused, c] becomes [a,
     * null, c, b] before the list is compacted.
     */
    protected void compactItems()
    {
        if (data == null)
        {
            int size = items.getSize();
            boolean bMoved = size <= 32500;
            for (int j = 0; j < size; j++)
            {
            	CacheItem item = items.getItem(j);
                if (item.isUnusedIndexFlag())
                {
                    items.setObject(j, null);
                    if (bMoved)
                    {
                        items.add(item);
                        item.setFlag(true);
                        item.setUsedIndexFlag();
                    }
                } else
                {
                    item.setFlag(false);
                }
            }

        }
        // Compaction and flag updates run even when packed data skipped the loop.
        compactAndCheck();
    }

    protected void compactAndCheck()
    {
        // updateFlags must follow compaction, so the flags describe only the items left.
        items.compact(0);
        updateFlags();
    }

    /**
     * Skipped entirely while any calculated item exists. Otherwise, items with the calculated flag
     * are marked unused and all others used, the list is compacted, and indexes are reset to
     * positions.
     */
    protected void finalizeItems()
    {
        if (hasCalculatedItems())
            return;
        for (int xi = items.getSize(); --xi >= 0;)
        {
        	CacheItem item = items.getItem(xi);
            if (item.isCalculatedFlag())
                item.setUnusedIndexFlag();
            else
                item.setUsedIndexFlag();
        }

        compactAndCheck();
        resetIndexToIdentity();
    }

    protected void resetGroupEntries()
    throws PivotException
    {
        if (hasGroupDef())
            groupDef.resetEntries(false);
    }

    protected void resetGroupEntries2()
    throws PivotException
    {
        if (hasGroupDef())
            groupDef.resetEntries2(false);
    }

    protected void resetGroupState()
    {
        if (hasGroupDef())
            groupDef.resetState();
    }

    protected void finishGroups()
    {
        if (hasGroupDef())
            groupDef.finishGroups();
    }

    /**
     * The flags must be set before compactGroups, which checks isIncrementNotPositive. The maps
     * are then dropped so the grouping's finishRead starts without them.
     */
    protected void finishRead()
    {
        updateFlags();
        compactGroups();
        resetCaches();
        if (hasGroupDef())
            groupDef.finishRead();
    }

    /**
     * Sets a numeric range grouping: an increment of 0 or less throws before anything but the
     * unpacking has run. Without a grouping, a NumericGroupingField at index 0 is made; an
     * existing grouping must already be one, or the cast fails. The change counter is bumped
     * before the entries are rebuilt.
     */
    protected void setGroupRange(boolean bUseDefaultInitial, boolean bUseDefaultFinal, double initial, double finalValue, double increment)
    throws PivotException
    {
        unpackData(true, true);
        if (increment <= 0.0D)
            throw new PivotException(PivotException.eIncrementNotPositive);
        if (!hasGroupDef())
            groupDef = new NumericGroupingField(this, 0, getSheetCache().getRowCount());
        NumericGroupingField groupField = (NumericGroupingField)groupDef;
        groupField.setUseDefaultInitialValue(bUseDefaultInitial);
        groupField.setUseDefaultFinalValue(bUseDefaultFinal);
        groupField.setInitialValue(initial);
        groupField.setFinalValue(finalValue);
        groupField.setIncrement(increment);
        incrementCalcEngine();
        groupField.resetEntries2(true);
        // listeners hear of the new grouping here; a refresh tells them once its load is done
        notifyGroupChanged();
    }

    /**
     * On a field whose grouping is not special, the request goes to the base field that holds the
     * dates. Otherwise any old grouping is removed. The first unit the bit iterator yields becomes
     * this field's ValueRangeField, and each further unit adds a new field to the cache with a
     * DateGrouping on this one. For example, three bits give this field plus two new fields.
     */
    protected void regroup(int timeGroupingMap, boolean useDefaultStartDate, boolean useDefaultEndDate, double startDate, double endDate, double byDays)
    throws SheetException
    {
        if (hasGroupDef() && !groupDef.isSpecial())
            getGroupDef().getBaseField().regroup(timeGroupingMap, useDefaultStartDate, useDefaultEndDate, startDate, endDate, byDays);
        else
        {
            unpackData(true, true);
            // For this map value the byDays step must be positive, as for numeric ranges.
            if (timeGroupingMap == 8 && byDays <= 0.0D)
                throw new PivotException(PivotException.eIncrementNotPositive);
            SheetCache rcache = getSheetCache();
            // Listeners get the start event before any grouping is removed, and the finish event
            // only after every new field is built.
            rcache.fireStartGroup(this);
            if (hasGroupDef())
                groupDef.ungroup();
            BitIterator groupings = new BitIterator(timeGroupingMap);
            groupDef = new ValueRangeField(this, 0, rcache.getRowCount());
            DateGrouping groupField = (DateGrouping)groupDef;
            groupField.setBaseTypeValue(groupings.next());
            groupField.setUseDefaultInitialValue(useDefaultStartDate);
            groupField.setUseDefaultFinalValue(useDefaultEndDate);
            groupField.setInitialValue(startDate);
            groupField.setFinalValue(endDate);
            groupField.setIncrement(byDays);
            groupField.resetEntries2(true);
            while (groupings.hasNext())
            {
            	// Each extra unit gets a new, unnamed field; makeUniqueName then names it from its
            	// grouping, and its own change counter is bumped.
            	CacheField cacheField = sheetCache.addItem((MutableText)null);
                cacheField.groupDef = new DateGrouping(cacheField, this, 0, rcache.getRowCount());
                DateGrouping groupField2 = (DateGrouping)cacheField.groupDef;
                groupField2.setBaseTypeValue(groupings.next());
                groupField2.makeUniqueName();
                groupField2.resetEntries2(true);
                cacheField.incrementCalcEngine();
            }

            incrementCalcEngine();
            rcache.notifyChanged();
            rcache.fireFinishGroup(this);
        }
    }

    // Shell sort by legacy index; the flag reverses the comparison.
    private static void sortItems(CacheItem.Array items, int n, boolean dontMoveUnused)
    {
        // Shell sort over the first n entries with gaps n/2, n/4, ... down to 1, moving entries in
        // place with setObject.
        if (n > 1)
        {
            for (int gap = n; (gap /= 2) > 0;)
            {
                for (int i = gap; i < n; i++)
                {
                    CacheItem temp = items.getItem(i);
                    int j = i;
                    // With the flag false this sorts by ascending index: [3, 1, 2] becomes [1, 2,
                    // 3] in the gap-1 pass. With the flag true every test is inverted, so larger
                    // indexes move first and equal indexes also move past each other.
                    while (items.getItem(j - gap).getLegacyNewIndex() > temp.getLegacyNewIndex() ^ dontMoveUnused)
                    {
                        items.setObject(j, items.getItem(j - gap));
                        j -= gap;
                        // Stops once j is below gap, so j - gap is never read below 0.
                        if (j < gap)
                            break;
                    }

                    items.setObject(j, temp);
                }

            }

        }
    }

    /**
     * Combines seed_items into one combined item inside a grouping. Depending on the current
     * grouping, this may first create a new grouped field. Packed data is expanded, indexes reset
     * to positions and maps rebuilt first, because the steps below look items up by key and
     * compare indexes.
     */
    protected void mergeItems(CacheItem.Array seed_items)
    throws SheetException
    {
        unpackData(true, true);
        resetIndexToIdentity();
        // The item count is taken before anything changes; the cases that copy the ungrouped items
        // into a new field walk this many items.
        int nOldFieldCount = countItems();
        rebuildMaps();
        CacheField cField = null;
        CacheField resultField;
        int nItems = seed_items.getSize();
        // Sorting puts the seeds in ascending index order, the order the combined item will list
        // them in.
        sortItems(seed_items, seed_items.getSize(), false);
        CacheItem newItems[] = new CacheItem[nItems];
        int nNewItems = 0;
        CacheItem oldItems[] = new CacheItem[nItems];
        int nOldItems = 0;
        // In a PivotGroupField grouping, the seeds that are already combined items are collected;
        // their count decides the first case below.
        if (hasGroupDef() && (groupDef instanceof PivotGroupField))
        {
            for (int i = 0; i < nItems; i++)
                if (seed_items.getItem(i) instanceof PivotItemList)
                    newItems[nNewItems++] = seed_items.getItem(i);

        } else
        if (isGeneric())
        {
            // A generic field combines within its grouping's cache field. Each seed without a
            // match there counts as a new label.
            cField = groupDef.getCacheField();
            cField.rebuildMaps();
            CacheItem juz[] = new CacheItem[items.getSize()];
            Object jitem_keys[] = new Object[items.getSize()];
            int nNewLabelCount = 0;
            for (int i = 0; i < nItems; i++)
            {
                if (cField.findMatch(seed_items.getItem(i)) == null)
                {
                    jitem_keys[nNewLabelCount] = seed_items.getItem(i).getKey();
                    juz[nNewLabelCount++] = seed_items.getItem(i);
                }
            }

            // Each combined item in the cache field that holds one of the new labels is collected
            // once, and the break stops after the first hit. The case below splits each collected
            // item back into single items.
            if (nNewLabelCount > 0)
            {
                int nJuzCount = cField.countItems();
                for (int mcnt = 0; mcnt < nJuzCount; mcnt++)
                {
                    if (!(cField.itemAt(mcnt) instanceof PivotItemList))
                        continue;
                    boolean bBreak = false;
                    PivotItemList pl = (PivotItemList)cField.itemAt(mcnt);
                    int nListCount = pl.getItemCount();
                    for (int il = 0; il < nListCount; il++)
                    {
                    	Object f = pl.getItem(il).getKey();
                        for (int k = 0; k < nNewLabelCount; k++)
                        {
                        	Object l = jitem_keys[k];
                            // Keys match when they are the same object, or of the same class and
                            // equal; for example, a Double key never matches an Integer key.
                            if (f == l || f != null && l != null && f.getClass() == l.getClass() && f.equals(l))
                            {
                                oldItems[nOldItems++] = pl;
                                bBreak = true;
                                break;
                            }
                        }

                        if (bBreak)
                            break;
                    }

                }

            }
        }
        SheetCache rcache = getSheetCache();
        // First case: a plain PivotGroupField that got no combined seed and is not generic, or a
        // LegacyItemIndexState field. The new combined item is built in this field, or in the
        // grouping's cache field respectively.
        if ((groupDef instanceof PivotGroupField) && nNewItems == 0 && !isGeneric() || (groupDef instanceof LegacyItemIndexState))
        {
            if (groupDef instanceof PivotGroupField)
            {
                groupDef.getBaseField().rebuildMaps();
                resultField = this;
            } else
            {
                resultField = groupDef.getCacheField();
                if (cField == null)
                    resultField.rebuildMaps();
                cField = resultField;
            }
            // Collected combined items are removed, from the last to the first, and their members
            // are given back as single items before the seeds are matched.
            if (nOldItems > 0)
            {
                for (int i = nOldItems; --i >= 0;)
                    resultField.removeItem(oldItems[i]);

                for (int i = 0; i < nOldItems; i++)
                {
                    PivotItemList pl = (PivotItemList)oldItems[i];
                    for (int k = 0; k < pl.getItemCount(); k++)
                        resultField.cloneItem(pl.getItem(k));

                }

            }
            // Each seed is swapped for its match in the result field and then removed from that
            // field, so the combined item holds the field's own objects and not the caller's.
            for (int i = 0; i < nItems; i++)
            {
                CacheItem match = resultField.findMatch(seed_items.getItem(i));
                seed_items.setObject(i, match);
                resultField.removeItem(match);
            }

            // The result field's grouping must be a PivotGroupField for the name to be generated.
            resultField.createCombinedItem(((PivotGroupField)resultField.getGroupDef()).generateUniqueName(), seed_items, nItems);
        } else
        if (!hasGroupDef())
        {
            // Second case, an ungrouped field. A new field named after this one is added to the
            // cache and grouped on this field. This field gets a LegacyItemIndexState pointing at
            // it. Every item that is not a seed is copied into the new field, and the seeds become
            // one combined item there.
            rcache.resetIndexes();
            MutableText newName = rcache.uniqueName(getName());
            resultField = rcache.newItem(false);
            resultField.setName(newName);
            resultField.createGroupDef(0, this, rcache.getRowCount());
            groupDef = new LegacyItemIndexState(this);
            groupDef.setCacheField(resultField);
            groupDef.setFieldBase(resultField);
            resultField.getGroupDef().addCustomItem(this);
            for (int i = 0; i < nOldFieldCount; i++)
                if (seed_items.find(itemAt(i)) == -1)
                    resultField.cloneItem(itemAt(i));

            resultField.createCombinedItem(((PivotGroupField)resultField.getGroupDef()).generateUniqueName(), seed_items, seed_items.getSize());
        } else
        if (groupDef.getCacheField() != null)
        {
            // Third case, a grouping that already has a cache field. The seeds are removed from
            // this field itself and combined again here.
            groupDef.getBaseField().rebuildMaps();
            resultField = this;
            for (int i = 0; i < nItems; i++)
                removeItem(seed_items.getItem(i));

            // Combined seeds are spread into their members. Walking down from nItems - 1 never
            // reaches the members appended past the end, and deleting slot i leaves the unvisited
            // lower slots in place.
            for (int i = nItems; --i >= 0;)
                if (seed_items.getItem(i) instanceof PivotItemList)
                {
                    PivotItemList te = (PivotItemList)seed_items.getItem(i);
                    int nteCount = te.getItemCount();
                    for (int j = 0; j < nteCount; j++)
                        seed_items.add(te.getItem(j));

                    seed_items.delete(i, 1);
                }

            resultField.createCombinedItem(((PivotGroupField)groupDef).generateUniqueName(), seed_items, seed_items.getSize());
        } else
        {
            // Last case, a grouping without a cache field. As in the ungrouped case, a new field
            // is built and grouped, here on the grouping's base field, and the grouping is pointed
            // at the new field.
            rcache.resetIndexes();
            CacheField sourceField = groupDef.getBaseField();
            sourceField.rebuildMaps();
            resultField = rcache.newItem(false);
            resultField.setName(rcache.uniqueName(sourceField.getName()));
            resultField.createGroupDef(0, sourceField, rcache.getRowCount());
            groupDef.setCacheField(resultField);
            groupDef.setFieldBase(resultField);
            resultField.getGroupDef().addCustomItem(this);
            for (int i = 0; i < nOldFieldCount; i++)
                if (seed_items.find(itemAt(i)) == -1)
                    resultField.cloneItem(itemAt(i));

            resultField.createCombinedItem(((PivotGroupField)resultField.getGroupDef()).generateUniqueName(), seed_items, seed_items.getSize());
        }
        // Shared ending: the base field's indexes go back to positions, and the result's entries
        // are rebuilt before listeners hear of the change. Then the maps that were filled for the
        // merge are dropped on every field that had them.
        CacheField baseField = resultField.getBaseField();
        baseField.resetIndexToIdentity();
        resultField.resetGroupEntries2();
        rcache.notifyChanged();
        rcache.fireFinishGroup(this);
        resultField.resetCaches();
        if (cField != null && resultField != cField)
            cField.resetCaches();
        if (baseField != this)
            baseField.resetCaches();
        resetCaches();
    }

    /**
     * A LegacyItemIndexState grouping is left alone. Otherwise the grouping is undone and the
     * change counter bumped. For a PivotGroupField, the base field's maps are rebuilt, along with
     * those of its grouping's calculated-items field, and its indexes go back to positions before
     * listeners hear of the ungrouping.
     */
    protected void ungroup(boolean force)
    throws SheetException
    {
        if (groupDef instanceof LegacyItemIndexState)
            return;
        unpackData(true, true);
        groupDef.ungroup();
        incrementCalcEngine();
        // With force the maps are rebuilt from the items left by the ungrouping.
        if (force)
            rebuildMaps();
        SheetCache rcache = getSheetCache();
        CacheField calculatedItems = null;
        CacheField baseField = null;
        if (groupDef instanceof PivotGroupField)
        {
            baseField = getGroupDef().getBaseField();
            if (baseField != null)
            {
                baseField.rebuildMaps();
                if (baseField.hasGroupDef())
                {
                    calculatedItems = baseField.getGroupDef().getCalculatedItems();
                    calculatedItems.rebuildMaps();
                }
                baseField.resetIndexToIdentity();
            }
        }
        rcache.fireFinishUngroup(this);
        rcache.notifyChanged();
        // The maps built above are dropped again once listeners have run, so no field keeps maps
        // filled while it was ungrouping.
        if (calculatedItems != null)
            calculatedItems.resetCaches();
        if (baseField != null)
            baseField.resetCaches();
        resetCaches();
    }

    /**
     * Splits every combined item among the seeds back into its members; seeds that are not
     * combined items are ignored. When no combined item is left in the field, the field is
     * ungrouped; otherwise listeners just hear of the change. For example, seeds [list{a, b}, x]
     * remove the list and add a and b again.
     */
    protected void removeItems(CacheItem.Array seed_items)
    throws SheetException
    {
        if (groupDef instanceof LegacyItemIndexState)
            return;
        unpackData(true, true);
        rebuildMaps();
        // The seeds are walked from the end.
        for (int i = seed_items.getSize(); --i >= 0;)
        {
        	CacheItem item = seed_items.getItem(i);
            if (!(item instanceof PivotItemList))
                continue;
            PivotItemList pl = (PivotItemList)item;
            removeItem(item);
            int nCount = pl.getItemCount();
            for (int j = 0; j < nCount; j++)
                cloneItem(pl.getItem(j));

        }

        int nItems = countItems();
        int nPivotItemList = 0;
        for (int k = 0; k < nItems; k++)
            if (itemAt(k) instanceof PivotItemList)
                nPivotItemList++;

        SheetCache rcache = getSheetCache();
        if (nPivotItemList == 0)
            ungroup(false);
        else
            rcache.notifyChanged();
        resetIndexToIdentity();
        resetCaches();
    }

    /**
     * Tries fmt with the counter 1, 2, 3, ... and returns the first name that no string or
     * combined item carries, compared ignoring case. For example, when the names for 1 and 2 are
     * taken, the name for 3 is returned. The returned text object is the one the loop filled.
     */
    protected MutableText uniqueName(String fmt)
    {
        int nCount = 1;
        MutableText newName = new MutableText();
        do
        {
            newName.init(PivotResources.formatString(fmt, Integer.toString(nCount)));
            int cnt = items.getSize();
            int i = 0;
            do
            {
                if (i >= cnt)
                    return newName;
                Object item = items.getItem(i);
                if (item instanceof CharBufferCompareValue || item instanceof PivotItemList)
                {
                    MutableText s2 = ((CacheItem)item).getValueAsCharBuffer(getSheetCache().getGroup3());
                    if (comparator().compare(newName.m_chars, newName.m_nLength, s2.m_chars, s2.m_nLength, true) == 0)
                        break;
                }
                i++;
            } while (true);
            nCount++;
        } while (true);
    }

    /**
     * Refuses a new calculated item with eMustUngroup while any field of the cache has a range
     * grouping (DataFieldBase), or this field itself has a PivotGroupField grouping. It then lets
     * the listeners object.
     */
    protected void notifyCalculated()
    throws PivotException
    {
        for (int i = sheetCache.getItemCount(); --i >= 0;)
        {
        	CacheField cacheField = sheetCache.getItem(i);
            PivotGroupBase groupBase = cacheField.getGroupDef();
            if (groupBase != null && ((groupBase instanceof DataFieldBase) || cacheField == this && (groupBase instanceof PivotGroupField)))
                throw new PivotException(PivotException.eMustUngroup);
        }

        try
        {
            listeners.notifyAll(addCalcItemEvent);
        }
        catch (FormatException e)
        {
            // A listener's FormatException is turned into the PivotException of its type; only two
            // types have their own codes and all others become eGeneric.
            if (e.getType() == pivot.StringComparator.eFieldUsedMultipleTimes)
                throw new PivotException(PivotException.eFieldUsedMultipleTimes);
            if (e.getType() == pivot.StringComparator.eCannotUseCustomSubtotals)
                throw new PivotException(PivotException.eCannotUseCustomSubtotals);
            else
                throw new PivotException(PivotException.eGeneric);
        }
        catch (SheetException e)
        {
            // Other sheet errors from a listener leave unchecked, wrapped.
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * Adds or redefines a calculated item. Without a name, a free one is made from a resource
     * format. A name the parser finds in this field must belong to a calculated item, which is
     * then redefined. A name the parser doesn't find must not be the text of any item in the
     * field. Both breaches throw eCalcName.
     */
    public void putCalculatedItem(MutableText name, ResolvableFormula steParse, PivotFormulaParser parser, NumberFormatSettings fmtSettings)
    throws SheetException
    {
        notifyCalculated();
        sheetCache.resetIndexes();
        unpackData(true, true);
        Object oItem = null;
        if (name == null || name.length() == 0)
            name = uniqueName(PivotResources.getResources(sharedContext()).getString(1073741825));
        else
        {
            oItem = parser.findItem(getName(), name);
            if (oItem != null)
            {
                if (!((CacheItem)oItem).isCalculated())
                    throw new PivotError(PivotError.eCalcName);
            } else
            {
                oItem = findItem(name);
                if (oItem != null)
                    throw new PivotError(PivotError.eCalcName);
            }
        }
        createCalculatedItemsRule(name, steParse, parser, (CacheItem)oItem, false);
    }

    /**
     * Builds a calculated-items rule holding the formula and the parser's cloned items, filtered
     * to one item of this field. A new item is created for a new name and its rule registered
     * through addDeleteItem. An existing item goes to addDeleteItem when inset is set, and
     * otherwise to the cache's calculated items.
     */
    void createCalculatedItemsRule(MutableText name, ResolvableFormula ste, PivotFormulaParser parser, CacheItem oItem, boolean inset)
    throws SheetException
    {
        MB.Item itemCalc = new MB.Item(ste, parser.cloneItems());
        PivotRule rule = PivotRule.createCalculatedItemsRule(getSheetCache());
        rule.setData(itemCalc);
        ItemFilter filter = new ItemFilter(rule, this, true);
        filter.setHitFlags(1);
        rule.addFilter(filter);
        if (oItem == null)
        {
        	Object jitem = createCalcItem(name);
            getSheetCache().addDeleteItem(rule);
            filter.addItem(((CacheItem) (jitem)));
        } else
        {
            filter.addItem(oItem);
            if (inset)
                getSheetCache().addDeleteItem(rule);
            else
                getSheetCache().getCalculatedItems().addRule(rule);
        }
        // The flags, the cache's items and its listeners are updated in that order; the maps are
        // dropped last.
        updateFlags();
        sheetCache.resetItems();
        sheetCache.notifyChanged();
        resetCaches();
    }

    /**
     * Removes the item's rules from the cache before removing the item itself, which also lets
     * other formulas mark their references to it; the item is marked unused so compaction treats
     * it as gone.
     */
    protected void dropItem(CacheItem item, PivotFormulaParser parser)
    throws SheetException
    {
        unpackData(true, true);
        sheetCache.getCalculatedItems().removeItemRules(this, item);
        removeItem(item, parser);
        item.setUnusedIndexFlag();
        updateFlags();
        sheetCache.resetItems();
        sheetCache.notifyChanged();
    }

    /**
     * The key's class picks the kind: Double for numbers, MutableText for strings, Long for packed
     * dates, null for the blank, Boolean, and Integer for error codes. Any other class gives null.
     * When items exist but no map or slot does, for example right after resetCaches, the list is
     * scanned. Otherwise only the map or slot for that kind is consulted, so a kind whose map is
     * missing gives null.
     */
    protected CacheItem findItem(Object key)
    {
        // Scanning applies only when every map and slot is empty, not just the one for the key's
        // kind.
        boolean bAccessDirectly = items.getSize() > 0 && numberItems == null && stringItems == null && packedDateItems == null && boolItems[0] == null && boolItems[1] == null && errorItems == null && blankItem == null;
        int nCount = items.getSize();
        Object exists = null;
        if (key instanceof Double)
        {
            if (bAccessDirectly)
            {
                double val = ((Double)key).doubleValue();
                for (int i = 0; i < nCount; i++)
                {
                	CacheItem jitem = items.getItem(i);
                    if (jitem instanceof NumberItem && jitem.asDouble() == val)
                        return jitem;
                }

            } else
            if (numberItems != null)
                exists = numberItems.get(key);
        } else
        if (key instanceof MutableText)
        {
            if (bAccessDirectly)
            {
                for (int i = 0; i < nCount; i++)
                {
                	CacheItem nitem = items.getItem(i);
                    if (nitem instanceof CharBufferCompareValue && nitem.getValueAsCharBuffer(sheetCache.getGroup3()).compare((MutableText)key) == 0)
                        return nitem;
                }

            } else
            if (stringItems != null)
                exists = stringItems.get(key);
        } else
        if (key instanceof Long)
        {
            if (bAccessDirectly)
            {
                long packed = ((Long)key).longValue();
                for (int i = 0; i < nCount; i++)
                {
                	CacheItem nitem = items.getItem(i);
                    if (nitem instanceof PackedDateValue && ((PackedDateValue)nitem).getPacked() == packed)
                        return nitem;
                }

            } else
            if (packedDateItems != null)
                exists = packedDateItems.get(key);
        } else
        if (key == null)
        {
            if (!bAccessDirectly)
            {
                exists = blankItem != null ? blankItem : null;
            } else
            {
                for (int i = 0; i < nCount; i++)
                    if (items.getItem(i) instanceof BlankValue)
                        return items.getItem(i);

            }
        } else
        if (key instanceof Boolean)
        {
            if (bAccessDirectly)
            {
                for (int i = 0; i < nCount; i++)
                {
                	CacheItem nitem = items.getItem(i);
                    if (nitem instanceof BooleanItem && ((BooleanItem)nitem).getValue() == ((Boolean)key).booleanValue())
                        return items.getItem(i);
                }

            } else
            {
                exists = boolItems[((Boolean)key).booleanValue() ? 0 : 1];
            }
        } else
        if (key instanceof Integer)
        {
            if (bAccessDirectly)
            {
                for (int i = 0; i < nCount; i++)
                {
                	CacheItem nitem = items.getItem(i);
                    if (nitem instanceof ErrorValue && ((ErrorValue)nitem).getErrorCode() == ((Integer)key).intValue())
                        return items.getItem(i);
                }

            } else
            if (errorItems != null)
                exists = errorItems.get(key);
        }
        return (CacheItem)exists;
    }

    int indexOfName(MutableText name)
    {
        return items.findByName(name, sharedContext());
    }

    /**
     * An empty field matches nothing. Without any map, each item is compared with ncombine through
     * the cache's comparison context; with maps, the item is found by ncombine's key.
     */
    protected CacheItem findMatch(CacheItem ncombine)
    {
        if (items.getSize() == 0)
            return null;
        if (numberItems == null && stringItems == null && packedDateItems == null && boolItems[0] == null && boolItems[1] == null && errorItems == null && blankItem == null)
        {
            int nCount = items.getSize();
            for (int i = 0; i < nCount; i++)
                if (items.getItem(i).compare(getSheetCache().getGroup3(), ncombine, false, true) == 0)
                    return items.getItem(i);

            return null;
        } else
        {
            return findItem(ncombine.getKey());
        }
    }

    /**
     * Before the first item, and outside unpacking, the count is kept for a packed number source
     * that addNumberItem may create; otherwise it preallocates the record list.
     */
    protected void setPreallocCount(int newPreallocCount)
    {
        if (items.getSize() <= 0 && !unpacking)
            preallocCount = newPreallocCount;
        else
            derivedRecords.preAllocate(newPreallocCount);
    }

    protected void removeUnusedCalc(PivotFormulaParser parser)
    {
        // Walks the base items from the last, so removing index i never shifts an index still to
        // be visited. Calculated items flagged unused are destroyed, and their names are marked in
        // formulas through the parser.
        if (data == null)
            for (int i = getBaseItemCount(); --i >= 0;)
            {
            	CacheItem item = baseItemAt(i);
                if (item.isCalculated() && item.isUnusedIndexFlag())
                {
                    item.setUnusedIndexFlag();
                    removeItemAt(i, true, parser);
                }
            }

    }

    // Expands packed record data into the item list; true when no packed data remains.
    private boolean unpackData(boolean release, boolean reset_cache)
    {
        // The unpacking flag stays set while the source's makeItemList feeds values back into this
        // field. The adders check it, so they append to items and records instead of packing
        // again. Only when the source reports a full expansion is data dropped and the range
        // bounds widened; reset_cache drops the maps even after a partial one. Without packed data
        // nothing is touched and the result is true.
        if (data != null)
        {
            unpacking = true;
            if (data.makeItemList(this, release))
            {
                data = null;
                compactGroups();
            }
            unpacking = false;
            if (reset_cache)
                resetCaches();
        }
        return data == null;
    }

    protected void releaseData()
    {
        if (data != null)
            data.releaseItem();
    }

    /**
     * For unpacked fields only: calculated items get their flag cleared and are marked used, then
     * the list is compacted and the flags recomputed.
     */
    protected void clearCalcFlags()
    {
        if (data == null)
        {
            for (int i = 0; i < items.getSize(); i++)
            {
            	CacheItem item = items.getItem(i);
                if (item != null && item.isCalculated())
                {
                    item.setFlag(false);
                    item.setUsedIndexFlag();
                }
            }

            compactAndCheck();
        }
    }

    /**
     * Rebuilds this field's maps, then follows the chain of calculated-items fields through the
     * groupings, marking each used and rebuilding its maps. Every field in the chain must have a
     * grouping, as each step reads it.
     */
    protected void markParentsUsed()
    {
        rebuildMaps();
        PivotGroupBase groupDef = getGroupDef();
        if (groupDef != null)
            for (CacheField cField = groupDef.getCalculatedItems(); cField != null; cField = cField.getGroupDef().getCalculatedItems())
            {
                cField.setUsedIndexFlag();
                cField.rebuildMaps();
            }

    }

    /**
     * Small packed sources, under 250 records, are expanded first and their indexes set to
     * positions. The field then stays as it is when it is grouped or has calculated items. An
     * unpacked field also stays as it is when it has at most 250 items or fewer distinct items
     * than 0.95 times the row count. For example, 980 items over 1000 rows go on, while 900 do
     * not. Otherwise listeners are told to store the values another way, and a SheetException from
     * them gives false.
     */
    protected boolean tryPackCache()
    {
        if (data != null && data.getSize() < 250)
        {
            unpackData(true, true);
            items.setNewIndexToIdentity();
        }
        if (hasGroupDef() || data == null && (items.getSize() <= 250 || items.getSize() < 0.94999999999999996D * (double)sheetCache.getRowCount()) || hasCalculatedItems())
        {
            return false;
        } else
        {
            try
            {
                listeners.notifyAll(alternateBifEvent);
                return true;
            }
            catch (SheetException e)
            {
                return false;
            }
        }
    }

    /**
     * Only unpacked items are checked, so a field whose values are still packed reports false.
     */
    protected boolean hasCalculatedItems()
    {
        boolean retval = false;
        if (data == null)
        {
            for (int i = 0; i < items.getSize(); i++)
                if (items.getItem(i).isCalculated())
                {
                    retval = true;
                    break;
                }

        }
        return retval;
    }

   private Workbook workbook() {
      return getSheetCache().getWorkbook();
   }

   private SharedContext sharedContext() {
      return workbook().getGroup();
   }

   
/**
 * Only for fields with the basic-locale flag, which must also be FieldPivotSetting instances. The
 * formula is parsed by the workbook's calc engine with the basic-locale number settings and a
 * pivot parser. The result and the parser's cloned items are wrapped as a calculated field,
 * registered with the cache in the next calc-name slot and attached to this field.
 */
public void setFormula(String formula) throws FormulaException
{
   if (!isBasicLocaleInfo())
      throw new AssertionError();

   FieldPivotSetting ctx = (FieldPivotSetting) this;
   MutableText t = new MutableText(formula);
   NumberFormatSettings num_fmt = sharedContext().getBasicLocaleInfo();
   PivotFormulaParser parser = new PivotFormulaParser(getSheetCache(), true);
   ResolvableFormula fStep = workbook().getCalcEngine().parse(t, workbook(), parser, null, num_fmt);
   MB.Field fi = new MB.Field(ctx, fStep, parser.cloneItems());
   getSheetCache().setCalcName(fi, getSheetCache().getCalcNameCount());
   ctx.setField(fi);
}

   /**
    * The inverse of setFormula: the attached calculated field's formula is turned back into text
    * by a new parser, with the basic-locale settings looked up by a resource id.
    */
   public String getFormula00() {
      if (!isBasicLocaleInfo())
         throw new AssertionError();
      
      FieldPivotSetting ctx = (FieldPivotSetting) this;
      PivotFormulaParser parser = new PivotFormulaParser(getSheetCache(), true);
      NumberFormatSettings st = sharedContext().getBasicLocaleInfo(1073741825);
      return ctx.getField().formatFormulaText(parser, st, false).toString();
   }

/**
 * Mixed-type state lives in groupFlag, which hasMixedItems and isSorted also read.
 */
public void setContainsMixedTypes(boolean b)
{
    groupFlag = b;
}

public void setContainsDate(boolean b)
{
    setBaseItem(b);
}

void setFinalValueAsLongFlag(boolean b) {
	finalValueAsLongFlag = b;
	}
void setInitialValueFlag(boolean b) {
	initialValueFlag = b;
	}
void setInitialValueAsLong(boolean b) {
	initialValueAsLongFlag = b;
	}
void setItemFromRecordFlag(boolean b) {
	itemFromRecordFlag = b;
	}
void setKeyFlag(boolean b) {
	keyFlag = b;
	}
void setIncrementFlag(boolean b) {
	incrementFlag = b;
	}

public void setMinDate(Calendar date)
{
}

public void setMaxDate(Calendar date)
{
}

public void setMinValue(double val)
{
    minDateSet = true;
    minValue = val;
}

public void setMaxValue(double val)
{
    minDateSet = true;
    maxValue = val;
}

public int getItemCount()
{
    // While packed data is being unpacked, the item list being filled is the count.
    return unpacking ? items.getSize() : countItems();
}

/**
 * With addDerived false the packed path is never taken, so the number map exists afterwards and
 * holds the item for val.
 */
public CacheItem makeNumber(double val)
{
    addNumberItem(val, false);
    return (CacheItem)numberItems.get(new Double(val));
}

/**
 * Range-grouped fields return the last group item and all others their last item; an empty list
 * fails the assertion.
 */
private CacheItem lastItem()
{
    if (!isIncrementNotPositive() && countItems() <= 0)
        throw new AssertionError();
    if (isIncrementNotPositive() && getDerivedItemCount() <= 0)
        throw new AssertionError();
    return isIncrementNotPositive() ? derivedItemAt(getDerivedItemCount() - 1) : itemAt(countItems() - 1);
}

/**
 * The maps are dropped first, so createCalcItem starts a new string map holding only this item.
 * For a field that isn't range-grouped, the returned last item is the one just appended.
 */
public CacheItem makeCalculated(String formulaSheetLoc)
{
    MutableText s = new MutableText();
    s.init(formulaSheetLoc);
    resetCaches();
    createCalcItem(s);
    return lastItem();
}

/**
 * A range-grouped field gets a new label appended to its grouping and returns it directly; any
 * other field finds or adds a string item and returns it from the string map.
 */
public CacheItem makeString(String str)
{
    MutableText s = new MutableText();
    s.init(str);
    if(isIncrementNotPositive())
        return labelAt(s, -1, false);
    else
        addStringItem(s, false);
    return (CacheItem)stringItems.get(s);
}

public CacheItem makeDate(Calendar date)
{
    // Calendar months start at 0, so 1 is added. HOUR_OF_DAY is the 24-hour field.
    int year = date.get(Calendar.YEAR), month = date.get(Calendar.MONTH) + 1, day = date.get(Calendar.DAY_OF_MONTH);
    int hour = date.get(Calendar.HOUR_OF_DAY), minute = date.get(Calendar.MINUTE), second = date.get(Calendar.SECOND);
    // The item is then fetched back from the date map under the same packed key that addPackedDate
    // stored it under.
    addPackedDate(year, month, day, hour, minute, second, false);
    return (CacheItem)packedDateItems.get(PackedDateValue.pack(year, month, day, hour, minute, second));
}

public CacheItem makeBoolean(boolean val)
{
    addBooleanItem(val, false);
    return boolItems[val ? 0 : 1];
}

public CacheItem makeBlank()
{
    makeBlankItem(false);
    return blankItem;
}

/**
 * The error is added with excel false, so the map key is the code as given and the lookup by new
 * Integer(errorcode) finds it.
 */
public CacheItem makeError(int errorcode)
{
    addErrorItem(errorcode, false, false);
    return (CacheItem)errorItems.get(new Integer(errorcode));
}

public int getIndex()
{
    return getLegacyNewIndex();
}

public boolean containsDate()
{
    return isBaseItem();
}

boolean isInitialValueAsLong()
{
    return initialValueAsLongFlag;
}

/**
 * A text group is stored as the negation of the range-group flag, so isTextGroup is true for a
 * grouped field that isn't range-grouped.
 */
public void setIsTextGroup(boolean b)
{
    setIncrementNotPositive(!b);
}

/**
 * Passes timeGroupingMap to createGroupDef as its level argument with group id 1. A negative
 * fields_index gives a grouping without a parent field.
 */
public void makeGroup(int timeGroupingMap, int fields_index)
{
    if (hasGroupDef())
        throw new AssertionError("We're already a group!");
    createGroupDef(timeGroupingMap, fields_index >= 0 ? getSheetCache().getItem(fields_index) : null, 1);
}

public boolean isTextGroup()
{
    return hasGroupDef() && !isIncrementNotPositive();
}

/**
 * Only for text groups on fields whose position is at or past the field count; the array maps each
 * base item to its group.
 */
public void setDiscreteItems(int itemindex[])
{
    if (!isTextGroup())
        throw new AssertionError("Field is not a text group!");
    if (hasPendingIndex())
        throw new AssertionError("Base text group does not have discrete items!");
    ((PivotGroupField)getGroupDef()).setItemIndexMap(itemindex);
}

public void setWantAutoStart(boolean flag)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    ((DataFieldBase)getGroupDef()).setUseDefaultInitialValue(flag);
}

public void setWantAutoEnd(boolean flag)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    ((DataFieldBase)getGroupDef()).setUseDefaultFinalValue(flag);
}

public void setGroupInterval(double dvalue)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    ((DataFieldBase)getGroupDef()).setIncrement(dvalue);
}

public void setGroupBy(int val)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    // The date check reads this field's own flag only when hasPendingIndex is true and that flag
    // is set; in every other case it reads the base field's flag, which then must exist.
    if (hasPendingIndex() && isBaseItem() || getBaseField().isBaseItem())
    {
        ((DateGrouping)getGroupDef()).setBaseType(val);
        return;
    }
    throw new AssertionError();
}

public void setStartDate(Calendar startDate)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isBaseItem() || getBaseField().isBaseItem())
    {
        if(hasPendingIndex())
        {
            ((ValueRangeField)getGroupDef()).setInitialValue(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE), startDate.get(Calendar.SECOND));
        }
        return;
    }
    throw new AssertionError();
}

public void setEndDate(Calendar enddate)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isBaseItem() || getBaseField().isBaseItem())
    {
        if(hasPendingIndex())
        {
            ((ValueRangeField)getGroupDef()).setFinalValue(enddate.get(Calendar.YEAR), enddate.get(Calendar.MONTH) + 1, enddate.get(Calendar.DAY_OF_MONTH), enddate.get(Calendar.HOUR_OF_DAY), enddate.get(Calendar.MINUTE), enddate.get(Calendar.SECOND));
        }
        return;
    }
    throw new AssertionError();
}

public void setStartNum(double val)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    // The number check follows the same pattern, with the numeric-values flag in place of the date
    // flag.
    if (hasPendingIndex() && isInitialValueAsLong() || getBaseField().isInitialValueAsLong())
    {
        ((NumericGroupingField)getGroupDef()).setInitialValue(val);
        return;
    }
    throw new AssertionError();
}

public void setEndNum(double val)
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isInitialValueAsLong() || getBaseField().isInitialValueAsLong())
    {
        ((NumericGroupingField)getGroupDef()).setFinalValue(val);
        return;
    }
    throw new AssertionError();
}

public int getGroupLabelCount()
{
    if (isTextGroup())
        throw new AssertionError("Field is a text group!");
    return ((DataFieldBase)getGroupDef()).getNumDerivedItems();
}

/**
 * Rows are counted in the packed source while it exists, otherwise in the record list.
 */
int recordCount()
{
    return data != null ? data.getSize() : derivedRecords.getSize();
}

boolean getIncrementFlag()
{
    return incrementFlag;
}

boolean getFinalValueAsLongFlag()
{
    return finalValueAsLongFlag;
}

boolean getInitialValueFlag()
{
    return initialValueFlag;
}

boolean getKeyFlag()
{
    return keyFlag;
}

boolean getGroupFlag()
{
    return groupFlag;
}

boolean getItemFromRecordFlag()
{
    return itemFromRecordFlag;
}

public double getMinDate()
{
    if (!isInitialValueAsLong() && !containsDate())
        throw new AssertionError();
    return getMinValue();
}

public double getMaxDate()
{
    if (!isInitialValueAsLong() && !containsDate())
        throw new AssertionError();
    return getMaxValue();
}

public double getMinValue()
{
    return minValue;
}

public double getMaxValue()
{
    return maxValue;
}

public boolean isUsed()
{
    return hasContainsDateFlag() || hasGroupDef();
}

/**
 * True when any of these holds: the date flag, a grouping, any deleted entries in the cache, at
 * most 30 items, or the copy flag. For example, a 31-item ungrouped field in a cache without
 * deletions, not a copy and without the date flag, gives false. Counting the items may expand
 * packed data.
 */
public boolean hasSharedItems()
{
    return hasContainsDateFlag() || hasGroupDef() || getSheetCache().getDeleteCount() > 0 || countItems() <= 30 || isCopy();
}

/**
 * The field must have a grouping, as it is read without a check.
 */
public boolean hasParent()
{
    return getGroupDef().getCalculatedItems() != null;
}

public int getParent()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (!hasParent())
        throw new AssertionError();
    // The parent is reported as the position of the grouping's calculated-items field in the
    // cache.
    return getGroupDef().getCalculatedItems().getLegacyNewIndex();
}

public int getBase00()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (hasPendingIndex())
        throw new AssertionError();
    return getBaseField().getLegacyNewIndex();
}

public int getDiscreteItemCount()
{
    if (!isTextGroup())
        throw new AssertionError("Field is not a text group!");
    if (hasPendingIndex())
        throw new AssertionError("Base text group does not have discrete items!");
    PivotGroupField groupField = (PivotGroupField)getGroupDef();
    // The index map must hold exactly one entry per item of the base field.
    if (groupField.getItemIndexMap().length != getBaseField().countItems())
        throw new AssertionError();
    return groupField.getItemIndexMap().length;
}

public int getDiscreteItem(int i)
{
    if (!isTextGroup())
        throw new AssertionError("Field is not a text group!");
    if (hasPendingIndex())
        throw new AssertionError("Base text group does not have discrete items!");
    if (i >= 0 && i < getDiscreteItemCount())
        return ((PivotGroupField)getGroupDef()).getItemIndexMap()[i];
    throw new AssertionError();
}

public boolean wantAutoStart()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    return ((DataFieldBase)getGroupDef()).useDefaultInitialValue();
}

public boolean wantAutoEnd()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    return ((DataFieldBase)getGroupDef()).useDefaultFinalValue();
}

public boolean isDateGroup()
{
    return hasGroupDef() && getGroupDef() instanceof DateGrouping;
}

public int getGroupBy()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isBaseItem() || getBaseField().isBaseItem())
        return ((DateGrouping)getGroupDef()).getBaseType();
    throw new AssertionError();
}

public Calendar getStartDate()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    // A field with hasPendingIndex reads its own ValueRangeField, and any other field reads its
    // base field's. The packed start value is turned back into a Calendar.
    if (hasPendingIndex() && isBaseItem() || getBaseField().isBaseItem())
        return PackedDateValue.calendarOf(((ValueRangeField)(hasPendingIndex() ? getGroupDef() : getBaseField().getGroupDef())).getInitialValueAsLong());
    throw new AssertionError();
}

public Calendar getEndDate()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isBaseItem() || getBaseField().isBaseItem())
        return PackedDateValue.calendarOf(((ValueRangeField)(hasPendingIndex() ? getGroupDef() : getBaseField().getGroupDef())).getFinalValueAsLong());
    throw new AssertionError();
}

public double getGroupInterval()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    return ((DataFieldBase)getGroupDef()).getIncrement();
}

public double getStartNum()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isInitialValueAsLong() || getBaseField().isInitialValueAsLong())
        return ((NumericGroupingField)getGroupDef()).getInitialValue();
    throw new AssertionError();
}

public double getEndNum()
{
    if (!hasGroupDef())
        throw new AssertionError();
    if (isTextGroup())
        throw new AssertionError();
    if (hasPendingIndex() && isInitialValueAsLong() || getBaseField().isInitialValueAsLong())
        return ((NumericGroupingField)getGroupDef()).getFinalValue();
    throw new AssertionError();
}

public CacheItem getGroupLabel(int index)
{
    if (isTextGroup())
        throw new AssertionError("Field is a text group!");
    return ((DataFieldBase)getGroupDef()).getDerivedItem(index);
}

public void setUsedInPivotRange(boolean flag)
{
    usedInPivotRange = flag;
}

    /**
     * The single blank item; null until one is added, or after resetCaches.
     */
    private CacheItem blankItem;
    /**
     * Two slots, true at 0 and false at 1.
     */
    private CacheItem boolItems[];
    /**
     * Lookup maps from key to item for each kind. They are created lazily and dropped by
     * resetCaches, so a null map does not mean the field lacks that kind.
     */
    private Map packedDateItems;
    private Map numberItems;
    private Map errorItems;
    private Map stringItems;
    /**
     * Starting capacities for the next maps, each set to the size the previous map reached.
     */
    private int packedDateCapacity;
    private int numberCapacity;
    private int stringCapacity;
    /**
     * True only while unpackData's source is writing items back; the adders then skip every packed
     * path.
     */
    private boolean unpacking;
    /**
     * Record count kept for a packed number source not yet created; it is consumed when the source
     * is made.
     */
    private int preallocCount;
    private boolean containsDateFlag;
    private boolean copyFlag;
    private boolean deleted;
    /**
     * One entry per distinct value, in item order; records and groupings refer to items by this
     * order.
     */
    private CacheItem.Array items;
    private MediatedListenerList listeners;
    private MutableText name;
    private boolean calcNameFlag;
    private boolean customSubtotalsFlag;
    private boolean multiUseFlag;
    private boolean genericFlag;
    private boolean incrementNotPositiveFlag;
    private boolean mustUngroupFlag;
    private boolean equalsFlag;
    private boolean findFlag;
    private boolean finishReadFlag;
    private boolean formatStringFlag;
    private boolean getFlag;
    private boolean baseItemFlag;
    private boolean baseRecordFlag;
    private boolean basicLocaleFlag;
    /**
     * Bumped on each grouping change, and counted in getNumericKind.
     */
    private int calcEngineCount;
    private PivotGroupBase groupDef;
    private SheetCache sheetCache;
    /**
     * Packed records of a number column; null once expanded, and then items and derivedRecords
     * hold the column.
     */
    private PivotItemSource data;
    /**
     * One entry per source row, each the item that row holds.
     */
    private CacheItem.Array derivedRecords;
    private NumberFormatSpec discreteFormat;
    private Event addCalcItemEvent;
    private Event alternateBifEvent;

   /**
    * Class objects looked up by name once, for the listener list and the field list.
    */
   static Class classCacheA;
   static Class classCacheB;
   
   private boolean finalValueAsLongFlag;
   private boolean groupFlag;
   private boolean incrementFlag;
   private boolean initialValueFlag;
   private boolean initialValueAsLongFlag;
   private boolean itemFromRecordFlag;
   private boolean keyFlag;

   private double minValue = 0.0f;
   private double maxValue = 0.0f;

   private boolean usedInPivotRange;
   private int sharedItemsCount;
private boolean minDateSet;


   public void setSharedItemsCount(int count) {
	      sharedItemsCount = count;
	   }

   public int getSharedItemsCount() {
	      return sharedItemsCount;
	   }

    // The names the readers, writers and fields use for the accessors above.

    private boolean grouped;

    protected CacheItem getItem(int index)
    {
        return itemAt(index);
    }

    /**
     * The items a pivot field shows: the group items of a grouped field, else the field's items.
     */
    protected CacheItem getSharedItem(int index)
    {
        return derivedItemAt(index);
    }

    protected int getSharedItemCount()
    {
        return getDerivedItemCount();
    }

    protected CacheItem getRecord(int record)
    {
        return recordAt(record);
    }

    protected final SheetCache getPivotCache()
    {
        return getSheetCache();
    }

    protected final SheetCache getCache()
    {
        return getSheetCache();
    }

    /**
     * True for a field read from a column of the source, false for a field the cache adds.
     */
    protected boolean isDatabaseField()
    {
        return hasPendingIndex();
    }

    /**
     * True for a calculated field, whose values come from a formula over other fields.
     */
    protected boolean isCalculated()
    {
        return this instanceof FieldPivotSetting;
    }

    protected boolean isNotCalcField()
    {
        return isCalculated();
    }

    protected boolean hasFormula()
    {
        return isCalculated();
    }

    protected boolean isGrouped()
    {
        return grouped || hasGroupDef();
    }

    protected void setGrouped(boolean grouped)
    {
        this.grouped = grouped;
    }

    protected PivotGroupBase getGrouping()
    {
        return getGroupDef();
    }

    // The kinds of values the field holds, under the names of the sharedItems attributes that
    // the readers and writers use; updateFlags keeps them under its own names.

    protected void setContainsString(boolean b)
    {
        setInitialValueFlag(b);
    }

    protected boolean hasStringItems()
    {
        return getInitialValueFlag();
    }

    protected void setContainsNumber(boolean b)
    {
        setInitialValueAsLong(b);
    }

    protected boolean containsNumber()
    {
        return isInitialValueAsLong();
    }

    protected void setContainsInteger(boolean b)
    {
        setEquals(b);
    }

    protected void setContainsNonInteger(boolean b)
    {
        setEquals(!b);
    }

    /**
     * True when every number of the field is a whole number.
     */
    protected boolean isIntegral()
    {
        return isEquals();
    }

    protected void setContainsBlank(boolean b)
    {
        setKeyFlag(b);
    }

    protected void setContainsSemiMixedTypes(boolean b)
    {
        setIncrementFlag(b);
    }

    protected void setContainsNonDate(boolean b)
    {
        setFinalValueAsLongFlag(b);
    }

    /**
     * True for a field of numbers, which can be grouped into ranges.
     */
    protected boolean isNumericField()
    {
        return isMustUngroup();
    }

    protected boolean isNumeric()
    {
        return isMustUngroup();
    }

    /**
     * True for a field of dates, which can be grouped by units of time.
     */
    protected boolean isDateField()
    {
        return isBaseItem();
    }

    protected void addBlankItem(boolean addDerived)
    {
        makeBlankItem(addDerived);
    }

    /**
     * Only fields of dates or of numbers can be grouped into ranges.
     */
    protected boolean isGroupable()
    {
        return isDateField() || isNumericField();
    }

    // How a calculated field shows: made by the cache, not editable, without items of its own, not
    // sortable and kept at its place.

    private boolean generated;
    private boolean readOnly;
    private boolean virtualField;
    private boolean sortable = true;
    private boolean fixed;

    protected void setGenerated(boolean b)
    {
        generated = b;
    }

    protected void setReadOnly(boolean b)
    {
        readOnly = b;
    }

    protected boolean isReadOnly()
    {
        return readOnly;
    }

    protected void setVirtual(boolean b)
    {
        virtualField = b;
    }

    protected boolean isVirtual()
    {
        return virtualField;
    }

    protected void setSortable(boolean b)
    {
        sortable = b;
    }

    protected void setFixed(boolean b)
    {
        fixed = b;
    }

    protected int getCacheItemCount()
    {
        return countItems();
    }

    protected int getUniqueItemCount()
    {
        return countItems();
    }

    protected CacheItem getCacheItem(int index)
    {
        return itemAt(index);
    }

    protected void preAllocateItems(int count)
    {
        preallocateItems(count);
    }

    // The value adders under the names the record readers use.

    protected void addRecord(CacheItem item)
    {
        addDerivedRecord(item);
    }

    protected void setText(MutableText text, boolean addDerived)
    {
        addStringItem(text, addDerived);
    }

    protected void setDouble(double n, boolean addDerived)
    {
        addNumberItem(n, addDerived);
    }

    protected void setBoolean(boolean b, boolean addDerived)
    {
        addBooleanItem(b, addDerived);
    }

    protected void setError(int n, boolean excel, boolean addDerived)
    {
        addErrorItem(n, excel, addDerived);
    }

    protected void setEmpty(boolean addDerived)
    {
        makeBlankItem(addDerived);
    }

    protected void setDateTime(int year, int month, int day, int hour, int minute, int second, boolean addDerived)
    {
        addPackedDate(year, month, day, hour, minute, second, addDerived);
    }

    /**
     * Sets the derived item at a group index, appending a new one for -1.
     */
    protected CacheItem appendItemLabel(MutableText label, int groupIndex, boolean existing)
    {
        return labelAt(label, groupIndex, existing);
    }

    /**
     * Groups the dates of the field by each unit set in the mask.
     */
    protected void setDateGrouping(int timeGroupingMap, boolean useDefaultStartDate, boolean useDefaultEndDate,
            double startDate, double endDate, double byDays)
    throws SheetException
    {
        regroup(timeGroupingMap, useDefaultStartDate, useDefaultEndDate, startDate, endDate, byDays);
    }

    /**
     * Groups the numbers of the field into ranges of the increment.
     */
    protected void setNumericGrouping(boolean useDefaultInitial, boolean useDefaultFinal, double initial,
            double finalValue, double increment)
    throws PivotException
    {
        setGroupRange(useDefaultInitial, useDefaultFinal, initial, finalValue, increment);
    }

    // The names the binary cache reader and the record writer use for the field's flags. Each
    // pair of names stands for one bit of the field record: the reader sets it from the bit, the
    // writer writes the bit from it.

    private boolean itemBased;
    private boolean someUnhashed;
    private boolean noMinMax;
    private boolean shortIndexes;
    private boolean serverBased;
    private boolean calculatedFlag;
    private boolean needsRefresh;
    private boolean assigned;

    protected void setAllAtoms(boolean b)
    {
        itemBased = b;
    }

    protected boolean hasItemIndexes()
    {
        return itemBased;
    }

    protected void setItemBased(boolean b)
    {
        itemBased = b;
    }

    protected boolean isItemBased()
    {
        return itemBased;
    }

    protected void setSomeUnhashed(boolean b)
    {
        someUnhashed = b;
    }

    protected void setHasParent(boolean b)
    {
        setGeneric(b);
    }

    protected boolean isHiddenItems()
    {
        return isGeneric();
    }

    protected void setRangeGroup(boolean b)
    {
        setIncrementNotPositive(b);
    }

    protected boolean isRangeGrouped()
    {
        return isIncrementNotPositive();
    }

    protected boolean isCollapsed()
    {
        // a field grouped into ranges through the API holds the range grouping, not the read flag
        return isIncrementNotPositive() || groupDef instanceof DataFieldBase;
    }

    protected void setNumField(boolean b)
    {
        setMustUngroup(b);
    }

    protected boolean isHiddenDetail()
    {
        return isMustUngroup();
    }

    protected void setHasMixedItems(boolean b)
    {
        setContainsMixedTypes(b);
    }

    protected boolean hasMixedItems()
    {
        return groupFlag;
    }

    protected boolean isSorted()
    {
        return groupFlag;
    }

    protected void setTextEtcField(boolean b)
    {
        setFind(b);
    }

    protected boolean isFiltered()
    {
        return isFind();
    }

    protected void setNoMinMax(boolean b)
    {
        noMinMax = b;
    }

    protected boolean isExpandable()
    {
        return noMinMax;
    }

    protected void setShortIndexes(boolean b)
    {
        shortIndexes = b;
    }

    protected boolean hasWideIndexes()
    {
        return shortIndexes;
    }

    protected void setHasDates(boolean b)
    {
        setGet(b);
    }

    /**
     * The writer's mark of a field with more than 256 items, whose indexes take two bytes; the
     * dates-only flag that isAutoSort writes stays as the items set it.
     */
    protected void setAutoSort(boolean b)
    {
        setShortIndexes(b);
    }

    protected boolean isAutoSort()
    {
        return isGet();
    }

    protected void setDateInField(boolean b)
    {
        setBaseItem(b);
    }

    protected boolean isDrillable()
    {
        return isBaseItem();
    }

    protected void setServerBased(boolean b)
    {
        serverBased = b;
    }

    protected void setCalculated(boolean b)
    {
        calculatedFlag = b;
    }

    protected boolean isSettingField()
    {
        return calculatedFlag || isCalculated();
    }

    // The record reader's names for the field's sizes, range bounds, values and group labels.

    protected void setIndex(int itemCount)
    {
        preallocateItems(itemCount);
    }

    protected void setRecordCount(int recordCount)
    {
        setPreallocCount(recordCount);
    }

    protected void setStart(double v)
    {
        setInitialValue(v);
    }

    protected void setEnd(double v)
    {
        setFinalValue(v);
    }

    protected void setInterval(double v)
    {
        setIncrement(v);
    }

    protected void addNumber(double n, boolean addDerived)
    {
        addNumberItem(n, addDerived);
    }

    protected void addDate(short year, short month, int day, int hour, int minute, int second, boolean addDerived)
    {
        addPackedDate(year, month, day, hour, minute, second, addDerived);
    }

    protected void addError(short code, boolean excel, boolean addDerived)
    {
        addErrorItem(code, excel, addDerived);
    }

    protected void addMissing(boolean addDerived)
    {
        makeBlankItem(addDerived);
    }

    protected void addBoolean(boolean b, boolean addDerived)
    {
        addBooleanItem(b, addDerived);
    }

    protected void addText(MutableText text, boolean addDerived)
    {
        addStringItem(new MutableText(text), addDerived);
    }

    protected CacheItem addGroupName(MutableText label, int groupIndex, boolean existing)
    {
        return labelAt(new MutableText(label), groupIndex, existing);
    }

    protected CacheField getParentField()
    {
        return hasGroupDef() ? groupDef.getParentField() : null;
    }

    // The names the groupings use for the field's items, records and group.

    protected PivotGroupBase getFieldGroup()
    {
        return getGroupDef();
    }

    protected void setFieldGroup(PivotGroupBase groupDef)
    {
        setGroupDef(groupDef);
    }

    protected int getLegacyItemCount()
    {
        return countItems();
    }

    protected CacheItem getSourceItem(int index)
    {
        return baseItemAt(index);
    }

    protected int getGroupItemCount()
    {
        return getDerivedItemCount();
    }

    protected CacheItem getGroupItem(short index)
    {
        return derivedItemAt(index);
    }

    protected void addItem(CacheItem item)
    {
        items.add(item);
        item.setUsedIndexFlag();
    }

    /**
     * Appends a record holding the item.
     */
    protected void setItem(CacheItem item)
    {
        addDerivedRecord(item);
    }

    protected void clearRecords()
    {
        clearDerivedRecords();
    }

    protected CacheItem getRowItem(int record)
    {
        return recordAt(record);
    }

    protected CacheItem getItemAt(int index)
    {
        return itemAt(index);
    }

    protected CacheItem getValueAt(int index)
    {
        return itemAt(index);
    }

    protected int itemCountInCache()
    {
        return countItems();
    }

    protected CacheItem matchSharedItem(CacheItem item)
    {
        return findMatch(item);
    }

    protected void resetCache()
    {
        resetCaches();
    }

    protected void finishGroup()
    {
        finishGroups();
    }

    /**
     * Gives the records their item indexes in item order before they are written.
     */
    protected void prepareItems()
    {
        resetIndexToIdentity();
    }

    // The number format of the field's values.

    protected NumberFormatSpec getNumberFormat()
    {
        return getDiscreteFormat();
    }

    protected void setNumberFormat(NumberFormatSpec fmt)
    {
        setDiscreteFormat(fmt);
    }

    protected void setValueFormat(NumberFormatSpec fmt)
    {
        setDiscreteFormat(fmt);
    }

    protected NumberFormatSpec getFormatOverride()
    {
        return getDiscreteFormat();
    }

    // A refresh of the cache from its source: every item is marked unused and the records dropped,
    // the new rows mark the items they hold as used (found through the rebuilt maps), and done
    // compacts away the items no row uses any more.

    protected void beginUpdate()
    {
        // Packed records are expanded first, so every item exists to be marked unused; the record
        // list is then emptied for the new rows.
        unpackData(true, false);
        derivedRecords.clear();
        markUnusedIndexes();
    }

    protected void endUpdate()
    {
        // The maps are rebuilt from all items, used and unused, so later finds reach every item.
        rebuildMaps();
    }

    protected boolean needsRefresh()
    {
        return needsRefresh;
    }

    protected void setNeedsRefresh(boolean b)
    {
        needsRefresh = b;
    }

    /**
     * Shares the needsRefresh field with setNeedsRefresh.
     */
    protected void setRebuildFlag(boolean b)
    {
        needsRefresh = b;
    }

    protected boolean isAssigned()
    {
        return assigned;
    }

    protected void setAssigned(boolean b)
    {
        assigned = b;
    }

    /**
     * After a refresh the groupings take in the new items of their base fields, rebuild their own
     * items and records, and put back the indexes they keep.
     */
    protected void finishCalcItem()
    throws SheetException
    {
        resetGroupEntries();
    }

    protected void assignValues()
    {
        updateFlags();
    }

    protected void recalculate()
    throws SheetException
    {
        resetGroupEntries2();
    }

    protected void finalizeCalc()
    {
        resetGroupState();
    }

    protected void finishChanges()
    {
        compactAndCheck();
    }

    /**
     * The kind of values of the field: 2 for dates, 1 for numbers, 0 for text or mixed values;
     * each grouping or ungrouping counts on by 3, as the field's items change with it.
     */
    protected int getNumericKind()
    {
        // For example, a numeric field after two grouping changes gives 3 * 2 + 1 = 7, and a date
        // field with none gives 2.
        return 3 * getCalcEngineCount() + (isDateField() ? 2 : isNumericField() ? 1 : 0);
    }

    /**
     * A field grouped into ranges keeps its items in the order of the ranges; they are not sorted.
     */
    protected boolean isSortedSource()
    {
        return groupDef instanceof DataFieldBase;
    }

    protected boolean isIndexed()
    {
        return isItemBased();
    }

    protected boolean isExcluded()
    {
        return isDeleted();
    }

    protected boolean isLocked()
    {
        return isReadOnly();
    }

    protected PivotGroupBase getGroups()
    {
        return getGroupDef();
    }

    protected final SheetCache getCacheList()
    {
        return getSheetCache();
    }

    /**
     * The field the given number of places from this one in its cache, or null past either end.
     */
    protected CacheField getRelative(int offset)
    {
        // A position past either end gives null: position 2 with offset -3 gives -1, and so null.
        int i = getLegacyNewIndex() + offset;
        return i >= 0 && i < sheetCache.getItemCount() ? sheetCache.getItem(i) : null;
    }

    /**
     * A field whose items come from another field through a grouping.
     */
    protected boolean isInheritedSource()
    {
        return getBaseField() != null && getBaseField() != this;
    }

    /**
     * Once the items are read: the lookup maps are built from them.
     */
    protected void finishItems()
    {
        rebuildMaps();
    }

    /**
     * Once the items are read: the field's value-kind flags follow its items.
     */
    protected void checkItems()
    {
        updateFlags();
    }

    /**
     * After a grouping rebuilt its items, listeners of the cache hear that the field's group changed.
     */
    protected void notifyGroupChanged()
    {
        try
        {
            // A SheetException from either call is swallowed; when the first call throws, the
            // change notice is skipped.
            sheetCache.fireFinishGroup(this);
            sheetCache.notifyChanged();
        }
        catch (SheetException e)
        {
        }
    }

    /**
     * Links a field read from a binary cache to its grouping: only a field flagged as a range
     * group or as having a parent group is made a group.
     */
    protected void setBaseField(int parentIndex, CacheField baseField, int sourceIndex)
    {
        // Fields already grouped, or neither range-grouped nor generic, are left alone. A generic
        // field passes parentIndex as the level and a range-grouped one passes -1. The base is
        // given as the base field's position, or -1 without one.
        if (hasGroupDef() || !isRangeGrouped() && !isGeneric())
            return;
        makeGroup(isGeneric() ? parentIndex : -1, baseField != null ? baseField.getLegacyNewIndex() : -1);
    }

    protected void refreshCaches()
    {
        resetIndexToIdentity();
    }

    protected void endChildRead()
    {
        finishRead();
    }

    protected void reparse(PivotFormulaParser parser)
    {
        removeUnusedCalc(parser);
    }

    protected void removeCalculatedItem(CacheItem item, FormulaParser parser)
    throws SheetException
    {
        dropItem(item, parser);
    }

    /**
     * The base event dispatches to nobody; each field makes two anonymous events whose dispatch
     * calls one listener method.
     */
    public static class Event extends EventObject
    {

        protected void dispatch(Listener l)
        throws FormatException
        {
        }

        Event(CacheField source)
        {
            super(source);
        }
    }

    public static interface Listener extends EventListener
    {

        public abstract void onAddCalcItemEvent()
            throws FormatException;

        public abstract void onAlternateBifValueStorageEvent()
            throws FormatException;
    }

    public static class MediatedListenerList extends ListenerCollection
    {

        /**
         * Hands each event to its own dispatch, so one listener list carries both kinds of event.
         */
        @Override
        protected void notifyListener(EventListener l, EventObject evt)
        throws SheetException
        {
            ((Event)evt).dispatch((Listener)l);
        }

        public MediatedListenerList()
        {
            // The listener interface is looked up by name once and kept in classCacheA.
            super(classCacheA == null ? (classCacheA = RangeParser.classForName("pivot.CacheField$Listener")) : classCacheA);
        }
    }
}
