/*
 * Wraps a text value as a pivot cache item and supplies a hash map keyed by text. Items order
 * among themselves by comparing their MutableText buffers, and against other item kinds by type
 * alone: after NumberItem and before everything else. The nested Hashtable wraps every lookup key
 * in a HashKey whose equality and hash both come from one StringComparator, so keys that the
 * comparator treats as equal share one entry.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.StringComparator;
import sheet.core.ValueComparable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CharBufferCompareValue extends CacheItem {
	private final MutableText compare;

	/** 
	 * True if this item is calculated.	 
	 */
	private boolean calculated;

	/**
	 * Keeps a new MutableText built from the argument, not the caller's reference, and starts the
	 * item as not calculated.
	 */
	CharBufferCompareValue(MutableText compare) {
		this.compare = new MutableText(compare);
		this.calculated = false;
	}

	CharBufferCompareValue(CharBufferCompareValue src, CopyContext copy) {
		super(src, copy);
		this.compare = new MutableText(src.compare);
	}

	public ResettableCopyable sharedNewInstance(CopyContext copy) {
		return new CharBufferCompareValue(this, copy);
	}

	public void sharedCopy(ValueComparable _src, CopyContext copy) {
		CharBufferCompareValue src = (CharBufferCompareValue) _src;
		// calculated is taken from the source before the base class copies its own state.
		calculated = src.calculated;
		super.sharedCopy(_src, copy);
	}

	protected Object getKey() {
		return compare;
	}

	public int compare(ValueComparable _ref) {
		if (_ref instanceof CharBufferCompareValue) {
			CharBufferCompareValue ref = (CharBufferCompareValue) _ref;
			return compare.compare(ref.compare); 
		} else {
			// For mixed kinds, a text item sorts after a NumberItem (returns 1) and before any
			// other kind (returns -1).
			return (_ref instanceof NumberItem) ? 1 : -1;
		}
	}

	protected MutableText getValueAsCharBuffer(SharedContext sheet) {
		return compare;
	}

	protected MutableText getComparator() {
		return compare;
	}

	protected void getValueInValue(CellValue result) {
		result.setCharBuffer(compare);
	}

	protected int getSortingPriority() {
		return 2;
	}

	protected int compare(SharedContext sheet, CacheItem _ref,
			boolean textExact, boolean insensitive) {
		// The cast assumes both items are text, so any other CacheItem throws ClassCastException;
		// case handling follows the insensitive flag.
		CharBufferCompareValue ref = (CharBufferCompareValue) _ref;
		return this.compare.compare(sheet, ref.compare, insensitive);
	}

	public boolean isCalculated() {
		return calculated;
	}

	protected void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}

	private static class HashKey {
		private final MutableText buffer;

		private final int hash;

		private final StringComparator compare;

		public boolean equals(Object _key) {
			// Equality is decided by the shared comparator over each buffer's characters and
			// length; passing anything other than a HashKey throws ClassCastException.
			HashKey key = (HashKey) _key;
			return compare.compare(buffer.m_chars, buffer.m_nLength,
					key.buffer.m_chars, key.buffer.m_nLength, true) == 0;
		}

		public int hashCode() {
			return hash;
		}

		protected HashKey(MutableText buffer, StringComparator compare) {
			this.buffer = new MutableText(buffer);
			this.compare = compare;
			// The hash is computed once from the comparator, so lookups work only if its hashCode
			// gives equal values for text its compare treats as equal.
			this.hash = compare.hashCode(this.buffer.m_chars,
					this.buffer.m_nLength);
		}
	}

	/**
	 * Specialized Hashtable, which uses character buffer keys of type
	 * MutableText, compared with the given StringComparator.
	 */
	public static class Hashtable implements Map {
		private final java.util.Hashtable table;

		private final StringComparator comparator;

		/**
		 * Every key passed to get, put, remove or containsKey must be a MutableText, and it is
		 * wrapped in a fresh HashKey on each call.
		 */
		private final Object toKey(Object ref) {
			return new HashKey((MutableText) ref, comparator);
		}

		public void clear() {
			table.clear();
		}

		public boolean containsKey(Object key) {
			return table.containsKey(toKey(key));
		}

		public boolean containsValue(Object value) {
			return table.containsValue(value);
		}

		public Set entrySet() {
			return table.entrySet();
		}

		public Object get(Object key) {
			return table.get(toKey(key));
		}

		public boolean isEmpty() {
			return table.isEmpty();
		}

		public Set keySet() {
			// Returns the backing table's keys, which are HashKey wrappers rather than the
			// MutableText objects given to put.
			return table.keySet();
		}

		public Object put(Object key, Object value) {
			return table.put(toKey(key), value);
		}

		public void putAll(Map t) {
			table.putAll(t);
		}

		public Object remove(Object key) {
			return table.remove(toKey(key));
		}

		public int size() {
			return table.size();
		}

		public Collection values() {
			return table.values();
		}

		Hashtable(StringComparator comparator, int initialCapacity) {
			this.comparator = comparator;
			this.table = new java.util.Hashtable(initialCapacity);
		}
	}
}
