/*
 * Presents a sector chain of the owning document as a byte stream of a given size, caching one
 * sector in buffer. Readers call loadAt to bring in the sector holding an offset and get the
 * offset within buffer; writers may use prepareAt instead and then markDirty. A dirty sector is
 * written back before another is cached, or by flushIfDirty. seekAndLoad resizes the stream by
 * extending or cutting the chain through the owner.
 */
package ole.compound;

import sheet.core.CopyableBase;
import sheet.core.ArrayUtil;

import java.io.IOException;

final class DocumentStream extends CopyableBase
{
	byte[] buffer;
	/**
	 * Byte range of the cached sector within the stream; both are -1 when nothing is cached.
	 */
	long bufferStart, bufferEnd;
	int bufferSector;
	boolean dirty = false;
	long size;
	int[] sectorChain;
	CompoundDocument owner;
	boolean readable, writable;

	private DocumentStream(CompoundDocument owner)
	{
		this.owner = owner;
		readable = owner.readable;
		writable = owner.writable;
	}

	DocumentStream(CompoundDocument owner, int startSector, long size) throws IOException
	{
		this(owner);
		this.size = size;
		sectorChain = owner.loadChain(startSector, owner.sectorCount(size));
		buffer = new byte[owner.getSectorSize()];
		bufferStart = -1;
		bufferEnd = -1;
		bufferSector = -1;
	}

	DocumentStream(CompoundDocument owner, long size) throws IOException
	{
		this(owner, size, null);
	}

	DocumentStream(CompoundDocument owner, long size, byte[] initData) throws IOException
	{
		this(owner);
		if (!writable)
			throwAccessDenied();
		this.size = size;
		// A zero-size stream still gets one sector.
		sectorChain = owner.createChain(size != 0 ? owner.sectorCount(size) : 1, initData);
		buffer = new byte[owner.getSectorSize()];
		bufferStart = -1;
		bufferEnd = -1;
		bufferSector = -1;
	}
	
	private void throwAccessDenied() throws IOException
	{
		throw new IOException("Access denied");
	}

	private void throwSeekPastEnd() throws IOException
	{
		throw new IOException("Seek past end");
	}

	/**
	 * Example: with 512-byte sectors, start 700 loads sector 1 and returns 188. A start equal to
	 * size is allowed.
	 */
	int loadAt(long start) throws IOException
	{
		if (bufferStart > start || bufferEnd <= start)
		{
			if (start > size)
				throwSeekPastEnd();
			if (dirty)
				writeBuffer();
			bufferSector = (int)(start/buffer.length);
			owner.readSector(sectorChain[bufferSector], buffer);
			bufferStart = bufferSector*(long)buffer.length;
			bufferEnd = bufferStart+buffer.length;
		}
		return (int)(start-bufferStart);
	}

	/**
	 * Same as loadAt, but zeroes the buffer instead of reading, for a sector about to be written
	 * in full.
	 */
	int prepareAt(long start) throws IOException
	{
		if (bufferStart > start || bufferEnd <= start)
		{
			if (start > size)
				throwSeekPastEnd();
			if (dirty)
				writeBuffer();
			bufferSector = (int)(start/buffer.length);
			ArrayUtil.fill(buffer, (byte)0);
			bufferStart = bufferSector*(long)buffer.length;
			bufferEnd = bufferStart+buffer.length;
		}
		return (int)(start-bufferStart);
	}

	/**
	 * Moves on to the sector after the cached one, returning offset 0.
	 */
	int readEnd() throws IOException
	{
		return loadAt(bufferEnd);
	}

	int prepareEnd() throws IOException
	{
		return prepareAt(bufferEnd);
	}

	void flushIfDirty() throws IOException
	{
		if (dirty && bufferSector >= 0)
			writeBuffer();
	}
	
	void writeBuffer() throws IOException
	{
		if (!writable)
			throwAccessDenied();
		owner.writeSector(sectorChain[bufferSector], buffer);
		dirty = false;
	}

	int seekTo(long start) throws IOException
	{
		return seekAndLoad(start, null);
	}

	// resizes the stream; returns the old end's offset in the reloaded sector, or -1
	int seekAndLoad(long start, byte[] initData) throws IOException
	{
		int newSecCount = 1;
		boolean read = false;
		if (!writable)
			throwAccessDenied();
		sectorChain = owner.extendChain(sectorChain, start != 0 ? owner.sectorCount(start) : 1, initData);
		if (start > size)
		{
			// Growing caches the sector holding the old end. Example: size 700 with 512-byte
			// sectors gives sector 1 at offset 188, read from disk; size 512 gives offset 0 and a
			// zeroed buffer.
			newSecCount = owner.sectorCount(size+1)-1;
			if (bufferSector != newSecCount)
			{
				if (dirty && bufferSector >= 0) 
					writeBuffer();
				bufferSector = newSecCount;
				bufferStart = bufferSector*(long)buffer.length;
				bufferEnd = bufferStart+buffer.length;
				dirty = false;
				newSecCount = (int)(size-bufferStart);
				if (newSecCount == 0)
					ArrayUtil.fill(buffer, (byte)0);
				else
					owner.readSector(sectorChain[bufferSector], buffer);
				read = true;
			}
		}
		else
		{
			// Shrinking or keeping the size writes back and drops the cached sector, since it may
			// lie past the new end.
			if (dirty && bufferSector >= 0)
				writeBuffer();
			bufferEnd = -1;
			bufferStart = -1;
			bufferSector = -1;
			dirty = false;	
		}
		size = start;
		return read ? newSecCount : -1;
	}

	void markDirty() throws IOException
	{
		if (!writable)
			throwAccessDenied();
		dirty = true;
	}
}
