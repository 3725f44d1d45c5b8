package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;

/**
 * This class represents the encryption transform information that follows a transform
 * declaration: the cipher name, block size and cipher mode.
 */
public class TransformName
{
	private String name = "";
	private int blockSize = 0;
	private int cipherMode = 0;
	/**
	 * The fields are written in declaration order. A new instance writes an empty name, a block
	 * size of 0, a mode of 0 and reserved 4.
	 */
	private int reserved = 4;

	public TransformName()
	{
	}

	/**
	 * Reads the fields in the order Serialize writes them.
	 */
	public TransformName(SeekableInput stream) throws IOException
	{
		byte[] buffer = new byte[4];
		this.name = BinaryIo.ReadUnicodeStringP4(stream);
		this.blockSize = BinaryIo.ReadInt32(stream, buffer);
		this.cipherMode = BinaryIo.ReadInt32(stream, buffer);
		this.reserved = BinaryIo.ReadInt32(stream, buffer);
	}

	/**
	 * Writes the transform information to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		BinaryIo.WriteUnicodeStringP4(stream, this.name);
		BinaryIo.WriteInt32(stream, this.blockSize);
		BinaryIo.WriteInt32(stream, this.cipherMode);
		BinaryIo.WriteInt32(stream, this.reserved);
	}

	public void setName(String value)
	{
		this.name = value;
	}
}
