package com.selnotia.docprops;

/**
 * The dataIntegrity element of agile encryption: the encrypted HMAC key and value of the package.
 */
public class DataIntegrity
{
	/**
	 * Both fields stay null when the XML lacks the element or the attribute.
	 */
	public byte[] m_HMacKey;
	public byte[] m_HmacValue;
}
