/*
 * Buffers the bytes of one stream entry in memory and reads and writes them at a current position.
 * The buffer is written back through the directory tree on flush, on the last release, and when
 * the tree commits its open streams before the document is written. Each stream holds a reference
 * to its storage, which holds one to the document.
 */
package ole.compound;

import data.streams.RandomAccessStream;

import java.io.IOException;

/**
 * A stream of a compound document, held in memory while open. Writes go to the document when the
 * stream is flushed or released for the last time, and when the document is written.
 */
final class StorageStream implements RandomAccessStream
{
	private final CompoundStorage storage;
	private final DirectoryEntry entry;
	private final boolean writable;
	private byte[] data;
	/**
	 * Bytes in use; data may be longer, since it grows in steps.
	 */
	private int size;
	private int position;
	private boolean dirty;
	private int refCount = 1;

	StorageStream(CompoundStorage storage, DirectoryEntry entry, boolean writable, boolean load) throws IOException
	{
		this.storage = storage;
		this.entry = entry;
		this.writable = writable;
		data = load ? storage.tree.readData(entry) : new byte[0];
		size = data.length;
		// A created stream starts dirty, so its empty data is written even when nothing is written
		// to it, replacing any chain the entry had.
		dirty = !load;
		storage.addRef();
		storage.tree.addOpenStream(this);
	}

	public int addRef()
	{
		return ++refCount;
	}

	public int release() throws IOException
	{
		if (--refCount == 0)
		{
			// The commit comes before the storage is released, since that release can be the last
			// one and write the document.
			commit();
			storage.tree.removeOpenStream(this);
			storage.release();
		}
		return refCount;
	}

	void commit() throws IOException
	{
		if (dirty)
		{
			storage.tree.writeData(entry, data, size);
			dirty = false;
		}
	}

	public int read() throws IOException
	{
		// The mask gives 0 to 255, leaving -1 only for the end.
		return position < size ? data[position++] & 0xff : -1;
	}

	public int read(byte[] buf, int offset, int length) throws IOException
	{
		// A zero length returns 0 even at the end, so -1 comes only when bytes were asked for.
		if (length == 0)
			return 0;
		if (position >= size)
			return -1;
		int n = Math.min(length, size - position);
		System.arraycopy(data, position, buf, offset, n);
		position += n;
		return n;
	}

	public void write(byte[] buf, int offset, int length) throws IOException
	{
		if (!writable)
			throw new IOException("Access denied");
		int end = position + length;
		if (end > data.length)
		{
			// Grows at least to double plus 512: an empty buffer written with 10 bytes gets 512, a
			// 1000-byte one gets 2512 unless the write needs more.
			byte[] grown = new byte[Math.max(end, data.length*2 + 512)];
			// Only the bytes in use are copied; the rest of the new buffer is zero.
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}
		System.arraycopy(buf, offset, data, position, length);
		position = end;
		if (end > size)
			size = end;
		dirty = true;
	}

	/** Positions anywhere; a position past the end extends the stream with zeros on write. */
	public void seek(long newPosition) throws IOException
	{
		// The buffer is an int-indexed array, so positions beyond int range are refused.
		if (newPosition < 0 || newPosition > Integer.MAX_VALUE)
			throw new IOException("Seek out of range");
		if (newPosition > size && !writable)
			throw new IOException("Seek past end");
		if (newPosition > size)
		{
			write(new byte[(int)newPosition - size], 0, (int)newPosition - size);
		}
		position = (int)newPosition;
	}

	public long getPosition()
	{
		return position;
	}

	public long length()
	{
		return size;
	}

	public void flush() throws IOException
	{
		commit();
	}

	public boolean isSeekable()
	{
		return true;
	}
}
