package com.selnotia.docprops;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, key and vector derivation and AES-CBC decryption of the agile (SHA-1) package
 * encryption.
 */
public class CryptoPrimitives
{
	private static final int BLOCK_SIZE = 16;

	public static byte[] Hash(byte[] input)
	{
		return sha1().digest(input);
	}

	/**
	 * Returns a copy of array of exactly length bytes, cut or filled up with pad.
	 */
	public static byte[] TryPadOrTruncate(byte[] array, int length, byte pad)
	{
		// A 20-byte hash fit to 16 bytes keeps its first 16 bytes. Fit to 32 bytes, it gets 12 pad
		// bytes.
		byte[] result = new byte[length];
		int n = Math.min(length, array.length);
		System.arraycopy(array, 0, result, 0, n);
		for (int i = n; i < length; i++)
			result[i] = pad;
		return result;
	}

	/**
	 * The vector of a data segment: the hash of the salt and the little-endian segment index, fit
	 * to the block size.
	 */
	public static byte[] GenerateVector(byte[] salt, int blockIndex)
	{
		return GenerateVector(salt, ByteConverter.GetBytes(blockIndex));
	}

	/**
	 * The hash of the salt and a block key, fit to the block size with 0x36.
	 */
	public static byte[] GenerateVector(byte[] salt, byte[] blockKey)
	{
		// A SHA-1 hash is 20 bytes, so at a block size of 16 it is always cut and the 0x36 pad
		// never appears.
		byte[] hash = Hash(CryptoHelper.CombineArray(salt, blockKey));
		return TryPadOrTruncate(hash, BLOCK_SIZE, (byte) 0x36);
	}

	/**
	 * Derives a key from the password bytes and salt: the salted hash is rehashed spinCount times
	 * with the round number, then hashed with the block key and fit to keyLength with 0x36.
	 */
	public static byte[] CreateKey(byte[] password, byte[] salt, byte[] blockKey, int spinCount, int keyLength)
	{
		// A spinCount of 0 skips the rehash loop entirely.
		MessageDigest md = sha1();
		byte[] hash = md.digest(CryptoHelper.CombineArray(salt, password));
		for (int i = 0; i < spinCount; i++)
			hash = md.digest(CryptoHelper.CombineArray(ByteConverter.GetBytes(i), hash));
		hash = md.digest(CryptoHelper.CombineArray(hash, blockKey));
		// For keyLength 32, the result is the 20 hash bytes followed by 12 bytes of 0x36.
		return TryPadOrTruncate(hash, keyLength, (byte) 0x36);
	}

	/**
	 * Decrypts data with AES-CBC. The key is fit to keyLength bytes; at least length bytes are
	 * decrypted, the data being filled up with zeros to whole blocks.
	 */
	public static byte[] Decrypt(byte[] data, byte[] key, byte[] iv, int keyLength, int length)
	{
		// For example, a length of 30 with 20 data bytes decrypts 32 bytes. The result can be
		// longer than length, so the caller cuts it.
		int n = Math.max(length, data.length);
		n = (n + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
		byte[] input = TryPadOrTruncate(data, n, (byte) 0);
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// keyLength must be 16, 24 or 32, or init throws and this becomes
			// IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(TryPadOrTruncate(key, keyLength, (byte) 0), "AES"),
					new IvParameterSpec(TryPadOrTruncate(iv, BLOCK_SIZE, (byte) 0x36)));
			return cipher.doFinal(input);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new digest is made for every call, so calls share no state.
	 */
	private static MessageDigest sha1()
	{
		try
		{
			return MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
