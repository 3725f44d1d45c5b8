package com.selnotia.docprops;

/**
 * The password key encryptor of agile encryption: how the key is derived from the password, and
 * the encrypted verifier and key values.
 */
public class EncryptionKeyInfo
{
	/**
	 * These defaults apply when the encryptedKey element lacks an attribute. 0x14 is the 20-byte
	 * SHA-1 size.
	 */
	public int m_spintCount = 100000;
	public int m_blockSize = 16;
	public int m_keyBits = 128;
	public int m_hasSize = 0x14;
	public byte[] m_saltValue;
	public byte[] m_verifierHashInput;
	public byte[] m_verifierHashValue;
	public byte[] m_encryptedKeyValue;
}
