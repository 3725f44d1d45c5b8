package sheet.core;

import static java.lang.Math.max;
import static java.lang.Math.min;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * A growable array of objects of a given component type. Copying between arrays is delegated to a {@link Strategy}.
 */
public class ObjectArray extends CopyableBase implements StagedCopyable {
    protected Object[] elements;
    private int size; // number of items in use
    private final Strategy strategy;

    /**
     * Creates an empty ObjectArray of the specified class, using the strategy registered for that class.
     */
    public ObjectArray(Class c) {
        this(c, strategyFor(c));
    }

    public ObjectArray(ObjectArray source, CopyContext si) {
        super(source, si);
        strategy = source.strategy.getInstanceCopy();
        // Only the component type and strategy are taken from the source; the items are not copied
        // here.
        preAllocate(source.elements.getClass().getComponentType(), 0);
    }

    /**
     * Creates an empty ObjectArray of the specified class with preallocated space.
     *
     * @param c the class of the new ObjectArray
     */
    public ObjectArray(Class c, int initialSize){
        this(c, initialSize, strategyFor(c), false);
    }

    public ObjectArray(Class c, int initialSize, boolean insert){
        this(c, initialSize, strategyFor(c), insert);
    }

    public ObjectArray(Class c, Strategy strategy) {
        this(c, 0, strategy);
    }
    
    public ObjectArray(Class c, int initialSize, Strategy strategy ){
        this(c, initialSize, strategy,false);
    }
    
    /**
     * Creates an ObjectArray of the specified class and initial capacity. The size is set to the initial capacity
     * only if insert is true, otherwise it is zero.
     */
    public ObjectArray(Class c, int initialSize, Strategy strategy, boolean insert){
        // Each array holds its own strategy copy, so a stateful strategy is not shared between
        // arrays.
        this.strategy = strategy.getInstanceCopy();
        preAllocate(c, initialSize);
        setCount(insert ? initialSize : 0);
    }

    protected final Strategy getStrategy(){
        return strategy;
    }

    /**
     * Returns a reference to the raw array of items.
     */
    public Object[] getObjects(){
        return elements;
    }

    /**
     * Returns a new array of the component type holding the items. Creates a new array object each time.
     * @return a new array of size getSize()
     */
    public Object[] toArray(){
        Object[] result = (Object[])Array.newInstance(elements.getClass().getComponentType(), size);
        System.arraycopy(elements, 0, result, 0, size);
        return result;
    }
    
    /**
     * Adds an item to the array. Returns the index where the new item was inserted
     * 
     * @param value the item to add
     */
    public int add(Object value){
        int pos = size;
        setSize(size + 1, false);
        // Grows first so pos, the old size, is always a valid index.
        elements[pos] = value;
        return pos;
    }

    public boolean allowDups(){
        return false;
    }

    /**
     * Inserts an item at the specified position.
     *
     * @param value the item to add
     * @param pos the position where to add the item
     */
    public void insert(Object value, int pos){
        // Opens a one-slot gap at pos, shifting later items right, or grows the array when pos is
        // at or past the end.
        insert(pos, 1);
        elements[pos] = value;
    }

    /** Clear a given location in the array. */
    public void clear(int pos){
        // Positions at or past the size are ignored.
        if (pos < size)
            elements[pos] = null;
    }

    /**
     * Clear a section of the array.
     *
     * @param pos the starting position
     * @param range the number of items to clear
     */
    public void clear(int pos, int range){
        // Both ends are clamped to the capacity, not the size, so slots beyond the size may be
        // nulled too.
        pos = min(pos, elements.length);
        Arrays.fill(elements, pos, min(pos + range, elements.length), null);
    }

    @Override
    public void clear() {
        setCount(0);
        if (elements.length > 0) setElements(allocate(0));
    }

    public void deepClear(){
        throw new UnsupportedOperationException();
    }

    public void clearContents()
    {
        if (elements != null) Arrays.fill(elements, null);
        setCount(0);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext si) {
        // create an array of the same component type
        return new ObjectArray(getComponentType());
    }

    public ResettableCopyable deepNewInstance(CopyContext si) {
        throw new UnsupportedOperationException();
    }

    public void preallocateForCopy(ValueComparable source, CopyContext si) {
        throw new UnsupportedOperationException();
    }

    /** Returns true if it includes a specific object */
    public boolean contains(Object o){
        // Compares by identity, not equals().
        for (int i=0;i<size;i++)
            if (o == elements[i])
                return true;

        return false;
    }

    protected void copyInto(ValueComparable source_, CopyContext si, boolean deepCopy){
        ObjectArray source = (ObjectArray)source_;
        // An empty source clears this array unless the context is an undo; during undo the
        // strategy still picks the size.
        if (source.size == 0 && ! si.isUndo())
            clear();
        else {
            // The strategy may keep a size other than the source's, so only the overlap of both
            // sizes is copied; the current size is passed as the modification count.
            setSize(strategy.pickSize(source.size, size, si), false);
            if (deepCopy)
                strategy.deepCopy(source.elements, elements, min(size, source.size), source, size, si);
            else
                strategy.shallowCopy(source.elements, elements, min(size, source.size), source, size, si);
        }
    }

    @Override
    public final void copy(ValueComparable source, CopyContext si) {
        copyInto(source, si, true);
    }

    public final void shallowCopy(ValueComparable source, CopyContext si) {
        copyInto(source, si, false);
    }

    public final ValueComparable shallowClone(CopyContext si){
        ObjectArray p = (ObjectArray)newInstance(si);
        p.shallowCopy(this, si);
        return p;
    }

    public void directCopy(ValueComparable source_, CopyContext si){
        ObjectArray source = (ObjectArray)source_;
        setSize(source.getSize(), false);
        System.arraycopy(source.elements, 0, elements, 0, getSize());
    }

    public final ValueComparable directClone(CopyContext si){
        ObjectArray p = (ObjectArray)newInstance(si);
        p.directCopy(this, si);
        return p;
    }

    /** Deletes a number of elements at the specified position. */
    public void delete(int pos, int range){
        // Shifts the tail left by range, then nulls the last range slots so no stale references
        // stay beyond the new size.
        int j = size - range;
        for (int i = pos + range; i < size; i++)
            elements[i - range] = elements[i];
        while (j < size)
            elements[j++] = null;
        setCount(size - range);
    }

    /** Finds the index of the specified object */
    public int find(Object o){
        // A null argument is never found, even when null slots exist.
        if (o != null) {
            for (int i=0;i<size;i++)
                if (o == elements[i])
                    return i;
        }
        return -1;
    }

    /**
     * Returns the first non null index. returns -1 if all are null
     */
    public int getFirst(){
        int i = -1;
        while (i + 1 < size && elements[++i] == null);
        return (i >= 0 && elements[i] != null) ? i : -1;
    }

    public int getLast() {
        int i = size-1;
        while (i >= 0 && elements[i] == null)
            i--;
        return i;
    }
        
    public Class getComponentType(){
        return elements.getClass().getComponentType();
    }

    /** Returns a specific object at the specified position. */
    public final Object getObject(int pos){
        // Positions at or past the size return null; negative positions still throw.
        return pos < size ? elements[pos] : null;
    }

    public final Object getObjectFast(int pos){
        return elements[pos];
    }

    /** Returns the number of items in the collection. */
    public final int getSize(){
        return size;
    }

    /** Adds empty items to the array such as the size of the array is equal or greater than the specified. */
    public void growSize(int newMinSize){
        if (newMinSize > size)
            setSize(newMinSize, false);
    }

    public void insert(int pos, int range){
        if (pos < size)
            move(pos, pos + range, size - pos);
        else
            setSize(pos + range, false);
    }

    @Override
    public final boolean isEmpty(){
        return size == 0;
    }

    public void move(int srcPos, int dstPos, int range){
        // Clamps the range to the items in use from srcPos, so a negative or oversized range moves
        // nothing beyond the end.
        range = max(0, min(range, size - srcPos));
        if (srcPos < dstPos)
            growSize(dstPos + range);
        if (srcPos < size)
            System.arraycopy(elements, srcPos, elements, dstPos, range);
        // After the copy, only the vacated slots are nulled: for a move right, the part of the
        // source not overlapped; for an overlapping move left, the tail past the destination;
        // otherwise the whole source.
        if (srcPos < dstPos)
            clear(srcPos, min(range, dstPos - srcPos));
        else if (srcPos < dstPos + range)
            clear(dstPos + range, srcPos - dstPos);
        else
            clear(srcPos, range);
    }

    public void preAllocate(Class c, int range){
        setElements(newArray(c, computeCapacity(range, false)));
        setCount(0);
    }

    /**
     * Ensures a capacity of at least the specified range and sets the size to zero.
     * @param range the minimum capacity
     */
    public void preAllocate(int range){
        // The capacity grows through setSize, then the count goes back to zero; the items in the
        // old range are nulled first.
        setSize(range, false);
        setCount(0);
    }

    public void safePreAllocate(int range){
        int oldSize = size;
        setSize(range, false);
        // Grows capacity but restores the previous size, so the items in use are unchanged.
        setCount(oldSize);
    }

    /**
     * Removes the specified object from the array mantaining the order.
     *
     * @param removedItem
     */
    public void remove(Object removedItem){
        // The assertion only flags a missing item; with assertions off, removing an absent item
        // does nothing.
        assert find(removedItem) >= 0;
        int pos = find(removedItem);
        if (pos >= 0)
            delete(pos, 1);
    } // remove()

    /** Sets one item, growing the array if needed. */
    public final void growAndSetObject(int posit, Object value){
        growSize(posit + 1);
        elements[posit] = value;
    }

    public final void setObject(int posit, Object value){
        elements[posit] = value;
    } 

    public int getGrowSize(){
        // Grows by about a sixth of the size, at least 4 and at most 1024 slots; with size 60 the
        // growth is 10.
        return min(1024, max(4, size / 6));
    }

    protected final int computeCapacity(int newMinSize, boolean exactSize){
        int oldSize = elements != null ? elements.length : 0;
        // Without exactSize, capacity grows only when needed, by one grow step, and never shrinks;
        // the check below makes sure it still reaches newMinSize, as when growing from 10 to 100.
        int newSize = exactSize ?
            newMinSize
            : (newMinSize > oldSize) ? (oldSize + getGrowSize()) : oldSize;
        if (newSize < newMinSize)
            newSize = newMinSize;
        return newSize;
    }

    // updates the item count and calls resized()
    private void setCount(int newCount){
        size = newCount;
        resized();
    }

    protected void resized()
    {
        // does nothing for standard object array; subclasses may override
    }

    public void setSize(int newMinSize, boolean exactSize){
        int oldSize = elements != null ? elements.length : 0;
        int newSize = computeCapacity(newMinSize, exactSize);

        // Nulls items beyond the new size before any reallocation, so a shrinking copy carries no
        // dropped references.
        if (newMinSize < size)
            clear(newMinSize, size-newMinSize);

        if (newSize != oldSize) {
            if (newSize > oldSize) {
                Object[] old = allocate(newSize);
                if (oldSize > 0)
                    System.arraycopy(elements, 0, old, 0, oldSize);
                setElements(old);
            } else if (newSize > 0) {
                // A shrink that cannot allocate keeps the larger array; the size is still updated
                // below.
                try {
                    Object[] old = allocate(newSize);
                    System.arraycopy(elements, 0, old, 0, newSize);
                    setElements(old);
                } catch (OutOfMemoryError e) {
                }
            } else {
                // Capacity zero falls back to clear(), which resets the count and installs an
                // empty array.
                clear();
            }
        }
        // The size becomes exactly newMinSize even when the capacity is larger.
        setCount(newMinSize);
    }
    
    @Override
    public void shrink(){
        int count = size;
        // Only trailing nulls are trimmed, and capacity is set exactly to the remaining count; any
        // failure leaves the array as it was.
        while (count > 0 && elements[count-1] == null)
            count--;
        if (count < size)
            try { setSize(count, true); } catch (Throwable ignore_) { }
    }

    // internal

    protected void setElements(Object[] elements)
    {
        this.elements = elements;
    }
    
    protected Object[] allocate(int newSize){
        return newArray(elements.getClass().getComponentType(), newSize);
    }

    protected Object[] newArray(Class c, int size) {
        return (Object[])Array.newInstance(c, size);
    }

    public interface Strategy {
        public Strategy getInstanceCopy();

        public int pickSize(int sourceSize, int currentSize, CopyContext si);
        public void deepCopy(Object[] sourceArray, Object[] currentData, int copyRange, ObjectArray source, int modifications, CopyContext si);
        public void shallowCopy(Object[] sourceArray, Object[] currentData, int copyRange, ObjectArray source, int modifications, CopyContext si);
    }

    public static class StrategyImpl implements Strategy {
        public Strategy getInstanceCopy() { return this; }
        public int pickSize(int sourceSize, int currentSize, CopyContext si) { return sourceSize; }
        public void deepCopy(Object[] sourceArray, Object[] currentData, int copyRange, ObjectArray source, int modifications, CopyContext si) {
            throw new UnsupportedOperationException();
        }

        public void shallowCopy(Object[] sourceArray, Object[] currentData, int copyRange, ObjectArray source, int modifications, CopyContext si) {
            System.arraycopy(sourceArray, 0, currentData, 0, copyRange);
        }
        static private Class[] NO_CLASSES = new Class [0];
    }

    protected class Enumeration implements java.util.Enumeration {
        private int        index;
        private int        size = ObjectArray.this.size;

        public boolean hasMoreElements(){
            // Skips null items; the Enumeration's own size bound, not the array's, ends the walk.
            while (index < size && getObject(index) == null)
                index ++;
            return index < size;
        }

        public Object nextElement(){
            if (!hasMoreElements())
                throw(new NoSuchElementException());
            return getObject(index ++);
        }

    } // end InnerClass Enumeration

    protected class Iterator implements java.util.Iterator {
        private Object        nextItem;
        private Object        current;
        private int           position;

        public void reset(){
            nextItem = getObject(position = 0);
            current = null;
        }

        public Object next(){
            // A null item ends the iteration, so items after the first null are never reached.
            if ((current = nextItem) == null){
                throw(new NoSuchElementException());
            }
            nextItem = getObject(++position);
            return current;
        }

        public boolean hasNext(){
            return nextItem != null;
        }

        public void remove(){
            if (current == null){
                throw(new IllegalStateException());
            }
            ObjectArray.this.remove(current);
            // Steps back because removal shifted later items left; nextItem was read before the
            // removal and stays as it was.
            position --;
        }

        protected Iterator(){
            this.reset();
        }
    } // eof Iterator

    /**
     * Returns an iterator over the non-null items, stopping at the first null item.
     */
    public java.util.Iterator iterator(){
        return new Iterator();
    }

    private static class ArrayStrategyFactory
    {
        ArrayStrategyFactory() { this.defaultStrategy = new StrategyImpl(); }

        ArrayStrategyFactory(ArrayStrategyFactory base) {
            synchronized (base) {
                strategies.putAll(base.strategies);
            }
            this.defaultStrategy = base.defaultStrategy;
        }

        final HashMap strategies = new HashMap();
        private final StrategyImpl defaultStrategy;

        Strategy lookup(Class c) {
            if (c == null) return defaultStrategy;
            try {
                Object result = strategies.get(c);
                if (result == null) {
                    // The shared instance's lock guards both caches; a per-thread factory first
                    // consults the shared cache so a class is resolved reflectively at most once
                    // across threads.
                    synchronized (instance) {
                        if (this != instance)
                            result = instance.strategies.get(c);
                        if (result == null) {
                            // a public static field "s_arrayStrategy" declared by the class itself
                            Field[] fields = c.getFields();
                            for (int i=0; i < fields.length && result == null; ++i) {
                                Field field = fields[i];
                                // Only a field declared by the class itself counts, so an
                                // inherited s_arrayStrategy falls through to the superclass and
                                // interface walk below.
                                if (field.getName().equals("s_arrayStrategy") && field.getDeclaringClass() == c)
                                    result = field.get(null);
                            }
                            if (result == null) {
                                // otherwise inherit the strategy of the superclass or one of the interfaces
                                Class cmpc = null; // most derived common type (ambiguous if neither)
                                Class [] interfaces = c.getInterfaces();
                                // Walks the interfaces from last to first, then the superclass
                                // last, since index interfaces.length stands for the superclass.
                                for (int i=interfaces.length; i >= 0; i--) {
                                    Class cmp = i >= interfaces.length ? c.getSuperclass() : interfaces[i];
                                    if (cmp != null) {
                                        Strategy strategy = lookup(cmp);
                                        if (strategy != defaultStrategy) {
                                            Class strategyc = strategy.getClass().getDeclaringClass();

                                            // Keeps the strategy whose declaring class is the more
                                            // derived; two strategies whose declaring classes are
                                            // unrelated make the lookup fail as ambiguous.
                                            if (result == null || cmpc.isAssignableFrom(strategyc)) {
                                                result = strategy;
                                                cmpc = strategyc;
                                            } else if (! strategyc.isAssignableFrom(cmpc))
                                                throw new InstantiationException("Ambiguous Strategy implementations "
                                                        +"for "+c.getName()+"  (Inherits from both "+strategyc.getName()+" and "+cmpc.getName()+")");
                                        }
                                    }
                                }
                                if (result == null)
                                    result = defaultStrategy;
                            }
                            // Results are stored in the shared cache as well as this factory's, so
                            // later thread-local factories start from them.
                            instance.strategies.put(c, result);
                        }
                        strategies.put(c, result);
                    }
                }
                return (Strategy)result;
            } catch (InstantiationException e) {
                throw new UndeclaredThrowableException(e);
            } catch (IllegalAccessException e) {
                throw new UndeclaredThrowableException(e);
            }
        }
        
        static ArrayStrategyFactory instance = new ArrayStrategyFactory();
        static ContextLocal pool = new ContextLocal()
        {
            @Override
            protected synchronized Object initialValue(SharedContext context)
            {
                return new ArrayStrategyFactory(instance); // starts from the shared instance's cache
            }
        };
        static ThreadLocal threadLocal = new ThreadLocal()
        {
            @Override
            protected synchronized Object initialValue()
            {
                return new ArrayStrategyFactory(instance); // starts from the shared instance's cache
            }
        };
    }

    private static Strategy strategyFor(Class type) {
        // Each thread resolves through its own factory, so its HashMap is read without locking on
        // the fast path.
        return ((ArrayStrategyFactory)ArrayStrategyFactory.threadLocal.get()).lookup(type);
    }

}
