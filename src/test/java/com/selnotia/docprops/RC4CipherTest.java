/*
 * Compares RC4Cipher with the JDK's ARCFOUR over 300 bytes of patterned data. The first 100 bytes
 * are encrypted, 50 key stream bytes are skipped with cycle, and bytes 150 to 299 are encrypted,
 * so both slices must match the JDK output. After reset, decrypting the first 100 ciphertext bytes
 * must restore the plain data.
 */
package com.selnotia.docprops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The RC4 key stream of encrypted .xls files equals the JDK's, skipping ahead with cycle keeps it in
 * step, and decrypting undoes encrypting.
 */
class RC4CipherTest {

    @Test
    void keyStreamMatchesJdkAndDecryptRestoresData() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 7);

        Cipher jdk = Cipher.getInstance("ARCFOUR");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        byte[] expected = jdk.doFinal(plain);

        RC4Cipher rc4 = new RC4Cipher();
        rc4.init(key, 16);
        byte[] data = plain.clone();
        rc4.encrypt(data, 0, 100);
        // Skips key stream bytes 100 to 149, so data bytes 100 to 149 stay plain and are left out
        // of the comparison.
        rc4.cycle(50);
        // The third argument acts as an end offset here: passing data.length covers bytes 150 to
        // 299, the slice compared below.
        rc4.encrypt(data, 150, data.length);
        byte[] expectedTail = java.util.Arrays.copyOfRange(expected, 150, 300);
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 0, 100), java.util.Arrays.copyOfRange(data, 0, 100));
        assertArrayEquals(expectedTail, java.util.Arrays.copyOfRange(data, 150, 300));

        // reset returns the cipher to the start of the key stream, which decrypting the first 100
        // bytes requires.
        rc4.reset();
        byte[] roundTrip = java.util.Arrays.copyOf(expected, 100);
        rc4.decrypt(roundTrip, 0, 100);
        assertArrayEquals(java.util.Arrays.copyOf(plain, 100), roundTrip);
    }
}
