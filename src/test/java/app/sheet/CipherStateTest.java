package app.sheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import sheet.core.SharedContext;

/**
 * The FILEPASS record that the writing side of a .xls cipher makes opens the reading side only
 * with the same password; records encrypted after it read back as written. Both the XOR (1) and
 * the RC4 (2) cipher are covered, and the fixed default password opens without one being given.
 */
class CipherStateTest {

    private final SharedContext context = new SharedContext();

    private CipherState open(byte[] filePass, String password) throws Exception {
        // Reads the FILEPASS record over its whole length, starting at offset 0.
        return new CipherState(context, 0, filePass, 0, filePass.length,
            new ReadOptions().setOpenPassword(password));
    }

    private static byte[] filePass(CipherState writer) {
        // 64 bytes is room for the record. getFILEPASS returns how many bytes it wrote, and the
        // copy trims the buffer to that length.
        byte[] buf = new byte[64];
        return Arrays.copyOf(buf, writer.getFILEPASS(buf, 0));
    }

    @Test
    void rightPasswordOpensAndDecryptsWrongOneIsRefused() throws Exception {
        for (short cipher : new short[] { 1, 2 }) {
            CipherState writer = new CipherState(context, 8, cipher, 0, "secret");
            byte[] fp = filePass(writer);

            assertThrows(PasswordException.class, () -> open(fp, "Secret"), "cipher " + cipher);
            // A missing password is refused as well; only the default password opens a file
            // without one.
            assertThrows(PasswordException.class, () -> open(fp, null), "cipher " + cipher);

            CipherState reader = open(fp, "secret");
            byte[] plain = "Values of the second record, long enough to span some bytes."
                .getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = plain.clone();
            // The position just after FILEPASS: its 4-byte record header plus its body. The writer
            // and the reader get the same position and length, or the decrypt would not undo the
            // encrypt.
            int pos = 4 + fp.length;
            writer.nextRecord(pos, data.length);
            writer.encrypt(data, 0, data.length);
            // The encryption has to change the bytes, or the round trip below would prove nothing.
            assertFalse(Arrays.equals(plain, data), "cipher " + cipher);
            reader.nextRecord(pos, data.length);
            reader.decrypt(data, 0, data.length);
            assertArrayEquals(plain, data, "cipher " + cipher);
        }
    }

    @Test
    void defaultPasswordOpensWithoutOneBeingGiven() throws Exception {
        for (short cipher : new short[] { 1, 2 }) {
            byte[] fp = filePass(new CipherState(context, 8, cipher, 0, "VelvetSweatshop"));
            // The test passes if no PasswordException is thrown.
            open(fp, null);
        }
    }
}
