package app.sheet;

import java.util.Arrays;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Texts kept per row or per column index; an index without a text reads as null.
 */
public class TextList extends CopyableBase {

	private String[] texts = new String[0];

	public TextList() {
	}

	/** The text at the index, or null. */
	public String get(int index) {
		// Negative or out-of-range indexes read as null and never throw.
		return index >= 0 && index < texts.length ? texts[index] : null;
	}

	/** Sets the text at the index; null clears it. */
	public void set(int index, String text) {
		// Clearing past the end does not grow the array. A negative index throws
		// ArrayIndexOutOfBoundsException.
		if (index >= texts.length) {
			if (text == null)
				return;
			// Growth at least doubles. Length 4 with index 5 gives max(6, 8) = 8 slots.
			texts = Arrays.copyOf(texts, Math.max(index + 1, texts.length * 2));
		}
		texts[index] = text;
	}

	/** Drops the empty entries at the end. */
	@Override
	public void shrink() {
		int n = texts.length;
		while (n > 0 && texts[n - 1] == null)
			n--;
		if (n < texts.length)
			texts = Arrays.copyOf(texts, n);
	}

	@Override
	public void clear() {
		texts = new String[0];
	}

	/**
	 * Moves count entries from index from to index to, as when rows or columns are shifted; the
	 * entries left behind outside the target are cleared.
	 */
	public void move(int from, int to, int count) {
		if (count <= 0 || from == to)
			return;
		// only the entries stored among those moved are carried; the others are empty
		int stored = Math.max(0, Math.min(count, texts.length - from));
		String[] moved = new String[stored];
		// All sources are read and cleared before any target is set, so overlapping ranges lose
		// nothing.
		for (int i = 0; i < stored; i++) {
			moved[i] = get(from + i);
			set(from + i, null);
		}
		for (int i = 0; i < stored; i++)
			set(to + i, moved[i]);
		// The long cast keeps to + count from overflowing. Entries past the length are already
		// null.
		for (int i = to + stored; i < Math.min((long) to + count, texts.length); i++)
			set(i, null);
	}

	/**
	 * Fills the entries first to last with the source's entries from srcFirst on, repeating the
	 * srcCount source entries as often as the target needs.
	 */
	public void copyFrom(int first, int last, TextList source, int srcFirst, int srcCount) {
		if (srcCount <= 0)
			return;
		// The source block is copied first, so copying within the same list reads the original
		// values.
		String[] block = new String[srcCount];
		for (int i = 0; i < srcCount; i++)
			block[i] = source.get(srcFirst + i);
		for (int i = first; i <= last; i++)
			set(i, block[(i - first) % srcCount]);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new TextList();
	}

	@Override
	public void copy(ValueComparable src, CopyContext context) {
		TextList other = (TextList) src;
		// The copy gets its own array, so later sets on either list do not affect the other.
		texts = other.texts.clone();
	}
}
