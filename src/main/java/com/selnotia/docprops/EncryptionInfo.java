/*
 * Reads the EncryptionInfo stream as a version word and a flags word, then takes one of two paths:
 * for the agile version the rest of the stream is parsed as XML into the KeyData, DataIntegrity
 * and EncryptionKeyInfo objects, otherwise a size-prefixed EncryptionHeader is read followed by an
 * EncryptionVerifier. Fields the XML leaves out keep the defaults of the objects created with this
 * instance. Serialize writes the binary header-and-verifier layout and needs an output that can
 * seek backwards, because it patches the header size after writing the header.
 */
package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The EncryptionInfo stream of an encrypted package. Version 4.4 holds the agile description as
 * XML; other versions hold the standard header and verifier.
 */
public class EncryptionInfo
{
	/**
	 * Compared with the first 32-bit value read; any other value sends the constructor down the
	 * binary header path.
	 */
	public static final int AGILE_VERSION = 0x00040004;

	/**
	 * Attributes of the keyData element.
	 */
	public enum Attribute4Encrypt
	{
		/**
		 * The names match the keyData attribute names that parseAgile reads.
		 */
		saltSize, blockSize, keyBits, hashSize, cipherAlgorithm, cipherChaining, hashAlgorithm, saltValue
	}

	/**
	 * Each part below starts as a default instance, so both reading paths and Serialize always
	 * have an object to fill or write, whichever part the stream lacks.
	 */
	public int m_iVersionInfo;
	public int m_iFlags;
	public EncryptionHeader m_header = new EncryptionHeader();
	public EncryptionVerifier m_verifier = new EncryptionVerifier();
	public KeyData m_dataEncryption = new KeyData();
	public DataIntegrity m_dataIntegrity = new DataIntegrity();
	public EncryptionKeyInfo m_keyInfo = new EncryptionKeyInfo();

	public EncryptionInfo()
	{
	}

	public EncryptionInfo(SeekableInput stream) throws IOException
	{
		byte[] buffer = new byte[4];
		this.m_iVersionInfo = BinaryIo.ReadInt32(stream, buffer);
		this.m_iFlags = BinaryIo.ReadInt32(stream, buffer);
		if (this.m_iVersionInfo == AGILE_VERSION)
		{
			// The XML runs to the end of the stream, so its length is whatever remains after the 8
			// bytes of version and flags.
			int length = (int) (stream.length() - stream.getPosition());
			byte[] xml = new byte[length];
			stream.read(xml, 0, length);
			parseAgile(xml);
		}
		else
		{
			// EncryptionHeader seeks to its start plus this size, so the verifier is read right
			// after the declared header even if the provider name ends earlier.
			int headerSize = BinaryIo.ReadInt32(stream, buffer);
			this.m_header = new EncryptionHeader(stream, headerSize);
			this.m_verifier = new EncryptionVerifier(stream);
		}
	}

	private void parseAgile(byte[] xml) throws IOException
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS("*", ...) lookups below
			// to match by local name whatever prefix the file uses.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A document carrying a DOCTYPE declaration fails to parse and surfaces as the
			// IOException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IOException("Invalid encryption info", e);
		}

		// child searches all descendants, not only direct children, and takes the first match in
		// document order.
		Element keyData = child(root, "keyData");
		if (keyData != null)
		{
			KeyData kd = this.m_dataEncryption;
			kd.m_saltSize = intAttr(keyData, "saltSize", kd.m_saltSize);
			kd.m_blockSize = intAttr(keyData, "blockSize", kd.m_blockSize);
			kd.m_keyBits = intAttr(keyData, "keyBits", kd.m_keyBits);
			kd.m_hashSize = intAttr(keyData, "hashSize", kd.m_hashSize);
			kd.m_cipherAlgorithm = textAttr(keyData, "cipherAlgorithm", kd.m_cipherAlgorithm);
			kd.m_cipherChaining = textAttr(keyData, "cipherChaining", kd.m_cipherChaining);
			kd.m_hashAlgorithm = textAttr(keyData, "hashAlgorithm", kd.m_hashAlgorithm);
			kd.m_saltValue = base64Attr(keyData, "saltValue");
		}

		Element integrity = child(root, "dataIntegrity");
		if (integrity != null)
		{
			this.m_dataIntegrity.m_HMacKey = base64Attr(integrity, "encryptedHmacKey");
			this.m_dataIntegrity.m_HmacValue = base64Attr(integrity, "encryptedHmacValue");
		}

		// Only the first encryptedKey element is read; any further ones are ignored.
		NodeList keys = root.getElementsByTagNameNS("*", "encryptedKey");
		if (keys.getLength() > 0)
		{
			Element key = (Element) keys.item(0);
			EncryptionKeyInfo ki = this.m_keyInfo;
			ki.m_spintCount = intAttr(key, "spinCount", ki.m_spintCount);
			ki.m_blockSize = intAttr(key, "blockSize", ki.m_blockSize);
			ki.m_keyBits = intAttr(key, "keyBits", ki.m_keyBits);
			ki.m_hasSize = intAttr(key, "hashSize", ki.m_hasSize);
			ki.m_saltValue = base64Attr(key, "saltValue");
			ki.m_verifierHashInput = base64Attr(key, "encryptedVerifierHashInput");
			ki.m_verifierHashValue = base64Attr(key, "encryptedVerifierHashValue");
			ki.m_encryptedKeyValue = base64Attr(key, "encryptedKeyValue");
		}
	}

	private static Element child(Element parent, String localName)
	{
		NodeList list = parent.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static int intAttr(Element e, String name, int def)
	{
		String v = e.getAttribute(name);
		// An absent attribute comes back from getAttribute as an empty string and yields the
		// default; surrounding spaces are trimmed, so " 16 " gives 16, while non-numeric text
		// throws NumberFormatException rather than IOException.
		return v.length() == 0 ? def : Integer.parseInt(v.trim());
	}

	private static String textAttr(Element e, String name, String def)
	{
		String v = e.getAttribute(name);
		return v.length() == 0 ? def : v;
	}

	private static byte[] base64Attr(Element e, String name)
	{
		String v = e.getAttribute(name);
		// The MIME decoder skips line breaks inside the attribute value; an absent attribute
		// leaves the field null.
		return v.length() == 0 ? null : Base64.getMimeDecoder().decode(v);
	}

	/**
	 * Writes the standard form: version, flags, header size, header and verifier.
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		BinaryIo.WriteInt32(stream, this.m_iVersionInfo);
		BinaryIo.WriteInt32(stream, this.m_iFlags);
		// The header size is not known until the header is written, so a zero placeholder is
		// written, then overwritten by seeking back and the stream returned to the end.
		long sizePos = stream.getPosition();
		BinaryIo.WriteInt32(stream, 0);
		int headerSize = this.m_header.Serialize(stream);
		long end = stream.getPosition();
		stream.seek(sizePos);
		BinaryIo.WriteInt32(stream, headerSize);
		stream.seek(end);
		this.m_verifier.Serialize(stream);
	}
}
