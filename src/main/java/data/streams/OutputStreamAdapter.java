package data.streams;

import java.io.IOException;
import java.io.OutputStream;

/** A SeekableOutput that writes a java.io.OutputStream sequentially. It is
    not seekable, except that seek() to the current end does nothing. The
    stream is flushed, not closed, on the last release.
**/
public class OutputStreamAdapter
    implements SeekableOutput {

    private OutputStream out;
    private long position;
    private int refCount = 1;

    public OutputStreamAdapter(OutputStream out) {
        this.out = out;
    }

    public int addRef() {
        return ++refCount;
    }

    /**
     * The last release flushes but leaves the stream open; close() has to be called separately.
     */
    public int release() throws IOException {
        if (--refCount == 0)
            flush();
        return refCount;
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
        // The position counts every byte handed to the stream, so it is also the length written
        // through this adapter.
        position += length;
    }

    public void write(int b) throws IOException {
        out.write(b);
        ++position;
    }

    /**
     * Only the current position is accepted, so seeking to the end does nothing; any other target
     * throws.
     */
    public void seek(long newPosition) throws IOException {
        if (newPosition != position)
            throw new IOException("Stream is not seekable");
    }

    public long getPosition() {
        return position;
    }

    public long length() {
        return position;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }

    public boolean isSeekable() {
        return false;
    }
}
