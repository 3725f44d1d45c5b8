/*
 * Keeps a growable list of indexed copyable items and drives copying it into a destination list,
 * where equal items are merged and each source item records the slot its copy landed in.
 * Destination bookkeeping lives in a per-list DstCopyHolder. The holder is reached through two
 * shared callbacks, which send its hooks back into the overridable protected methods here. Before
 * a copy, setDstCopy prepares the source's elements once per context hint. Later index passes
 * number the used items, so compact can drop the rest.
 */
package sheet.core;

public class CopyableList extends ObjectArray2 implements DeepCopyable, StagedDeepCopyable {
    /**
     * Both callbacks route holder hooks to the same list methods; the clone one passes true as
     * cloneFlag to precopy and copyStateFrom, and the copy one passes false.
     */
    private static SharedCallback cloneCallback = new SharedCallback(true);
    private static SharedCallback copyCallback = new SharedCallback(false);

    /**
     * Typed view of the superclass element array, reassigned in setElements so it follows any
     * replacement array.
     */
    protected IndexedCopyable[] items;

    private DstCopyHolder dstHolder = new DstCopyHolder();
    /**
     * Hint of the last context for which setDstCopy ran; a repeat call with the same hint skips
     * element preparation.
     */
    private int lastHint;
    
    /**
     * After the superclass copy, registers the new list as the source's destination copy with
     * cloneFlag false.
     */
    protected CopyableList(CopyableList src, CopyContext cc) {
        super(src, cc);
        src.setDstCopy(this, cc, false);
    }
    
    public final boolean hasDstCopy(CopyContext cc) {
        return dstHolder.hasDstCopy(this, cc, cloneCallback);        
    }

    public DstCopyable2 getDstCopy(CopyContext cc) {
        return dstHolder.getDstCopy(this, cc, cloneCallback);        
    }
    
    public final void setDstCopy(DstCopyable2 dstBase, CopyContext cc) {
        setDstCopy(dstBase, cc, true);
    }
    
    public final void setDstCopy(DstCopyable2 dstBase, CopyContext cc, boolean cloneFlag) {
        CopyableList dst = (CopyableList)dstBase;
        // Elements are prepared only when the hint changed, the target is another list, no
        // destination copy exists yet and the context is not an undo. The hint is stored whenever
        // it changed, even for a self target, and the holder update always runs.
        if (cc != null && lastHint != cc.getHint()) {
            if (dst != this) {
                if (!hasDstCopy(cc) && !cc.isUndo())
                    add(cc);
            }
            lastHint = cc.getHint();
        }
        dstHolder.setDstCopy(this, dst, cc, cloneFlag, cloneCallback);                
    }
    
    protected void onDstCopySet(DstCopyable2 dstBase, CopyContext cc, boolean moveFlag) {
    }

    protected boolean isCopyExempt(CopyContext cc) { return false; }
    
    @Override
    public final ResettableCopyable newInstance(CopyContext cc) {
        // An exempt list returns itself, so the copy shares this instance instead of getting a new
        // one from the holder.
        return isCopyExempt(cc) ? this : dstHolder.newInstance(this, cc, cloneCallback);
    }
    
    @Override
    protected final ValueComparable copyInstance(CopyContext cc) {
        return super.copyInstance(cc);
    }
    
    @Override
    protected final void copyInto(ValueComparable copy, CopyContext cc, boolean cloneFlag) {
        CopyableList dst = (CopyableList)copy;
        // Does nothing for an exempt destination; otherwise the holder copies with the callback
        // chosen by cloneFlag.
        if (!dst.isCopyExempt(cc)) {
            dstHolder.copy(dst, this, dst.dstHolder, cc, cloneFlag ? cloneCallback : copyCallback);
        }
    }
    
    @Override
    public final void dispose() {
        dstHolder.dispose(this, cloneCallback);
    }

    boolean isDisposable(IndexedCopyable instance) {
        // Requires the list's strategy to be a CopyableList.Strategy, or the cast throws; the
        // strategy sees the item and its position from find.
        return ((Strategy) getStrategy()).isDisposable(instance, find(instance));        
    }
    
    // An item leaving the list is disposed unless an undo copy of the list still holds it.
    boolean onDetached(IndexedCopyable instance) {
        return find(instance) < 0 || isDisposable(instance);
    }

    @Override
    public void preallocateForCopy(ValueComparable copy, CopyContext cc) {
        ((CopyableList)copy).setDstCopy(this, cc);
        super.preallocateForCopy(copy, cc);
    }

    @Override
    protected void setElements(Object[] items) {
        super.setElements(items);
        this.items = (IndexedCopyable[])items;
    }
    
    protected ResettableCopyable newCopy(CopyContext cc) {
        return new CopyableList(this, cc);
    }
    
    protected void precopy(ValueComparable copyBase, CopyContext cc, boolean cloneFlag) {
    }
    
    protected void copyStateFrom(ValueComparable base, CopyContext cc, boolean cloneFlag) {
        // Calls the superclass copy directly, because this class's copyInto would route back
        // through the holder.
        super.copyInto(base, cc, cloneFlag);
    }
    
    protected void disposeBase() {
        // For the same reason as copyStateFrom: dispose here goes to the holder, so the callback
        // needs the superclass version.
        super.dispose();
    }

    // Clears the copy index of a single element.
    @Override
    protected void prepareElement(ValueComparable element) {
        ((IndexedCopyable)element).prepareForCopy(null, null);
    }

    public interface Strategy extends ObjectArray2.Strategy, DisposableList.Strategy {
        boolean isUndoCopy();
    }
    
    /**
     * Adapter from DstCopyHolder hooks to this list's protected methods; identityFlag is forwarded
     * as cloneFlag.
     */
    private static class SharedCallback extends DstCopyHolder.Callback {
        private boolean identityFlag;
        
        @Override public DstCopyHolder getHelper(DeepCopyable base) { return ((CopyableList)base).dstHolder; }
        @Override public void onSetDstCopy(DstCopyable2 dst, DeepCopyable base, CopyContext cc, boolean moveFlag) { ((CopyableList)dst).onDstCopySet(base, cc, moveFlag); }
        @Override public ResettableCopyable sharedNewInstance(DstCopyable2 dst, CopyContext cc) { return ((CopyableList)dst).newCopy(cc); }
        @Override public void precopy(ValueComparable copy, DeepCopyable dst, CopyContext cc) { ((CopyableList)dst).precopy(copy, cc, identityFlag); }
        @Override public void sharedCopy(ValueComparable copyBase, DeepCopyable dst, CopyContext cc) { ((CopyableList)dst).copyStateFrom(copyBase, cc, identityFlag); }
        @Override public void sharedDispose(DstCopyable2 dst) { ((CopyableList)dst).disposeBase(); }
        @Override public boolean hasDstCopyOnDemand(DstCopyable2 dst, CopyContext cc) { return ((CopyableList)dst).hasCopyOnDemand(cc); }
        @Override public DeepCopyable makeDstCopy(DstCopyable2 dst, CopyContext cc) { return ((CopyableList)dst).makeDstCopy(cc); }
        @Override public DstCopyable2 getBorrowingClient(DstCopyable2 base) { return ((CopyableList)base).borrowingClient(); }
        
        SharedCallback(boolean identityFlag) {
            this.identityFlag = identityFlag;
        }
    }
    
    /**
     * Defaults give no copy on demand, no on-demand copy and no borrowing client; subclasses may
     * override them.
     */
    protected boolean hasCopyOnDemand(CopyContext cc) { return false; }
    
    protected DeepCopyable makeDstCopy(CopyContext cc) { return null; }
    
    protected DstCopyable2 borrowingClient() { return null; }
    
    public CopyableList(Class itemClass, int initCapacity) {
        super(itemClass, initCapacity);
    }
    
    public CopyableList(Class itemClass, int initCapacity, Strategy strategy) {
        super(itemClass, initCapacity, strategy);
    }

    public CopyableList(Class itemClass, Strategy strategy) {
        super(itemClass, strategy);
    }

    public CopyableList(Class itemClass) {
        super(itemClass);
    }

    public void compact(int i) {
        // Packs non-null items without the unused flag to the front from index i, keeping their
        // order, nulls the rest and shrinks. Example from i = 0: [A, null, B unused, C] becomes
        // [A, C] plus trailing nulls. Each slot is cleared before the write, which never passes
        // the read position.
        int writeIndex = i;
        for (int n = getSize(); i < n; i++) {
            final IndexedCopyable item = items[i];
            items[i] = null;
            if (item != null && !item.isUnusedIndexFlag()) items[writeIndex++] = item;
        }
        shrink();
    }

    // Returns the item already recorded as the copy of the given item,
    // or makes a new copy of it.
    public ResettableCopyable getCopy(CopyableList dst, IndexedCopyable item, CopyContext cc) {
        // A copy index on the item names a slot in this list, so that entry is returned without a
        // search.
        if (item.isCopyIndex())
            return items[item.getCopyIndex()];
        
        return makeCopy(item, cc);
    }

    // If an equal item is already in the list, records its index and returns
    // it; otherwise adds a clone of the item and returns the clone.
    public ResettableCopyable makeCopy(IndexedCopyable original, CopyContext cc) {        
        // The scan runs from the end, so the highest-indexed equal item wins; a match is recorded
        // through the three-argument setCopyIndex.
        for (int i = getSize(); --i >= 0;) {
            IndexedCopyable item = items[i];
            if (item != null && item.equals(original, cc)) {
                original.setCopyIndex(i, item, cc);
                return item;
            }
        }
        
        // A null slot is appended first and the item records its index. The clone is stored only
        // after add returns, since adding may replace the array.
        int index = add((Object) null);
        original.setCopyIndex(index, cc);
        return items[index] = (IndexedCopyable)original.clone(cc);        
    }

    public int makeNewIndex(IndexedCopyable item) {
        // Scans backward and returns the first equal item found from the end; meanwhile slot ends
        // at the lowest entry isNullCopy calls free. Example: [A, null, B, null] with a new C
        // gives slot 1, so C goes there and 1 is returned. With no free entry, the item is
        // appended.
        int slot = -1;
        for (int i = getSize(); --i >= 0;) {
            final IndexedCopyable existing = items[i];
            if (isNullCopy(existing)) slot = i;
            else if (existing.equals(item)) return i;
        }
        
        if (slot != -1)
            items[slot] = item;
        else
            slot = add(item);

        return slot;
    }    
    
    public ResettableCopyable makeNew(IndexedCopyable copy) {
        // the index first: adding may replace the array
        int index = makeNewIndex(copy);
        return items[index];
    }
    
    public boolean needsCompacting(int indexArg) {
        // Assigns the new indexes as a side effect and is true when some entry after indexArg was
        // null or unused. Example: indexArg 2 and [A, B, null, C unused, D] return 3, which is
        // below size 5.
        return setNewUsedIndexes(indexArg) < getSize();
    }
    
    // Prepares every list element for copying.
    protected void add(CopyContext cc) {
        prepareRange(0, getSize(), cc);
    }
    
    // Prepares the list elements in the given range for copying.
    private void prepareRange(int i, int n, CopyContext cc) {
        for (; i < n; i++) {
            IndexedCopyable item = items[i];
            if (item != null) item.prepareForCopy(this, cc);
        }
    }
    
    public void prepareNewIndex(int splitIdx) {
        // Entries below splitIdx keep their own index, and the rest are flagged unused.
        setIdentityRange(0, splitIdx);
        markUnused(splitIdx, getSize());
    }

    public void setNewIndexToIdentity() {
        setIdentityRange(0, getSize());
    }

    public void setNewIndexToUnused() {
        markUnused(0, getSize());
    }
    
    public int setNewUsedIndexes(int indexArg) {
        // Entries below indexArg keep their own position without a null check. Later used,
        // non-null items are numbered on from indexArg in order, and the next number, which equals
        // the count of kept entries, is returned.
        int i = 0;
        for (; i < indexArg; i++) items[i].setLegacyNewIndex(i);
        
        for (int size = getSize(); i < size; i++) {
            IndexedCopyable item = items[i];
            if (item != null && !item.isUnusedIndexFlag()) item.setLegacyNewIndex(indexArg++);        
        }
        
        return indexArg;
    }
    
    /**
     * Hook for makeNewIndex that decides which entries count as free slots.
     */
    protected boolean isNullCopy(ResettableCopyable item) {
        return item == null;        
    }
    
    private void markUnused(int i, int n) {
        for (; i < n; i++) {
            IndexedCopyable item = items[i];
            if (item != null) item.setUnusedIndexFlag();
        }
    }
    
    private void setIdentityRange(int i, int n) {
        for (; i < n; i++) {
            IndexedCopyable item = items[i];
            if (item != null) item.setLegacyNewIndex(i);
        }
    }
    
    public void setNewIndexToIdentity4ValFormat82() {
        /* The first 82 entries keep their own index */
        int i = 0;
        // Items after the first 82 are cast to NumberFormatSpec, and hidden ones get no new index.
        // With 85 items and item 83 hidden, items 82 and 84 get 164 and 165.
        for (; i < 82 && i < getSize(); i++) {
            IndexedCopyable item = items[i];
            if (item != null) item.setLegacyNewIndex(i);
        }

        /* Visible entries after them are renumbered from i + 82 */
        int n = i + 82;
        for (int size = getSize(); i < size; i++) {
            IndexedCopyable item = items[i];
            if (item != null && !((NumberFormatSpec)item).isHidden())
                item.setLegacyNewIndex(n++);
        }
    }

    @Override
    public void setSize(int size, boolean trimFlag) {
        super.setSize(size, trimFlag);
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
}
