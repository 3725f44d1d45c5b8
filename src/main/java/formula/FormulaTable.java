package formula;

/**
 * Hash table of formulas, chained through FormulaRef.m_next.
 */
public class FormulaTable {
    /**
     * The buckets
     */
    FormulaRef[] buckets;
    
    /**
     * The number of entries in the table.
     */
    int size;

    /**
     * The table is shrunk when amount of entries drops below this count.
     */
    int shrinkThreshold;

    /**
     * The table is grown when amount of entries has reached this point.
     */
    int growThreshold;

    /**
     * The current size of the table.
     */
    int capacity = 16;
    
    static final int computeShrinkThreshold(int size) {
        // For a capacity of 16: 16*60/100 − 9 = 0, so the minimum table never shrinks.
        return size * 60 / 100 - 9;
    }

    static final int computeGrowThreshold(int size) {
        // For a capacity of 16 the grow threshold is 14.
        return size * 90 / 100;
    }
    
    FormulaTable() {
        buckets = new FormulaRef[capacity];
        shrinkThreshold = computeShrinkThreshold(capacity);
        growThreshold = computeGrowThreshold(capacity);
    }

    /**
     * Removes all entries flagged as unused. When the number of entries drops
     * below the shrinkThreshold, the table is resized.
     */
    void expungeUnused() {
        // Entries are unlinked in place, and last stays on the previous kept entry.
        for (int iHash = capacity; iHash-- > 0;) {
            FormulaRef last = null;
            FormulaRef formula = buckets[iHash];
            while (formula != null) {
                if (!formula.isUnusedIndexFlag()) {
                    // Not an unused entry. Try the next one.
                    last = formula;
                    formula = formula.m_next;
                    continue;
                }

                // It's an unused index. Remove it from its chain.
                size--;
                if (last == null) {
                    buckets[iHash] = formula.m_next;
                } else {
                    last.m_next = formula.m_next;
                }
                formula = formula.m_next;
            }
        }

        // Shrinking happens only here, after a sweep, and never when entries are removed one at a
        // time.
        if (size < shrinkThreshold) {
            resize();
        }
    }

    /**
     * Puts a formula in the formula table, or returns the equal entry already
     * there.
     */
    FormulaRef put(FormulaRef formula) {
        // The sign bit is masked off so the bucket index is never negative.
        int iHash = (formula.hashCode() & 0x7FFFFFFF) % capacity;

        FormulaRef firstInChain = buckets[iHash];

        // Check if it's in the chain and return the entry already there if it
        // is.
        FormulaRef entry = firstInChain;
        while (entry != null) {
            if (entry.sameAs(formula)) {
                return entry;
            } else {
                entry = entry.m_next;
            }
        }

        // Insert this formula at the head of the chain.
        buckets[iHash] = formula;
        formula.m_next = firstInChain;
        size++;

        // Growth happens only on a collision, so filling empty buckets never triggers a resize by
        // itself.
        if (size >= growThreshold && firstInChain != null) {
            resize();
        }

        return formula;
    }

    int getSize() {
        return size;
    }

    /**
     * Readjust the allocated size and rehash the entries.
     */
    void resize() {
        int newCapacity = capacity;
        if (size < shrinkThreshold) {
            // Shrink so the entries fill about 90% of the table.
            newCapacity = size * 100 / 90 | 1;
        } else if (size > growThreshold) {
            // Grow so the entries fill about 60% of the table.
            newCapacity = size * 100 / 60 | 1;
        }

        // Capacity never drops below 16.
        if (newCapacity < 16) {
            newCapacity = 16;
        }

        if (newCapacity == capacity) {
            return;
        }

        FormulaRef[] newBuckets = new FormulaRef[newCapacity];

        // Copy the entries from the old table to the new table.
        // The order within a chain may change.
        for (int iHash = capacity; iHash-- > 0;) {
            FormulaRef entry = buckets[iHash];
            while (entry != null) {
                FormulaRef next = entry.m_next;

                // Each entry is pushed onto the head of its new bucket, which can reverse the
                // order within a chain.
                int newIHash = (entry.hashCode() & 0x7FFFFFFF) % newCapacity;
                entry.m_next = newBuckets[newIHash];
                newBuckets[newIHash] = entry;

                entry = next;
            }
        }

        buckets = newBuckets;
        capacity = newCapacity;
        shrinkThreshold = computeShrinkThreshold(capacity);
        growThreshold = computeGrowThreshold(capacity);
    }

    /**
     * Removes the specified entry from the table.
     * @return TRUE if the object was in the table
     */
    boolean remove(FormulaRef entry) {
        int iHash = (entry.hashCode() & 0x7FFFFFFF) % capacity;

        FormulaRef last = null;
        FormulaRef formula = buckets[iHash];
        while (formula != null) {
            // Matching is by identity, not by sameAs.
            if (formula == entry) {
                size--;
                if (last == null) {
                    buckets[iHash] = entry.m_next;
                } else {
                    last.m_next = entry.m_next;
                }
                return true;
            } else {
                last = formula;
                formula = formula.m_next;
            }
        }

        return false;
    }

    /**
     * Sets all the entries unused.
     */
    void markAllUnused() {
        for (int iHash = buckets.length; iHash-- > 0;) {
            FormulaRef formula = buckets[iHash];
            while (formula != null) {
                formula.setUnusedIndexFlag();
                formula = formula.m_next;
            }
        }
    }

    int assignLegacyIndexes() {
        int iIndex = 0;

        // Buckets are walked in ascending order, so indexes follow bucket order and skip unused
        // entries.
        for (int iHash = 0; iHash < capacity; iHash++) {
            FormulaRef formula = buckets[iHash];
            while (formula != null) {
                if (!formula.isUnusedIndexFlag()) {
                    formula.setLegacyNewIndex(iIndex++);
                }
                formula = formula.m_next;
            }
        }

        return iIndex;
    }

    /**
     * Calls checkHit on every entry.
     */
    protected void checkAllEntries() {
        for (int iHash = buckets.length; iHash-- > 0;) {
            FormulaRef formula = buckets[iHash];
            while (formula != null) {
                formula.checkHit();
                formula = formula.m_next;
            }
        }
    }
}
