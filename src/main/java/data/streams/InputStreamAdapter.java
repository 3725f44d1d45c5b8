package data.streams;

import java.io.IOException;
import java.io.InputStream;

/** A SeekableInput that reads a java.io.InputStream sequentially. It is not
    seekable, except that seek() may skip forward. The stream is closed on the
    last release.
**/
public class InputStreamAdapter
    implements SeekableInput {

    private InputStream in;
    private long position;
    /**
     * Starts at one, so whoever creates the adapter holds the first reference and must release it.
     */
    private int refCount = 1;

    public InputStreamAdapter(InputStream in) {
        this.in = in;
    }

    public int addRef() {
        return ++refCount;
    }

    /**
     * Only the release that brings the count to zero closes the stream.
     */
    public int release() throws IOException {
        if (--refCount == 0)
            close();
        return refCount;
    }

    public void close() throws IOException {
        // The field is cleared after closing, so a repeated close does nothing.
        if (in != null) {
            in.close();
            in = null;
        }
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            ++position;
        return b;
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        // Reads until length bytes arrived or the stream ends, so callers get full records.
        int total = 0;
        while (total < length) {
            int n = in.read(data, offset + total, length - total);
            if (n < 0)
                break;
            total += n;
        }
        position += total;
        // Returns -1 only when a non-empty request got no bytes at all; a short read returns its
        // count, and a zero-length request returns 0.
        return total == 0 && length > 0 ? -1 : total;
    }

    /** Only forward positioning is possible: the bytes between are skipped. **/
    public void seek(long newPosition) throws IOException {
        if (newPosition < position)
            throw new IOException("Stream is not seekable");
        while (position < newPosition) {
            // skip() may move fewer bytes or none. When it makes no progress, one byte is read to
            // tell a stalled skip from the end of the stream.
            long n = in.skip(newPosition - position);
            if (n <= 0) {
                if (in.read() < 0)
                    throw new IOException("Seek past end");
                n = 1;
            }
            position += n;
        }
    }

    public long getPosition() {
        return position;
    }

    /**
     * available() counts only what can be read without blocking, so the stream's real length may
     * be larger.
     */
    public long length() throws IOException {
        return position + in.available();
    }

    public boolean isSeekable() {
        return false;
    }
}
