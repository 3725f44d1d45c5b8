package data.streams;

import java.io.IOException;

/** SeekableInput is an interface to byte sources that can be read sequentially
    and, when isSeekable() is true, positioned anywhere with seek().
**/
public interface SeekableInput
    extends ReferenceCounted {

    /** Read one byte; -1 at the end. **/
    public int read() throws IOException;
    /** Read up to length bytes into data at offset; returns the count read, or -1 at the end. **/
    public int read(byte[] data, int offset, int length) throws IOException;
    /**
     * Only when isSeekable() is true may the position move backwards.
     */
    public void seek(long position) throws IOException;
    public long getPosition() throws IOException;
    /**
     * For sources backed by a stream this may be an estimate, not the full length.
     */
    public long length() throws IOException;
    public boolean isSeekable();
}
