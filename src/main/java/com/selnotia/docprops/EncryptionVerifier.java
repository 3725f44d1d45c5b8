/*
 * Holds the password verifier of standard encryption and moves it to and from a stream in one
 * layout: salt size, salt, 16-byte encrypted verifier, hash size, 32-byte encrypted hash. The
 * reading constructor and Serialize use the same order, and a default instance carries 16, 16 and
 * 32 byte arrays with a hash size of 20.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.IOException;

/**
 * The password verifier of standard encryption: the salt, a random value encrypted with the key
 * and the encrypted hash of that value.
 */
public class EncryptionVerifier
{
	private byte[] salt = new byte[16];
	private byte[] encryptedVerifier = new byte[16];
	private int verifierHashSize = 20;
	private byte[] encryptedVerifierHash = new byte[32];

	public EncryptionVerifier()
	{
	}

	public EncryptionVerifier(SeekableInput stream) throws IOException
	{
		byte[] buffer = new byte[4];
		int saltSize = BinaryIo.ReadInt32(stream, buffer);
		// The salt size is bounded to 0..64 before it is used to allocate the array.
		if (saltSize < 0 || saltSize > 64)
			throw new IOException("Invalid salt size");
		this.salt = new byte[saltSize];
		stream.read(this.salt, 0, saltSize);
		this.encryptedVerifier = new byte[16];
		stream.read(this.encryptedVerifier, 0, 16);
		// The hash size is kept as read; it does not size the array that follows.
		this.verifierHashSize = BinaryIo.ReadInt32(stream, buffer);
		// the hash is encrypted in whole 16-byte blocks
		this.encryptedVerifierHash = new byte[32];
		stream.read(this.encryptedVerifierHash, 0, 32);
	}

	/**
	 * Writes the verifier and returns the number of bytes written.
	 */
	public int Serialize(SeekableOutput stream) throws IOException
	{
		BinaryIo.WriteInt32(stream, this.salt.length);
		stream.write(this.salt, 0, this.salt.length);
		stream.write(this.encryptedVerifier, 0, this.encryptedVerifier.length);
		BinaryIo.WriteInt32(stream, this.verifierHashSize);
		stream.write(this.encryptedVerifierHash, 0, this.encryptedVerifierHash.length);
		// 8 counts the two 32-bit size fields; with the default arrays this is 8 + 16 + 16 + 32 =
		// 72.
		return 8 + this.salt.length + this.encryptedVerifier.length + this.encryptedVerifierHash.length;
	}

	public byte[] getSalt()
	{
		return this.salt;
	}

	public void setSalt(byte[] value)
	{
		this.salt = value;
	}

	public byte[] getEncryptedVerifier()
	{
		return this.encryptedVerifier;
	}

	public void setEncryptedVerifier(byte[] value)
	{
		this.encryptedVerifier = value;
	}

	public byte[] getEncryptedVerifierHash()
	{
		return this.encryptedVerifierHash;
	}

	public void setEncryptedVerifierHash(byte[] value)
	{
		this.encryptedVerifierHash = value;
	}

	public void setVerifierHashSize(int value)
	{
		this.verifierHashSize = value;
	}
}
