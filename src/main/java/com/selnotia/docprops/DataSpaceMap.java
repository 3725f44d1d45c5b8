/*
 * Reads and writes a list of DataSpaceEntry records behind a header holding its size and the entry
 * count, delegating each entry to DataSpaceEntry in list order.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a data space map
 */
public class DataSpaceMap
{
	/**
	 * New maps use 8; a parsed map keeps the size read from the stream and writes it back
	 * unchanged.
	 */
	private int headerSize = 8;
	private ArrayList entries = new ArrayList();
	private static int defaultHeaderSize = 8;

	public DataSpaceMap()
	{
	}

	public DataSpaceMap(SeekableInput stream) throws IOException
	{
		int i;
		byte[] buffer = new byte[4];
		this.headerSize = BinaryIo.ReadInt32(stream, buffer);
		int num3 = BinaryIo.ReadInt32(stream, buffer);
		if (this.entries.size() < num3)
		{
		}
		// Extra header bytes beyond the default 8 are skipped so entries start at the right place;
		// with headerSize 12 the stream moves 4 bytes ahead.
		if (this.headerSize != defaultHeaderSize)
		{
			stream.seek(stream.getPosition() + this.headerSize - defaultHeaderSize);
		}
		for (i = 0; i < num3; i++)
		{
			DataSpaceEntry entry = new DataSpaceEntry(stream);
			this.entries.add(entry);
		}
	}

	/**
	 * Writes the data space map to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		BinaryIo.WriteInt32(stream, this.headerSize);
		int size = this.entries.size();
		BinaryIo.WriteInt32(stream, size);
		for (int i = 0; i < size; i++)
		{
			((DataSpaceEntry) (this.entries.get(i))).Serialize(stream);
		}
	}

	/**
	 * Returns data space entries
	 */
	public ArrayList getMapEntries()
	{
		return this.entries;
	}
}
