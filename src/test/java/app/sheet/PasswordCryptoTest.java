package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.junit.jupiter.api.Test;

/**
 * The password verifier and key of the XOR protection of .xls files agree with POI's, so a file
 * protected by either side is checked against the same values, and another password is refused.
 */
class PasswordCryptoTest {

    @Test
    void verifierAndKeyMatchPoiAndTellPasswordsApart() {
        // Both 15-character passwords reach the most characters the XOR scheme uses.
        for (String password : new String[] { "a", "secret", "VelvetSweatshop", "Pass word 15 ch" }) {
            // ISO-8859-1 gives one byte per character, so the length passed is the password's
            // length.
            byte[] bytes = password.getBytes(StandardCharsets.ISO_8859_1);
            // Only the low 16 bits of the engine's values are compared, as the XOR verifier and
            // key are 16-bit values.
            assertEquals(CryptoFunctions.createXorVerifier1(password),
                PasswordCrypto.encryptPassword(bytes, bytes.length, true) & 0xFFFF, password);
            assertEquals(CryptoFunctions.createXorKey1(password),
                PasswordCrypto.getKey(bytes, bytes.length) & 0xFFFF, password);
        }
        byte[] right = "secret".getBytes(StandardCharsets.ISO_8859_1);
        byte[] wrong = "secreT".getBytes(StandardCharsets.ISO_8859_1);
        assertNotEquals(PasswordCrypto.encryptPassword(right, right.length, true),
            PasswordCrypto.encryptPassword(wrong, wrong.length, true));
    }
}
