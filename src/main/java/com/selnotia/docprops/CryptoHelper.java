package com.selnotia.docprops;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Key derivation and block processing of the standard (AES, SHA-1) package encryption.
 */
public class CryptoHelper
{
	private static final int SPIN_COUNT = 50000;

	/**
	 * Derives the key of block 0 from a password and salt: the salted password hash is rehashed
	 * SPIN_COUNT times with the round number, hashed once more with the block number, and the
	 * result is widened with the 0x36 and 0x5C masks; the first keyLength bytes are the key.
	 */
	public static byte[] CreateKey(String password, byte[] salt, int keyLength)
	{
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// The password is stored as two bytes per char, low byte first; 'A' becomes 0x41,
			// 0x00.
			byte[] pw = new byte[password.length() * 2];
			for (int i = 0; i < password.length(); i++)
			{
				char c = password.charAt(i);
				pw[i * 2] = (byte) c;
				pw[i * 2 + 1] = (byte) (c >> 8);
			}
			byte[] hash = sha1.digest(CombineArray(salt, pw));
			// These 50000 rounds put the round number first and the previous hash second.
			for (int i = 0; i < SPIN_COUNT; i++)
				hash = sha1.digest(CombineArray(ByteConverter.GetBytes(i), hash));
			// Block 0 is the only block key this method derives.
			hash = sha1.digest(CombineArray(hash, ByteConverter.GetBytes(0)));

			byte[] buf1 = new byte[64];
			byte[] buf2 = new byte[64];
			for (int i = 0; i < 64; i++)
			{
				buf1[i] = 0x36;
				buf2[i] = 0x5C;
			}
			// A SHA-1 hash is 20 bytes, so only the first 20 of the 64 mask bytes change.
			for (int i = 0; i < hash.length; i++)
			{
				buf1[i] ^= hash[i];
				buf2[i] ^= hash[i];
			}
			byte[] derived = CombineArray(sha1.digest(buf1), sha1.digest(buf2));
			// The derived bytes number 40, so a keyLength over 40 makes the copy throw.
			byte[] key = new byte[keyLength];
			System.arraycopy(derived, 0, key, 0, keyLength);
			return key;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts or decrypts data block by block; a last partial block is padded with zeros, so the
	 * result is a whole number of blocks long.
	 */
	public static byte[] EncryptDecrypt(byte[] data, boolean encrypt, int blockSize, AesCipher cipher)
	{
		// For example, 33 bytes with 16-byte blocks gives 3 blocks and a 48-byte result. Empty
		// data gives an empty result.
		int blocks = (data.length + blockSize - 1) / blockSize;
		byte[] result = new byte[blocks * blockSize];
		byte[] in = new byte[blockSize];
		byte[] out = new byte[blockSize];
		for (int b = 0; b < blocks; b++)
		{
			int offset = b * blockSize;
			int n = Math.min(blockSize, data.length - offset);
			// Clearing the buffer keeps bytes of the previous block out of the zero padding of a
			// last partial block.
			java.util.Arrays.fill(in, (byte) 0);
			System.arraycopy(data, offset, in, 0, n);
			if (encrypt)
				cipher.Cipher(in, out);
			else
				cipher.InvCipher(in, out);
			System.arraycopy(out, 0, result, offset, blockSize);
		}
		return result;
	}

	public static byte[] CombineArray(byte[] first, byte[] second)
	{
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
