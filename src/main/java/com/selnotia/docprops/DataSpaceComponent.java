package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;

/**
 * This class represents a data space component.
 */
public class DataSpaceComponent
{
	private int index;
	private String name;

	/**
	 * Reads an Int32 index and then a padded Unicode name, in the same order Serialize writes
	 * them.
	 */
	public DataSpaceComponent(SeekableInput stream) throws IOException
	{
		this.index = BinaryIo.ReadInt32(stream, new byte[4]);
		this.name = BinaryIo.ReadUnicodeStringP4(stream);
	}

	public DataSpaceComponent(int index, String name)
	{
		this.index = index;
		this.name = name;
	}

	/**
	 * Writes the data space component to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		BinaryIo.WriteInt32(stream, this.index);
		BinaryIo.WriteUnicodeStringP4(stream, this.name);
	}
}
