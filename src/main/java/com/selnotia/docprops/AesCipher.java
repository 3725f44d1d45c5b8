package com.selnotia.docprops;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks with a fixed key, as the standard encryption of packages uses it.
 */
public class AesCipher
{
	public static final int Bits128 = 128;

	public static final int BLOCK_SIZE = 16;

	private final Cipher encryptor;
	private final Cipher decryptor;

	/**
	 * Takes keySize / 8 bytes of key.
	 */
	public AesCipher(int keySize, byte[] key)
	{
		// For a keySize of 128, the key is 16 bytes. A shorter key is filled up with zeros and a
		// longer one is cut.
		int length = keySize / 8;
		byte[] k = new byte[length];
		System.arraycopy(key, 0, k, 0, Math.min(length, key.length));
		try
		{
			SecretKeySpec spec = new SecretKeySpec(k, "AES");
			// With ECB and no padding, each 16-byte block is handled on its own. A key length AES
			// refuses makes init throw, and this ends up as IllegalStateException.
			encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the first block of input into output.
	 */
	public void Cipher(byte[] input, byte[] output)
	{
		run(encryptor, input, output);
	}

	/**
	 * Decrypts the first block of input into output.
	 */
	public void InvCipher(byte[] input, byte[] output)
	{
		run(decryptor, input, output);
	}

	private static void run(Cipher cipher, byte[] input, byte[] output)
	{
		try
		{
			// Input and output must each hold at least BLOCK_SIZE bytes. Bytes after the first
			// block are ignored.
			cipher.doFinal(input, 0, BLOCK_SIZE, output, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
