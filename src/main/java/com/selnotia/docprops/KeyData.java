/*
 * Holds the key-data parameters of an encrypted package. The defaults are AES, CBC chaining, SHA1,
 * 16-byte blocks, 20-byte hashes, 128-bit keys and 16-byte salts. Parse overwrites a default only
 * for the attributes present in the XML. Serialize writes all eight values back as one keyData
 * element.
 */
package com.selnotia.docprops;

import sheet.core.ObjectCopier;
import xml.binding.XmlException;
import xml.binding.XmlReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class KeyData {
    public int m_blockSize = 16;
    public String m_cipherAlgorithm = "AES";
    public String m_cipherChaining = "ChainingModeCBC";
    public String m_hashAlgorithm = "SHA1";
    
    /**
     * 0x14 is 20, the length of a SHA-1 digest, which matches the default hash algorithm.
     */
    public int m_hashSize = 0x14;
    
    public int m_keyBits = 128;


    
    public int m_saltSize = 16;
    /**
     * Has no default and stays null until Parse reads a saltValue attribute.
     */
    public byte[] m_saltValue;


    public void Parse(XmlReader reader) throws XmlException {
        // Each attribute is cast to Attribute4Encrypt. Attributes that match no case here fall
        // through to default and are ignored.
        for (Object item : reader.attributes()) {
            EncryptionInfo.Attribute4Encrypt attr = (EncryptionInfo.Attribute4Encrypt) item;
            switch (attr) {
                case saltSize:
                    this.m_saltSize = reader.getInt();
                    break;

                case blockSize:
                    this.m_blockSize = reader.getInt();
                    break;

                case keyBits:
                    this.m_keyBits = reader.getInt();
                    break;

                case hashSize:
                    this.m_hashSize = reader.getInt();
                    break;

                case cipherAlgorithm:
                    this.m_cipherAlgorithm = reader.getText();
                    break;

                case cipherChaining:
                    this.m_cipherChaining = reader.getText();
                    break;

                case hashAlgorithm:
                    this.m_hashAlgorithm = reader.getText();
                    break;

                case saltValue:
                    // The salt is stored in the XML as base64 text and kept here as raw bytes.
                    this.m_saltValue = ObjectCopier.FromBase64String(reader.getText());
                    break;

                default:
                    break;
            }
        }
    }

    public void Serialize(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("keyData");
        writer.writeAttribute("saltSize", String.valueOf(m_saltSize));
        writer.writeAttribute("blockSize", String.valueOf(m_blockSize));
        writer.writeAttribute("keyBits", String.valueOf(m_keyBits));
        writer.writeAttribute("hashSize", String.valueOf(m_hashSize));
        writer.writeAttribute("cipherAlgorithm", String.valueOf(m_cipherAlgorithm));
        writer.writeAttribute("cipherChaining", String.valueOf(m_cipherChaining));
        writer.writeAttribute("hashAlgorithm", String.valueOf(m_hashAlgorithm));
        // The salt is base64-encoded again, so a value read by Parse is written back in the same
        // form.
        writer.writeAttribute("saltValue", ObjectCopier.base64Encode(m_saltValue));
        writer.writeEndElement();
    }
}
