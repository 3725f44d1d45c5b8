/*
 * Holds one data-space entry: an ordered list of DataSpaceComponent records and a name, read or
 * written as one record whose leading int is its own length.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a data space entry.
 */
public class DataSpaceEntry
{
	private String name;
	/**
	 * Serialize casts each element to DataSpaceComponent, so only that type may be added here.
	 */
	private ArrayList components = new ArrayList();

	public DataSpaceEntry()
	{
	}

	public DataSpaceEntry(SeekableInput stream) throws IOException
	{
		byte[] buffer = new byte[4];
		// The record length is read and discarded; the component count drives parsing and the name
		// follows the components.
		BinaryIo.ReadInt32(stream, buffer);
		int num2 = BinaryIo.ReadInt32(stream, buffer);
		for (int i = 0; i < num2; i++)
		{
			DataSpaceComponent component = new DataSpaceComponent(stream);
			this.components.add(component);
		}
		this.name = BinaryIo.ReadUnicodeStringP4(stream);
	}

	/**
	 * Serializes the entry to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		// Writes a zero placeholder, then backfills it with the bytes written from this position,
		// including the 4-byte field itself, and returns to the record end so the next entry
		// follows.
		long position = stream.getPosition();
		BinaryIo.WriteInt32(stream, 0);
		int size = this.components.size();
		BinaryIo.WriteInt32(stream, size);
		for (int i = 0; i < size; i++)
		{
			((DataSpaceComponent) (this.components.get(i))).Serialize(stream);
		}
		BinaryIo.WriteUnicodeStringP4(stream, this.name);
		long num3 = stream.getPosition();
		stream.seek(position);
		BinaryIo.WriteInt32(stream, (int) (num3 - position));
		stream.seek(num3);
	}

	/**
	 * Returns data space components
	 */
	public ArrayList getComponents()
	{
		return this.components;
	}

	/**
	 * Returns the name of this entry
	 */
	public String getDataSpaceName()
	{
		return this.name;
	}

	/**
	 * Sets the name of this entry
	 */
	public void setDataSpaceName(String value)
	{
		this.name = value;
	}
}
