package data.streams;

import java.io.IOException;

/** SeekableOutput is an interface to byte sinks that can be written sequentially
    and, when isSeekable() is true, positioned anywhere with seek().
**/
public interface SeekableOutput
    extends ReferenceCounted {

    public void write(byte[] data, int offset, int length) throws IOException;
    /**
     * Sequential sinks accept only their current position, so check isSeekable() before relying on
     * random positioning.
     */
    public void seek(long position) throws IOException;
    public long getPosition() throws IOException;
    public long length() throws IOException;
    public void flush() throws IOException;
    public boolean isSeekable();
}
