/*
 * Collects record bytes in a little-endian heap buffer whose limit marks the end of the written
 * data and starts at zero. Each put first checks that its bytes fit before the limit and, if they
 * do not, moves the limit on. Moving the limit doubles the storage until it is large enough,
 * keeping the position and the limit. Positioning past the limit, skipping and absolute int writes
 * extend the data the same way.
 */
package app.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A growing little-endian byte buffer for writing records. The limit marks the end of the data
 * written so far: writing past it moves the limit on, and the storage grows as needed.
 */
public class RecordOutputStream
{
	private ByteBuffer buffer;
	private int markPosition = -1;

	protected RecordOutputStream(int capacity)
	{
		// Gives at least 16 bytes, so the doubling in ensureCapacity always starts from a nonzero
		// capacity.
		buffer = ByteBuffer.allocate(Math.max(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN);
		// Nothing is written yet, so the data ends at zero.
		buffer.limit(0);
	}

	public static RecordOutputStream allocate(int capacity)
	{
		return new RecordOutputStream(capacity);
	}

	/**
	 * The data written, from the current position to the limit.
	 */
	public ByteBuffer getByteBuffer()
	{
		return buffer;
	}

	public int position()
	{
		return buffer.position();
	}

	public RecordOutputStream position(int newPosition)
	{
		if (newPosition > buffer.limit())
			limit(newPosition);
		buffer.position(newPosition);
		return this;
	}

	public int limit()
	{
		return buffer.limit();
	}

	public RecordOutputStream limit(int newLimit)
	{
		ensureCapacity(newLimit);
		buffer.limit(newLimit);
		return this;
	}

	public RecordOutputStream mark()
	{
		markPosition = buffer.position();
		return this;
	}

	public RecordOutputStream reset()
	{
		// The mark is kept in a field rather than in the buffer, so it survives the buffer being
		// replaced when the storage grows.
		if (markPosition < 0)
			throw new java.nio.InvalidMarkException();
		buffer.position(markPosition);
		return this;
	}

	public RecordOutputStream skip(int count)
	{
		return position(buffer.position() + count);
	}

	public RecordOutputStream put(byte b)
	{
		room(1);
		buffer.put(b);
		return this;
	}

	public RecordOutputStream put(byte[] bytes)
	{
		return put(bytes, 0, bytes.length);
	}

	public RecordOutputStream put(byte[] bytes, int offset, int length)
	{
		room(length);
		buffer.put(bytes, offset, length);
		return this;
	}

	public RecordOutputStream put(ByteBuffer source)
	{
		room(source.remaining());
		buffer.put(source);
		return this;
	}

	public RecordOutputStream putChar(char c)
	{
		room(2);
		buffer.putChar(c);
		return this;
	}

	public RecordOutputStream putShort(short s)
	{
		room(2);
		buffer.putShort(s);
		return this;
	}

	public RecordOutputStream putInt(int i)
	{
		room(4);
		buffer.putInt(i);
		return this;
	}

	/**
	 * Writes at an absolute index, leaving the position where it is.
	 */
	public RecordOutputStream putInt(int index, int i)
	{
		// For example, index 10 with a limit of 12 moves the limit to 14.
		if (index + 4 > buffer.limit())
			limit(index + 4);
		buffer.putInt(index, i);
		return this;
	}

	private void room(int count)
	{
		int end = buffer.position() + count;
		if (end > buffer.limit())
			limit(end);
	}

	private void ensureCapacity(int size)
	{
		if (size <= buffer.capacity())
			return;
		int capacity = buffer.capacity();
		// For example, a capacity of 16 and a size of 40 double to 32 and then to 64.
		while (capacity < size)
			capacity *= 2;
		ByteBuffer bigger = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
		int position = buffer.position();
		int limit = buffer.limit();
		// Copying from index zero keeps the bytes before the position; the old position and limit
		// are then set on the bigger buffer.
		buffer.position(0);
		bigger.put(buffer);
		bigger.limit(limit);
		bigger.position(position);
		buffer = bigger;
	}
}
