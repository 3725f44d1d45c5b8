/*
 * Checks password-protected OOXML packages in both directions against Apache POI. plainPackage
 * builds a one-sheet workbook with 42.5 in A1, and firstValue reads that cell back, so each test
 * checks both the password and the decrypted content. One test encrypts with PackageEncryptor into
 * a new compound storage and lets POI's Decryptor verify and decrypt it. The other has POI encrypt
 * with a standard and an agile scheme and opens each result with OfficeDecryptor or
 * AgileDecryptor.
 */
package com.selnotia.docprops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.streams.ChunkedByteStream;
import data.streams.StructuredStorage;
import ole.compound.CompoundStorageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.poifs.crypt.ChainingMode;
import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Password protection of packages: a package encrypted here opens in POI only with its password,
 * and one that POI encrypted opens here only with its password.
 */
class PackageEncryptionTest {

    /**
     * Produces the bytes of an unencrypted .xlsx package; the 42.5 in A1 is the value every
     * decrypted result is compared against.
     */
    private static byte[] plainPackage() throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("Data").createRow(0).createCell(0).setCellValue(42.5);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Reads A1 of the first sheet from a package stream; the workbook is closed by
     * try-with-resources before the value is returned.
     */
    private static double firstValue(java.io.InputStream in) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(in)) {
            return wb.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue();
        }
    }

    @Test
    void encryptedPackageOpensInPoiOnlyWithItsPassword() throws Exception {
        ChunkedByteStream file = new ChunkedByteStream();
        // Modes 18 (0x12) for creating and 16 (0x10) for opening match the values
        // CompoundStorageTest passes for the same calls.
        StructuredStorage storage = CompoundStorageFactory.createStorage(file, 18);
        new PackageEncryptor().Encrypt(new ChunkedByteStream(plainPackage()), "secret", storage);
        storage.release();

        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file.toByteArray()))) {
            Decryptor decryptor = Decryptor.getInstance(new org.apache.poi.poifs.crypt.EncryptionInfo(fs));
            // The wrong password is tried first, then the right one, and the data stream is
            // requested only after the successful check.
            assertFalse(decryptor.verifyPassword("wrong"));
            assertTrue(decryptor.verifyPassword("secret"));
            assertEquals(42.5, firstValue(decryptor.getDataStream(fs)));
        }
    }

    @Test
    void poiEncryptedPackageOpensOnlyWithItsPassword() throws Exception {
        // The agile scheme's arguments are AES-128, SHA-1, a 128-bit key, a 16-byte block and CBC
        // chaining.
        org.apache.poi.poifs.crypt.EncryptionInfo[] schemes = {
            new org.apache.poi.poifs.crypt.EncryptionInfo(EncryptionMode.standard),
            new org.apache.poi.poifs.crypt.EncryptionInfo(EncryptionMode.agile, CipherAlgorithm.aes128,
                HashAlgorithm.sha1, 128, 16, ChainingMode.cbc) };
        for (org.apache.poi.poifs.crypt.EncryptionInfo scheme : schemes) {
            byte[] encrypted;
            try (POIFSFileSystem fs = new POIFSFileSystem()) {
                Encryptor encryptor = scheme.getEncryptor();
                // The password is set on the encryptor before getDataStream is requested.
                encryptor.confirmPassword("pass1");
                // Closing this stream before writeFilesystem completes the encrypted content in fs
                // before it is serialized.
                try (OutputStream os = encryptor.getDataStream(fs)) {
                    os.write(plainPackage());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                fs.writeFilesystem(out);
                encrypted = out.toByteArray();
            }

            StructuredStorage storage = CompoundStorageFactory.openStorage(new ChunkedByteStream(encrypted), 16);
            // The decryptor class follows the scheme: AgileDecryptor for agile, the plain
            // OfficeDecryptor for standard.
            OfficeDecryptor decryptor = scheme.getEncryptionMode() == EncryptionMode.agile
                ? new AgileDecryptor() : new OfficeDecryptor();
            decryptor.load(storage);
            assertFalse(decryptor.verifyPassword("pass2"));
            assertTrue(decryptor.verifyPassword("pass1"));
            // decryptToStream yields the plain package, whose bytes are reopened as a workbook to
            // read 42.5.
            assertEquals(42.5, firstValue(new ByteArrayInputStream(decryptor.decryptToStream().toByteArray())));
            storage.release();
        }
    }
}
