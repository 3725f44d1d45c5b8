/*
 * Tracks, in one long, how an object takes part in a copy through a CopyContext. A clear top bit
 * means a direct index holding a handle from CopyContext.addDstCopy. Otherwise the high 32 bits
 * tag a copy, application or legacy index, or one of three flag states, and the low 32 bits carry
 * the index. The copy constructor, newInstance and copy register the destination object either
 * under that handle or in the copyList's destination list, and getDstCopy reads it back the same
 * way; undo contexts skip all of this.
 */
package sheet.core;

public class IndexedCopy extends IndexBase implements CopyableElement {

	private static final long MSB = 0x8000000000000000L;
	private static final long HIGH_MASK = 0xFFFFFFFF00000000L;
	private static final long DIRECT_INDEX = 0L;
	private static final long COPY_INDEX = 0xE000000100000000L;
	private static final long APPLICATION_INDEX = 0xC000000600000000L;
	private static final long LEGACY_NEW_INDEX = 0xE000000000000000L;
	// Bits shared by legacy new indexes and application indexes
	private static final long LEGACY_INDEX_MASK = 0xC000000000000000L;
	private static final long UNUSED_INDEX = 0x8000000300000000L;
	private static final long USED_INDEX = 0x8000000400000000L;
	// Uninitialized index flag
	private static final long FREE_INDEX = 0x8000000500000000L;
	private long indexState = FREE_INDEX;
	private CopyableList copyList;

	public IndexedCopy() {
		super();
	}

	protected IndexedCopy(IndexedCopy src, CopyContext cci) {
		super(src, cci);
		// Registers the new object as src's destination: by src's handle when src is a direct
		// index, or in the matching slot of src's copyList destination when src is a copy index.
		if (cci != null && !cci.isUndo()) {
			if (src.isDirectIndex()) {
				src.setDstCopy(this, cci);
			} else if (src.isCopyIndex()) {
				((CopyableList) src.copyList.getDstCopy(cci)).setObject(src.getCopyIndex(), this);
			}
		}
	}

	// A direct index holds a copy handle of the CopyContext
	private boolean isDirectIndex() {
		return (indexState & MSB) == DIRECT_INDEX;
	}

	public DstCopyable2 getDstCopy(CopyContext cci) {
		DstCopyable2 dstCopy = this;
		if (cci != null && !cci.isUndo()) {
			// A copyList that already has a destination takes precedence over this object's own
			// handle. With no context, an undo context or no registration, the object is its own
			// destination.
			if (copyList != null && copyList.hasDstCopy(cci)) {
				dstCopy = (DstCopyable2) ((CopyableList) copyList.getDstCopy(cci)).getCopy(copyList, this, cci);
			} else if (isDirectIndex()) {
				dstCopy = cci.getDstCopy(indexState, this);
			}
		}
		return dstCopy;
	}

	public void setDstCopy(DstCopyable2 dstCopy, CopyContext cci) {
		// Registration happens once per context: if indexState already holds a handle valid in
		// cci, or the destination is this object itself, nothing changes.
		if (cci != null && !cci.isUndo() && this != dstCopy && !cci.isValidCopyHandle(indexState)) {
			indexState = cci.addDstCopy(this, dstCopy);
		}
	}

	protected void onDstCopySet(DstCopyable2 dstCopy, CopyContext cci) {
	}

	public final ResettableCopyable newInstance(CopyContext cci) {
		boolean isDirtyCopy = cci != null &&
			(copyList == null || !copyList.hasDstCopy(cci));
		if (isDirtyCopy && !cci.isUndo()) {
			// Start as a direct index so the new copy can be registered below
			indexState = DIRECT_INDEX;
		}
		ResettableCopyable dstCopy = sharedNewInstance(cci);
		if (cci != null && !cci.isUndo()) {
			// A copy without a copyList destination registers through the handle; otherwise the
			// new object fills this object's slot in the destination list.
			if (isDirtyCopy) {
				setDstCopy((DstCopyable2) dstCopy, cci);
			} else if (isCopyIndex()) {
				((CopyableList) copyList.getDstCopy(cci)).setObject(getCopyIndex(), dstCopy);
			}
		}
		return dstCopy;
	}

	protected ResettableCopyable sharedNewInstance(CopyContext cci) {
		return super.newInstance(cci);
	}

	public final void copy(ValueComparable source, CopyContext cci) {
		IndexedCopy src = (IndexedCopy) source;
		if (cci != null && !cci.isUndo()) {
			if (src.copyList != null && src.copyList.hasDstCopy(cci)) {
				// No set, but a copyList does the dstCopy maintenance
			} else {
				src.setDstCopy(this, cci);
			}
		}
		sharedCopy(source, cci);
	}

	protected void sharedCopy(ValueComparable source, CopyContext cci) {
		super.copy(source, cci);
	}

	public final void dispose() {
		// When this object belongs to a copyList, the base disposal runs only if onDetached
		// returns true.
		if (copyList == null ||
			copyList.onDetached(this)) {
			disposeBase();
		}
	}

	protected void disposeBase() {
		super.dispose();
	}

	public boolean hasDstCopy(CopyContext cci) {
		if (cci != null && isDirectIndex()) {
			return cci.isValidCopyHandle(indexState);
		}
		return copyList != null && copyList.hasDstCopy(cci);
	}

	public int getAnyIndex() {
		return (int) indexState;
	}

	public final boolean isUsedIndexFlag() {
		return indexState == USED_INDEX;
	}

	public void setUsedIndexFlag() {
		// Nothing is changed unless the index is the unused flag
		if (indexState == UNUSED_INDEX) {
			indexState = USED_INDEX;
		}
	}

	/** Marks the object as used by the copy under way, as setUsedIndexFlag does. */
	public void setUsed() {
		setUsedIndexFlag();
	}

	public final boolean isUnusedIndexFlag() {
		return indexState == UNUSED_INDEX;
	}

	public void setUnusedIndexFlag() {
		indexState = UNUSED_INDEX;
	}

	public final boolean isUninitializedIndexFlag() {
		return indexState == FREE_INDEX;
	}

	public void setUninitializedIndexFlag() {
		indexState = FREE_INDEX;
	}

	public boolean isCopyIndex() {
		return (indexState & HIGH_MASK) == COPY_INDEX;
	}

	public int getCopyIndex() {
		return (int) indexState;
	}

	public void setCopyIndex(int index, CopyContext cci) {
		// Zero-extends the index into the low word: index -1 becomes 0x00000000FFFFFFFF, giving
		// 0xE0000001FFFFFFFF, and getCopyIndex casts it back to -1.
		indexState = COPY_INDEX | (((long) index << 32) >>> 32);
	}

	public void setCopyIndex(int index, ValueComparable source, CopyContext cci) {
		setCopyIndex(index, cci);
		onDstCopySet((DstCopyable2) source, cci);
	}

	private void copy(CopyableList copyList, long indexState, CopyContext cci) {
		this.indexState = indexState;
		this.copyList = copyList;
	}

	public final void prepareForCopy(CopyableList copyList, CopyContext cci) {
		copy(copyList, UNUSED_INDEX, cci);
	}

	public final void prepareForCopy(CopyableList copyList, int index, CopyContext cci) {
		copy(copyList, COPY_INDEX | (((long) index << 32) >>> 32), cci);
	}

	public boolean isApplicationIndex() {
		return (indexState & HIGH_MASK) == APPLICATION_INDEX;
	}

	public int getApplicationIndex() {
		return (int) indexState;
	}

	public void setApplicationIndex(int index) {
		indexState = APPLICATION_INDEX | (((long) index << 32) >>> 32);
	}

	public boolean isLegacyNewIndexCompatible() {
		// Having the top two bits set matches copy, application and legacy new indexes alike; the
		// three flag values are accepted explicitly.
		return (indexState & LEGACY_INDEX_MASK) == LEGACY_INDEX_MASK ||
			indexState == USED_INDEX ||
			indexState == UNUSED_INDEX ||
			indexState == FREE_INDEX;
	}

	public final boolean isLegacyNewIndexDefined() {
		// Having the three top bits set matches legacy new indexes and also copy indexes, but not
		// application indexes.
		return (indexState & LEGACY_NEW_INDEX) == LEGACY_NEW_INDEX;
	}

	public int getLegacyNewIndex() {
		if (isDirectIndex()) {
			return -3;
		} else if (indexState == UNUSED_INDEX) {
			return -1;
		} else if (indexState == USED_INDEX) {
			return -2;
		} else if ((indexState & LEGACY_INDEX_MASK) == LEGACY_INDEX_MASK) {
			return (int) indexState;
		} else {
			return -3;
		}
	}

	public void setLegacyNewIndex(int index) {
		if (index >= 0) {
			indexState = LEGACY_NEW_INDEX | (((long) index << 32) >>> 32);
		} else {
			switch (index) {
				case -3:
					indexState = FREE_INDEX;
					break;
				case -2:
					indexState = USED_INDEX;
					break;
				case -1:
					indexState = UNUSED_INDEX;
					break;
				default:
					// Other negative values are packed like non-negative ones, e.g. -5 becomes
					// 0xE0000000FFFFFFFB, and getLegacyNewIndex returns -5 again.
					indexState = LEGACY_NEW_INDEX | (((long) index << 32) >>> 32);
			}
		}
	}
}
