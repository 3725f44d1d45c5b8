/*
 * Packs an item's copy bookkeeping into one int: the low two bits hold a flag and the bits above
 * hold an index, read back by arithmetic shift. Flag 0 marks a copy or new index and flag 2 an
 * application index. Three negative sentinels mark the used, unused and uninitialized states. Each
 * sentinel has both low bits set, so none reads as a copy or application index and each decodes to
 * a negative index.
 */
package sheet.core;

public class LegacyIndexed extends IndexBase {
    private int legacyNewIndex = eUninitializedIndexFlag;

    @Override
    public String toString() {
        return super.toString();
    }
    
    public void prepareForCopy(CopyableList list, int indexArg, CopyContext cc) {
        setCopyIndex(indexArg, cc);
    }
    
    public int getAnyIndex() {
        return legacyNewIndex >> eFlagsBitSize;
    }
    
    public final boolean isUsedIndexFlag() {
        return legacyNewIndex == eUsedIndexFlag;
    }
    
    public void setUsedIndexFlag() {
        // Only promotes an unused entry; any other state is left as it is.
        if (legacyNewIndex == eUnusedIndexFlag)
            legacyNewIndex = eUsedIndexFlag;
    }
    
    public void setUsed() {
        setUsedIndexFlag();
    }

    public final boolean isUnusedIndexFlag() {
        return legacyNewIndex == eUnusedIndexFlag;        
    }
    
    public void setUnusedIndexFlag() {
        legacyNewIndex = eUnusedIndexFlag;
    }

    public final boolean isUninitializedIndexFlag() {
        return legacyNewIndex == eUninitializedIndexFlag;
    }
    
    public void setUninitializedIndexFlag() {
        legacyNewIndex = eUninitializedIndexFlag;
    }
    
    public boolean isCopyIndex() { return (legacyNewIndex & 3) == 0; }
    
    public int getCopyIndex() { return legacyNewIndex >> eFlagsBitSize; }
    
    public void setCopyIndex(int indexArg, CopyContext cc) {        
        // Example: index 5 stores 20, which isCopyIndex accepts and getCopyIndex reads back as 5;
        // an index must fit in 30 bits.
        legacyNewIndex = eCopyFlag | (indexArg << eFlagsBitSize);
    }
    
    public void setCopyIndex(int indexArg, ValueComparable inFile, CopyContext cc) {
        setCopyIndex(indexArg, cc);
    }
    
    public final void prepareForCopy(CopyableList dst, CopyContext cc) {        
        // Resets to the unused sentinel; the list and context arguments are not read.
        legacyNewIndex = eUnusedIndexFlag;
    }
    
    public boolean isApplicationIndex() { return (legacyNewIndex & 3) == eApplicationFlag; }
    public int getApplicationIndex() { return legacyNewIndex >> eFlagsBitSize; }
    public void setApplicationIndex(int index) { legacyNewIndex = eApplicationFlag | (index << eFlagsBitSize); }
    
    public boolean isLegacyNewIndexCompatible() { return (legacyNewIndex & 3) == eCopyFlag; }
    
    public final boolean isLegacyNewIndexDefined() { return getLegacyNewIndex() >= 0; }

    public int getLegacyNewIndex() {
        return legacyNewIndex >> eFlagsBitSize;
    }

    // Negative indexes get both low flag bits set.
    public void setLegacyNewIndex(int indexArg) {
        // Example: -1 gives -4 | 3, which is the unused sentinel itself; any negative index leaves
        // isLegacyNewIndexDefined false.
        int bitsRemaining = indexArg < 0 ? 3 : eCopyFlag;
        legacyNewIndex = bitsRemaining | (indexArg << eFlagsBitSize);
    }

    static final int eApplicationFlag = 2;
    static final int eCopyFlag = 0;
    
    static final int eUsedIndexFlag = 0xfffffffb;
    static final int eUnusedIndexFlag = 0xffffffff;
    static final int eUninitializedIndexFlag = 0xfffffff7;
    static final int eFlagsBitSize = 2;
}
