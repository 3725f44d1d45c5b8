/*
 * Decrypts a password-protected package stream. verifyPassword must run first and return true: it
 * turns the password into a key using the key info in m_info, and stores that key in m_arrKey.
 * decryptToStream uses m_arrKey to check an HMAC-SHA1 over the "EncryptedPackage" stream, then
 * decrypts that stream in 4096-byte segments. The key-derivation helpers decrypt one stored value
 * each, using a key built from the password bytes, the salt, a fixed 8-byte block and the spin
 * count, with the salt also serving as IV.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AgileDecryptor extends OfficeDecryptor
{
	public enum ExcelVersion
	{
		Excel97to2003,
		Excel2007,
		Excel2010,
	};

	/**
	 * Reads the stream from its current position to the end and computes HMAC-SHA1 over it, using
	 * a key decrypted from hmacKeyEncoded. The stored value is decrypted, padded or cut to the
	 * computed length (20 bytes for SHA-1), and then compared.
	 */
	public boolean CheckDataIntegrity(SeekableInput stream, byte[] key, byte[] salt, byte[] hmacKeyEncoded, byte[] hmacValueEncoded) throws IOException
	{
		byte[] hmacKey = GetHMacKey(hmacKeyEncoded, key, salt, m_info.m_keyInfo.m_hasSize);
		byte[] data = new byte[(int)stream.length()];
		stream.read(data,0,data.length);

		byte[] hmacValue = hmacSha1(hmacKey,data);
		byte[] hmacValueEncodedLocal = GetHmacValue(hmacValueEncoded, key, salt);
		hmacValueEncodedLocal = CryptoPrimitives.TryPadOrTruncate(hmacValueEncodedLocal, hmacValue.length, (byte)0);
		return CompareArrays(hmacValueEncodedLocal, hmacValue);
	}
	
	
	 /**
	  * Returns null instead of throwing when the algorithm is unavailable or the key is rejected.
	  */
	 private static byte[] hmacSha1(byte[] key, byte[] message) {
		    SecretKeySpec secret=null;
			try {
				secret = new SecretKeySpec(key, "HmacSHA1");
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(secret);
				return mac.doFinal(message);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return (null);
	 }

	@Override
	public boolean verifyPassword(String password)
	{
		// CreateKey returns null when the password's verifier hash does not match, so a wrong
		// password leaves m_arrKey null and yields false.
		m_arrKey = CreateKey(password, m_info.m_keyInfo);
		if (m_arrKey != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public ByteArrayOutputStream decryptToStream() throws IOException
	{
		int m_blockSize = m_info.m_keyInfo.m_blockSize;
		SeekableInput encryptedPackage = m_storage.openStream("EncryptedPackage",16);
		
		// The integrity check runs over the whole stream before anything is decrypted, and a
		// mismatch aborts with an IOException.
		if (!CheckDataIntegrity(encryptedPackage, m_arrKey, m_info.m_dataEncryption.m_saltValue, m_info.m_dataIntegrity.m_HMacKey, m_info.m_dataIntegrity.m_HmacValue))
		{
			throw new IOException("Not a valid encrypted file.");
		}
		// CheckDataIntegrity read the stream to its end, so it must be rewound before the header
		// is read.
		encryptedPackage.seek(0);

		byte[] buffer = new byte[8];
		encryptedPackage.read(buffer,0,8);
		// Only the low 4 bytes of the 8-byte size header are used.
		int decryptedPackageSize = ByteConverter.ToInt32(buffer, 0);

		// Worked example: 10000 bytes after the header gives 2 full segments and a remainder of
		// 1808. numBlocks then becomes 3, and the buffer grows to 12288 bytes.
		int segmentLength = 0x1000;
		int len2=(int)(encryptedPackage.length()-8);
		byte[] encryptedBytes=new byte[len2]; 
		encryptedPackage.read(encryptedBytes,0,len2);
		int arrayLen = encryptedBytes.length;
		int numBlocks = arrayLen / segmentLength;
		int blockRemainder = arrayLen%segmentLength;
		if (blockRemainder > 0)
		{
			// pad the encrypted data up to a whole number of segments
			numBlocks++;
			byte[] newFullArray = new byte[(arrayLen + segmentLength - blockRemainder)];
			System.arraycopy(encryptedBytes, 0, newFullArray, 0, encryptedBytes.length);
			CryptoPrimitives.TryPadOrTruncate(newFullArray, newFullArray.length, (byte)0);
			encryptedBytes = newFullArray;
		}
		byte[] data = new byte[encryptedBytes.length];
		// The declared size is checked against the padded length. A header whose low 4 bytes have
		// the top bit set reads as negative and is rejected.
		if (decryptedPackageSize < 0 || decryptedPackageSize > data.length)
		{
			throw new IOException("Not a valid encrypted file.");
		}
		ByteArrayOutputStream s = new ByteArrayOutputStream();

		if (numBlocks >= 1)
		{
			byte[] temp = new byte[segmentLength];
			int offset = 0;

			for (int counter = 0; counter < numBlocks; counter++)
			{
				// each segment is decrypted with an IV built from the salt and the segment index
				System.arraycopy(encryptedBytes, offset, temp, 0, temp.length);
				// The IV depends on the segment index, so segments must be decrypted with their
				// original counter values and cannot be reordered.
				byte[] iv = CryptoPrimitives.GenerateVector(m_info.m_dataEncryption.m_saltValue, counter);
				byte[] decryptedBytes = CryptoPrimitives.Decrypt(temp, m_arrKey, iv, m_arrKey.length, temp.length);
				System.arraycopy(decryptedBytes, 0, data, offset, decryptedBytes.length);
				offset += temp.length;
			}
		}
		// trim the padded result to the size stored in the package header
		s.write(CryptoPrimitives.TryPadOrTruncate(data, decryptedPackageSize, (byte)0));
		return s;
	}

	/**
	 * Decrypts the stored HMAC key with an IV built from the salt and a fixed block, then resizes
	 * it to hashSize.
	 */
	public byte[] GetHMacKey(byte[] hmacKey, byte[] key, byte[] salt, int hashSize)
	{
		byte[] hmacBlock = new byte[] {(byte)0x5F, (byte)0xB2, (byte)0xAD, (byte)0x01, (byte)0x0C, (byte)0xB9, (byte)0xE1, (byte)0xF6};
		byte[] vector = CryptoPrimitives.GenerateVector(salt, hmacBlock);
		byte[] res2 = CryptoPrimitives.Decrypt(hmacKey, key, vector, key.length, key.length);
        byte[]res3=CryptoPrimitives.TryPadOrTruncate(res2, hashSize, (byte)0);
		return res3;
	}

	/**
	 * Unlike GetHMacKey, this leaves the result unsized; CheckDataIntegrity resizes it.
	 */
	public byte[] GetHmacValue(byte[] hmacValue, byte[] key, byte[] salt)
	{
		byte[] hmacBlock = new byte[] {(byte)0xA0, (byte)0x67, (byte)0x7F, (byte)0x02, (byte)0xB2, (byte)0x2C, (byte)0x84, (byte)0x33};
		byte[] vector = CryptoPrimitives.GenerateVector(salt, hmacBlock);

		return CryptoPrimitives.Decrypt(hmacValue, key, vector, key.length, key.length);
	}

	/**
	 * Produces the final package key. It is called only after the verifier hash has matched.
	 */
	public byte[] GetIntermediateKey(byte[] encryptedKeyValue, byte[] hash, byte[] key, int spincount, int keyLength)
	{
		byte[] blockKey = new byte[] {(byte)0x14, (byte)0x6E, (byte)0x0B, (byte)0xE7, (byte)0xAB, (byte)0xAC, (byte)0xD0, (byte)0xD6};
		byte[] IV = key;
		return CryptoPrimitives.Decrypt(encryptedKeyValue, CryptoPrimitives.CreateKey(hash, key, blockKey, spincount, keyLength), IV, keyLength, keyLength);
	}

	private byte[] decryptVerifierInput(byte[] verifierInput, byte[] hash, byte[] key, int spincount, int keyLength)
	{
		byte[] blockKey = new byte[] {(byte)0xFE, (byte)0xA7, (byte)0xD2, (byte)0x76, (byte)0x3B, (byte)0x4B, (byte)0x9E, (byte)0x79};
		byte[] IV = key;
		// Like the sibling helpers, this one passes keyLength as the derived key length; only the
		// salt-length verifier input is decrypted, as that is what the verifier hash covers.
		return CryptoPrimitives.Decrypt(verifierInput, CryptoPrimitives.CreateKey(hash, key, blockKey, spincount, keyLength), IV, keyLength, key.length);
	}

	/**
	 * Decrypts the stored verifier hash with its own block key; the output length is keyLength.
	 */
	public byte[] GetVerifierHashValue(byte[] verifier, byte[] hash, byte[] key, int spincount, int keyLength)
	{
		byte[] blockKey = new byte[] {(byte)0xD7, (byte)0xAA, (byte)0x0F, (byte)0x6D, (byte)0x30, (byte)0x61, (byte)0x34, (byte)0x4E};
		byte[] IV = key;
		return CryptoPrimitives.Decrypt(verifier, CryptoPrimitives.CreateKey(hash, key, blockKey, spincount, keyLength), IV, keyLength, keyLength);
	}

	/**
	 * Turns the password into bytes and decrypts the verifier input and the verifier hash. If the
	 * hash of the input matches, it decrypts the real key; otherwise it returns null.
	 */
	private byte[] CreateKey(String password, EncryptionKeyInfo info)
	{
		byte[] key = null;
		byte[] salt = info.m_saltValue;
		byte[] pwBuffer = new byte[(password.length() * 2)];

		// password as UTF-16LE bytes
		for (int i = 0; i < password.length(); i++)
		{
			char t = password.charAt(i);
			// The low byte comes first, so the password is encoded as UTF-16LE.
			pwBuffer[i * 2] = (byte)t;
			pwBuffer[(i * 2) + 1] = (byte)(t >> 8);
		}

		// keyBits / 8 gives the key length in bytes, for example 128 bits gives 16 bytes.
		byte[] input = decryptVerifierInput(info.m_verifierHashInput, pwBuffer, salt, info.m_spintCount, info.m_keyBits / 8);
		byte[] temp = GetVerifierHashValue(info.m_verifierHashValue, pwBuffer, salt, info.m_spintCount, info.m_keyBits / 8);

		byte[] hash = CryptoPrimitives.Hash(input);

		// Only the first hash.length bytes of the decrypted verifier hash are compared, so any
		// padding after them is ignored.
		if (CompareArrays(hash,0,temp,0,hash.length))
		{
			key = GetIntermediateKey(info.m_encryptedKeyValue, pwBuffer, salt, info.m_spintCount, info.m_keyBits / 8);
		}

		return key;
	}
}
