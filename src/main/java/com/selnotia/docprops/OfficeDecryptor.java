package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.StructuredStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class OfficeDecryptor  {

    private int blockSize = 16;
    public byte[] m_arrKey; 
    private DataSpaceMap  dataSpaceMap;
    public EncryptionInfo m_info;  
    public StructuredStorage m_storage; 
  
	public boolean verifyPassword(String password)   	{ 
     	m_arrKey = deriveKey(password, m_info.m_verifier);         	 
        return (m_arrKey != null);
      }
    
    private static byte[] aesDecrypt(byte[] encryptedData, byte[] key)
    {       
    	AesCipher cipher = new AesCipher(AesCipher.Bits128, key); 
    	return CryptoHelper.EncryptDecrypt(encryptedData, false, key.length, cipher);
    }

    public void load( StructuredStorage sssStorage) throws IOException  {        
        m_storage = sssStorage; 
        SeekableInput streamInput = 	 m_storage.openStream("EncryptionInfo" ,16);
		if (streamInput != null){
			m_info = new EncryptionInfo(streamInput);
			streamInput.release();  
		}
		StructuredStorage sssDataSpaces = m_storage.openStorage("\u0006DataSpaces" ,16);
		if (sssDataSpaces != null){
			readDataSpaceMap(sssDataSpaces);
			CreateKey(sssDataSpaces);
			sssDataSpaces.release(); 
		} 
    } 
    
    private void  readDataSpaceMap( StructuredStorage sssDataSpaces) throws IOException  {       
		SeekableInput streamInput = 	 sssDataSpaces.openStream("DataSpaceMap" ,16);
		if (streamInput != null){
			dataSpaceMap = new DataSpaceMap(streamInput); 
			streamInput.release();  
		}        
    }  

    private void  CreateKey( StructuredStorage sssDataSpaces) throws IOException  { 
    	 
        ArrayList mapEntries = dataSpaceMap.getMapEntries();
        if (mapEntries.size() != 1)
            throw new IOException();

        TransformReferences transformReferences = null;
        String dataSpaceName = ((DataSpaceEntry)mapEntries.get(0)).getDataSpaceName();
        StructuredStorage sssDataSpaceInfo = null;
        StructuredStorage sssTransformInfo = null;
        StructuredStorage sssEncryptedPackage = null; 
            sssDataSpaceInfo = sssDataSpaces.openStorage("DataSpaceInfo" ,16);
            SeekableInput streamInput = 	 sssDataSpaceInfo.openStream(dataSpaceName ,16);
            transformReferences = new TransformReferences(streamInput);
            streamInput.release();
            sssDataSpaceInfo.release();
      

        ArrayList transformRefs = transformReferences.getTransformRefs();
        if (transformRefs.size() != 1)
            throw new IOException();

        String transformName = (String)transformRefs.get(0);

          sssTransformInfo = sssDataSpaces.openStorage("TransformInfo" ,16);
         sssEncryptedPackage = sssTransformInfo.openStorage(transformName ,16 ); 
        EncryptDecrypt(sssEncryptedPackage); 
        sssEncryptedPackage.release(); 
        sssTransformInfo.release(); 
    } 
    
    private void EncryptDecrypt( StructuredStorage sssEncryptedPackage) throws IOException  {       
    	SeekableInput streamInput = 	 sssEncryptedPackage.openStream("\u0006Primary" ,16);
    	TransformInfo transformInfo = new TransformInfo(streamInput);
		TransformName primary = new TransformName(streamInput);
		streamInput.release(); 
    } 
    
    private byte[] deriveKey(String password, EncryptionVerifier verifier)
    {
        byte[] key = CryptoHelper.CreateKey(password, verifier.getSalt(), 16 );
        byte[] encryptedVerifier = verifier.getEncryptedVerifier();
        byte[] encryptedHash = verifier.getEncryptedVerifierHash(); 
        byte[] decryptedVerifier = aesDecrypt(encryptedVerifier, key);
        byte[] decryptedHash = aesDecrypt(encryptedHash, key);         
 
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] verifierHash = md.digest(decryptedVerifier); 
            if(!CompareArrays(verifierHash, 0, decryptedHash, 0, verifierHash.length))
            {
                key = null;
            } 
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }       
        return key;
    }

    public static boolean CompareArrays(byte[] a1, int offs1, byte[] a2, int offs2, int len)
    { 
        int cnt = 0;
        int i = offs1;
        int j = offs2;
        while (cnt < len && i < a1.length && j < a2.length)
        { 
            if (a1[i] != a2[j]) { return false; } 
            cnt++;i++;j++;
        } 
        if (cnt != len || cnt == 0) return false;

        return true;
    }
    public static boolean CompareArrays(byte[] a1, byte[] a2)
    {
          if (a1 == null && a2 == null)
          {
              return true;
          }
          if (a1 == null || a2 == null)
          {
              return false;
          }
          int len1 = a1.length;
          int len2 = a2.length; 
          if (len1 != len2) return false;
          if (len1 == 0 && len2 == 0) return true;
          return CompareArrays(a1, 0, a2, 0, a1.length);
    }

    public ByteArrayOutputStream decryptToStream() throws IOException  {
    if (m_arrKey == null) throw new IOException("Incorrect password."); 
    ByteArrayOutputStream bos = new ByteArrayOutputStream();         
    SeekableInput streamInputEncryptedPackage = 	 m_storage.openStream("EncryptedPackage" ,16);     
        byte[] lenBytes = new byte[8];
        streamInputEncryptedPackage.read(lenBytes, 0, lenBytes.length); 
        int outputLength = ByteConverter.ToInt32(lenBytes,0); 
        if (outputLength < 0 || outputLength > Integer.MAX_VALUE - blockSize) {
            streamInputEncryptedPackage.release();
            throw new IOException("Invalid encrypted package size.");
        }
        int modResult = outputLength % blockSize;
        int blockPadding =  modResult > 0 ?(outputLength + blockSize - modResult):outputLength; 
        byte[] inputChunk = new byte[blockPadding];
        streamInputEncryptedPackage.read(inputChunk, 0, inputChunk.length); 
        byte[] outputChunk = aesDecrypt(inputChunk, m_arrKey);
        if (outputChunk == null || outputChunk.length < outputLength) {
            streamInputEncryptedPackage.release();
            throw new IOException("Invalid encrypted package size.");
        }
        bos.write(outputChunk, 0, outputLength ); 
        streamInputEncryptedPackage.release(); 
        return bos; 
    }
 

}
