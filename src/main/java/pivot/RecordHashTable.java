/*
 * Keeps PivotField2 objects in a fixed table of 1000 buckets keyed by each field's add value, so
 * repeats can be found without scanning every field. add calls contains first and rejects repeats,
 * and find looks a field up by key plus row details. The nested Iterator walks the buckets in
 * index order and each bucket in stored order. The shared keyOverflow flag changes how matching
 * works: while it is false an equal key is enough, and once an out-of-range key has been seen,
 * contains and find also compare rows until clear resets the flag. Copying is not supported.
 */
package pivot;

import sheet.core.CopyContext;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class RecordHashTable extends ObjectArray2 {
    private boolean keyOverflow;
    /**
     * Holds the same array as the base class, cast to the bucket type in setElements; each slot
     * stays null until add needs it.
     */
    private PivotField2.Array[] buckets;

    public RecordHashTable() {
        super(PivotField2.Array.class);
        setSize(1000, true);
    }

    @Override
    public final ResettableCopyable newInstance(CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyInto(ValueComparable source, CopyContext copyContext, boolean keepSelections) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void setElements(Object[] elements) {
        super.setElements(elements);
        buckets = (PivotField2.Array[]) elements;
    }

    private int bucketIndex(long pivotItemIndex) {
        // keys outside the expected range make lookups compare the whole field
        if (pivotItemIndex < 0L || pivotItemIndex > 10000000000000L) {
            // Lookups from contains and find can set this too, not just add, and it stays set
            // until clear.
            keyOverflow = true;
        }
        // The remainder keeps the index below 1000 and a negative result is flipped: 12345 goes to
        // bucket 345, and -2001 gives -1 and then bucket 1.
        int i = (int) (pivotItemIndex % 1000L);
        return i < 0 ? -i : i;
    }

    public boolean add(PivotField2 pf) {
        // Checking first means a second field with the same key, and with the same rows once keys
        // have overflowed, is not stored and false is returned.
        if (contains(pf)) return false;
        int i = bucketIndex(pf.getAddValue());
        if (buckets[i] == null) buckets[i] = new PivotField2.Array();
        buckets[i].add(pf);
        return true;
    }

    @Override
    public void clear() {
        int i = getSize();
        while (--i >= 0) {
            // check to see if the bucket is null before attempting to clear it
            PivotField2.Array j = buckets[i];
            // Cleared buckets stay as empty arrays, and the iterator skips them because their
            // first item reads as null.
            if (j != null) j.clear();
        }
        keyOverflow = false;
    }

    /** Check if an equal field has already been added to the table.
     *
     * @return true if the field has already been added
     */
    public boolean contains(PivotField2 pf) {
        int i = bucketIndex(pf.getAddValue());
        PivotField2.Array ppf = buckets[i];
        if (ppf != null) {
            // The bucket is scanned from its highest index down.
            for (int j = ppf.getSize(); --j >= 0; ) {
                if (pf.getAddValue() == ppf.getItem(j).getAddValue()
                        && (!keyOverflow || isSameField(pf, ppf.getItem(j)))) {
                    return true;
                }
            }
        }
        return false;
    }

    //checks if two pivot fields are the same as each other
    private static boolean isSameField(PivotField2 pivotField1, PivotField2 pivotField2) {
        // Fields match only with the same row count, row type and grouping, and with the same
        // legacy new index at every row; a null item must sit at the same row in both fields.
        if (pivotField1.getRowCount() != pivotField2.getRowCount() || pivotField1.getRowType() != pivotField2.getRowType() || pivotField1.isGroupedRow() != pivotField2.isGroupedRow()) {
            return false;
        }
        for (int i = 0; i < pivotField1.getRowCount(); i++) {
            PivotItem3 currentPivotItem = pivotField1.getItem(i);
            PivotItem3 pivotItem = pivotField2.getItem(i);
            if (currentPivotItem != null) {
                if (pivotItem == null || currentPivotItem.getLegacyNewIndex() != pivotItem.getLegacyNewIndex()) {
                    return false;
                }
            } else if (pivotItem != null) {
                return false;
            }
        }
        return true;
    }

    /*
     * Finds the stored field with the given key. When keys have overflowed, the row count,
     * row type, numbering and the item list must match as well.
     */
    public PivotField2 find(long pivotItemIndex, int rowCount, short rowType, boolean hasFormula, PivotField2.Record itemList) {
        int j = bucketIndex(pivotItemIndex);
        final PivotField2.Array bucket = buckets[j];
        if (bucket != null) {
            for (int rc = bucket.getSize(); --rc >= 0;) {
                PivotField2 element = bucket.getItem(rc);
                if (element.getAddValue() == pivotItemIndex) {
                    if (keyOverflow) {
                        // Besides the key, the row count, the row type and the numbered state
                        // against hasFormula must agree. Then each PivotItem2 in itemList must be
                        // the very same object as the stored item at that row, and items of other
                        // types are not checked. With rowCount 2, a differing PivotItem2 at row 0
                        // breaks the loop at k 0, and the search moves on to the next entry.
                        if (element.getRowCount() == rowCount && element.getRowType() == rowType && hasFormula == element.isNumbered()) {
                            int k;
                            for (k = 0; k < rowCount; k++) {
                                PivotItem3 item = itemList.getItem(k);
                                if (item instanceof PivotItem2 && item != element.getItem(k)) {
                                    break;
                                }
                            }
                            if (k >= rowCount) {
                                return element;
                            }
                        }
                    } else {
                        return element;
                    }
                }
            }
        }
        // Null when no entry in the key's bucket matches.
        return null;
    }

    @Override
    public java.util.Iterator iterator() {
        return new Iterator();
    }

    public class Iterator implements java.util.Iterator {
        private PivotField2 current;
        private PivotField2 previous;
        private int bucket;
        private int index;

        /**
         * Returns the item found in the previous step and then moves ahead. A null from getItem is
         * taken as the end of a bucket, after which the scan moves to the next bucket whose first
         * item is not null.
         */
        @Override
        public Object next() {
            previous = current;
            current = buckets[bucket].getItem(++index);
            if (current == null) {
                index = 0;
                for(++bucket; bucket < buckets.length; ++bucket) {
                    if (buckets[bucket] != null) {
                        current = buckets[bucket].getItem(index);
                        if (current != null) {
                            break;
                        }
                    }
                }
            }
            return previous;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Positions current at the first item of the first bucket that has one, so hasNext is
         * false at once for an empty table.
         */
        protected Iterator() {
            this.current = null;
            this.previous = null;
            this.bucket = 0;
            this.index = 0;
            for(; this.bucket < buckets.length; ++this.bucket) {
                if (buckets[this.bucket] != null) {
                    this.current = buckets[this.bucket].getItem(this.index);
                    if (this.current != null) {
                        break;
                    }
                }
            }
        }
    }
}
