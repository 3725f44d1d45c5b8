/*
 * Holds a pivot cache: its ordered field list, record count, calculated items (rules in a
 * SupersedeList), calculated fields, refresh stamps and flags, and the producer that supplies
 * source data. During a load the cache acts as a DataSink. start(names, fmts) matches each column
 * name to a field and builds rowFields, startRow counts records, the put methods route each value
 * to rowFields by column position, and done(sort) finishes the fields and notifies listeners. The
 * rowFields mapping is valid only between start and done. Listeners get events through Event
 * objects that each cache creates once and reuses, and applyCopyStrategy and compare support
 * copying and comparing whole caches.
 */
package pivot;

import app.sheet.CalcEngine;
import app.sheet.CellRange2;
import app.sheet.DataSink;
import app.sheet.ExternalRefreshable;
import app.sheet.DefinedName;
import app.sheet.ConsolidationRange;
import app.sheet.ReferenceException;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.Workbook;

import sheet.core.CopyContext;
import sheet.core.Copyable;
import sheet.core.CopyableObject;
import sheet.core.ExcelDateTime;
import sheet.core.ListenerCollection;
import sheet.core.ListenerHolder;
import sheet.core.LocaleUtils;
import sheet.core.MethodStrategy;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringComparator;
import sheet.core.StringException;
import sheet.core.ValueComparable;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Pivot cache: the fields, records, calculated items and calculated fields read from a data source.
 */
public class SheetCache extends CopyableObject implements PivotFieldLookup, DataSink, ListenerHolder
{
/** Arrays of caches copy them as list elements (the cache is also a DeepCopyable). */
public static final sheet.core.CopyableElement.ArrayStrategy s_arrayStrategy = new sheet.core.CopyableElement.ArrayStrategy();

/**
 * Callbacks fired by the cache. onCacheChanged follows done and notifyChanged, onFindUsedFields
 * follows a reset of every field's refresh and assigned flags, and the group callbacks receive the
 * field stored on the event by the fire methods.
 */
public interface Listener extends EventListener {
    void onCacheChanged(SheetCache cache);
    void onFindUsedFields(SheetCache cache);
    void onCalcItemDeleted();
    void onStartGroup(CacheField field);
    void onFinishGroup(CacheField field);
    void onFinishUngroup(CacheField field);
}

/**
 * Collection that dispatches cache events; each Event object calls the matching Listener method
 * itself.
 */
public static class ListenerList extends ListenerCollection {
    /**
     * The Listener class is looked up by name on first construction and kept in the static field;
     * if the lookup returns null, the next construction tries again.
     */
    public ListenerList() {super(listenerClass != null ? listenerClass : (listenerClass = loadClass("pivot.SheetCache$Listener")));}

    /**
     * Every event passed here must be an Event subclass, since it is cast before dispatch.
     */
    @Override
    protected void notifyListener(EventListener listener, EventObject event) {
        ((Event)event).notify((Listener)listener);
    }
}

/**
 * Shared by every ListenerList, filled lazily by the ListenerList constructor.
 */
static Class listenerClass;

/**
 * Base of the reusable events; the source is always the cache, and currentItem carries the field
 * for group events.
 */
protected abstract static class Event extends EventObject {
    public SheetCache getCache() {return (SheetCache) getSource();}

    /** Notifies the given listener of this event. */
    protected abstract void notify(Listener listener);

    protected CacheField getCurrentItem() {
        return currentItem;
    }

    protected void setCurrentItem(CacheField newValue) {
        currentItem = newValue;
    }

    /**
     * Set by a fire method just before dispatch and reset to null right after, so it holds a field
     * only while listeners run.
     */
    private CacheField currentItem;

    Event(SheetCache source) {
        super(source);
    }
}

/**
 * createdVersion, refreshedVersion and minRefreshableVersion all start at 3; refreshFromEngine
 * sets refreshedVersion to 3 again after each refresh.
 */
private int createdVersion = 3;
private int refreshedVersion = 3;
private int minRefreshableVersion = 3;
private String connectionId;
private final Workbook workbook;
/**
 * Serial date number; refreshFromEngine fills it from ExcelDateTime.getCurrentExcelTime.
 */
private double refreshedDate;

/**
 * Filled by start: entry i is the field that receives column i's values through the put methods.
 * It is cleared at the end of done.
 */
private final CacheField.Array rowFields = new CacheField.Array();
/**
 * Set when compact(0) in start drops fields; commitChanges clears it again.
 */
private boolean fieldsRemoved;
private boolean saveData;
private boolean invalid;
private boolean refreshOnLoad;
private boolean optimizeMemory;
private boolean backgroundQuery;
private boolean refreshEnabled;
/**
 * Cleared by start, set by markDirty or updateStaleFlag; isUpToDate returns its negation.
 */
private boolean stale;
/**
 * Created on the first putDateTime(int, double) and reused for every later conversion.
 */
private ExcelDateTime dateHelper;
/**
 * Reset to 0 by start and raised by one for each startRow().
 */
private int recordCount;
private int columnCount;
/**
 * Number of source columns from the last start; fields may hold more entries because calculated
 * and grouped fields are kept as well.
 */
private int fieldCount;
/**
 * Source type code: 0 marks a ConsolidationRange producer and 3 a QueryPivotSource. compare,
 * getSourceEType, getRef, getDefinedName and getSheet switch on it.
 */
private short sourceType;
private MutableText refreshedBy;
private final ListenerList listeners = new ListenerList();
/**
 * All fields of the cache; after start, the first fieldCount positions follow the source column
 * order.
 */
private final CacheField.Array fields = new CacheField.Array();
private final SupersedeList calcItems = new SupersedeList();
/**
 * Set only when the producer is a QueryPivotSource, and then it is the same object as producer.
 */
private QueryPivotSource fullSource;
private ExternalRefreshable producer;
private final MB.Array calcFields = new MB.Array();
/**
 * Built lazily from the shared context by getStringComparator and used by uniqueName.
 */
private StringComparator stringComparator;
/**
 * Each event object is created once per cache and reused for every dispatch of that kind.
 */
private final Event cacheChangedEvent = new Event(this) {
    @Override
    protected void notify(Listener l) {
        l.onCacheChanged(getCache());
    }
};

private final Event findUsedFieldsEvent = new Event(this) {
    @Override
    protected void notify(Listener l) {
        l.onFindUsedFields(getCache());
    }
};

private final Event calcItemDeletedEvent = new Event(this) {
    @Override
    protected void notify(Listener l) {
        l.onCalcItemDeleted();
    }
};

/**
 * The group events read the field that fireStartGroup, fireFinishGroup or fireFinishUngroup stored
 * just before dispatch.
 */
private final Event startGroupEvent = new Event(this) {
    @Override
    protected void notify(Listener l) {
        l.onStartGroup(this.getCurrentItem());
    }
};

private final Event finishGroupEvent = new Event(this) {
    @Override
    protected void notify(Listener l) {
        l.onFinishGroup(this.getCurrentItem());
    }
};

private final Event finishUngroupEvent = new Event(this) {
    @Override
    protected void notify(Listener l) {
        l.onFinishUngroup(this.getCurrentItem());
    }
};

/**
 * Only the workbook is resolved here; the copy framework then fills the remaining state through
 * applyCopyStrategy.
 */
protected SheetCache(SheetCache src, CopyContext ctx) {
    super(src, ctx);
    workbook = (Workbook) ObjectCopier.getDstCopy(src.workbook, ctx);
}

/**
 * saveData and refreshEnabled start true and the other flags false. sourceType stays 0 and there
 * is no producer until setProducer or the two-argument constructor supplies one.
 */
public SheetCache(Workbook workbook) {
    this.workbook = workbook;
    saveData = true;
    invalid = false;
    refreshOnLoad = false;
    optimizeMemory = false;
    backgroundQuery = false;
    refreshEnabled = true;
}

/**
 * producer is assigned directly, not through setProducer, so fullSource stays null.
 */
public SheetCache(Workbook workbook, ConsolidationRange producer_) {
    this(workbook);
    sourceType = 0;
    producer = producer_;
}

@Override
public Copyable newInstanceEx(CopyContext ctx) {
    return new SheetCache(this, ctx);
}

@Override
protected void applyCopyStrategy(ValueComparable src1, CopyContext ctx, MethodStrategy strategy) {
    // The workbook goes through the borrowedFinal strategy and the producer through the borrowed
    // one. All other state uses the full strategy, except refreshedBy, which gets a new
    // MutableText.
    SheetCache src = (SheetCache) src1;
    strategy.borrowedFinal().copy(src.workbook, workbook, ctx);
    MethodStrategy.CopyMethod method = strategy.full();
    method.copy(src.listeners, listeners, ctx);
    saveData = method.assign(src.saveData, saveData, ctx);
    invalid = method.assign(src.invalid, invalid, ctx);
    refreshOnLoad = method.assign(src.refreshOnLoad, refreshOnLoad, ctx);
    optimizeMemory = method.assign(src.optimizeMemory, optimizeMemory, ctx);
    backgroundQuery = method.assign(src.backgroundQuery, backgroundQuery, ctx);
    refreshEnabled = method.assign(src.refreshEnabled, refreshEnabled, ctx);
    stale = method.assign(src.stale, stale, ctx);
    sourceType = method.assign(src.sourceType, sourceType, ctx);
    recordCount = method.assign(src.recordCount, recordCount, ctx);
    columnCount = method.assign(src.columnCount, columnCount, ctx);
    fieldCount = method.assign(src.fieldCount, fieldCount, ctx);
    // refreshedBy gets its own MutableText, so the two caches share no name text.
    refreshedBy = src.refreshedBy != null ? new MutableText(src.refreshedBy) : null;
    refreshedDate = method.assign(src.refreshedDate, refreshedDate, ctx);
    createdVersion = method.assign(src.createdVersion, createdVersion, ctx);
    refreshedVersion = method.assign(src.refreshedVersion, refreshedVersion, ctx);
    minRefreshableVersion = method.assign(src.minRefreshableVersion, minRefreshableVersion, ctx);
    method.copy(src.calcFields, calcFields, ctx);
    method.copy(src.fields, fields, ctx);
    method.copy(src.calcItems, calcItems, ctx);
    // fullSource is cloned on its own, separately from producer, which is copied only after the
    // superclass step.
    fullSource = (QueryPivotSource) method.clone(src.fullSource, fullSource, ctx);
    super.applyCopyStrategy(src1, ctx, strategy);
    producer = (ExternalRefreshable) strategy.borrowed().clone(src.producer, producer, ctx);
}

@Override
public int compare(ValueComparable src, CopyContext ctx) {
    // Returns 0 when equal and 1 otherwise. Versions, connection id, calculated items and
    // calculated fields take no part, so two caches that differ only in createdVersion compare as
    // 0.
    SheetCache data = (SheetCache) src;
    if (refreshedDate != data.refreshedDate || recordCount != data.recordCount || stale != data.stale || columnCount != data.columnCount
        || fieldCount != data.fieldCount || sourceType != data.sourceType
        || (refreshedBy != null ? refreshedBy.compare(getSharedContext(), data.refreshedBy, true) != 0 : data.refreshedBy != null)
        || saveData != data.saveData || invalid != data.invalid
        || refreshOnLoad != data.refreshOnLoad || optimizeMemory != data.optimizeMemory || backgroundQuery != data.backgroundQuery
        || refreshEnabled != data.refreshEnabled || !fields.equals(data.fields))
        return 1;
    int v;
    // Once the plain state matches, the producers decide: a range is compared with isCopyOfSame
    // and a query source with compare. Any other source type always gives 1.
    switch (sourceType) {
        case 0:
            v = ((ConsolidationRange) producer).isCopyOfSame((ConsolidationRange) data.producer) ? 0 : 1;
            break;
        case 3:
            v = ((QueryPivotSource) producer).compare((QueryPivotSource) data.producer, ctx);
            break;
        default:
            v = 1;
    }
    return v;
}

protected void clearProducer() {
    // Drops both producer and fullSource together; sourceType keeps its value.
    if (producer != null) {
        producer = null;
        fullSource = null;
    }
}

protected boolean hasListeners() {
    return listeners.size() > 0;
}

protected PivotSource.EType getSourceEType() {
    // Maps the numeric source type to the enum; any code other than 0 or 3 gives null.
    switch (sourceType) {
        case 0:
            return PivotSource.EType.eList;
        case 3:
            return PivotSource.EType.eSXExternalData;
    }
    return null;
}

protected final boolean isUpToDate() {
    return !stale;
}

protected final boolean isSaveData() {
    return saveData;
}

protected final boolean isInvalid() {
    return invalid;
}

protected final boolean isRefreshOnLoad() {
    return refreshOnLoad;
}

protected final boolean isOptimizeMemory() {
    return optimizeMemory;
}

protected final boolean isBackgroundQuery() {
    return backgroundQuery;
}

protected final boolean isRefreshEnabled() {
    return refreshEnabled;
}

protected final SupersedeList getCalculatedItems() {
    return calcItems;
}

protected final void setSaveData(boolean v) {
    saveData = v;
}

protected final void setInvalid(boolean v) {
    invalid = v;
}

protected final void setRefreshOnLoad(boolean v) {
    refreshOnLoad = v;
}

protected final void setOptimizeMemory(boolean v) {
    optimizeMemory = v;
}

protected final void setBackgroundQuery(boolean v) {
    backgroundQuery = v;
}

protected final void setRefreshEnabled(boolean v) {
    refreshEnabled = v;
}

protected final void markFieldsRemoved() {
    fieldsRemoved = true;
}

private void commitChanges() {
    // Called at the end of done, after the fields are finished and before listeners hear of the
    // change.
    calcItems.removeCompleted();
    fieldsRemoved = false;
}

protected final void setRowCount(int data) {
    recordCount = data;
}

protected final void setColumnCount(int data) {
    columnCount = data;
}

protected final void setFieldCount(int data) {
    fieldCount = data;
}

protected final void setRefreshedByText(MutableText data) {
    refreshedBy = data;
}

protected final void setRefreshedDate2(double data) {
    refreshedDate = data;
}

public final void setDataSourceType(short type) {
    sourceType = type;
}

protected void preallocateItems(int n) {
    // Only reserves room in fields; no field is created.
    fields.preAllocate(n);
}

public ExternalRefreshable getProducer() {
    return producer;
}

/** Sets the data source of this cache. */
public void setProducer(ExternalRefreshable newProducer) {
    // fullSource is cleared first, so afterwards it is set only when the new producer is a query
    // source. A producer of any other kind leaves sourceType unchanged.
    producer = newProducer;
    fullSource = null;

    if (newProducer instanceof ConsolidationRange) {
        setDataSourceType((short) 0);
    } else if (newProducer instanceof QueryPivotSource) {
        fullSource = (QueryPivotSource)newProducer;
        setDataSourceType((short) 3);
        ((QueryPivotSource)newProducer).setTarget(this);
    }
}

protected final Workbook getWorkbook() {
    return workbook;
}

/**
 * The context whose date system converts serial dates of this cache.
 */
protected final SharedContext getDateMode() {
    return getSharedContext();
}

/**
 * The number of records a grouping of this cache maps to its items.
 */
protected int getGroupUnits() {
    return getRowCount();
}

/**
 * The context whose number settings format the numbers of this cache.
 */
protected final SharedContext getNumberFormatter() {
    return getSharedContext();
}

protected CacheField getField(int i) {
    return getItem(i);
}

protected final SharedContext getGroup3() {
    return getSharedContext();
}

protected final SharedContext getLocale() {
    return getSharedContext();
}

protected int getCalcNameCount() {
    return getCalcFieldCount();
}

protected final SharedContext getSharedContext() {
    // Every context getter here (date mode, number formatter, locale and getGroup3) returns this
    // one workbook group.
    return getWorkbook().getGroup();
}

protected int getRowCount() {
    return recordCount;
}

protected int getItemCount() {
    return fields.getSize();
}

protected int getFieldCount() {
    return fieldCount;
}

protected int getCalcItemCount() {
    return calcItems.size();
}

protected PivotRule getCalcItem(int i) {
    return calcItems.get(i);
}

protected void addCalcItem(PivotRule ext) {
    calcItems.addItem(ext);
}

// The names the binary cache reader and record writer use for the cache record's flags, counts,
// user name and refresh date; each pair stands for one bit of the record.

protected final boolean isBorrowed() {
    // These aliases forward to the flag accessors: isBorrowed and setBorrowed to saveData,
    // isBorrowedFinal to invalid, isDataOmitted to refreshOnLoad, isClear and setOptimizeCache to
    // optimizeMemory, isClone to backgroundQuery, and isCompact to refreshEnabled.
    return isSaveData();
}

protected final void setBorrowed(boolean v) {
    setSaveData(v);
}

protected final boolean isBorrowedFinal() {
    return isInvalid();
}

protected final boolean isDataOmitted() {
    return isRefreshOnLoad();
}

protected final boolean isClear() {
    return isOptimizeMemory();
}

protected final void setOptimizeCache(boolean v) {
    setOptimizeMemory(v);
}

protected final boolean isClone() {
    return isBackgroundQuery();
}

protected final boolean isCompact() {
    return isRefreshEnabled();
}

/**
 * Marks the cache as out of date with its source, so the next refresh reloads it.
 */
protected void markDirty() {
    stale = true;
}

protected final void setBaseFieldCount(short count) {
    // Sets fieldCount; unlike setTotalFieldCount, which only reserves room in fields.
    setFieldCount(count);
}

/**
 * The number of fields with the grouped and calculated ones; room is made for them.
 */
protected final void setTotalFieldCount(int count) {
    fields.preAllocate(count);
}

protected final void setUserName(MutableText name) {
    setRefreshedByText(name);
}

protected final void setRefreshDate(double date) {
    setRefreshedDate(date);
}

// The names the fields use for the rules of the calculated items and for the calculated fields.

protected void addDeleteItem(PivotRule rule) {
    addCalcItem(rule);
}

protected int getDeleteCount() {
    return getCalcItemCount();
}

protected PivotRule getDeleteItem(int i) {
    return getCalcItem(i);
}

protected void setCalcName(MB.Field f, int i) {
    setCalcField(f, i);
}

protected int getCalcFieldCount() {
    return calcFields.getSize();
}

protected MB.Field getCalcField(int i) {
    return (MB.Field) calcFields.getItem(i);
}

protected void setCalcField(MB.Field f, int i) {
    // An index equal to the current count appends; with two calculated fields, i = 2 appends and i
    // = 1 replaces. On a replace, the old field's group definition is moved to f and linked back
    // to f, so the FieldPivotSetting keeps pointing at its live calculated field.
    if (i == getCalcFieldCount())
        calcFields.add(f);
    else {
        CacheField source = ((MB.Field) calcFields.getItem(i)).getGroupDef();
        calcFields.setObject(i, f);
        f.setGroupDef(source);
        ((FieldPivotSetting) source).setField(f);
    }
}

protected short getDataSourceType() {
    return sourceType;
}

protected double readRefreshedDate() {
    return refreshedDate;
}

/**
 * Returns the name of the one who last refreshed the cache; with no name stored, the current
 * system user is recorded as that one.
 */
protected String readRefreshedBy() {
    // The name is stored on the first read, so later reads return the same user even if the system
    // property changes.
    if (refreshedBy == null)
        refreshedBy = new MutableText(System.getProperty("user.name"));

    return refreshedBy.toString();
}

protected final StringComparator getStringComparator() {
    if (stringComparator == null)
        stringComparator = LocaleUtils.getStringComparator(getSharedContext());

    return stringComparator;
}

protected CacheField getItem(int i) {
    return (CacheField) fields.getObject(i);
}

protected CacheField newItem(boolean pivotSetting) {
    // Appends and then renumbers every field's new index to match its position.
    CacheField item = pivotSetting ? new FieldPivotSetting(this) : new CacheField(this);
    fields.add(item);
    fields.setNewIndexToIdentity();
    return item;
}

protected CacheField addItem(MutableText name) {
    CacheField item = new CacheField(this, name);
    // The index is set to the position the field takes when appended, without renumbering the
    // other fields, unlike newItem.
    item.setLegacyNewIndex(fields.getSize());
    fields.add(item);
    return item;
}

protected void removeItem(CacheField item) {
    fields.remove(item);
    fields.setNewIndexToIdentity();
}

public ListenerCollection getListenerList() {
    return listeners;
}

protected void notifyListener2(Listener listener) {
    // Notifies one listener directly, without going through the listener list.
    cacheChangedEvent.notify(listener);
}

protected void refreshItems() {
    CacheField item;
    // Ends the child read on every field in list order.
    for (int i = 0; i < fields.getSize(); i++) {
        item = fields.getField(i);
        item.endChildRead();
    }
}

protected void finishCalc() {
    CacheField item;
    // The order is: fields finish reading, calculated fields refresh their names, all calculated
    // items finish, then each calculated item applies its data to the names.
    for (int i = 0; i < fields.getSize(); i++) {
        item = fields.getField(i);
        item.finishRead();
    }
    for (int i = 0; i < getCalcFieldCount(); i++) {
        MB.Field f = getCalcField(i);
        f.refreshNames();
    }
    calcItems.finishAll();
    // Calculated items are applied from last to first.
    for (int i = getCalcItemCount(); --i >= 0; ) {
        MB.Item item1 = (MB.Item) calcItems.get(i).getData();
        item1.applyToNames(this);
    }
}

protected void resetItems() {
    // Positions are renumbered before each field refreshes its caches.
    fields.setNewIndexToIdentity();
    CacheField item;
    for (int i = getItemCount(); --i >= 0; ) {
        item = fields.getField(i);
        item.refreshCaches();
    }
}

public void visitAllFormulas(boolean inclCalcFields, boolean inclCalcItems, boolean inclPCAST, boolean inclDataFunc, short visitor) throws InterruptedException {
    // Marks as used every formula this cache references: the source range when the producer is a
    // range, every calculated item formula that exists, and the calculated field formulas.
    if (producer != null && getDataSourceType() == 0)
        ((ConsolidationRange) producer).setUsed();
    for (int i = 0; i < calcItems.size(); i++) {
        MB.Item eci = (MB.Item) calcItems.get(i).getData();
        if (eci != null && eci.getFormula() != null)
            eci.getFormula().setUsed();
    }
    calcFields.markFormulasUsed();
}

protected void refreshFromEngine() throws SheetException {
    // The date, user and version are stamped only after the producer's refresh returns. If the
    // refresh throws, all three keep their previous values.
    producer.refresh(this);
    refreshedDate = ExcelDateTime.getCurrentExcelTime();
    refreshedBy = new MutableText(System.getProperty("user.name"));
    refreshedVersion = 3;
}

//
// Data sink interface.
//
public void start(MutableText[] names, NumberFormatSpec[] fmts) {
    // A new load starts with the cache marked up to date and the old column mapping cleared.
    stale = false;

    getSharedContext();
    int current;
    CacheField item;
    // Field marks are reset before matching, so the marks set during this pass decide which fields
    // compact(0) keeps.
    fields.setNewIndexToUnused();
    rowFields.clear();
    for (int i = 0; i < names.length; i++) {
        MutableText name = names[i];

        // Duplicate names get a numeric suffix until they are unique.
        int tries = 0;
        // The first pass uses the column name as given; each retry appends tries to the original
        // name, starting at 2. Two columns named Qty thus become fields Qty and Qty2, unless an
        // earlier column already took Qty2.
        do {
            if (tries++ > 0) {
                name = new MutableText(names[i]);
                name.append(tries);
            }
            current = fields.findField(name, i - 1);
            item = current >= 0 ? fields.getField(current) : null;
            // An existing field is reused only if it is not calculated, and it either needs no
            // refresh or holds no items.
            if (item != null && (!item.needsRefresh() || item.getItemCount() == 0) && !item.isCalculated()) {
                // A reused field is moved to position i, so field positions follow the column
                // order.
                if (i != current) {
                    fields.delete(current, 1);
                    fields.insert(item, i);
                }
                item.setUsedIndexFlag();
                item.markParentsUsed();
            } else {
                // The name was not reusable. If an earlier column already has this name, item
                // stays null and the loop retries with the next suffix. Otherwise a new field is
                // created.
                current = 0;
                while (current < i) {
                    if (name.compare(getSharedContext(), getItem(current).getName(), true) == 0)
                        break;
                    current++;
                }

                if (current < i)
                    item = null;
                else {
                    item = addItem(name);
                    item.setUninitializedIndexFlag();
                    // addItem appends the field, so it is moved from the end to position i.
                    if (fields.getSize() - 1 != i) {
                        fields.delete(fields.getSize() - 1, 1);
                        fields.insert(item, i);
                    }
                }
            }
        } while (item == null);
        rowFields.add(item);
        item.beginUpdate();
        item.endUpdate();

        if (fmts != null)
            item.setNumberFormat(fmts[i]);
    }
    // Calculated fields have no source column, nor have fields grouped on another field's items,
    // so they are marked used here to keep compact(0) from removing them.
    for (int i = 0; i < fields.getSize(); i++) {
        item = getItem(i);
        if (item.isCalculated() || item.hasGroupDef() && !item.getGroupDef().isRootField())
            item.setUsed();
    }
    // The size is taken before compacting; a smaller size afterwards means fields were dropped,
    // which markFieldsRemoved records.
    current = fields.getSize();
    fields.compact(0);
    if (fields.getSize() != current)
        markFieldsRemoved();
    fields.setNewIndexToIdentity();
    setFieldCount(names.length);
    // Records are counted afresh by the startRow calls that follow.
    recordCount = 0;
}

public void start(int num) {
    throw new UnsupportedOperationException();
}

public void startRow(MutableText key) {
}

public void startRow() {
    recordCount++;
}

public void done(boolean sort) {
    // A SheetException from any step is swallowed and stops the remaining steps, so listeners may
    // not be told and rowFields keeps the old mapping.
    try {
        int size = fields.getSize();
        CacheField item;
        for (int i = 0; i < size; i++) {
            item = fields.getField(i);
            // Items are compacted only when sorting is asked for or the field is flagged for
            // refresh.
            if (sort || item.needsRefresh())
                item.compactItems();
        }
        // Calculated items are finished from the last field back to the first.
        for (int i = size; --i >= 0; )
            fields.getField(i).finishCalcItem();
        assignFieldValues();
        // The size is read again after assignFieldValues, and the later loops use this new value.
        size = fields.getSize();
        for (int i = 0; i < size; i++) {
            item = fields.getField(i);
            item.recalculate();
        }
        for (int i = 0; i < size; i++) {
            item = fields.getField(i);
            item.finalizeCalc();
        }
        // Only the first fieldCount fields, the source columns, have their calculation flags
        // cleared.
        for (int i = 0; i < getFieldCount(); i++) {
            item = fields.getField(i);
            item.clearCalcFlags();
        }
        for (int i = 0; i < size; i++) {
            item = fields.getField(i);
            item.refreshCaches();
        }
        // Completed calculated items are removed before listeners are notified.
        commitChanges();
        listeners.notifyAll(cacheChangedEvent);
        for (int i = size; --i >= 0; ) {
            item = fields.getField(i);
            // Only fields matched to a column in start are compacted and checked, but every field
            // has its caches reset.
            if (item.isUsedIndexFlag())
                item.compactAndCheck();
            item.resetCaches();
        }
        // Clearing the mapping ends the put methods' valid window until the next start.
        rowFields.clear();
    } catch (SheetException e) {
    }
}

private void resetFieldFlags() {
    CacheField item;
    int size = fields.getSize();
    for (int i = 0; i < size; i++) {
        item = fields.getField(i);
        item.setNeedsRefresh(false);
        item.setAssigned(false);
    }
}

private void assignFieldValues() throws SheetException {
    // Both flags are cleared on every field before listeners mark the fields in use.
    resetFieldFlags();

    listeners.notifyAll(findUsedFieldsEvent);
    CacheField item;
    int size = fields.getSize();
    for (int i = 0; i < size; i++) {
        item = fields.getField(i);
        // The assigned flag is tested per field, so a field already assigned is skipped.
        if (!item.isAssigned())
            item.assignValues();
    }
}

public void putBoolean(int field, boolean val) {
    // Each put method takes the column position, not a field index, and looks the field up in
    // rowFields. It works only between start and done.
    rowFields.getField(field).setBoolean(val, true);
}

public void putDateTime(int field, double val) {
    CacheField item = rowFields.getField(field);
    if (dateHelper == null)
        dateHelper = new ExcelDateTime();
    // The serial number is split into date and time parts using the workbook's locale settings.
    // The parts are then stored on the field.
    dateHelper.numberToDateTime(workbook.getGroup().getBasicLocaleInfo(), val, 3);
    item.setDateTime(dateHelper.m_nYear, dateHelper.m_nMonth, dateHelper.m_nDay, dateHelper.m_nHour, dateHelper.m_nMinute,
        dateHelper.m_nSecond, true);
}

public void putDateTime(int field, Date date) {
    CacheField item = rowFields.getField(field);
    // java.util.Date counts years from 1900 and months from 0, so 1900 and 1 are added. A getMonth
    // of 0 thus stores month 1.
    item.setDateTime(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(),
        true);
}

public void putDouble(int field, double val) {
    rowFields.getField(field).setDouble(val, true);
}

public void putError(int field, int err) {
    rowFields.getField(field).setError(err, false, true);
}

public void putText(int field, MutableText text) {
    // Text longer than 255 characters keeps only its first 255, so a 300-character value is stored
    // as 255.
    if (text.m_nLength > 255) {
        text = new MutableText(text.m_chars, 0, 255);
    }
    rowFields.getField(field).setText(text, true);
}

public void putEmpty(int field) {
    rowFields.getField(field).setEmpty(true);
}

public boolean wantsRowLabels() {
    return false;
}

public boolean wantsColLabels() {
    // The cache asks for column labels and value formats, which start receives as field names and
    // number formats.
    return true;
}

public boolean requiresLabels() {
    return true;
}

public boolean wantsValueFormats() {
    return true;
}

//
// Utility functions.
//
protected void resetIndexes() {
    fields.setNewIndexToIdentity();
}

/** Notify listeners of a change in this cache. */
protected void notifyChanged() throws SheetException {
    listeners.notifyAll(cacheChangedEvent);
}

protected void fireStartGroup(CacheField item) throws SheetException {
    startGroupEvent.setCurrentItem(item);
    listeners.notifyAll(startGroupEvent);
    startGroupEvent.setCurrentItem(null);
}

protected void fireFinishGroup(CacheField item) throws SheetException {
    finishGroupEvent.setCurrentItem(item);
    listeners.notifyAll(finishGroupEvent);
    finishGroupEvent.setCurrentItem(null);
}

protected void fireFinishUngroup(CacheField item) throws SheetException {
    finishUngroupEvent.setCurrentItem(item);
    listeners.notifyAll(finishUngroupEvent);
    finishUngroupEvent.setCurrentItem(null);
}

protected MutableText uniqueName(MutableText old) {
    boolean same;
    // Suffixes start at 2 and go up until no field name matches under the cache's string
    // comparator. With fields Sum and Sum2, old Sum gives Sum3. Fields without a name are skipped.
    int index = 2, len = getItemCount(), i;
    MutableText name = new MutableText(), name2;
    do {
        name.init(old);
        name.append(index);
        for (i = 0; i < len; i++) {
            name2 = getItem(i).getName();
            if (name2 != null && getStringComparator().compare(name.m_chars, name.m_nLength, name2.m_chars, name2.m_nLength, true) == 0)
                break;
        }
        if (i == len)
            same = false;
        else {
            ++index;
            same = true;
        }
    } while (same);
    return name;
}

protected void deleteRange(int src, int dest) throws SheetException {
    // The calculated item is moved inside calcItems, then listeners are told of the change.
    calcItems.moveItem(dest, src);
    notifyChanged();
}

protected void replaceDeleteItem(int index, PivotFormulaParser parser) throws SheetException {
    // After the rule is removed, fields are marked unused and the source fields begin an update.
    // The remaining rules mark the items they use, and the source fields reparse with the parser.
    // resetItems then renumbers the fields and refreshes their caches before the change is
    // announced.
    calcItems.remove(calcItems.get(index));
    fields.setNewIndexToUnused();
    for (int i = 0; i < fieldCount; i++) getItem(i).beginUpdate();
    for (int i = 0, count = getCalcItemCount(); i < count; i++)
        getCalcItem(i).markItemsUsed();
    for (int i = 0; i < fieldCount; i++) getItem(i).reparse(parser);
    resetItems();
    notifyChanged();
}

void defineCalcName(MutableText name, MutableText formulaText, PivotFormulaParser parser, NumberFormatSettings settings)
	    throws PivotException, PivotError, SheetException {
    FieldPivotSetting parent = null;
    MB.Field cn;
    // A name that already exists may only be redefined if that field is calculated; otherwise
    // PivotError eCalcName is thrown. A leading '=' is stripped before parsing.
    CacheField base = findItem(name);
    if (base != null) {
        if (!base.isCalculated())
            throw new PivotError(PivotError.eCalcName);
        parent = (FieldPivotSetting) base;
    }
    if (formulaText.charAt(0) == '=')
        formulaText = formulaText.substring(1);
    ResolvableFormula shf_o;

    // The parser is reset and configured to accept field names only before the formula is parsed
    // into the new calculated field.
    parser.clear();
    parser.setFieldNamesOnly(true);
    parser.throwUnsupported(false);
    parser.setAdvance(false);

    shf_o = getWorkbook().getCalcEngine().parse(formulaText, getWorkbook(), parser, null, settings);
    cn = new MB.Field(null, shf_o, parser.cloneItems());

    // Walk the calculated fields referenced by the new formula and reject circular references.
    if (parent != null) {
        // indexes and positions form a stack sized for every calculated field plus one. indexes
        // holds the path of calculated fields from the one being redefined, and positions holds
        // where scanning resumes in each. Redefining A as B*2 while B is A+1 pushes B, then finds
        // A already on the path and throws eCircularFields.
        int[] indexes = new int[getCalcFieldCount() + 1];
        int[] positions = new int[getCalcFieldCount() + 1];
        int depth = 0;
        indexes[0] = parent.getLegacyNewIndex();
        positions[0] = 0;

        MB.Field current = cn;
        do {
            if (current.getNameCount() > 0) {
                for (int pos = positions[depth]; pos < current.getNameCount(); pos++) {
                    ED ri = current.getName(pos);
                    if (!ri.isNameError()) {
                        CacheField base1 = ri.getBaseRef();
                        if (base1.isCalculated()) {
                            int index2 = base1.getLegacyNewIndex();
                            for (int j = 0; j <= depth; j++) {
                                if (index2 == indexes[j])
                                    throw new PivotException(PivotException.eCircularFields);
                            }
                            positions[depth] = pos + 1;
                            depth++;
                            positions[depth] = 0;
                            indexes[depth] = index2;
                            depth++;
                            break;
                        }
                    }
                }
            }
            // After a push, the top field's formula is scanned next; after finishing a formula,
            // the loop's decrement pops back to its parent. Depth 1 means the new formula cn.
            if (depth > 0) {
                parent = (FieldPivotSetting) getItem(indexes[depth - 1]);
                current = depth != 1 ? parent.getField() : cn;
            }
        } while (depth-- > 0);
    }

    // A new name gets a new FieldPivotSetting appended with its calculated field. A redefinition
    // swaps the new calculated field into the old one's slot in calcFields. In both cases the two
    // objects are then linked both ways.
    if (parent == null) {
        parent = (FieldPivotSetting) newItem(true);
        parent.setName(name);
        calcFields.add(cn);
    } else {
        int index3 = calcFields.find(parent.getField());
        calcFields.setObject(index3, cn);
    }
    parent.setField(cn);
    cn.setGroupDef(parent);
    notifyChanged();
}

protected void removeCalcField(FieldPivotSetting parent) throws SheetException {
    // Removes both the calculated field and its field entry, then renumbers the remaining fields.
    calcFields.remove(parent.getField());
    fields.remove(parent);
    fields.setNewIndexToIdentity();
    notifyChanged();
}

protected void updateStaleFlag(int rowCount) {
    // Stale when there are no fields, no source columns, or the record count differs from
    // rowCount; 10 records against a rowCount of 12 is stale.
    stale = false;
    if (getItemCount() <= 0 || fieldCount <= 0 || recordCount != rowCount)
        stale = true;
}

public int findFieldIndex(PivotItem pi) {
    return fields.find(pi);
}

protected SupersedeList.LastRelevantEvaluator lastRelevantEvaluator(PivotRangeImpl r) {
    return calcItems.new LastRelevantEvaluator(r);
}

protected CacheField findItem(MutableText name) {
    // findField returns -1 when no field has the name, and the method then returns null.
    int index = fields.findField(name, -1);
    return index == -1 ? null : getItem(index);
}

static Class loadClass(String name) {
    // On failure the stack trace is printed and null is returned, leaving the listener class
    // unset.
    try {
        return Class.forName(name);
    } catch (ClassNotFoundException err) {
        err.printStackTrace();
        return null;
    }
}

public void setEnableRefresh(boolean data) {
}

public void setRefreshedBy(String name) {
    setRefreshedByText(new MutableText(name));
}

public void setRefreshedDate(double date) {
    setRefreshedDate2(date);
}

public void setCreatedVersion(int data) {
    createdVersion = data;
}

public void setRefreshedVersion(int data) {
    refreshedVersion = data;
}

public void setMinRefreshableVersion(int data) {
    minRefreshableVersion = data;
}

public void setRecordCount(int data) {
    setRowCount(data);
}

public void setSheetSource(String sheetname, CellRange2 ref) throws ExternalQueryException, PivotTableException {
    // The calculation engine builds the range, and setProducer then sets source type 0 if it is a
    // ConsolidationRange.
    setProducer(getWorkbook().getCalcEngine().getConsolidationRange(getWorkbook(), sheetname, ref));
}

public void setSheetSource(DefinedName name) throws ReferenceException, StringException {
    CalcEngine calcEngine = getWorkbook().getCalcEngine();
    ResolvableFormula shf = calcEngine.nameToFormula(name);
    Sheet sheet = name.m_sheet;
    // A name with no sheet is resolved against the first sheet of the workbook.
    if (sheet == null) sheet = getWorkbook().getSheetImpl(0);
    setProducer(calcEngine.getConsolidationRange(sheet, shf, true, false));
}

public void setFormula(String f) throws SheetException {
    MutableText s = new MutableText(f);
    NumberFormatSettings h = getSharedContext().getBasicLocaleInfo();
    PivotFormulaParser jd = new PivotFormulaParser(this, false);
    // A null formula string gives a calculated item rule without a parsed formula; in both cases
    // the rule is appended to the calculated items.
    ResolvableFormula shf = f != null ? getWorkbook().getCalcEngine().parse(s, getWorkbook(), jd, null, h) : null;
    MB.Item item = new MB.Item(shf, jd.cloneItems());
    PivotRule ext = PivotRule.createCalculatedItemsRule(this);
    ext.setData(item);
    addCalcItem(ext);
}

public CacheField makeField(String name, boolean ofCategory) {
    MutableText name_ = new MutableText(name);
    return createField(name_, ofCategory);
}

CacheField createField(MutableText name, boolean pivotSetting) {
    // Like newItem, but the field is named before it is appended and the fields are renumbered.
    CacheField field = pivotSetting ? new FieldPivotSetting(this) : new CacheField(this);
    field.setName(name);
    fields.add(field);
    fields.setNewIndexToIdentity();
    return field;
}

int getCreatedVersion() {
    return createdVersion;
}

public int getIndex() {
    return getLegacyNewIndex();
}

public int getRecordCount() {
    return getRowCount();
}

public int getCalculatedItemCount() {
    return getCalcItemCount();
}

boolean checkFirstItem() {
    // True when the first field's item count in the cache equals the record count; the cache must
    // have at least one field.
    return getItem(0).itemCountInCache() == getRowCount();
}

//
// Public API to cache.
//
public int getSourceType() {
    return getDataSourceType();
}

public String getRefreshedBy() {
    return readRefreshedBy();
}

public double getRefreshedDate() {
    return readRefreshedDate();
}

public int getRefreshedVersion() {
    return refreshedVersion;
}

public int minRefreshableVersion() {
    return minRefreshableVersion;
}

public CellRange2 getRef() {
    // The range is left empty unless the source is a sheet range.
    CellRange2 ref = new CellRange2();
    if (getDataSourceType() == 0) {
    	ConsolidationRange rs = (ConsolidationRange) getProducer();
        rs.getFormula(getWorkbook()).getRange(ref);
    }
    return ref;
}

public DefinedName getDefinedName() {
    if (getDataSourceType() == 0) {
        ConsolidationRange rs = (ConsolidationRange) getProducer();
        ResolvableFormula shf;
        if ((shf = rs.getFormula(getWorkbook())) != null)
            return shf.getName();
    }
    return null;
}

public String getSheet() {
    if (getDataSourceType() == 0) {
    	ConsolidationRange rs = (ConsolidationRange) getProducer();
        return rs.getSheet();
    }
    // Without a sheet range source, the name of the workbook's first sheet is returned.
    return getWorkbook().getSheet(0).getName();
}

int getMinRefreshableVersion() {
    return minRefreshableVersion;
}

public void findUsedFields() throws SheetException {
    // Runs only the marking half of assignFieldValues: flags are reset and listeners are told, but
    // no values are assigned.
    resetFieldFlags();
    listeners.notifyAll(findUsedFieldsEvent);
}

public void setConnectionID(String s) {
    connectionId = s;
}

public String getConnectionID() {
    return connectionId;
}
}
