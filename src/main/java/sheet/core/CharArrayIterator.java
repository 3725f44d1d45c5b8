/*
 * Walks a character range of a shared array as a java.text.CharacterIterator. The begin index is
 * the low bound, m_count is the exclusive end index, and m_maxIndex is one below it. copy takes
 * every position field from another iterator. newInstance builds a fresh iterator over the same
 * array, placed at the begin index.
 */
package sheet.core;

import java.text.CharacterIterator;

public class CharArrayIterator extends CopyableBase implements CharacterIterator, Cloneable
{
	protected CharArrayIterator(char chars[], int begin, int end, int index)
	{
		this.chars = chars;
		m_bottomIndex = begin;
		m_count = end; //count may be zero (empty iterator)
		// For an empty range this falls below the begin index, e.g. begin 0, end 0 gives -1.
		m_maxIndex = end - 1; //top index

		m_currentIndex = index;
	}
	public CharArrayIterator(MutableText text)
	{
		this(text.m_chars, 0, text.m_nLength, 0);
	}

	public void copy(ValueComparable iterator, CopyContext nothing)
	{
		final CharArrayIterator copy = (CharArrayIterator)iterator;
		chars = copy.chars;
		m_bottomIndex = copy.m_bottomIndex;
		m_maxIndex = copy.m_maxIndex;
		m_count = copy.m_count;

		m_currentIndex = copy.m_currentIndex;
	}
	public ResettableCopyable newInstance(CopyContext nothing)
	{
		// The new iterator shares this char array rather than copying it. It takes m_count as its
		// end.
		return
			new CharArrayIterator (this.chars, this.m_bottomIndex, this.m_count, this.m_bottomIndex);
	}
	public char first()
	{
		m_currentIndex = m_bottomIndex;
		return m_currentIndex >= m_count ? CharacterIterator.DONE : chars[m_bottomIndex];
	}
	public char last()
	{
		m_currentIndex = m_count;
		// On an empty range the index is left at the end and DONE is returned. Otherwise it steps
		// back to end-1, e.g. begin 0, end 3 gives index 2.
		return m_bottomIndex >= m_count ? CharacterIterator.DONE : chars[--m_currentIndex];
	}
	public char current()
	{
		return m_currentIndex >= m_count ? CharacterIterator.DONE : chars[m_currentIndex];
	}
	public char next()
	{
		// With begin 0 and end 3 at index 2, 2 < 2 fails, so the index stays at 2 and DONE comes
		// back. On an empty range max(-1, 0) puts it at 0.
		if (m_currentIndex < m_maxIndex)
			return chars[++m_currentIndex];
		// the index stays on the top index when the end is reached
		m_currentIndex = Math.max(m_maxIndex, m_bottomIndex);
		return CharacterIterator.DONE;
	}
	public char previous()
	{
		return m_currentIndex <= m_bottomIndex ? CharacterIterator.DONE : chars[--m_currentIndex];
	}
	public char setIndex(int index)
	{
		// The end index itself is accepted and reads as DONE.
		if (index < m_bottomIndex || index > m_count)
			throw new IllegalArgumentException();

		m_currentIndex = index;
		return m_currentIndex >= m_count ?
			CharacterIterator.DONE : chars[m_currentIndex];
	}
	public int getBeginIndex()
	{ return m_bottomIndex; }
	public int getEndIndex()
	{ return m_count; }
	public int getIndex()
	{ return m_currentIndex; }

	char chars[];
	int m_bottomIndex;
	int m_maxIndex;
	int m_count;
	int m_currentIndex;
}
