package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a data space definition: the names of the transforms applied to a data
 * space, in order.
 */
public class TransformReferences
{
	/**
	 * The header length is written back exactly as it was read.
	 */
	private int headerLength = 8;
	private ArrayList transformRefs = new ArrayList();

	public TransformReferences()
	{
	}

	public TransformReferences(SeekableInput stream) throws IOException
	{
		byte[] buffer = new byte[4];
		this.headerLength = BinaryIo.ReadInt32(stream, buffer);
		int count = BinaryIo.ReadInt32(stream, buffer);
		// A negative count is refused before any name is read.
		if (count < 0)
			throw new IOException("Invalid transform count");
		for (int i = 0; i < count; i++)
			this.transformRefs.add(BinaryIo.ReadUnicodeStringP4(stream));
	}

	/**
	 * Writes the definition to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		BinaryIo.WriteInt32(stream, this.headerLength);
		int size = this.transformRefs.size();
		BinaryIo.WriteInt32(stream, size);
		for (int i = 0; i < size; i++)
			BinaryIo.WriteUnicodeStringP4(stream, (String) this.transformRefs.get(i));
	}

	/**
	 * Returns the names of the transforms, as a live list
	 */
	public ArrayList getTransformRefs()
	{
		// Changes to this list change what Serialize writes. Every element must be a String, or
		// Serialize throws ClassCastException.
		return this.transformRefs;
	}
}
