package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;

/**
 * This class represents configuration information in a transform declaration
 */
public class TransformInfo
{
	private int readerVersion = 1;
	private String transformId;
	private String transformName;
	private int transformType = 1;
	private int updaterVersion = 1;
	private int writerVersion = 1;

	public TransformInfo()
	{
	}

	public TransformInfo(SeekableInput stream) throws IOException
	{
		byte[] buffer = new byte[4];
		// The leading Int32 is the length written by Serialize. It is discarded here.
		BinaryIo.ReadInt32(stream, buffer);
		this.transformType = BinaryIo.ReadInt32(stream, buffer);
		this.transformId = BinaryIo.ReadUnicodeStringP4(stream);
		this.transformName = BinaryIo.ReadUnicodeStringP4(stream);
		this.readerVersion = BinaryIo.ReadInt32(stream, buffer);
		this.updaterVersion = BinaryIo.ReadInt32(stream, buffer);
		this.writerVersion = BinaryIo.ReadInt32(stream, buffer);
	}

	/**
	 * Writes the transform info to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		// The length covers only the length field, the type and the id, not the name or the
		// versions. An id of "ab" gives 4 + 4 + (4 + 4) = 16.
		long position = stream.getPosition();
		BinaryIo.WriteInt32(stream, 0);
		BinaryIo.WriteInt32(stream, this.transformType);
		BinaryIo.WriteUnicodeStringP4(stream, this.transformId);
		long num2 = stream.getPosition();
		int value = (int) (num2 - position);
		stream.seek(position);
		BinaryIo.WriteInt32(stream, value);
		// Returns to the end before writing the remaining fields so they follow the id.
		stream.seek(num2);
		BinaryIo.WriteUnicodeStringP4(stream, this.transformName);
		BinaryIo.WriteInt32(stream, this.readerVersion);
		BinaryIo.WriteInt32(stream, this.updaterVersion);
		BinaryIo.WriteInt32(stream, this.writerVersion);
	}

	/**
	 * Sets minimum required version for reading data in this component
	 */
	public void setReaderVersion(int value)
	{
		this.readerVersion = value;
	}

	/**
	 * Sets the transform algorithm id
	 */
	public void setTransformId(String value)
	{
		this.transformId = value;
	}

	/**
	 * Sets the name of the transform
	 */
	public void setTransformName(String value)
	{
		this.transformName = value;
	}

	/**
	 * Sets the transform type
	 */
	public void setTransformType(int value)
	{
		this.transformType = value;
	}

	/**
	 * Sets minimum required version for updating data in this component
	 */
	public void setUpdaterVersion(int value)
	{
		this.updaterVersion = value;
	}

	/**
	 * Sets minimum required version for writing data to data space component
	 */
	public void setWriterVersion(int value)
	{
		this.writerVersion = value;
	}
}
