package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;

/**
 * The encryption header of standard encryption: flags, cipher and hash algorithm ids, key size,
 * provider type and the name of the cryptographic provider.
 */
public class EncryptionHeader
{
	private int flags;
	private int sizeExtra;
	private int algorithmId;
	private int algorithmIdHash;
	private int keySize;
	private int providerType;
	private int reserved1;
	private int reserved2;
	private String cspName = "";

	/**
	 * All numbers start at zero and the provider name starts empty until the setters run.
	 */
	public EncryptionHeader()
	{
	}

	/**
	 * Reads a header of size bytes; the provider name fills the rest of it.
	 */
	public EncryptionHeader(SeekableInput stream, int size) throws IOException
	{
		// A single 4-byte buffer is reused for every Int32 read.
		long start = stream.getPosition();
		byte[] buffer = new byte[4];
		this.flags = BinaryIo.ReadInt32(stream, buffer);
		this.sizeExtra = BinaryIo.ReadInt32(stream, buffer);
		this.algorithmId = BinaryIo.ReadInt32(stream, buffer);
		this.algorithmIdHash = BinaryIo.ReadInt32(stream, buffer);
		this.keySize = BinaryIo.ReadInt32(stream, buffer);
		this.providerType = BinaryIo.ReadInt32(stream, buffer);
		this.reserved1 = BinaryIo.ReadInt32(stream, buffer);
		this.reserved2 = BinaryIo.ReadInt32(stream, buffer);
		this.cspName = BinaryIo.ReadUnicodeStringZero(stream);
		// Seeking to start + size leaves the stream at the verifier, even when the provider name
		// ends before the header does.
		stream.seek(start + size);
	}

	/**
	 * Writes the header and returns the number of bytes written.
	 */
	public int Serialize(SeekableOutput stream) throws IOException
	{
		// The fields are written in the order the reading constructor expects them. The returned
		// count becomes the header size in EncryptionInfo.
		long start = stream.getPosition();
		BinaryIo.WriteInt32(stream, this.flags);
		BinaryIo.WriteInt32(stream, this.sizeExtra);
		BinaryIo.WriteInt32(stream, this.algorithmId);
		BinaryIo.WriteInt32(stream, this.algorithmIdHash);
		BinaryIo.WriteInt32(stream, this.keySize);
		BinaryIo.WriteInt32(stream, this.providerType);
		BinaryIo.WriteInt32(stream, this.reserved1);
		BinaryIo.WriteInt32(stream, this.reserved2);
		BinaryIo.WriteUnicodeStringZero(stream, this.cspName);
		return (int) (stream.getPosition() - start);
	}

	public void setFlags(int value)
	{
		this.flags = value;
	}

	public void setAlgorithmId(int value)
	{
		this.algorithmId = value;
	}

	public void setAlgorithmIdHash(int value)
	{
		this.algorithmIdHash = value;
	}

	public void setKeySize(int value)
	{
		this.keySize = value;
	}

	public void setProviderType(int value)
	{
		this.providerType = value;
	}

	public void setReserved1(int value)
	{
		this.reserved1 = value;
	}

	public void setReserved2(int value)
	{
		this.reserved2 = value;
	}

	public void setCSPName(String value)
	{
		this.cspName = value;
	}
}
