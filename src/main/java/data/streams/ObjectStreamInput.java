/*
 * Adapts an InputStream to SeekableInput by counting the bytes it hands out. Bulk reads loop until
 * the request is filled or the stream ends, seek only moves forward by reading single bytes, and
 * release only counts down without closing the stream.
 */
package data.streams;

import java.io.IOException;
import java.io.InputStream;

/** A SeekableInput that reads the bytes of an object stream (or any
    InputStream) sequentially; the stream is not closed on release, as it
    belongs to its caller.
**/
public class ObjectStreamInput
    implements SeekableInput {

    private final InputStream in;
    private long position;
    private int refCount = 1;

    public ObjectStreamInput(InputStream in) {
        this.in = in;
    }

    public int addRef() {
        return ++refCount;
    }

    public int release() {
        // The count goes down but nothing is closed, even at zero.
        return --refCount;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            ++position;
        return b;
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(data, offset + total, length - total);
            if (n < 0)
                break;
            total += n;
        }
        position += total;
        // -1 is returned only when no byte arrived for a non-empty request; a zero-length request
        // returns 0.
        return total == 0 && length > 0 ? -1 : total;
    }

    public void seek(long newPosition) throws IOException {
        if (newPosition < position)
            throw new IOException("Stream is not seekable");
        while (position < newPosition) {
            // Each single-byte read advances position, which ends the loop; running out of bytes
            // first throws.
            if (read() < 0)
                throw new IOException("Seek past end");
        }
    }

    public long getPosition() {
        return position;
    }

    public long length() throws IOException {
        // available() is only an estimate, so this can be below the true remaining length.
        return position + in.available();
    }

    public boolean isSeekable() {
        return false;
    }
}
