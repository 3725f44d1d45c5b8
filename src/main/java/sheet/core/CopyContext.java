/*
 * Bookkeeping for one copy operation: a table of destination copies addressed by long handles, a
 * table of source objects addressed by globally issued int handles, a hint number and an optional
 * subset object. Child contexts made from a parent share all three tables, so copies registered
 * through either are visible to both. Handles carry a generation value in their top 32 bits, so a
 * reset or an iteration rollback invalidates old handles without scanning them. Plain CopyContext
 * instances are recycled through a per-thread free list via getCopyInfo and release.
 */
package sheet.core;

import java.util.Arrays;

/**
 * Tracks the copies made during a copy operation so that they can be looked up again by handle.
 */
public class CopyContext {
    // *** SourceObjects ***

    private final static class SourceObjects {
        /**
         * Indexed by handles from newSourceHandle; a table created later starts with room for
         * every handle issued so far plus 8.
         */
        private DstCopyable2[] objects;
        private static int nextSourceHandle = 0;

        static synchronized int newSourceHandle() { return nextSourceHandle++; }
        void clearObjects() { Arrays.fill(objects, null); }
        void setObject(int handle, DstCopyable2 obj) {
            // A handle past the end grows the array to handle + 8 slots, for example handle 40 on
            // a 10-slot array gives 48 slots.
            if (handle >= objects.length) {
                expand(handle);
            }
            objects[handle] = obj;
        }

        SourceObjects() { objects = new DstCopyable2[nextSourceHandle + 8]; }

        private void expand(int tableSize) {
            DstCopyable2[] old = objects;
            objects = new DstCopyable2[tableSize + 8];
            System.arraycopy(old, 0, objects, 0, old.length);
        }
    }

    // *** Hint ***

    private final static class Hint {
        /**
         * Shared by all contexts and starting at 1; refresh draws a new value, so each reset gives
         * the context a hint that no earlier state used.
         */
        private static int nextHint = 1;
        private int hintValue;

        int getHintValue() { return hintValue; }
        void refresh() { hintValue = nextHintValue(); }

        Hint() {
            hintValue = nextHintValue();
        }

        private static synchronized int nextHintValue() { return nextHint++; }
    }

    // *** DstCopies ***

    private final static class DstCopies { // table of copied objects
        private DstCopyable2[] copies;
        private int fill;
        private int mark;
        /**
         * current is the tag OR-ed into new handles: base normally, markBase while an iteration is
         * marked. mark is the first slot of the current iteration, or Integer.MAX_VALUE when there
         * is none.
         */
        private long current;
        private long base;
        private long markBase;

        long addCopy(DstCopyable2 src, DstCopyable2 dst) {
            // Copying an object onto itself records nothing and returns handle 0, whose zero top
            // bits do not match a base drawn from the counter starting at 1.
            if (src == dst)
                return 0;
            if (fill == copies.length)
                doubleBuffer();
            copies[fill] = dst;
            // Handle = generation tag in the top 32 bits OR slot index; with base 0x300000000 the
            // first copy gets 0x300000000 and the next 0x300000001.
            return current | fill++;
        }

        DstCopyable2 copyOrDefault(long handle, DstCopyable2 def) { return isValidHandle(handle) ? copies[(int)handle] : def; }
        void markIteration() { mark = fill;
            // Copies added from here on are tagged with a fresh markBase, so rollbackIteration can
            // void exactly those handles.
            current = markBase = nextBaseValue();
        }

        /**
         * Clears the slots added since the mark and drops current back to base. With mark back at
         * Integer.MAX_VALUE, the rolled-back handles are checked against base, which their
         * markBase tag does not match, so they become invalid.
         */
        void rollbackIteration() { Arrays.fill(copies, mark, fill, null);
            fill = mark;
            mark = Integer.MAX_VALUE;
            current = base;
        }

        /**
         * Slots below mark must carry base, and slots at or above it markBase. A handle from
         * before the last clearCopies has an old base and fails, so copyOrDefault returns the
         * default.
         */
        boolean isValidHandle(long handle) { return (handle & 0xffffffff00000000L) == ((int)handle < mark ? base : markBase); }
        /**
         * Skipped when the table is empty; otherwise all slots are cleared and a new base makes
         * every earlier handle invalid.
         */
        void clearCopies() { if (fill > 0) {
            Arrays.fill(copies, null);
            mark = Integer.MAX_VALUE;
            current = base = nextBaseValue();
            fill = 0;
        } }

        DstCopies() {
            copies = new DstCopyable2[32];
            mark = Integer.MAX_VALUE;
            current = base = nextBaseValue();
        }

        private void doubleBuffer() {
            DstCopyable2[] old = copies;
            copies = new DstCopyable2[old.length * 2];
            System.arraycopy(old, 0, copies, 0, old.length);
        }

        private static int nextBase = 1; // global
        private static synchronized long nextBaseValue() {
            // Base values are the counter shifted into the top 32 bits, leaving the low half free
            // for the slot index.
            return ((long)nextBase++) << 32;
        }
    }

    // *** cache for recycling copy contexts ***

    private CopyContext pooledNext;

    /**
     * A singly linked stack of idle contexts chained through pooledNext; each thread has its own,
     * so no locking is needed.
     */
    protected static class Cache {
        private CopyContext head;

        public CopyContext get() {
            if (head == null)
                return null;
            CopyContext ret = head;
            head = ret.pooledNext;
            ret.pooledNext = null;
            return ret;
        }

        public void release(CopyContext ctx) {
            ctx.pooledNext = head;
            head = ctx;
        }
    }

    private static ThreadLocal threadCache = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new Cache();
        }
    };

    // *** instance fields ***

    private final DstCopies dstCopies;

    private final SourceObjects sourceObjects;

    private final Hint hint;

    private final Object subset;

    // *** public methods ***

    public CopyContext() { this(null, null); }

    public CopyContext(Object subsetObj) {
        this(subsetObj, null);
    }

    public CopyContext(CopyContext parent) {
        this(null, parent);
    }

    /**
     * With a parent, the copy table, source table and hint are the parent's own objects, and the
     * subset falls back to the parent's when subsetObj is null.
     */
    protected CopyContext(Object subsetObj, CopyContext parent) { this(parent != null ? parent.dstCopies : new DstCopies(), parent != null ? parent.sourceObjects : new SourceObjects(), parent != null ? parent.hint : new Hint(), subsetObj != null ? subsetObj : ((parent != null) ? parent.subset : null)); }

    private CopyContext(DstCopies dstCopies, SourceObjects sourceObjects, Hint hint, Object subset) {
        this.dstCopies = dstCopies;
        this.sourceObjects = sourceObjects;
        this.hint = hint;
        this.subset = subset;
    }

    public int getHint() {
        return hint.getHintValue();
    }

    public Object getSubset() {
        return subset;
    }

    public boolean isUndoSave() {
        return false;
    }

    public boolean isUndoRollback() {
        return false;
    }

    public final boolean isUndo() {
        return isUndoSave() || isUndoRollback();
    }

    public long addDstCopy(DstCopyable2 src, DstCopyable2 dst) {
        return dstCopies.addCopy(src, dst);
    }

    public void reset() {
        dstCopies.clearCopies();
        sourceObjects.clearObjects();
        hint.refresh();
    }

    public static CopyContext getCopyInfo() {
        // Takes a pooled context from this thread's cache, or builds a fresh one when the cache is
        // empty.
        CopyContext ret = ((Cache)threadCache.get()).get();
        if (ret == null) {
            ret = new CopyContext();
        }
        return ret;
    }

    public void release() {
        // Reset runs before pooling so a reused context carries no handles, source objects or hint
        // from its previous use.
        reset();
        // Only exact CopyContext instances are pooled, since getCopyInfo hands back plain
        // contexts; subclass instances are reset but not kept.
        if (this.getClass() == CopyContext.class)
            ((Cache)threadCache.get()).release(this);
    }

    public static synchronized int newSourceHandle() {
        return SourceObjects.newSourceHandle();
    }

    public void setSourceObject(int handle, DstCopyable2 obj) {
        sourceObjects.setObject(handle, obj);
    }

    public DstCopyable2 getDstCopy(long handle, DstCopyable2 def) {
        return dstCopies.copyOrDefault(handle, def);
    }

    public boolean isValidCopyHandle(long handle) {
        return dstCopies.isValidHandle(handle);
    }

    public void beginIteration() {
        // Paired with endIteration, which discards every copy registered after this call.
        dstCopies.markIteration();
    }

    public void endIteration() {
        dstCopies.rollbackIteration();
    }
}
