/*
 * Byte-wise stream cipher: each byte is rotated within 8 bits and XORed with key[position %
 * period], where position advances once per byte and can be moved by seek, cycle or reset, so
 * encryption and decryption must start from the same position.
 */
package app.sheet;

import app.crypto.StreamCipher;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class RotatingCipher extends CopyableBase implements StreamCipher,Cloneable
{
    private byte[] key;
    private int period;
    private int position;

    private RotatingCipher() {
    }

    /**
     * Deep-copies the key, whereas init keeps a reference to the caller's array.
     */
    @Override
    public void copy(ValueComparable src, CopyContext context) {
        RotatingCipher r = (RotatingCipher) src;
        key = new byte[r.key.length];
        System.arraycopy(r.key, 0, key, 0, key.length);
        period = r.period;
        position = r.position;
    }

    public RotatingCipher(byte[] key, int keyPosition) {
        init(key, keyPosition);
    }

    public void init(byte[] key, int keyPosition) {
        this.key = key;
        this.period = keyPosition;
        this.position = 0;
    }

    public void cycle(int encodeLength) {
        position += encodeLength;
    }

    // rotates each byte left by 5 bits, then XORs it with the key stream
    public void encrypt(byte[] data, int start, int length) {
        // Processes indices start through length - 1, so length acts as an end index; for example
        // 0x01 rotates to 0x20 before the XOR.
        for (int i = start; i < length; i++) {
            int t = (data[i] & 0xff);
            t = ((t << 5) | (t >>> 3));
            data[i] = (byte) (t ^ key[position++ % period]);
        }
    }

    public void decrypt(byte[] encrypted, int offset, int length) {
        for (int i = offset; i < length; i++) {
            // Undoes encrypt in reverse order: XOR first, then rotate left by 3, which reverses
            // the left rotation by 5.
            int t = (encrypted[i] ^ key[position++ % period]) & 0xff;
            encrypted[i] = (byte) ((t << 3) | (t >>> 5));
        }
    }

    public void seek(int position) {
        this.position = position;
    }

    public void reset() {
        seek(0);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        return new RotatingCipher();
    }
}
