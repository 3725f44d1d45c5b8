package com.selnotia.docprops;

import data.streams.SeekableInput;
import data.streams.SeekableOutput;
import data.streams.StructuredStorage;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class PackageEncryptor {
	private static int ALG_ID_AES128 = 0x660E;
	private static String CSP_NAME = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";
	private static int FLAGS = 0x24;
	private static int PROVIDER_TYPE = 0x18;
	private static int VERSION = 0x00020003;
	private static int BLOCK_SIZE = 16;
	private static int HASH_ALG_ID = 0x8004;

	private byte[] randomBytes(int size) {

		byte[] res = new byte[size];

		Random s = new SecureRandom();

		int bound = 256;

		for (int i = 0; i < size; i++) {
			res[i] = (byte) s.nextInt(bound);
		}

		return res;
	}

	private byte[] aesEncrypt(byte[] data, byte[] key) {
		AesCipher engine = new AesCipher(AesCipher.Bits128, key);
		return CryptoHelper.EncryptDecrypt(data, true, key.length, engine);
	}

	public void Encrypt(SeekableInput docPropsStream, String password,
			StructuredStorage storage) throws IOException {
		byte[] key = writeEncryptionInfo(storage, password);
		writeDataSpaces(storage);

		SeekableOutput encryptedPackage = storage.createStream(
				"EncryptedPackage", 18);

		// the package starts with its unencrypted size as 8 bytes
		encryptedPackage.write(ByteConverter.GetBytes(docPropsStream.length()),
				0, 8);

		writeEncryptedPackage(docPropsStream, key, encryptedPackage);
		encryptedPackage.release();
	}

	private void writeEncryptedPackage(SeekableInput stream, byte[] key,
			SeekableOutput encryptedPackage) throws IOException {
		AesCipher engine = new AesCipher(AesCipher.Bits128, key);

		byte[] data = new byte[16];
		byte[] out = new byte[16];

		while (stream.read(data, 0, 16) > 0) {
			engine.Cipher(data, out);
			encryptedPackage.write(out, 0, 16);
		}
	}

	private void writeDataSpaces(StructuredStorage storage) throws IOException {
		if (storage == null) {
			throw new IOException("root");
		}

		StructuredStorage dataSpaces = storage.createStorage("\u0006DataSpaces",
				18);

		writeDataSpaceInfo(dataSpaces);
		writeTransformInfo(dataSpaces);
		writeVersion(dataSpaces);
		writeDataSpaceMap(dataSpaces);

		dataSpaces.release();
	}

	private byte[] writeEncryptionInfo(StructuredStorage root, String password)
			throws IOException {
		byte[] keySalt = randomBytes(16);
		byte[] key = CryptoHelper.CreateKey(password, keySalt, 16);

		byte[] data = randomBytes(16);

		SeekableOutput encryptionInfo = root.createStream("EncryptionInfo",
				18);

		EncryptionVerifier verifier = null;
		EncryptionHeader header = null;

		try {
			EncryptionInfo encryptionInfoHeader = new EncryptionInfo();
			encryptionInfoHeader.m_iVersionInfo = VERSION;
			encryptionInfoHeader.m_iFlags = FLAGS;

			header = encryptionInfoHeader.m_header;
			header.setFlags(FLAGS);
			header.setAlgorithmId(ALG_ID_AES128);
			header.setAlgorithmIdHash(HASH_ALG_ID);
			header.setKeySize(128);
			header.setProviderType(PROVIDER_TYPE);
			header.setReserved1(0);
			header.setReserved2(0);
			header.setCSPName(CSP_NAME);

			verifier = encryptionInfoHeader.m_verifier;
			verifier.setSalt(keySalt);
			verifier.setEncryptedVerifier(aesEncrypt(data, key));
			byte[] verifierHash = MessageDigest.getInstance("SHA").digest(data);
			int arrayLen = verifierHash.length;
			int lenDiff = arrayLen % 16;
			verifier.setVerifierHashSize(arrayLen);
			if (lenDiff != 0) {
				// pad the hash to a whole AES block
				byte[] temp = new byte[16 - lenDiff];
				verifierHash = CryptoHelper.CombineArray(verifierHash, temp);
			}

			verifier.setEncryptedVerifierHash(aesEncrypt(verifierHash, key));

			encryptionInfoHeader.Serialize(encryptionInfo);
		} catch (Exception e) {
			encryptionInfo.release();
			throw new IOException(e);
		}
		encryptionInfo.release();

		return key;
	}

	private void writeDataSpaceInfo(StructuredStorage storage)
			throws IOException {
		StructuredStorage strongEncryptionDataSpace = storage.createStorage(
				"DataSpaceInfo", 18);

		SeekableOutput s = strongEncryptionDataSpace.createStream(
				"StrongEncryptionDataSpace", 18);

		TransformReferences trd = new TransformReferences();

		trd.getTransformRefs().add("StrongEncryptionTransform");
		trd.Serialize(s);
		s.release();

		strongEncryptionDataSpace.release();
	}

	private void writeDataSpaceMap(StructuredStorage dataSpaces)
			throws IOException {
		if (dataSpaces == null) {
			throw new IOException("dataSpaces");
		}

		DataSpaceMap map = new DataSpaceMap();
		DataSpaceEntry entry = new DataSpaceEntry();

		DataSpaceComponent component = new DataSpaceComponent(0, "EncryptedPackage");

		map.getMapEntries().add(entry);
		entry.getComponents().add(component);
		entry.setDataSpaceName("StrongEncryptionDataSpace");

		SeekableOutput dataSpaceMap = dataSpaces.createStream("DataSpaceMap",
				18);
		map.Serialize(dataSpaceMap);
		dataSpaceMap.release();
	}

	private void writeTransformInfo(StructuredStorage root) throws IOException {
		StructuredStorage transformInfo = root.createStorage("TransformInfo",
				18);

		StructuredStorage strongEncryptionTransform = transformInfo
				.createStorage("StrongEncryptionTransform", 18);

		SeekableOutput primary = strongEncryptionTransform.createStream(
				"\u0006Primary", 18);

		TransformInfo tInfo = new TransformInfo();
		tInfo.setTransformType(1);
		tInfo.setTransformId("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
		tInfo.setTransformName("Microsoft.Container.EncryptionTransform");
		tInfo.setReaderVersion(1);
		tInfo.setUpdaterVersion(1);
		tInfo.setWriterVersion(1);
		tInfo.Serialize(primary);

		TransformName tName = new TransformName();
		tName.setName("AES128");
		tName.Serialize(primary);

		primary.release();
		strongEncryptionTransform.release();
		transformInfo.release();
	}

	private void writeVersion(StructuredStorage dataSpaces) throws IOException {
		if (dataSpaces == null) {
			throw new IOException("dataSpaces");
		}

		SeekableOutput s = dataSpaces
				.createStream("Version", 18);

		DataSpaceVersionInfo version = new DataSpaceVersionInfo();
		version.Serialize(s);
		s.release();
	}
}
